/*
 * Binds publisher cursor rows to list rows showing a logo, the name and a line with title and
 * issue counts. newView inflates the row layout into a LinearLayout, keeps its three child views
 * in a ViewHolder set as the tag, then binds; bindView reads that tag back, so it works only on
 * rows made by newView. Logos come through one ImageDownloader per adapter, whose cache
 * clearImages empties.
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
import android.widget.TextView;

import com.bravelix.R;
import com.bravelix.utils.image.ImageDownloader;

public class PubsListAdapter extends CursorAdapter {

	/**
	 * One downloader per adapter, so clearing it affects only this list's logos.
	 */
	private ImageDownloader imgDownloader = new ImageDownloader(false, true);
	
	public PubsListAdapter(Context context, Cursor c) {
		super(context, c);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder)view.getTag();
		holder.name_view.setText(cursor.getString(cursor.getColumnIndex("pub_name")));
		imgDownloader.download(cursor.getString(cursor.getColumnIndex("pub_logo")), holder.logo_view, true, false);
		int pubNumComics = cursor.getInt(cursor.getColumnIndex("pub_numOfTitles"));
		int pubNumIssues = cursor.getInt(cursor.getColumnIndex("pub_numOfIssues"));
		StringBuilder str = new StringBuilder();
		str.append(pubNumComics);
		// Worked example: 1 title and 3 issues gives "1 title, 3 issues"; 0 titles gives "0
		// titles", since only exactly 1 takes the singular.
		str.append(pubNumComics==1 ? " title, " : " titles, ");
		str.append(pubNumIssues);
		str.append(pubNumIssues==1 ? " issue" : " issues");
		holder.info_view.setText(str.toString());
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LinearLayout newView = new LinearLayout(context);		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.library_publishers_listitemview, newView, true);
		ViewHolder holder = new ViewHolder();
		holder.logo_view = (ImageView)newView.findViewById(R.id.lib_pubs_item_logo);
		holder.name_view = (TextView)newView.findViewById(R.id.lib_pubs_item_txt);
		holder.info_view = (TextView)newView.findViewById(R.id.lib_pubs_item_info_txt);
		// The holder spares bindView a findViewById lookup each time the row is reused.
		newView.setTag(holder);
		bindView(newView, context, cursor);
		return newView;
	}

	public void clearImages() {
		imgDownloader.clearCache();
	}

	private class ViewHolder {
		ImageView logo_view;
		TextView name_view;
		TextView info_view;
	}
}
