/*
 * Opens library comics the way their info screen does, through ReaderUtils.startReader from the
 * home activity, and then builds the ComicReader from the intent it started. The tests cover
 * resuming at the bookmark, the review page after the last page and its buttons, reading a
 * downloaded copy after the backend has stopped, and the toast shown when the server has no pages.
 * Every test first syncs the library with ownComics(), because the issue variations are read from
 * the local database.
 */
package com.bravelix.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.bravelix.R;
import com.bravelix.activity.BravelixHome;
import com.bravelix.download.DownloadListener;
import com.bravelix.download.DownloadManager;
import com.bravelix.model.comic.IssueVariation;
import com.bravelix.model.reader.Quality;
import com.bravelix.provider.ComicDBHelper;
import com.bravelix.utils.ReaderUtils;

import java.io.File;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Reading comics of the library as their info screen opens them (ReaderUtils.startReader). */
public class ComicReaderTest extends ReaderTestCase {

	/**
	 * Reads the issue variation from the local database, so the library must be synced first.
	 */
	private ComicReader read(int ivId) throws Exception {
		ReaderUtils.startReader(home, ComicDBHelper.getIssueVariation(context, ivId));
		return startedReader();
	}

	@Test
	public void readAnOwnedComicFromTheBookmarkSavingEachPage() throws Exception {
		ownComics();
		// The stored bookmark is one less than the page position: bookmark 1 opens position 2, and
		// moving on to position 3 stores bookmark 2.
		ComicDBHelper.updateLastRead(context, 10001, 1, new Date());
		PageView page = drawn(read(10001));
		assertEquals(2, page.page.position);
		assertEquals(2 * 3, page.tiles.size());
		assertNotNull(page.tiles.get(0));

		// A swipe from right to left turns forward one page.
		swipe(page, 300, 20);
		assertEquals(3, page.page.position);
		assertEquals(2, ComicDBHelper.getIssueVariation(context, 10001).bookmark);
	}

	@Test
	public void theReviewPageGoesBackOffersNextInSeriesAndSkip() throws Exception {
		ownComics();
		// Bookmark 2 opens the last of the three pages, so one more forward swipe shows the review
		// page.
		ComicDBHelper.updateLastRead(context, 10001, 2, new Date());
		ComicReader reader = read(10001);
		PageView page = drawn(reader);
		swipe(page, 300, 20);
		assertNotNull(reader.findViewById(R.id.reader_review_page_header));
		reader.findViewById(R.id.reader_review_goback_btn).performClick();
		idle(100);
		// Going back removes the review page and returns to the last page, position 3.
		assertNull(reader.findViewById(R.id.reader_review_page_header));
		assertEquals(3, page.page.position);

		swipe(page, 300, 20);
		View next = reader.findViewById(R.id.reader_review_nextinseries_btn);
		// The next issue in the series is in the library, so the button shows; clicking it
		// finishes this reader and starts one for that issue through "extra_iv".
		assertEquals(View.VISIBLE, next.getVisibility());
		next.performClick();
		assertTrue(reader.isFinishing());
		reader = startedReader();
		assertEquals(10002, ((IssueVariation)reader.getIntent().getSerializableExtra("extra_iv")).id);

		// 10003 is not in the library
		for (int i = 0; i < 3; i++) {
			swipe(pageView(reader), 300, 20);
		}
		// Three swipes from the first page pass pages 2 and 3 and reach the review page.
		assertEquals(View.INVISIBLE, reader.findViewById(R.id.reader_review_nextinseries_btn).getVisibility());
		reader.findViewById(R.id.reader_review_skip_btn).performClick();
		assertTrue(reader.isFinishing());
		Intent library = shadowOf(reader).getNextStartedActivity();
		assertEquals(BravelixHome.class.getName(), library.getComponent().getClassName());
		// Skip finishes the reader and opens BravelixHome on its "library" section.
		assertEquals("library", library.getStringExtra("extra_section"));
	}

	@Test
	public void readADownloadedComicWithNoServer() throws Exception {
		ownComics();
		// Clears the DownloadManager singleton so getInstance builds a new one for this test's
		// context.
		ReflectionHelpers.setStaticField(DownloadManager.class, "_instance", null);
		IssueVariation iv = ComicDBHelper.getIssueVariation(context, 20001);
		final File folder = ReaderHelper.getComicFolder(iv, context, false);
		// Gives the folder's parent filesystem nonzero block counts, so a free-space query there
		// finds room.
		ShadowStatFs.registerStats(folder.getParentFile(), 100000, 100000, 100000);
		final boolean[] done = {false};
		DownloadManager.getInstance(context).downloadComic(iv, Quality.SMALL, new DownloadListener() {
			public void onCompleted(int id) {
				// The listener records the offline path itself, which is how the reader later
				// finds the local copy.
				ComicDBHelper.updateOfflinePath(context, id, folder.getAbsolutePath());
				done[0] = true;
			}
			public void onProgress(int id, int value, int max) {}
			public void onStart(int id) {}
			public void onFailed(int id) {}
			public void onCancelled(int id) {}
		});
		waitFor(() -> done[0]);
		// With the backend stopped, every tile drawn below must come from the downloaded folder.
		backend.stop();

		PageView page = drawn(read(20001));
		assertEquals(1, page.page.position);
		for (Bitmap tile : page.tiles) {
			assertNotNull(tile);
		}
	}

	@Test
	public void aComicWithNoPagesOnTheServerOpensNoReader() throws Exception {
		ownComics();
		IssueVariation iv = ComicDBHelper.getIssueVariation(context, 10001);
		// Points the variation at an id that the server has no pages for, so no reader starts and
		// a toast is shown.
		iv.id = 10009;
		ReaderUtils.startReader(home, iv);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(context.getString(R.string.reader_cant_load_conic_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).peekNextStartedActivity());
	}
}
