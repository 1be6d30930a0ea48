/*
 * Helpers for driving the pages inside tab groups. home(email, tab) syncs the library and switches
 * tabs, and screen finds the page a group shows by its view tag. row, tap, longPress and choose
 * find list rows by the texts they display, so tests address rows by what a user reads. Each test
 * gets a fresh DownloadManager and a storage volume reported with room, so downloads neither carry
 * over from earlier tests nor fail for lack of space.
 */
package com.bravelix.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravelix.AppTestCase;
import com.bravelix.download.DownloadManager;
import com.bravelix.manager.UserManager;
import com.bravelix.model.comic.IssueVariation;
import com.bravelix.provider.ComicDBHelper;
import com.bravelix.reader.ReaderHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** Drives the screens inside the home's tab groups, as a user does. */
public abstract class ScreenTestCase extends AppTestCase {

	@Before
	public void freshDownloadManagerWithRoom() {
		// Clearing the static _instance makes the next access build a new manager for this test.
		ReflectionHelpers.setStaticField(DownloadManager.class, "_instance", null);
		// Reports 100000 blocks in all, free and available, for the parent of the folder an empty
		// IssueVariation maps to.
		ShadowStatFs.registerStats(ReaderHelper.getComicFolder(new IssueVariation(), context, false).getParentFile(), 100000, 100000, 100000);
	}

	/** Where a comic of the library is downloaded to. */
	protected File folder(int ivId) {
		return ReaderHelper.getComicFolder(ComicDBHelper.getIssueVariation(context, ivId), context, false);
	}

	/** Opens the home of a user whose library has synced, on the given tab. */
	protected ActivityController<BravelixHome> home(String email, int tab) throws Exception {
		ActivityController<BravelixHome> home = home(email);
		UserManager.getInstance(context).syncLibrary();
		// The number of comics the user owns on the backend tells when the sync is complete; a
		// user who owns none passes at once.
		int owned = backend.data.userByEmail(email).owned.size();
		waitFor(() -> ComicDBHelper.getNumberOfComics(context) == owned);
		// The tab is switched directly on the TabHost, not through a tab click.
		home.get().getTabHost().setCurrentTab(tab);
		waitFor(() -> true);
		return home;
	}

	/** The page on show in a tab group: the activity of the view the group shows, by its tag. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T screen(TabNavActivityGroup group) {
		View shown = ((ViewGroup) group.findViewById(android.R.id.content)).getChildAt(0);
		// The shown child's tag is the id that the group's LocalActivityManager knows the page by.
		return (T) group.getLocalActivityManager().getActivity((String) shown.getTag());
	}

	/** The next activity the app asked to start. */
	protected static Intent started() {
		// Consumes the intent, so each call returns the next one, or null when none is queued.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	protected static void click(View view) throws InterruptedException {
		view.performClick();
		waitFor(() -> true);
	}

	protected static void back(Activity screen) throws InterruptedException {
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor(() -> true);
	}

	/** The row of a list or grid that shows the text, once it is there. */
	protected static View row(AdapterView<?> list, String text) throws InterruptedException {
		// Waits up to ten seconds, then looks again so the row returned is the one present now.
		waitFor(() -> find(list, text) != null);
		return find(list, text);
	}

	/** A shown row with the text, else one made for it by the list's adapter. */
	protected static View find(AdapterView<?> list, String text) {
		View shown = shown(list, text);
		if (shown != null) {
			return shown;
		}
		for (int i = 0; i < list.getCount(); i++) {
			// Rows not laid out on screen are built by the adapter with no recycled view, so the
			// view returned is not attached to the list.
			View made = list.getAdapter().getView(i, null, list);
			if (texts(made).contains(text)) {
				return made;
			}
		}
		return null;
	}

	protected static View shown(AdapterView<?> list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only laid-out children are searched, so a row scrolled out of view is not found
			// here.
			if (texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** The row on screen that shows the text, once it is there. */
	protected static View shownRow(AdapterView<?> list, String text) throws InterruptedException {
		waitFor(() -> shown(list, text) != null);
		return shown(list, text);
	}

	protected static void tap(AdapterView<?> list, String text) throws InterruptedException {
		// Needs a laid-out row, because getPositionForView only resolves the list's own children.
		View row = shownRow(list, text);
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		waitFor(() -> true);
	}

	/** Long-presses a row and returns the context menu it opens. */
	protected static AlertDialog longPress(AdapterView<?> list, String text) throws InterruptedException {
		// showContextMenuForChild returns false when nothing handles the menu, which fails the
		// test.
		assertTrue(list.showContextMenuForChild(shownRow(list, text)));
		waitFor(() -> true);
		// The menu is read back as the latest dialog, so it has to be the last dialog shown.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected static List<String> items(AlertDialog menu) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			// Each list entry is a MenuItem whose title is the text the user reads.
			titles.add(((MenuItem) menu.getListView().getItemAtPosition(i)).getTitle().toString());
		}
		return titles;
	}

	protected static void choose(AlertDialog menu, String item) throws InterruptedException {
		ListView list = menu.getListView();
		int i = items(menu).indexOf(item);
		// The row is built by the adapter and clicked at the item's index, with the index also
		// passed as its id. The item has to be in the menu.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		waitFor(() -> true);
	}

	/** The texts a view shows, in layout order. */
	protected static List<String> texts(View view) {
		List<String> found = new ArrayList<String>();
		// Hidden and gone views contribute nothing, and neither does anything inside them.
		if (view.getVisibility() != View.VISIBLE) {
			return found;
		}
		// Empty text views are skipped, so blanks never appear in the lists tests compare.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			found.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// Children are walked depth first in child order, which yields the texts in layout
				// order.
				found.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return found;
	}

	/** Runs the main looper one task at a time until the condition holds. */
	protected static void runUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Unlike waitFor, runs one task per check, so a condition can be caught between two
			// tasks that a single idle would run together.
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).runOneTask();
			} else {
				Thread.sleep(5);
			}
		}
	}
}
