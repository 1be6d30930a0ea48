/*
 * Exercises the library tab for the reader account against the test backend: the home screen's
 * recent covers and sync progress, browsing by title and by publisher group, and downloading or
 * deleting comics through download mode, the long-press menu and the download notification. A
 * download is confirmed by waiting for the comic's offlinePath in ComicDBHelper and by counting
 * the files in folder(id). Navigation inside the tab is read back through screen(). Navigation
 * that leaves the tab, from the store button or a notification, is checked by handing the intent
 * to the home controller's newIntent and reading the current tab.
 */
package com.bravelix.activity.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bravelix.R;
import com.bravelix.activity.BravelixHome;
import com.bravelix.activity.ComicInfoScreen;
import com.bravelix.activity.ScreenTestCase;
import com.bravelix.download.DownloadManager;
import com.bravelix.manager.UserManager;
import com.bravelix.model.comic.IssueVariation;
import com.bravelix.provider.ComicDBHelper;
import com.bravelix.reader.ComicReader;

import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class LibraryScreensTest extends ScreenTestCase {

	/**
	 * Reads the activity currently shown inside the library tab's group on every call.
	 */
	private static Activity screen() {
		return screen(LibraryActivityGroup.group);
	}

	@Test
	public void homeShowsTheRecentCoversTheSyncProgressAndTheBrowseMenu() throws Exception {
		ActivityController<BravelixHome> home = home("reader@example.com");
		home.get().getTabHost().setCurrentTab(BravelixHome.TAB_LIBRARY);
		Activity library = screen();
		ViewFlipper gallery = library.findViewById(R.id.lib_gallery_viewflipper);
		// Before any sync, the gallery shows nothing but the empty-library message.
		assertEquals(List.of(library.getString(R.string.lib_home_recent_empty_msg)), texts(gallery));

		// While the sync runs, its progress maximum of 3 matches the three covers that appear once
		// it ends, and the progress bar and text show in place of the gallery.
		UserManager.getInstance(context).syncLibrary();
		ProgressBar progress = library.findViewById(R.id.lib_home_sync_progressbar);
		runUntil(() -> progress.getMax() == 3);
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals(View.VISIBLE, library.findViewById(R.id.lib_home_sync_txt).getVisibility());
		assertEquals(View.GONE, gallery.getVisibility());
		GridView covers = library.findViewById(R.id.lib_recent_comics_gallery);
		// The wait ends only when the three covers and the visible gallery come together, after
		// which the progress bar is gone.
		waitFor(() -> covers.getCount() == 3 && gallery.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, progress.getVisibility());
		assertTrue(texts(gallery).containsAll(List.of("The Night Watch #1", "The Night Watch #2", "Paper Lanterns #1")));

		View menu = library.findViewById(R.id.lib_nav_menu);
		// The recently-read header opens the browse menu and turns its arrow to icon_up. Each
		// browse button then opens its screen in the tab, and back returns to the same library
		// home.
		click(library.findViewById(R.id.lib_recently_read_header));
		assertEquals(View.VISIBLE, menu.getVisibility());
		ImageView arrow = library.findViewById(R.id.lib_menu_btn);
		assertEquals(R.drawable.icon_up, shadowOf(arrow.getDrawable()).getCreatedFromResId());
		click(library.findViewById(R.id.browse_downloaded_btn));
		assertTrue(screen() instanceof DownloadedComicsScreen);
		back(screen());
		click(library.findViewById(R.id.browse_titles_btn));
		assertTrue(screen() instanceof TitlesScreen);
		back(screen());
		click(library.findViewById(R.id.browse_publishers_btn));
		assertTrue(screen() instanceof PublishersScreen);
		back(screen());
		assertEquals(library, screen());

		// The store button leaves the tab by starting an intent; handing that intent to the home
		// as a new intent has to select the store tab.
		click(library.findViewById(R.id.lib_home_store_btn));
		home.newIntent(started());
		assertEquals(BravelixHome.TAB_STORE, home.get().getTabHost().getCurrentTab());
	}

	@Test
	public void browseByTitleAndByEachKindOfPublisherThenATitlesIssues() throws Exception {
		// Comic 30001 is added to the reader's owned ids on the backend before the home opens, so
		// it belongs to the library that the counts below are checked against.
		backend.data.userByEmail("reader@example.com").owned.add(30001);
		home("reader@example.com", BravelixHome.TAB_LIBRARY);
		Activity library = screen();
		click(library.findViewById(R.id.browse_titles_btn));
		ListView titles = screen().findViewById(R.id.lib_titles_listview);
		// A title row shows the name over a subtitle of issue count and publisher; three titles in
		// all.
		assertEquals(List.of("The Night Watch", "2 issues / Northlight Comics"), texts(row(titles, "The Night Watch")));
		assertEquals(3, titles.getCount());
		tap(titles, "The Night Watch");
		// The issues screen's header joins title and publisher with a middle dot and lists the
		// title's two issues.
		assertEquals("The Night Watch · Northlight Comics", texts(screen().findViewById(R.id.header_title)).get(0));
		ListView issues = screen().findViewById(R.id.lib_comics_listview);
		assertEquals(2, issues.getCount());
		row(issues, "The Night Watch #2");
		// Two backs close the issues screen and then the titles screen.
		back(screen());
		back(screen());

		click(library.findViewById(R.id.browse_publishers_btn));
		Activity publishers = screen();
		ListView list = publishers.findViewById(R.id.lib_pubs_listview);
		// The publishers list opens on a group holding only Northlight Comics, whose row counts
		// titles and issues; the indie and creator-owned labels each switch it to another one-row
		// group.
		assertEquals(List.of("Northlight Comics", "1 title, 2 issues"), texts(row(list, "Northlight Comics")));
		assertEquals(1, list.getCount());
		click(publishers.findViewById(R.id.lib_pubs_indie_txt));
		row(list, "Tin Roof Press");
		assertEquals(1, list.getCount());
		click(publishers.findViewById(R.id.lib_pubs_crea_owned_txt));
		// The chosen group label takes the selected subheader colour.
		assertEquals(publishers.getColor(R.color.lib_pubs_subheader_selected_txt),
				((TextView) publishers.findViewById(R.id.lib_pubs_crea_owned_txt)).getCurrentTextColor());
		tap(list, "Own Hands Studio");
		// Under a publisher, the header shows only the publisher, and title rows drop it from the
		// subtitle, which uses the singular "1 issue".
		assertEquals("Own Hands Studio", texts(screen().findViewById(R.id.header_title)).get(0));
		ListView ownTitles = screen().findViewById(R.id.lib_titles_listview);
		assertEquals(List.of("A Quiet Orbit", "1 issue"), texts(row(ownTitles, "A Quiet Orbit")));
	}

	@Test
	public void downloadedComicsFromTheMenuAndFromTheDownloadNotification() throws Exception {
		ActivityController<BravelixHome> home = home("reader@example.com", BravelixHome.TAB_LIBRARY);
		Activity library = screen();
		GridView covers = library.findViewById(R.id.lib_recent_comics_gallery);
		click(library.findViewById(R.id.lib_header_download_btn));
		// In download mode each cover has a checkbox, and nothing starts until Done is clicked.
		click(shownRow(covers, "Paper Lanterns #1").findViewById(R.id.lib_gallery_item_ckbx));
		click(library.findViewById(R.id.lib_header_download_done_btn));
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Both the success notification and a stored offline path for 20001, the id behind Paper
		// Lanterns #1 here, are needed before going on.
		waitFor(() -> shadowOf(notifications).getNotification(DownloadManager.NOTIFICATION_DL_SUCCESS_TAG) != null
				&& ComicDBHelper.getIssueVariation(context, 20001).offlinePath != null);

		click(library.findViewById(R.id.lib_recently_read_header));
		click(library.findViewById(R.id.browse_downloaded_btn));
		ListView downloaded = screen().findViewById(R.id.lib_dlcomics_listview);
		// A downloaded row shows the issue and its publisher, and only the one comic is listed.
		assertEquals(List.of("Paper Lanterns #1", "Tin Roof Press"), texts(row(downloaded, "Paper Lanterns #1")));
		assertEquals(1, downloaded.getCount());
		back(screen());

		// tapping the notification from another tab shows them in the library tab
		home.get().getTabHost().setCurrentTab(BravelixHome.TAB_STORE);
		// The saved intent behind the notification's contentIntent goes to newIntent in place of a
		// real tap, and must select the library tab and open the downloaded comics screen there.
		Notification done = shadowOf(notifications).getNotification(DownloadManager.NOTIFICATION_DL_SUCCESS_TAG);
		home.newIntent(shadowOf(done.contentIntent).getSavedIntent());
		waitFor(() -> true);
		assertEquals(BravelixHome.TAB_LIBRARY, home.get().getTabHost().getCurrentTab());
		assertTrue(screen() instanceof DownloadedComicsScreen);
		assertEquals(1, ((ListView) screen().findViewById(R.id.lib_dlcomics_listview)).getCount());
	}

	@Test
	public void longPressMenuFollowsTheComicsStateAndDownloadModeAppliesOnDone() throws Exception {
		home("reader@example.com", BravelixHome.TAB_LIBRARY);
		click(screen().findViewById(R.id.browse_titles_btn));
		tap((ListView) screen().findViewById(R.id.lib_titles_listview), "The Night Watch");
		Activity comics = screen();
		ListView issues = comics.findViewById(R.id.lib_comics_listview);

		// For a comic that is not downloaded, the long-press menu offers Download; once the comic
		// is downloaded, Delete replaces it.
		AlertDialog menu = longPress(issues, "The Night Watch #1");
		assertEquals(List.of("See info", "Read", "Download"), items(menu));
		choose(menu, "Download");
		waitFor(() -> ComicDBHelper.getIssueVariation(context, 10001).offlinePath != null);
		// At the default download quality the folder holds 3 pages of 2 x 3 tiles plus one more
		// file: 3 * 2 * 3 + 1 = 19.
		assertEquals(3 * 2 * 3 + 1, folder(10001).list().length);
		// the row follows the library and marks the comic downloaded
		waitFor(() -> find(issues, "The Night Watch #1").findViewById(R.id.lib_comics_dl_icon).getVisibility() == View.VISIBLE);
		menu = longPress(issues, "The Night Watch #1");
		assertEquals(List.of("See info", "Read", "Delete"), items(menu));
		choose(menu, "Read");
		// A one-element array lets the lambda keep the intent it found, since started() is read
		// inside the wait.
		Intent[] reader = new Intent[1];
		waitFor(() -> (reader[0] = started()) != null);
		assertEquals(ComicReader.class.getName(), reader[0].getComponent().getClassName());
		assertEquals(10001, ((IssueVariation) reader[0].getSerializableExtra("extra_iv")).id);

		// download mode: unchecking the downloaded comic removes it, checking the other downloads it
		click(comics.findViewById(R.id.lib_header_download_btn));
		// In download mode, the checkbox of a comic already downloaded starts checked.
		CheckBox first = shownRow(issues, "The Night Watch #1").findViewById(R.id.lib_comics_item_ckbx);
		assertTrue(first.isChecked());
		click(first);
		click(shownRow(issues, "The Night Watch #2").findViewById(R.id.lib_comics_item_ckbx));
		// Changes made in download mode apply only on Done, so the first comic's folder is still
		// there.
		assertTrue(folder(10001).exists());
		click(comics.findViewById(R.id.lib_header_download_done_btn));
		waitFor(() -> ComicDBHelper.getIssueVariation(context, 10001).offlinePath == null
				&& ComicDBHelper.getIssueVariation(context, 10002).offlinePath != null);
		assertFalse(folder(10001).exists());
		waitFor(() -> find(issues, "The Night Watch #2").findViewById(R.id.lib_comics_dl_icon).getVisibility() == View.VISIBLE);
		// Once download mode ends, the row checkboxes are hidden again.
		assertEquals(View.GONE, first.getVisibility());

		choose(longPress(issues, "The Night Watch #2"), "Delete");
		waitFor(() -> ComicDBHelper.getIssueVariation(context, 10002).offlinePath == null);
		assertFalse(folder(10002).exists());

		// With no active network, the menu for a comic that is not downloaded keeps only See info.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		menu = longPress(issues, "The Night Watch #1");
		assertEquals(List.of("See info"), items(menu));
		choose(menu, "See info");
		assertTrue(screen() instanceof ComicInfoScreen);
	}

	@Test
	public void inDownloadModeAChangedMindCancelsTheRequest() throws Exception {
		home("reader@example.com", BravelixHome.TAB_LIBRARY);
		Activity library = screen();
		GridView covers = library.findViewById(R.id.lib_recent_comics_gallery);
		click(library.findViewById(R.id.lib_header_download_btn));
		CheckBox lanterns = shownRow(covers, "Paper Lanterns #1").findViewById(R.id.lib_gallery_item_ckbx);
		// Checking and unchecking the same cover before Done must leave nothing queued and create
		// no folder.
		click(lanterns);
		click(lanterns);
		click(library.findViewById(R.id.lib_header_download_done_btn));
		assertFalse(DownloadManager.getInstance(context).isInQueueForDownload(20001));
		assertFalse(folder(20001).exists());
	}
}
