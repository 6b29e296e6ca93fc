/*
 * Runs SyronorBillingBaseActivity end to end against a local BillingServer and records each
 * callback as "success" or "failed". setUp starts a new server for each test, points BILLING_URL
 * at it and sets the callback. buy requests items and then drives the screen to its end with
 * Example.runBillingScreen. The server's request log shows what was sent and in what order.
 */
package jp.syronor.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.valroren.plugin.Example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import jp.syronor.billing.server.BillingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyronorBillingBaseActivityTest {
    /**
     * Filled by the callback in call order, so each finished billing screen adds exactly one
     * entry.
     */
    private final List<String> reports = new ArrayList<>();
    private BillingServer server;
    private Activity activity;
    private SyronorBilling billing;

    @Before
    public void setUp() throws Exception {
        server = new BillingServer();
        SyronorBillingBaseActivity.BILLING_URL = server.url();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        billing = new SyronorBilling(activity, SyronorBilling.MARKET_AMAZON, 13000, false);
        SyronorBilling.setCallback(new SyronorBilling.SyronorBillingCallback() {
            public void onBillingFailed(String msg) {
                reports.add("failed");
            }

            public void onBillingSuccess(String msg) {
                reports.add("success");
            }
        });
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void buy(String... items) throws Exception {
        billing.requestBilling(items);
        Example.runBillingScreen(activity);
    }

    @Test
    public void paidPurchaseCreditsItemsAndPoints() throws Exception {
        // no_ads is non-consumable (0 points) and coin_100 gives 100 points; coin_500 is unpaid
        // and is left out of the answer.
        server.markPaid("no_ads", 0);
        server.markPaid("coin_100", 100);
        buy("no_ads", "coin_100", "coin_500");
        // The POST answer lists no_ads with point 100, so no_ads becomes entitled and 100 points
        // reach both the balance and the monthly total.
        assertEquals(Arrays.asList("success"), reports);
        assertEquals(new HashSet<>(Arrays.asList("no_ads")), SyronorBilling.getEntitledItem(activity));
        assertEquals(100, billing.getPoint());
        assertEquals(100, SyronorBilling.getMonthlyPoint(activity));
        // MARKET is sent as the constant's number. The POST body holds MARKET as well as the
        // joined ids, hence the pattern match rather than equality.
        assertEquals("GET MARKET=3", server.requests.get(0));
        assertTrue(server.requests.get(1).matches("POST .*ITEM_ID=no_ads,coin_100,coin_500.*"));
    }

    @Test
    public void unpaidPurchaseCreditsNothing() throws Exception {
        // Nothing is marked paid, so the POST answer has no items and a point of 0, which counts
        // as a failure.
        buy("coin_100");
        assertEquals(Arrays.asList("failed"), reports);
        assertEquals(0, billing.getPoint());
        assertTrue(SyronorBilling.getEntitledItem(activity).isEmpty());
    }

    @Test
    public void reachedMonthlyLimitRefusesAfterTheGet() throws Exception {
        server.markPaid("coin_100", 100);
        // The first purchase adds 100 monthly points and reaches the limit of 100, so the second
        // stops after its GET: two requests plus one, three in all.
        SyronorBilling.setMonthlyLimit(100, activity);
        buy("coin_100");
        buy("coin_100");
        assertEquals(Arrays.asList("success", "failed"), reports);
        assertEquals(100, billing.getPoint());
        assertEquals(3, server.requests.size());
        assertTrue(server.requests.get(2).startsWith("GET"));
    }

    @Test
    public void restoreRecordsTheBoughtItems() throws Exception {
        server.markPaid("no_ads", 0);
        server.markPaid("stage_2", 0);
        server.markPaid("coin_100", 100);
        // The GET lists only items worth 0 points, so coin_100 is not restored and no points are
        // added.
        billing.requestRestore();
        Example.runBillingScreen(activity);
        assertEquals(Arrays.asList("success"), reports);
        assertEquals(new HashSet<>(Arrays.asList("no_ads", "stage_2")), SyronorBilling.getEntitledItem(activity));
        assertEquals(0, billing.getPoint());
    }

    @Test
    public void noServerIsAFailure() throws Exception {
        server.markPaid("coin_100", 100);
        // With the server stopped, both the purchase and the restore fail at the GET and no points
        // are credited.
        server.stop();
        buy("coin_100");
        billing.requestRestore();
        Example.runBillingScreen(activity);
        assertEquals(Arrays.asList("failed", "failed"), reports);
        assertEquals(0, billing.getPoint());
    }
}
