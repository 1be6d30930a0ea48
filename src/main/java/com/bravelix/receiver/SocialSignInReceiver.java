/*
 * Handles a broadcast whose data URI carries the result of a social sign-in, reading its query
 * parameters to pick the outcome. A userId parameter stores the session, syncs the library and
 * opens the home screen. Without it, a toast shows either the error text from the URI or a message
 * for the provider taken from the URI.
 */
package com.bravelix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.bravelix.R;
import com.bravelix.activity.BravelixHome;
import com.bravelix.manager.UserManager;
import com.bravelix.model.community.SocialProvider;

public class SocialSignInReceiver extends BroadcastReceiver{

	/**
	 * Public because proceedPostLogin reuses it as the intent extra key, so the home screen reads
	 * the flag under the same name as the query parameter.
	 */
	public static final String NEW_USER_PARAM = "newUser";
	
	private final String USER_ID_PARAM = "userId";
	private final String ERROR_PARAM = "error";
	
	@Override
	public void onReceive(Context context, Intent intent) {		
		Uri data = intent.getData();
		if (null == data || data.equals("")) return;
		else {
			SocialProvider social_provider = SocialProvider.getCallbackType(data.toString());
			String new_user_param = data.getQueryParameter(NEW_USER_PARAM);
			boolean new_user;
			// Only the exact string "1" sets the flag; a missing parameter, "0", "true" or
			// anything else gives false.
			if (null != new_user_param && new_user_param.equals("1")) new_user = true;
			else new_user = false;
			
			String userId_param = data.getQueryParameter(USER_ID_PARAM);
			if (null != userId_param) {
				// A non-numeric userId makes parseInt throw NumberFormatException, so no session
				// is stored and no screen opens.
				int userId = Integer.parseInt(userId_param);
				proceedPostLogin(context, userId, new_user);
				switch (social_provider) {				
				case FACEBOOK:
					break;
				case GOOGLE:					
				case GOOGLE_APPS:
					break;
				}
			} else{
				// An error text in the URI takes priority over the generic provider message.
				String error_param = data.getQueryParameter(ERROR_PARAM);
				if (null != error_param) {
					Toast.makeText(context, error_param, Toast.LENGTH_LONG).show();
				} else {
					switch (social_provider) {				
					case FACEBOOK:
						Toast.makeText(context, context.getString(R.string.soc_login_facebook_error), Toast.LENGTH_LONG).show();
						break;
					case GOOGLE:					
					case GOOGLE_APPS:
						Toast.makeText(context, context.getString(R.string.soc_login_google_error), Toast.LENGTH_LONG).show();
						break;
					}
				}
			}
		}
	}
	/**
	 * Stores the session for userId first, then syncs the library, then starts BravelixHome with
	 * new_user as a boolean extra.
	 */
	private void proceedPostLogin(Context context, int userId, boolean new_user) {
		UserManager userManager = UserManager.getInstance(context);
		userManager.storeSession(userId);
		userManager.syncLibrary();
		Intent home_screen_intent = new Intent(context, BravelixHome.class);
		home_screen_intent.putExtra(NEW_USER_PARAM, new_user);
		context.startActivity(home_screen_intent);
	}
}
