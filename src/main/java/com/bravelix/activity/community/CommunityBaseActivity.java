/*
 * Base for community screens that hands back presses and search requests to the enclosing
 * community group.
 */
package com.bravelix.activity.community;

import android.app.Activity;
import android.view.KeyEvent;

public class CommunityBaseActivity extends Activity {

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back moves within the group and is consumed; other keys return false, so they are left
		// unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			CommunityActivityGroup.group.back();
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean onSearchRequested() {
		return CommunityActivityGroup.group.onSearchRequested();
	}
}
