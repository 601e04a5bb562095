/*
 * Stand-in for the Unity host program (its UnityPlayer class is not published): the player's
 * activity, and the messages the plug-ins send to the game's objects, kept and printed.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
	public static Activity currentActivity;

	/** Every message sent, as "object.method(message)", oldest first. */
	public static final List<String> messages = new ArrayList<String>();

	/**
	 * Only records and prints; Unity itself calls the object's method.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		String line = gameObject + "." + method + "(" + message + ")";
		messages.add(line);
		System.out.println("UnitySendMessage " + line);
	}
}
