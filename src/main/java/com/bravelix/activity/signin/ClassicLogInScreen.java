/*
 * Signs a user in with email and password through the shared UserManager instance, showing a
 * managed progress dialog while the request runs. onCreate inflates the layout and calls
 * setupWidgets, which wires the links and the sign-in button; the button, also fired by the
 * keyboard's Go action on the password field, passes both non-empty strings to login. The
 * LoginListener callbacks in login open and close the dialog by PROGRESS_DIALOG_ID. The dialog
 * locks the current orientation each time it is prepared and unlocks it when dismissed, and
 * cancelling it calls cancelLogin.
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
import android.content.pm.PackageManager.NameNotFoundException;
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
import com.bravelix.manager.UserManager.LoginListener;

/**
 * Email/password sign-in screen. A successful login opens BravelixHome; back or the social link
 * goes to SocialLogInScreen.
 */
public class ClassicLogInScreen extends Activity {



	/**
	 * Managed dialog id used by showDialog, onCreateDialog, onPrepareDialog and
	 * dismissDialogAndCleanUp; it only has to be unique within this activity.
	 */
	private static final int PROGRESS_DIALOG_ID = 1;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.classic_login_screen);
		// Must run after setContentView, since setupWidgets looks up every view by id.
		setupWidgets();
	}



	@Override
	public void onBackPressed() {
		// super is not called, so back opens SocialLogInScreen and skips the default behaviour
		// that would finish this activity.
		startActivity(new Intent(this, SocialLogInScreen.class));
	}



	private void displayToast(final String msg) {
		// Posting to the UI thread lets any thread call this helper, since the toast is built and
		// shown inside the Runnable.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Toast toast = Toast.makeText(ClassicLogInScreen.this, msg, Toast.LENGTH_SHORT);
				toast.show();
			}
		});
	}



	private void setupWidgets() {
		String version_name = "";
		try {
			// If the lookup throws, the exception is only printed and the label below is still
			// set.
			version_name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e1) {
			e1.printStackTrace();
		}
		((TextView) findViewById(R.id.classic_login_version_txt)).setText("version "+version_name);

		findViewById(R.id.class_login_social_signin).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ClassicLogInScreen.this, SocialLogInScreen.class));
			}
		});

		final EditText emailField = ((EditText) findViewById(R.id.classic_login_email_edit));
		final EditText passwordField = ((EditText) findViewById(R.id.classic_login_pwd_edit));

		final Button signInBtn = (Button) findViewById(R.id.classic_login_signin_btn);

		passwordField.setImeOptions(EditorInfo.IME_ACTION_GO);
		// Go on the password keyboard simulates a button click, so the same emptiness check runs;
		// returning true consumes every editor action, not just Go.
		passwordField.setOnEditorActionListener(new OnEditorActionListener(){ 
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_GO) {
					signInBtn.performClick();
				}
				return true;
			}
		});


		signInBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// If either field is empty the click does nothing and shows no message.
				if(emailField.getText().length()>0 && passwordField.getText().length()>0) {
					// --- Hide input method
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// The email field's token stands for the whole window, so the keyboard is
					// hidden whichever field has focus.
					imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);					
					login(emailField.getText().toString(), passwordField.getText().toString());	
				}
			}
		});

		findViewById(R.id.classic_login_signup_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				createAccount();
			}
		});
	}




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
			// The managed dialog system builds this once and reuses it across showDialog calls
			// until removeDialog drops it.
			ProgressDialog progress_dialog = new ProgressDialog(this);
			progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress_dialog.setMessage(getString(R.string.classic_login_prog_dialog));
			// Both back and a touch outside cancel the dialog, and either one triggers the
			// listener below.
			progress_dialog.setCanceledOnTouchOutside(true);
			progress_dialog.setCancelable(true);
			progress_dialog.setOnCancelListener(new OnCancelListener() {					
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling only tells UserManager to stop the login; closing the dialog is
					// handled by the dismiss that cancel performs.
					UserManager.getInstance(getApplicationContext()).cancelLogin();
				}
			});
			progress_dialog.setOnDismissListener(new OnDismissListener(){
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Every dismissal, whether from cancel or from dismissDialogAndCleanUp,
					// releases the lock set in onPrepareDialog.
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
	 * With remove_dialog true, removeDialog dismisses the dialog and drops the cached instance, so
	 * the next showDialog builds a new one; with false, the instance is only dismissed and kept.
	 * Any exception is printed and swallowed, such as dismissDialog throwing when the id was never
	 * shown.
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



	private void login(String email, String pwd){
		// onProgress shows the dialog and every outcome closes it. Only success removes it, right
		// before leaving for BravelixHome.
		UserManager.getInstance(getApplicationContext()).login(email, pwd, new LoginListener() {
			@Override
			public void onProgress() {
				showDialog(PROGRESS_DIALOG_ID);
			}

			@Override
			public void onServiceError() {
				dismissDialogAndCleanUp(PROGRESS_DIALOG_ID, false);
				// The message is looked up here, and displayToast then shows it on the UI thread.
				displayToast(getString(R.string.classic_login_server_error));
			}

			@Override
			public void onLoginSucceeded() {
				dismissDialogAndCleanUp(PROGRESS_DIALOG_ID, true);						
				// removeDialog runs first, so the cached dialog is released before leaving for
				// BravelixHome.
				startActivity(new Intent(ClassicLogInScreen.this, BravelixHome.class));	
			}


			@Override
			public void onLoginFailed() {
				dismissDialogAndCleanUp(PROGRESS_DIALOG_ID, false);						
				displayToast(getString(R.string.classic_login_invalid_details));						
			}

			@Override
			public void onCancelled() {
				dismissDialogAndCleanUp(PROGRESS_DIALOG_ID, false);									
			}
		});
	}



	private void createAccount(){
		// Starts the sign-up screen without finishing this one.
		startActivity(new Intent(this, ClassicSignUpScreen.class));
	}


}
