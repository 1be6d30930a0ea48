/*
 * Library screen listing comics, either for a single Title passed in the intent or every issue
 * variation when no header is given. Tapping a row opens the comic info view inside the library
 * activity group, and a long press uses ComicContextMenu. The header download button puts the
 * adapter into download mode and flips the header. Checkbox toggles then collect ids in removeList
 * and downloadList through dlEditListener. The done button leaves download mode, requests a delete
 * for each id in removeList and a download for each id in downloadList, and then empties both
 * lists.
 */
package com.bravelix.activity.library;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.bravelix.R;
import com.bravelix.activity.ComicInfoScreen;
import com.bravelix.download.DownloadEditorListener;
import com.bravelix.download.DownloadListener;
import com.bravelix.download.DownloadManager;
import com.bravelix.model.comic.IssueVariation;
import com.bravelix.model.comic.Title;
import com.bravelix.provider.ComicDBHelper;
import com.bravelix.reader.ReaderHelper;
import com.bravelix.utils.QualitySettingsUtils;

import java.util.ArrayList;

public class ComicsScreen extends LibraryBaseActivity {
	
	/**
	 * Intent key for a Serializable header: a Title selects that title's comics, and absence
	 * selects all comics.
	 */
	public static final String EXTRA_HEADER = "header_title";
	/**
	 * Replaced by setComicsAdapter; the download-mode toggles act on it.
	 */
	private ComicsListAdapter current_adapter;
			
	/**
	 * Pending ids; dlEditListener keeps any id from being in both lists at once.
	 */
	private ArrayList<Integer> removeList = new ArrayList<Integer>();
	private ArrayList<Integer> downloadList = new ArrayList<Integer>();	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.library_comics);
		super.onCreate(savedInstanceState);	
		
		setupWidgets(getIntent().getSerializableExtra(EXTRA_HEADER));
	}	

	private void setupWidgets(Object header) {
		TextView header_view = (TextView) findViewById(R.id.header_title);		
		if (header != null) {
			if (header instanceof Title) {
				// Shows the title name, a middle dot and the publisher in small light-grey text.
				header_view.setText(Html.fromHtml(((Title)header).name + " &middot; " + "<small><font color=\"#CCCCCC" + "\">" + ((Title)header).publisher + "</font></small>"));
				
				setComicsAdapter(ComicDBHelper.getComicsForTitle(this, ((Title)header).id));				
			}
		} else {
			header_view.setText("My Comics");
			setComicsAdapter(ComicDBHelper.getAllIssueVariations(this));
		}
		
		ListView comicsList = (ListView) findViewById(R.id.lib_comics_listview);
		comicsList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// The cursor at the tapped position is converted into the IssueVariation passed to
				// the info screen.
				IssueVariation iv = ComicDBHelper.convertToIV(v.getContext(), (Cursor)parent.getItemAtPosition(position));				
				seeComicInfo(iv);				
			}
		});
		comicsList.setOnCreateContextMenuListener(new ComicContextMenu(this));
		
		findViewById(R.id.lib_header_download_btn).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				displayDownloadView();
			}
		});
		
		findViewById(R.id.lib_header_download_done_btn).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				hideDownloadView();
				// The application context is captured because the callbacks below can fire after
				// this screen is gone.
				final Context context = getApplicationContext();
				
				DownloadManager dl_manager = DownloadManager.getInstance(context);
				// All deletions are requested before any downloads, and each id is reloaded from
				// the database.
				for (Integer i : removeList) {
					final IssueVariation iv = ComicDBHelper.getIssueVariation(context, i); 
					dl_manager.deleteComic(iv, new DownloadListener(){
						
						@Override
						public void onStart(int ivId) {
						}
				
						@Override
						public void onFailed(int ivId) {
						}
				
						@Override
						public void onCompleted(int ivId) {
							// Clearing the stored path makes the list show the comic as not
							// downloaded.
							ComicDBHelper.updateOfflinePath(context, ivId, null);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(context, iv.coverDescription + " has been deleted.", Toast.LENGTH_SHORT).show();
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
				}
				
				for (Integer i : downloadList) {
					final IssueVariation iv = ComicDBHelper.getIssueVariation(context, i);
					dl_manager.downloadComic(iv, QualitySettingsUtils.getDownloadQuality(context), new DownloadListener() {
									
						@Override
						public void onStart(int ivId) {
						}
				
						@Override
						public void onFailed(int ivId) {
						}
				
						@Override
						public void onCompleted(int ivId) {
							// On completion the comic folder's path is stored as the offline path.
							ComicDBHelper.updateOfflinePath(context, ivId, ReaderHelper.getComicFolder(iv, context, false).getAbsolutePath() );
						}
				
						@Override
						public void onCancelled(int ivId) {
						}
				
						@Override
						public void onProgress(int ivId, int progress, int max) {
						}
					});
				}
				
				// The lists are emptied as soon as the requests are issued, whatever their
				// outcome.
				removeList.clear();
				downloadList.clear();				
			}
		});		
	}
	
	private void displayDownloadView() {
		current_adapter.setDownloadMode(true);
		
		final ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.lib_header_download_viewflipper);
		// Flipping only from the first view means a second press cannot cycle past the download
		// header.
		if (viewFlipper.getCurrentView().getId() == R.id.lib_flipper_view1) {
			viewFlipper.showNext();
		}
	}
	
	private void hideDownloadView() {
		current_adapter.setDownloadMode(false);
		
		final ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.lib_header_download_viewflipper);
		// Mirrors displayDownloadView: the flipper only steps back when it is not already on the
		// first view.
		if (viewFlipper.getCurrentView().getId() != R.id.lib_flipper_view1) {
			viewFlipper.showPrevious();
		}
	}	
	
	private void setComicsAdapter(Cursor comics_cursor) {
		// The activity manages the cursor's lifecycle from here on.
		startManagingCursor(comics_cursor);
		
		ListView comicsList = (ListView) findViewById(R.id.lib_comics_listview);
		if (current_adapter != null) {
			// The old adapter's image cache is cleared before that adapter is replaced.
			current_adapter.clearImages();
		}
		
		current_adapter = new ComicsListAdapter(this, comics_cursor, dlEditListener);
		comicsList.setAdapter(current_adapter);
	}	
	
	private void seeComicInfo(IssueVariation iv) {
		Intent comic_info_intent = new Intent(this, ComicInfoScreen.class);
		comic_info_intent.putExtra("extra_comic", iv);
		comic_info_intent.putExtra("extra_save_cover", true);
		comic_info_intent.putExtra("extra_section", "section_library");
		LibraryActivityGroup.group.replaceView("comic_info", false, comic_info_intent);
	}	
	
	/**
	 * A toggle first cancels a pending opposite request and only otherwise queues a new one. For
	 * example, unchecking stored comic 5 adds 5 to removeList, and checking it again removes 5,
	 * leaving nothing queued. Checking comic 7 adds it to downloadList, and unchecking it drops
	 * it.
	 */
	private DownloadEditorListener dlEditListener = new DownloadEditorListener() {

		@Override
		public void remove(int id) {
			if (downloadList.contains(id)) {
				// Integer.valueOf selects remove(Object); a plain int would call remove(int index)
				// and remove by position.
				downloadList.remove(Integer.valueOf(id));
			} else if (!removeList.contains(id)) {
				removeList.add(id);
			}			
		}

		@Override
		public void download(int id) {
			if (removeList.contains(id)) {
				removeList.remove(Integer.valueOf(id));
			} else if (!downloadList.contains(id)) {
				downloadList.add(id);
			}			
		}		
	};
}
