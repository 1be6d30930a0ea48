/*
 * Builds the long-press menu for one comic row. It reads that row's cursor and picks one of three
 * menu resources, based on whether a local comic path is stored and, if not, whether the device is
 * online. It then attaches click handlers to whichever of the download, delete, read and info
 * items that resource contains. Every handler works on one IssueVariation built from the cursor
 * when the menu opens. Download and delete go through the DownloadManager singleton, and on
 * completion write the offline path back to the database: the comic folder after a download, null
 * after a delete.
 */
package com.bravelix.activity.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.bravelix.R;
import com.bravelix.activity.ComicInfoScreen;
import com.bravelix.download.DownloadListener;
import com.bravelix.download.DownloadManager;
import com.bravelix.model.comic.IssueVariation;
import com.bravelix.provider.ComicDBHelper;
import com.bravelix.reader.ReaderHelper;
import com.bravelix.utils.GlobalUtils;
import com.bravelix.utils.QualitySettingsUtils;
import com.bravelix.utils.ReaderUtils;

import java.io.File;

public class ComicContextMenu implements View.OnCreateContextMenuListener {
	
	/**
	 * Supplies the menu inflater, runOnUiThread, toasts and the reader launch.
	 */
	private Activity activity;
	
	public ComicContextMenu(Activity activity) {
		super();
		this.activity = activity;
	}	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The casts assume the listener is attached to an AdapterView, whose context menus carry
		// an AdapterContextMenuInfo with the pressed row's position.
		AdapterView<?> view = (AdapterView<?>) v;
		final MenuInflater inflater = activity.getMenuInflater();		
		AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Cursor c = (Cursor) view.getItemAtPosition(cmi.position);
		// A non-null path selects the downloaded menu; otherwise connectivity decides between the
		// normal and offline menus.
		String offlinePath = c.getString(c.getColumnIndex("comic_local_path"));
		if (offlinePath != null) {
			inflater.inflate(R.menu.comic_popup_downloaded, menu);
		} else {
			if (GlobalUtils.hasInternetConnection(v.getContext())) {
				inflater.inflate(R.menu.comic_popup, menu);
			} else {
				inflater.inflate(R.menu.comic_popup_no_internet, menu);
			}
		}
			
		menu.setHeaderTitle("Options");
		
		// The download callbacks capture the application context, and those callbacks may fire
		// after the menu and screen are gone.
		final Context context = activity.getApplicationContext();
		// The row is converted once, while the cursor is positioned on it, so that every handler
		// below uses this snapshot even if the cursor moves later.
		final IssueVariation iv = ComicDBHelper.convertToIV(context, c);
		
		final MenuItem download_btn = menu.findItem(R.id.comic_popup_download);
		// Each item exists only in some of the three menu resources, so findItem can return null.
		if (download_btn != null) {
			download_btn.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					DownloadManager.getInstance(context).downloadComic(iv, 
							QualitySettingsUtils.getDownloadQuality(context),
							new DownloadListener() {
						
								@Override
								public void onStart(int ivId) {
								}
						
								@Override
								public void onFailed(int ivId) {
								}
						
								@Override
								public void onCompleted(int ivId) {
									// Only completion is acted on: the folder the comic was saved
									// to becomes the stored offline path, and the other callbacks
									// do nothing.
									ComicDBHelper.updateOfflinePath(context, ivId, ReaderHelper.getComicFolder(iv, context, false).getAbsolutePath());
								}
						
								@Override
								public void onCancelled(int ivId) {
								}
						
								@Override
								public void onProgress(int ivId, int progress, int max) {
								}
							});
					return true;
				}			
			});
		}
		
		final MenuItem delete_btn = menu.findItem(R.id.comic_popup_delete);
		if (delete_btn != null) {
			delete_btn.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					DownloadManager.getInstance(context).deleteComic(iv, new DownloadListener() {
							
							@Override
							public void onStart(int ivId) {
							}
					
							@Override
							public void onFailed(int ivId) {
							}
					
							@Override
							public void onCompleted(int ivId) {
								// Clearing the stored path marks the comic as not downloaded for
								// the adapters and for this menu.
								ComicDBHelper.updateOfflinePath(context, ivId, null);	
								// The toast is posted to the UI thread because the delete callback
								// may arrive on another thread.
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(activity, iv.coverDescription + " has been deleted.", Toast.LENGTH_SHORT).show();
									}
								});
							}
					
							@Override
							public void onCancelled(int ivId) {
							}
					
							@Override
							public void onProgress(int ivId, int progress, int max) {
							}
						});
					return true;
				}			
			});
		}
		
		final MenuItem read_btn = menu.findItem(R.id.comic_popup_readcomic);
		if (read_btn != null) {
			read_btn.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					File comicFolder = ReaderHelper.getComicFolder(iv, context, false);
					// When the folder exists, the reader receives its path in offlinePath;
					// otherwise the IssueVariation is passed on as loaded from the database.
					if (comicFolder.exists()) {
						iv.offlinePath = comicFolder.getAbsolutePath();
					}
        			ReaderUtils.startReader(activity, iv);
					return true;
				}			
			});		
		}
		
		final MenuItem seeinfo_btn = menu.findItem(R.id.comic_popup_seeinfo);
		if (seeinfo_btn != null) {
			seeinfo_btn.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent comic_info_intent = new Intent(activity, ComicInfoScreen.class);
					// These are the same extras that ComicsScreen sends when a row is tapped.
					comic_info_intent.putExtra("extra_comic", iv);
					comic_info_intent.putExtra("extra_save_cover", true);
					comic_info_intent.putExtra("extra_section", "section_library");
					LibraryActivityGroup.group.replaceView("comic_info", false, comic_info_intent);
	        		return true;
				}			
			});
		}		
	}
}
