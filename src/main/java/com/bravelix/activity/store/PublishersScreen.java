/*
 * Shows the store's publishers in three tabs: major, independent and creator-owned. They are
 * loaded from the server through FindPublishersCommand. onCreate builds the widgets, shows the
 * progress bar and starts the request. GetPublishersListener parses the reply, sorts each
 * Publisher into one of three backing lists, and refills the one shared adapter from the list that
 * matches currentPubType. A tab click only copies a different backing list into the adapter, so
 * switching tabs never fetches again. The retry button repeats the request, and onPause and
 * onDestroy abort it and clear the adapter's image cache.
 */
package com.bravelix.activity.store;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravelix.R;
import com.bravelix.manager.UserManager;
import com.bravelix.model.comic.Publisher;
import com.bravelix.service.command.store.FindPublishersCommand;
import com.bravelix.service.helper.JsonParserUtil;
import com.bravelix.service.helper.ServiceResponseListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class PublishersScreen extends StoreBaseActivity {
	
	/**
	 * Only onResult fills these backing lists. The adapter holds its own list and copies elements
	 * from one of them, so clearing the adapter's items never empties these.
	 */
	private List<Publisher> majorPubs = new ArrayList<Publisher>();
	private List<Publisher> indiePubs = new ArrayList<Publisher>();
	private List<Publisher> creatorOwnedPubs = new ArrayList<Publisher>();
	/**
	 * Holds "major", "indie" or "creator_owned" for the last tab chosen. onResult reads it to
	 * decide which list to show after a load, and it is first set by the
	 * setupNormalPublishersAdapter call inside setupWidgets.
	 */
	private String currentPubType;

	private PubsListAdapter adapter;

	/**
	 * One listener instance serves the first request and every retry, so onPause and onDestroy can
	 * call abortRequest on it.
	 */
	private GetPublishersListener publishersListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.store_browse_publishers);
		super.onCreate(savedInstanceState);
		
		publishersListener = new GetPublishersListener();
		setupWidgets();
		// The adapter is created in setupWidgets, so this call must come after it. With no data
		// yet it leaves the list empty and marks the major tab as selected.
		setupNormalPublishersAdapter();
		displayProgressBar();
		new FindPublishersCommand(UserManager.getInstance(getApplicationContext()).getUserId(), publishersListener).execute();
	}

	/**
	 * Creates the adapter that every setup*Adapter method and the listener depend on. It also
	 * wires the tab labels, list taps and the retry button.
	 */
	private void setupWidgets() {
		((TextView)findViewById(R.id.header_title)).setText("Browse by Publishers");
		
		findViewById(R.id.store_pubs_main_txt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setupNormalPublishersAdapter();
			}
		});
		
		findViewById(R.id.store_pubs_indie_txt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setupIndiePublishersAdapter();
			}
		});
		
		findViewById(R.id.store_pubs_crea_owned_txt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setupCreaOwnedPublishersAdapter();
			}
		});
		
		ListView publisherslist = (ListView)findViewById(R.id.store_publishers_listview);
		// The adapter starts with its own empty list. The tab methods and onResult change that
		// same list through getItems instead of replacing the adapter.
		adapter = new PubsListAdapter(getApplicationContext(), new ArrayList<Publisher>());
        publisherslist.setAdapter(adapter);
        publisherslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	// The position indexes only the visible tab's publishers, because the adapter
            	// holds just that tab's list.
            	Publisher pub = adapter.getItem(position);
            	Intent comicTitles = new Intent(PublishersScreen.this, TitlesScreen.class);
            	comicTitles.putExtra("extra_publisher_name", pub.name);
            	comicTitles.putExtra("extra_publisher_id", pub.id);
            	// Opens the titles screen inside the store activity group, passing the tapped
            	// publisher's name and id as extras.
            	StoreActivityGroup.group.replaceView("store_titles_by_publisher", true, comicTitles);
            }
        });
        
        findViewById(R.id.store_pubs_main_txt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setupNormalPublishersAdapter();
			}
		});
		
		findViewById(R.id.store_pubs_indie_txt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setupIndiePublishersAdapter();
			}
		});
		
		findViewById(R.id.store_pubs_crea_owned_txt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setupCreaOwnedPublishersAdapter();
			}
		});
		setupNormalPublishersAdapter();
        
        findViewById(R.id.store_pubs_retry_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The spinner is shown again before the new request; the listener callbacks hide
				// it.
				displayProgressBar();
				new FindPublishersCommand(UserManager.getInstance(getApplicationContext()).getUserId(), publishersListener).execute();
			}
		});
	}
	
	/**
	 * Copies majorPubs into the adapter's list and calls notifyDataSetChanged, which also rebuilds
	 * the letter index. It then scrolls to the top and styles the major tab bold in the selected
	 * colour, resetting the other two tabs.
	 */
	private void setupNormalPublishersAdapter() {
		currentPubType = "major";
		List<Publisher> items = adapter.getItems();
		items.clear();
		items.addAll(majorPubs);
		adapter.notifyDataSetChanged();
		((ListView)findViewById(R.id.store_publishers_listview)).setSelection(0);

		Resources res = getResources();
		TextView main = (TextView)findViewById(R.id.store_pubs_main_txt);
		TextView indie = (TextView)findViewById(R.id.store_pubs_indie_txt);
		TextView crea_owned = (TextView)findViewById(R.id.store_pubs_crea_owned_txt);
		
		main.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		main.setTextColor(res.getColor(R.color.store_pubs_subheader_selected_txt));
		
		indie.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		indie.setTextColor(res.getColor(R.color.store_pubs_subheader_txt));
		
		crea_owned.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		crea_owned.setTextColor(res.getColor(R.color.store_pubs_subheader_txt));
	}
	
	/**
	 * Same steps as the major tab, but it shows indiePubs and highlights the indie label.
	 */
	private void setupIndiePublishersAdapter() {
		currentPubType = "indie";
		List<Publisher> items = adapter.getItems();
		items.clear();
		items.addAll(indiePubs);
		adapter.notifyDataSetChanged();
		((ListView)findViewById(R.id.store_publishers_listview)).setSelection(0);
		
		Resources res = getResources();
		TextView main = (TextView)findViewById(R.id.store_pubs_main_txt);
		TextView indie = (TextView)findViewById(R.id.store_pubs_indie_txt);
		TextView crea_owned = (TextView)findViewById(R.id.store_pubs_crea_owned_txt);
		
		main.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		main.setTextColor(res.getColor(R.color.store_pubs_subheader_txt));
		
		indie.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		indie.setTextColor(res.getColor(R.color.store_pubs_subheader_selected_txt));
		
		crea_owned.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		crea_owned.setTextColor(res.getColor(R.color.store_pubs_subheader_txt));
	}
	
	/**
	 * Same steps as the major tab, but it shows creatorOwnedPubs and highlights the creator-owned
	 * label.
	 */
	private void setupCreaOwnedPublishersAdapter() {
		currentPubType = "creator_owned";
		List<Publisher> items = adapter.getItems();
		items.clear();
		items.addAll(creatorOwnedPubs);
		adapter.notifyDataSetChanged();
		((ListView)findViewById(R.id.store_publishers_listview)).setSelection(0);
		
		Resources res = getResources();
		TextView main = (TextView)findViewById(R.id.store_pubs_main_txt);
		TextView indie = (TextView)findViewById(R.id.store_pubs_indie_txt);
		TextView crea_owned = (TextView)findViewById(R.id.store_pubs_crea_owned_txt);
		
		main.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		main.setTextColor(res.getColor(R.color.store_pubs_subheader_txt));
		
		indie.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		indie.setTextColor(res.getColor(R.color.store_pubs_subheader_txt));
		
		crea_owned.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		crea_owned.setTextColor(res.getColor(R.color.store_pubs_subheader_selected_txt));
	}

	/**
	 * Every view change in these callbacks goes through runOnUiThread, so they work whichever
	 * thread calls them.
	 */
	private class GetPublishersListener extends ServiceResponseListener {

		@Override
		public void onFault() {
			hideProgressBar();
			// The retry message appears only while the list is empty. If an earlier load filled
			// it, the old rows stay visible and only the toast reports the fault.
			if (adapter.getCount() == 0) runOnUiThread(onNoResultRunnable);
			displayServerError();
		}

		@Override
		public void onAborted() {
			hideProgressBar();
			// An aborted request shows no toast, and shows the retry message only on an empty
			// list.
			if (adapter.getCount() == 0) runOnUiThread(onNoResultRunnable);
		}

		@Override
		public void onResult(final Object result) {
			// A null result takes the same path as a fault, including the error toast.
			if (result == null) { onFault(); }
			else {
				hideProgressBar();
				runOnUiThread(hideNoResultRunnable);
				runOnUiThread(new Runnable() {
					public void run() {
						// The shown list and all three backing lists are cleared before parsing,
						// so a reload replaces data instead of appending to it.
						List<Publisher> items = adapter.getItems();
						items.clear();
						
						majorPubs.clear();
						indiePubs.clear();
						creatorOwnedPubs.clear();

						// result is an Object array: index 0 is a streaming JsonParser over the
						// response, and index 1 is the HttpEntity it reads from.
						JsonParser jp = (JsonParser)((Object[])result)[0];
						try {
							Publisher pub;
							// The first token read is the array's opening. Each later token up to
							// END_ARRAY begins one publisher, so each parsePublisher call must
							// finish at the end of its own publisher.
							jp.nextToken();
							while (jp.nextToken() != JsonToken.END_ARRAY) {
								pub = JsonParserUtil.parsePublisher(jp);
								if (pub!=null) {
									// The creator-owned flag wins: a publisher with both flags
									// goes only to creatorOwnedPubs, and one with neither flag
									// counts as major.
									if (pub.creatorOwned) creatorOwnedPubs.add(pub);
									else if (pub.independent) indiePubs.add(pub);
									else majorPubs.add(pub);
								}
							}
							
						} catch (Exception e) {
							// A parse error ends the loop but keeps the publishers already sorted,
							// and the finally block still displays them.
							e.printStackTrace();
						}finally {
							// Closes the parser and consumes the HTTP entity whether parsing
							// finished or failed.
							try {jp.close(); ((HttpEntity)((Object[])result)[1]).consumeContent();} catch (IOException e) { e.printStackTrace(); }
							
							// Reads the tab that is selected now, so a tab chosen while the
							// request was loading gets its own data.
							if(currentPubType.equals("indie")) {
								items.addAll(indiePubs);
							} else if(currentPubType.equals("creator_owned")) {
								items.addAll(creatorOwnedPubs);
							} else {
								items.addAll(majorPubs);
							}
							
							adapter.notifyDataSetChanged();
						}
					}
				});
			}
		}
	}

	/**
	 * Runnables are kept in fields so the same instance is reused on every show or hide.
	 */
	private Runnable hideProgressBarRunnable = new Runnable() {
		public void run() {
			findViewById(R.id.store_publishers_progressbar).setVisibility(View.GONE);
		}
	};
	
	private void hideProgressBar() {
		runOnUiThread(hideProgressBarRunnable);
	}
	
	private Runnable displayProgressBarRunnable = new Runnable() {
		public void run() {
			findViewById(R.id.store_publishers_progressbar).setVisibility(View.VISIBLE);
		}
	};

	private void displayProgressBar() {
		runOnUiThread(displayProgressBarRunnable);
	}

	@Override
	protected void onDestroy() {
		// Both onPause and onDestroy abort the current request and clear the adapter's image
		// cache.
		publishersListener.abortRequest();
		adapter.clearImages();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		publishersListener.abortRequest();
		adapter.clearImages();
		super.onPause();
	}
	
	/**
	 * The retry message is shown only by the fault and abort paths while nothing is listed, and
	 * hidden by every non-null result.
	 */
	private Runnable onNoResultRunnable = new Runnable() {
		public void run() {
			findViewById(R.id.store_pubs_retry_msg).setVisibility(View.VISIBLE);
		}
	};

	private Runnable hideNoResultRunnable = new Runnable() {
		public void run() {
			findViewById(R.id.store_pubs_retry_msg).setVisibility(View.GONE);
		}
	};
	
	// Show error toast
	private void displayServerError() {
		// Posted to the UI thread because it is called from listener callbacks.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), "There has been an error on our server, please try again", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
