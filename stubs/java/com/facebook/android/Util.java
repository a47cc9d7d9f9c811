// Stand-in for the Facebook Android SDK's Util: only the JSON parsing the app calls.
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {
	
	/**
	 * Parses a Graph answer. An object with an "error" member, e.g.
	 * {"error":{"type":"OAuthException","message":"..."}}, throws FacebookError with its message.
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		JSONObject json = new JSONObject(response);
		// Only the "error" object is checked; the SDK also handles bare "true"/"false" answers and
		// the REST "error_code"/"error_msg" forms.
		if (json.has("error")) {
			JSONObject error = json.getJSONObject("error");
			throw new FacebookError(error.getString("message"));
		}
		return json;
	}
}
