/*
 * Shows an activity stream screen with two tabs: friends' grouped activities and public ones. Each
 * tab has its own ListView, and tapping the list's footer loads the next page. On create, a
 * command looks up the user's friends. Its result stores the ids and count in the shared
 * UserManager singleton and then picks the tab: with zero friends it switches to ALL, otherwise it
 * builds the friends list and requests page 1. Each stream keeps its own paging fields. The
 * spinner and footer text, set by the progress observers, double as the guard against a second
 * request.
 */
package com.bravelix.activity.community;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.bravelix.R;
import com.bravelix.manager.UserManager;
import com.bravelix.model.community.ActivityGrouped;
import com.bravelix.model.community.Friend;
import com.bravelix.service.command.activity.FindFriendStreamGroupedCommand;
import com.bravelix.service.command.activity.FindPublicStreamGroupedCommand;
import com.bravelix.service.command.user.FindUsersFriendsCommand;
import com.bravelix.service.helper.ServiceResponseListener;

import java.util.ArrayList;
import java.util.Date;

public class StreamGroupedScreen extends CommunityBaseActivity {

	/**
	 * Replaced by a fresh listener in onResume when the lookup was aborted before it reported.
	 */
	private FindUsersFriendsListener loadFriendsListener;
	/**
	 * Set once the lookup has reported, with friends or with a fault, so onResume never repeats a
	 * finished lookup.
	 */
	private boolean friendsReceived;
	
	/**
	 * Tab tags; the tab change listener and onFriendsReceived select and compare tabs by these
	 * strings.
	 */
	private static final String FRIENDS = "friends_tab";
	private static final String ALL = "all_tab";
	
	private LoadFriendsActivitiesCommandListener friends_load_listener;
	/**
	 * Friends paging starts at page 1 and goes up by one per Load More. A page shorter than the
	 * page size records the last page index: if page 3 returns 4 of 10 items, friends_lastPageIdx
	 * becomes 3.
	 */
	private int friends_pageSize = 10;
	private int friends_pageIdx = 1;
	private int friends_lastPageIdx = 0;
	/**
	 * Set by loadFriendsFeed; while it is null, a Load More tap restarts from page 1 instead of
	 * fetching the next page.
	 */
	private Date friends_currentDate;
	private ActivityGroupedAdapter friends_adapter;
	/**
	 * Created at field initialization because the listener built in onCreate takes it in its
	 * constructor.
	 */
	private FriendsStreamProgressObserver friends_load_progress = new FriendsStreamProgressObserver();
	
