package com.bravelix.reader;

import android.app.Activity;
import android.content.Intent;

import com.bravelix.model.comic.IssueVariation;
import com.bravelix.model.reader.AssetsDetails;
import com.bravelix.model.reader.Quality;

/**
 * Helper to launch the reader and enable communication between the core of the app and the bravelix-reader app.
 * 
 */
public class ReaderLauncher {

	/**
	 * Contains the listeners
	 * 
	 */
	public static class ListenersHolder {
		/**
		 * The listener of the reader events.
		 */
		public ReaderEventsListener readerEventsListener;

		/**
		 * The listener of the events from the page for reviews. If null it means that no review page is available
		 */
		public ReviewPageListener reviewPageListener;
	}

	/**
	 * Listeners holder
	 */
	public static ListenersHolder listenersHolder;

	/**
	 * Launches the reader.
	 * 
	 * @param parent_launcher
	 * @param issueVariation
	 * @param page_details
	 * @param quality
	 * @param tileMode
	 * @param panelByPanelEnabled
	 * @param bookmark
	 * @param reviewPageResId
	 *            - the resource id of the review page
	 * @param menuOptionsResId
	 *            - the resource id of the menu options (in drawer menu)
	 * @param browsePageId
	 *            - the id of the browse pages activity
	 * @param controlsHelpId
	 *            - the id of the controls help activity
	 * @param refreshTilesId
	 *            - the id of the refresh tiles activity
	 * @param reviewPageListener
	 *            - the listener of the review page. If null means no review page should be inflated in the reader
	 * @param readerEventsListener
	 *            - the listener of the events from the reader
	 */
	public static void launch(Activity parent_launcher, IssueVariation issueVariation, AssetsDetails page_details, Quality quality,
			boolean tileMode, boolean panelByPanelEnabled, int bookmark, int reviewPageResId, int menuOptionsResId, int browsePageId,
			int controlsHelpId, int refreshTilesId, ReviewPageListener reviewPageListener,
			ReaderEventsListener readerEventsListener) {
		// The listeners are not put in the Intent; they are handed over through this static field.
		// Each launch replaces the previous holder, so only the latest listeners are reachable.
		listenersHolder = new ListenersHolder();

		// A null reviewPageListener means no review page is inflated in the reader.
		listenersHolder.reviewPageListener = reviewPageListener;
		listenersHolder.readerEventsListener = readerEventsListener;

		// These extra keys are the names ComicReader reads, so renaming one on either side loses
		// that value. Object extras go through the Serializable or Parcelable putExtra overloads.
		Intent reader_intent = new Intent(parent_launcher, ComicReader.class);
		reader_intent.putExtra("extra_iv", issueVariation);
		reader_intent.putExtra("extra_comic_details", page_details);
		reader_intent.putExtra("extra_resolution", quality);
		reader_intent.putExtra("extra_tile_mode", tileMode);
		reader_intent.putExtra("extra_panelbypanel_mode", panelByPanelEnabled);
		reader_intent.putExtra("extra_bookmark", bookmark);
		reader_intent.putExtra("extra_review_page_res_id", reviewPageResId);
		reader_intent.putExtra("extra_menu_options_res_id", menuOptionsResId);
		reader_intent.putExtra("extra_browse_page_id", browsePageId);
		reader_intent.putExtra("extra_controls_help_id", controlsHelpId);
		reader_intent.putExtra("extra_refresh_tiles_id", refreshTilesId);
		parent_launcher.startActivity(reader_intent);
	}
}
