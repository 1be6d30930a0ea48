/*
 * Hosts the app's three sections (library, store, community) as tabs, each backed by an activity
 * group that is told which home screen id and class to show first. Incoming intents are routed by
 * action: they close the app, log out, open the downloaded comics screen, start an in-app
 * purchase, or navigate to a section and optionally push a new view. A purchase observer
 * registered in onCreate receives billing callbacks. For each purchased numeric item id it looks
 * up the issue variation and hands it to PurchaseItemListener. That listener stores the comic
 * locally, reports the order to the server, and refreshes an open comic_info screen. setupWidgets
 * must run before onNewIntent, because intent routing switches tabs and calls the static group of
 * each section.
 */
package com.bravelix.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.bravelix.R;
import com.bravelix.activity.community.CommunityActivityGroup;
import com.bravelix.activity.community.StreamGroupedScreen;
import com.bravelix.activity.library.DownloadedComicsScreen;
import com.bravelix.activity.library.LibraryActivityGroup;
import com.bravelix.activity.library.LibraryHomeScreen;
import com.bravelix.activity.store.StoreActivityGroup;
import com.bravelix.activity.store.StoreHomeScreen;
import com.bravelix.manager.UserManager;
import com.bravelix.model.comic.IssueVariation;
import com.bravelix.model.purchase.TransactionType;
import com.bravelix.payment.inappbilling.Consts;
import com.bravelix.payment.inappbilling.InAppBillingService;
import com.bravelix.payment.inappbilling.InAppBillingUtils;
import com.bravelix.payment.inappbilling.PurchaseDatabase;
import com.bravelix.payment.inappbilling.PurchaseObserver;
import com.bravelix.payment.inappbilling.ResponseHandler;
import com.bravelix.provider.ComicDBHelper;
import com.bravelix.service.command.comic.FindComicByIdCommand;
import com.bravelix.service.command.purchase.AssignComicAfterInAppPaymentCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.utils.GlobalUtils;
import com.bravelix.utils.StoreUtils;

/**
 * The tab activity owns the billing service, the handler given to the purchase observer, and the
 * market flag read from manifest metadata; PurchaseItemListener reads all of these.
 */
public class BravelixHome extends TabActivity {

	/**
	 * These actions are matched only in onNewIntent, and any other non-null action falls through
	 * to the newUser check.
	 */
	public static final String ACTION_CLOSE = "com.bravelix.graphiclyhome.CLOSE";
	public static final String ACTION_LOGOUT = "com.bravelix.graphiclyhome.LOGOUT";
	public static final String ACTION_DOWNLOADED_COMICS_SCREEN = "com.bravelix.graphiclyhome.GOTO_DL_COMICS_SCREEN";
	public static final String ACTION_IN_APP_PAYMENT = "com.bravelix.graphiclyhome.IN_APP_PAYMENT";
	public static final String ACTION_NAVIGATE = "com.bravelix.graphiclyhome.NAVIGATE";
	
	public static final String TAG_LIBRARY = "library";
	public static final String TAG_STORE = "store";
	public static final String TAG_COMMUNITY = "community";
	
	/**
	 * These extras are read only by the ACTION_NAVIGATE branch; EXTRA_SECTION takes one of the
	 * TAG_ values.
	 */
	public static final String EXTRA_SECTION = "extra_section";
	public static final String EXTRA_RESET_SECTION = "extra_reset_section";
	public static final String EXTRA_NEW_VIEW = "extra_new_view";
	public static final String EXTRA_NEW_VIEW_ID = "extra_new_view_id";
	/**
	 * The indices match the order in which setupWidgets calls addTab, so they serve both for
	 * setCurrentTab and for getTabWidget().getChildAt.
	 */
	public static final int TAB_LIBRARY = 0;
	public static final int TAB_STORE = 1;
	public static final int TAB_COMMUNITY = 2;
	
	//In App Billing
	public static final String EXTRA_IV_ID = "extra_iv_id";
	/**
	 * The market metadata value decides which TransactionType is reported after a purchase; only
	 * the exact string "amazon" selects the Amazon type.
	 */
	private static final String MARKET_AMAZON = "amazon";
	private static final String MARKET_ANDROID = "android";
	private InAppBillingService billingService;
	private Handler handler;
	/**
	 * Set only when a purchase request from this activity is accepted, and cleared after the first
	 * comic toast, so restored or replayed purchases add the comic silently.
	 */
	private boolean notifyComicAdded = false;
	private String market;
	
