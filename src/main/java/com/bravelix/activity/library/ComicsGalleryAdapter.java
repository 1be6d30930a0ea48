/*
 * Binds rows of a comic cursor to grid cells that show a thumbnail cover, a title and a checkbox.
 * The checkbox is visible only in download mode. Its checked state combines whether a local comic
 * path is stored with whether the DownloadManager has that comic queued for the opposite action.
 * Toggling the checkbox reports the row's _id to the supplied DownloadEditorListener as a download
 * or remove request.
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

public class ComicsGalleryAdapter extends CursorAdapter {
	
	private ImageDownloader imgDownloader;
	private DownloadEditorListener dlEditListener;
	/**
	 * Switched by setDownloadMode; it decides checkbox visibility on every bind.
	 */
	private boolean downloadMode = false;
	
	private class ViewHolder {
		ImageView cover_view;
		TextView title_view;
		CheckBox checkbox;
	}	
	
	public ComicsGalleryAdapter(Context context, Cursor c, DownloadEditorListener dlEditListener) {
		super(context, c);		
		imgDownloader = new ImageDownloader(true, true);
		imgDownloader.setDefaultImg(R.drawable.default_cover_thumb);
		this.dlEditListener = dlEditListener;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {		
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.title_view.setText(cursor.getString(cursor.getColumnIndex("cover_description")));

		imgDownloader.download(cursor.getString(cursor.getColumnIndex("cover_local_path_thumb")), holder.cover_view, true, false);
		
		if (downloadMode) {
			holder.checkbox.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the checkbox's space in the cell, so the layout does not shift
			// between modes.
			holder.checkbox.setVisibility(View.INVISIBLE);
		}
		
		String dl_path = cursor.getString(cursor.getColumnIndex("comic_local_path"));
		final int ivId = cursor.getInt(cursor.getColumnIndex("_id"));
		// The listener is detached first, because on a recycled cell the setChecked calls below
		// would otherwise fire the previous row's listener and send false download or remove
		// requests.
		holder.checkbox.setOnCheckedChangeListener(null);
		// For example, a stored path of "/x" for a comic queued for deletion shows unchecked, and
		// a null path for a comic queued for download shows checked.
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
		
		// The listener is attached only after the state is set, so it fires only on user toggles.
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
		mInflater.inflate(R.layout.library_gallery_item, newView, true);
		
		// setup private holder
		ViewHolder holder = new ViewHolder();
		holder.cover_view = (ImageView) newView.findViewById(R.id.lib_gallery_item_cover);
		holder.title_view = (TextView) newView.findViewById(R.id.lib_gallery_item_title);
		holder.checkbox = (CheckBox) newView.findViewById(R.id.lib_gallery_item_ckbx);	
		newView.setTag(holder);
		
		// CursorAdapter.getView also calls bindView after newView, so a fresh cell is bound twice,
		// and binding has to stay repeatable.
		bindView(newView, context, cursor);		
		
		return newView;
	}	
	
	public void clearImages() {
		// Drops the downloader's cached images.
		imgDownloader.clearCache();
	}
	
	public void setDownloadMode(boolean value) {
		this.downloadMode = value;
		// Rebinds the visible cells so that checkbox visibility follows the new mode.
		notifyDataSetChanged();
	}

}
