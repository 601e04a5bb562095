/*
 * Opens a streaming HTTP GET on its own thread and blocks the caller until the status arrives or
 * CONNECT_WAIT_MILLIS passes. The thread parses each line into a CHAOStreamEvent and posts it
 * through deliver to the main looper, where the handler runs unless closed is set. disconnect sets
 * closed and breaks the shared connection, which ends the read loop.
 */
package net.syriren.galachaosdk.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.syriren.galachaosdk.model.CHAOKeychain;
import net.syriren.galachaosdk.util.Util;

import org.json.JSONObject;

/**
 * The long-lived GET of the "/stream" host, with the login token. It connects on a thread of its
 * own; the handler hears the connection, each line's event and the end of an established stream
 * on the main thread.
 */
public class CHAOStreamClient {
	private volatile CHAOStreamClientHandler handler;
	private volatile boolean closed;
	private volatile HttpURLConnection connection;
	private Thread thread;
	private static final int CONNECT_WAIT_MILLIS = 5000;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public CHAOStreamClient(Context context) {
	}

	public void setHandler(CHAOStreamClientHandler handler) {
		this.handler = handler;
	}

	/**
	 * Connects and waits a few seconds for the server's answer to the stream request: true when it
	 * answered 200, false without a login token or any other answer.
	 */
	public boolean connectWithCallback() {
		// A reader thread that is still alive and not closed means a stream is already running, so
		// no second connection is opened.
		if (thread != null && thread.isAlive() && !closed)
			return true;
		final String token = CHAOKeychain.sharedKeychain().loginToken();
		if (token == null || token.length() == 0)
			return false;
		final String url = CHAOURLRepository.sharedRepository().urlForPath("/stream");
		closed = false;
		// The reader thread writes connected and this thread reads it after the latch opens. The
		// latch is released once the status code is known, or on any exception before that.
		final AtomicBoolean connected = new AtomicBoolean();
		final CountDownLatch answered = new CountDownLatch(1);
		thread = new Thread(new Runnable() {
			public void run() {
				String error;
				try {
					connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(CONNECT_WAIT_MILLIS);
					connection.setRequestProperty("Authorization", "Token " + token);
					connected.set(connection.getResponseCode() == 200);
					answered.countDown();
					if (!connected.get())
						throw new IOException("HTTP " + connection.getResponseCode());
					deliver(0, null, null);
					BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
					for (String line; (line = reader.readLine()) != null;) {
						if (line.trim().length() == 0)
							continue;
						ArrayList<CHAOStreamEvent> events = new ArrayList<CHAOStreamEvent>();
						// Each non-blank line is parsed on its own as one JSON object and sent as
						// a one-element list. A line that is not JSON throws, which ends the
						// stream.
						events.add(CHAOStreamEvent.eventWithObject(new JSONObject(line)));
						deliver(1, events, null);
					}
					error = "stream closed";
				} catch (Exception e) {
					error = e.toString();
				}
				// Released again so the caller is not left waiting out the full timeout when
				// opening fails. A second countDown has no effect.
				answered.countDown();
				Util.logD("stream ended: " + error);
				// The end is reported only for a stream that answered 200, so a failed connect
				// reaches the caller only as the false return.
				if (connected.get())
					deliver(2, null, error);
			}
		}, "CHAOStreamClient");
		thread.start();
		try {
			answered.await(CONNECT_WAIT_MILLIS, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
		}
		if (!connected.get())
			disconnect();
		return connected.get();
	}

	private void deliver(final int what, final ArrayList<CHAOStreamEvent> events, final String error) {
		mainHandler.post(new Runnable() {
			public void run() {
				CHAOStreamClientHandler h = handler;
				// Checked on the main thread, so events posted before disconnect are dropped once
				// closed is set. The end callback sets closed itself, so it fires at most once.
				if (closed || h == null)
					return;
				if (what == 0)
					h.CHAOStreamclientDidEstablishConnection(CHAOStreamClient.this);
				else if (what == 1)
					h.CHAOStreamdidReceiveNewEvents(CHAOStreamClient.this, events);
				else {
					closed = true;
					h.CHAOStreamdidDisconnectWithError(CHAOStreamClient.this, error);
				}
			}
		});
	}

	public void disconnect() {
		closed = true;
		HttpURLConnection c = connection;
		if (c != null)
			c.disconnect();
	}
}
