/*
 * Downloads an owned comic through the DownloadManager singleton and then deletes it, with Told
 * recording what the manager reports to its listener. The test signs a user in and syncs the
 * library so the issue is in the local database, and registers free space for the folder's parent.
 * It then starts the download, waits on Told.said, checks the tile files and the offline path, and
 * deletes.
 */
package com.bravelix.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.bravelix.BackendTestCase;
import com.bravelix.manager.UserManager;
import com.bravelix.model.comic.IssueVariation;
import com.bravelix.model.reader.Quality;
import com.bravelix.provider.ComicDBHelper;
import com.bravelix.reader.ReaderHelper;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

public class DownloadManagerTest extends BackendTestCase {

	/** Keeps what the manager tells, and does on completion what the library screens do. */
	class Told implements DownloadListener {
		final IssueVariation iv;
		final String path;
		/**
		 * Volatile so that a callback made on another thread is seen by waitFor's polling.
		 */
		volatile String said;

		Told(IssueVariation iv, String path) {
			this.iv = iv;
			this.path = path;
		}

		public void onCompleted(int id) {
			// Writes the offline path on completion as the library screens do; with a null path,
			// the delete's completion clears it.
			ComicDBHelper.updateOfflinePath(context, id, path);
			said = "completed";
		}

		public void onFailed(int id) { said = "failed"; }
		public void onStart(int id) {}
		public void onCancelled(int id) {}
		public void onProgress(int id, int value, int max) {}
	}

	@Test
	public void downloadAnOwnedComicThenDeleteIt() throws Exception {
		ReflectionHelpers.setStaticField(DownloadManager.class, "_instance", null);
		UserManager users = UserManager.getInstance(context);
		users.storeSession(backend.data.userByEmail("reader@example.com").id);
		users.syncLibrary();
		// The reader owns three comics, so three rows mean the sync has finished.
		waitFor(() -> ComicDBHelper.getNumberOfComics(context) == 3);
		IssueVariation iv = ComicDBHelper.getIssueVariation(context, 10001);
		File folder = ReaderHelper.getComicFolder(iv, context, false);
		// the device has room for the download
		ShadowStatFs.registerStats(folder.getParentFile(), 100000, 100000, 100000);

		// notifications are enabled (as the library screen does) while the download runs
		Told download = new Told(iv, folder.getAbsolutePath()) {
			public void onProgress(int id, int value, int max) {
				// Enables notifications mid-download, so the download must carry on and complete
				// with them on.
				DownloadManager.getInstance(context).enableNotifications(new Intent(), new Intent());
			}
		};
		DownloadManager.getInstance(context).downloadComic(iv, Quality.SMALL, download);
		waitFor(() -> download.said != null);
		assertEquals("completed", download.said);
		// 3 pages of 400 x 600 pixels: 2 columns and 3 rows of tiles each, and the details
		assertEquals(3 * 2 * 3 + 1, folder.list().length);
		assertTrue(ReaderHelper.isDownloaded(iv, context));
		assertEquals(folder.getAbsolutePath(), ComicDBHelper.getIssueVariation(context, 10001).offlinePath);
		assertEquals(3, ReaderHelper.getComicDetails(iv, context).pages.size());

		// The delete reports through the same onCompleted, with a null path to store.
		Told delete = new Told(iv, null);
		DownloadManager.getInstance(context).deleteComic(iv, delete);
		waitFor(() -> delete.said != null);
		assertEquals("completed", delete.said);
		assertFalse(folder.exists());
		assertNull(ComicDBHelper.getIssueVariation(context, 10001).offlinePath);
	}
}
