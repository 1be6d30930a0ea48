/*
 * Runs the app once by hand. It starts the backend on the bravelix.port setting (0 when unset),
 * launches the package's launcher activity, and runs the main looper for five seconds so the
 * splash starts its next screen. It then builds that screen, lets replies settle, prints the
 * visible text of its view tree and stops the backend.
 */
package com.bravelix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

/**
 * The start (see the README): runs the backend replacement and the app from its launcher activity
 * in Robolectric, with the bravelix.server setting pointing at it, lets the splash pass and prints
 * the screen it lands on with its visible texts. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Backend backend = new Backend(Integer.getInteger("bravelix.port", 0));
		System.setProperty("bravelix.server", backend.url());
		System.out.println("backend at " + backend.url());
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.bravelix");
		Activity splash = launch(launch);
		// Five seconds of looper time lets the splash's delayed start run, so
		// getNextStartedActivity returns the intent it started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Activity screen = launch(shadowOf(splash).getNextStartedActivity());
		// Alternating idle and real sleeps, about two seconds in all, lets replies from other
		// threads post to the main looper and run.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		System.out.println("screen: " + screen.getClass().getName());
		print(screen.getWindow().getDecorView());
		backend.stop();
	}

	private static Activity launch(Intent intent) throws ClassNotFoundException {
		// The started intent names its target by class name, so the activity is built straight
		// from that class.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		System.out.println("starting " + type.getName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void print(View view) {
		// isShown is false when the view or any ancestor is hidden, so a hidden view's whole
		// subtree is skipped.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
