/*
 * Lists comic titles: all of them, or only one publisher's when PublishersScreen passes a
 * Publisher under EXTRA_PUBLISHER. The header shows that publisher's name or a fixed caption.
 * Tapping a row turns it into a Title and opens ComicsScreen through LibraryActivityGroup. The
 * adapter's cached covers are cleared on pause and on destroy.
 */
package com.bravelix.activity.library;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravelix.R;
import com.bravelix.model.comic.Publisher;
import com.bravelix.model.comic.Title;
import com.bravelix.provider.TitleDBHelper;

import java.io.Serializable;

public class TitlesScreen extends LibraryBaseActivity {

	/**
	 * Key that PublishersScreen writes the chosen Publisher under.
	 */
	public static String EXTRA_PUBLISHER = "extra_publisher";
	private TitlesListAdapter current_adapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.library_browse_titles);
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Serializable extra_object = intent.getSerializableExtra(EXTRA_PUBLISHER);
		// Whether the extra is present decides the mode: its presence filters by that publisher
		// and hides the publisher name in rows.
		if (extra_object != null) {
			Publisher publisher = (Publisher)extra_object;
			setupWidgets(publisher.name);
			setPublishersTitlesAdapter(publisher);
		} else {
			setupWidgets("Browse by Titles");
			setTitlesAdapter();
		}
	}

	@Override
	protected void onDestroy() {
		if(current_adapter!=null) {
			current_adapter.clearImages();
			current_adapter = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if(current_adapter!=null) {
			current_adapter.clearImages();
		}
		super.onPause();
	}

	public void setupWidgets(String header) {
		((TextView)findViewById(R.id.header_title)).setText(header);

		ListView titleList = (ListView)findViewById(R.id.lib_titles_listview);
		titleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The cursor from the list is already moved to the tapped row, which
				// convertToTitle reads.
				Title target = TitleDBHelper.convertToTitle(v.getContext(), (Cursor)parent.getItemAtPosition(position));
				gotoComicsScreen(target);
			}
		});		
	}

	public void setTitlesAdapter() {
		Cursor	titles_cursor = TitleDBHelper.getAllTitles(getApplicationContext());
		startManagingCursor(titles_cursor);
		ListView titleList = (ListView)findViewById(R.id.lib_titles_listview);
		if(current_adapter!=null) {
			current_adapter.clearImages();
		}
		current_adapter = new TitlesListAdapter(this, titles_cursor);
		titleList.setAdapter(current_adapter);
		// Built after setAdapter, because the indexer reads rows through the adapter's getItem.
		current_adapter.setUpIndexer();
	}

	public void setPublishersTitlesAdapter(Publisher publisher) {
		Cursor	titles_cursor = TitleDBHelper.getTitlesForPublisher(getApplicationContext(), publisher.id);
		startManagingCursor(titles_cursor);
		ListView titleList = (ListView)findViewById(R.id.lib_titles_listview);
		if(current_adapter!=null) {
			current_adapter.clearImages();
		}
		current_adapter = new TitlesListAdapter(this, titles_cursor);
		// Set before setAdapter, so even the first rows bind without the publisher name.
		current_adapter.fromPublisher(true);
		titleList.setAdapter(current_adapter);
		current_adapter.setUpIndexer();
	}

	private void gotoComicsScreen(Title title) {
		Intent comics_intent = new Intent(this, ComicsScreen.class);
		// The Title goes under the literal key "header_title" rather than a shared constant.
		comics_intent.putExtra("header_title", title);
		LibraryActivityGroup.group.replaceView("collection_issues_by_title", false, comics_intent);
	}
}
