/*
 * Receives the messages CHAOMessageQueue hands over, one method per direction, always on the main
 * thread.
 */
package net.syriren.galachaosdk.model;

public interface CHAOMessageQueueHandler {
	void messageReadyForSending(CHAOMessageQueue queue, CHAOMessage message);

	void messageReadyForReceiving(CHAOMessageQueue queue, CHAOMessage message);
}
