/*
 * Creates an account from a username, email, password and confirmation through the shared
 * UserManager instance, with the same progress-dialog pattern as the login screen. setupWidgets,
 * called from onCreate, wires the send button, which the keyboard's Go action on the confirmation
 * field also fires. The button validates the fields in a fixed order, hides the keyboard, then
 * calls createAccount, whose SignUpListener callbacks show and close the dialog by
 * PROGRESS_DIALOG_ID. The dialog locks orientation while shown, and cancelling it calls
 * cancelCreateAccount.
 */
package com.bravelix.activity.signin;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.bravelix.R;
import com.bravelix.activity.BravelixHome;
import com.bravelix.manager.UserManager;
import com.bravelix.manager.UserManager.SignUpListener;

/**
 * Account creation screen. Success opens BravelixHome flagged as a new user; back returns to
 * ClassicLogInScreen.
 */
public class ClassicSignUpScreen extends Activity {


	/**
	 * Managed dialog id shared by showDialog, onCreateDialog, onPrepareDialog and the dismiss
	 * helper.
	 */
	private static final int PROGRESS_DIALOG_ID = 1;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.classic_signup_screen);
		// The view lookups in setupWidgets depend on the layout already being set.
		setupWidgets();
	}


	@Override
	public void onBackPressed() {
		// Back opens ClassicLogInScreen in place of the default behaviour, which is skipped
		// because super is not called.
		startActivity(new Intent(this, ClassicLogInScreen.class));
	}


	private void displayToast(final String msg) {
		// Builds and shows the toast on the UI thread, so the listener callbacks can call this
		// from any thread.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Toast toast = Toast.makeText(ClassicSignUpScreen.this, msg, Toast.LENGTH_SHORT);
				toast.show();
			}
		});
	}


	private void setupWidgets() {

		final EditText usernameField = ((EditText) findViewById(R.id.classic_signup_username_edit));
		final EditText emailField = ((EditText) findViewById(R.id.classic_signup_email_edit));
		final EditText passwordField = ((EditText) findViewById(R.id.classic_signup_pwd_edit));
		final EditText passwordConfField = ((EditText) findViewById(R.id.classic_signup_pwd_conf_edit));

		final Button signUpBtn = ((Button) findViewById(R.id.classic_signup_send_btn));

		passwordConfField.setImeOptions(EditorInfo.IME_ACTION_GO);
		// Go on the last field simulates a click on the send button; returning true consumes every
		// editor action, including ones other than Go.
		passwordConfField.setOnEditorActionListener(new OnEditorActionListener(){ 
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_GO) {
					signUpBtn.performClick();
				}
				return true;
			}
		});

		signUpBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Checks run in order and stop at the first failure, so only one toast appears.
				// For example, an empty username with an empty password shows only the
				// name-required message.
				if(usernameField.getText().length() == 0){
					displayToast(ClassicSignUpScreen.this.getString(R.string.classic_signup_name_required));
					return;
				}
				if(emailField.getText().length() == 0){
					displayToast(ClassicSignUpScreen.this.getString(R.string.classic_signup_email_required));
					return;
				}
				if(passwordField.getText().length() == 0){
					displayToast(ClassicSignUpScreen.this.getString(R.string.classic_signup_pwd_required));
					return;
				}
				if(passwordConfField.getText().length() == 0){
					displayToast(ClassicSignUpScreen.this.getString(R.string.classic_signup_conf_pwd_required));
					return;
				}
				// The comparison is exact and case-sensitive, with no trimming, so "abc" and "abc
				// " count as different.
				if(!passwordField.getText().toString().equals(passwordConfField.getText().toString())){
					displayToast(ClassicSignUpScreen.this.getString(R.string.classic_signup_pwds_not_matching));
					return;
				}

				// --- Hide input method
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// Runs only after every check passes, so the keyboard stays up while the user
				// fixes a rejected field.
				imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);

				// The local createAccount takes name first, but it passes email before name to
				// UserManager.
				createAccount(usernameField.getText().toString() ,emailField.getText().toString(), passwordField.getText().toString());
			}
		});

	}


	/**
	 * Adjusts orientation based on device's current orientation
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
		case PROGRESS_DIALOG_ID:
			// --- Sets the requested orientation based on device's current orientation
			setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
					? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		}

		super.onPrepareDialog(id, dialog);
	};


	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case PROGRESS_DIALOG_ID:
			// Built once and reused by the managed dialog system until removeDialog drops it on
			// success.
			ProgressDialog progress_dialog = new ProgressDialog(this);
			progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress_dialog.setMessage(getString(R.string.classic_signup_prog_dialog));
			// The dialog can be cancelled, and cancelling it asks UserManager to stop the request.
			progress_dialog.setCancelable(true);
			progress_dialog.setOnCancelListener(new OnCancelListener() {					
				@Override
				public void onCancel(DialogInterface dialog) {
					UserManager.getInstance(getApplicationContext()).cancelCreateAccount();
				}
			});
			progress_dialog.setOnDismissListener(new OnDismissListener(){
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Every dismissal releases the orientation lock set in onPrepareDialog.
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}
			});
			dialog = progress_dialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * true means removeDialog, which dismisses and discards the cached dialog; false means
	 * dismissDialog, which only hides it. Any exception, for example from dismissing an id never
	 * shown, is printed and ignored.
	 */
	private void dismissDialogAndCleanUp(int dialog_id, boolean remove_dialog) {
		try {
			if(remove_dialog) {
				removeDialog(dialog_id);
			}else {
				dismissDialog(dialog_id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	private void createAccount(String name, String email, String pwd){

		// The argument order here is email, name, password.
		UserManager.getInstance(getApplicationContext()).createAccount(email, name,	pwd, new SignUpListener() {
			@Override
			public void onProgress() {
				showDialog(PROGRESS_DIALOG_ID);
			}

			@Override
			public void onSignUpSucceeded() {
				// The dialog is removed, not just dismissed, before the activity moves on to
				// BravelixHome.
				dismissDialogAndCleanUp(PROGRESS_DIALOG_ID, true);						
				Intent intent = new Intent(ClassicSignUpScreen.this, BravelixHome.class);
				// The "newUser" extra marks a freshly created account for BravelixHome.
				intent.putExtra("newUser", true);
				startActivity(intent);
			}

			@Override
			public void onSignUpFailed() {
				dismissDialogAndCleanUp(PROGRESS_DIALOG_ID, false);						
				displayToast(getString(R.string.classic_signup_failed));
			}

			@Override
			public void onServiceError() {
				dismissDialogAndCleanUp(PROGRESS_DIALOG_ID, false);
				displayToast(getString(R.string.classic_signup_server_error));
			}

			@Override
			public void onCancelled() {
				// Only closes the dialog; no message is shown for a cancelled sign-up.
				dismissDialogAndCleanUp(PROGRESS_DIALOG_ID, false);									
			}
		});
	}

}
