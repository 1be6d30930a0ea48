/*
 * Binds rows of a comic cursor to list items showing a cover, a title, a downloaded icon and a
 * checkbox. In download mode the checkbox is shown and the icon is removed. Outside it, the
 * checkbox is removed and the icon appears for rows with a stored local path. The checkbox state
 * combines the stored path with the DownloadManager's pending queues. User toggles go to the
 * DownloadEditorListener as download or remove requests for the row's _id.
 */
package com.bravelix.activity.library;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravelix.R;
import com.bravelix.download.DownloadEditorListener;
import com.bravelix.download.DownloadManager;
import com.bravelix.utils.image.ImageDownloader;

public class ComicsListAdapter extends CursorAdapter {
	
	private ImageDownloader imgDownloader;
	private DownloadEditorListener dlEditListener;
	/**
	 * Set through setDownloadMode; it chooses between the checkbox and the downloaded icon on each
	 * bind.
	 */
	private boolean downloadMode = false;	
	
	private class ViewHolder {
		ImageView cover_view;
		ImageView downloaded_status_view;
		CheckBox checkbox;
		TextView title_view;
	}
	
	public ComicsListAdapter(Context context, Cursor c, DownloadEditorListener dlEditListener) {
		super(context, c);
		imgDownloader = new ImageDownloader(false, true);
		imgDownloader.setDefaultImg(R.drawable.default_cover_square);
		this.dlEditListener = dlEditListener;
	}	

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.title_view.setText(cursor.getString(cursor.getColumnIndex("cover_description")));
		imgDownloader.download(cursor.getString(cursor.getColumnIndex("cover_local_path_thumb")), holder.cover_view, true, false);
		
		// Read once here because both the icon and the checkbox depend on it.
		String dl_path = cursor.getString(cursor.getColumnIndex("comic_local_path"));
		
		if (downloadMode) {
			holder.checkbox.setVisibility(View.VISIBLE);
			// GONE frees the icon's space so the visible checkbox can take it.
			holder.downloaded_status_view.setVisibility(View.GONE);
		} else {
			holder.checkbox.setVisibility(View.GONE);			
			// The icon appears whenever a local path that is not empty or "null" is stored.
			if (dl_path == null || dl_path.equals("") || dl_path.equals("null")) {
				holder.downloaded_status_view.setVisibility(View.GONE);
			} else {
				holder.downloaded_status_view.setVisibility(View.VISIBLE);
			}
		}
		
		final int ivId = cursor.getInt(cursor.getColumnIndex("_id"));
		// Detaching the listener stops the setChecked calls below from firing the previous row's
		// listener on a recycled view.
		holder.checkbox.setOnCheckedChangeListener(null);
		// The checkbox shows the state the comic will have once pending work is done. For example,
		// a stored path with the id queued for deletion shows unchecked, and no path with the id
		// queued for download shows checked.
		if (dl_path != null && !dl_path.equals("") && !dl_path.equals("null")) {
			holder.checkbox.setChecked(true);
			
			if (DownloadManager.getInstance(context.getApplicationContext()).isInQueueForDeletion(ivId)) {
				holder.checkbox.setChecked(false);
			}
		} else {
			holder.checkbox.setChecked(false);
			if (DownloadManager.getInstance(context.getApplicationContext()).isInQueueForDownload(ivId)) {
				holder.checkbox.setChecked(true);
			}
		}
		
		// Attached after the state is set, so only user toggles reach dlEditListener.
		holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					dlEditListener.download(ivId);
				} else {
					dlEditListener.remove(ivId);
				}				
			}
		});
	}	

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LinearLayout newView = new LinearLayout(context);
		LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.library_comics_listitemview, newView, true);

		// setup private holder
		ViewHolder holder = new ViewHolder();
		holder.cover_view = (ImageView) newView.findViewById(R.id.lib_comics_item_cover);
		holder.title_view = (TextView) newView.findViewById(R.id.lib_comics_item_txt);	
		holder.downloaded_status_view = (ImageView) newView.findViewById(R.id.lib_comics_dl_icon);
		holder.checkbox = (CheckBox) newView.findViewById(R.id.lib_comics_item_ckbx);	
		newView.setTag(holder);
		
		// getView binds again after newView, so new rows are bound twice.
		bindView(newView, context, cursor);
		
		return newView;
	}
	
	public void clearImages() {
		// Drops the downloader's cached images.
		imgDownloader.clearCache();
	}
	
	public void setDownloadMode(boolean value) {
		this.downloadMode = value;
		// Forces the visible rows to rebind with the new mode.
		notifyDataSetChanged();
	}

}
