/*
 * Checks that GoogleAnalyticsHelper drops page views and events until startTracker has run, and
 * forwards them to the shared GoogleAnalyticsTracker afterwards. The tracker records page views
 * and events in lists that the test reads back.
 */
package com.bravelix.utils.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleAnalyticsHelperTest {

	@Test
	public void tracksOnceStartedAndDropsBefore() {
		// The helper and the tracker instance are shared across tests, so the tracker is stopped
		// and its recorded lists cleared first.
		GoogleAnalyticsHelper.stopTracker();
		GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
		tracker.pageViews.clear();
		tracker.events.clear();

		GoogleAnalyticsHelper.trackPageView("/library");
		GoogleAnalyticsHelper.trackEvent("EndOfBook", "Next in series", "Night Harbor #1", 1);
		// Nothing tracked before startTracker reaches the tracker, not even later once it starts.
		assertTrue(tracker.pageViews.isEmpty());
		assertTrue(tracker.events.isEmpty());

		GoogleAnalyticsHelper.startTracker("UA-1", RuntimeEnvironment.getApplication(), false, 20);
		GoogleAnalyticsHelper.trackPageView("/store");
		GoogleAnalyticsHelper.trackEvent("EndOfBook", "Next in series", "Night Harbor #1", 1);
		assertEquals(Arrays.asList("/store"), tracker.pageViews);
		// The tracker records an event as its category, action, label and value joined with
		// slashes.
		assertEquals(Arrays.asList("EndOfBook/Next in series/Night Harbor #1/1"), tracker.events);
	}
}
