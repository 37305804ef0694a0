package com.zenrivex.android.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.zenrivex.android.model.User;

public class Tools {

	/**
	 * Controls debugLog only; all other logging ignores it.
	 */
	static boolean DEBUG = false;

	public static void debugLog(String logtag , String log) {
		if (DEBUG){
			Log.v(logtag, log);
		}
	}


	/**
	 * From Honeycomb on, execute() runs tasks one at a time, so the thread pool executor is used
	 * there to let tasks run in parallel.
	 */
	public static void executeTask(AsyncTask<Void, Void, Boolean> task) {
		if (Tools.hasHoneycomb()) {
			executeTaskHoneycomb(task);
		} else {
			task.execute();
		}
	}

	/**
	 * Only reached after the hasHoneycomb() check, so the newer API is never called on older
	 * releases.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static void executeTaskHoneycomb(
			AsyncTask<Void, Void, Boolean> task) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/* Checks if external storage is available to at least read */
	public static boolean checkMediaAvailable() {
		// Read-only mounted storage still counts as available for reading.
		boolean mExternalStorageAvailable = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
		} else {
			// Something else is wrong. It may be one of many other states, but all we need
			// to know is we can neither read nor write
		}
		return mExternalStorageAvailable;
	}

	/* Checks if external storage is available for read and write */
	public static boolean checkMediaWriteable() {
		// Read-only mounted storage counts as not writeable, the same as unmounted.
		boolean mExternalStorageWriteable = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but all we need
					// to know is we can neither read nor write
		}
		return mExternalStorageWriteable;
	}


	/**
	 * The id is concatenated into the path without escaping.
	 */
	public static Uri getOrigJobUriById(String jobid){
		return Uri.parse("http://www.jobsite.example/job/"+ jobid +"/orig");
	}

	public static Uri getOrigUserUriById(String userid){
		return Uri.parse("http://www.jobsite.example/api/1/user/"+ userid +"/orig/sina");
	}

	/**
	 * Requires a non-null user. When Sina info is present, it alone decides. Otherwise a nonzero
	 * Tencent isent or isvip gives true. A nonzero isrealname alone, or no Tencent info, gives
	 * false.
	 */
	public static boolean isUserVerified(User user) {
		// sina info
		boolean isverified = true;
		if (user.getSinainfo() != null) {
			isverified = user.getSinainfo().isVerified();
			return isverified;
		}

		if (user.getTencentweiboinfo() != null && user.getTencentweiboinfo().getIsent()!=0) {
			isverified = true;
			return isverified;
		}

		if (user.getTencentweiboinfo() != null && user.getTencentweiboinfo().getIsvip()!=0) {
			isverified = true;
			return isverified;
		}

		if (user.getTencentweiboinfo() != null && user.getTencentweiboinfo().getIsrealname()!=0) {
			isverified = false;
			return isverified;
		}
		
		return false;
	}

	public static String getStringWithoutHtmlATag(String str) {
		// Case-insensitive and non-greedy, so each link is replaced by its own text. "." does not
		// match newlines, so a tag spanning lines is left in place.
		String NOHTML = "(?i)(<a.*?>)(.+?)(</a>)";
		return str.replaceAll(NOHTML, "$2");

	}

	public static boolean isGoogleTV(Context context) {
		return context.getPackageManager().hasSystemFeature(
				"com.google.android.tv");
	}

	// ******************************
	// 01 - 判断系统版本 /
	// ******************************
	/**
	 * Check if the build version of the current phone is at least Android 2.2,
	 * i.e. Build.VERSION_CODES.FROYO
	 * 
	 * @return True if is Android 2.2 or later
	 */
	public static boolean hasFroyo() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	/**
	 * Check if the build version of the current phone is at least Android 2.3,
	 * i.e. Build.VERSION_CODES.GINGERBREAD
	 * 
	 * @return True if is Android 2.3 or later
	 */
	public static boolean hasGingerbread() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	/**
	 * Check if the build version of the current phone is at least Android 3.0,
	 * i.e. Build.VERSION_CODES.HONEYCOMB
	 * 
	 * @return True if is Android 3.0 or later
	 */
	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * Check if the build version of the current phone is at least Android 3.1,
	 * i.e. Build.VERSION_CODES.HONEYCOMB_MR1
	 * 
	 * @return True if is Android 3.1 or later
	 */
	public static boolean hasHoneycombMR1() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}

	/**
	 * Check if the build version of the current phone is at least Android 4.0,
	 * i.e. Build.VERSION_CODES.ICE_CREAM_SANDWICH
	 * 
	 * @return True if is Android 4.0 or later
	 */
	public static boolean hasICS() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/**
	 * Check if the build version of the current phone is at least Android 4.1,
	 * i.e. Build.VERSION_CODES.JELLY_BEAN
	 * 
	 * @return True if is Android 4.1 or later
	 */
	public static boolean hasJellyBean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	/**
	 * Check if the screen of the current device is wider than the 7inch screen
	 * 
	 * @param context
	 * @return True if the screen is wider than the 7inch screen
	 */
	public static boolean isTablet(Context context) {
		// Masks out the size bits of screenLayout. Both LARGE and XLARGE count as tablet.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Check if the device is a honeycomb tablet.
	 * 
	 * @param context
	 *            The application's context.
	 * @return True if the device is a honeycomb tablet device.
	 */
	public static boolean isHoneycombTablet(Context context) {
		return hasHoneycomb() && isTablet(context);
	}
}
