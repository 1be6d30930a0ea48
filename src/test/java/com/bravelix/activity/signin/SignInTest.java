/*
 * Signs in and signs up through the classic and social screens against the test backend. Each test
 * runs with the "+land" qualifier so it can check that the screen locks itself to landscape while
 * a request is out. Results are read from toasts, the intent started next, the stored session in
 * UserManager and the backend's user records. playWebView plays a provider's page by following its
 * HTTP redirects to the app's callback address and handing that address to the dialog's
 * WebViewClient.
 */
package com.bravelix.activity.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.bravelix.AppTestCase;
import com.bravelix.R;
import com.bravelix.activity.BravelixHome;
import com.bravelix.manager.UserManager;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppTestCase {

	/**
	 * Sets the text directly on the EditText found by id, without key events.
	 */
	private static void type(Activity screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	@Test
	public void logInWithEmailAndPassword() throws Exception {
		RuntimeEnvironment.setQualifiers("+land");
		ClassicLogInScreen screen = Robolectric.buildActivity(ClassicLogInScreen.class).setup().get();
		type(screen, R.id.classic_login_email_edit, "reader@example.com");
		screen.findViewById(R.id.classic_login_signin_btn).performClick();
		waitFor(() -> true);
		// With only an email filled in, no dialog appears.
		assertNull("an empty password sends nothing", ShadowDialog.getLatestDialog());

		type(screen, R.id.classic_login_pwd_edit, "wrong");
		screen.findViewById(R.id.classic_login_signin_btn).performClick();
		// The lock is read right after the click, while the sign-in request is still out.
		assertEquals("locked in landscape while signing in", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(screen.getString(R.string.classic_login_invalid_details), ShadowToast.getTextOfLatestToast());
		assertFalse(UserManager.getInstance(context).hasStoredSession());

		type(screen, R.id.classic_login_pwd_edit, "secret");
		((EditText) screen.findViewById(R.id.classic_login_pwd_edit)).onEditorAction(EditorInfo.IME_ACTION_GO);
		assertEquals(BravelixHome.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(UserManager.getInstance(context).hasStoredSession());
	}

	@Test
	public void signUpChecksEachFieldThenCreatesTheAccount() throws Exception {
		RuntimeEnvironment.setQualifiers("+land");
		ClassicSignUpScreen screen = Robolectric.buildActivity(ClassicSignUpScreen.class).setup().get();
		int[] fields = {R.id.classic_signup_username_edit, R.id.classic_signup_email_edit,
				R.id.classic_signup_pwd_edit, R.id.classic_signup_pwd_conf_edit};
		int[] messages = {R.string.classic_signup_name_required, R.string.classic_signup_email_required,
				R.string.classic_signup_pwd_required, R.string.classic_signup_conf_pwd_required};
		// Each pass clicks send with field i still empty, expects that field's message and then
		// fills it, so the fields are checked in this order; "pw2" differs from "pw1" so the next
		// send fails on the mismatch.
		String[] values = {"Nina Vale", "nina@example.com", "pw1", "pw2"};
		for (int i = 0; i < fields.length; i++) {
			screen.findViewById(R.id.classic_signup_send_btn).performClick();
			assertEquals(screen.getString(messages[i]), ShadowToast.getTextOfLatestToast());
			type(screen, fields[i], values[i]);
		}
		screen.findViewById(R.id.classic_signup_send_btn).performClick();
		assertEquals(screen.getString(R.string.classic_signup_pwds_not_matching), ShadowToast.getTextOfLatestToast());

		type(screen, R.id.classic_signup_pwd_conf_edit, "pw1");
		screen.findViewById(R.id.classic_signup_send_btn).performClick();
		assertEquals("locked in landscape while signing up", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
		assertTrue(nextStarted().getBooleanExtra("newUser", false));
		// The session's user id must match the backend record created for the new email.
		assertEquals(backend.data.userByEmail("nina@example.com").id, UserManager.getInstance(context).getUserId());
	}

	/**
	 * Plays the sign-in WebView, which loads nothing here: follows the dialog's address over HTTP
	 * to the app's callback address and hands that to the dialog's WebViewClient.
	 */
	private void playWebView(String scheme) throws Exception {
		// The WebView sits in a private field of the latest dialog, and its last loaded URL is the
		// provider's first page.
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView webView = ReflectionHelpers.getField(dialog, "webView");
		String url = shadowOf(webView).getLastLoadedUrl();
		// Each hop is fetched with redirects off and its Location header taken, until the URL
		// starts with the app's scheme; the callback itself is never fetched.
		while (!url.startsWith(scheme + "://")) {
			HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
			http.setInstanceFollowRedirects(false);
			url = http.getHeaderField("Location");
			http.disconnect();
		}
		// The callback URL is passed to the client as the WebView would pass a navigation to it.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
		waitFor(() -> true);
	}

	@Test
	public void signInWithGoogleGoogleAppsAndFacebook() throws Exception {
		RuntimeEnvironment.setQualifiers("+land");
		SocialLogInScreen screen = Robolectric.buildActivity(SocialLogInScreen.class).setup().get();
		screen.findViewById(R.id.soc_login_google_btn).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
		playWebView("bvxgoogle");
		assertTrue(nextStarted().getBooleanExtra("newUser", false));
		// The first Google sign-in creates the user whose id is kept to compare with the later
		// repeat.
		int google = UserManager.getInstance(context).getUserId();
		assertEquals("gina@example.com", backend.data.users.get(google).email);

		screen.findViewById(R.id.soc_login_googleapps_btn).performClick();
		// The Google Apps button first asks for an address in a dialog, and errors show in that
		// dialog's text rather than as a toast.
		Dialog domain = ShadowDialog.getLatestDialog();
		((EditText) domain.findViewById(R.id.soc_login_gapps_domain_edit)).setText("ann@nodot");
		domain.findViewById(R.id.soc_login_gapps_domain_send_btn).performClick();
		// "ann@nodot" is refused with the invalid-email message and "nodomain" with the
		// invalid-domain message.
		assertEquals(screen.getString(R.string.soc_login_gapps_invalid_email),
				((TextView) domain.findViewById(R.id.soc_login_gapps_domain_error_txt)).getText().toString());
		((EditText) domain.findViewById(R.id.soc_login_gapps_domain_edit)).setText("nodomain");
		domain.findViewById(R.id.soc_login_gapps_domain_send_btn).performClick();
		assertEquals(screen.getString(R.string.soc_login_gapps_invalid_domain),
				((TextView) domain.findViewById(R.id.soc_login_gapps_domain_error_txt)).getText().toString());
		((EditText) domain.findViewById(R.id.soc_login_gapps_domain_edit)).setText("ann@team.example");
		domain.findViewById(R.id.soc_login_gapps_domain_send_btn).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
		playWebView("bvxgapps");
		nextStarted();
		// The account's email comes from the identity the backend returns, not from the address
		// typed into the dialog.
		assertEquals("local.user@team.example", backend.data.users.get(UserManager.getInstance(context).getUserId()).email);

		screen.findViewById(R.id.soc_login_facebook_btn).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
		playWebView("bvxfacebook");
		// Facebook sign-in starts the home screen directly.
		assertEquals(BravelixHome.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("finn@example.com", backend.data.users.get(UserManager.getInstance(context).getUserId()).email);

		screen.findViewById(R.id.soc_login_google_btn).performClick();
		playWebView("bvxgoogle");
		// The same Google identity is not a new user and gets the first sign-in's user id.
		assertFalse("the same Google identity signs in again", nextStarted().getBooleanExtra("newUser", true));
		assertEquals(google, UserManager.getInstance(context).getUserId());
	}
}
