/*
 * Supplies ActivityGrouped items to a list. Each row is built by
 * ActivityGroupedLayoutProvider.getFeedView, and all rows share this adapter's one
 * ImageDownloader.
 */
package com.bravelix.activity.community;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.bravelix.model.community.ActivityGrouped;
import com.bravelix.utils.image.ImageDownloader;

import java.util.List;

public class ActivityGroupedAdapter extends ArrayAdapter<ActivityGrouped> {

	/**
	 * The image downloader
	 */
	ImageDownloader imageDownloader;

	public ActivityGroupedAdapter(Context context, List<ActivityGrouped> objects) {
		// Resource id 0 is passed because getView builds every row itself and never inflates a
		// resource.
		super(context, 0, objects);
		imageDownloader = new ImageDownloader(true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ActivityGrouped item = getItem(position);
		View view = ActivityGroupedLayoutProvider.getFeedView(getContext(), this, convertView,
				item, imageDownloader);
		// Rows are made non-focusable and non-clickable so the list keeps handling item touches.
		view.setFocusable(false);
		view.setClickable(false);
		return view;
	}

}
