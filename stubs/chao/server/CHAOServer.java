/*
 * Stand-in for the CHAO server (the game's server, not rebuilt): a small HTTP server on this
 * machine that keeps everything in memory and answers the requests of CHAOAPIClient and
 * CHAOStreamClient (their list is in CHAOAPIClient's comment). It sends no SMS and no mail: it
 * prints the authorization numbers and recovery mails it would send, and accepts the numbers it
 * printed. Start it in the same JVM with CHAOServer.start(0) (a free port), or from the command
 * line with its port as the argument (8940 by default).
 */
package chao.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CHAOServer {
	/** A user as the server keeps them. */
	public static class User {
		public final String seqID;
		public String nickname;
		public String thumbnailURL;
		public int privilege = 1;
		public String bio = "";
		public String tel;
		public String mail;
		public String password;
		public boolean searchOptOut;
		String uiid;
		final Set<String> friends = new LinkedHashSet<String>();
		final Set<String> playedWith = new LinkedHashSet<String>();
		final Set<String> requestsFrom = new LinkedHashSet<String>();
		final Set<String> blocked = new LinkedHashSet<String>();
		final List<OutputStream> streams = new ArrayList<OutputStream>();
		String sessionID;

		User(String seqID) {
			this.seqID = seqID;
		}
	}

	static class Session {
		final int maxUsers;
		final Set<String> members = new LinkedHashSet<String>();

		Session(int maxUsers) {
			this.maxUsers = maxUsers;
		}
	}

	/** A change of tel or mail waiting for its authorization number. */
	static class PendingChange {
		String user;
		String kind;
		String value;
		String password;
		String number;
	}

	private HttpServer http;
	private final String url;
	private final Random random = new Random();
	private int lastSeqID = 1000;
	private int lastImage = 0;
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, String> tokens = new HashMap<String, String>();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final Map<String, byte[]> images = new HashMap<String, byte[]>();
	/** Authorization numbers sent by SMS for logging in, by uiid: {tel, number}. */
	private final Map<String, String[]> smsLogins = new HashMap<String, String[]>();
	private final Map<String, PendingChange> changes = new HashMap<String, PendingChange>();
	private final Map<String, Answer> nextAnswers = new HashMap<String, Answer>();
	/** What the server printed instead of sending an SMS or a mail, the latest last. */
	public final List<String> outbox = new ArrayList<String>();
	/** The path of each request, in the order they came. */
	public final List<String> requests = new ArrayList<String>();
	/** Each CHAO message posted: {sender's seq_id, msg, to}. */
	public final List<String[]> posts = new ArrayList<String[]>();

	private CHAOServer(int port) throws IOException {
		listen(port);
		url = "http://127.0.0.1:" + http.getAddress().getPort();
	}

	private void listen(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
	}

	/** Starts a server on the port; 0 takes a free one. */
	public static CHAOServer start(int port) throws IOException {
		CHAOServer server = new CHAOServer(port);
		server.http.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		CHAOServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8940);
		System.out.println("CHAO server at " + server.url());
	}

	public String url() {
		return url;
	}

	public void stop() {
		synchronized (this) {
			for (User user : users.values())
				for (OutputStream stream : user.streams)
					try {
						stream.close();
					} catch (IOException e) {
					}
		}
		http.stop(0);
	}

	/** After stop(): answers again on the same port, with everything it kept (a test's own call). */
	public void restart() throws IOException {
		listen(URI.create(url).getPort());
		http.start();
	}

	public synchronized User user(String seqID) {
		return users.get(seqID);
	}

	/** How many users the session takes. */
	public synchronized int maxUsers(String sessionID) {
		return sessions.get(sessionID).maxUsers;
	}

	/** Ends the user's streams, as a lost connection would (a test's own call). */
	public synchronized void dropStreams(String seqID) {
		User user = users.get(seqID);
		for (OutputStream stream : user.streams)
			try {
				stream.close();
			} catch (IOException e) {
			}
		user.streams.clear();
	}

	/** The last number or mail the server printed for this phone number or mail address. */
	public synchronized String lastSentTo(String address) {
		for (int i = outbox.size() - 1; i >= 0; i--)
			if (outbox.get(i).startsWith("To " + address + ": "))
				return outbox.get(i).replaceAll(".*: ", "");
		return null;
	}

	/** Answers the next request of the path with this error (a test's own call). */
	public synchronized void answerNext(String path, int code, String title, String description) throws JSONException {
		nextAnswers.put(path, new Answer(code, new JSONObject().put("error", new JSONObject().put("title", title).put("description", description))));
	}

	private void print(String address, String text) {
		String line = "To " + address + ": " + text;
		outbox.add(line);
		System.out.println("CHAO server " + line);
	}

	static class Answer extends Exception {
		final int code;
		final JSONObject body;

		Answer(int code, JSONObject body) {
			this.code = code;
			this.body = body;
		}
	}

	private static Answer error(int code, String description) {
		try {
			return new Answer(code, new JSONObject().put("error", new JSONObject().put("description", description)));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		synchronized (this) {
			requests.add(path);
		}
		try {
			if (path.equals("/stream")) {
				stream(exchange);
				return;
			}
			if (path.startsWith("/images/") || path.equals("/faq")) {
				byte[] body = path.equals("/faq") ? "CHAO: questions and answers".getBytes("UTF-8") : images.get(path.substring(8));
				if (body == null)
					throw error(404, "No such image");
				send(exchange, 200, body);
				return;
			}
			JSONObject params = new JSONObject();
			String query = exchange.getRequestURI().getRawQuery();
			if (query != null)
				for (String pair : query.split("&")) {
					String[] kv = pair.split("=", 2);
					params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
				}
			byte[] body = exchange.getRequestBody().readAllBytes();
			if (body.length > 0 && "application/json".equals(exchange.getRequestHeaders().getFirst("Content-Type")))
				params = new JSONObject(new String(body, "UTF-8"));
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			String token = auth != null && auth.startsWith("Token ") ? auth.substring(6) : null;
			Object[] answer;
			synchronized (this) {
				if (nextAnswers.containsKey(path))
					throw nextAnswers.remove(path);
				answer = answer(path, params, body, token);
			}
			send(exchange, (Integer) answer[0], answer[1].toString().getBytes("UTF-8"));
		} catch (Answer a) {
			send(exchange, a.code, a.body.toString().getBytes("UTF-8"));
		} catch (JSONException e) {
			send(exchange, 400, error(400, e.getMessage()).body.toString().getBytes("UTF-8"));
		}
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private User login(String token) throws Answer {
		User user = token == null ? null : users.get(tokens.get(token));
		if (user == null)
			throw error(401, null);
		return user;
	}

	private User other(JSONObject params) throws Answer {
		User user = users.get(params.optString("seq_id"));
		if (user == null)
			throw error(404, "No such user");
		return user;
	}

	private User newUser(String nickname) {
		User user = new User(String.valueOf(++lastSeqID));
		user.nickname = nickname == null || nickname.length() == 0 ? "Guest" + user.seqID : nickname;
		// Stable from the start; the URL answers 404 until a picture is uploaded.
		user.thumbnailURL = url + "/images/thumbnail-" + user.seqID + ".jpg";
		users.put(user.seqID, user);
		return user;
	}

	private String newToken(User user) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, user.seqID);
		return token;
	}

	private String number() {
		return String.valueOf(100000 + random.nextInt(900000));
	}

	/** The user as others see them; with private, as the user sees themself. */
	private JSONObject json(User user, boolean withPrivate) throws JSONException {
		JSONObject json = new JSONObject().put("seq_id", user.seqID).put("nickname", user.nickname).put("privilege", user.privilege)
				.put("bio", user.bio).put("online", !user.streams.isEmpty()).put("thumbnail_url", user.thumbnailURL);
		if (withPrivate)
			json.put("tel", user.tel).put("mail", user.mail).put("search_opt_out", user.searchOptOut);
		return json;
	}

	private JSONArray array(Set<String> ids, User viewer, String online) throws JSONException {
		JSONArray array = new JSONArray();
		for (String id : ids) {
			User user = users.get(id);
			boolean isOnline = !user.streams.isEmpty();
			if (online.equals("any") || online.equals("online") == isOnline)
				array.put(json(user, false).put("blocked", viewer.blocked.contains(id)));
		}
		return array;
	}

	private String image(byte[] data) {
		String name = "image" + (++lastImage) + ".jpg";
		images.put(name, data);
		return url + "/images/" + name;
	}

	private Object[] answer(String path, JSONObject p, byte[] body, String token) throws Answer, JSONException {
		if (path.equals("/initialize")) {
			JSONObject hosts = new JSONObject().put("/initialize", url).put("/stream", url).put("default", url);
			return ok(new JSONObject().put("login", token != null && tokens.containsKey(token)).put("hosts", hosts));
		}
		if (path.equals("/users/create")) {
			User user = newUser(p.optString("nickname"));
			user.uiid = p.optString("uiid");
			return ok(json(user, true).put("token", newToken(user)));
		}
		if (path.equals("/login")) {
			for (User user : users.values())
				if (p.optString("mail").equals(user.mail) && p.optString("password").equals(user.password))
					return ok(json(user, true).put("token", newToken(user)));
			throw error(400, "The mail address or the password is wrong.");
		}
		if (path.equals("/authorize/tel")) {
			String tel = p.optString("tel");
			if (!tel.matches("\\d{10,11}"))
				throw error(400, "Not a phone number");
			String number = number();
			smsLogins.put(p.optString("uiid"), new String[] { tel, number });
			print(tel, "CHAO authorization number " + number);
			return answer(202, new JSONObject());
		}
		if (path.equals("/authorize/enter")) {
			String[] login = smsLogins.get(p.optString("uiid"));
			if (login == null || !login[1].equals(p.optString("auth_number")))
				throw error(403, "The authorization number is wrong.");
			smsLogins.remove(p.optString("uiid"));
			for (User user : users.values())
				if (login[0].equals(user.tel))
					return ok(json(user, true).put("token", newToken(user)));
			User user = newUser(p.optString("preferred_nickname"));
			user.tel = login[0];
			user.privilege = 3;
			return answer(201, json(user, true).put("token", newToken(user)));
		}
		if (path.equals("/password/recovery")) {
			for (User user : users.values())
				if (p.optString("mail").equals(user.mail)) {
					String password = "pw" + number();
					user.password = password;
					print(user.mail, "Your new CHAO password is " + password);
					return answer(202, new JSONObject());
				}
			throw error(404, "No user has this mail address.");
		}
		User me = login(token);
		if (path.equals("/profile"))
			return ok(json(me, true));
		if (path.equals("/profile/update")) {
			if (p.has("nickname"))
				me.nickname = p.getString("nickname");
			if (p.has("bio"))
				me.bio = p.getString("bio");
			if (p.has("search_opt_out"))
				me.searchOptOut = p.getString("search_opt_out").equals("1");
			return ok(json(me, true));
		}
		if (path.equals("/profile/thumbnail/update")) {
			images.put("thumbnail-" + me.seqID + ".jpg", body);
			return ok(json(me, true).put("url", me.thumbnailURL));
		}
		if (path.equals("/photo/upload"))
			return ok(new JSONObject().put("url", image(body)));
		if (path.equals("/profile/password/update")) {
			if (me.password != null && !me.password.equals(p.optString("old_password")))
				throw error(403, "The current password is wrong.");
			me.password = p.getString("new_password");
			return ok(json(me, true));
		}
		if (path.equals("/profile/tel/update") || path.equals("/profile/mail/update")) {
			PendingChange change = new PendingChange();
			change.user = me.seqID;
			change.kind = path.equals("/profile/tel/update") ? "tel" : "mail";
			change.value = p.optString(change.kind);
			change.password = p.optString("password", null);
			if (change.kind.equals("tel") ? !change.value.matches("\\d{10,11}") : !change.value.matches(".+@.+\\..+"))
				throw error(403, "Not a " + (change.kind.equals("tel") ? "phone number" : "mail address"));
			change.number = number();
			changes.put(me.seqID + change.kind, change);
			print(change.value, "CHAO authorization number " + change.number);
			return answer(202, new JSONObject());
		}
		if (path.equals("/profile/tel/authorize/enter") || path.equals("/profile/mail/authorize/enter")) {
			String kind = path.startsWith("/profile/tel") ? "tel" : "mail";
			PendingChange change = changes.get(me.seqID + kind);
			if (change == null || !change.number.equals(p.optString("auth_number")))
				throw error(403, "The authorization number is wrong.");
			changes.remove(me.seqID + kind);
			if (kind.equals("tel")) {
				for (User user : users.values())
					if (user != me && change.value.equals(user.tel))
						throw error(409, "This phone number belongs to another user.");
				me.tel = change.value;
				me.privilege = 3;
			} else {
				me.mail = change.value;
				me.password = change.password;
				me.privilege = Math.max(me.privilege, 2);
			}
			return answer(201, json(me, true));
		}
		if (path.equals("/friends")) {
			String online = p.optString("q_online", "any");
			JSONObject answer = new JSONObject().put("friends", array(me.friends, me, online)).put("blocked", array(me.blocked, me, "any"));
			Set<String> tentative = new LinkedHashSet<String>(me.playedWith);
			tentative.removeAll(me.friends);
			tentative.removeAll(me.blocked);
			if (p.has("q_tentative"))
				answer.put("tentative", array(tentative, me, online));
			return ok(answer);
		}
		if (path.equals("/friends/pending"))
			return ok(new JSONObject().put("requests", array(me.requestsFrom, me, "any")));
		if (path.equals("/users"))
			return ok(json(other(p), false).put("blocked", me.blocked.contains(p.optString("seq_id"))));
		if (path.equals("/people/search")) {
			JSONArray people = new JSONArray();
			String nickname = p.optString("q_nickname", null);
			for (User user : users.values())
				if (user != me && !user.searchOptOut && (nickname != null ? user.nickname.toLowerCase().contains(nickname.toLowerCase())
						: user.seqID.equals(p.optString("q_seq_id"))))
					people.put(json(user, false).put("blocked", me.blocked.contains(user.seqID)));
			return ok(new JSONObject().put("people", people));
		}
		if (path.equals("/friends/request")) {
			User other = other(p);
			if (other.blocked.contains(me.seqID) || me.blocked.contains(other.seqID))
				throw error(403, "Blocked");
			if (me.requestsFrom.remove(other.seqID))
				befriend(me, other);
			else if (!me.friends.contains(other.seqID))
				other.requestsFrom.add(me.seqID);
			return ok(new JSONObject());
		}
		if (path.equals("/friends/pending/answer")) {
			User other = other(p);
			if (!me.requestsFrom.remove(other.seqID))
				throw error(404, "No such friend request");
			if (p.optString("action").equals("accept"))
				befriend(me, other);
			return ok(new JSONObject());
		}
		if (path.equals("/friends/block")) {
			User other = other(p);
			me.blocked.add(other.seqID);
			me.friends.remove(other.seqID);
			other.friends.remove(me.seqID);
			me.requestsFrom.remove(other.seqID);
			other.requestsFrom.remove(me.seqID);
			return ok(new JSONObject());
		}
		if (path.equals("/friends/unblock")) {
			me.blocked.remove(other(p).seqID);
			return ok(new JSONObject());
		}
		if (path.equals("/session/create")) {
			String sessionID = "s" + UUID.randomUUID().toString().substring(0, 8);
			sessions.put(sessionID, new Session(p.optInt("max_users", 8)));
			return ok(new JSONObject().put("session_id", sessionID));
		}
		if (path.equals("/session/join")) {
			Session session = sessions.get(p.optString("session_id"));
			if (session == null)
				throw error(404, "No such session");
			if (!session.members.contains(me.seqID) && session.members.size() >= session.maxUsers)
				throw error(403, "The session is full");
			leave(me);
			JSONArray others = new JSONArray();
			for (String id : session.members) {
				users.get(id).playedWith.add(me.seqID);
				me.playedWith.add(id);
				others.put(json(users.get(id), false));
				event(users.get(id), new JSONObject().put("type", 2).put("session_id", p.optString("session_id"))
						.put("joined", new JSONArray().put(json(me, false))).put("left", new JSONArray()));
			}
			session.members.add(me.seqID);
			me.sessionID = p.optString("session_id");
			return ok(new JSONObject().put("session_id", me.sessionID).put("users", others));
		}
		if (path.equals("/session/leave")) {
			leave(me);
			return ok(new JSONObject());
		}
		if (path.equals("/oauth/start")) {
			if (p.optString("client_secret").length() == 0)
				throw error(400, "No access key");
			return ok(new JSONObject().put("seq_id", me.seqID).put("code", UUID.randomUUID().toString()));
		}
		if (path.equals("/chao/post")) {
			String to = p.optString("to");
			Set<String> receivers = new LinkedHashSet<String>();
			int destination = 2;
			if (to.equals("all"))
				receivers.addAll(me.friends);
			else {
				for (String id : to.split(","))
					if (id.length() > 0)
						receivers.add(id);
				Session session = me.sessionID == null ? null : sessions.get(me.sessionID);
				destination = session != null && session.members.containsAll(receivers) ? 3 : 4;
			}
			posts.add(new String[] { me.seqID, p.optString("msg"), to });
			for (String id : receivers)
				if (users.containsKey(id) && !users.get(id).blocked.contains(me.seqID))
					event(users.get(id), new JSONObject().put("type", 1).put("sender", json(me, false)).put("msg", p.optString("msg"))
							.put("destination", destination));
			return ok(new JSONObject());
		}
		throw error(404, "No such request: " + path);
	}

	private static Object[] ok(JSONObject body) {
		return answer(200, body);
	}

	private static Object[] answer(int code, JSONObject body) {
		return new Object[] { code, body };
	}

	private void befriend(User a, User b) {
		a.friends.add(b.seqID);
		b.friends.add(a.seqID);
	}

	private void leave(User me) throws JSONException {
		Session session = me.sessionID == null ? null : sessions.get(me.sessionID);
		if (session != null) {
			session.members.remove(me.seqID);
			for (String id : session.members)
				event(users.get(id), new JSONObject().put("type", 2).put("session_id", me.sessionID).put("joined", new JSONArray())
						.put("left", new JSONArray().put(json(me, false))));
		}
		me.sessionID = null;
	}

	/** Sends the event to each open stream of the user. */
	private void event(User user, JSONObject event) {
		for (OutputStream stream : new ArrayList<OutputStream>(user.streams))
			try {
				stream.write((event.toString() + "\n").getBytes("UTF-8"));
				stream.flush();
			} catch (IOException e) {
				user.streams.remove(stream);
			}
	}

	/**
	 * Keeps the stream open, with an empty line each half second, until the client goes; the
	 * user's friends hear that the user is online.
	 */
	private void stream(HttpExchange exchange) throws IOException {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		User me;
		synchronized (this) {
			me = auth != null && auth.startsWith("Token ") ? users.get(tokens.get(auth.substring(6))) : null;
		}
		if (me == null) {
			send(exchange, 401, new byte[0]);
			return;
		}
		OutputStream out = exchange.getResponseBody();
		synchronized (this) {
			exchange.sendResponseHeaders(200, 0);
			me.streams.add(out);
			try {
				for (String id : me.friends)
					event(users.get(id), new JSONObject().put("type", 3).put("user", json(me, false)));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		try {
			while (true) {
				synchronized (this) {
					if (!me.streams.contains(out))
						break;
					out.write('\n');
					out.flush();
				}
				Thread.sleep(500);
			}
		} catch (Exception e) {
		}
		synchronized (this) {
			me.streams.remove(out);
		}
		out.close();
	}
}
