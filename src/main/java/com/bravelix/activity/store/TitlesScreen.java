/*
 * Shows a paged list of comic titles, either all titles or those of one publisher, and opens the
 * issues screen for a tapped title. onResume and the retry button each request the next page
 * through the shared GetTitlesListener. Its onResult parses the JSON array into the adapter and,
 * when a full page of pageSize titles arrives, requests the following page itself, so pages keep
 * loading until a short page arrives. The page counter is incremented before each request and
 * decremented on fault or abort, so the same page can be asked for again. Progress bar and retry
 * message visibility are set through runOnUiThread, because the listener callbacks call these
 * helpers.
 */
package com.bravelix.activity.store;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravelix.R;
import com.bravelix.manager.UserManager;
import com.bravelix.model.comic.Title;
import com.bravelix.service.command.store.FindAllTitlesCommand;
import com.bravelix.service.command.store.FindComicsByPublisherCommand;
import com.bravelix.service.helper.JsonParserUtil;
import com.bravelix.service.helper.ServiceResponseListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class TitlesScreen extends StoreBaseActivity {
	
	/**
	 * Intent extra keys read in onCreate; a missing publisher id reads as 0, which selects the
	 * all-titles request.
	 */
	public static final String EXTRA_PUBLISHER_NAME = "extra_publisher_name";
	public static final String EXTRA_PUBLISHER_ID = "extra_publisher_id";

	private TitlesListAdapter adapter;
	/**
	 * Last page requested; it starts at 0, so the first pre-incremented request asks for page 1.
	 */
	private int page = 0;

	private int publisherId;
	private int userId;
	
	/**
	 * A reply with at least this many parsed titles counts as a full page and triggers the next
	 * request.
	 */
	private final int pageSize = 10;
	
	/**
	 * One listener serves every request, so abortRequest in onPause and onDestroy targets it and
	 * its bookIds persist across pages.
	 */
	private GetTitlesListener titlesListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.store_browse_titles);
		super.onCreate(savedInstanceState);

		this.titlesListener = new GetTitlesListener();
		
		setupWidgets(getIntent().getStringExtra(EXTRA_PUBLISHER_NAME));
		publisherId = getIntent().getIntExtra(EXTRA_PUBLISHER_ID, 0);
		userId = UserManager.getInstance(getApplicationContext()).getUserId();

	}

	/**
	 * Handles all the initialization of the widgets
	 * 
	 * @param publisherName
	 *            if provided will be displayed as the title of the screen,
	 *            otherwise a generic "Browse by Titles" title is shown
	 */
	private void setupWidgets(final String publisherName) {
		if (publisherName == null) {
			((TextView) findViewById(R.id.header_title))
					.setText("Browse by Titles");
		} else {
			((TextView) findViewById(R.id.header_title)).setText(publisherName);
		}

		// Set the ListView Adapter and OnClickListener
		ListView titles_list = (ListView) findViewById(R.id.store_titles_listview);
		// The adapter starts empty and is filled in place by onResult; assigning the field here
		// gives the click handler and lifecycle methods a reference to it.
		titles_list.setAdapter(adapter = new TitlesListAdapter(
				getApplicationContext(), new ArrayList<Title>()));
		titles_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {			

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {				

											// The tapped title's id and name go to ComicsScreen,
											// which the store activity group shows in place of
											// this screen.
											Title title = adapter.getItem(position);
											Intent iv_screen = new Intent(TitlesScreen.this,
													ComicsScreen.class);
											iv_screen.putExtra(
													"extra_title_id",
													title.id);
											iv_screen.putExtra
												("extra_title_name", title.name);
											
											StoreActivityGroup.group.replaceView(
													"store_issues_by_title", true,
													iv_screen);
			}

		});
		
		
		findViewById(R.id.store_titles_retry_btn)
        .setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Retry asks for the page after the current counter; a failure decremented it, so
				// after a failed page 3 (counter back to 2) this requests page 3 again.
				displayProgressBar();
				if(publisherId == 0){
					new FindAllTitlesCommand(userId, ++page, pageSize, titlesListener).execute();
				} else{
					new FindComicsByPublisherCommand(userId, publisherId, ++page, pageSize, titlesListener).execute();			
				}
				
			}
        	
        });
	}

	/**
	 * Runnable that hides the progress bar
	 */
	private Runnable hideProgressBarRunnable = new Runnable() {
		public void run() {
			findViewById(R.id.store_titles_progressbar).setVisibility(View.GONE);
		}
	};
	
	private void hideProgressBar(){
		// Posting through runOnUiThread lets listener callbacks call this as well as UI code.
		runOnUiThread(hideProgressBarRunnable);
	}

	/**
	 * Runnable that shows the progress bar
	 */
	private Runnable displayProgressBarRunnable = new Runnable() {
		public void run() {
			findViewById(R.id.store_titles_progressbar).setVisibility(View.VISIBLE);
		}
	};
	
	private void displayProgressBar(){
		runOnUiThread(displayProgressBarRunnable);
	}
	
	@Override
	protected void onDestroy() {
		this.titlesListener.abortRequest();
		adapter.imgDownloader.clearCache();
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		// Each time the screen leaves the foreground, the running request is aborted and the
		// adapter's image cache is cleared.
		this.titlesListener.abortRequest();
		adapter.imgDownloader.clearCache();
		super.onPause();
	}

	@Override
	protected void onResume() {

		
		// Each resume requests the next page without resetting page or clearing the adapter, so
		// titles already listed stay and the list extends.
		displayProgressBar();
		if(publisherId == 0){
			new FindAllTitlesCommand(userId, ++page, pageSize, titlesListener).execute();
		} else{
			new FindComicsByPublisherCommand(userId, publisherId, ++page, pageSize, titlesListener).execute();			
		}
		
		super.onResume();
	}
	/**
	 * Listener that will get called once the async request for the Titles
	 * List is complete.
	 */
	private class GetTitlesListener extends ServiceResponseListener{
		
		/**
		 * Comma-separated ids of titles added so far, e.g. "12,40,"; it is passed to parseTitle
		 * for every entry.
		 */
		private String bookIds = "";
		
		@Override
		public void onFault() {

			hideProgressBar();
			
			// The retry message appears only when nothing has been listed yet.
			if(adapter.getCount() == 0){
				runOnUiThread(onNoResultRunnable);
			}
			
			displayServerError();
			
			// the page was not loaded, so it can be requested again
			page--;
		}

		@Override
		public void onAborted() {
			hideProgressBar();
			if(adapter.getCount() == 0){
				runOnUiThread(onNoResultRunnable);
			}
			
			// the page was not loaded, so it can be requested again
			page--;
		}
		
		
		
		@Override
		public void onResult(final Object result) {
			
			hideProgressBar();
			
			runOnUiThread(hideNoResultRunnable);
			
			// A null result goes through onFault, which also shows the error and decrements page.
			if (result == null) {
				onFault();
				return;
			}
			
			runOnUiThread(new Runnable() {
				public void run() {
						int i = 0;
						List<Title> items = adapter.getItems();
						// The result is an Object[] holding the JSON parser at index 0 and the
						// HTTP entity at index 1; the entity is consumed in the finally block.
						JsonParser jp = (JsonParser) ((Object[])result)[0];
						try {
							// advance stream to START_ARRAY first:
				            jp.nextToken();
				         // and then each time, advance to opening START_OBJECT
				            while (jp.nextToken() != JsonToken.END_ARRAY) {
				    			// parseTitle may return null; such entries are skipped and not
				    			// counted in i.
				    			Title title = JsonParserUtil.parseTitle(jp, bookIds);
				    			if(title != null){
				    				bookIds += title.id + ",";
				    				items.add(title);
				    				i++;
				    			}
				    			
				            }
				            
				            jp.close();
						} catch (Exception e) {
							e.printStackTrace();
							
						} finally {
							try {
								jp.close();
								 ((HttpEntity) ((Object[])result)[1]).consumeContent();
							} catch (IOException e) {								
								e.printStackTrace();
							}
							
							// Notifying in finally means titles added before a parse exception are
							// still shown.
							adapter.notifyDataSetChanged();
						}		

						// a full page was returned, so fetch the next one
						if (i != 0
								&& i >= pageSize) {
							displayProgressBar();
							if(publisherId == 0){
								new FindAllTitlesCommand(userId, ++page, pageSize, titlesListener).execute();
							} else{
								new FindComicsByPublisherCommand(userId, publisherId, ++page, pageSize, titlesListener).execute();			
							}
							
						}
				}

			});		

		}
	}
	
	private Runnable onNoResultRunnable = new Runnable() {
		public void run() {
			findViewById(R.id.store_titles_retry_msg).setVisibility(View.VISIBLE);
			
		}

	};
	
	private Runnable hideNoResultRunnable = new Runnable() {
		public void run() {
			findViewById(R.id.store_titles_retry_msg).setVisibility(View.GONE);
			
		}

	};
	
	

	/**
	 * The toast appears on every fault, even when titles are already listed.
	 */
	private void displayServerError(){
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(
						getApplicationContext(),
						"There has been an error on our server, please try again",
						Toast.LENGTH_SHORT).show();
			}
		});
		
	}
}