	private PublicStreamProgressObserver public_load_progress = new PublicStreamProgressObserver();
	private LoadPublicActivitiesCommandListener public_load_listener;
	/**
	 * Public counterparts of the friends paging fields, kept by the same rules.
	 */
	private int public_pageSize = 10;
	private int public_pageIdx = 1;
	private int public_lastPageIdx = 0;
	private Date public_currentDate;
	/**
	 * Null until the tab change listener first leaves the FRIENDS tab; that null check is how it
	 * builds the public list only once.
	 */
	private ActivityGroupedAdapter public_adapter;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.community_home);
        TextView txt = (TextView) findViewById(R.id.header_title);
        txt.setText("Activity Stream");
        
        // Listeners must exist before any command runs, since loadFriends and the lifecycle
        // callbacks use them.
        loadFriendsListener = new FindUsersFriendsListener();
        friends_load_listener = new LoadFriendsActivitiesCommandListener(friends_load_progress);
        public_load_listener = new LoadPublicActivitiesCommandListener(public_load_progress);
        
        TabHost tabhost = (TabHost)findViewById(android.R.id.tabhost);
        
        // A TabHost found by id rather than through a TabActivity needs setup() before tabs can be
        // added.
        tabhost.setup();     

        /* Create tabs */
        { // add [My Friends] tab
        	TabHost.TabSpec spec = tabhost.newTabSpec(FRIENDS);
        	View tabIndicator = createTabView(tabhost.getContext(), "MY FRIENDS");
	        spec.setIndicator(tabIndicator).setContent(R.id.friendStreamList);
	        tabhost.addTab(spec);
        }
        
        { // add [All] tab
        	TabHost.TabSpec spec = tabhost.newTabSpec(ALL);
	        View tabIndicator = createTabView(tabhost.getContext(), "ALL");
	        spec.setIndicator(tabIndicator).setContent(R.id.publicStreamList);
	        tabhost.addTab(spec);
        }
        // Tabs end

        findViewById(R.id.loadingSpinner).setVisibility(View.VISIBLE);

        // Runs asynchronously; the answer reaches FindUsersFriendsListener, which decides the
        // starting tab.
        loadFriends();
        
    final TextView noFriendsMsg = (TextView) findViewById(R.id.noFriendsMsg);
    // The FRIENDS branch only ever shows the message, and only when the stored count is 0; any
    // other tab hides it and builds the public list on its first visit.
    tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				if (tabId.equals( FRIENDS ) ) {
					if (UserManager.getInstance( getApplicationContext() ).numOfFriends == 0)
						noFriendsMsg.setVisibility(View.VISIBLE);
				} else {
					noFriendsMsg.setVisibility(View.INVISIBLE);					
					if (public_adapter == null)
						constructPublicAdapter();
				}
			}
    	
    });       
    }
    
    protected void onDestroy() {
        super.onDestroy();
        loadFriendsListener.abortRequest();
        friends_load_listener.abortRequest();
        public_load_listener.abortRequest();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // onResume reads the friends listener's aborted flag to decide whether the lookup must be
        // started again.
        loadFriendsListener.abortRequest();
        friends_load_listener.abortRequest();
        public_load_listener.abortRequest();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A friends lookup that onPause aborted is started again, with a listener not marked aborted.
        if (loadFriendsListener.aborted && !friendsReceived) {
            loadFriendsListener = new FindUsersFriendsListener();
            loadFriends();
        }
    }

    /**
     * Uses whatever listener is in loadFriendsListener, so onResume replaces it before calling
     * this.
     */
    public void loadFriends() {
    	
        new FindUsersFriendsCommand(UserManager.getInstance(getApplicationContext()).getUserId(),
        		loadFriendsListener ).execute();
    }
    
    private class FindUsersFriendsListener extends ServiceResponseListener {

		@Override
		public void onResult(Object result) {
			// The shared id list is cleared first, so a repeated lookup replaces the ids rather
			// than appending; an empty array leaves it empty and reports a count of 0.
			Friend[] response = (Friend[]) result;
			ArrayList<Integer> friendsIds = UserManager.getInstance(getApplicationContext()).friendsIds;
			friendsIds.clear();
			for (Friend fr : response) {
				friendsIds.add(fr.userId);
			}
			onFriendsReceived( response.length );
		}

		@Override
		public void onAborted() {
			// Aborted when the screen pauses: the friends are still unknown, and onResume looks them
			// up again.
		}

		@Override
		public void onFault() {
			// A fault counts as zero friends, so the screen falls back to the ALL tab.
			onFriendsReceived(0);				
		}

    }

    /**
     * The count and flag are written on the calling thread; view changes are posted to the UI
     * thread. With count 0, the ALL tab is selected, which fires the tab change listener and
     * builds the public list; with count 5, the friends list is built and page 1 requested.
     */
    private void onFriendsReceived(final int count) {
		UserManager.getInstance(getApplicationContext()).numOfFriends = count;
		friendsReceived = true;
        final TabHost tabhost = (TabHost)findViewById(android.R.id.tabhost);
        final TextView noFriendsMsg = (TextView) findViewById(R.id.noFriendsMsg);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.loadingSpinner).setVisibility(View.INVISIBLE);
		    	if( count== 0) {
		    		tabhost.setCurrentTabByTag(ALL);		    		
		    		noFriendsMsg.setVisibility(View.INVISIBLE);
		    	} else {
		    		constructFriendAdapter();
			    	noFriendsMsg.setVisibility(View.INVISIBLE);
		    	}
			}
		});
    }
    
    private static View createTabView(final Context context, final String text) {
        // With a null parent, the root's layout params are not applied to the returned view.
        View view = LayoutInflater.from(context).inflate(R.layout.stream_tabs, null);
        TextView tv = (TextView) view.findViewById(R.id.streamtabtext);
        tv.setText(text);
        return view;
    }

	/**
	 * The load methods read back the footer text and the shared spinner to tell whether a request
	 * is out, so the text must match "Loading..." exactly.
	 */
	private class FriendsStreamProgressObserver implements AdapterProgressObserver {

		@Override
		public void inProgress(boolean value) {
			final ListView friendStreamList = (ListView)findViewById(R.id.friendStreamList);
			if (value) {
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						((TextView)friendStreamList.findViewById(R.id.loadMoreTxt)).setText("Loading...");
						findViewById(R.id.loadingSpinner).setVisibility(View.VISIBLE);
					}
				});
			} else {
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						((TextView)friendStreamList.findViewById(R.id.loadMoreTxt)).setText("Load More");
						findViewById(R.id.loadingSpinner).setVisibility(View.INVISIBLE);
					}
				});
			}
		}
		
	}
	
	/**
	 * The footer is added before setAdapter, so the ListView wraps the adapter in the
	 * HeaderViewListAdapter that loadFriendsFeed casts back to an ArrayAdapter.
	 */
	private void constructFriendAdapter() {
		
        friends_adapter = new ActivityGroupedAdapter(this, new ArrayList<ActivityGrouped>());
        // Each add() then refreshes the list at once.
        friends_adapter.setNotifyOnChange(true);
        ListView friendStreamList = (ListView) findViewById(R.id.friendStreamList);
        friendStreamList.setVisibility(View.VISIBLE);
        friendStreamList.setFooterDividersEnabled(true);
        
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View footer = inflater.inflate(R.layout.activity_load_more, null);        
        friendStreamList.addFooterView(footer, null, true);        
        
        friendStreamList.setAdapter(friends_adapter);

        loadFriendsFeed(friends_adapter, footer);

		View.OnClickListener loadFriendsFeedListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadMoreFriendsFeed(friends_adapter, v);
			}
		};
		
        footer.setOnClickListener(loadFriendsFeedListener);
	}
	
	/**
	 * Restarts the friends stream by clearing the rows, resetting to page 1 and stamping the date.
	 * The guard needs both checks, because the spinner is also shown during the friends lookup,
	 * when no page request is out.
	 */
	private void loadFriendsFeed(Adapter adapter, View footer) {
		ListView friendStreamList = (ListView)findViewById(R.id.friendStreamList);
		if (findViewById(R.id.loadingSpinner).getVisibility() == View.VISIBLE &&
				((TextView)friendStreamList.findViewById(R.id.loadMoreTxt)).getText().equals("Loading...")) {
			return;
		}
		
        // The adapter and footer parameters go unused here; the rows are cleared through the
        // list's wrapped adapter, which is friends_adapter.
        ArrayAdapter<ActivityGrouped> wrappedAdapter = (ArrayAdapter<ActivityGrouped>) ((HeaderViewListAdapter)friendStreamList.getAdapter()).getWrappedAdapter();
		
		wrappedAdapter.clear();
		friends_pageIdx = 1;
		friends_currentDate = new Date();
		friends_load_progress.inProgress(true);
        new FindFriendStreamGroupedCommand(UserManager.getInstance(getApplicationContext()).getUserId(),
        		friends_pageSize, friends_pageIdx, friends_load_listener ).execute();
	}

	/**
	 * Fetches the next page; the pre-increment means that from page 1 the request asks for page 2.
	 */
	private void loadMoreFriendsFeed(Adapter adapter, View footer) {
		ListView friendStreamList = (ListView)findViewById(R.id.friendStreamList);
		if (findViewById(R.id.loadingSpinner).getVisibility() == View.VISIBLE &&
				((TextView)friendStreamList.findViewById(R.id.loadMoreTxt)).getText().equals("Loading...")) {
			return;
		}
		
		if (friends_currentDate == null) {
			loadFriendsFeed(adapter, footer);
		} else {
			friends_load_progress.inProgress(true);
	        new FindFriendStreamGroupedCommand(UserManager.getInstance(getApplicationContext()).getUserId(),
	        		friends_pageSize, ++friends_pageIdx, friends_load_listener ).execute();
		}
	}
	
	private class LoadFriendsActivitiesCommandListener extends ServiceResponseListener {

		private final AdapterProgressObserver progressObserver;
		
		public LoadFriendsActivitiesCommandListener( AdapterProgressObserver progressObserver ) {
			this.progressObserver = progressObserver;
		}

		@Override
		public void onResult(Object result) {
			// A null result counts as no further items: the current index is recorded as the last
			// page and the list is left unchanged.
			if (result == null) {
				friends_lastPageIdx = friends_pageIdx;
				progressObserver.inProgress(false);
			} else {
				final ArrayList<ActivityGrouped> activities = (ArrayList<ActivityGrouped>) result;
				// Rows are added on the UI thread, while the page-size check and the progress
				// reset run at once on the calling thread, so "Load More" may show before the rows
				// are posted.
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						for (ActivityGrouped activity : activities) {
							friends_adapter.add(activity);
						}
					}
				});
				// With a page size of 10, if page 2 returns 7 items, friends_lastPageIdx becomes
				// 2.
				if (activities.size() < friends_pageSize) {
					friends_lastPageIdx = friends_pageIdx;
				}
				progressObserver.inProgress(false);
			}
		}
			
		@Override
		public void onAborted() {
			// The page index steps back, so the next Load More asks for the page that failed again.
			friends_pageIdx--;
			progressObserver.inProgress(false);
		}
		
		@Override
		public void onFault() {
			// Steps back the same way as onAborted, so a retry asks for the same page.
			friends_pageIdx--;
			progressObserver.inProgress(false);
		}
	}
	
	/**
	 * Works like constructFriendAdapter, but leaves the list's visibility as it is, and the footer
	 * click passes only the adapter.
	 */
	private void constructPublicAdapter() {
        public_adapter = new ActivityGroupedAdapter(this, new ArrayList<ActivityGrouped>());
        public_adapter.setNotifyOnChange(true);
        ListView publicStreamList = (ListView) findViewById(R.id.publicStreamList);
        publicStreamList.setFooterDividersEnabled(true);
        
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View footer = inflater.inflate(R.layout.activity_load_more, null);        
        publicStreamList.addFooterView(footer, null, true);        
        
		publicStreamList.setAdapter(public_adapter);
        loadPublicFeed(public_adapter);

		View.OnClickListener loadPublicFeedListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadMorePublicFeed(public_adapter);
			}
		};
        footer.setOnClickListener(loadPublicFeedListener);        
	}
	
	/**
	 * Restarts the public stream with the same guard and steps as loadFriendsFeed.
	 */
	private void loadPublicFeed(Adapter adapter) {
		ListView publicStreamList = (ListView) findViewById(R.id.publicStreamList);
		if (findViewById(R.id.loadingSpinner).getVisibility() == View.VISIBLE &&
				((TextView)publicStreamList.findViewById(R.id.loadMoreTxt)).getText().equals("Loading...")) {
			return;
		}
		
        ArrayAdapter<ActivityGrouped> wrappedAdapter = (ArrayAdapter<ActivityGrouped>) ((HeaderViewListAdapter)publicStreamList.getAdapter()).getWrappedAdapter();
		wrappedAdapter.clear();
		
		public_pageIdx = 1;
		public_currentDate = new Date();
		public_load_progress.inProgress(true);
        new FindPublicStreamGroupedCommand(UserManager.getInstance(getApplicationContext()).getUserId(),
        		public_pageSize, public_pageIdx, public_load_listener ).execute();
	}

	/**
	 * The pre-increment means that from page 1 the request asks for page 2; a null date restarts
	 * from page 1.
	 */
	private void loadMorePublicFeed(Adapter adapter) {
		ListView publicStreamList = (ListView) findViewById(R.id.publicStreamList);
		if (findViewById(R.id.loadingSpinner).getVisibility() == View.VISIBLE &&
				((TextView)publicStreamList.findViewById(R.id.loadMoreTxt)).getText().equals("Loading...")) {
			return;
		}
		
		if (public_currentDate == null) {
			loadPublicFeed(adapter);
		} else {
			public_load_progress.inProgress(true);
	        new FindPublicStreamGroupedCommand(UserManager.getInstance(getApplicationContext()).getUserId(),
	        		public_pageSize, ++public_pageIdx, public_load_listener ).execute();
		}
	}
	
	private class LoadPublicActivitiesCommandListener extends ServiceResponseListener {

		private final AdapterProgressObserver progressObserver;
		
		public LoadPublicActivitiesCommandListener( AdapterProgressObserver progressObserver ) {
			this.progressObserver = progressObserver;
		}

		@Override
		public void onResult(Object result) {
			// A null result records the current page as the last one and adds nothing.
			if (result == null) {
				public_lastPageIdx = public_pageIdx;
				progressObserver.inProgress(false);
			} else {
				final ArrayList<ActivityGrouped> activities = (ArrayList<ActivityGrouped>) result;
				// Rows are queued to the UI thread; the size check and the progress reset below do
				// not wait for them.
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						for (ActivityGrouped activity : activities) {
							public_adapter.add(activity);
						}
					}
				});
				// With a page size of 10, if page 4 returns 3 items, public_lastPageIdx becomes 4.
				if (activities.size() < public_pageSize) {
					public_lastPageIdx = public_pageIdx;
				}
				progressObserver.inProgress(false);
			}
		}
			
		@Override
		public void onAborted() {
			// The page index steps back, so the next Load More asks for the page that failed again.
			public_pageIdx--;
			progressObserver.inProgress(false);
		}
		
		@Override
		public void onFault() {
			// Same step back as onAborted, so the failed page is requested again.
			public_pageIdx--;
			progressObserver.inProgress(false);
		}
	}
	
	/**
	 * Mirrors the friends observer for the public list's footer; both share one spinner, so either
	 * stream finishing hides it.
	 */
	private class PublicStreamProgressObserver implements AdapterProgressObserver {

		@Override
		public void inProgress(boolean value) {
			final ListView publicStreamList = (ListView)findViewById(R.id.publicStreamList);
			if (value) {
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						((TextView)publicStreamList.findViewById(R.id.loadMoreTxt)).setText("Loading...");
						findViewById(R.id.loadingSpinner).setVisibility(View.VISIBLE);
					}
				});
			} else {
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						((TextView)publicStreamList.findViewById(R.id.loadMoreTxt)).setText("Load More");
						findViewById(R.id.loadingSpinner).setVisibility(View.INVISIBLE);
					}
				});
			}
		}

	}
}
