/*
 * Builds the rows of a community activity feed, one layout per activity type, and wires their
 * links to in-app screens. getFeedView picks a setup method by gr.type. Each setup method reuses
 * the recycled view when its string tag matches its layout and inflates a fresh one otherwise,
 * then fills the avatar, body and footer. Body text names issues or a friend as clickable spans,
 * and their listeners swap the view shown by the static CommunityActivityGroup.group, so that
 * group must exist before any link is tapped. A profile opened by user id is first fetched through
 * FindUserByIdCommand, and FindUserListener closes the progress dialog on every outcome.
 */
package com.bravelix.activity.community;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravelix.R;
import com.bravelix.activity.ComicInfoScreen;
import com.bravelix.activity.UserInfoScreen;
import com.bravelix.model.comic.IssueVariation;
import com.bravelix.model.community.ActivityGrouped;
import com.bravelix.model.community.ClientUser;
import com.bravelix.service.command.user.FindUserByIdCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.utils.image.ImageDownloader;

public class ActivityGroupedLayoutProvider {
	
	/**
	 * Returns the row for one grouped activity. NEW_FRIENDSHIP shares the "default" tag and layout
	 * with every unlisted type, so those rows recycle into each other.
	 */
	public static View getFeedView(Context context, ArrayAdapter<ActivityGrouped> helper, View currentView, ActivityGrouped gr, ImageDownloader downloader) {
		View v;
		switch (gr.type) {
		case REVIEW_ISSUE:
			v = ActivityGroupedLayoutProvider.setUpLayoutForReview(context, helper, currentView, gr, downloader);
			break;
		case PURCHASE:
			v = ActivityGroupedLayoutProvider.setUpLayoutForPurchase(context, helper, currentView, gr, downloader);
			break;
		case START_READING:
			v = ActivityGroupedLayoutProvider.setUpLayoutForStartReading(context, helper, currentView, gr, downloader);
			break;
		case NEW_FRIENDSHIP:
			v = ActivityGroupedLayoutProvider.setUpLayoutForFriendship(context, helper, currentView, gr, downloader);
			break;
		default:
			v = ActivityGroupedLayoutProvider.setUpDefaultLayout(context, helper, currentView, gr, downloader);
		}
		
		return v;
	}
	
	/**
	 * Wraps the name in bold markup, which only the default layout renders, through Html.fromHtml.
	 */
	private static String formatUserName(String firstName) {
		return "<b>" + firstName + "</b>";
	}
	
