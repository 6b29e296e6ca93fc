/*
 * Checks the plugin's storage, memory and package queries under Robolectric, with device state set
 * through shadows. setUp gives each test a fresh activity and publishes it in
 * UnityPlayer.currentActivity before any plugin is made. Storage sizes are registered as
 * ShadowStatFs block counts, so each expected byte figure is a block count times BLOCK_SIZE.
 */
package com.valroren.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.Environment;

import com.unity3d.player.UnityPlayer;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class pluginTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    @Test
    public void storagePathsAndSizes() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        plugin p = new plugin();
        // Both paths are the directory with a trailing slash appended.
        assertEquals(activity.getFilesDir().getAbsolutePath() + "/", p.get_mem_path());
        assertEquals(activity.getExternalFilesDir(null).getAbsolutePath() + "/", p.get_sdcard_path());
        // The counts are total, free and available blocks: the total size follows the first count
        // and the available size the third, so 10 available blocks give 10 × BLOCK_SIZE.
        ShadowStatFs.registerStats("/games", 100, 20, 10);
        assertEquals(100L * ShadowStatFs.BLOCK_SIZE, p.getAllSize("/games"));
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, p.getAvailableSize("/games"));
    }

    @Test
    public void sdCardChecksFollowTheStorageState() {
        plugin p = new plugin();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Mounted allows both reading and writing, read-only allows only reading, and removed
        // allows neither.
        assertTrue(p.sdcard_read_chk() && p.sdcard_write_chk());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertTrue(p.sdcard_read_chk());
        assertFalse(p.sdcard_write_chk());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(p.sdcard_read_chk() || p.sdcard_write_chk());
    }

    @Test
    public void freeSpaceCheckOnInternalAndSdStorage() {
        plugin p = new plugin();
        // Internal storage has 10 available blocks, so exactly 10 blocks passes and one byte more
        // fails; the SD card has the same bound at 50 blocks.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 10, 10);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 50, 50);
        long block = ShadowStatFs.BLOCK_SIZE;
        assertTrue(p.get_empty_mem_chk(10 * block, 0));
        assertFalse(p.get_empty_mem_chk(10 * block + 1, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(p.get_empty_mem_chk(50 * block, 1));
        assertFalse(p.get_empty_mem_chk(50 * block + 1, 1));
        // With the card removed, even a single byte fails on the SD card whatever sizes are
        // registered.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(p.get_empty_mem_chk(1, 1));
    }

    @Test
    public void memoryAndPackageName() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 5000;
        memory.lowMemory = true;
        memory.threshold = 6000;
        shadowOf((ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // heap[1] is bounded by the JVM's total memory, while heap[2], heap[3] and heap[4] mirror
        // availMem, lowMemory as 1, and threshold from the shadowed MemoryInfo.
        long[] heap = new plugin().get_used_heap();
        Runtime runtime = Runtime.getRuntime();
        assertTrue(heap[1] > 0 && heap[1] <= runtime.totalMemory());
        assertArrayEquals(new long[]{5000, 1, 6000}, new long[]{heap[2], heap[3], heap[4]});
        assertEquals(activity.getPackageName(), new plugin().get_package_name());
    }
}
