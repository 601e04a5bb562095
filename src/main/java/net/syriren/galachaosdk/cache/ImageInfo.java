/*
 * One image request: the id keys memory and file, the url is fetched, and the listener hears the
 * result.
 */
package net.syriren.galachaosdk.cache;

public class ImageInfo {
	public String id;
	public String url;
	public ImageCacheListener listener;
	/** True when the image has changed: the cached copy is not used. */
	public boolean updated;

	public ImageInfo(String id, String url) {
		this.id = id;
		this.url = url;
	}
}
