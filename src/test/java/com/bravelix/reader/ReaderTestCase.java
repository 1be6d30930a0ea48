/*
 * Base for the reader tests. ownComics() syncs a fixture user's library and creates the home
 * activity that readers start from. startedReader() turns the intent that activity started last
 * into a running ComicReader. drawn() renders the PageView to an offscreen canvas so that it loads
 * its tiles. The touch helpers dispatch MotionEvents and move the main looper forward between
 * them, so delayed gesture work runs. ownComics() must come first, because it sets home.
 */
package com.bravelix.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bravelix.BackendTestCase;
import com.bravelix.manager.UserManager;
import com.bravelix.provider.ComicDBHelper;

import java.time.Duration;

import org.robolectric.Robolectric;

/** The library of a user, an activity to read from, and the screen's part: drawing the page and touching it. */
public abstract class ReaderTestCase extends BackendTestCase {

	/**
	 * Null until ownComics() runs.
	 */
	protected Activity home;

	/** Syncs the library of the user who owns 10001, 10002 and 20001 (three pages each, three panels a page). */
	protected void ownComics() throws Exception {
		UserManager users = UserManager.getInstance(context);
		users.storeSession(backend.data.userByEmail("reader@example.com").id);
		users.syncLibrary();
		// Three is the fixture user's comic count, so reaching it means the sync has filled the
		// table.
		waitFor(() -> ComicDBHelper.getNumberOfComics(context) == 3);
		home = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** The reader the home activity started last. */
	protected ComicReader startedReader() throws Exception {
		// Waits because starting the reader may be asynchronous; getNextStartedActivity consumes
		// the intent, so a later call waits for the next one.
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(ComicReader.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	protected static PageView pageView(ComicReader reader) {
		// The PageView is the first child of the first child of the content view, so a change to
		// the reader's layout breaks this lookup.
		return (PageView)((ViewGroup)((ViewGroup)reader.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	/** Draws the page as the screen does until all its tiles came, then once more as they show. */
	protected static PageView drawn(ComicReader reader) throws Exception {
		PageView page = pageView(reader);
		// The canvas matches the view's size. The first draw makes the page request its tiles, the
		// wait lasts until all numTotalTiles have arrived, and the second draw shows them.
		Canvas canvas = new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888));
		page.draw(canvas);
		waitFor(() -> page.tiles.size() == page.numTotalTiles);
		page.draw(canvas);
		idle(1000);
		return page;
	}

	protected static void idle(long ms) {
		// Advances the main looper's clock, running every task posted or delayed within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void touch(View v, int action, float x, float y) {
		// Down time and event time are the same; the 10 ms idle after each event gives the next
		// one a later timestamp.
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		idle(10);
	}

	protected static void tap(View v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
		// One second is long enough for a gesture detector's double-tap timeout to pass, so the
		// tap is handled as a single tap.
		idle(1000);
	}

	protected static void doubleTap(View v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
		// The 100 ms gap keeps the two taps close enough to count as a double tap.
		idle(100);
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
		idle(1000);
	}

	/** One finger from x0 to x1 across the middle of the view, quick enough to fling. */
	protected static void swipe(View v, float x0, float x1) {
		float y = v.getHeight() / 2f;
		touch(v, MotionEvent.ACTION_DOWN, x0, y);
		for (int i = 1; i <= 4; i++) {
			// Four equal steps; for a swipe from 300 to 20 the moves go to 230, 160, 90 and 20.
			touch(v, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y);
		}
		touch(v, MotionEvent.ACTION_UP, x1, y);
		idle(1000);
	}

	/** Two fingers moving apart from the middle of the view. */
	protected static void pinchOut(View v) {
		float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, cx - 20, cy);
		for (int spread = 20; spread <= 80; spread += 20) {
			// The first step puts down the second finger as pointer index 1, and later steps move
			// both fingers. The right finger spreads a tenth further: at spread 20 the fingers sit
			// at cx-20 and cx+22, and at 80 at cx-80 and cx+88, so their distance grows from 42 to
			// 168.
			int action = spread == 20 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
			MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
			props[1].id = 1;
			MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
			coords[0].x = cx - spread;
			coords[1].x = cx + spread + spread / 10;
			coords[0].y = coords[1].y = cy;
			v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
			idle(10);
		}
	}
}
