/*
 * Base class for the store screens, routing their back and search actions to the shared
 * StoreActivityGroup. When a screen sets its layout, it wires the optional header search and
 * basket buttons and refreshes the basket count badge. Any of these views may be absent from a
 * layout.
 */
package com.bravelix.activity.store;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.bravelix.R;
import com.bravelix.utils.StoreUtils;

/**
 * Handles common behavior between store screens: back key and search key handling, header setup and
 * the basket notification.
 */
public class StoreBaseActivity extends Activity {

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the group's own back handling instead of finishing this activity. Every
		// other key returns false without calling the superclass, so it is reported as not handled
		// here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			StoreActivityGroup.group.back();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean onSearchRequested() {
		return StoreActivityGroup.group.onSearchRequested();
	}

	@Override
	public void setContentView(int layoutResID) {

		super.setContentView(layoutResID);
		
		// findViewById returns null when the layout has no search button, and the caught
		// NullPointerException lets such layouts load without it.
		try {
			findViewById(R.id.store_header_search_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						StoreActivityGroup.group.onSearchRequested();
					}
				});
		} catch (NullPointerException e) {}
		
		try {
			findViewById(R.id.store_header_basket_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showBasket();
					}
				});
		} catch (NullPointerException e) {}
		// This runs after the layout is set, so the badge reflects the current basket size.
		setupBasketNotification();


	}

	/**
	 * Public so screens can refresh the badge after the basket changes. A count of 2 shows "2",
	 * and a count of 0 hides the badge. Layouts without the badge view are skipped through the
	 * caught exception.
	 */
	public void setupBasketNotification() {
		try {
			TextView notification = (TextView) findViewById(R.id.store_basket_noti);
			int count = StoreUtils.getBasketSize(getApplicationContext());
			String notificationValue = ""+count;
			notification.setText(notificationValue);
			if (count > 0 ) {
				notification.setVisibility(View.VISIBLE);
			} else {
				notification.setVisibility(View.GONE);
			}
		} catch (NullPointerException e) {}
	}


	private void showBasket(){
		Intent cart = new Intent(getApplicationContext(), CartScreen.class);

		StoreActivityGroup.group.replaceView(StoreActivityGroup.BASKET, false, cart);
	}

}
