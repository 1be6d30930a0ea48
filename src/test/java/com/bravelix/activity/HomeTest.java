/*
 * Checks the home's routing and navigation against the backend. It covers where the splash sends a
 * user with or without a session, which tab opens first, how each tab's group resets, how back at
 * a group's root asks to quit, and the support and exit options. Tab groups are reached through
 * their static group fields. Robolectric records started activities instead of launching them, so
 * tests feed those intents back into the home with newIntent.
 */
package com.bravelix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.bravelix.AppTestCase;
import com.bravelix.R;
import com.bravelix.activity.library.LibraryActivityGroup;
import com.bravelix.activity.signin.SocialLogInScreen;
import com.bravelix.activity.store.StoreActivityGroup;
import com.bravelix.manager.UserManager;
import com.bravelix.provider.ComicDBHelper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeTest extends AppTestCase {

	private Intent splashGoesTo() throws Exception {
		Robolectric.buildActivity(SplashScreen.class).setup();
		// Moves the main looper's clock forward five seconds so tasks the splash posted with
		// delays up to then run, before waiting for the intent it starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		return nextStarted();
	}

	@Test
	public void theSplashPassesToSignInOrToTheHomeWithASession() throws Exception {
		// No session is stored yet, so this first run of the splash goes to sign-in.
		assertEquals(SocialLogInScreen.class.getName(), splashGoesTo().getComponent().getClassName());

		UserManager.getInstance(context).storeSession(backend.data.userByEmail("reader@example.com").id);
		assertEquals(BravelixHome.class.getName(), splashGoesTo().getComponent().getClassName());
		// With a session the home fills the local library; the test waits for the three comics the
		// backend gives this user.
		waitFor(() -> ComicDBHelper.getNumberOfComics(context) == 3);
	}

	@Test
	public void aNewUserLandsOnTheStoreEvenOffline() throws Exception {
		ConnectivityManager network = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network, so the choice of first tab cannot depend on reaching the backend.
		shadowOf(network).setActiveNetworkInfo(null);
		UserManager.getInstance(context).storeSession(backend.data.userByEmail("reader@example.com").id);
		// Offline, a plain start opens the library tab, while the newUser extra switches the first
		// tab to the store.
		assertEquals(BravelixHome.TAB_LIBRARY, Robolectric.buildActivity(BravelixHome.class).setup().get().getTabHost().getCurrentTab());
		Intent signedUp = new Intent(context, BravelixHome.class).putExtra("newUser", true);
		assertEquals(BravelixHome.TAB_STORE, Robolectric.buildActivity(BravelixHome.class, signedUp).setup().get().getTabHost().getCurrentTab());
	}

	@Test
	public void eachTabOpensItsGroupsHomeAndTheCurrentTabResets() throws Exception {
		BravelixHome home = home("reader@example.com").get();
		// Online, with the library not yet synced, the home helper's start lands on the store tab.
		assertEquals(BravelixHome.TAB_STORE, home.getTabHost().getCurrentTab());
		assertEquals("store_home", StoreActivityGroup.group.getLocalActivityManager().getCurrentId());
		String[] homes = {"collection_home", "store_home", "community_home"};
		// Tab indexes 0, 1 and 2 are the library, store and community groups, in the same order as
		// homes.
		for (int tab = 0; tab < 3; tab++) {
			home.getTabWidget().getChildAt(tab).performClick();
			waitFor(() -> true);
			assertEquals(tab, home.getTabHost().getCurrentTab());
			assertEquals(homes[tab], ((TabNavActivityGroup) home.getCurrentActivity()).getLocalActivityManager().getCurrentId());
		}
		home.getTabWidget().getChildAt(0).performClick();
		// Pushes a settings page inside the library group, so clicking the current tab again has
		// to bring the group back to its home.
		LibraryActivityGroup.group.replaceView("settings", false, new Intent(home, com.bravelix.activity.library.SettingsScreen.class));
		home.getTabWidget().getChildAt(0).performClick();
		assertEquals("collection_home", LibraryActivityGroup.group.getLocalActivityManager().getCurrentId());
	}

	private static void back() {
		StoreActivityGroup.group.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		StoreActivityGroup.group.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backAtATabsRootAsksWhetherToQuitAndCancelKeepsTheTab() throws Exception {
		ActivityController<BravelixHome> home = home("reader@example.com");
		home.get().getTabWidget().getChildAt(1).performClick(); // resets the store tab
		for (int i = 0; i < 2; i++) {
			// Back at the store's root does not quit directly: the group starts the home with
			// ACTION_CLOSE, which the test delivers by hand.
			back();
			Intent close = nextStarted();
			assertEquals(BravelixHome.ACTION_CLOSE, close.getAction());
			home.newIntent(close);
			AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Are you sure you want to quit Bravelix?", shadowOf(quit).getMessage().toString());
			// Cancel must leave the home running. The loop repeats to show the dialog comes back
			// on a second back.
			quit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			assertFalse(home.get().isFinishing());

			// From a pushed page, back returns to store_home without asking, the other path
			// through back.
			StoreActivityGroup.group.replaceView("store_cart", false, new Intent(home.get(), com.bravelix.activity.store.CartScreen.class));
			back();
			// The group's content view holds the shown page, tagged with that page's id.
			assertEquals("store_home", ((ViewGroup) StoreActivityGroup.group.findViewById(android.R.id.content)).getChildAt(0).getTag());
		}
	}

	@Test
	public void supportOpensTheSupportAddressAndExitLogsOut() throws Exception {
		ActivityController<BravelixHome> home = home("reader@example.com");
		// Syncing first gives exit something to erase: three comics before, none after.
		UserManager.getInstance(context).syncLibrary();
		waitFor(() -> ComicDBHelper.getNumberOfComics(context) == 3);
		StoreActivityGroup.group.onOptionsItemSelected(new RoboMenuItem(R.id.optionsSupport));
		Intent support = nextStarted();
		assertEquals(Intent.ACTION_VIEW, support.getAction());
		// Support opens the URL from the app's string resources in a view intent.
		assertEquals(context.getString(R.string.get_satisfaction_url), support.getDataString());

		StoreActivityGroup.group.onOptionsItemSelected(new RoboMenuItem(R.id.optionsExit));
		// Exit starts the home with an intent that the test hands back; handling it logs out and
		// empties the local library.
		home.newIntent(nextStarted());
		assertFalse(UserManager.getInstance(context).hasStoredSession());
		assertEquals(0, ComicDBHelper.getNumberOfComics(context));
	}
}
