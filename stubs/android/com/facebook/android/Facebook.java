package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's session (a sign-in service that can't be reached here). It has
 * one local user: authorize signs that user in at once with a new access token, request("/me")
 * answers the user's id and first name while the token is one it issued, and the feed dialog
 * completes, keeping what was shared in feed.
 */
public class Facebook {

	public static final String USER_ID = "100001";
	public static final String USER_FIRST_NAME = "Robin";
	private static final long SESSION_MILLIS = 60L * 24 * 3600 * 1000;

	/** The tokens the service has issued, shared by every session. */
	private static final Set<String> issued = new HashSet<String>();

	public final List<Bundle> feed = new ArrayList<Bundle>();
	private String accessToken;
	private long accessExpires;

	/**
	 * The app id is ignored here; the SDK stores it and rejects a null one.
	 */
	public Facebook(String appId) {
	}

	/**
	 * Completes at once with a new token, without the login dialog the SDK shows.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		accessToken = UUID.randomUUID().toString();
		accessExpires = System.currentTimeMillis() + SESSION_MILLIS;
		synchronized (issued) {
			issued.add(accessToken);
		}
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", Long.toString(SESSION_MILLIS / 1000));
		listener.onComplete(values);
	}

	public String request(String graphPath) {
		try {
			boolean known;
			synchronized (issued) {
				known = issued.contains(accessToken);
			}
			if (!isSessionValid() || !known) {
				return error("OAuthException", "Invalid access token");
			}
			if (!graphPath.equals("/me")) {
				return error("GraphMethodException", "Unknown path " + graphPath);
			}
			return new JSONObject().put("id", USER_ID).put("first_name", USER_FIRST_NAME).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String error(String type, String message) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("type", type).put("message", message)).toString();
	}

	/**
	 * Shows no dialog and ignores the action: every call completes at once with a post id.
	 */
	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		feed.add(parameters);
		Bundle values = new Bundle();
		values.putString("post_id", USER_ID + "_" + feed.size());
		listener.onComplete(values);
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public static interface DialogListener {
		public void onComplete(Bundle values);
		public void onFacebookError(FacebookError e);
		public void onError(DialogError e);
		public void onCancel();
	}
}
