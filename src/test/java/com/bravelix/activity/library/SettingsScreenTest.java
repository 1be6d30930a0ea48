package com.bravelix.activity.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bravelix.R;
import com.bravelix.activity.BravelixHome;
import com.bravelix.activity.ScreenTestCase;
import com.bravelix.model.reader.Quality;
import com.bravelix.utils.QualitySettingsUtils;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

public class SettingsScreenTest extends ScreenTestCase {

	private static Activity openSettings() throws InterruptedException {
		LibraryActivityGroup group = LibraryActivityGroup.group;
		Menu options = new RoboMenu(group);
		group.onCreateOptionsMenu(options);
		group.onOptionsItemSelected(options.findItem(R.id.optionsSettings));
		waitFor(() -> true);
		return screen(group);
	}

	private Quality readWith(ListView issues, String comic) throws InterruptedException {
		choose(longPress(issues, comic), "Read");
		Intent[] reader = new Intent[1];
		waitFor(() -> (reader[0] = started()) != null);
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
		assertEquals(R.id.radio_stream_low, stream.getCheckedRadioButtonId());
		assertEquals(R.id.radio_download_low, download.getCheckedRadioButtonId());
		click(settings.findViewById(R.id.radio_download_high));
		click(settings.findViewById(R.id.saveSettings));
		assertTrue(screen(LibraryActivityGroup.group) instanceof LibraryHomeScreen);
		assertEquals(Quality.NORMAL, QualitySettingsUtils.getDownloadQuality(context));

		settings = openSettings();
		assertEquals(R.id.radio_download_high, ((RadioGroup) settings.findViewById(R.id.radio_group_dowmload)).getCheckedRadioButtonId());
		click(settings.findViewById(R.id.radio_stream_high));
		click(settings.findViewById(R.id.cancel));
		assertTrue(screen(LibraryActivityGroup.group) instanceof LibraryHomeScreen);
		assertEquals(Quality.SMALL, QualitySettingsUtils.getStreamingQuality(context));

		click(screen(LibraryActivityGroup.group).findViewById(R.id.browse_titles_btn));
		tap((ListView) screen(LibraryActivityGroup.group).findViewById(R.id.lib_titles_listview), "The Night Watch");
		ListView issues = screen(LibraryActivityGroup.group).findViewById(R.id.lib_comics_listview);
		// streamed at the streaming quality; downloaded at the download quality (800 x 1200: 4 x 5 tiles a page)
		assertEquals(Quality.SMALL, readWith(issues, "The Night Watch #1"));
		choose(longPress(issues, "The Night Watch #1"), "Download");
		waitFor(() -> find(issues, "The Night Watch #1").findViewById(R.id.lib_comics_dl_icon).getVisibility() == View.VISIBLE);
		assertEquals(3 * 4 * 5 + 1, folder(10001).list().length);
		assertEquals(Quality.NORMAL, readWith(issues, "The Night Watch #1"));
	}
}
