package com.bravelix.utils.analytics;

import android.content.Context;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class GoogleAnalyticsHelper {

	/**
	 * Guards the track calls. Before startTracker, or after stopTracker, they only log a warning
	 * and the hit is dropped.
	 */
	private static boolean tracker_initialized = false;
	
	/**
	 * Starts the tracker
	 * @param GAID The ID provided by Google
	 * @param context The context
	 * @param debug_mode Set this to true to log the tracker events to the LogCat
	 */
	public static void startTracker(String GAID, Context context, boolean debug_mode, int dispatchPeriod) {
		GoogleAnalyticsTracker tracker  = GoogleAnalyticsTracker.getInstance();
		tracker.start(GAID, dispatchPeriod, context);
		tracker.setDebug(debug_mode);
		// In debug mode dry run is on too, so hits are logged but not sent to Google Analytics.
		tracker.setDryRun(debug_mode);
		tracker_initialized = true;
	}
	public static void startTracker(String GAID, Context context, boolean debug_mode) {
		GoogleAnalyticsTracker tracker  = GoogleAnalyticsTracker.getInstance();
		// Same as the other overload, without passing a dispatch period.
		tracker.start(GAID, context);
		tracker.setDebug(debug_mode);
		tracker.setDryRun(debug_mode);
		tracker_initialized = true;
	}
	
	/**
	 * Stops the tracker
	 */
	public static void stopTracker() {
		// Stopping twice, or before any start, only logs a warning.
		if (!tracker_initialized) {
			Log.w("BravelixGA", "trying to stop tracker but tracker not initialized.");
		} else {
			GoogleAnalyticsTracker tracker  = GoogleAnalyticsTracker.getInstance();
			tracker.stop();
			tracker_initialized = false;
		}
	}
	
	/**
	 * Track a page view
	 * @param page_name
	 */
	public static void trackPageView(String page_name) {
		if (!tracker_initialized) {
			Log.w("BravelixGA", "trying to track event but tracker not initialized.");
		} else {
			GoogleAnalyticsTracker tracker  = GoogleAnalyticsTracker.getInstance();
			tracker.trackPageView(page_name);
		}
	}
	
	/**
	 * Track an event
	 * @param category The category for the event
	 * @param action The action
	 * @param label The label
	 * @param value The value
	 */
	public static void trackEvent(String category, String action, String label, int value) {
		if (!tracker_initialized) {
			Log.w("BravelixGA", "trying to track event but tracker not initialized.");
		} else {
			GoogleAnalyticsTracker tracker  = GoogleAnalyticsTracker.getInstance();
			tracker.trackEvent(category, action, label, value);
		}
	}
	
}
