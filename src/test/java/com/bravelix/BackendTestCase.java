/*
 * Every test starts its own Backend, points the app at it through the bravelix.server system
 * property, and resets the UserManager singleton so no user carries over. After the test it waits
 * for app threads to finish before stopping the server. waitFor drives the main looper while
 * polling, so code under test that posts to that looper keeps making progress. Answer turns a
 * command's callbacks into a value a test can wait for.
 */
package com.bravelix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.bravelix.manager.UserManager;
import com.bravelix.service.helper.ServiceResponseListener;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import backend.Backend;

/** Runs each test against a fresh backend replacement, with the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestCase {

	protected Backend backend;
	protected Context context;

	@Before
	public void startBackend() throws Exception {
		backend = Backend.start();
		System.setProperty("bravelix.server", backend.url());
		// Clearing the static field makes the next getInstance build a new manager for this test's
		// backend and context.
		ReflectionHelpers.setStaticField(UserManager.class, "instance", null);
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopBackend() throws InterruptedException {
		// a command or sync a test leaves running would write into the next test's library
		long end = System.currentTimeMillis() + 10000;
		// Waits at most ten seconds; if app threads are still busy after that, the backend is
		// stopped anyway.
		while (appWorkRunning() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		System.clearProperty("bravelix.server");
		backend.stop();
	}

	private static boolean appWorkRunning() {
		// A thread counts as app work while any frame on its stack belongs to the service,
		// provider or manager packages. The thread running this check is excluded.
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getValue()) {
				String name = frame.getClassName();
				if (thread.getKey() != Thread.currentThread() && (name.startsWith("com.bravelix.service.")
						|| name.startsWith("com.bravelix.provider.") || name.startsWith("com.bravelix.manager."))) {
					return true;
				}
			}
		}
		return false;
	}

	/** Runs the main looper until the condition holds, failing after ten seconds. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			// The condition is checked before any idling, so a condition that already holds
			// returns at once without running the looper.
			assertTrue("timed out", System.currentTimeMillis() < end);
			// idle runs the tasks queued on the main looper; the sleep between rounds gives worker
			// threads time to post more.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** A listener that keeps what a command answers. */
	public static class Answer extends ServiceResponseListener {
		/**
		 * The first callback releases the latch; a later callback still overwrites the fields.
		 */
		private final CountDownLatch done = new CountDownLatch(1);
		public Object result;
		public boolean fault;

		@Override
		public void onResult(Object result) {
			this.result = result;
			done.countDown();
		}

		@Override
		public void onFault() {
			fault = true;
			done.countDown();
		}

		@Override
		public void onAborted() {
			// An abort is treated like a fault: fault is set and result stays null.
			fault = true;
			done.countDown();
		}

		/** Waits for the answer, running the main looper meanwhile, and returns the result. */
		@SuppressWarnings("unchecked")
		public <T> T get() throws InterruptedException {
			// Fails the test after ten seconds if no callback came. The cast to T is unchecked, so
			// a wrong type shows up as a ClassCastException at the caller.
			waitFor(() -> done.getCount() == 0);
			return (T) result;
		}

	}
}
