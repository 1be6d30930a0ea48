/*
 * Binds cursor rows to list items showing a thumbnail cover, the cover description as title, and
 * the publisher name from the pub_name column. The rows carry no checkbox or download state.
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

public class DownloadedComicsListAdapter extends CursorAdapter {
	
	/**
	 * Loads each row's cover from its cover_local_path_thumb column.
	 */
	private ImageDownloader imgDownloader;
	
	private class ViewHolder {
		ImageView cover_view;
		TextView publisher_view;
		TextView title_view;
	}
	
	public DownloadedComicsListAdapter(Context context, Cursor c) {
		super(context, c);
		imgDownloader = new ImageDownloader(false, true);
		imgDownloader.setDefaultImg(R.drawable.default_cover_square);
	}	

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.title_view.setText(cursor.getString(cursor.getColumnIndex("cover_description")));
		imgDownloader.download(cursor.getString(cursor.getColumnIndex("cover_local_path_thumb")), holder.cover_view, true, false);			

		String publisherName = cursor.getString(cursor.getColumnIndex("pub_name"));
		// The publisher text is set straight from the column, without a fallback when it is null.
		holder.publisher_view.setText(publisherName);
	}	

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LinearLayout newView = new LinearLayout(context);
		LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.library_dl_comics_listitemview, newView, true);

		// setup private holder
		ViewHolder holder = new ViewHolder();
		holder.cover_view = (ImageView) newView.findViewById(R.id.lib_dlcomics_item_cover);
		holder.title_view = (TextView) newView.findViewById(R.id.lib_dlcomics_item_txt);
		holder.publisher_view = (TextView) newView.findViewById(R.id.lib_dlcomics_item_pubinfo_txt);
		newView.setTag(holder);
		
		// getView also calls bindView after newView, so new rows are bound twice.
		bindView(newView, context, cursor);
		
		return newView;
	}
	
	public void clearImages() {
		// Drops the downloader's cached images.
		imgDownloader.clearCache();
	}

}
