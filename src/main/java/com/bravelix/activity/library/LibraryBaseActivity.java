/*
 * Base for the library screens that sends Back and search to the shared
 * LibraryActivityGroup.group, so navigation stays inside the group.
 */
package com.bravelix.activity.library;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import com.bravelix.R;

public class LibraryBaseActivity extends Activity {

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

    	boolean consumed = false;
    	
    	// Back is handed to the group and consumed; every other key returns false.
    	if(keyCode == KeyEvent.KEYCODE_BACK) {
			LibraryActivityGroup.group.back();
			consumed = true;
    	}
    	
    	return consumed;
	}
	
	@Override
	public void setContentView(int layoutID) {
		super.setContentView(layoutID);
		
		// Only layouts that contain the header search button get the click handler.
		View search_btn = findViewById(R.id.lib_header_search_btn);
		if (search_btn != null) {
			search_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					LibraryActivityGroup.group.onSearchRequested();
				}
			});
		}
	}
	
	@Override
	public boolean onSearchRequested() {
		return LibraryActivityGroup.group.onSearchRequested();
	}

}
