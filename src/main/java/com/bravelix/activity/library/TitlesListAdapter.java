/*
 * Binds title cursor rows to list rows showing a cover, the title and an issue count line that
 * also names the publisher unless publisher mode is on. It also serves a fast-scroll index:
 * setUpIndexer builds a map from a title's first letter to its first row, plus the sorted letter
 * list. The index fields stay null until setUpIndexer runs, so it must be called after the cursor
 * is in place and before the list asks for sections; TitlesScreen calls it right after setAdapter.
 */
package com.bravelix.activity.library;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bravelix.R;
import com.bravelix.utils.image.ImageDownloader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class TitlesListAdapter extends CursorAdapter implements SectionIndexer {

	private ImageDownloader imgDownloader = new ImageDownloader(false, true);
	/**
	 * Read on every bind, so it must be set before rows are bound; TitlesScreen sets it before
	 * setAdapter.
	 */
	private boolean fromPublisher = false;
	
	/**
	 * Letter to the lowest row index whose title starts with it.
	 */
	private HashMap<String, Integer> alphaIndexer;
	private String[] sections;
	
	public TitlesListAdapter(Context context, Cursor c) {
		super(context, c);
		imgDownloader.setDefaultImg(R.drawable.default_cover_square);
	}

	public void fromPublisher(boolean value) {
		fromPublisher = value;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder)view.getTag();
		holder.name_view.setText(cursor.getString(cursor.getColumnIndex("comic_title")));
		imgDownloader.download(cursor.getString(cursor.getColumnIndex("comic_cover_thumb")), holder.cover_view, true, false);
		
		String publisherName = cursor.getString(cursor.getColumnIndex("pub_name"));
		int numOfIssues = cursor.getInt(cursor.getColumnIndex("comic_numOfIssues"));

		StringBuilder str = new StringBuilder();
		str.append(numOfIssues);
		str.append(numOfIssues==1 ? " issue" : " issues");
		// Example: 3 issues from a publisher gives "3 issues / Name" normally and "3 issues" in
		// publisher mode, where the header already names it.
		if (!fromPublisher) {
			str.append(" / ");
			str.append(publisherName);
		}
		holder.info_view.setText(str.toString());
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LinearLayout newView = new LinearLayout(context);		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.library_titles_listitemview, newView, true);
		ViewHolder holder = new ViewHolder();
		holder.cover_view = (ImageView)newView.findViewById(R.id.lib_titles_item_cover);
		holder.name_view = (TextView)newView.findViewById(R.id.lib_titles_item_txt);
		holder.info_view = (TextView)newView.findViewById(R.id.lib_titles_item_info_txt);
		newView.setTag(holder);
		bindView(newView, context, cursor);
		return newView;
	}

	public void clearImages() {
		imgDownloader.clearCache();
	}
	
	// FastScroller code goes here..	
	public void setUpIndexer() {
		alphaIndexer = new HashMap<String, Integer>();
		// Walks from the last row to the first so each put overwrites with a smaller index; rows 5
		// and 2 both starting with "B" leave "B" mapped to 2.
		for (int i = getCount() - 1; i >= 0; i--) {
			Cursor c = (Cursor) getItem(i);
			String index = c.getString(c.getColumnIndex("comic_title"));
			// A leading "The " is dropped, then a leading "A ", both case-insensitive: "The A
			// Team" becomes "A Team", then "Team", giving "T".
			if (index.toLowerCase().startsWith("the ")) {
				index = index.substring(4);
			}
			if (index.toLowerCase().startsWith("a ")) {
				index = index.substring(2);
			}
			// The first character is kept with its original case.
			index = index.substring(0, 1);
			alphaIndexer.put(index, i);
		}
		Set<String> keys = alphaIndexer.keySet();
		Iterator<String> it = keys.iterator();
		ArrayList<String> keyList = new ArrayList<String>();
		while (it.hasNext()) {
			String key = it.next();
			keyList.add(key);
		}

		// Sorted in String order; getPositionForSection indexes this sorted array, so section
		// numbers follow that order.
		Collections.sort(keyList);
		sections = new String[keyList.size()];
		keyList.toArray(sections);
	}

	public int getPositionForSection(int section) {
		String letter = sections[section];
		// Every letter in sections came from alphaIndexer's keys, so a valid section always finds
		// a stored row.
		return alphaIndexer.get(letter);
	}

	public int getSectionForPosition(int position) {
		return 0;
	}

	public Object[] getSections() {
		return sections;
	}

	private class ViewHolder {
		ImageView cover_view;
		TextView name_view;
		TextView info_view;
	}
}
