/*
 * Hosts the library screens as a tab navigation group whose screens are named by the string keys
 * below. On creation it stores itself in the static group field, and child screens use that field
 * for navigation, Back and search. The group also owns the options menu (settings, exit, support),
 * builds the spinner dialog shown while the library syncs, and tags every search it starts with
 * the library section.
 */
package com.bravelix.activity.library;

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

public class LibraryActivityGroup extends TabNavActivityGroup {
	
	/**
	 * Keys identifying the different library screens
	 */
	public static final String HOME_PAGE = "collection_home";
	public static final String DOWNLOADED_COMICS = "collection_downloaded";
	public static final String TITLES = "collection_titles";
	public static final String PUBLISHERS = "collection_publishers";
	public static final String ALL_COMICS = "collection_all_comics";
	public static final String COMIC_INFO = "comic_info";
	public static final String TITLES_BY_PUBLISHER = "collection_titles_by_publisher";
	public static final String ISSUES_BY_TITLE = "collection_issues_by_title";
	public static final String SETTINGS = "settings";
	
	/**
	 * Holds the most recently created group and is never cleared here; child screens assume it is
	 * set before they run.
	 */
	public static LibraryActivityGroup group;
	
	/**
	 * Id for showDialog; onCreateDialog builds the syncing spinner for it.
	 */
	public static final int SYNCING_IN_PROGRESS_DIALOG_ID = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the field is already set while the parent's creation
		// runs.
		group = this;
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.collection_options, menu);
		return true;
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    
	    case R.id.optionsSettings:
	    	Intent i = new Intent(this, SettingsScreen.class);
	    	// Settings is the one screen here opened with true as the second argument; the screens
	    	// in this package pass false.
	    	this.replaceView(SETTINGS, true, i);
	    	return true;
	    
        case R.id.optionsExit:
    		Intent intent = new Intent(this, BravelixHome.class);
    		// Exit asks the home activity to log out through this action rather than finishing the
    		// group.
    		intent.setAction("com.bravelix.graphiclyhome.LOGOUT");
    		this.startActivity(intent);
            return true;
            
        case R.id.optionsSupport:
        	AppUtils.gotoSupport(this);
        	return true;

	    default:
	        // Unhandled items fall through to the parent, which decides the return value.
	        return super.onOptionsItemSelected(item);
	    }
	}
    
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		case SYNCING_IN_PROGRESS_DIALOG_ID:
			ProgressDialog progress_dialog = new ProgressDialog(this);
			progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress_dialog.setMessage(this.getString(R.string.lib_syncing));
			// Cancelable, so the user can dismiss the spinner with Back.
			progress_dialog.setCancelable(true);
			dialog = progress_dialog;
			break;

		default:
			// Ids other than the syncing one are left to the parent.
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
    
	@Override
	public void startSearch(String initialQuery, boolean selectInitialQuery,
			Bundle appSearchData, boolean globalSearch) {

		// The caller's appSearchData is discarded; the search always carries only section =
		// "section_library".
		Bundle appData = new Bundle();
		appData.putString("section", "section_library");
		super.startSearch(initialQuery, selectInitialQuery, appData, globalSearch);
	}
}
