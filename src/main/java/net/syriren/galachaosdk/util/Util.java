/*
 * Writes debug messages to Android's log only in debug builds, under the CHAOSDK tag unless
 * another tag is given.
 */
package net.syriren.galachaosdk.util;

import android.util.Log;

import net.syriren.galachaosdk.BuildConfig;

public class Util {
	public static final String TAG = "CHAOSDK";

	public static void logD(String message) {
		logD(TAG, message);
	}

	public static void logD(String tag, String message) {
		if (BuildConfig.DEBUG)
			Log.d(tag, String.valueOf(message));
	}
}
