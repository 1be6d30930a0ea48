/*
 * Hosts the community tab's screens and stores itself in a static field, so feed rows and child
 * activities can switch views and go back through it. It also supplies an options menu with
 * support and logout entries.
 */
package com.bravelix.activity.community;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.bravelix.R;
import com.bravelix.activity.BravelixHome;
import com.bravelix.activity.TabNavActivityGroup;
import com.bravelix.utils.AppUtils;

public class CommunityActivityGroup extends TabNavActivityGroup {
	
	public static final String HOME_PAGE = "community_home";
	
	public static CommunityActivityGroup group;
	public static final String USER_INFO = "user_info";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so the static reference is already set for anything
		// started while the group is being created.
		group = this;
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.community_options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.optionsSupport: {
			AppUtils.gotoSupport(this);
			return true;
		}
		case R.id.optionsExit: {
			Intent intent = new Intent(this, BravelixHome.class);
			// Logout is requested by sending this action to the home activity, which is started
			// with it.
			intent.setAction("com.bravelix.graphiclyhome.LOGOUT");
			startActivity(intent);
			return true;
		}
		default: {
			return super.onOptionsItemSelected(item);
		}
		}
	}
	

}
