/*
 * Serves bitmaps keyed by id through two levels: a HashMap in memory and one file per id in the
 * cache folder. getImage returns the memory copy at once and, unless that copy may be used as is,
 * queues a load on a two-thread pool. The load downloads to the file when needed and decodes it,
 * then posts back to the main thread, which stores the bitmap in memory and calls the listener.
 * One shared instance serves the app.
 */
package net.syriren.galachaosdk.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.syriren.galachaosdk.util.Util;

/**
 * Images by id, kept in memory and in files under the app's cache folder. getImage answers at
 * once with what memory holds and loads the image in the background; the listener hears it on
 * the main thread.
 */
public class RemoteImageCache {
	private static RemoteImageCache sharedInstance;

	/**
	 * Written only inside the runnable posted to the main thread; getImage reads it on whatever
	 * thread calls it.
	 */
	private final HashMap<String, Bitmap> memory = new HashMap<String, Bitmap>();
	private final File folder;
	private final ExecutorService loader = Executors.newFixedThreadPool(2);
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private RemoteImageCache(Context context) {
		folder = folderIn(context);
	}

	public static File folderIn(Context context) {
		return new File(context.getCacheDir(), "chao_images");
	}

	/**
	 * Keeps the application context rather than the one passed, so the shared instance never holds
	 * an activity.
	 */
	public static synchronized RemoteImageCache sharedInstance(Context context) {
		if (sharedInstance == null)
			sharedInstance = new RemoteImageCache(context.getApplicationContext());
		return sharedInstance;
	}

	public Bitmap getImage(final ImageInfo info) {
		Bitmap cached = memory.get(info.id);
		// A memory hit is returned without loading only when the caller has not marked the image
		// as updated; an updated image always goes through the loader.
		if (cached != null && !info.updated)
			return cached;
		// The file name is the hex of the id's hashCode, an underscore, then the id with every
		// character other than letters, digits, dot, underscore and hyphen turned into an
		// underscore. Ids "a/b" and "a:b" both clean to "a_b", and the hash prefix keeps their
		// files apart in most cases.
		final File file = new File(folder, Integer.toHexString(info.id.hashCode()) + "_" + info.id.replaceAll("[^A-Za-z0-9._-]", "_"));
		loader.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = load(info, file);
				// A failed download or an undecodable file ends here, with no memory entry and no
				// callback.
				if (bitmap == null)
					return;
				mainHandler.post(new Runnable() {
					public void run() {
						// Stored on the main thread before the listener runs, so a getImage called
						// from the listener already finds it.
						memory.put(info.id, bitmap);
						if (info.listener != null)
							info.listener.onSuccess(info, bitmap);
					}
				});
			}
		});
		// Null on a first request; for an updated image this is the old bitmap while the new one
		// loads.
		return cached;
	}

	private Bitmap load(ImageInfo info, File file) {
		try {
			// Downloads only when the image is marked updated or no file exists yet; otherwise the
			// file on disk is decoded again.
			if (info.updated || !file.exists()) {
				folder.mkdirs();
				InputStream in = new URL(info.url).openStream();
				OutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				// InputStream.read returns -1 at the end of the stream and never 0 for a non-empty
				// buffer, so > 0 stops the loop only at the end.
				for (int n; (n = in.read(buffer)) > 0;)
					out.write(buffer, 0, n);
				out.close();
				in.close();
			}
			// decodeFile returns null for bytes it cannot decode, and getImage treats that like a
			// failed load.
			return BitmapFactory.decodeFile(file.getPath());
		} catch (Exception e) {
			Util.logD("image " + info.url + " not loaded: " + e);
			// Removes a partial or broken file so the next request downloads it again instead of
			// decoding it.
			file.delete();
			return null;
		}
	}
}
