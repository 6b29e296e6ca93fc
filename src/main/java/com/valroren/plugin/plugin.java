/*
 * Gives a Unity game storage and memory facts through the activity Unity currently holds:
 * free-space checks, app file paths, external storage mount state, heap and system memory figures,
 * and the package name. Storage sizes come from StatFs block counts times block size, and storage
 * failures yield false or 0 instead of throwing.
 */
package com.valroren.plugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class plugin {

	/**
	 * Read once when the object is created, so a plugin built before Unity sets its current
	 * activity keeps null.
	 */
	final Activity _parent = UnityPlayer.currentActivity;
	
	/**
	 * Type 0 checks the data partition; any other type checks external storage plus the galaxy_sd
	 * suffix, and first requires that storage to be readable. Example: 500 free blocks of 4096
	 * bytes give 2,048,000 bytes, so a request for 2,000,000 returns true.
	 */
	boolean get_empty_mem_chk(long _size,int _type){
		try{
			String path;
			if(_type == 0){
				path = Environment.getDataDirectory().getAbsolutePath();
			}
			else{
				path = Environment.getExternalStorageDirectory().getAbsolutePath()+galaxy_sd;
				if(!sdcard_read_chk()) return false;
				
			}
			StatFs stat = new StatFs(path);
			// Casting before multiplying keeps the product in long, so large volumes do not
			// overflow int.
			if((long) stat.getBlockSize() * stat.getAvailableBlocks() >= _size){
				return true;
			}
			else{
				return false;
			}
		}catch(Exception e){
			return false;
		}
	}
	
	String galaxy_sd = "";

	public String get_mem_path(){
		return _parent.getFileStreamPath("").getAbsolutePath() + "/";
	}
	
	public String get_sdcard_path(){
		File file = _parent.getExternalFilesDir(null);
		if(file != null)
		{
			return file.getAbsolutePath() + "/";
		}
		else
		{
			return null;
		}
		
	}

	public boolean sdcard_read_chk() {
		String flg = Environment.getExternalStorageState();
		if (!flg.equals(Environment.MEDIA_MOUNTED) && !flg.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
			return false;
		else
			return true;
	}

	public boolean sdcard_write_chk() {
		String flg = Environment.getExternalStorageState();
		if (flg.equals(Environment.MEDIA_MOUNTED))
			return true;
		else
			return false;
	}

	public long[] get_used_heap() {

		Runtime info = Runtime.getRuntime();
		long freeSize = info.freeMemory();
		long totalSize = info.totalMemory();
		long usedSize = totalSize - freeSize;
		// Layout: native heap allocated, Java heap used (total minus free), system available
		// memory, low-memory flag as 1 or 0, and the low-memory threshold.
		long[] _res = new long[5];

		_res[0] = Debug.getNativeHeapAllocatedSize();

		_res[1] = usedSize;

		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();

		ActivityManager activityManager =
				(ActivityManager) _parent.getApplicationContext().getSystemService(Activity.ACTIVITY_SERVICE);
		
		activityManager.getMemoryInfo(mi);

		_res[2] = mi.availMem;
		
		_res[3] = 0;
		if (mi.lowMemory) {
			_res[3] = 1;
		}
		
		_res[4] = mi.threshold;

		return _res;
	}

	long getAllSize(String _drive) {
		long _allSize = 0L;
		try {
			StatFs stat = new StatFs(_drive);
			long blocks = stat.getBlockCount();
			long size = stat.getBlockSize();
			_allSize = blocks * size;
		} catch (Exception e) {
		}
		return _allSize;
	}

	long getAvailableSize(String _drive) {
		long _availSize = 0L;
		try {
			StatFs stat = new StatFs(_drive);
			long blocks = stat.getAvailableBlocks();
			long size = stat.getBlockSize();
			_availSize = blocks * size;
		} catch (Exception e) {
		}
		return _availSize;
	}

	public String get_package_name() {
		return _parent.getApplicationContext().getPackageName();
	}

}
