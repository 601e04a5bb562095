/*
 * Static readers over org.json that give null, or false for a boolean, when the object or array
 * passed in is null; otherwise they defer to the library's opt methods.
 */
package net.syriren.galachaosdk.util;

import org.json.JSONArray;
import org.json.JSONObject;

/** Null-safe readers: a missing object, key or element gives null (false for a boolean). */
public class JSONParser {
	public static boolean getJSONBoolean(JSONObject o, String key) {
		return o != null && o.optBoolean(key, false);
	}

	public static JSONObject getJSONObject(JSONObject o, String key) {
		return o == null ? null : o.optJSONObject(key);
	}

	public static JSONObject getJSONObject(JSONArray a, int index) {
		return a == null ? null : a.optJSONObject(index);
	}

	public static String getJSONString(JSONObject o, String key) {
		// isNull is checked first, so a key holding JSON null gives null, just as a missing key
		// does.
		return o == null || o.isNull(key) ? null : o.optString(key, null);
	}

	public static JSONArray getJSONArray(JSONObject o, String key) {
		return o == null ? null : o.optJSONArray(key);
	}
}
