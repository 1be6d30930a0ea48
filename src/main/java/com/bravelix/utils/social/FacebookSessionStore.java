/*
 * restore and save read and write the same two keys in one private preferences file, and clear
 * empties that file. When nothing was saved, restore hands fb a null token and an expiry of 0, and
 * fb's own isSessionValid decides the result.
 */
package com.bravelix.utils.social;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

/**
 * Keeps the Facebook session (access token and its expiry) in the app's preferences, so a later
 * sign-in can reuse it.
 */
public class FacebookSessionStore {

	private static final String PREFS = "facebook-session";
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";

	/** Puts the stored session into fb; true when it is still valid. */
	public static boolean restore(Facebook fb, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		fb.setAccessToken(prefs.getString(TOKEN, null));
		fb.setAccessExpires(prefs.getLong(EXPIRES, 0));
		return fb.isSessionValid();
	}

	/**
	 * SharedPreferences.commit writes synchronously and returns whether the write succeeded; save
	 * passes that result on.
	 */
	public static boolean save(Facebook fb, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, fb.getAccessToken());
		editor.putLong(EXPIRES, fb.getAccessExpires());
		return editor.commit();
	}

	public static void clear(Context context) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
