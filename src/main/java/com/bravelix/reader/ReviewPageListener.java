package com.bravelix.reader;

import android.app.Activity;
import android.view.View;

/**
 * Listens to all the events which the reader needs for sending a review. These need to be implemented because the review
 * page is inflated from the host app.
 * 
 */
public interface ReviewPageListener {

	/**
	 * Inflates the layout of the review page
	 * 
	 * @param parent
	 *             - the parent activity
	 * @return - the root view of the layout
	 */
	View onItializing(Activity parent);

	/**
	 * Usually this happens when the view has been attached to the window
	 * 
	 * @param parent
	 * @param rootView
	 */
	void onDisplayed(Activity parent, View rootView);

	/**
	 * This should release resources from the review page
	 */
	void onRemoved();
}
