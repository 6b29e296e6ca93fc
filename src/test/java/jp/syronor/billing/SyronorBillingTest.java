/*
 * Checks SyronorBilling's stored state in the preferences named PREFERENCE_NAME: points, settings,
 * market choice, screen orientation, entitled items, the monthly total and clearing. Each test
 * works on the application context and reads the preferences directly to see how values are kept.
 * For example, points must leave no plain "POINT" key and no readable number behind.
 */
package jp.syronor.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyronorBillingTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = context.getSharedPreferences(SyronorBilling.PREFERENCE_NAME, Activity.MODE_PRIVATE);

    @Test
    public void pointsAreKeptEncrypted() {
        // 100 − 30 = 70, then 70 + 50 = 120, and the static appendPoint adds 5 to the same stored
        // balance, so the instance also reads 125.
        SyronorBilling billing = new SyronorBilling(context);
        billing.setPoint(100);
        assertEquals(70, billing.usePoint(30));
        assertEquals(120, billing.appendPoint(50));
        assertEquals(125, SyronorBilling.appendPoint(5, context));
        assertEquals(125, billing.getPoint());
        // Neither a POINT key nor the value "125" may appear, so the balance is not stored in
        // plain form.
        assertFalse(sp.contains("POINT"));
        assertFalse(sp.getAll().containsValue("125"));
    }

    @Test
    public void oldPlainPointIsMovedUnlessEnforceEncrypt() {
        // A plain POINT of 42 is read in on construction and its key is removed.
        sp.edit().putInt("POINT", 42).commit();
        SyronorBilling billing = new SyronorBilling(context);
        assertEquals(42, billing.getPoint());
        assertFalse(sp.contains("POINT"));

        sp.edit().putInt("POINT", 7).commit();
        // With enforce-encrypt on, a new plain POINT of 7 is ignored and left in place, giving 42
        // + 1 = 43; the finally block turns the flag back off even if an assertion fails.
        billing.setEnforceEncrypt(true);
        try {
            assertEquals(43, billing.appendPoint(1));
            assertEquals(7, sp.getInt("POINT", 0));
        } finally {
            billing.setEnforceEncrypt(false);
        }
    }

    @Test
    public void settingsAreSaved() {
        SyronorBilling billing = new SyronorBilling(context);
        // The context-only constructor uses DEFAULT_MAX_POINT, while the four-argument one stores
        // market, maximum point and debug flag.
        assertEquals(SyronorBilling.DEFAULT_MAX_POINT, billing.getMaxPoint());
        billing = new SyronorBilling(context, SyronorBilling.MARKET_AMAZON, 500, true);
        assertEquals(SyronorBilling.MARKET_AMAZON, billing.getMarket());
        assertEquals(500, billing.getMaxPoint());
        assertTrue(SyronorBilling.getIsDebug(context));
    }

    @Test
    public void checkMarketChoosesByPackageNameAndKeepsAnExplicitOne() {
        // With MARKET_PACKAGE_AUTO, checkMarket chooses the market from the package name, one
        // market for each of the three names; an explicit market stays as set.
        assertEquals(SyronorBilling.MARKET_SYRONOR, checkedMarket("jp.teikoku.game", SyronorBilling.MARKET_PACKAGE_AUTO));
        assertEquals(SyronorBilling.MARKET_AMAZON, checkedMarket("com.amazon.game", SyronorBilling.MARKET_PACKAGE_AUTO));
        assertEquals(SyronorBilling.MARKET_GOOGLE_PLAY, checkedMarket("com.example.game", SyronorBilling.MARKET_PACKAGE_AUTO));
        assertEquals(SyronorBilling.MARKET_AMAZON, checkedMarket("jp.teikoku.game", SyronorBilling.MARKET_AMAZON));
        assertEquals(SyronorBilling.MARKET_SYRONOR, checkedMarket("com.amazon.game", SyronorBilling.MARKET_SYRONOR));
    }

    private int checkedMarket(final String packageName, int market) {
        // The ContextWrapper overrides only the package name, so checkMarket sees the given name.
        SyronorBilling billing = new SyronorBilling(new ContextWrapper(context) {
            @Override
            public String getPackageName() {
                return packageName;
            }
        });
        billing.setMarket(market);
        billing.checkMarket();
        return billing.getMarket();
    }

    @Test
    public void setOrientationTakesPortraitLandscapeOrUnspecifiedOnly() {
        // SENSOR is refused and LANDSCAPE stays; UNSPECIFIED is accepted. This static value is
        // what the billing screen reads in onCreate.
        SyronorBilling.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        SyronorBilling.setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, SyronorBilling.getOrientation());
        SyronorBilling.setOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, SyronorBilling.getOrientation());
    }

    @Test
    public void entitledItemsAreOneList() {
        assertTrue(SyronorBilling.getEntitledItem(context).isEmpty());
        // Adding "a" twice keeps it only once, and the stored string for two one-letter ids is 3
        // characters long.
        SyronorBilling.appendEntitledItem(new String[]{"a"}, context);
        SyronorBilling.appendEntitledItem(new String[]{"b", "a"}, context);
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), SyronorBilling.getEntitledItem(context));
        assertEquals(3, sp.getString("ENTITLED_ITEM", "").length());
    }

    @Test
    public void monthlyPointsResetWhenTheServerTimeIsInANewMonth() {
        // Server times within the same month keep the total, even an earlier day, so 300 + 200 =
        // 500 survives a move back to the first day. A new month resets the total to 0, and so
        // does the same month number in a later year, so the year counts too.
        SyronorBilling.setMonthlyLimit(1000, context);
        assertEquals(1000, SyronorBilling.getMonthlyLimit(context));
        SyronorBilling.handleServerTime(new GregorianCalendar(2026, 0, 31).getTime(), context);
        SyronorBilling.appendMonthlyPoint(300, context);
        SyronorBilling.appendMonthlyPoint(200, context);
        SyronorBilling.handleServerTime(new GregorianCalendar(2026, 0, 1).getTime(), context);
        assertEquals(500, SyronorBilling.getMonthlyPoint(context));
        SyronorBilling.handleServerTime(new GregorianCalendar(2026, 1, 1).getTime(), context);
        assertEquals(0, SyronorBilling.getMonthlyPoint(context));
        SyronorBilling.setMonthlyPoint(90, context);
        SyronorBilling.handleServerTime(new GregorianCalendar(2027, 1, 1).getTime(), context);
        assertEquals(0, SyronorBilling.getMonthlyPoint(context));
    }

    @Test
    public void clearAllDataLeavesNothing() {
        SyronorBilling billing = new SyronorBilling(context, SyronorBilling.MARKET_AMAZON, 500, true);
        billing.setPoint(10);
        SyronorBilling.appendEntitledItem(new String[]{"a"}, context);
        SyronorBilling.setMonthlyPoint(10, context);
        // After clearing, points are 0, the item list is empty, the market reads
        // MARKET_PACKAGE_AUTO, and the preferences hold no entries at all.
        SyronorBilling.clearAllData(context);
        assertEquals(0, billing.getPoint());
        assertTrue(SyronorBilling.getEntitledItem(context).isEmpty());
        assertEquals(SyronorBilling.MARKET_PACKAGE_AUTO, billing.getMarket());
        assertTrue(sp.getAll().isEmpty());
    }
}
