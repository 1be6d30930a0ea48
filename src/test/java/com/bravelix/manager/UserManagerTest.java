/*
 * Tests the user manager against the test backend: logging in, creating an account, and syncing
 * the owned library into the local comic, title and publisher tables. Every call is asynchronous.
 * Login and sign-up report through listener callbacks that Outcome records, and a sync reports
 * through broadcasts, so each test polls with waitFor until a final answer arrives. All tests
 * share the singleton from UserManager.getInstance(context) and the backend's fixture users. A
 * sync covers only the user whose session was stored first.
 */
package com.bravelix.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import com.bravelix.BackendTestCase;
import com.bravelix.provider.ComicDBHelper;
import com.bravelix.provider.PublisherDBHelper;
import com.bravelix.provider.TitleDBHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class UserManagerTest extends BackendTestCase {

	/** Records which of the login or sign-up outcomes was reported. */
	static class Outcome implements UserManager.LoginListener, UserManager.SignUpListener {
		/**
		 * Null means no final outcome yet, which is what every waitFor here polls on; volatile
		 * makes a write from whatever thread runs the callback visible to the polling loop.
		 */
		volatile String said;
		/**
		 * Progress leaves said unset, so an in-between report never ends a wait.
		 */
		public void onProgress() {}
		public void onServiceError() { said = "error"; }
		/**
		 * Login and sign-up failures both map to "failed" and their successes to "ok", so one set
		 * of assertions serves both flows.
		 */
		public void onLoginFailed() { said = "failed"; }
		public void onLoginSucceeded() { said = "ok"; }
		public void onCancelled() { said = "cancelled"; }
		public void onSignUpFailed() { said = "failed"; }
		public void onSignUpSucceeded() { said = "ok"; }
	}

	/**
	 * Starts a login and blocks until any final callback, returning the recorder so the caller can
	 * check which one it was.
	 */
	private Outcome login(String email, String password) throws Exception {
		Outcome outcome = new Outcome();
		UserManager.getInstance(context).login(email, password, outcome);
		waitFor(() -> outcome.said != null);
		return outcome;
	}

	@Test
	public void loginStoresTheSessionAndAWrongPasswordIsRefused() throws Exception {
		UserManager users = UserManager.getInstance(context);
		// The wrong password is tried first, so the assertion after it shows that a refused login
		// leaves no stored session behind.
		assertEquals("failed", login("reader@example.com", "wrong").said);
		assertFalse(users.hasStoredSession());

		// The email differs in letter case and has a trailing space, yet it must reach the same
		// fixture user.
		assertEquals("ok", login("Reader@Example.com ", "secret").said);
		assertTrue(users.hasStoredSession());
		assertEquals(backend.data.userByEmail("reader@example.com").id, users.getUserId());
	}

	@Test
	public void createAccountStoresTheNewUserAndRefusesAKnownEmail() throws Exception {
		UserManager users = UserManager.getInstance(context);
		Outcome taken = new Outcome();
		// Signing up with an email the backend already knows must fail and store no session.
		users.createAccount("reader@example.com", "Ann Other", "pw", taken);
		waitFor(() -> taken.said != null);
		assertEquals("failed", taken.said);
		assertFalse(users.hasStoredSession());

		Outcome created = new Outcome();
		users.createAccount("new@example.com", "Nina van Dijk", "pw", created);
		waitFor(() -> created.said != null);
		assertEquals("ok", created.said);
		assertEquals(backend.data.userByEmail("new@example.com").id, users.getUserId());
		// A three-word full name is split at its last space: the first two words become the
		// forename and the last word the surname.
		assertEquals("Nina van", backend.data.userByEmail("new@example.com").forename);
		// The password given at sign-up must also work for a later, separate login.
		assertEquals("ok", login("new@example.com", "pw").said);
	}

	@Test
	public void aNameAndPasswordInCyrillicSignUpAndLogIn() throws Exception {
		Outcome created = new Outcome();
		UserManager.getInstance(context).createAccount("ivan@example.com", "Иван Петров", "пароль", created);
		waitFor(() -> created.said != null);
		assertEquals("ok", created.said);
		// The last word becomes the surname here too, and the non-ASCII name and password must
		// survive the trip to the backend and back.
		assertEquals("Петров", backend.data.userByEmail("ivan@example.com").surname);
		assertEquals("ok", login("ivan@example.com", "пароль").said);
	}

	/**
	 * Registers the receiver for all three actions before the sync starts, so no early broadcast
	 * is missed. Every action heard is kept in arrival order, and a SYNCING action may come before
	 * the result. The wait ends at SYNCED or FAILED, and the caller checks which of them is in the
	 * list.
	 */
	private List<String> syncUntilDone(String email) throws Exception {
		final List<String> heard = new ArrayList<String>();
		IntentFilter filter = new IntentFilter(UserManager.INTENT_LIB_SYNCED);
		filter.addAction(UserManager.INTENT_LIB_SYNCING);
		filter.addAction(UserManager.INTENT_LIB_FAILED);
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				heard.add(intent.getAction());
			}
		}, filter);
		UserManager users = UserManager.getInstance(context);
		// The session has to be stored before syncLibrary, because the sync fetches the stored
		// user's library.
		users.storeSession(backend.data.userByEmail(email).id);
		users.syncLibrary();
		waitFor(() -> heard.contains(UserManager.INTENT_LIB_SYNCED) || heard.contains(UserManager.INTENT_LIB_FAILED));
		return heard;
	}

	@Test
	public void syncFillsTheLibraryWithTitlesAndPublishers() throws Exception {
		assertTrue(syncUntilDone("reader@example.com").contains(UserManager.INTENT_LIB_SYNCED));
		// This fixture user owns exactly three comics.
		assertEquals(3, ComicDBHelper.getNumberOfComics(context));
		assertTrue(ComicDBHelper.own(context, 20001));

		Cursor titles = TitleDBHelper.getAllTitles(context);
		assertEquals(2, titles.getCount());
		titles.moveToFirst(); // sorted by the short title: "Night Watch" before "Paper Lanterns"
		assertEquals("The Night Watch", TitleDBHelper.convertToTitle(context, titles).name);
		assertEquals(2, TitleDBHelper.convertToTitle(context, titles).numberOfIssues);
		assertEquals("Northlight Comics", TitleDBHelper.convertToTitle(context, titles).publisher);
		titles.close();

		// There are two titles and two publishers, and publisher 2 has one title, so each
		// publisher carries one title.
		Cursor indie = TitleDBHelper.getTitlesForPublisher(context, 2);
		assertEquals(1, indie.getCount());
		indie.close();
		Cursor pubs = PublisherDBHelper.getAllPublishers(context);
		assertEquals(2, pubs.getCount());
		pubs.close();
	}

	@Test
	public void syncOfMoreThanAHundredComicsPages() throws Exception {
		assertTrue(syncUntilDone("collector@example.com").contains(UserManager.INTENT_LIB_SYNCED));
		// 120 comics is more than a hundred, so the count is reached only if the sync keeps
		// fetching after its first page of results.
		assertEquals(120, ComicDBHelper.getNumberOfComics(context));
	}
}
