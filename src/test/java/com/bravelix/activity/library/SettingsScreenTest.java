/*
 * Checks that the library's settings screen stores the stream and download qualities only on save,
 * and that the saved values are what the reader is started with and what downloads are written at.
 * openSettings reaches the screen through the tab group's options menu. readWith opens a comic
 * from the long-press menu and returns the Quality carried by the reader intent.
 */
package com.bravelix.activity.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bravelix.R;
import com.bravelix.activity.BravelixHome;
import com.bravelix.activity.ScreenTestCase;
import com.bravelix.model.reader.Quality;
import com.bravelix.provider.ComicDBHelper;
import com.bravelix.utils.QualitySettingsUtils;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

public class SettingsScreenTest extends ScreenTestCase {

	private static Activity openSettings() throws InterruptedException {
		LibraryActivityGroup group = LibraryActivityGroup.group;
		// A RoboMenu stands in for the system menu: the group fills it, then the settings item is
		// selected as a user would select it.
		Menu options = new RoboMenu(group);
		group.onCreateOptionsMenu(options);
		group.onOptionsItemSelected(options.findItem(R.id.optionsSettings));
		waitFor(() -> true);
		// The settings screen opens inside the library group, so the group's current activity is
		// returned.
		return screen(group);
	}

	private Quality readWith(GridView covers, String comic) throws InterruptedException {
		choose(longPress(covers, comic), "Read");
		Intent[] reader = new Intent[1];
		waitFor(() -> (reader[0] = started()) != null);
		// The quality the reader is asked to use travels in the started intent's extra_resolution.
		return (Quality) reader[0].getSerializableExtra("extra_resolution");
	}

	@Test
	public void savedQualitiesAreWhatDownloadsAndTheReaderUseAndCancelKeepsThem() throws Exception {
		home("reader@example.com", BravelixHome.TAB_LIBRARY);
		Activity settings = openSettings();
		assertTrue(settings instanceof SettingsScreen);
		assertEquals("version 1.0", ((TextView) settings.findViewById(R.id.versionNumber)).getText().toString());
		RadioGroup stream = settings.findViewById(R.id.radio_group_stream);
		RadioGroup download = settings.findViewById(R.id.radio_group_dowmload);
		// Both groups start on their low buttons.
		assertEquals(R.id.radio_stream_low, stream.getCheckedRadioButtonId());
		assertEquals(R.id.radio_download_low, download.getCheckedRadioButtonId());
		// Saving with the high download button stores Quality.NORMAL as the download quality and
		// returns the tab to the library home.
		click(settings.findViewById(R.id.radio_download_high));
		click(settings.findViewById(R.id.saveSettings));
		assertTrue(screen(LibraryActivityGroup.group) instanceof LibraryHomeScreen);
		assertEquals(Quality.NORMAL, QualitySettingsUtils.getDownloadQuality(context));

		settings = openSettings();
		assertEquals(R.id.radio_download_high, ((RadioGroup) settings.findViewById(R.id.radio_group_dowmload)).getCheckedRadioButtonId());
		click(settings.findViewById(R.id.radio_stream_high));
		// Cancel discards the high streaming choice, so streaming stays at Quality.SMALL.
		click(settings.findViewById(R.id.cancel));
		assertTrue(screen(LibraryActivityGroup.group) instanceof LibraryHomeScreen);
		assertEquals(Quality.SMALL, QualitySettingsUtils.getStreamingQuality(context));
		// the hardware Back key goes back in the tab's history too
		View shown = openSettings().getWindow().getDecorView();
		// Both the down and the up event are sent, as a real key press delivers them.
		shown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(screen(LibraryActivityGroup.group) instanceof LibraryHomeScreen);

		// streamed at the streaming quality; downloaded, also from the home's download mode, at the
		// download quality (800 x 1200 pixels: 4 x 5 tiles a page) and read at it
		Activity library = screen(LibraryActivityGroup.group);
		GridView covers = library.findViewById(R.id.lib_recent_comics_gallery);
		// Reading a comic that is not downloaded streams it at the streaming quality, still SMALL.
		assertEquals(Quality.SMALL, readWith(covers, "The Night Watch #1"));
		click(library.findViewById(R.id.lib_header_download_btn));
		click(shownRow(covers, "The Night Watch #1").findViewById(R.id.lib_gallery_item_ckbx));
		click(library.findViewById(R.id.lib_header_download_done_btn));
		waitFor(() -> ComicDBHelper.getIssueVariation(context, 10001).offlinePath != null);
		// 3 pages of 4 x 5 tiles plus one file gives 3 * 4 * 5 + 1 = 61, against 19 at the low
		// quality.
		assertEquals(3 * 4 * 5 + 1, folder(10001).list().length);
		assertEquals(Quality.NORMAL, readWith(covers, "The Night Watch #1"));
	}
}
