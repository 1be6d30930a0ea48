/*
 * Offers sign-in through Google, Google Apps or Facebook, plus a link to ClassicLogInScreen.
 * onCreate sets each provider's callback scheme from string resources and creates one
 * SocialSignInReceiver. Each loginVia method registers that receiver for VIEW intents carrying its
 * provider's scheme with host "callback", then builds a dialog with SocialLoginDialogBuilder and
 * shows it. The screen orientation stays locked until that dialog is dismissed. Google Apps first
 * asks for a domain or an email in a managed popup whose send button derives the domain, and
 * onDestroy unregisters the receiver.
 */
package com.bravelix.activity.signin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.bravelix.R;
import com.bravelix.model.community.Device;
import com.bravelix.model.community.SocialProvider;
import com.bravelix.receiver.SocialSignInReceiver;
import com.bravelix.utils.social.SocialLoginDialogBuilder;

public class SocialLogInScreen extends Activity {

	/**
	 * One instance serves every provider; it is registered by each login attempt and unregistered
	 * in onDestroy.
	 */
	private SocialSignInReceiver socialCallbacksReceiver;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.social_login_screen);

		// The schemes must be set before any loginVia method reads a provider's scheme to build
		// its intent filter.
		Resources res = getResources();

		// --- Initialize social providers' callback schemes
		SocialProvider.setDefaultCallbackScheme(res.getString(R.string.default_callback_scheme));
		SocialProvider.setGoogleCallbackScheme(res.getString(R.string.google_callback_scheme));
		SocialProvider.setGoogleAppsCallbackScheme(res.getString(R.string.googleapps_callback_scheme));
		SocialProvider.setFacebookCallbackScheme(res.getString(R.string.facebook_callback_scheme));


		setupWidgets();

		// Created after setupWidgets, but no click can be handled before onCreate returns, so the
		// receiver exists before any login registers it.
		socialCallbacksReceiver = new SocialSignInReceiver();
	}	



	@Override
	protected void onDestroy() {
		try {
			// unregisterReceiver throws if the receiver was never registered, as when no login was
			// started; the exception is printed and destruction continues.
			unregisterReceiver(socialCallbacksReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}


	private void setupWidgets() {
		String version_name = "";
		try {
			// A failed lookup is only printed, and the label below is still set.
			version_name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e1) {
			e1.printStackTrace();
		}
		((TextView) findViewById(R.id.soc_login_version_txt)).setText("version "+version_name);

		findViewById(R.id.soc_login_classic_signin).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Starts the email login screen without finishing this one.
				startActivity(new Intent(SocialLogInScreen.this, ClassicLogInScreen.class));				
			}
		});

		findViewById(R.id.soc_login_google_btn).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				loginViaGoogle();
			}
		});

		findViewById(R.id.soc_login_googleapps_btn).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Goes through the managed dialog id, so onCreateDialog builds the domain popup.
				showGAppsDomainDialog();
			}
		});

		findViewById(R.id.soc_login_facebook_btn).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				loginViaFacebook();
			}
		});
	}



	/* --------------------------------------- Dialog ------------------------------------------------- */

	private final int GAPPS_DOMAIN_DIALOG_ID = 1;


	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog; 
		switch (id) {
		case GAPPS_DOMAIN_DIALOG_ID:
			// The popup's dismiss listener removes it, so each showDialog gets a fresh instance
			// with empty input and no old error text.
			dialog = createGAppsDomainDialog();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}


	private Dialog createGAppsDomainDialog() {
		final Dialog dialog = new Dialog(SocialLogInScreen.this);
		// requestFeature has to come before setContentView, or the window rejects it.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// An empty BitmapDrawable draws nothing, so only the popup layout's own background is
		// visible.
		dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
		dialog.setContentView(R.layout.social_login_gapps_domain_popup);

		final EditText domain_edit = (EditText) dialog.findViewById(R.id.soc_login_gapps_domain_edit);
		final View send_btn = dialog.findViewById(R.id.soc_login_gapps_domain_send_btn);

		domain_edit.setImeOptions(EditorInfo.IME_ACTION_SEND);
		// Send on the keyboard simulates a click on the send button; returning true consumes every
		// editor action.
		domain_edit.setOnEditorActionListener(new OnEditorActionListener() { 
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					send_btn.performClick();
				}
				return true;
			}
		});

		send_btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// --- Hide input method
				InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden before validation, so it closes even when the input is
				// empty or rejected.
				imm.hideSoftInputFromWindow(domain_edit.getWindowToken(), 0);

				// Empty input does nothing: the popup stays open and shows no error.
				if(domain_edit.getText().length() != 0){

					// --- Check if the user entered an email or a domain
					String email = domain_edit.getText().toString();
					String domain = "";

					if(email.contains("@")){
						// --- User entered an email address
						domain = email.substring(email.indexOf("@")+1);

						if(domain.contains(".")){
							// Login starts before dismiss, and the dismiss listener then removes
							// this popup.
							loginViaGoogleApps(domain);
							dialog.dismiss();
						} else {
							final String invalid_email = v.getContext().getResources().getString(R.string.soc_login_gapps_invalid_email);
							((TextView) dialog.findViewById(R.id.soc_login_gapps_domain_error_txt)).setText(invalid_email);
						}
					} else if(email.contains(".")){
						domain = email;
						loginViaGoogleApps(domain);
						dialog.dismiss();
					} else {
						final String invalid_domain = v.getContext().getResources().getString(R.string.soc_login_gapps_invalid_domain);
						((TextView) dialog.findViewById(R.id.soc_login_gapps_domain_error_txt)).setText(invalid_domain);	
					}

				}
			}
		});

		dialog.findViewById(R.id.soc_login_gapps_domain_cancel_btn).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// Covers send, cancel and back alike, so every way of closing discards the managed popup.
		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				removeDialog(GAPPS_DOMAIN_DIALOG_ID);
			}
		});
		return dialog;
	}




	/* ----------------------------- Social Network Handling ------------------------------------- */


	private void showGAppsDomainDialog() {
		// onCreateDialog builds the popup on its first show.
		showDialog(GAPPS_DOMAIN_DIALOG_ID);
	}


	private void loginViaGoogleApps(String user_domain_name) {
		// --- Register for Google Apps callback intent
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_VIEW);
		// The filter matches VIEW intents whose data URI has the Google Apps scheme and host
		// "callback", with any port.
		intentFilter.addDataScheme(SocialProvider.GOOGLE_APPS.getCallbackScheme());
		intentFilter.addDataAuthority("callback", null);

		// Each call registers the shared receiver again with this filter.
		registerReceiver(socialCallbacksReceiver, intentFilter);


		Resources res = getResources();
		SocialLoginDialogBuilder dialogBuilder = new SocialLoginDialogBuilder(SocialLogInScreen.this,
				Device.parseInt(res.getInteger(R.integer.platformId)));
		// The dev_mode boolean resource switches the builder's test mode.
		dialogBuilder.setTestMode(res.getBoolean(R.bool.dev_mode));
		Dialog gapps_dialog = dialogBuilder.createGoogleApps(user_domain_name);

		// Dismissing the provider dialog releases the orientation lock applied just after show.
		gapps_dialog.setOnDismissListener(new OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				/* Sets the requested orientation back to UNSPECIFIED */
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		});

		// Shown first, then locked to the current orientation; any configuration that is not
		// landscape is locked as portrait.
		gapps_dialog.show();
		/* Lock orientation while the dialog is shown */
		setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}


	private void loginViaGoogle() {
		// --- Register for Google callback intent
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_VIEW);
		// Same filter as for Google Apps, but with the Google scheme, so callbacks are told apart
		// by scheme.
		intentFilter.addDataScheme(SocialProvider.GOOGLE.getCallbackScheme());
		intentFilter.addDataAuthority("callback", null);

		registerReceiver(socialCallbacksReceiver, intentFilter);

		Resources res = getResources();
		SocialLoginDialogBuilder dialogBuilder = new SocialLoginDialogBuilder(SocialLogInScreen.this,
				Device.parseInt(res.getInteger(R.integer.platformId)));
		dialogBuilder.setTestMode(res.getBoolean(R.bool.dev_mode));
		// The Google dialog needs no domain, unlike createGoogleApps.
		Dialog google_dialog = dialogBuilder.createGoogle();

		google_dialog.setOnDismissListener(new OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				/* Sets the requested orientation back to UNSPECIFIED */
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		});

		// The lock below is undone by the dismiss listener above.
		google_dialog.show();
		/* Lock orientation while the dialog is shown */
		setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	private void loginViaFacebook() {
		// --- Register for Facebook callback intent
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_VIEW);
		// The filter matches the Facebook scheme with host "callback", handled by the same shared
		// receiver.
		intentFilter.addDataScheme(SocialProvider.FACEBOOK.getCallbackScheme());
		intentFilter.addDataAuthority("callback", null);	

		registerReceiver(socialCallbacksReceiver, intentFilter);

		Resources res = getResources();
		SocialLoginDialogBuilder dialogBuilder = new SocialLoginDialogBuilder(SocialLogInScreen.this,
				Device.parseInt(res.getInteger(R.integer.platformId)));
		dialogBuilder.setTestMode(res.getBoolean(R.bool.dev_mode));
		// The builder takes the Facebook key from a string resource.
		Dialog facebook_dialog = dialogBuilder.createFacebook(
				res.getString(R.string.facebook_api_key));

		facebook_dialog.setOnDismissListener(new OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				/* Sets the requested orientation back to UNSPECIFIED */
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		});

		// The orientation lock applied below lasts until the listener above resets it to
		// unspecified.
		facebook_dialog.show();

		/* Lock orientation while the dialog is shown */
		setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}


}
