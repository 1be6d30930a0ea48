/*
 * Adds what screen tests need on top of BackendTestCase. Before each test the billing service
 * class is bound for the app. Helpers wait on the main looper for activities the app starts, or
 * open the home with a stored session. nextStarted peeks first, so it only consumes an intent once
 * one exists.
 */
package com.bravelix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.MarketBillingService;
import com.bravelix.activity.BravelixHome;
import com.bravelix.manager.UserManager;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Runs the app's screens against the backend replacement, with the market's billing stand-in bound. */
public abstract class AppTestCase extends BackendTestCase {

	@Before
	public void bindMarket() {
		Application app = (Application) context;
		// Robolectric.setupService creates and starts the service; its onBind result is the binder
		// the app receives when it binds that component.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MarketBillingService.class),
				Robolectric.setupService(MarketBillingService.class).onBind(null));
	}

	/** Waits for the app to start an activity and returns its intent. */
	protected Intent nextStarted() throws Exception {
		waitFor(() -> shadowOf((Application) context).peekNextStartedActivity() != null);
		return shadowOf((Application) context).getNextStartedActivity();
	}

	/** Opens the home as a signed-in user would see it. */
	protected ActivityController<BravelixHome> home(String email) throws Exception {
		// The session is stored before the activity is built, so the home starts out signed in as
		// that user.
		UserManager.getInstance(context).storeSession(backend.data.userByEmail(email).id);
		ActivityController<BravelixHome> home = Robolectric.buildActivity(BravelixHome.class).setup();
		waitFor(() -> true);
		return home;
	}
}
