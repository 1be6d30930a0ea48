package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK (a sign-in service that can't be reached here): reads the
 * service's JSON answers.
 */
public class Util {

	/** Parses an answer; an answer holding "error" is thrown as a FacebookError. */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		// Only "error" is checked here, and its type is dropped.
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			throw new FacebookError(json.getJSONObject("error").optString("message"));
		}
		return json;
	}
}