	//In App Billing Dialogs
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	
	//In App Billing Manifest Checks
	private static final String METADATA_MARKET_KEY = "market";
	
	private UserManager userManager;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_tab_layout);
        
        setupWidgets();
        
        // The launching intent goes through the same routing as later intents, so a start intent
        // can carry an action or the newUser flag.
        onNewIntent(getIntent());
        
        //In App Billing
        userManager = UserManager.getInstance(getApplicationContext());
        
        PackageManager pm = getPackageManager();
        ApplicationInfo ai;
		try {
			// If the application info has no metadata bundle, getString throws on null, and the
			// catch falls back to the android market.
			ai = pm.getApplicationInfo(this.getPackageName(),PackageManager.GET_META_DATA);
	        Bundle aBundle = ai.metaData;

        	market = aBundle.getString(METADATA_MARKET_KEY);
        } catch (Exception e) {
        	market = MARKET_ANDROID;
        } 
        
        billingService = new InAppBillingService();
        billingService.setContext(this);
        
		// The purchase database is scoped to the signed-in user before any billing callback can
		// write to it.
		PurchaseDatabase.setUserId(userManager.getUserId());
		
		handler = new Handler();
		ResponseHandler.register(new PurchaseObserver(this, handler) {
			
			@Override
			public void onBillingSupported(boolean supported) {
				// A supported result triggers the one-time restore; an unsupported one shows the
				// not-supported help dialog instead.
				if(supported) {
					restoreDatabase();
				} else {
					showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
				}
			}
			
			@Override
			public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
					String orderId, String itemId, int quantity, long purchaseTime,
					String developerPayload) {
				
				int ivId;
				try {
					// Item ids are expected to be numeric issue variation ids, so a non-numeric id
					// is skipped without any effect.
					ivId = Integer.parseInt(itemId);
				} catch (NumberFormatException e) {
					//Ignore if itemId is not a number
					return;
				}
				
				// Only the PURCHASED state acts. The item is removed from the store listing first,
				// and the comic is added only when the payload is absent or equals the current
				// user id as a string. For example, user 42 requests with payload "42", so a
				// purchase made under another user id is removed but not added.
				if(purchaseState == Consts.PurchaseState.PURCHASED) {
					StoreUtils.removeItemByIvId(ivId, BravelixHome.this);
					if (developerPayload != null && developerPayload.equals(userManager.getUserId()+"")) {
						addToLibrary(ivId, orderId);
					} else if (developerPayload == null) {
						addToLibrary(ivId, orderId);
					}
				}
			}
			
			private void addToLibrary(int ivId, String orderId) {
				// The lookup is asynchronous, and the order id travels inside the listener so the
				// server assignment can cite it.
				new FindComicByIdCommand(userManager.getUserId(), ivId, new PurchaseItemListener(orderId)).execute();
			}

			@Override
			public void onRequestPurchaseResponse(InAppBillingService.RequestPurchase request,
					Consts.ResponseCode responseCode) {
				
			}
			
			@Override
			public void onRestoreTransactionsResponse(InAppBillingService.RestoreTransactions request,
					Consts.ResponseCode responseCode) {
				
				// The database is marked initialized only on RESULT_OK, so a failed restore is
				// retried the next time billing reports support.
				if(responseCode == Consts.ResponseCode.RESULT_OK) {
					InAppBillingUtils.setPurchaseDBInitialized(BravelixHome.this);
				}
				
			}
		});
		
		// A false result means the request could not be sent; a true result only means the answer
		// will arrive later through onBillingSupported.
		if (!billingService.checkBillingSupported()) {
			showDialog(DIALOG_CANNOT_CONNECT_ID);
		}
    }
    
	/**
	 * Transactions are restored only while the per-user purchase flag is unset, which avoids
	 * replaying every past purchase on each launch.
	 */
	private void restoreDatabase() {
		
		//Only restore once
		if(!InAppBillingUtils.isPurchaseDBInitialized(this)) {
			billingService.restoreTransactions();
		}
		
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	
    	// A configuration change is handled here rather than by recreating the activity, so the
    	// layout and all tabs are rebuilt with the current orientation.
    	setContentView(R.layout.home_tab_layout);
    	setupWidgets();
    }
    
    private void setupWidgets() {

    	final TabHost tabHost = getTabHost();
        
        Resources res = getResources();
        
        Configuration cfg = res.getConfiguration();
        // In landscape the tab widget stacks its indicators vertically.
        boolean land = cfg.orientation == Configuration.ORIENTATION_LANDSCAPE;
        
        if(land) {
        	getTabWidget().setOrientation(LinearLayout.VERTICAL);
        }
        
        // Create an Intent to launch an Activity for the tab (to be reused)
        
        Intent lib_intent = new Intent(this, LibraryActivityGroup.class);
        // The activity group reads these extras to start its first screen under this id.
        lib_intent.putExtra("extra_home_page_id", "collection_home");
        lib_intent.putExtra("extra_home_page_class", LibraryHomeScreen.class);
        TabHost.TabSpec spec = tabHost.newTabSpec(TAG_LIBRARY).setIndicator(createTabView(tabHost.getContext(), "My Library", R.drawable.tab_library, TAB_LIBRARY)).setContent(lib_intent);
        tabHost.addTab(spec);
        
        Intent store_intent = new Intent(this, StoreActivityGroup.class);
        store_intent.putExtra("extra_home_page_id", "store_home");
        store_intent.putExtra("extra_home_page_class", StoreHomeScreen.class);
        spec = tabHost.newTabSpec(TAG_STORE).setIndicator(createTabView(tabHost.getContext(), "Store", R.drawable.tab_store, TAB_STORE)).setContent(store_intent);
        tabHost.addTab(spec);
        
        Intent community_intent = new Intent(this, CommunityActivityGroup.class);
        community_intent.putExtra("extra_home_page_id", "community_home");
        community_intent.putExtra("extra_home_page_class", StreamGroupedScreen.class);
        spec = tabHost.newTabSpec(TAG_COMMUNITY).setIndicator(createTabView(tabHost.getContext(), "Community", R.drawable.tab_community, TAB_COMMUNITY)).setContent(community_intent);
        tabHost.addTab(spec);
        
        // The separator bar takes the primary color of the selected section.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				View seperator = findViewById(R.id.tabSeparator);
				if(tabId.equals(TAG_LIBRARY))
					seperator.setBackgroundColor(getResources().getColor(R.color.library_primary));
				else if(tabId.equals(TAG_STORE))
					seperator.setBackgroundColor(getResources().getColor(R.color.store_primary));
				else if(tabId.equals(TAG_COMMUNITY))
					seperator.setBackgroundColor(getResources().getColor(R.color.community_primary));
			}
		});
        
        // Tapping the tab that is already selected resets its group back to the home screen, while
        // tapping another tab just switches to it; the same pattern repeats for each tab.
        getTabWidget().getChildAt(TAB_LIBRARY).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(tabHost.getCurrentTabTag().equals(TAG_LIBRARY)) {
					LibraryActivityGroup.group.reset();
				} else {
					tabHost.setCurrentTab(TAB_LIBRARY);
				}
			}
		});
        
        getTabWidget().getChildAt(TAB_STORE).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(tabHost.getCurrentTabTag().equals(TAG_STORE)) {
					StoreActivityGroup.group.reset();
				} else {
					tabHost.setCurrentTab(TAB_STORE);
				}
			}
		});
        
        getTabWidget().getChildAt(TAB_COMMUNITY).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(tabHost.getCurrentTabTag().equals(TAG_COMMUNITY)) {
					CommunityActivityGroup.group.reset();
				}else {
					tabHost.setCurrentTab(TAB_COMMUNITY);
				}
			}
		});
        
        // With a connection the home opens on the store; otherwise it stays on the first tab
        // added, the library.
        if(GlobalUtils.hasInternetConnection(this.getApplicationContext())) {
        	
            tabHost.setCurrentTab(TAB_STORE);
        }
    }
    
    /**
     * section must be one of the three TAB_ constants, because it picks the inflated layout, which
     * must contain maintabtext and maintabicon.
     */
    private View createTabView(final Context context, final String text, final int iconRes, final int section) {
    	
    	LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View view = null;
    	switch(section) {
    	case TAB_LIBRARY:
    		view = inflater.inflate(R.layout.tab_library, getTabHost().getTabWidget(), false);
    		break;
    	case TAB_STORE:
    		view = inflater.inflate(R.layout.tab_store, getTabHost().getTabWidget(), false);
    		break;
    	case TAB_COMMUNITY:
    		view = inflater.inflate(R.layout.tab_community, getTabHost().getTabWidget(), false);
    		break;
    	}
        TextView tv = (TextView) view.findViewById(R.id.maintabtext);
        tv.setText(text);
        ImageView icon = (ImageView) view.findViewById(R.id.maintabicon);
        icon.setImageResource(iconRes);
        return view;
    }

    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	
    	// an intent with no action (a sign-in or sign-up) still carries the newUser flag
    	final String action = intent.getAction() == null ? "" : intent.getAction();
    	
    	if(action != null) {
    		if(action.equals(ACTION_CLOSE)) {
    			
    			// Closing goes through this class's onBackPressed, so the quit confirmation
    			// appears when this is the task root.
    			onBackPressed();
    			
    		} else if(action.equals(ACTION_LOGOUT)) {
    			
    			Context context = this.getApplicationContext();
    			
    			// Logout clears the stored session, the local comic database and all WebView
    			// cookies, then calls super.onBackPressed directly to skip the quit confirmation.
    			UserManager.getInstance(context).deleteStoredSession();
    			
    			ComicDBHelper.clear(context);
    			
    			CookieSyncManager.createInstance(context);
    	        CookieManager cookieManager = CookieManager.getInstance();
    	        cookieManager.removeAllCookie();
    	        
    	        super.onBackPressed();
    	        
    		} else if(action.equals(ACTION_DOWNLOADED_COMICS_SCREEN)) {
    			
    			//Show the downloaded comics screen in the library tab
    			getTabHost().setCurrentTab(TAB_LIBRARY);
        		// The tab is switched before the view is pushed, so the downloaded screen lands in
        		// the library group.
        		LibraryActivityGroup.group.replaceView("collection_downloaded", false, new Intent(this, DownloadedComicsScreen.class));
        		
    		} else if(action.equals(ACTION_IN_APP_PAYMENT)) {
    			
    			String ivId = intent.getStringExtra(EXTRA_IV_ID);
    			// The user id is sent as the developer payload, and onPurchaseStateChange compares
    			// against it. A refused request shows the not-supported dialog, while an accepted
    			// one arms the toast.
    			if(!billingService.requestPurchase(ivId, userManager.getUserId()+"")) {
					showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
    			} else {
    				notifyComicAdded = true;
    			}
    			
    		} else if(action.equals(ACTION_NAVIGATE)) {
    			
    			// EXTRA_SECTION must be present, since equals is called on it. An unknown section
    			// value does nothing.
    			String section = intent.getStringExtra(EXTRA_SECTION);
    			boolean reset_section = intent.getBooleanExtra(EXTRA_RESET_SECTION, false);
    			Parcelable newViewIntent = intent.getParcelableExtra(EXTRA_NEW_VIEW);
    			if(section.equals(TAG_LIBRARY)) {
    				
    				if(getTabHost().getCurrentTab() != TAB_LIBRARY) {
    					getTabHost().setCurrentTab(TAB_LIBRARY);
    				}
    				// The order is switch tab, then optional reset, then push, so a new view ends
    				// up on top of a freshly reset home screen.
    				if(reset_section) {
    					LibraryActivityGroup.group.reset();
    				}
    				if(newViewIntent != null) {
    					LibraryActivityGroup.group.replaceView(intent.getStringExtra(EXTRA_NEW_VIEW_ID), false, (Intent)newViewIntent);
    				}
    			} else if(section.equals(TAG_STORE)) {
    				
    				if(getTabHost().getCurrentTab() != TAB_STORE) {
    					getTabHost().setCurrentTab(TAB_STORE);
    				}
    				if(reset_section) {
    					StoreActivityGroup.group.reset();
    				}
    				if(newViewIntent != null) {
    					StoreActivityGroup.group.replaceView(intent.getStringExtra(EXTRA_NEW_VIEW_ID), false, (Intent)newViewIntent);
    				}
    			} else if(section.equals(TAG_COMMUNITY)) {
    				
    				if(getTabHost().getCurrentTab() != TAB_COMMUNITY) {
    					getTabHost().setCurrentTab(TAB_COMMUNITY);
    				}
    				if(reset_section) {
    					CommunityActivityGroup.group.reset();
    				}
    				if(newViewIntent != null) {
    					CommunityActivityGroup.group.replaceView(intent.getStringExtra(EXTRA_NEW_VIEW_ID), false, (Intent)newViewIntent);
    				}
    			}
    		} else {
	    		// A new user is sent to the store tab.
	    		boolean new_user = intent.getBooleanExtra("newUser", false);
	    		if(new_user) {
	    			getTabHost().setCurrentTab(TAB_STORE);
	    		}
    		}
    	}
    	
    }
    
    @Override
    public void onBackPressed() {
    	
    	// Only the root of the task asks before quitting; otherwise back behaves normally.
    	if(isTaskRoot()) {
	    	new AlertDialog.Builder(this)
	        .setMessage("Are you sure you want to quit Bravelix?")
	        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// super is called here to avoid reopening this confirmation dialog.
					BravelixHome.super.onBackPressed();	
				}
			}).setNegativeButton("Cancel", null).show();
    	} else {
    		super.onBackPressed();
    	}
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	// The billing service is unbound when the activity is destroyed.
    	billingService.unbind();
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	// Unknown ids return null, which tells showDialog there is no dialog.
    	switch(id) {
    	case DIALOG_BILLING_NOT_SUPPORTED_ID:
    		dialog = InAppBillingUtils.createHelpDialog(this, getString(R.string.billing_not_supported_title),
    				getString(R.string.billing_not_supported_message));
    		break;
    	case DIALOG_CANNOT_CONNECT_ID:
    		dialog = InAppBillingUtils.createHelpDialog(this, getString(R.string.cannot_connect_title),
    				getString(R.string.cannot_connect_message));
    		break;
    	default:
    		dialog = null;
    		break;	
    	}
    	
        return dialog;
    }
    
    /**
     * This listener completes a purchase once the comic lookup returns. It keeps the order id of
     * the purchase that triggered the lookup.
     */
    private class PurchaseItemListener extends ServiceResponseListener {
    	
		private String orderId;

		public PurchaseItemListener(String orderId) {
    		this.orderId = orderId;
		}

    	@Override
    	public void onResult(Object result) {
    		final IssueVariation iv = (IssueVariation)result;
    		// The server assignment, the toast and the screen refresh happen only when the local
    		// insert reports success.
    		if(ComicDBHelper.insert(getApplicationContext(), iv, true)) {
    			
        		// The Google storefront type is the default, and it is replaced only for the
        		// Amazon market.
        		TransactionType transactionType = TransactionType.Android_Storefront;
        		if(market.equals(MARKET_AMAZON)) {
        			transactionType = TransactionType.Android_Amazon_StoreFront;
        		}
            	new AssignComicAfterInAppPaymentCommand(UserManager.getInstance(getApplicationContext()).getUserId(), 
            			iv.id, iv.cost, orderId, transactionType, null).execute();
    			// The toast is posted to the UI thread and then disarmed, so at most one toast
    			// follows each accepted purchase request.
    			if(notifyComicAdded) {
    				runOnUiThread(new Runnable() {
						@Override
						public void run() {
			    			Toast.makeText(getApplicationContext(), iv.coverDescription + " has been added to your comic library", Toast.LENGTH_SHORT).show();
						}
					});
					notifyComicAdded = false;
	    		}
	    		
	    		// If the visible screen of the current section is comic_info, it is replaced with
	    		// a fresh one for the purchased comic, with its cover saved, so it reflects
	    		// ownership.
	    		String currentTabTag = getTabHost().getCurrentTabTag();
	    		if(currentTabTag.equals(TAG_LIBRARY)) {
	    			if(LibraryActivityGroup.group.getLocalActivityManager().getCurrentId().equals("comic_info")) {
		    			final Intent comic_info_intent = new Intent(BravelixHome.this, ComicInfoScreen.class);
		    			comic_info_intent.putExtra("extra_comic", iv);
		    			comic_info_intent.putExtra("extra_save_cover", true);
		    			comic_info_intent.putExtra("extra_section", "section_"+TAG_LIBRARY);
		    			runOnUiThread(new Runnable() {
							@Override
							public void run() {
					    		LibraryActivityGroup.group.replaceAndEraseView(
					    				"comic_info", comic_info_intent);
							}
						});
		    		}
	    		} else if (currentTabTag.equals(TAG_STORE)) {
	    			if(StoreActivityGroup.group.getLocalActivityManager().getCurrentId().equals("comic_info")) {
		    			final Intent comic_info_intent = new Intent(BravelixHome.this, ComicInfoScreen.class);
		    			comic_info_intent.putExtra("extra_comic", iv);
		    			comic_info_intent.putExtra("extra_save_cover", true);
		    			comic_info_intent.putExtra("extra_section", "section_"+TAG_STORE);
		    			runOnUiThread(new Runnable() {
							@Override
							public void run() {
					    		StoreActivityGroup.group.replaceAndEraseView(
					    				"comic_info", comic_info_intent);
							}
						});
		    		}
	    		}
    		}
    	}

		/**
		 * Failures are dropped: nothing is inserted or reported, and notifyComicAdded stays set
		 * until a later success.
		 */
		@Override
		public void onAborted() {
		}

		@Override
		public void onFault() {
		}
    }
    
}
