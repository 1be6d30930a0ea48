package com.bravelix.reader;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Listens to the events of the reader, so the host app can keep its own state (bookmark, last read) up to date.
 * 
 */
public interface ReaderEventsListener {

	/**
	 * The reader is about to close
	 * 
	 * @param ivId
	 * @param pageIdx
	 *             - the index of the page shown, 0 for the first one
	 * @param totalPages
	 */
	void onReaderClosing(int ivId, int pageIdx, int totalPages);

	/**
	 * The reader has been closed
	 */
	void onReaderClosed();

	/**
	 * A page has been loaded in the reader
	 * 
	 * @param ivId
	 * @param pageIdx
	 *             - the index of the page, 0 for the first one (the same as the bookmark)
	 */
	void onPageLoaded(int ivId, int pageIdx);

	/**
	 * An item of the options menu was selected
	 * 
	 * @param activity
	 *             - the reader activity
	 * @param item
	 * @return - true if handled here; false leaves the item to the reader
	 */
	boolean onOptionsItemSelected(Activity activity, MenuItem item);
}
