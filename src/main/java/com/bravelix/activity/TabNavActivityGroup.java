package com.bravelix.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.bravelix.R;
import com.bravelix.activity.store.StoreBaseActivity;

import java.util.ArrayList;

/**
 * A group from which the pages in the tabs can be viewed and manipulated
 */
public class TabNavActivityGroup extends ActivityGroup {
	public static final String EXTRA_HOME_PAGE_ID = "extra_home_page_id";
	public static final String EXTRA_HOME_PAGE_CLASS = "extra_home_page_class";

	/**
	 * Navigation stack of decor views, each tagged with the id of its local activity. The last
	 * entry is the view on screen.
	 */
	private ArrayList<View> history = new ArrayList<View>();
	private Class<?> home_page_class;
	private String home_page_id;
	public GoogleAnalyticsTracker tracker;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		tracker = GoogleAnalyticsTracker.getInstance();
		
		Intent intent = getIntent();
		home_page_id = intent.getStringExtra(EXTRA_HOME_PAGE_ID);
		// Both home extras must be present: the class and id are reused by reset().
		home_page_class = (Class<?>) intent.getSerializableExtra(EXTRA_HOME_PAGE_CLASS);

		replaceView(home_page_id, false, new Intent(this, home_page_class));
	}

	/**
	 * Starts the activity identified by id and shows its view, or returns to
	 * that view from history when requested
	 */
	public void replaceView(String id, boolean fromHistory, Intent intent) {
		// If a page requests it,
		// we can retrieve an existing page from history
		if( fromHistory ) {
			for( View h_view : history )
				if( h_view.getTag().equals(id) ) {
					// Returns to the first entry tagged with id and discards everything above it.
					navigateTo( history.indexOf(h_view) );
					return;
				}				
		}
		
		Window w = getLocalActivityManager().startActivity(id, intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		View v = w.getDecorView(); 		
		// The tag is the key used later for page tracking, activity lookup and destruction.
		v.setTag(id);
		
		// Save the view in the history
		history.add(v);	
		// Set the root view to the new one
		setContentView(v);
	}
	
	protected void onDestroy() {
		this.getLocalActivityManager().dispatchDestroy(isFinishing());
		this.getLocalActivityManager().removeAllActivities();
		
		super.onDestroy();
	}

	protected void onPause ()  {
		this.getLocalActivityManager().dispatchPause(isFinishing());		
		
		super.onPause();
	}
	
	protected void onResume() {
		this.getLocalActivityManager().dispatchResume();		
		
		super.onResume();
	}
	
	protected void onStop ()  {
		this.getLocalActivityManager().dispatchStop();
		
		super.onStop();
	}
		
	/**
	 * Moves the navigation to an existing view
	 * @param idx the new tail of the navigation 
	 */
	private void navigateTo(int idx) {
		View n_view = history.get(idx);
		setContentView(n_view);
		
		// Pops and destroys entries above idx. For example, history A,B,C,D with idx 1 destroys D
		// and C, leaving A,B.
		while( history.size() > (idx + 1) )
			destroyView(history.remove( history.size() - 1 ));
	}

  @Override
  public void setContentView(View view) {
    try {
      // The view's tag is the page name. If tracking throws, the tracker is started instead, and
      // this page view goes unrecorded.
      tracker.trackPageView((String) view.getTag());
    } catch(Exception e) {
      Resources res = view.getContext().getResources();
      tracker.start(res.getString(R.string.analytics_key), 10, this);
      tracker.setDebug(res.getBoolean(R.bool.analytics_debug_mode));
      tracker.setDryRun(res.getBoolean(R.bool.analytics_debug_mode));
    }

    super.setContentView(view);

    // Store pages refresh their basket notification every time they are shown, including on back
    // navigation.
    Activity current_activity = this.getLocalActivityManager().getActivity((String) view.getTag());

    if(current_activity instanceof StoreBaseActivity) {
      ((StoreBaseActivity) current_activity).setupBasketNotification();
    }
  }

  /**
   * Replaces the current view with the new one and eliminates the old one from
   * memory (short-circuit back functionality)
   */
  public void replaceAndEraseView(String id, Intent intent) {
    // With empty history there is nothing to erase, and the new view just becomes the first entry.
    if( history.size() > 0 )
      destroyView(history.remove( history.size() - 1 ));

    replaceView( id, false, intent );
  }

	/**
	 * Goes back one level in hierarchy
	 */
	public void back() {
		// The root view is never destroyed here. At one entry, back asks the home group to close
		// instead.
		if(history.size() > 1) {
			destroyView(history.remove( history.size() - 1 ));
			setContentView(history.get(history.size() -1));
		} else {
			//Send close event to home group
			Intent intent = new Intent(this, BravelixHome.class);
			intent.setAction("com.bravelix.graphiclyhome.CLOSE");
			startActivity(intent);
		}
	}
	
	/**
	 * Destroys the identified view clearing up the memory
	 * @param view
	 */
	private void destroyView(View view) {
		getLocalActivityManager().destroyActivity((String)view.getTag(), true);
	    view.destroyDrawingCache();
	}
	
	/**
	 * Handles the back button behavior correctly
	 */
	public void onBackPressed ()
	{
		back();	
	}

	/**
	 * Removes all activities and starts the initial view again
	 */
	public void reset() {
		this.getLocalActivityManager().removeAllActivities();
		history.clear();
		replaceView( home_page_id, false, new Intent(this, home_page_class) );		
	}
	
	/**
	 * Drops every history entry except the current view
	 */
	public void clearHistory() {
		// Only treat the history if there is more than one item
		while( history.size() > 1)
			// Get rid of the oldest items
			destroyView( history.remove(0) );
	}	
}
