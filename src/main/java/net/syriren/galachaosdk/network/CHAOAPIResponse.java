/*
 * Holds one server answer as plain public fields: the status code, the raw text, its parsed JSON
 * object and, for failures, an error with a title and description.
 */
package net.syriren.galachaosdk.network;

import org.json.JSONObject;

/** A server answer: its status (0 when the server could not be reached), body and error. */
public class CHAOAPIResponse {
	public static class CHAOAPIError {
		public String errorTitle;
		public String errorDescription;
	}

	public int responseCode;
	public String text;
	public JSONObject jsonObject;
	/** Set on every answer outside 2xx; its texts come from the body's "error" object, if any. */
	public CHAOAPIError errorObject;
}
