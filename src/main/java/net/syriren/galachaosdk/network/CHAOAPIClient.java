/*
 * Runs each API call as a FutureTask on a cached thread pool and keeps it in a map under a
 * generated identifier until its answer is delivered. The worker thread does the HTTP exchange in
 * perform and posts the result to the main looper. There the entry is removed, and the listener is
 * called only if the entry was still present, so a cancelled request never reports. The endpoint
 * wrappers only choose path, method and kind; all of them share one request path.
 */
package net.syriren.galachaosdk.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import net.syriren.galachaosdk.model.CHAOKeychain;
import net.syriren.galachaosdk.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The CHAO server's HTTP API. Each request runs off the main thread and its answer reaches the
 * listener on the main thread, never null. The login token goes in the header
 * "Authorization: Token <token>". GET requests carry their parameters in the query; POST requests
 * carry them as a JSON object (a key starting with "@" is sent without it, as a number), or the
 * file's bytes. Answers are JSON; an error answer may carry {"error": {"title", "description"}}.
 *
 * Requests (path, method: parameters; answer):
 * /initialize POST: smsflag; login, hosts {"/initialize", "/stream", "default"}.
 * /profile GET; the login user. /profile/update POST: nickname, bio, search_opt_out.
 * /profile/thumbnail/update POST: image. /profile/password/update POST: old_password, new_password.
 * /profile/tel/update POST: tel; 202. /profile/tel/authorize/enter POST: auth_number; 201, the user.
 * /profile/mail/update POST: mail, password; 202. /profile/mail/authorize/enter POST: auth_number; 201.
 * /friends GET: q_online, q_tentative; friends, tentative, blocked (user arrays).
 * /friends/pending GET; requests. /friends/pending/answer POST: seq_id, action (accept, ignore).
 * /friends/request, /friends/block, /friends/unblock POST: seq_id.
 * /users GET: seq_id; the user. /users/create POST: uiid, nickname; token and the user.
 * /people/search GET: q_nickname or q_seq_id; people.
 * /session/create POST: app_access_key, max_users; session_id. /session/join POST: session_id;
 * session_id, users. /session/leave POST: session_id.
 * /oauth/start POST: client_secret. /photo/upload POST: image; url. /chao/post POST: msg, to.
 * /password/recovery POST: mail; 202. /login POST: mail, password; token.
 * /authorize/tel POST: tel, uiid; 202. /authorize/enter POST: uiid, auth_number, preferred_nickname;
 * 200 or 201, token.
 * /stream GET: a line of JSON for each event (see CHAOStreamEvent).
 * A user is {seq_id, nickname, thumbnail_url, privilege, bio, online, blocked, tel, mail, search_opt_out}.
 */
public class CHAOAPIClient {
	/**
	 * Called on the main thread with the parsed answer; server and network errors come as a
	 * response that carries errorObject.
	 */
	public interface CHAOAPIClientListener {
		void onComplete(CHAOAPIResponse response);
	}

	/** The kind of the oauth start request, for isAlreadyRequested. */
	public static final int API_KIND_OAUTH_START = 1;

	public CHAOAPIResponseHandler defaultAPIResponseHandler;

	/**
	 * Unbounded pool: every concurrent request gets its own thread, and idle threads are reused.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Requests started and not yet delivered or cancelled. It is only touched under its own lock,
	 * since both calling threads and the main thread use it.
	 */
	private final Map<String, Request> requests = new HashMap<String, Request>();
	/**
	 * Guarded by the requests lock; identifiers count up from request-1.
	 */
	private int lastRequestNumber = 0;

	private static class Request {
		int kind;
		FutureTask<Void> task;
	}

	public CHAOAPIClient(Context context) {
	}

	public void setHandler(CHAOAPIResponseHandler handler) {
		defaultAPIResponseHandler = handler;
	}

	public void cancelAllRequest() {
		// cancel(true) interrupts a running task, and clearing the map also drops any answer
		// already posted but not yet delivered.
		synchronized (requests) {
			for (Request request : requests.values())
				request.task.cancel(true);
			requests.clear();
		}
	}

	/**
	 * An unknown or already delivered identifier is ignored.
	 */
	public void cancelRequest(String requestIdentifier) {
		synchronized (requests) {
			Request request = requests.remove(requestIdentifier);
			if (request != null)
				request.task.cancel(true);
		}
	}

	/**
	 * True from the start of a request of that kind until its answer is delivered or it is
	 * cancelled; plain requests have kind 0.
	 */
	public boolean isAlreadyRequested(int apiKind) {
		synchronized (requests) {
			for (Request request : requests.values())
				if (request.kind == apiKind)
					return true;
		}
		return false;
	}

