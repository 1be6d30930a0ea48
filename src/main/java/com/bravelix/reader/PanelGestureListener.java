package com.bravelix.reader;

import android.view.MotionEvent;

/**
 * The gestures of the panel level: a tap on the left or right half goes to the previous or next panel, so does a
 * horizontal fling, a double tap zooms out to the page and two fingers pinch the zoom (which leaves the panel level).
 */
public class PanelGestureListener extends PageGestureListener {

	public PanelGestureListener(PageView pageView) {
		super(pageView);
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		pageView.navigateOnPanel(e.getX());
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		pageView.zoomOut(true);
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (e2.getPointerCount() >= 2) {
			pinch(e2);
		}
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (Math.abs(velocityX) < Math.abs(velocityY)) {
			return false;
		}
		if (velocityX < 0) {
			pageView.nextPanel(false);
		}else {
			pageView.previousPanel(false);
		}
		return true;
	}
}
