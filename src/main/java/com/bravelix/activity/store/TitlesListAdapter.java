/*
 * Binds store titles to list rows, each with a cover thumbnail, the name, and a line giving the
 * issue count and, optionally, the publisher. It also works as a SectionIndexer that groups titles
 * by first letter, ignoring a leading "The " or "A ". The letter index is rebuilt only in
 * notifyDataSetChanged, so it reflects the list as of the last call.
 */
package com.bravelix.activity.store;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bravelix.R;
import com.bravelix.model.comic.Title;
import com.bravelix.utils.image.ImageDownloader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TitlesListAdapter extends ArrayAdapter<Title> implements SectionIndexer {

	/**
	 * When true, the publisher suffix is left off every row, and fromPublisher sets it.
	 */
	private boolean fromPublisher = false;

	public ImageDownloader imgDownloader;

	private List<Title> items;

	/**
	 * Maps each section letter to the position of the first title filed under that letter.
	 */
	private HashMap<String, Integer> alphaIndexer;

	/**
	 * The section letters in sorted order; this stays null until notifyDataSetChanged runs.
	 */
	private String[] sections;

	public TitlesListAdapter(Context context, List<Title> items) {

		super(context, 0 , items);

		this.imgDownloader = new ImageDownloader(true, false);
		this.items = items;
	}

	public void fromPublisher(boolean value) {
		fromPublisher = value;
	}

	public List<Title> getItems() {

		return items;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Title title = getItem(position);

		View newView;


		ViewHolder holder;

		if (convertView == null) {

			Context context = getContext();

			// The inflated row is attached inside a new LinearLayout, and that wrapper is what the
			// list recycles.
			LinearLayout lView = new LinearLayout(context);

			newView = lView;

			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			inflater.inflate(R.layout.library_titles_listitemview, lView, true);

			holder = new ViewHolder();

			holder.cover_view = (ImageView)newView.findViewById(R.id.lib_titles_item_cover);

			holder.name_view = (TextView)newView.findViewById(R.id.lib_titles_item_txt);

			holder.info_view = (TextView)newView.findViewById(R.id.lib_titles_item_info_txt);

			// The holder is stored in the tag, so recycled rows skip the findViewById lookups.
			newView.setTag(holder);


		} else {

			newView = convertView;

			holder = (ViewHolder)convertView.getTag();
		}

		// A row is rebound only when its shown name differs from the title's name; a recycled row
		// already showing this name keeps its text and cover without a new download.
		if ( ! holder.name_view.getText().equals(title.name)) {

			holder.name_view.setText(title.name);

			imgDownloader.download(title.coverThumb, holder.cover_view, false, false);

			String publisherName = title.publisher;

			int numOfIssues = title.numberOfIssues;

			// With 1 issue and no publisher this gives "1 issue". With 12 issues, a publisher P
			// and fromPublisher false it gives "12 issues / P".
			holder.info_view.setText(numOfIssues + (numOfIssues == 1  ? " issue" : " issues") + ((fromPublisher || publisherName==null) ? "" : (" / " + publisherName)));
		}

		return newView;

	}


	public void clearImages() {

		imgDownloader.clearCache();

	}


	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		alphaIndexer = new HashMap<String, Integer>();

		/* Build index of first letters and beginning position for sectioned listview */

		for (int i = getCount()-1; i>=0; i--) {

			Title title = this.getItem(i);
			String index = title.name;
			// Only the prefix test ignores case, so the key keeps its original case. "The A Team"
			// loses "The ", then "A ", and files under "T". Each name must be non-null and keep at
			// least one character after the prefixes are removed.
			if (index.toLowerCase().startsWith("the ")) { index = index.substring(4); }
			if (index.toLowerCase().startsWith("a ")) { index = index.substring(2); }
			index = index.substring(0, 1);

			alphaIndexer.put(index, i);
		}

		Set<String> keys = alphaIndexer.keySet();
		Iterator<String> it = keys.iterator();
		ArrayList<String> keyList = new ArrayList<String>();
		while (it.hasNext()){
			String key = it.next();
			keyList.add(key);
		}

		// The sort uses plain string order, so upper-case letters come before lower-case ones.
		Collections.sort(keyList);

		sections = new String[keyList.size()];
		keyList.toArray(sections);
	}


	@Override
	public int getPositionForSection(int section) {

		// The section must lie within the sections built by the last notifyDataSetChanged.
		String letter = sections[section];
		return alphaIndexer.get(letter);
	}


	@Override
	public int getSectionForPosition(int position) {

		// Every position maps to section 0.
		return 0;
	}


	@Override
	public Object[] getSections() {

		return sections;
	}

	/**
	 * Caches a row's cover, name and info views.
	 */
	private class ViewHolder {

		ImageView cover_view;

		TextView name_view;

		TextView info_view;

	}
}
