/*
 * Home screen of the library, showing a grid of up to 12 recently read comics, a collapsible menu
 * to the downloaded, titles and publishers screens, a store button and a download edit mode. In
 * edit mode the gallery adapter reports requests to dlEditListener, which gathers comic ids in
 * downloadList and removeList. The done button passes them to DownloadManager and empties both
 * lists. A broadcast receiver swaps the gallery for a progress bar while the library syncs and
 * rebuilds the adapter when sync ends or fails. The recently read cursor is managed by the group,
 * so this screen closes it when replacing it and on destroy.
 */
package com.bravelix.activity.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.bravelix.R;
import com.bravelix.activity.ComicInfoScreen;
import com.bravelix.activity.BravelixHome;
import com.bravelix.download.DownloadEditorListener;
import com.bravelix.download.DownloadListener;
import com.bravelix.download.DownloadManager;
import com.bravelix.model.comic.IssueVariation;
import com.bravelix.model.reader.Quality;
import com.bravelix.provider.ComicDBHelper;
import com.bravelix.reader.ReaderHelper;
import com.bravelix.utils.QualitySettingsUtils;

import java.util.ArrayList;

public class LibraryHomeScreen extends LibraryBaseActivity {

	private Cursor recently_read_cursor;
	
	private BroadcastReceiver sync_receiver;
	
	/**
	 * The two lists never share an id, because a request first cancels its pending opposite and
	 * duplicates are skipped.
	 */
	private ArrayList<Integer> removeList = new ArrayList<Integer>();
	private ArrayList<Integer> downloadList = new ArrayList<Integer>();
	// Collects pending download/remove requests; a request cancels its opposite
	private DownloadEditorListener dlEditListener = new DownloadEditorListener() {
		
		@Override
		public void remove(int comicId) {
			// Example: download(5) then remove(5) leaves both lists empty, so nothing is queued
			// for comic 5.
			if (downloadList.contains(comicId)) {
				// The cast selects remove(Object); remove(int) would drop by index instead of by
				// value.
				downloadList.remove((Integer) comicId);
			} else if (!removeList.contains(comicId)) {
				removeList.add(comicId);
			}
		}
		
		@Override
		public void download(int comicId) {
			if (removeList.contains(comicId)) {
				// Mirrors remove(): a pending removal is cancelled instead of queuing a download.
				removeList.remove((Integer) comicId);
			} else if (!downloadList.contains(comicId)) {
				downloadList.add(comicId);
			}
		}
	};
	
	private ComicsGalleryAdapter current_adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Layout is set before super.onCreate; the overridden setContentView in
		// LibraryBaseActivity wires the search button.
		setContentView(R.layout.library_home);
		super.onCreate(savedInstanceState);
		
		setupWidgets();
		registerSyncIntentsReceiver();
		setRecentlyReadComicsAdapter();
		
