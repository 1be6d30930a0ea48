/*
 * Hosts the store's screens inside one tab group and holds the view ids that store screens pass to
 * replaceView when they swap screens. The group publishes itself through a static field so that
 * child screens can reach it. It builds the store's options menu, with exit, cart and support
 * entries, and keeps the cart entry's item count current. It also creates the cancellable spinner
 * dialog that StoreHomeScreen shows on the group while it fetches a comic.
 */
package com.bravelix.activity.store;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.bravelix.R;
import com.bravelix.activity.BravelixHome;
import com.bravelix.activity.TabNavActivityGroup;
import com.bravelix.utils.AppUtils;
import com.bravelix.utils.StoreUtils;

public class StoreActivityGroup extends TabNavActivityGroup {
	public final static String HOME_PAGE = "store_home";
	public final static String TITLES = "store_titles";
	public final static String PUBLISHERS = "store_publishers";
	public final static String FREE_COMICS = "store_free_comics";
	public final static String TITLES_BY_PUBLISHER = "store_titles_by_publisher";
	public final static String ISSUES_BY_TITLE = "store_issues_by_title";
	public final static String COMIC_INFO = "comic_info";
	public final static String BASKET = "store_basket";
	public final static String PAYMENT_STEP1 = "store_payment_step_1";
	public final static String PAYMENT_STEP2 = "store_payment_step_2";

	/**
	 * StoreHomeScreen shows and removes this dialog on the group while it fetches a comic.
	 */
	public static final int COMIC_LOADING_DIALOG_ID = 2;

	/**
	 * Holds the most recently created group, and store screens reach the group through this field;
	 * it stays null until onCreate runs.
	 */
	public static StoreActivityGroup group;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This is assigned before super.onCreate, so any code that reads StoreActivityGroup.group
		// during the superclass's setup finds this instance.
		group = this;



		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.store_options, menu);

		// The count drives the plural in the title: 1 gives "View Cart (1 item)", while 0 or 3
		// give "View Cart (0 items)" and "View Cart (3 items)".
		int size = StoreUtils.getBasketSize(getApplicationContext());

		MenuItem basketItem = menu.findItem(R.id.optionsSeeCart);
		basketItem.setTitle("View Cart ("+ size + " item" + (size == 1 ? ")":"s)"));



		return true;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu)
	{
	    // The title is rebuilt each time the menu opens, because the basket can change after
	    // onCreateOptionsMenu built it.
	    int size = StoreUtils.getBasketSize(getApplicationContext());

		MenuItem basketItem = menu.findItem(R.id.optionsSeeCart);
		basketItem.setTitle("View Cart ("+ size + " item" + (size == 1 ? ")":"s)"));


	    return super.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent newIntent;

		switch (item.getItemId()) {
		case R.id.optionsExit:
			newIntent =	new Intent(this, BravelixHome.class);
			// BravelixHome tells a logout apart from a normal launch by this action string.
			newIntent.setAction("com.bravelix.graphiclyhome.LOGOUT");
			startActivity(newIntent);
			return true;

		case R.id.optionsSeeCart:
			newIntent = new Intent(this, CartScreen.class);
			// The cart opens inside this group, so the tab stays in place.
			replaceView(BASKET, false, newIntent);
			return true;

		case R.id.optionsSupport:
			AppUtils.gotoSupport(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}



	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case COMIC_LOADING_DIALOG_ID:
			ProgressDialog c_dialog = new ProgressDialog(this);
			c_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			c_dialog.setMessage("Loading...");
			// Because the dialog is cancelable, the user can dismiss it while the fetch still
			// runs.
			c_dialog.setCancelable(true);
			dialog = c_dialog;
			break;
		default:
			// Unknown ids go to the superclass, which may return null.
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}


}
