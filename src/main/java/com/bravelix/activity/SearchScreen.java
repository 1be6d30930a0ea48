/*
 * Shows search results for a query in two tabs. The library tab lists matches from a content
 * provider query, and the store tab lists titles fetched page by page through a remote command. A
 * VIEW intent skips the layout entirely and opens the info screen for one issue variation. Store
 * pages arrive on GetTitlesListener, which appends each page to the adapter on the UI thread and
 * requests the next page until one comes back empty. The page field tracks the last page requested
 * and is decremented on fault or abort. Clicks in either list relaunch BravelixHome, passing a
 * nested intent that names the view to open.
 */
package com.bravelix.activity;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.bravelix.R;
import com.bravelix.activity.store.ComicsScreen;
import com.bravelix.activity.store.TitlesListAdapter;
import com.bravelix.manager.UserManager;
import com.bravelix.model.comic.IssueVariation;
import com.bravelix.model.comic.Title;
import com.bravelix.provider.ComicCollectionProvider;
import com.bravelix.provider.ComicDBHelper;
import com.bravelix.service.command.store.SearchInStoreCommand;
import com.bravelix.service.helper.ServiceResponseListener;

import java.util.ArrayList;
import java.util.List;

public class SearchScreen extends Activity {
	public static final String EXTRA_SECTION = "section";
	public static final String SECTION_LIBRARY = "section_library";
	public static final String SECTION_STORE = "section_store";

	private String searchTerm;
	private TitlesListAdapter adapter;
	private int userId;
	// Paging
	private int page = 0;
	/**
	 * Each store request asks for this many titles; paging stops only when a request returns zero
	 * titles, not when fewer than this arrive.
	 */
	private final int pageSize = 10;
	/**
	 * One listener serves every page request, so onDestroy can reach whichever request is
	 * outstanding through it.
	 */
	private GetTitlesListener listener;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String action = intent.getAction();
		userId = UserManager.getInstance(getApplicationContext()).getUserId();

		// A VIEW intent carries the issue variation id as the last path segment of its data URI,
		// so a URI ending in /42 opens variation 42; the method returns before any layout is set.
		if (action.equals(Intent.ACTION_VIEW)) {
			int ivId = Integer.parseInt(intent.getData().getLastPathSegment());
			IssueVariation iv = ComicDBHelper.getIssueVariation(
			getApplicationContext(), ivId);
			seeComicInfo(iv);
			return;
		}

		setContentView(R.layout.search_layout);

		searchTerm = intent.getStringExtra(SearchManager.QUERY);

		// Deal with the header controls
		TextView title = (TextView) findViewById(R.id.header_title);
		title.setText(searchTerm);

