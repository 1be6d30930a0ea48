package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Analytics tracker (an analytics service that can't be had here), with
 * the members the app calls. It keeps the page views and events it is given and sends nothing.
 */
public class GoogleAnalyticsTracker {

	private static GoogleAnalyticsTracker instance;

	public final List<String> pageViews = new ArrayList<String>();
	/** Each event as "category/action/label/value". */
	public final List<String> events = new ArrayList<String>();
	public String accountId;

	public static synchronized GoogleAnalyticsTracker getInstance() {
		if (instance == null) {
			instance = new GoogleAnalyticsTracker();
		}
		return instance;
	}

	/**
	 * Unlike the SDK, which dispatches hits every dispatchPeriod seconds, this only keeps the
	 * account id.
	 */
	public void start(String accountId, int dispatchPeriod, Context context) {
		this.accountId = accountId;
	}

	public void start(String accountId, Context context) {
		this.accountId = accountId;
	}

	public void setDebug(boolean debug) {
	}

	public void setDryRun(boolean dryRun) {
	}

	public void stop() {
		accountId = null;
	}

	public void trackPageView(String page) {
		pageViews.add(page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		events.add(category + "/" + action + "/" + label + "/" + value);
	}
}
