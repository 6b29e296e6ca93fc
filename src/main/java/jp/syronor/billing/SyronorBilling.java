/*
 * Keeps a billing client's local state in one private SharedPreferences file and starts the
 * purchase or restore screen. Points are stored under an AES-encrypted key and value. Each point
 * accessor first moves an old plaintext integer entry into that form, unless enforceEncrypt is
 * set. Static helpers manage the entitled item set, debug and limit flags, and a monthly point
 * count that is reset when the server time crosses into a new month. Instance methods read the
 * market and maximum points and build the Intent for SyronorBillingBaseActivity. callback,
 * orientation and enforceEncrypt are static, so all instances share them.
 */
package jp.syronor.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.util.Base64;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * SyronorBilling
 * 課金APIのラッパークラス
 */
public class SyronorBilling {
    // ログ出力時のタグ
    public static final String TAG = "SyronorBilling";
    // 設定を保存するためsharedPreference
    public static final String PREFERENCE_NAME = "SyronorBilling";
    // 暗号化キーは16文字である必要がある
    public static final byte[] SECRET_KEY = "PLACEHOLDER_KEY_".getBytes();
    /**
     * Set through setCallback and shared process-wide; nothing in this class invokes it.
     */
    static SyronorBillingCallback callback;
    /**
     * setOrientation accepts only portrait, landscape or unspecified.
     */
    static private int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    /**
     * Static, so the last constructor or setEnforceEncrypt call decides migration for all
     * instances. When true, migratePointValue leaves a plaintext POINT entry alone.
     */
    private static boolean enforceEncrypt = false;
    protected Context context;

    /**
     * @param context アクティビティのcontext
     */
    public SyronorBilling(Context context) {
        // This constructor writes nothing to preferences, so market, max point and debug keep
        // whatever was saved before.
        this.context = context;
    }

    /**
     * @param context        context
     * @param market         0：自動判別 1:google, 2:syronor, 3:amazon
     * @param max_point      保有可能な最大ポイント
     * @param isDebug        デバックモードなら TrueまたはFalse
     * @param enforceEncrypt 旧形式のポイント値の移行を行わないかどうかのフラグ
     */
    public SyronorBilling(Context context, int market, int max_point, boolean isDebug, boolean enforceEncrypt) {
        // Each setting is committed to preferences at once, overwriting earlier values.
        this.context = context;
        setMarket(market);
        setMaxPoint(max_point);
        setIsDebug(isDebug, context);
        SyronorBilling.enforceEncrypt = enforceEncrypt;
    }

    public SyronorBilling(Context context, int market, int max_point, boolean isDebug) {
        this(context, market, max_point, isDebug, false);
    }

    /**
     * Merges the given IDs into the stored set, so duplicates collapse, then rewrites the set
     * joined by commas. Example: stored {a} plus [a, b] saves a and b joined by one comma, in the
     * set's iteration order.
     */
    public static void appendEntitledItem(String[] item_id, Context context) {
        HashSet<String> items = SyronorBilling.getEntitledItem(context);
        for (String item : item_id) {
            items.add(item);
        }
        //itemの集合をカンマで区切って一つの文字列としてsaveする
        StringBuffer buffer = new StringBuffer();
        // The counter stops the loop after the last item, so no trailing comma is written.
        int i = 0;
        for (String item : items) {
            buffer.append(item);
            i++;
            if (i == items.size()) {
                break;
            }
            buffer.append(",");
        }
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("ENTITLED_ITEM", buffer.toString());
        editor.commit();
    }

    /**
     * Reads the stored monthly count, adds point and writes the sum back; a missing count starts
     * at 0.
     */
    protected static void appendMonthlyPoint(int point, Context context) {
        int c_point = getMonthlyPoint(context);
        setMonthlyPoint(c_point + point, context);
    }

    /**
     * @param point   加算するpoint
     * @param context context
     * @return 加算したあとのpoint
     */
    protected static int appendPoint(int point, Context context) {
        // Adding means subtracting a negative: with 100 stored, appendPoint(20) calls
        // usePoint(-20) and returns 120.
        return usePoint(-point, context);
    }

