/*
 * Stand-in for Twitter (a sign-in and posting service, not rebuilt): a small HTTP server on this
 * machine that answers the OAuth 1.0a calls twitter4j makes (request token, the user's approval
 * page, access token) and its status updates, with text or with a picture, for a valid access
 * token. It keeps what was posted. Point twitter4j at it with its own settings, see settings().
 */
package sns.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterServer {
	/** A status posted: its text, and whether a picture came with it. */
	public static class Tweet {
		public final String text;
		public final boolean withPicture;

		Tweet(String text, boolean withPicture) {
			this.text = text;
			this.withPicture = withPicture;
		}
	}

	private final HttpServer http;
	private final String url;
	/** Request tokens: {secret, callback, verifier once approved}. */
	private final Map<String, String[]> requestTokens = new HashMap<String, String[]>();
	private final Map<String, String> accessTokens = new HashMap<String, String>();
	public final List<Tweet> tweets = new ArrayList<Tweet>();

	private TwitterServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		url = "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public static TwitterServer start() throws IOException {
		TwitterServer server = new TwitterServer();
		server.http.start();
		return server;
	}

	/** twitter4j's own settings (system properties) that point it at this server. */
	public Map<String, String> settings() {
		Map<String, String> settings = new HashMap<String, String>();
		settings.put("twitter4j.oauth.requestTokenURL", url + "/oauth/request_token");
		settings.put("twitter4j.oauth.authorizationURL", url + "/oauth/authorize");
		settings.put("twitter4j.oauth.accessTokenURL", url + "/oauth/access_token");
		settings.put("twitter4j.restBaseURL", url + "/1.1/");
		return settings;
	}

	/** The user takes the application's access away: every access token stops working. */
	public synchronized void revokeAccess() {
		accessTokens.clear();
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();
		Map<String, String> params = new HashMap<String, String>();
		// Only the token named in the Authorization header is checked; the OAuth signature and
		// consumer key are never verified, unlike Twitter, which rejects a badly signed request.
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth != null) {
			Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(auth);
			while (m.find())
				params.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
		}
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if (contentType != null && contentType.startsWith("multipart/form-data"))
			parts(body, contentType.replaceAll(".*boundary=", ""), params);
		else
			form(new String(body, "UTF-8"), params);
		form(exchange.getRequestURI().getRawQuery(), params);
		synchronized (this) {
			if (path.equals("/oauth/request_token")) {
				String token = "rt-" + UUID.randomUUID(), secret = UUID.randomUUID().toString();
				requestTokens.put(token, new String[] { secret, params.get("oauth_callback"), null });
				send(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
			} else if (path.equals("/oauth/authorize") && requestTokens.containsKey(params.get("oauth_token"))) {
				String[] request = requestTokens.get(params.get("oauth_token"));
				// Approves at once, with no sign-in or consent page, unlike Twitter, which asks
				// the user first.
				request[2] = UUID.randomUUID().toString();
				exchange.getResponseHeaders().add("Location", request[1] + "?oauth_token=" + params.get("oauth_token") + "&oauth_verifier=" + request[2]);
				send(exchange, 302, "Approved");
			} else if (path.equals("/oauth/access_token")) {
				String[] request = requestTokens.remove(params.get("oauth_token"));
				if (request == null || request[2] == null || !request[2].equals(params.get("oauth_verifier"))) {
					send(exchange, 401, "Invalid request token");
					return;
				}
				String token = "at-" + UUID.randomUUID(), secret = UUID.randomUUID().toString();
				accessTokens.put(token, secret);
				// Every access token belongs to the same fixed user, id 1, named player.
				send(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + secret + "&user_id=1&screen_name=player");
			} else if (path.equals("/1.1/statuses/update.json") || path.equals("/1.1/statuses/update_with_media.json")) {
				if (!accessTokens.containsKey(params.get("oauth_token"))) {
					send(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
					return;
				}
				tweets.add(new Tweet(params.get("status"), path.endsWith("media.json") && params.containsKey("media[]")));
				// The reply carries only the post count as id and empty text, far less than the
				// full status object Twitter returns.
				send(exchange, 200, "{\"id\":" + tweets.size() + ",\"text\":\"\"}");
			} else {
				send(exchange, 404, "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
			}
		}
	}

	private static void form(String form, Map<String, String> params) throws IOException {
		if (form == null || form.length() == 0)
			return;
		for (String pair : form.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
	}

	/** The parts of a multipart body, by name; a file part's value is its file name. */
	private static void parts(byte[] body, String boundary, Map<String, String> params) throws IOException {
		String all = new String(body, "ISO-8859-1");
		for (String part : all.split("--" + Pattern.quote(boundary))) {
			int end = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(part);
			if (end < 0 || !name.find())
				continue;
			String value = part.substring(end + 4, part.length() - 2);
			params.put(name.group(1), name.group(3) != null ? name.group(3) : new String(value.getBytes("ISO-8859-1"), "UTF-8"));
		}
	}

	private static void send(HttpExchange exchange, int code, String text) throws IOException {
		byte[] body = text.getBytes("UTF-8");
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
