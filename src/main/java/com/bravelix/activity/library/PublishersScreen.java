/*
 * Shows the library's publishers in one of three groups (normal, indie, creator-owned), picked by
 * tapping one of three header labels. Each tap recolors the labels, queries PublisherDBHelper for
 * that group and swaps a fresh PubsListAdapter into the list, with the chosen label set bold. The
 * current_adapter field is the only state shared across these steps: each swap, onPause and
 * onDestroy work on it. Tapping a row turns that row into a Publisher and opens TitlesScreen for
 * it through LibraryActivityGroup.
 */
package com.bravelix.activity.library;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravelix.R;
import com.bravelix.model.comic.Publisher;
import com.bravelix.provider.PublisherDBHelper;

public class PublishersScreen extends LibraryBaseActivity {	

	/**
	 * Adapter of the group now shown; null before the first swap and after onDestroy. The swap
	 * methods read the old cursor from it so they can close it.
	 */
	private PubsListAdapter current_adapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.library_browse_publishers);
		super.onCreate(savedInstanceState);
		// Listeners are attached first; the three lines after set the starting colors by hand,
		// marking the normal group as selected, because no label tap has run yet.
		setupWidgets();
		((TextView)findViewById(R.id.lib_pubs_main_txt)).setTextColor(getResources().getColor(R.color.lib_pubs_subheader_selected_txt));
		((TextView)findViewById(R.id.lib_pubs_indie_txt)).setTextColor(getResources().getColor(R.color.lib_pubs_subheader_txt));
		((TextView)findViewById(R.id.lib_pubs_crea_owned_txt)).setTextColor(getResources().getColor(R.color.lib_pubs_subheader_txt));
		// Colors and bold face are set in separate places, so any new entry path has to set both
		// to keep the labels consistent.
		setupNormalPublishersAdapter();
	}

	@Override
	protected void onDestroy() {
		if(current_adapter!=null) {
			// Cached logos are freed before the adapter reference is dropped; its cursor is left
			// to the activity, which manages it.
			current_adapter.clearImages();
			current_adapter = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if(current_adapter!=null) {
			// The adapter is kept so the list stays in place; rows bound later call download
			// again, so logos are fetched again as needed.
			current_adapter.clearImages();
		}
		super.onPause();
	}

	private void setupWidgets() {
		((TextView)findViewById(R.id.header_title)).setText("Browse by Publishers");
		// Each of the three label listeners follows the same pattern: mark itself with the
		// selected color, mark the other two as unselected, then swap the list to its group.
		findViewById(R.id.lib_pubs_main_txt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((TextView)v).setTextColor(getResources().getColor(R.color.lib_pubs_subheader_selected_txt));
				((TextView)findViewById(R.id.lib_pubs_indie_txt)).setTextColor(getResources().getColor(R.color.lib_pubs_subheader_txt));
				((TextView)findViewById(R.id.lib_pubs_crea_owned_txt)).setTextColor(getResources().getColor(R.color.lib_pubs_subheader_txt));
				setupNormalPublishersAdapter();
			}
		});

		// Indie label: same pattern, loading the indie group.
		findViewById(R.id.lib_pubs_indie_txt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((TextView)v).setTextColor(getResources().getColor(R.color.lib_pubs_subheader_selected_txt));
				((TextView)findViewById(R.id.lib_pubs_main_txt)).setTextColor(getResources().getColor(R.color.lib_pubs_subheader_txt));
				((TextView)findViewById(R.id.lib_pubs_crea_owned_txt)).setTextColor(getResources().getColor(R.color.lib_pubs_subheader_txt));
				setupIndiePublishersAdapter();
			}
		});

		// Creator-owned label: same pattern, loading the creator-owned group.
		findViewById(R.id.lib_pubs_crea_owned_txt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((TextView)v).setTextColor(getResources().getColor(R.color.lib_pubs_subheader_selected_txt));
				((TextView)findViewById(R.id.lib_pubs_main_txt)).setTextColor(getResources().getColor(R.color.lib_pubs_subheader_txt));
				((TextView)findViewById(R.id.lib_pubs_indie_txt)).setTextColor(getResources().getColor(R.color.lib_pubs_subheader_txt));
				setupCreaOwnedPublishersAdapter();
			}
		});

		ListView publisherList = (ListView)findViewById(R.id.lib_pubs_listview);
		publisherList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// For a CursorAdapter the item at a position is the shared cursor moved to that
				// row, so it must be read here before anything moves it.
				Cursor publisher_cursor = (Cursor)parent.getItemAtPosition(position);
				// Reads the current row of the cursor into a Publisher object.
				Publisher target = PublisherDBHelper.convertToPublisher(v.getContext(), publisher_cursor);
				gotoTitleScreen(target);
			}
		});		
	}
	
	/**
	 * Swaps the list to normal publishers. The new cursor is handed to the activity to manage, and
	 * the cursor of the earlier tab is closed.
	 */
	private void setupNormalPublishersAdapter() {
		Cursor	publishers_cursor = PublisherDBHelper.getNormalPublishers(this);
		// The activity will deactivate, requery and close this cursor along with its own
		// lifecycle.
		startManagingCursor(publishers_cursor);
		ListView pubList = (ListView)findViewById(R.id.lib_pubs_listview);
		if(current_adapter!=null) {
			// The old adapter's logos are dropped before its replacement starts loading its own,
			// and its cursor is closed.
			current_adapter.clearImages();
			// Management is stopped before closing, so the activity does not later try to requery
			// or close a cursor that is already closed.
			stopManagingCursor(current_adapter.getCursor());
			current_adapter.getCursor().close();
		}
		current_adapter = new PubsListAdapter(this, publishers_cursor);
		pubList.setAdapter(current_adapter);
		// Scrolls to the top, so the new group does not open at the old group's scroll position.
		pubList.setSelection(0);
		((TextView)findViewById(R.id.lib_pubs_main_txt)).setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		((TextView)findViewById(R.id.lib_pubs_indie_txt)).setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		((TextView)findViewById(R.id.lib_pubs_crea_owned_txt)).setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
	}

	private void setupIndiePublishersAdapter() {
		// Same steps as the normal group, with the indie query and the indie label bolded.
		Cursor	publishers_cursor = PublisherDBHelper.getIndiePublishers(this);
		startManagingCursor(publishers_cursor);
		ListView pubList = (ListView)findViewById(R.id.lib_pubs_listview);
		if(current_adapter!=null) {
			current_adapter.clearImages();
			stopManagingCursor(current_adapter.getCursor());
			current_adapter.getCursor().close();
		}
		current_adapter = new PubsListAdapter(this, publishers_cursor);
		pubList.setAdapter(current_adapter);
		pubList.setSelection(0);
		((TextView)findViewById(R.id.lib_pubs_indie_txt)).setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		((TextView)findViewById(R.id.lib_pubs_main_txt)).setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		((TextView)findViewById(R.id.lib_pubs_crea_owned_txt)).setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
	}
	
	private void setupCreaOwnedPublishersAdapter() {
		// Same steps as the normal group, with the creator-owned query and its label bolded.
		Cursor	publishers_cursor = PublisherDBHelper.getCreatorOwnedPublishers(this);
		startManagingCursor(publishers_cursor);
		ListView pubList = (ListView)findViewById(R.id.lib_pubs_listview);
		if(current_adapter!=null) {
			current_adapter.clearImages();
			stopManagingCursor(current_adapter.getCursor());
			current_adapter.getCursor().close();
		}
		current_adapter = new PubsListAdapter(this, publishers_cursor);
		pubList.setAdapter(current_adapter);
		pubList.setSelection(0);
		((TextView)findViewById(R.id.lib_pubs_crea_owned_txt)).setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		((TextView)findViewById(R.id.lib_pubs_main_txt)).setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		((TextView)findViewById(R.id.lib_pubs_indie_txt)).setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
	}

	private void gotoTitleScreen(Publisher target) {
		Intent comicTitlesIntent= new Intent(this, TitlesScreen.class);
		// Stored as a Serializable extra; TitlesScreen reads it back with getSerializableExtra
		// under the same key.
		comicTitlesIntent.putExtra(TitlesScreen.EXTRA_PUBLISHER, target);
		// The intent goes to the library activity group's replaceView rather than to
		// startActivity, so the titles screen is shown within that group.
		LibraryActivityGroup.group.replaceView("collection_titles_by_publisher", false, comicTitlesIntent);
	}
}