	/**
	 * Lists every issue variation the user started reading as comma-separated links after the bold
	 * first name; for example, issues X and Y give "Ann has been reading X, Y".
	 */
	public static View setUpLayoutForStartReading(Context context, ArrayAdapter<ActivityGrouped> helper, View currentView, ActivityGrouped gr, ImageDownloader downloader) {
		View v;
		
		if (currentView != null) {
			// A recycled view must carry a tag, as every view built here does. A tag from another
			// layout means the view lacks these widgets, so a new one is inflated.
			if (currentView.getTag().equals("startReading")) {
				v = currentView;
			}
			else {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.activity_grouped_start_reading, null);
				v.setTag("startReading");
			}
		}
		else {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.activity_grouped_start_reading, null);
			v.setTag("startReading");
		}
		
		ImageView imgView = (ImageView) v.findViewById(R.id.avatar);
		// Clears whatever avatar a recycled row was showing before the new download is requested.
		imgView.setImageDrawable(null);
		TextView body = (TextView) v.findViewById(R.id.bodytext);
		
		downloader.download(gr.avatar, imgView, false, false);
		
		// The body text is only set when there is at least one issue variation, so a recycled
		// row's text is emptied first.
		body.setText("");
		// When the list is null or empty nothing is appended, and the body stays blank.
		if (gr.issueVariations != null && gr.issueVariations.size() > 0) {
			
			
			String start = gr.firstname + " has been reading ";
			// The descriptions start here.
			int eo = start.length();
			
			int num = 0;
			// num counts from 1, so it equals size() only on the final item, which gets no
			// trailing separator.
			for (IssueVariation iv : gr.issueVariations) {
				++num;
				if (num != gr.issueVariations.size() ) {
					start += iv.coverDescription + ", ";
				}
				else {
					start += iv.coverDescription;
				}
			}
			
			SpannableString span = new SpannableString(start);
			// Bolds only the first name, from index 0 to its length.
			span.setSpan(new StyleSpan(Typeface.BOLD), 0, gr.firstname.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			for (IssueVariation iv : gr.issueVariations) {
				// Each description is located by its first occurrence after the previous one. For
				// "Ann has been reading X", so = 21 and eo = 21 + length of X.
				int so = start.indexOf(iv.coverDescription, eo);
				eo = so + iv.coverDescription.length();
				
				span.setSpan(new InternalURLSpan(new IVOnClickListener(iv)), so, eo, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				span.setSpan(new ForegroundColorSpan(0xFFA02443), so, eo, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			
			body.setText(span);
			MovementMethod m = body.getMovementMethod();
			// Clickable spans only react to taps when the TextView uses LinkMovementMethod, so it
			// is installed once and then kept on recycled rows.
			if ((m == null) || !(m instanceof LinkMovementMethod)) {
				body.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}

		TextView info = (TextView) v.findViewById(R.id.extraInfo);
		// Footer reads "<timeStamp> via <device>"; gr.device must not be null for toString.
		info.setText(gr.timeStamp + " via " + gr.device.toString());
		// Tapping the avatar opens the acting user's profile, which is looked up by id first.
		imgView.setOnClickListener(new UserProfileOnClickListener(gr.userId));
		
		return v;
	}

	/**
	 * Shows only the first issue variation, as "Ann reviewed X"; any further variations in the
	 * list are not shown.
	 */
	public static View setUpLayoutForReview(Context context, ArrayAdapter<ActivityGrouped> helper, View currentView, ActivityGrouped gr, ImageDownloader downloader) {
		View v;
		
		if (currentView != null) {
			if (currentView.getTag().equals("review")) {
				v = currentView;
			}
			else {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.activity_review, null);
				v.setTag("review");
			}
		}
		else {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.activity_review, null);
			v.setTag("review");
		}
		
		ImageView imgView = (ImageView) v.findViewById(R.id.avatar);
		TextView body = (TextView) v.findViewById(R.id.bodytext);
		
		downloader.download(gr.avatar, imgView, false, false);
		
		if (gr.issueVariations != null && gr.issueVariations.size() > 0) {
			IssueVariation iv = gr.issueVariations.get(0);
		
			String start = gr.firstname + " reviewed " + iv.coverDescription;
			
			
			SpannableString span = new SpannableString(start);
			span.setSpan(new StyleSpan(Typeface.BOLD), 0, gr.firstname.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			// For "Ann reviewed X", so = 13, the length of "Ann reviewed ", and eo = 13 plus the
			// length of X.
			int so = start.indexOf(iv.coverDescription);
			int eo = so + iv.coverDescription.length();
			
			span.setSpan(new InternalURLSpan(new ActivityGroupedLayoutProvider.IVOnClickListener(iv)), so, eo, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(new ForegroundColorSpan(0xFFA02443), so, eo, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			
			body.setText(span);
			MovementMethod m = body.getMovementMethod();
			if ((m == null) || !(m instanceof LinkMovementMethod)) {
				body.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}

		TextView info = (TextView) v.findViewById(R.id.extraInfo);
		info.setText(gr.timeStamp + " via " + gr.device.toString());
		imgView.setOnClickListener(new UserProfileOnClickListener(gr.userId));
		
		
		return v;
	}

	/**
	 * Builds the same comma-separated issue list as the start-reading row, but the list follows
	 * "Ann purchased ".
	 */
	public static View setUpLayoutForPurchase(Context context, ArrayAdapter<ActivityGrouped> helper, View currentView, ActivityGrouped gr, ImageDownloader downloader) {
		View v;
		
		if (currentView != null) {
			if (currentView.getTag().equals("purchase")) {
				v = currentView;
			}
			else {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.activity_grouped_purchase, null);
				v.setTag("purchase");
			}
		}
		else {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.activity_grouped_purchase, null);
			v.setTag("purchase");
		}
		
		ImageView imgView = (ImageView) v.findViewById(R.id.avatar);
		TextView body = (TextView) v.findViewById(R.id.bodytext);
		
		downloader.download(gr.avatar, imgView, false, false);
		
		if (gr.issueVariations != null && gr.issueVariations.size() > 0) {
			
			
			String start = gr.firstname + " purchased ";
			
			int num = 0;
			for (IssueVariation iv : gr.issueVariations) {
				++num;
				if (num != gr.issueVariations.size() ) {
					start += iv.coverDescription + ", ";
				}
				else {
					start += iv.coverDescription;
				}
			}
			
			SpannableString span = new SpannableString(start);
			span.setSpan(new StyleSpan(Typeface.BOLD), 0, gr.firstname.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			for (IssueVariation iv : gr.issueVariations) {
				// Each search starts at index 0, so each span lands on the first place its
				// description occurs; for "Ann purchased X, Y", X starts at 14.
				int so = start.indexOf(iv.coverDescription);
				int eo = so + iv.coverDescription.length();
				
				span.setSpan(new InternalURLSpan(new IVOnClickListener(iv)), so, eo, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				span.setSpan(new ForegroundColorSpan(0xFFA02443), so, eo, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			
			body.setText(span);
			
			MovementMethod m = body.getMovementMethod();
			if ((m == null) || !(m instanceof LinkMovementMethod)) {
				body.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}

		TextView info = (TextView) v.findViewById(R.id.extraInfo);
		info.setText(gr.timeStamp + " via " + gr.device.toString());
		imgView.setOnClickListener(new UserProfileOnClickListener(gr.userId));
		
		
		return v;
	}
	
	/**
	 * Renders gr.details as HTML after the bold name, so any markup inside details is shown
	 * formatted rather than as text.
	 */
	public static View setUpDefaultLayout(Context context, ArrayAdapter<ActivityGrouped> helper, View currentView, ActivityGrouped gr, ImageDownloader downloader) {
		View v;
		
		
		if (currentView != null) {
			if (currentView.getTag().equals("default")) {
				v = currentView;
			}
			else {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.activity_default, null);
				v.setTag("default");
			}
		}
		else {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.activity_default, null);
			v.setTag("default");
		}
		
		ImageView imgView = (ImageView) v.findViewById(R.id.avatar);
		TextView body = (TextView) v.findViewById(R.id.bodytext);
		
		downloader.download(gr.avatar, imgView, false, false);
		String bodyTxt = formatUserName(gr.firstname) + " " + gr.details;
		body.setText(Html.fromHtml(bodyTxt));
		
		TextView info = (TextView) v.findViewById(R.id.extraInfo);
		info.setText(gr.timeStamp + " via " + gr.device.toString());
		imgView.setOnClickListener(new UserProfileOnClickListener(gr.userId));
		return v;
	}

	/**
	 * Links only the first entry of gr.friends, which must hold at least one friend. The friend's
	 * last name is appended only when it is non-null.
	 */
	public static View setUpLayoutForFriendship(Context context, ArrayAdapter<ActivityGrouped> helper, View currentView, ActivityGrouped gr, ImageDownloader downloader) {
		View v;
		
		if (currentView != null) {
			if (currentView.getTag().equals("default")) {
				v = currentView;
			}
			else {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.activity_default, null);
				v.setTag("default");
			}
		}
		else {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.activity_default, null);
			v.setTag("default");
		}
		
		ImageView imgView = (ImageView) v.findViewById(R.id.avatar);
		TextView body = (TextView) v.findViewById(R.id.bodytext);
		
		downloader.download(gr.avatar, imgView, false, false);
		
		ClientUser newfriend = gr.friends.get(0);
		String friendName = newfriend.firstname + (( newfriend.lastname != null ) ?  " " + newfriend.lastname : "");
		String start = gr.firstname + " is now friends with " + friendName;
		
		SpannableString span = new SpannableString(start);
		span.setSpan(new StyleSpan(Typeface.BOLD), 0, gr.firstname.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// lastIndexOf takes the name at the end of the sentence even if the first name contains
		// it; for "Ann is now friends with Bob Lee", so = 24 and eo = 31.
		int so = start.lastIndexOf(friendName);
		int eo = so + friendName.length();
		
		// The friend's link carries the ClientUser itself, so tapping it opens the profile without
		// a lookup.
		span.setSpan(new InternalURLSpan(new UserProfileOnClickListener(newfriend)), so, eo, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.setSpan(new ForegroundColorSpan(0xFF006F94), so, eo, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		body.setText(span);
		
		MovementMethod m = body.getMovementMethod();
		if ((m == null) || !(m instanceof LinkMovementMethod)) {
			body.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		body.setText(span);
		
		
		TextView info = (TextView) v.findViewById(R.id.extraInfo);
		info.setText(gr.timeStamp + " via " + gr.device.toString());
		imgView.setOnClickListener(new UserProfileOnClickListener(gr.userId));
		
		return v;
	}
	
	/**
	 * Opens a user profile, either straight from a ClientUser or, when given only an id, after
	 * loading the user from the service.
	 */
	static class UserProfileOnClickListener implements View.OnClickListener {
		
		int userId;
		ClientUser user;
		
		/**
		 * Accepts a ClientUser or an Integer. Any other type fails the cast, and null fails on
		 * unboxing.
		 */
		public UserProfileOnClickListener(Object userOrId) {
			if (userOrId instanceof ClientUser) {
				user = (ClientUser) userOrId;
			}
			else {
				userId = (Integer) userOrId;
			}
		}
		
		public void onClick(View v) {
			if (user != null) {
				Intent ui_intent = new Intent(v.getContext(), UserInfoScreen.class);
				ui_intent.putExtra("extra_user", user);
				ui_intent.putExtra("extra_section", "section_community");
				
				// The user travels as an intent extra, and the group replaces its current view
				// with the profile screen.
				CommunityActivityGroup.group.replaceView("user_info", false, ui_intent);
			}
			else {
				// The dialog is shown on the group activity. Cancelling it aborts the pending
				// request through the listener.
				final ProgressDialog dialog = new ProgressDialog(CommunityActivityGroup.group);
				dialog.setMessage("Loading...");
				dialog.setCancelable(true);
				dialog.show();
				
				final FindUserListener listener = new FindUserListener();
				
				listener.dialog = dialog;
				listener.context = v.getContext();
				
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					public void onCancel(DialogInterface dialog) {
						listener.abortRequest();
						
					}
				});
				
				FindUserByIdCommand command = new FindUserByIdCommand(userId, listener);
				// The listener receives the result and must close the dialog, which
				// FindUserListener does on result, abort and fault.
				command.execute();
			}
		}
	}
	
	/**
	 * Receives the user lookup. The caller sets context and dialog before the command runs, and
	 * each callback clears them when it finishes.
	 */
	public static class FindUserListener extends ServiceResponseListener {
		
		public Context context;
		public ProgressDialog dialog;

		@Override
		public void onResult(Object result) {
			
			ClientUser user = (ClientUser) result;
			
			if (user != null) {
				
				final Intent ui_intent = new Intent(context, UserInfoScreen.class);
				ui_intent.putExtra("extra_user", user);
				ui_intent.putExtra("extra_section", "section_community");
				
				// Navigation is posted to the UI thread, so it runs there whichever thread
				// delivers the result.
				CommunityActivityGroup.group.runOnUiThread(new Runnable() {
					
					public void run() {
						CommunityActivityGroup.group.replaceView("user_info", false, ui_intent);
						
					}
				});
			}
			
			// A null result only closes the dialog. Exceptions from dismiss are swallowed so that
			// the references are still cleared.
			try{ dialog.dismiss(); } catch (Exception e) {}
			dialog = null;
			context = null;
		}
		
		@Override
		public void onAborted() {
			
			try{ dialog.dismiss(); } catch (Exception e) {}
			
			dialog = null;
			context = null;
			
		}

		@Override
		public void onFault() {

			try{ dialog.dismiss(); } catch (Exception e) {}
			
			dialog = null;
			context = null;
		}
		
	}

	/**
	 * Opens the comic info screen for one issue variation and passes extra_save_cover as true.
	 */
	private static class IVOnClickListener implements View.OnClickListener {
		
		IssueVariation iv;
		
		public IVOnClickListener(IssueVariation iv) {
			this.iv = iv;
		}
	
		public void onClick(View v) {
			Intent comic_info_intent = new Intent(v.getContext(), ComicInfoScreen.class);
			comic_info_intent.putExtra("extra_comic", iv);
			comic_info_intent.putExtra("extra_save_cover", true);
			comic_info_intent.putExtra("extra_section", "section_community");
					
			CommunityActivityGroup.group.replaceView("comic_info", false, comic_info_intent);
						
		}
	}
}
