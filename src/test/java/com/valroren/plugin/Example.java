/*
 * Runs the plug-in and the billing library once under Robolectric as their hosts would, and prints
 * each result instead of asserting it. It first makes the emulated device match the machine
 * running the test: storage sizes come from the current directory's disk, and memory figures come
 * from the JVM's operating system bean. It then sets UnityPlayer.currentActivity, calls each
 * plugin query, exercises the point methods, and runs a purchase and a restore against a local
 * BillingServer. runBillingScreen is shared with SyronorBillingBaseActivityTest to drive the
 * billing screen to its end.
 */
package com.valroren.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Arrays;

import jp.syronor.billing.SyronorBilling;
import jp.syronor.billing.SyronorBillingBaseActivity;
import jp.syronor.billing.server.BillingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The example: does the hosts' part (Unity's, the app's, the device's) and prints what comes back.
 * Run it with: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the device: a mounted SD card, this machine's disk sizes for both storages, and its memory
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Data and external storage get the same figures, counted in 4096-byte blocks; for
        // example, 8192 free bytes become 2 free blocks.
        for (File dir : new File[]{Environment.getDataDirectory(), Environment.getExternalStorageDirectory()}) {
            File disk = new File(".");
            ShadowStatFs.registerStats(dir, (int) (disk.getTotalSpace() / 4096),
                    (int) (disk.getFreeSpace() / 4096), (int) (disk.getUsableSpace() / 4096));
        }

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        memory.availMem = os.getFreeMemorySize();
        // The threshold is set to a sixteenth of total memory, and lowMemory is derived from it so
        // the three values agree.
        memory.threshold = os.getTotalMemorySize() / 16;
        memory.lowMemory = memory.availMem < memory.threshold;
        shadowOf((ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE)).setMemoryInfo(memory);

        // Unity: hands its activity to the plug-in
        UnityPlayer.currentActivity = activity;
        // The activity is published in UnityPlayer.currentActivity just before the plugin is
        // created, the same order pluginTest uses.
        plugin p = new plugin();
        String data = Environment.getDataDirectory().getAbsolutePath();
        System.out.println("get_mem_path: " + p.get_mem_path());
        System.out.println("get_sdcard_path: " + p.get_sdcard_path());
        System.out.println("sdcard_read_chk: " + p.sdcard_read_chk());
        System.out.println("sdcard_write_chk: " + p.sdcard_write_chk());
        // 1 << 20 is 1,048,576 bytes. A second argument of 0 checks internal storage and 1 checks
        // the SD card, as pluginTest confirms.
        System.out.println("get_empty_mem_chk(1 MB, internal): " + p.get_empty_mem_chk(1 << 20, 0));
        System.out.println("get_empty_mem_chk(1 MB, SD card): " + p.get_empty_mem_chk(1 << 20, 1));
        System.out.println("getAllSize(" + data + "): " + p.getAllSize(data));
        System.out.println("getAvailableSize(" + data + "): " + p.getAvailableSize(data));
        System.out.println("get_used_heap: " + Arrays.toString(p.get_used_heap()));
        System.out.println("get_package_name: " + p.get_package_name());

        // the app: the billing library
        SyronorBilling billing = new SyronorBilling(activity, SyronorBilling.MARKET_GOOGLE_PLAY, 13000, true);
        SyronorBilling.setCallback(new SyronorBilling.SyronorBillingCallback() {
            public void onBillingFailed(String msg) {
                System.out.println("onBillingFailed: " + msg);
            }

            public void onBillingSuccess(String msg) {
                System.out.println("onBillingSuccess: " + msg);
            }
        });
        // Setting 100, using 30 and adding 50 prints 100, 70 and 120.
        billing.setPoint(100);
        System.out.println("setPoint(100), getPoint: " + billing.getPoint());
        System.out.println("usePoint(30): " + billing.usePoint(30));
        System.out.println("appendPoint(50): " + billing.appendPoint(50));

        BillingServer server = new BillingServer();
        // The static URL must point at the local server before the billing screen is built.
        SyronorBillingBaseActivity.BILLING_URL = server.url();
        System.out.println("requestBilling(coin_100, no_ads)");
        // requestBilling only sends an intent; runBillingScreen then builds the screen from that
        // intent and runs it.
        billing.requestBilling(new String[]{"coin_100", "no_ads"});
        runBillingScreen(activity);
        System.out.println("requestRestore()");
        billing.requestRestore();
        runBillingScreen(activity);
        // No item is marked paid on this server, so both the purchase and the restore report
        // failure, and the last line shows the 120 points left by the calls above.
        server.stop();
        System.out.println("getPoint: " + billing.getPoint() + ", entitled: " + SyronorBilling.getEntitledItem(activity));
    }

    /** Android: starts the billing screen from the intent sent, and runs it until it finishes. */
    public static void runBillingScreen(Activity caller) throws InterruptedException {
        // Takes the caller's next started intent, so it must follow a call that starts the billing
        // screen. The loop waits up to 500 × 10 ms = 5 s, idling the main looper so that callbacks
        // posted to it can run.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(SyronorBillingBaseActivity.class, intent).setup().get();
        for (int i = 0; i < 500 && !screen.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
