/*
 * Gets the Facebook user's id and first name, and posts a feed story, through the Facebook Android
 * SDK. getUser first tries to restore a saved session. If there is none, it runs the SDK authorize
 * flow with permissions read from a comma-separated string resource and saves the new session.
 * Both paths then fetch /me asynchronously and report through a Listener: onComplete with the uid
 * and first name, or onFailed on cancel, an auth error, or a request or parse failure. A Facebook
 * error in the /me reply also clears the saved session.
 */
package com.bravelix.utils.social;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.bravelix.model.comic.IssueVariation;
import com.bravelix.utils.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUtils {

	public static void getUser(final Facebook fb, final Activity activity, final Listener listener) {
		if (FacebookSessionStore.restore(fb, activity.getApplicationContext())) {
			// Already logged in previously
			getUserFromFBInfo(fb, activity, listener);
		} else {
			// Ask the user to login
			String[] permissions = activity.getString(R.string.facebook_permissions).split(",");
			fb.authorize(activity, permissions, new Facebook.DialogListener() {
				@Override public void onFacebookError(FacebookError e) { listener.onFailed(); }
				@Override public void onError(DialogError e) { listener.onFailed(); }
				@Override public void onCancel() { listener.onFailed(); }
				@Override
				public void onComplete(Bundle values) {
					// The session is saved before the /me request, so it is kept even if that
					// request fails.
					FacebookSessionStore.save(fb, activity.getApplicationContext());
					getUserFromFBInfo(fb, activity, listener);
				}
			});
        }
	}

	private static void getUserFromFBInfo(final Facebook fb, final Activity activity, final Listener listener) {
		// The runner does the request in the background, so the listener callbacks below do not
		// arrive on the UI thread.
		AsyncFacebookRunner runner = new AsyncFacebookRunner(fb);
		runner.request("/me", new AsyncFacebookRunner.RequestListener() {
			@Override
			public void onMalformedURLException(MalformedURLException e, Object state) {
				listener.onFailed();
			}

			@Override
			public void onIOException(IOException e, Object state) {
				listener.onFailed();
			}

			@Override
			public void onFileNotFoundException(FileNotFoundException e, Object state) {
				listener.onFailed();
			}

			@Override
			public void onFacebookError(FacebookError e, Object state) {
				listener.onFailed();
			}

			@Override
			public void onComplete(String response, Object state) {
				try {
					// process the response
					JSONObject profile = Util.parseJson(response);
					onComplete(profile, state);
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e("facebook", "JSON Error:" + e.getMessage());
					listener.onFailed();
				} catch (FacebookError e) {
					Log.e("facebook", "Facebook Error:" + e.getMessage());
					// Dropping the saved session sends the next getUser call through authorize
					// instead of reusing the token that got this error.
					FacebookSessionStore.clear(activity.getApplicationContext());
					listener.onFailed();
				}
			}

			public void onComplete(JSONObject profile, Object state) {
				// optString returns an empty string for a missing field, so the listener can
				// receive an empty id or name, never null.
				final String facebook_uid = profile.optString("id");
				final String facebook_firstname = profile.optString("first_name");
				listener.onComplete(facebook_uid, facebook_firstname);
			}
		}, null);
	}

	/**
	 * Opens the SDK feed dialog filled with the issue's cover thumbnail, its web link and a
	 * caption built from the first name; every outcome is ignored.
	 */
	public static void shareOnFB(Facebook fb, Activity activity, IssueVariation iv, String userFirstName) {
		Bundle params = new Bundle();
		params.putString("picture", iv.coverThumb);
		params.putString("link", iv.webUrl);
		params.putString("name", userFirstName + " is reading " + iv.coverDescription + " on ComicReader!");
		// The actions value is a JSON array string that holds one named link.
		params.putString("actions", "[{\"name\":\"Read Comics\",\"link\":\"http://comicreader.example\"}]");
		fb.dialog(activity, "feed", params, new Facebook.DialogListener() {
			@Override public void onFacebookError(FacebookError e) {}
			@Override public void onError(DialogError e) {}
			@Override public void onComplete(Bundle values) {}
			@Override public void onCancel() {}
		});
	}

	/**
	 * Receives the result of getUser, through onComplete on success or onFailed otherwise.
	 */
	public static interface Listener {
		public void onComplete(String uid, String name);
		public void onFailed();
	}

}