    /**
     * すべての設定値を初期化
     *
     * @param context context
     */
    public static final void clearAllData(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        sp.edit().clear().commit();
    }

    /**
     * 暗号化された文字列を復号化します。
     *
     * @param str 暗号化された文字列
     * @return 復号された文字列
     */
    private static String decrypt(String str) {
        // Returns the literal Error when decoding or decryption fails, instead of throwing.
        String decrypted = "Error";
        try {
            byte[] decoded = Base64.decode(str.getBytes(), Base64.NO_WRAP);
            SecretKeySpec skeySpec = new SecretKeySpec(SECRET_KEY, "AES");

            // The bare AES name uses the provider's default mode and padding, which must match
            // encrypt for values to round-trip.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] decryptStr = cipher.doFinal(decoded);
            decrypted = new String(decryptStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decrypted;
    }

    /**
     * 文字列を暗号化します。
     *
     * @param str 文字列
     * @return 暗号化された文字列
     */
    private static String encrypt(String str) {
        // Output is Base64 without line breaks, so it can serve as both a preference key and a
        // value.
        String encrypted = "Error";

        try {
            SecretKeySpec skeySpec = new SecretKeySpec(SECRET_KEY, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            byte[] encryptStr = cipher.doFinal(str.getBytes());
            encrypted = new String(Base64.encode(encryptStr, Base64.NO_WRAP));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encrypted;
    }

    /**
     * Getter
     * 復元を行うときに使用する
     * @return common preferencesにセーブされたアイテムのIDの集合を返す。
     */
    public static HashSet<String> getEntitledItem(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        // Empty pieces from split are skipped, so an absent entry yields an empty set rather than
        // one blank ID.
        String id_str = sp.getString("ENTITLED_ITEM", "");
        HashSet<String> ids = new HashSet<String>();

        String[] id_array = id_str.split(",");
        for (String id : id_array) {
            if (!id.isEmpty()) ids.add(id);
        }
        return ids;
    }

    protected static boolean getIsDebug(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        return sp.getBoolean("KB_IS_DEBUG", false);
    }

    /**
     * @param context context
     * @return monthly_limit ひと月に追加される制限額
     */
    protected static int getMonthlyLimit(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        // Defaults to 0 when setMonthlyLimit was never called.
        return sp.getInt("MONTHLY_LIMIT", 0);
    }

    /**
     * @param context context
     * @return monthly_point 今月に追加されたポイント
     */
    protected static int getMonthlyPoint(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        return sp.getInt("MONTHLY_POINT", 0);
    }

    public static int getOrientation() {
        return orientation;
    }

    /**
     * @param server_time 課金サーバより返されるサーバーの時間
     * @param context     context
     *                    一ヶ月毎の課金上限の仕組みを実現するために課金サーバよりレスポンスされるサーバー時間を保存
     */
    protected static void handleServerTime(Date server_time, Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        //これまで保存している時間とserver_timeを比較して月が変わっていたらmonthly_pointを0に戻す
        long last_unix_time = sp.getLong("SERVER_TIME", 0);
        // With no stored time, the default 0 gives the epoch, so the first call resets the monthly
        // count unless the server time falls in that same month and year.
        Calendar last_cal = Calendar.getInstance();
        last_cal.setTime(new Date(last_unix_time));

        Calendar cal = Calendar.getInstance();
        cal.setTime(server_time);

        SharedPreferences.Editor editor = sp.edit();
        // Month and year are both compared, so the same month a year later still resets: March of
        // one year against March of the next gives equal MONTH but different YEAR.
        if (last_cal.get(Calendar.MONTH) != cal.get(Calendar.MONTH) || last_cal.get(Calendar.YEAR) != cal.get(Calendar.YEAR)) {
            // setMonthlyPoint commits through its own editor; this editor carries only the new
            // server time.
            SyronorBilling.setMonthlyPoint(0, context);
        }
        // The newest server time is stored even when no reset happened, and becomes the baseline
        // for the next comparison.
        editor.putLong("SERVER_TIME", server_time.getTime());
        editor.commit();
    }

    /**
     * 暗号化されていない旧形式のポイント値を暗号化して移行し、
     * ユーザーのポイントが消失しないようにする
     */
    protected static synchronized void migratePointValue(Context context) {
        // Static synchronized, so it holds the class lock shared with the static usePoint, and two
        // migrations cannot interleave.
        if (!enforceEncrypt) {
            SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
            if (sp.contains("POINT")) {
                SharedPreferences.Editor editor = sp.edit();
                int point = sp.getInt("POINT", 0);
                // Example: a plaintext POINT of 150 becomes encrypt of "150" stored under encrypt
                // of "POINT". The old entry is removed in the same commit, so migration runs once.
                editor.putString(encrypt("POINT"), encrypt(String.valueOf(point)));
                editor.remove("POINT");
                editor.commit();
            }
        }
    }

    /**
     * @param callback SyronorBilling.SyronorBillingCallback を実装したクラスのインスタンス
     *                 主にメインとなるクラス(Activityなど)に実装して、このメソッドに渡しておく
     */
    public static void setCallback(SyronorBillingCallback callback) {
        SyronorBilling.callback = callback;
    }

    /**
     * デバグモードか否かを保存する
     *
     * @param isDebug デバグモードならTrue
     * @param context context
     */
    protected static void setIsDebug(boolean isDebug, Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("KB_IS_DEBUG", isDebug);
        editor.commit();
    }

    /**
     * @param limit   一ヶ月毎の制限額の値を変更。利用しない場合は特に呼ぶ必要はない
     * @param context context
     */
    protected static void setMonthlyLimit(int limit, Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("MONTHLY_LIMIT", limit);
        editor.commit();
    }

    protected static void setMonthlyPoint(int point, Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("MONTHLY_POINT", point);
        editor.commit();
    }

    /**
     * @param o オリエンテーションの定数
     *          ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:縦
     *          ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:横 または ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED(-1) を設定できます
     */
    public static void setOrientation(int o) {
        // Any other constant is logged and ignored, leaving the previous orientation in place.
        if (o == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || o == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || o == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            orientation = o;
        } else {
            Log.e(TAG, "SetOrientationはPortraitかLandscapeしか設定できません");
        }
    }

    /**
     * pointを利用
     *
     * @param point   利用するpoint
     * @param context context
     * @return 減算後の最終point
     */
    protected static synchronized int usePoint(int point, Context context) {
        //旧形式のPoint値の移行
        migratePointValue(context);
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        int leftNum = 0;

        // The key is the encrypted name, so lookups depend on encrypt giving the same text for the
        // same input each time. A missing entry counts as 0 points.
        String encryLeftNum = sp.getString(encrypt("POINT"), "");
        if (!encryLeftNum.equals("")) {
            leftNum = Integer.parseInt(SyronorBilling.decrypt(encryLeftNum));
        }
        // Example: with 100 stored, a point of 30 saves and returns 70; a negative point adds
        // instead.
        int after_point = leftNum - point;
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(encrypt("POINT"), encrypt(String.valueOf(after_point)));
        editor.commit();
        return after_point;
    }

    /**
     * @param point 加算するpoint
     * @return 加算したあとのpoint
     */
    public int appendPoint(int point) {
        return usePoint(-point);
    }

    public void checkMarket() {
        // && binds tighter than ||, so an explicit market wins, and a package-name match applies
        // only in auto mode. Market 2, or 0 with a name containing the first substring, becomes
        // MARKET_SYRONOR. Market 3, or 0 with the second substring, becomes MARKET_AMAZON. Every
        // other value, including 1 and an unmatched 0, becomes MARKET_GOOGLE_PLAY. The stored
        // market is then never 0, so later calls skip the package-name check.
        int market = getMarket();
        //マーケット指定されていない場合
        if (market == MARKET_PACKAGE_AUTO && context.getPackageName().contains("teikoku") || market == MARKET_SYRONOR) {
            setMarket(MARKET_SYRONOR);
        } else if (market == MARKET_PACKAGE_AUTO && context.getPackageName().contains("amazon") || market == MARKET_AMAZON) {
            setMarket(MARKET_AMAZON);
        } else {
            setMarket(MARKET_GOOGLE_PLAY);
        }
    }

    public synchronized int getMarket() {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        // Defaults to MARKET_PACKAGE_AUTO until a market is saved.
        return sp.getInt("MARKET", MARKET_PACKAGE_AUTO);
    }

    public synchronized int getMaxPoint() {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        return sp.getInt("MAX_POINT", DEFAULT_MAX_POINT);
    }

    /**
     * @return point 現在のポイント
     */
    public int getPoint() {
        //旧形式のPoint値の移行
        migratePointValue(context);
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        int left_num = 0;
        String encryLeftNum = sp.getString(encrypt("POINT"), "");

        if (!encryLeftNum.equals("")) {
            // Reads the same encrypted entry as usePoint without changing it; no entry means 0.
            left_num = Integer.parseInt(decrypt(encryLeftNum));
        }
        return left_num;
    }

    /**
     * @param item_id 購入するアイテムのID
     *                購入画面に遷移します
     */
    public void requestBilling(String[] item_id) {
        Log.d(TAG, "requestBillingの最初");
        checkMarket();
        // The target activity receives the item IDs, the caller's class name and the market that
        // checkMarket has just resolved.
        Intent intent = new Intent(this.context, SyronorBillingBaseActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ITEM_ID", item_id);
        intent.putExtra("CLASS_NAME", context.getClass().getName());
        intent.putExtra("MARKET", getMarket());
        Log.d(TAG, "startActivityで購入画面に遷移します");
        context.startActivity(intent);
    }

    /**
     * 復元画面に遷移
     */
    public void requestRestore() {
        checkMarket();
        // Same launch as requestBilling, but without the ITEM_ID extra.
        Intent intent = new Intent(this.context, SyronorBillingBaseActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("CLASS_NAME", context.getClass().getName());
        intent.putExtra("MARKET", getMarket());
        Log.d(TAG, "startActivityで復元画面に遷移します");
        context.startActivity(intent);
    }

    /**
     * @param en true:Encrypt ,false non-Encrypt
     */
    public void setEnforceEncrypt(boolean en) {
        enforceEncrypt = en;
    }

    /**
     * @param key マーケットの種類
     *            0：自動判別 1:google, 2:syronor, 3:amazon
     * @return 保存されたマーケット
     */
    public synchronized int setMarket(int key) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("MARKET", key);
        editor.commit();
        // Returns the value read back after commit, which equals key because commit updates the
        // in-memory preferences before returning.
        return sp.getInt("MARKET", 0);
    }

    /**
     * @param max_point 保有可能なMaxポイント
     */
    public synchronized int setMaxPoint(int max_point) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("MAX_POINT", max_point);
        editor.commit();
        return sp.getInt("MAX_POINT", DEFAULT_MAX_POINT);
    }

    /**
     * @param point   設定するpoint
     */
    public void setPoint(int point) {
        //旧形式のPoint値の移行
        migratePointValue(context);
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Migration runs first, so a leftover plaintext entry is folded in and then overwritten by
        // this value instead of replacing it later.
        editor.putString(encrypt("POINT"), encrypt(String.valueOf(point)));
        editor.commit();
    }

    /**
     * @param point 利用するpoint
     * @return 減算後の最終point
     */
    public int usePoint(int point) {
        return usePoint(point, this.context);
    }

    /**
     * コールバック実装用インターフェース
     */
    public interface SyronorBillingCallback {
        public void onBillingFailed(String msg);
        public void onBillingSuccess(String msg);
    }
    /**
     * 保有可能な最大ポイントの初期値
     */
    public static final int DEFAULT_MAX_POINT = 13000;

    /**
     * A stored market of 0 makes checkMarket choose from the package name.
     */
    public static final int MARKET_PACKAGE_AUTO = 0;
    /**
     * Googleマーケットでの課金処理を行う
     */
    public static final int MARKET_GOOGLE_PLAY = 1;
    /**
     * checkMarket chooses this for an explicit 2 or, in auto mode, for a package name containing
     * the first substring it tests.
     */
    public static final int MARKET_SYRONOR = 2;
    /**
     * Amazonマーケットでの課金処理を行う
     */
    public static final int MARKET_AMAZON = 3;

}
