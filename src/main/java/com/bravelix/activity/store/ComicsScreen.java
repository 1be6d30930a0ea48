/*
 * Store screen that lists every issue of one comic. It loads the issues in pages of 10 through
 * FindIssuesByComicCommand and appends them to a ComicsListAdapter. The page counter is increased
 * before each request and decreased when a request faults, aborts or is paused, so the next load
 * asks for the same page again. Each result is parsed on the UI thread. When the page had entries,
 * the screen refreshes the adapter and requests the next page at once, so loading continues until
 * a page comes back empty. Tapping a row opens ComicInfoScreen through the store's activity group.
 */
package com.bravelix.activity.store;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravelix.R;
import com.bravelix.activity.ComicInfoScreen;
import com.bravelix.manager.UserManager;
import com.bravelix.model.comic.IssueVariation;
import com.bravelix.service.command.store.FindIssuesByComicCommand;
import com.bravelix.service.helper.JsonParserUtil;
import com.bravelix.service.helper.ServiceResponseListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class ComicsScreen extends StoreBaseActivity {
	private final int pageSize=10;
	/**
	 * The number of the last page requested; loadMore increments it before sending, so the first
	 * request asks for page 1.
	 */
	private int page=0;
	private int comicId;
	private ComicsListAdapter adapter;
	private GetComicsCommandListener comicsListener;
	
	public static final String EXTRA_TITLE_NAME = "extra_title_name";
	public static final String EXTRA_TITLE_ID = "extra_title_id";
		
	@Override
    public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.store_comics);
        super.onCreate(savedInstanceState);   
        comicsListener = new GetComicsCommandListener();
        setupWidgets(getIntent().getStringExtra(EXTRA_TITLE_NAME)); 
        // Read after setupWidgets but before any request, since the first loadMore runs in
        // onResume, which follows onCreate.
        comicId = getIntent().getIntExtra(EXTRA_TITLE_ID, 0);
    }
	
	private void setupWidgets(String title){
		((TextView)this.findViewById(R.id.header_title)).setText(title);
		
		ListView comicslist = (ListView)this.findViewById(R.id.store_comics_listview);
		    			
		adapter = new ComicsListAdapter(getApplicationContext(),new ArrayList<IssueVariation>());
		comicslist.setAdapter(adapter);

		comicslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	Intent comic_info_intent = new Intent(ComicsScreen.this, ComicInfoScreen.class);
        		comic_info_intent.putExtra("extra_comic",adapter.getItem(position));
        		comic_info_intent.putExtra("extra_section", "section_store");
        		StoreActivityGroup.group.replaceView( "comic_info", false, comic_info_intent);
            }
		});
	}
	
	/**
	 * Each runnable is posted through runOnUiThread, so the progress bar can be shown or hidden
	 * from listener callbacks on any thread.
	 */
	private Runnable hideProgressBarRunnable = new Runnable() {
		public void run() {
			ComicsScreen.this.findViewById(R.id.store_comics_progressbar).setVisibility(View.GONE);
		}
	};
	
	private void hideProgressBar(){
		this.runOnUiThread(hideProgressBarRunnable);	
	}
	
	private Runnable displayProgressBarRunnable = new Runnable() {
		public void run() {
			ComicsScreen.this.findViewById(R.id.store_comics_progressbar).setVisibility(View.VISIBLE);
		}
	};
	
	private void displayProgressBar(){
		this.runOnUiThread(displayProgressBarRunnable);	
	}
	
	private void loadMore(){
		displayProgressBar();
		// One request per call; the listener calls loadMore again after a page that had entries,
		// which gives the chain of page loads.
		new FindIssuesByComicCommand(UserManager.getInstance(getApplicationContext()).getUserId(), comicId, ++page, pageSize, comicsListener).execute();
	}
	
	@Override
	protected void onDestroy() {
		comicsListener.abortRequest();
		adapter.imgDownloader.clearCache();
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		// Pausing cancels the request in flight and steps page back one, so the loadMore in
		// onResume increments it to the same number again.
		comicsListener.abortRequest();
		adapter.imgDownloader.clearCache();
		page--;
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		// Also runs on first start after onCreate, which makes this the initial load.
		loadMore();
		super.onResume();
	}
	
	private class GetComicsCommandListener extends ServiceResponseListener{
		/**
		 * Grows by "id," for each issue parsed, for example "7,9," after ids 7 and 9, and is
		 * passed to every later parse call.
		 */
		private String bookIds = "";
		
		@Override
		public void onFault() {
			// Stepping back lets the next loadMore retry the page that failed.
			--page;
			hideProgressBar();
		}
		
		@Override
		public void onAborted() {
			--page;
			hideProgressBar();
		}
		
		@Override
		public void onResult(Object result) {
			hideProgressBar();

			if (result == null) {
				// A null result is handled exactly like a fault.
				onFault();
			} else {
				// Parsing runs on the UI thread because it appends to the adapter's backing list.
				ComicsScreen.this.runOnUiThread(new Runnable() {
					public void run() {
						int count=0;
						String namefield;
						List<IssueVariation> items = adapter.getItems();
						// The result is a two-element array: the streaming JSON parser first and
						// the HTTP entity it reads from second.
						JsonParser jp =(JsonParser)((Object[])result)[0];
						try {
							// Only the top-level "Data" array is read; other fields are skipped
							// token by token until the closing brace.
							while (jp.nextToken() != JsonToken.END_OBJECT) {
								namefield = jp.getCurrentName();
								if (jp.getCurrentToken() == JsonToken.START_ARRAY && namefield.equals("Data")) {
									while (jp.nextToken() != JsonToken.END_ARRAY) {
										IssueVariation iv = JsonParserUtil.parseIssueVariation(jp, bookIds);
										if(iv != null){
											bookIds += iv.id +",";
											items.add(iv);
										}
										// Counts every array entry, including entries the parser
										// returned as null, so a page made only of such entries
										// still triggers another load.
										++count;
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							try {
								// Closing the parser and consuming the entity happen in finally,
								// so the connection is released even when parsing throws.
								jp.close();
								((HttpEntity)((Object[])result)[1]).consumeContent();
							} catch (IOException e) {
								e.printStackTrace();
							}
							// keep paging while the last page returned items
							if (count > 0) {
								// Rebuilds the section index as well as the rows, through the
								// adapter's override.
								adapter.notifyDataSetChanged();
								ComicsScreen.this.loadMore();
							}
						}
					}
				});
			}
		}
	}
}