		// Download notifications open the home activity on the downloaded comics screen; the error
		// intent carries no action.
		final Intent onNotificationIntent = new Intent(this.getApplicationContext(), BravelixHome.class);
		onNotificationIntent.setAction("com.bravelix.graphiclyhome.GOTO_DL_COMICS_SCREEN");
		final Intent onErrorIntent = new Intent(this.getApplicationContext(), BravelixHome.class);
		DownloadManager.getInstance(this.getApplicationContext()).enableNotifications(onNotificationIntent, onErrorIntent);

	}

	@Override
	protected void onDestroy() {
		
		// unregisterReceiver throws if the receiver is not registered; the exception is printed so
		// destroy still reaches super.
		try {
			this.unregisterReceiver(sync_receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// A non-null adapter means setRecentlyReadComicsAdapter created a cursor, so that cursor
		// is released from the group and closed here.
		if (current_adapter != null) {
			current_adapter.clearImages();
			LibraryActivityGroup.group.stopManagingCursor(recently_read_cursor);
			recently_read_cursor.close();
		}
		current_adapter = null;
		super.onDestroy();
	}

	private void setupWidgets() {
		
		((TextView)findViewById(R.id.header_title)).setText("My Library");
		
    	// Tapping the header shows or hides the navigation menu and swaps the arrow icon to match.
    	findViewById(R.id.lib_recently_read_header).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				View nav_menu = findViewById(R.id.lib_nav_menu);
				ImageView dismiss_btn = (ImageView) findViewById(R.id.lib_menu_btn);
				
				if (nav_menu.getVisibility() == View.VISIBLE) {
					nav_menu.setVisibility(View.GONE);
					dismiss_btn.setImageResource(R.drawable.icon_down);
				} else {
					nav_menu.setVisibility(View.VISIBLE);
					dismiss_btn.setImageResource(R.drawable.icon_up);
				}
			}
		});
    	
    	findViewById(R.id.lib_header_download_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				displayDownloadView();
			}
		});
    	
    	// Done leaves edit mode, then sends the gathered removals and downloads to
    	// DownloadManager.
    	findViewById(R.id.lib_header_download_done_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideDownloadView();
				
				// Application context, captured final for use inside the download callbacks.
				final Context context = getApplicationContext();
				
				DownloadManager dl_manager = DownloadManager.getInstance(context);

				for (Integer i : removeList) 
				{
					// Each queued id is resolved to its IssueVariation before it is passed to the
					// manager.
					final IssueVariation iv = ComicDBHelper.getIssueVariation(context, i);
					dl_manager.deleteComic(iv, new DownloadListener() {
						
						@Override
						public void onStart(int comicId) {}
						
						@Override
						public void onFailed(int comicId) {}
						
						@Override
						public void onCompleted(int comicId) {
							// A finished delete clears the stored offline path; the toast goes
							// through runOnUiThread so it is shown on the UI thread whichever
							// thread calls back.
							ComicDBHelper.updateOfflinePath(context, comicId, null);
							LibraryHomeScreen.this.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Toast.makeText(context, iv.coverDescription + " has been deleted.", Toast.LENGTH_SHORT).show();
								}
							});
						}
						
						@Override
						public void onCancelled(int comicId) {}
	
						@Override
						public void onProgress(int comicId, int progress, int total) {}
	
					});
				}
				
				for(Integer i : downloadList) {
					final IssueVariation iv = ComicDBHelper.getIssueVariation(context, i);
					// Downloads use the quality from the settings, and completion stores the comic
					// folder's absolute path as the offline path.
					dl_manager.downloadComic(iv, QualitySettingsUtils.getDownloadQuality(context), new DownloadListener() {
						
						@Override
						public void onStart(int comicId) {}
						
						@Override
						public void onFailed(int comicId) {}
						
						@Override
						public void onCompleted(int comicId) {
							String local_path = ReaderHelper.getComicFolder(iv, context, false).getAbsolutePath();
							ComicDBHelper.updateOfflinePath(context, comicId, local_path);
						}
						
						@Override
						public void onCancelled(int comicId) {}

						@Override
						public void onProgress(int comicId, int progress, int total) {}

					});
				}
				
				// Cleared once the requests are queued, not when they finish, so the next edit
				// session starts empty.
				removeList.clear();
				downloadList.clear();
			}
		});
    	
		GridView grid_view = (GridView) findViewById(R.id.lib_recent_comics_gallery); 
	    grid_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				Cursor target = (Cursor)parent.getItemAtPosition(position);
				IssueVariation iv = ComicDBHelper.convertToIV(v.getContext(), target);
				seeComicInfo(iv);
			}
		});
	    
	    // Long-press on a gallery item opens ComicContextMenu.
	    grid_view.setOnCreateContextMenuListener(new ComicContextMenu(this));
	    
		findViewById(R.id.lib_home_store_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The store button asks the home activity to navigate to the "store" section.
				Intent intent = new Intent(LibraryHomeScreen.this, BravelixHome.class);
				intent.setAction("com.bravelix.graphiclyhome.NAVIGATE");
				intent.putExtra("extra_section", "store");
				startActivity(intent);
			}
		});
	    
	    findViewById(R.id.browse_downloaded_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(LibraryHomeScreen.this, DownloadedComicsScreen.class);
				// These keys match the DOWNLOADED_COMICS, TITLES and PUBLISHERS constants in
				// LibraryActivityGroup.
				LibraryActivityGroup.group.replaceView("collection_downloaded", false, i);
			}
		});
	    
	    findViewById(R.id.browse_titles_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(LibraryHomeScreen.this, TitlesScreen.class);
				LibraryActivityGroup.group.replaceView("collection_titles", false, i);
			}
		});
	    
	    findViewById(R.id.browse_publishers_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(LibraryHomeScreen.this, PublishersScreen.class);
				LibraryActivityGroup.group.replaceView("collection_publishers", false, i);
			}
		});
	}
    
	private void registerSyncIntentsReceiver() {

		sync_receiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, final Intent intent) {
				String action = intent.getAction();
				// SYNCING hides the gallery behind a progress bar and its text.
				if (action.equals("bravelix.intent.library.SYNCING")) {
					
					LibraryHomeScreen.this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							ProgressBar progressbar = (ProgressBar)findViewById(R.id.lib_home_sync_progressbar);
							progressbar.setVisibility(View.VISIBLE);
							findViewById(R.id.lib_gallery_viewflipper).setVisibility(View.GONE);
							
							findViewById(R.id.lib_home_sync_txt).setVisibility(View.VISIBLE);
							
							// Missing extras default to 0 of 100; for example, progress 30 with
							// total 60 fills half the bar.
							int progress = intent.getIntExtra("extra_progress", 0);
							int total = intent.getIntExtra("extra_progress_total", 100);
							
							progressbar.setMax(total);
							progressbar.setProgress(progress);
							
							if (recently_read_cursor != null) {
								// The cursor is deactivated during sync; SYNCED or FAILED builds a
								// fresh one through setRecentlyReadComicsAdapter.
								recently_read_cursor.deactivate();
							}
						}
					});
				} else if (action.equals("bravelix.intent.library.SYNCED")) {
					// SYNCED and FAILED restore the same views and rebuild the adapter in the same
					// way.
					LibraryHomeScreen.this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							findViewById(R.id.lib_home_sync_progressbar).setVisibility(View.GONE);
							
							findViewById(R.id.lib_home_sync_txt).setVisibility(View.GONE);
							
							findViewById(R.id.lib_gallery_viewflipper).setVisibility(View.VISIBLE);
							setRecentlyReadComicsAdapter();
						}
					});									
				} else if (action.equals("bravelix.intent.library.FAILED")) {
					LibraryHomeScreen.this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							findViewById(R.id.lib_home_sync_progressbar).setVisibility(View.GONE);
							
							findViewById(R.id.lib_home_sync_txt).setVisibility(View.GONE);
							
							findViewById(R.id.lib_gallery_viewflipper).setVisibility(View.VISIBLE);
							setRecentlyReadComicsAdapter();
						}
					});									
				}
			}
		};
		
		// The filter holds exactly the three actions that onReceive handles.
		IntentFilter intentFilter = new IntentFilter("bravelix.intent.library.SYNCING");
		intentFilter.addAction("bravelix.intent.library.SYNCED");
		intentFilter.addAction("bravelix.intent.library.FAILED");
		
		registerReceiver(sync_receiver, intentFilter);
	}
	
	private void setRecentlyReadComicsAdapter() {
		// As in onDestroy, the previous cursor is released from the group and closed before it is
		// replaced.
		if (current_adapter != null) {
			current_adapter.clearImages();
			LibraryActivityGroup.group.stopManagingCursor(recently_read_cursor);
			recently_read_cursor.close();
		}
		// At most 12 recently read comics. The cursor is managed by the group activity, not this
		// screen, so this screen closes the one it replaces, and its last one at destroy.
		recently_read_cursor = ComicDBHelper.getLastRead(this, 12);
		LibraryActivityGroup.group.startManagingCursor(recently_read_cursor);
		
		GridView grid_view = (GridView) findViewById(R.id.lib_recent_comics_gallery);
		
		// The adapter gets dlEditListener, which is how edit-mode taps reach downloadList and
		// removeList.
		current_adapter = new ComicsGalleryAdapter(this.getApplicationContext(), recently_read_cursor, dlEditListener);
		grid_view.setAdapter(current_adapter);
		
		ViewFlipper gallery_viewflipper = (ViewFlipper)findViewById(R.id.lib_gallery_viewflipper);
		// With no rows the flipper moves from the gallery to its other view; with rows it returns
		// to the gallery.
		if (current_adapter.getCount() == 0) {
			if (gallery_viewflipper.getCurrentView().getId() == R.id.lib_recent_comics_gallery) {
				gallery_viewflipper.showNext();
			}
		} else {
			if (gallery_viewflipper.getCurrentView().getId() != R.id.lib_recent_comics_gallery) {
				gallery_viewflipper.showPrevious();
			}
		}
	}
	
	private void displayDownloadView() {
		// The adapter enters download mode, and the header flips to its second view only if it is
		// showing the first.
		current_adapter.setDownloadMode(true);
		ViewFlipper flipper = (ViewFlipper)findViewById(R.id.lib_header_download_viewflipper);
		if (flipper.getCurrentView().getId() == R.id.lib_flipper_view1) flipper.showNext();
	}
	
	private void hideDownloadView() {
		// Leaving download mode flips the header back to lib_flipper_view1 if it is not already
		// showing.
		current_adapter.setDownloadMode(false);
		
		ViewFlipper flipper = (ViewFlipper)findViewById(R.id.lib_header_download_viewflipper);
		if (flipper.getCurrentView().getId() != R.id.lib_flipper_view1) flipper.showPrevious();
	}
	
	private void seeComicInfo(IssueVariation iv) {

		Intent comic_info_intent = new Intent(this, ComicInfoScreen.class);
		comic_info_intent.putExtra("extra_comic", iv);
		comic_info_intent.putExtra("extra_save_cover", true);
		comic_info_intent.putExtra("extra_section", "section_library");

		// Opens the comic's info under the group's "comic_info" key, with the same extras as in
		// DownloadedComicsScreen.
		LibraryActivityGroup.group.replaceView("comic_info", false, comic_info_intent);
	}
}