	/**
	 * Each wrapper returns the identifier for cancelRequest, and its parameters go unchanged into
	 * the query or the JSON body.
	 */
	public String api_initialize(Hashtable<String, String> p, CHAOAPIClientListener l) { return post("/initialize", p, l); }
	public String api_profile(Hashtable<String, String> p, CHAOAPIClientListener l) { return get("/profile", p, l); }
	public String api_friends(Hashtable<String, String> p, CHAOAPIClientListener l) { return get("/friends", p, l); }
	public String api_friends_pending(Hashtable<String, String> p, CHAOAPIClientListener l) { return get("/friends/pending", p, l); }
	public String api_users_create(Hashtable<String, String> p, CHAOAPIClientListener l) { return post("/users/create", p, l); }
	public String api_session_create(Hashtable<String, String> p, CHAOAPIClientListener l) { return post("/session/create", p, l); }
	public String api_session_join(Hashtable<String, String> p, CHAOAPIClientListener l) { return post("/session/join", p, l); }
	public String api_session_leave(Hashtable<String, String> p, CHAOAPIClientListener l) { return post("/session/leave", p, l); }
	/**
	 * Registered with its own kind so isAlreadyRequested can see it while pending; sent as POST.
	 */
	public String api_oauth_start(Hashtable<String, String> p, CHAOAPIClientListener l) { return request("/oauth/start", API_KIND_OAUTH_START, false, p, null, l); }
	/**
	 * Uploads send the file's bytes as the POST body instead of parameters.
	 */
	public String api_photo_upload(File file, CHAOAPIClientListener l) { return request("/photo/upload", 0, false, null, file, l); }
	public String api_chao_post(Hashtable<String, String> p, CHAOAPIClientListener l) { return post("/chao/post", p, l); }
	public String api_users(Hashtable<String, String> p, CHAOAPIClientListener l) { return get("/users", p, l); }
	public String api_friends_request(Hashtable<String, String> p, CHAOAPIClientListener l) { return post("/friends/request", p, l); }
	public String api_friends_unblock(Hashtable<String, String> p, CHAOAPIClientListener l) { return post("/friends/unblock", p, l); }
	public String api_friends_pending_answer(Hashtable<String, String> p, CHAOAPIClientListener l) { return post("/friends/pending/answer", p, l); }
	public String api_friends_block(Hashtable<String, String> p, CHAOAPIClientListener l) { return post("/friends/block", p, l); }
	public String api_profile_update(Hashtable<String, String> p, CHAOAPIClientListener l) { return post("/profile/update", p, l); }
	public String api_profile_thumbnail_update(File file, CHAOAPIClientListener l) { return request("/profile/thumbnail/update", 0, false, null, file, l); }
	public String api_profile_tel_authorize_enter(Hashtable<String, String> p, CHAOAPIClientListener l) { return post("/profile/tel/authorize/enter", p, l); }
	public String api_profile_mail_authorize_enter(Hashtable<String, String> p, CHAOAPIClientListener l) { return post("/profile/mail/authorize/enter", p, l); }
	public String api_people_search(Hashtable<String, String> p, CHAOAPIClientListener l) { return get("/people/search", p, l); }
	public String api_password_recovery(Hashtable<String, String> p, CHAOAPIClientListener l) { return post("/password/recovery", p, l); }
	public String api_authorize_enter(Hashtable<String, String> p, CHAOAPIClientListener l) { return post("/authorize/enter", p, l); }
	public String api_login(Hashtable<String, String> p, CHAOAPIClientListener l) { return post("/login", p, l); }
	public String api_authorize_tel(Hashtable<String, String> p, CHAOAPIClientListener l) { return post("/authorize/tel", p, l); }
	public String api_profile_tel_update(Hashtable<String, String> p, CHAOAPIClientListener l) { return post("/profile/tel/update", p, l); }
	public String api_profile_mail_update(Hashtable<String, String> p, CHAOAPIClientListener l) { return post("/profile/mail/update", p, l); }
	public String api_profile_password_update(Hashtable<String, String> p, CHAOAPIClientListener l) { return post("/profile/password/update", p, l); }

	private String get(String path, Hashtable<String, String> params, CHAOAPIClientListener listener) {
		return request(path, 0, true, params, null, listener);
	}

	private String post(String path, Hashtable<String, String> params, CHAOAPIClientListener listener) {
		return request(path, 0, false, params, null, listener);
	}

