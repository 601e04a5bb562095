/*
 * Delivers added messages to a CHAOMessageQueueHandler by posting each one to the main looper.
 * Delivery is therefore always on the main thread and in the order of the add calls, with sending
 * and receiving messages interleaved as they were added.
 */
package net.syriren.galachaosdk.model;

import android.os.Handler;
import android.os.Looper;

/** Hands each message on to the handler on the main thread, in the order they were added. */
public class CHAOMessageQueue {
	private CHAOMessageQueueHandler handler;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public void setHandler(CHAOMessageQueueHandler handler) {
		this.handler = handler;
	}

	public void addSendingMessage(final CHAOMessage message) {
		mainHandler.post(new Runnable() {
			public void run() {
				// The handler is read when the post runs, not when the message is added: a handler
				// set in between still gets the message, and with none set the message is dropped.
				if (handler != null)
					handler.messageReadyForSending(CHAOMessageQueue.this, message);
			}
		});
	}

	public void addReceivingMessage(final CHAOMessage message) {
		mainHandler.post(new Runnable() {
			public void run() {
				if (handler != null)
					handler.messageReadyForReceiving(CHAOMessageQueue.this, message);
			}
		});
	}
}
