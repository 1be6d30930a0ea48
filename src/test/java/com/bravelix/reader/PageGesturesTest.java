/*
 * Launches ComicReader directly through ReaderLauncher with the comic details from ReaderHelper,
 * drives it with the gesture helpers of ReaderTestCase, and checks the PageView's fields. The
 * tests cover page swipes, moving panel by panel across page edges, double-tap and pinch zoom,
 * panning while zoomed, and the page's shape with tile mode off. The int after the two flags is
 * the starting page index: 0 opens position 1 and 1 opens position 2.
 */
package com.bravelix.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravelix.model.comic.IssueVariation;
import com.bravelix.model.reader.AssetsDetails;
import com.bravelix.model.reader.Quality;
import com.bravelix.provider.ComicDBHelper;

import org.junit.Test;

public class PageGesturesTest extends ReaderTestCase {

	@Test
	public void turnPagesGoPanelByPanelZoomAndPan() throws Exception {
		ownComics();
		IssueVariation iv = ComicDBHelper.getIssueVariation(context, 10001);
		ReaderLauncher.launch(home, iv, ReaderHelper.getComicDetails(iv, context), Quality.SMALL, true, true, 0, 0, 0, 0, 0, 0, null, null);
		ComicReader reader = startedReader();
		PageView page = drawn(reader);
		swipe(page, 300, 20);
		// A right-to-left swipe turns forward and a left-to-right swipe turns back.
		assertEquals(2, page.page.position);
		swipe(page, 20, 300);
		assertEquals(1, page.page.position);

		// a tap on the first panel zooms into it, taps on the right half go on, past the last to the next page's first
		tap(page, 160, 70);
		assertEquals(PageView.DISPLAY_PANEL_LEVEL, page.displayMode);
		assertEquals(0, page.currentPanel);
		tap(page, 300, 200);
		tap(page, 300, 200);
		assertEquals(2, page.currentPanel);
		// The third forward tap passes the last panel (index 2), so the view moves to the next
		// page. drawn() is called again so that page's tiles arrive before the checks.
		tap(page, 300, 200);
		drawn(reader);
		assertEquals(2, page.page.position);
		assertEquals(PageView.DISPLAY_PANEL_LEVEL, page.displayMode);
		assertEquals(0, page.currentPanel);
		// and on the left half back to the last panel of the page before
		tap(page, 20, 200);
		drawn(reader);
		assertEquals(1, page.page.position);
		assertEquals(2, page.currentPanel);

		// a double tap zooms out to the page, another zooms in, a pinch further; a drag pans
		doubleTap(page, 160, 200);
		assertEquals(PageView.DISPLAY_PAGE_LEVEL, page.displayMode);
		doubleTap(page, 160, 200);
		// The second double tap zooms back in, to a scale of 2.
		assertEquals(2f, page.pinchZoomScale, 0.01f);
		pinchOut(page);
		assertTrue(page.pinchZoomScale > 2.5f);
		float x = page.pinchZoomTranslateX;
		swipe(page, 200, 150);
		// While zoomed, a one-finger drag from 200 to 150 pans by -50 instead of turning the page,
		// so the position stays 1.
		assertEquals(x - 50, page.pinchZoomTranslateX, 1f);
		assertEquals(1, page.page.position);
	}

	@Test
	public void backFromAPanelSkipsAWholePagePanelToTheOneBefore() throws Exception {
		ownComics();
		IssueVariation iv = ComicDBHelper.getIssueVariation(context, 10001);
		AssetsDetails details = ReaderHelper.getComicDetails(iv, context);
		// the second panel of the second page covers the whole page
		details.pages.get(1).panels.get(1).posY = 0;
		details.pages.get(1).panels.get(1).height = details.pages.get(1).height;
		ReaderLauncher.launch(home, iv, details, Quality.SMALL, true, true, 1, 0, 0, 0, 0, 0, null, null);
		ComicReader reader = startedReader();
		PageView page = drawn(reader);
		// Zooms into panel 0 of the second page and taps forward twice to panel 2; one tap back
		// then lands on panel 0, skipping panel 1.
		tap(page, 160, 70);
		tap(page, 300, 200);
		tap(page, 300, 200);
		assertEquals(2, page.currentPanel);
		tap(page, 20, 200);
		assertEquals(2, page.page.position);
		assertEquals(0, page.currentPanel);
	}

	@Test
	public void withTileModeOffThePageKeepsItsShape() throws Exception {
		ownComics();
		IssueVariation iv = ComicDBHelper.getIssueVariation(context, 10001);
		ReaderLauncher.launch(home, iv, ReaderHelper.getComicDetails(iv, context), Quality.SMALL, false, true, 0, 0, 0, 0, 0, 0, null, null);
		PageView page = drawn(startedReader());
		// pages are 1200 x 1800 units
		assertEquals(1.5f, page.onScreenHeight / (float)page.onScreenWidth, 0.01f);
	}
}
