/*
 * Lists the user's downloaded comics and flips to an empty message when there are none. onCreate
 * sets the layout, wires row clicks, builds the data observer and only then builds the adapter,
 * because setDownloadedComicsAdapter registers that observer on the new cursor. Each change
 * reported by the cursor re-runs displayEmptyMessage against the adapter's row count. A tapped row
 * becomes an IssueVariation that is shown under the shared group's "comic_info" key, and onDestroy
 * unregisters the observer from the cursor.
 */
package com.bravelix.activity.library;

import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bravelix.R;
import com.bravelix.activity.ComicInfoScreen;
import com.bravelix.model.comic.IssueVariation;
import com.bravelix.provider.ComicDBHelper;

public class DownloadedComicsScreen extends LibraryBaseActivity {

	private Cursor dl_comics_cursor;
    private DownloadedComicsListAdapter current_adapter;
	
	private DataSetObserver dl_comics_data_observer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.library_dl_comics);
		setupWidgets();
		
		// Must exist before setDownloadedComicsAdapter runs, since that method registers this same
		// instance on the cursor.
		dl_comics_data_observer = new DataSetObserver() {
			
			@Override
			public void onChanged() {
				// Keeps the list/empty-message flipper in step with the row count each time the
				// cursor content changes.
				displayEmptyMessage();
				super.onChanged();
			}

			@Override
			public void onInvalidated() {
				super.onInvalidated();
			}
			
		};
		
		setDownloadedComicsAdapter();
	}

	private void setupWidgets() {
    	
		((TextView)findViewById(R.id.header_title)).setText("Downloaded Comics");
		
		ListView dlComicsList = (ListView) findViewById(R.id.lib_dlcomics_listview);
		dlComicsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				// The item at the tapped position is used as a Cursor, and convertToIV reads the
				// comic from it.
				Cursor target = (Cursor)parent.getItemAtPosition(position);
				IssueVariation iv = ComicDBHelper.convertToIV(v.getContext(), target);
				seeComicInfo(iv);
			}
		});
	}

	private void setDownloadedComicsAdapter() {
		dl_comics_cursor = ComicDBHelper.getDownloadedComics(this);
		// Managed by this activity, so the cursor follows this activity's lifecycle.
		startManagingCursor(dl_comics_cursor);

		ListView dlComicsList = (ListView) findViewById(R.id.lib_dlcomics_listview);

		// Only a previous adapter has images to clear; on the first call current_adapter is still
		// null.
		if (current_adapter != null) {
			current_adapter.clearImages();
		}
		
		current_adapter = new DownloadedComicsListAdapter(this, dl_comics_cursor);
		dlComicsList.setAdapter(current_adapter);
		dl_comics_cursor.registerDataSetObserver(dl_comics_data_observer);
		// The observer only reacts to later changes, so the empty state is checked once here for
		// the initial rows.
		displayEmptyMessage();
	}
	
	/**
	 * Flips between the list and the empty message depending on whether there are downloaded comics.
	 */
	private void displayEmptyMessage() {
		
		ViewFlipper viewFlipper = (ViewFlipper)findViewById(R.id.lib_dlcomics_viewflipper);
		// With 0 rows and the list showing, showNext moves to the message; with rows and the
		// message showing, showPrevious returns to the list. Otherwise the flipper stays as it is.
		if (current_adapter.getCount() == 0) {
			if (viewFlipper.getCurrentView().getId() == R.id.lib_dlcomics_listview) {
				viewFlipper.showNext();
			}
		} else {
			if (viewFlipper.getCurrentView().getId() != R.id.lib_dlcomics_listview) {
				viewFlipper.showPrevious();
			}
		}
	}
	
	@Override
	protected void onDestroy() {

		// Guarded so destroy still completes if no cursor was obtained.
		if (dl_comics_cursor != null) {
			dl_comics_cursor.unregisterDataSetObserver(dl_comics_data_observer);
		}
		
		super.onDestroy();
	}

	private void seeComicInfo(IssueVariation iv) {

		Intent comic_info_intent = new Intent(this, ComicInfoScreen.class);
		// The comic, a flag to save its cover and the library section travel as extras to
		// ComicInfoScreen.
		comic_info_intent.putExtra("extra_comic", iv);
		comic_info_intent.putExtra("extra_save_cover", true);
		comic_info_intent.putExtra("extra_section", "section_library");

		// Navigation goes through the static group set in LibraryActivityGroup.onCreate.
		LibraryActivityGroup.group.replaceView("comic_info", false, comic_info_intent);
	}
	
}
