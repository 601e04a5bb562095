/*
 * Keeps one process-wide repository that turns API paths into full URLs. A lookup tries the path's
 * own host from the initialize answer, then its default host, then the chao.url system property or
 * DEFAULT_URL. It then trims one trailing slash and appends the path.
 */
package net.syriren.galachaosdk.network;

import net.syriren.galachaosdk.util.JSONParser;

import org.json.JSONObject;

/**
 * Where each request goes. Each environment (0 development, 1 production, 2 staging) starts
 * from the initialize URL in the setting chao.url (the CHAO server on this machine by default);
 * the initialize answer's "hosts" then names the host of "/initialize", of "/stream" and of every
 * other ("default") path.
 */
public class CHAOURLRepository {
	public static final String DEFAULT_URL = "http://127.0.0.1:8940";

	private static CHAOURLRepository sharedRepository;

	private JSONObject hosts;

	public static synchronized CHAOURLRepository sharedRepository() {
		if (sharedRepository == null)
			sharedRepository = new CHAOURLRepository();
		return sharedRepository;
	}

	/**
	 * The next sharedRepository call builds a fresh instance with no hosts.
	 */
	public static synchronized void releaseSharedRepository() {
		sharedRepository = null;
	}

	public void setEnvironment(int environment) {
		// Clearing hosts makes every lookup fall back to chao.url until the next initialize answer
		// arrives.
		hosts = null;
	}

	public void updateRepositoryWithInitializeResponseObject(JSONObject json) {
		hosts = JSONParser.getJSONObject(json, "hosts");
	}

	/** The full URL of an API path such as "/profile". */
	public String urlForPath(String path) {
		String host = JSONParser.getJSONString(hosts, path);
		if (host == null)
			host = JSONParser.getJSONString(hosts, "default");
		if (host == null)
			host = System.getProperty("chao.url", DEFAULT_URL);
		if (host.endsWith("/"))
			host = host.substring(0, host.length() - 1);
		return host + path;
	}
}