	/** Starts the request and returns its identifier. */
	private String request(String path, int kind, final boolean get, final Hashtable<String, String> params, final File file,
			final CHAOAPIClientListener listener) {
		// The URL and token are read now, on the calling thread; a token stored after this call is
		// not used by this request.
		final String url = CHAOURLRepository.sharedRepository().urlForPath(path);
		final String token = CHAOKeychain.sharedKeychain().loginToken();
		final Request request = new Request();
		final String requestIdentifier;
		// The identifier, the task and the map entry are made under one lock, and the entry is put
		// before the task is queued. The answer therefore always finds its entry unless the
		// request was cancelled.
		synchronized (requests) {
			requestIdentifier = "request-" + (++lastRequestNumber);
			request.kind = kind;
			request.task = new FutureTask<Void>(new Runnable() {
				public void run() {
					final CHAOAPIResponse response = perform(url, get, token, params, file);
					mainHandler.post(new Runnable() {
						public void run() {
							synchronized (requests) {
								// A missing entry means the request was cancelled, and its answer
								// is dropped.
								if (requests.remove(requestIdentifier) == null)
									return;
							}
							if (listener != null)
								listener.onComplete(response);
						}
					});
				}
			}, null);
			requests.put(requestIdentifier, request);
		}
		executor.execute(request.task);
		return requestIdentifier;
	}

	/**
	 * Never passes an IOException to the caller: any I/O failure yields a fresh empty response.
	 * Any status outside 200 to 299 gets an errorObject.
	 */
	static CHAOAPIResponse perform(String url, boolean get, String token, Hashtable<String, String> params, File file) {
		CHAOAPIResponse response = new CHAOAPIResponse();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(get ? url + query(params) : url).openConnection();
			// Ten seconds to connect and thirty to read, after which the call fails with an
			// IOException.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			// No Authorization header is sent while no token is stored, as before login.
			if (token != null && token.length() > 0)
				connection.setRequestProperty("Authorization", "Token " + token);
			if (!get) {
				// The body is the file's bytes or the parameters as UTF-8 JSON; a POST with no
				// parameters sends {}.
				byte[] body = file != null ? read(new FileInputStream(file)) : json(params).toString().getBytes("UTF-8");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", file != null ? "application/octet-stream" : "application/json");
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}
			response.responseCode = connection.getResponseCode();
			// From 400 upward, HttpURLConnection gives the body through getErrorStream, which may
			// be null when there is no body; that case becomes empty text.
			InputStream in = response.responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
			response.text = in == null ? "" : new String(read(in), "UTF-8");
			connection.disconnect();
			try {
				// A body that is not a JSON object, including empty text, leaves jsonObject null
				// while text keeps the raw answer.
				response.jsonObject = new JSONObject(response.text);
			} catch (JSONException e) {
				response.jsonObject = null;
			}
		} catch (IOException e) {
			Util.logD("request " + url + " failed: " + e);
			response = new CHAOAPIResponse();
		}
		// Example: a 404 with {"error": {"title": "Not found"}} gets errorTitle "Not found" and
		// errorDescription null. An error answer without that object still gets an errorObject,
		// with both fields null.
		if (response.responseCode < 200 || response.responseCode >= 300) {
			response.errorObject = new CHAOAPIResponse.CHAOAPIError();
			JSONObject error = response.jsonObject == null ? null : response.jsonObject.optJSONObject("error");
			if (error != null) {
				response.errorObject.errorTitle = error.optString("title", null);
				response.errorObject.errorDescription = error.optString("description", null);
			}
		}
		return response;
	}

	/**
	 * Example: {q_online: "1", q_tentative: "0"} gives ?q_online=1&q_tentative=0, in hash table
	 * order. No parameters give an empty string, leaving the URL as is, and keys and values are
	 * URL-encoded as UTF-8.
	 */
	private static String query(Hashtable<String, String> params) throws IOException {
		StringBuilder query = new StringBuilder();
		if (params != null)
			for (Map.Entry<String, String> e : params.entrySet())
				query.append(query.length() == 0 ? "?" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "UTF-8"));
		return query.toString();
	}

	private static JSONObject json(Hashtable<String, String> params) {
		JSONObject json = new JSONObject();
		try {
			if (params != null)
				for (Map.Entry<String, String> e : params.entrySet()) {
					if (e.getKey().startsWith("@"))
						json.put(e.getKey().substring(1), Long.parseLong(e.getValue()));
					else
						json.put(e.getKey(), e.getValue());
				}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return json;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Same end-of-stream rule as in RemoteImageCache: the loop stops only when read returns
		// -1. The stream is closed here, so callers need not close it.
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}
}