		findViewById(R.id.search_back_btn).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						onBackPressed();
					}
				});
		findViewById(R.id.search_btn).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						onSearchRequested();
					}
				});

		// Set up tabs
		TabHost tabs = (TabHost) findViewById(android.R.id.tabhost);
		tabs.setup();

		// Check if a particular tab is being requested
		Bundle tabOptions = intent.getBundleExtra(SearchManager.APP_DATA);

		// Add Library tab
		View widgetView = LayoutInflater.from(tabs.getContext()).inflate(
				R.layout.search_mycomic_tab, null);
		TextView tabText = (TextView) widgetView.findViewById(R.id.streamtabtext);
		tabText.setText("My Comics");

		TabHost.TabSpec mycomicsspec = tabs.newTabSpec(SECTION_LIBRARY)
				.setIndicator(widgetView).setContent(R.id.mycomicsTab);
		tabs.addTab(mycomicsspec);

		// Add Store tab
		widgetView = LayoutInflater.from(tabs.getContext()).inflate(
				R.layout.search_store_tab, null);
		tabText = (TextView) widgetView.findViewById(R.id.streamtabtext);
		tabText.setText("Store");

		TabHost.TabSpec storespec = tabs.newTabSpec(SECTION_STORE)
				.setIndicator(widgetView).setContent(R.id.storeTab);
		tabs.addTab(storespec);

		// Check if comics tab was explicitly requested
		if (tabOptions != null
				&& tabOptions.getString(EXTRA_SECTION).equals(SECTION_LIBRARY)) {
			// Index 0 is the library tab because it was added first; any other section value, or
			// no APP_DATA bundle at all, selects the store tab at index 1.
			tabs.setCurrentTab(0);
		} else {
			tabs.setCurrentTab(1);
		}

		// Query for comics that match the keywords
		Uri uri = Uri.withAppendedPath(ComicCollectionProvider.SEARCH_URI,
				searchTerm);
		// The search term becomes the last path segment of the provider's search URI; a null
		// cursor leaves the library list without an adapter.
		Cursor cursor = getContentResolver().query(uri, null, null, null, null);

		// If the query returned a cursor, show the matching comics
		if (cursor != null) {
			// Ties the cursor's deactivate and requery to this activity's lifecycle.
			startManagingCursor(cursor);

			// Map resources
			String[] from = new String[] {
					SearchManager.SUGGEST_COLUMN_TEXT_1,
					SearchManager.SUGGEST_COLUMN_TEXT_2 };
			int[] to = new int[] { R.id.lib_comics_item_txt,
					R.id.lib_comics_item_pubinfo_txt };

			// Create the adapter
			SimpleCursorAdapter comicAdapter = new SimpleCursorAdapter(this,
					R.layout.search_library_comics_listitemview, cursor, from,
					to);

			ListView list = (ListView) findViewById(R.id.searchResultList);
			list.setAdapter(comicAdapter);

			list.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					// The row id supplied by the cursor adapter is narrowed to int and used
					// directly as the issue variation id.
					IssueVariation iv = ComicDBHelper.getIssueVariation(SearchScreen.this, (int) id);	
					seeComicInfo(iv);
				}
			});

			// The library no-result message depends only on the cursor count, independent of the
			// store results.
			if (cursor.getCount() == 0)
				findViewById(R.id.searchNoResultMsg).setVisibility(
						View.VISIBLE);
			else
				findViewById(R.id.searchNoResultMsg).setVisibility(
						View.INVISIBLE);
		}
		
		// Deal with the store result list
		ListView slist = (ListView) findViewById(R.id.searchStoreResultList);
		Context context = getApplicationContext();

		ArrayList<Title> titles = new ArrayList<Title>();
		adapter = new TitlesListAdapter(context, titles);
		slist.setAdapter(adapter);

		listener = new GetTitlesListener();
		// The pre-increment makes the first request page 1, which onResult relies on when deciding
		// whether to show the no-result message.
		new SearchInStoreCommand(userId, ++page, pageSize, searchTerm, listener)
				.execute();
		displayProgressBar();

		slist.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				
				Title title = adapter.getItem(position);

				// Launch the Store section with this title selected
				Intent intent = new Intent(SearchScreen.this, BravelixHome.class);
				// BravelixHome receives the ComicsScreen intent as an extra and opens it inside
				// its store section under the id store_titles.
				intent.setAction("com.bravelix.graphiclyhome.NAVIGATE");
				intent.putExtra("extra_section", "store");

				Intent iv_screen = new Intent(SearchScreen.this, ComicsScreen.class);
				iv_screen.putExtra("extra_title_id", title.id);
				iv_screen.putExtra("extra_title_name", title.name);

				intent.putExtra("extra_new_view", iv_screen);
				intent.putExtra("extra_new_view_id", "store_titles");

				startActivity(intent);
			}
		});
	}

	protected void onDestroy() {
		if (listener != null) {
			// Aborts through the shared listener, so only the most recent page request is covered.
			listener.abortRequest();
		}

		if (adapter != null) {
			adapter.imgDownloader.clearCache();
		}

		super.onDestroy();
	}

	private void seeComicInfo(IssueVariation iv) {
		Intent intent = new Intent(this, BravelixHome.class);
		intent.setAction("com.bravelix.graphiclyhome.NAVIGATE");
		intent.putExtra("extra_section", "library");

	    Intent comic_info_intent =  new Intent(this, ComicInfoScreen.class);
	    comic_info_intent.putExtra("extra_comic", iv);
	    comic_info_intent.putExtra("extra_save_cover", true);
	    comic_info_intent.putExtra("extra_section", SECTION_LIBRARY);

	    intent.putExtra("extra_new_view", comic_info_intent);
	    intent.putExtra("extra_new_view_id", "comic_info");

	    startActivity(intent);
	}

	/**
	 * Runnables are kept as fields so the listener callbacks can post them with runOnUiThread,
	 * which runs them at once when already on the UI thread.
	 */
	private Runnable hideProgressBarRunnable = new Runnable() {
		@Override
		public void run() {
			findViewById(R.id.loadingSpinner).setVisibility(View.GONE);	
		}
	};

	private void hideProgressBar() {
		runOnUiThread(hideProgressBarRunnable);
	}

	private Runnable displayProgressBarRunnable = new Runnable() {
		@Override
		public void run() {
			findViewById(R.id.loadingSpinner).setVisibility(View.VISIBLE);	
		}
	};

	private void displayProgressBar() {
		runOnUiThread(displayProgressBarRunnable);
	}

	private void displayServerError() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Error toast is posted to the UI thread because onFault may be called from the
				// command's thread.
				Toast.makeText(getApplicationContext(), "There has been an error on our server, please try again", Toast.LENGTH_SHORT).show();
			}
		});
	}

	private Runnable onNoResultRunnable = new Runnable() {
		@Override
		public void run() {
			findViewById(R.id.searchStoreNoResultMsg).setVisibility(View.VISIBLE);
		}
	};

	private Runnable hideNoResultRunnable = new Runnable() {
		@Override
		public void run() {
			findViewById(R.id.searchStoreNoResultMsg).setVisibility(View.GONE);
		}
	};

	private class GetTitlesListener extends ServiceResponseListener {
		@Override
		public void onFault() {
			hideProgressBar();
			// The no-result message appears only when nothing has loaded yet, so a failure on a
			// later page keeps the titles already shown. The page decrement means a retry would
			// request the same page again.
			if (adapter.getCount() == 0) {
				runOnUiThread(onNoResultRunnable);
			}
			displayServerError();

			// Decrement the page if the command fails once
			page--;
		}

		@Override
		public void onAborted() {
			hideProgressBar();
			if (adapter.getCount() == 0) {
				runOnUiThread(onNoResultRunnable);
			}

			// Decrement the page if the command fails once
			page--;
		}

		@Override
		public void onResult(final Object result) {
			hideProgressBar();
			runOnUiThread(hideNoResultRunnable);

			if (result == null) {
				// A null result is handled as a fault: spinner hidden, error toast, page
				// decremented.
				onFault();
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						int count = 0;
						// Titles are appended to the adapter's own item list, then
						// notifyDataSetChanged refreshes the view; this runs on the UI thread so
						// the list and the adapter stay consistent.
						List<Title> titles = adapter.getItems();

						for (Title title : (ArrayList<Title>) result) {
							titles.add(title);
							count++;
						}

						adapter.notifyDataSetChanged();

						// An empty page ends paging. For example, pages returning 10, 3 and then 0
						// titles stop after page 3 with 13 titles, and the no-result message stays
						// hidden because page is 3, not 1.
						if (count == 0) {
							// Nothing came back on the first page,
							// show "no result"
							if (page == 1) {
								runOnUiThread(onNoResultRunnable);
							}
						} else {
							// Each non-empty page triggers the next request with the same listener
							// and term, so requests run one after another, never in parallel.
							displayProgressBar();
							// There might be more title available,
							// calling the next page
							new SearchInStoreCommand(userId, ++page, pageSize,
									searchTerm, listener).execute();
						}
					}

				});
			}
		}
	}
}
