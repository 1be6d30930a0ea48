/*
 * Array adapter for publisher rows that also acts as a SectionIndexer, mapping first letters to
 * positions. getView wraps each inflated row in a LinearLayout once and reuses it through a
 * ViewHolder tag. notifyDataSetChanged rebuilds the letter index from the current items, so anyone
 * who edits the list from getItems must call it afterwards.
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
import com.bravelix.model.comic.Publisher;
import com.bravelix.utils.image.ImageDownloader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PubsListAdapter extends ArrayAdapter<Publisher> implements SectionIndexer {

	protected ImageDownloader imgDownloader = new ImageDownloader(false, true);
	/**
	 * Maps the first character of a name to the lowest position whose name starts with that
	 * character.
	 */
	private HashMap<String, Integer> alphaIndexer;
	private List<Publisher> items;
	private String[] sections;
	
	private class ViewHolder {
		ImageView logo_view;
		TextView name_view;
		TextView info_view;
	}

	public PubsListAdapter(Context c, List<Publisher> publishers) {
		super(c, 0, publishers);
		// Keeps the same list object the ArrayAdapter wraps, so edits made through getItems change
		// what the adapter shows.
		items = publishers;
	}
	
	public List<Publisher> getItems() {
		return items;
	}
	
	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		final Publisher pub = getItem(position);

		View newView = v;
		final ViewHolder holder;
		
		if (newView == null) {
			// Prepare Inflater
			final Context context = getContext();
			newView = new LinearLayout(context);
			final LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi.inflate(R.layout.library_publishers_listitemview, (LinearLayout)newView, true);
			
			// Setup View Holder
			holder = new ViewHolder();
			holder.logo_view = (ImageView)newView.findViewById(R.id.lib_pubs_item_logo);
			holder.name_view = (TextView)newView.findViewById(R.id.lib_pubs_item_txt);
			holder.info_view = (TextView)newView.findViewById(R.id.lib_pubs_item_info_txt);
			newView.setTag(holder);
		} else {
			holder = (ViewHolder) newView.getTag();
		}
		
		// A recycled row that already shows this name is not rebound, so the logo is not
		// downloaded again.
		if(!holder.name_view.getText().equals(pub.name)) {
			holder.name_view.setText(pub.name);
			imgDownloader.download(pub.logo, holder.logo_view, true, false);
			int pubNumComics = pub.numComics;
			int pubNumIssues = pub.numIssues;
			// For example, 1 comic and 5 issues gives "1 title, 5 issues".
			holder.info_view.setText(pubNumComics + (pubNumComics == 1 ? " title, " : " titles, ") + pubNumIssues + (pubNumIssues == 1 ? " issue" : " issues"));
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
		// Walks backwards so each letter ends up holding its smallest position. For example, the
		// names Ace, Avid and Bolt give A→0 and B→2.
		for (int i = getCount()-1; i >= 0; i-- ) {
			Publisher pub = getItem(i);
			final String index = pub.name.substring(0, 1);
			alphaIndexer.put(index, Integer.valueOf(i));
		}
		
		final Set<String> keys = alphaIndexer.keySet();
		Iterator<String> it = keys.iterator();
		ArrayList<String> keyList = new ArrayList<String>();
		while (it.hasNext()) {
			String key = it.next();
			keyList.add(key);
		}
		// The sorted letters become the sections array, and a section number is an index into it.
		Collections.sort(keyList);
		sections = new String[keyList.size()]; 
		keyList.toArray(sections);
	}

	public int getPositionForSection(int section) {
		// The section must be a valid index into sections, and every letter in sections has an
		// entry in alphaIndexer.
		String letter = sections[section];
		return alphaIndexer.get(letter).intValue();
	}

	public int getSectionForPosition(int position) {
		return 0;
	}

	public Object[] getSections() {
		return sections;
	}
}
