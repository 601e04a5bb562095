/*
 * Keeps SDK settings in a private SharedPreferences file and offers a reset that also empties the
 * image cache folder.
 */
package net.syriren.galachaosdk.model;

import android.content.Context;

import java.io.File;

import net.syriren.galachaosdk.cache.RemoteImageCache;

/** The SDK's stored settings, and removal of them and of its cached files. */
public class CHAOUserDefaults {
	private static final String PREFERENCES = "CHAOUserDefaults";
	private static final String KEY_FACEBOOK_FIRST_LOGIN = "facebook_first_login";

	/**
	 * Deletes only the files directly inside the image cache folder. The folder itself stays, and
	 * bitmaps RemoteImageCache already holds in memory are not touched.
	 */
	public static void removeAll(Context context) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().clear().commit();
		File folder = RemoteImageCache.folderIn(context);
		File[] files = folder.listFiles();
		if (files != null)
			for (File file : files)
				file.delete();
	}

	/**
	 * False until storeFacebookFirstLogin runs, and false again after removeAll.
	 */
	public static boolean facebookFirstLogin(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(KEY_FACEBOOK_FIRST_LOGIN, false);
	}

	/**
	 * Only ever sets true; removeAll is the one way back to false.
	 */
	public static void storeFacebookFirstLogin(Context context) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(KEY_FACEBOOK_FIRST_LOGIN, true).commit();
	}
}
