/*
 * Shows friends as rows with an avatar and a name, reusing row views through a holder stored in
 * each row's tag. Item ids are the friends' user ids, so they stay stable across list changes.
 */
package com.bravelix.activity.community;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravelix.R;
import com.bravelix.model.community.Friend;
import com.bravelix.utils.image.ImageDownloader;

public class FriendAdapter extends ArrayAdapter<Friend> {

	ImageDownloader imageDownloader;

	public FriendAdapter(Context context) {
		super(context, 0);
		imageDownloader = new ImageDownloader(false, true);
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public long getItemId(int position) {
		// The friend's user id serves as the row id.
		return getItem(position).userId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Friend friend = getItem(position);
		
		ViewHolder holder;
		// Recycled views are the LinearLayout wrappers built below, so the cast holds for views
		// this adapter created.
		LinearLayout v = (LinearLayout) convertView;

		if (v == null) {
			v = new LinearLayout(getContext());
			
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The row layout is inflated into the wrapper and attached to it, so the wrapper is
			// the view returned.
			vi.inflate(R.layout.friend_layout, v, true);

			holder = new ViewHolder();
			holder.avatarView = (ImageView) v.findViewById(R.id.user_avatar);
			holder.nameView = (TextView) v.findViewById(R.id.user_name);

			v.setTag(holder);
		}
		else {
			holder = (ViewHolder) v.getTag();
		}
		
		imageDownloader.download(friend.avatar, holder.avatarView, false, false);
		// The last name is shown only when it is neither null nor the strings "null" or "n".
		holder.nameView.setText( friend.firstname + 
				((friend.lastname != null && !friend.lastname.equals("null") &&  !friend.lastname.equals("n")) ? 
						" " + friend.lastname : "") );

		return v;
	}
	
	private class ViewHolder {
		ImageView avatarView;
		TextView nameView;
	}
}
