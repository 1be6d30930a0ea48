/*
 * Shows the free comics as a list that loads itself page by page and opens a comic's info view
 * when a row is tapped. onResume calls loadMore, which raises the shared page counter and sends a
 * GetFreeComicsCommand. The inner listener stream-parses the JSON reply, appends each
 * IssueVariation to the adapter's list and, if the page had any entries, refreshes the list and
 * calls loadMore again. Requests keep chaining until a page comes back empty. Fault and abort
 * callbacks lower the counter again so the next request asks for the same page.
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
import com.bravelix.service.command.store.GetFreeComicsCommand;
import com.bravelix.service.helper.JsonParserUtil;
import com.bravelix.service.helper.ServiceResponseListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * 
 * List screen for displaying the available free comics.
 *
 */

public class FreeComicsScreen extends StoreBaseActivity
{
	/**
	 * Kept as a field so onPause and onDestroy can abort whatever request is in flight.
	 */
	private GetFreeComicsCommandListener freeComicsListener;
	private ComicsListAdapter adapter;
	/**
	 * Number of the last requested page; loadMore pre-increments it, so the first request asks for
	 * page 1. Lowering it after a fault makes the retry repeat that page, e.g. page 2 fails, page
	 * drops to 1, next loadMore asks for 2 again.
	 */
	private int page = 0;
	private final int pageSize = 10;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_free_comics);
		freeComicsListener = new GetFreeComicsCommandListener();
		setupWidgets();
	}
	
	private void setupWidgets()
	{
        TextView headerTitle = (TextView) findViewById(R.id.header_title);
        headerTitle.setText("Free Comics");
        
        ListView freeComicsList = (ListView) findViewById(R.id.store_freecomics_listview);
    	// Starts empty; the listener appends parsed items straight into this adapter's list and
    	// then notifies it.
    	adapter = new ComicsListAdapter(getApplicationContext(), new ArrayList<IssueVariation>());
        freeComicsList.setAdapter(adapter);
        freeComicsList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
        	public void onItemClick(android.widget.AdapterView<?> parent, View v, int position, long id) 
        	{
        		Intent comicInfoIntent = new Intent(FreeComicsScreen.this, ComicInfoScreen.class);
				// The tapped IssueVariation goes along as an extra, and replaceView swaps the view
				// inside the store activity group.
				comicInfoIntent.putExtra("extra_comic", adapter.getItem(position));
				comicInfoIntent.putExtra("extra_section", "section_store");
				StoreActivityGroup.group.replaceView("comic_info", false, comicInfoIntent);
            }
        });
	}
	
	/**
	 * Built once and handed to runOnUiThread, so the progress bar can be toggled from listener
	 * callbacks on any thread.
	 */
	private Runnable hideProgressBarRunnable = new Runnable() 
	{
		public void run() 
		{
			findViewById(R.id.store_freecomics_progressbar).setVisibility(View.GONE);
		}
	};
	
	private void hideProgressBar()
	{
		runOnUiThread(hideProgressBarRunnable);
	}
	
	private Runnable displayProgressBarRunnable = new Runnable() 
	{
		public void run() 
		{
			findViewById(R.id.store_freecomics_progressbar).setVisibility(View.VISIBLE);
		}
	};
	
	private void displayProgressBar()
	{
		runOnUiThread(displayProgressBarRunnable);
	}
	
	private void loadMore()
	{
		displayProgressBar();
		// Pre-increment: the page number sent is the new value of page.
		new GetFreeComicsCommand(UserManager.getInstance(getApplicationContext()).getUserId(), ++page, pageSize, freeComicsListener).execute();
	}
	
	@Override
	protected void onDestroy() 
	{
		freeComicsListener.abortRequest();
		adapter.imgDownloader.clearCache();
		super.onDestroy();
	}
	
	@Override
	protected void onPause() 
	{
		freeComicsListener.abortRequest();
		adapter.imgDownloader.clearCache();
		// Undoes one step because onResume's loadMore increments page again before its request.
		page--;
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		loadMore();
		super.onResume();
	}
	
	private class GetFreeComicsCommandListener extends ServiceResponseListener
	{
		/**
		 * Comma-separated ids of every item parsed so far, e.g. "12,15,"; passed to each
		 * parseIssueVariation call and kept across pages for the listener's lifetime.
		 */
		private String bookIds = "";
		
		@Override
		public void onFault()
		{
			page--;
			hideProgressBar();
		}

		@Override
		public void onAborted() 
		{
			page--;
			hideProgressBar();
		}
		
		@Override	
		public void onResult(final Object result)
		{
			// A null result is handled exactly like a fault.
			if (result == null)
			{
				onFault();
			}
			else
			{
				hideProgressBar();
				
				runOnUiThread(new Runnable() 
				{
					public void run() 
					{
						int count = 0;
						List<IssueVariation> items = adapter.getItems();
						
						// The result is an Object[] with the parser at index 0 and the HttpEntity
						// at index 1.
						JsonParser jp = (JsonParser)(((Object[])result)[0]);
						
						try
						{
							// Steps onto the root START_OBJECT; the loop then walks root fields
							// until the matching END_OBJECT.
							jp.nextToken();
			
							while (jp.nextToken() != JsonToken.END_OBJECT)
							{
								String namefield = jp.getCurrentName();
								jp.nextToken(); // move to value
			
								if (namefield.equals("Breadcrumbs"))
								{
									jp.skipChildren();
								}
								else if (namefield.equals("IssueStore"))
								{
									while (jp.nextToken() != JsonToken.END_OBJECT)
									{
										String issueStoreField = jp.getCurrentName();
										jp.nextToken(); // move to value
		
										if (issueStoreField.equals("IssueVariations"))
										{
											while (jp.nextToken() != JsonToken.END_OBJECT)
											{
												String variationsField = jp.getCurrentName();
												jp.nextToken(); // move to value
		
												if (variationsField.equals("Data"))
												{
													// Each pass lands on one array element, which
													// parseIssueVariation then reads.
													while (jp.nextToken() != JsonToken.END_ARRAY)
													{
														IssueVariation iv = JsonParserUtil.parseIssueVariation(jp, bookIds);
														
														if (iv != null)
														{
															bookIds += iv.id + ",";
															items.add(iv);
														}
														
														// Counts every element, even ones that parsed to
														// null, so a page of unparsable entries still
														// triggers the next page.
														count++;
													}
												}
											}
										}
									}
								}
							}
						}
						catch (Exception e)
						{
							// A parse error stops this page; items already added stay in the list.
							e.printStackTrace();
						}
						finally
						{
							try 
							{
								// Done in finally so the parser and HTTP content are released even
								// after a parse error.
								jp.close();
								((HttpEntity)(((Object[])result)[1])).consumeContent();
							} 
							catch (IOException e) 
							{
								e.printStackTrace();
							}
							
							// An empty page ends the chain; otherwise the list refreshes and the
							// next page is requested.
							if (count > 0)
							{
								adapter.notifyDataSetChanged();
								loadMore();
							}
						}
					}
				});
			}
		}
	};
}
