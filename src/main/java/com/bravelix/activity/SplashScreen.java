package com.bravelix.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.bravelix.R;
import com.bravelix.activity.signin.SocialLogInScreen;
import com.bravelix.manager.UserManager;
import com.bravelix.service.helper.RestHelper;
import com.bravelix.utils.analytics.GoogleAnalyticsHelper;

/**
 * Shows the splash for DURATION ms, or until touched, and then opens the home screen or the
 * sign-in screen depending on the stored session.
 */
public class SplashScreen extends Activity {
	/**
	 * Delay in milliseconds, 5 seconds.
	 */
	private static final int DURATION = 5000;
	private boolean dismiss_active = true;
	private boolean dismiss_cancelled = false;
	private boolean activity_exited = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  setContentView(R.layout.splash_screen);

	  //Start analytics tracking
	  Resources res = getResources();
	  GoogleAnalyticsHelper.startTracker(res.getString(R.string.analytics_key), this, res.getBoolean(R.bool.analytics_debug_mode), 10);
	  
	  startDismissDelay();
	}

	public void onPause() {
		// Keeps the delayed dismiss from launching a screen after the user has left.
		activity_exited = true;
		super.onPause();
	}

	/*
	 * Dismiss the screen after a set time
	 */
	private void startDismissDelay() {
		Handler hand = new Handler();
		hand.postDelayed(new Runnable() {
	      public void run() {
	          // A touch clears dismiss_active, so the timer does nothing if a touch already
	          // dismissed the screen.
	          if(dismiss_active) dismiss();  
	      }
		}, DURATION);
	}
	
	/*
	 * Cancel the dismiss delay from touch event
	 * @see android.app.Activity#onTouchEvent(android.view.MotionEvent)
	 */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	if(ev.getAction() == MotionEvent.ACTION_DOWN) {
    		dismiss_active = false;
    		// Touch is an explicit request to continue: it overrides an earlier pause or
    		// search-key cancel.
    		activity_exited = false;
    		dismiss_cancelled = false;
    		dismiss();
    	}
    	
    	return true;
    }
	
	/*
	 * Handle keyDown events callback
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			activity_exited = true;
		} else if(keyCode == KeyEvent.KEYCODE_SEARCH) {
			// The search key stops the automatic dismiss. Only a touch dismisses after that.
			dismiss_cancelled = true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	private void dismiss() {
		if(!activity_exited && !dismiss_cancelled) {
			//Initialize service with environment
			RestHelper.setDevMode(getResources().getBoolean(R.bool.dev_mode));
			//Check if user has logged in
			UserManager user = UserManager.getInstance(this);
			
			if(user.hasStoredSession()) {
				//User has logged in go to home screen
				startActivity(new Intent(this, BravelixHome.class));
				user.syncLibrary();
			} else {
				//No stored session, go to the sign-in screen
				startActivity(new Intent(this, SocialLogInScreen.class));
			}
			
			// Finishing keeps back navigation from returning to the splash.
			finish();
		}
	}
}
