/*
 * Callback that RemoteImageCache runs on the main thread once an image is decoded.
 */
package net.syriren.galachaosdk.cache;

import android.graphics.Bitmap;

public interface ImageCacheListener {
	void onSuccess(ImageInfo imageInfo, Bitmap bitmap);
}
