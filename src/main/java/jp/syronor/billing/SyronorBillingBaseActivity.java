/*
 * Runs one billing round trip with the server at BILLING_URL and reports the outcome through
 * SyronorBilling's callback before closing. onCreate sends a GET carrying the market. Its answer
 * goes through read, which also hands the server's Date header to SyronorBilling as the server
 * time. With no ITEM_ID extra the listed items are restored; otherwise, if the monthly limit
 * allows, a POST with the joined item ids follows, and its answer credits items and points. Each
 * answer handler ends either in finishBilling or in the next request. The entity map is shared by
 * both requests, so the POST carries MARKET too.
 */
package jp.syronor.billing;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import org.apache.http.client.utils.DateUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * SyronorBillingBaseActivity
 * 課金サーバと通信して購入・復元を行う画面
 * ITEM_IDがあれば購入、なければ復元
 */
public class SyronorBillingBaseActivity extends Activity {
    private static final String TAG = SyronorBilling.TAG;
    /**
     * 課金サーバのURL。アプリが設定する
     */
    public static String BILLING_URL = "";

    /**
     * Null when the intent has no ITEM_ID extra, and that null is what selects restore instead of
     * purchase.
     */
    private String[] item_id;
    /**
     * Form values for both requests: MARKET is put in onCreate, and ITEM_ID is added just before
     * the POST.
     */
    private HashMap<String, String> entity = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a set orientation is forced; the unspecified value leaves the screen free to
        // rotate.
        if (SyronorBilling.getOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            setRequestedOrientation(SyronorBilling.getOrientation());
        }
        item_id = getIntent().getStringArrayExtra("ITEM_ID");
        // A missing MARKET extra is sent as MARKET_PACKAGE_AUTO, and any market goes out as its
        // decimal number.
        entity.put("MARKET", String.valueOf(getIntent().getIntExtra("MARKET", SyronorBilling.MARKET_PACKAGE_AUTO)));
        //サーバー時間と購入済みのアイテムを取得
        HttpUtil.getAsync(this, new HttpUtil.HttpCallback() {
            @Override
            public void callback(HttpUtil.HttpResult result) {
                onServerAnswer(result);
            }
        }, BILLING_URL, null, entity);
    }

    /**
     * A null answer (failed request or unreadable JSON) fails at once. The monthly limit is
     * checked only after the GET, so a month change seen in its Date header can reset the monthly
     * total before the check.
     */
    private void onServerAnswer(HttpUtil.HttpResult result) {
        JSONObject answer = read(result);
        if (answer == null) {
            finishBilling(false, "課金サーバに接続できません");
            return;
        }
        String[] items = items(answer);
        if (item_id == null) {
            //復元
            if (items.length == 0) {
                finishBilling(false, "復元するアイテムがありません");
            } else {
                SyronorBilling.appendEntitledItem(items, this);
                finishBilling(true, "復元しました");
            }
            return;
        }
        // A limit of 0 or less means no limit. For example, a limit of 100 with 100 monthly points
        // already counted fails here without a POST.
        int limit = SyronorBilling.getMonthlyLimit(this);
        if (limit > 0 && SyronorBilling.getMonthlyPoint(this) >= limit) {
            finishBilling(false, "今月の課金上限に達しています");
            return;
        }
        // Ids are joined with commas, so {"coin_100","no_ads"} is sent as ITEM_ID=coin_100,no_ads.
        entity.put("ITEM_ID", String.join(",", item_id));
        HttpUtil.postAsync(this, new HttpUtil.HttpCallback() {
            @Override
            public void callback(HttpUtil.HttpResult result) {
                onPurchaseAnswer(result);
            }
        }, BILLING_URL, null, entity);
    }

    /**
     * Succeeds if the answer lists any item or has a nonzero point; items [] with point 100 still
     * credits 100. Points go to both the balance and the monthly total, which the next purchase's
     * limit check reads.
     */
    private void onPurchaseAnswer(HttpUtil.HttpResult result) {
        JSONObject answer = read(result);
        String[] items = answer == null ? new String[0] : items(answer);
        int point = answer == null ? 0 : answer.optInt("point", 0);
        if (items.length == 0 && point == 0) {
            finishBilling(false, "購入できませんでした");
            return;
        }
        SyronorBilling.appendEntitledItem(items, this);
        SyronorBilling.appendPoint(point, this);
        SyronorBilling.appendMonthlyPoint(point, this);
        finishBilling(true, "購入しました");
    }

    /**
     * 応答のJSONを読み、サーバー時間を保存する
     *
     * @return 応答がなければnull
     */
    private JSONObject read(HttpUtil.HttpResult result) {
        // A failed result, such as a status of 400 or more or no connection, means no answer.
        if (!result.result) {
            return null;
        }
        try {
            // A missing Date header only skips the time update; any exception here or from parsing
            // the JSON is logged and treated as no answer.
            String date = result.header.get("Date");
            if (date != null) {
                SyronorBilling.handleServerTime(DateUtils.parseDate(date), this);
            }
            return new JSONObject(result.body);
        } catch (Exception e) {
            Log.e(TAG, "課金サーバの応答が不正です", e);
            return null;
        }
    }

    /**
     * A missing or non-array "items" gives an empty array rather than null, so callers can test
     * length directly.
     */
    private static String[] items(JSONObject answer) {
        JSONArray array = answer.optJSONArray("items");
        String[] items = new String[array == null ? 0 : array.length()];
        for (int i = 0; i < items.length; i++) {
            items[i] = array.optString(i);
        }
        return items;
    }

    /**
     * Uses the static SyronorBilling.callback, so a callback must be set before the screen runs;
     * each path calls it exactly once and then closes the activity.
     */
    private void finishBilling(boolean success, String msg) {
        Log.d(TAG, msg);
        if (success) {
            SyronorBilling.callback.onBillingSuccess(msg);
        } else {
            SyronorBilling.callback.onBillingFailed(msg);
        }
        finish();
    }
}
