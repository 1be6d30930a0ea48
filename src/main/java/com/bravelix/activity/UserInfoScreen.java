/*
 * Shows one user's profile inside one of three activity groups (store, library, community).
 * onCreate reads the user and flags from the launching intent, and setupWidgets fills the header,
 * avatar, info line and bio, then loads the user's friends into a grid through an asynchronous
 * command. Tapping a friend fetches that friend's record with FindUserByIdCommand, and
 * FindUserListener closes the loading dialog and opens a new screen for the friend in the
 * community group. The back key and the header back button both call back() on the group named by
 * the section extra.
 */
package com.bravelix.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravelix.R;
import com.bravelix.activity.community.CommunityActivityGroup;
import com.bravelix.activity.community.FriendAdapter;
import com.bravelix.activity.library.LibraryActivityGroup;
import com.bravelix.activity.store.StoreActivityGroup;
import com.bravelix.model.community.ClientUser;
import com.bravelix.model.community.Friend;
import com.bravelix.service.command.user.FindUserByIdCommand;
import com.bravelix.service.command.user.FindUsersFriendsCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.utils.image.ImageAsyncLoader;

import java.util.Date;

public class UserInfoScreen extends Activity {

	public static final String EXTRA_USER = "extra_user";

	public static final String EXTRA_SECTION = "extra_section";

	public static final String EXTRA_SAVE_AVATAR = "extra_save_avatar";

	public static final String SECTION_STORE = "section_store";

	public static final String SECTION_LIBRARY = "section_library";

	public static final String SECTION_COMMUNITY = "section_community";

	/**
	 * User to display the information.
	 */
	private ClientUser user;

	/**
	 * The section where the activity start.
	 */
	private String section;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.user_info_screen);
		Intent intent = this.getIntent();
		// get user from extra
		user = (ClientUser) intent.getSerializableExtra(EXTRA_USER);
		// setupWidgets runs before section is read and reads fields of user at once, so the intent
		// must carry EXTRA_USER. The save-avatar flag, false when absent, goes to the image
		// loader's constructor.
		this.setupWidgets(intent.getBooleanExtra(EXTRA_SAVE_AVATAR, false));
		section = intent.getStringExtra(EXTRA_SECTION);
		// With no section extra, back navigation goes through StoreActivityGroup.
		if (section == null) {
			section = SECTION_STORE;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// The back key is always consumed, even when section matches none of the three constants.
		// Other keys return false so default handling still applies.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (section.equals(SECTION_LIBRARY)) {
				LibraryActivityGroup.group.back();
			} else if (section.equals(SECTION_STORE)) {
				StoreActivityGroup.group.back();
			} else if (section.equals(SECTION_COMMUNITY)) {
				CommunityActivityGroup.group.back();
			}
			ret = true;
		}
		return ret;
	}

	private void setupWidgets(boolean updateUserInfo) {
		// Find the view by identifier.
		View backButton = findViewById(R.id.user_info_back_btn);

		// Set click listeners.
		backButton.setOnClickListener(new View.OnClickListener() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see android.view.View.OnClickListener#onClick(android.view.View)
			 */
			@Override
			public void onClick(View v) {
				// Builds a synthetic back key-down event so the button and the hardware key share
				// one path.
				onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_BACK));
			}
		});

		((TextView) findViewById(R.id.header_title)).setText(user.firstname
				+ (user.lastname != null ? (" " + user.lastname) : ""));

		// get the user avatar
		ImageAsyncLoader imageLoader = new ImageAsyncLoader(updateUserInfo) {
			protected void onPostExecute(Bitmap result) {
				// find the layout
				((ImageView) findViewById(R.id.userinfo_avatar)).setImageBitmap(result);
			}
		};
		// The loader gets the avatar URL field and the package name as its arguments. The
		// onPostExecute override above puts the returned bitmap into the avatar view.
		imageLoader.execute(user.avatarPublic, getPackageName());

		((TextView) findViewById(R.id.userinfo_extrainfo_txt)).setText( //
				((user.location != null && !user.location.equals("null") && !user.location
						.equals("")) ? (user.location + " \u2022 ") : "") + //
						(user.gender ? "M \u2022 " : "F \u2022 ")
						+ //
						((user.dateOfBirth != null && !user.dateOfBirth.equals("null") && !user.dateOfBirth //
								.equals("")) ? getAge(user.dateOfBirth) : "") //
						+ "\n\n" //
						+ "LEVEL: " + user.level);

		((TextView) findViewById(R.id.userinfo_bio))
				.setText((user.aboutMe != null && !user.aboutMe.equals("null") && !user.aboutMe
						.equals("")) ? user.aboutMe : (user.bio != null && !user.bio
						.equals("null") && !user.bio.equals("")) ? user.bio : "");

		final GridView friendsGrid = (GridView) findViewById(R.id.userinfo_friends_grid);
		final FriendAdapter adapter = new FriendAdapter(this);
		adapter.setNotifyOnChange(true);
		friendsGrid.setAdapter(adapter);
		
		final View progress = findViewById(R.id.comicinfo_progressbar);
		progress.setVisibility(View.VISIBLE);
		// Callbacks post their view work through runOnUiThread, so they may run off the main
		// thread. The progress view is hidden on every outcome: aborted, result or fault.
		new FindUsersFriendsCommand(user.id, new ServiceResponseListener() {

			@Override
			public void onAborted() {
				runOnUiThread(new Runnable() {

					public void run() {
						progress.setVisibility(View.GONE);
					}
				});
			}

			@Override
			public void onResult(Object result) {
				runOnUiThread(new Runnable() {

					public void run() {
						progress.setVisibility(View.GONE);
					}
				});
				// A null result leaves the grid empty. Any other result must be a Friend[] or the
				// cast throws.
				if (result != null) {
					final Friend[] friends = (Friend[]) result;
					runOnUiThread(new Runnable() {

						public void run() {
							for (Friend fr : friends) {
								adapter.add(fr);
							}
						}
					});
				}
			}

			@Override
			public void onFault() {
				runOnUiThread(new Runnable() {

					public void run() {
						progress.setVisibility(View.GONE);
					}
				});
			}
		}).execute();
		
		friendsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Friend friend = adapter.getItem(position);
				// view user info
				ProgressDialog dialog = new ProgressDialog(CommunityActivityGroup.group);
				dialog.setMessage("Loading...");
				dialog.setCancelable(true);
				dialog.show();
				final FindUserListener listener = new FindUserListener();
				listener.dialog = dialog;
				// Cancelling the dialog calls abortRequest on the listener that the request
				// reports to.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						listener.abortRequest();
					}
				});
				new FindUserByIdCommand(friend.userId, listener).execute();
			}
		});
	}

	/**
	 * Inner, non-static class so it can build an intent from UserInfoScreen.this and call
	 * runOnUiThread. Each callback dismisses the dialog, ignores any exception from the dismiss,
	 * then clears the field.
	 */
	public class FindUserListener extends ServiceResponseListener {

		/**
		 * Dialog to show loading.
		 */
		public ProgressDialog dialog;

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.bravelix.service.helper.ServiceResponseListener#onAborted()
		 */
		@Override
		public void onAborted() {
			try {
				dialog.dismiss();
			} catch (Exception e) {
			}
			dialog = null;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.bravelix.service.helper.ServiceResponseListener#onResult(java.lang.Object)
		 */
		@Override
		public void onResult(Object result) {
			ClientUser u = (ClientUser) result;
			if (u != null) {
				final Intent intent = new Intent(UserInfoScreen.this, UserInfoScreen.class);
				intent.putExtra(UserInfoScreen.EXTRA_USER, u);
				intent.putExtra(EXTRA_SECTION, SECTION_COMMUNITY);
				runOnUiThread(new Runnable() {

					public void run() {
						// The key "user_info_" plus the user id names the new screen in the
						// community group. The section extra is set to community so back from it
						// returns through that group.
						CommunityActivityGroup.group.replaceView("user_info_" + u.id, true, intent);
					}
				});

				// dismiss dialog loading
				try {
					dialog.dismiss();
				} catch (Exception e) {
				}
				dialog = null;
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.bravelix.service.helper.ServiceResponseListener#onFault()
		 */
		@Override
		public void onFault() {
			try {
				dialog.dismiss();
			} catch (Exception e) {
			}
			dialog = null;
		}

	}

	/**
	 * Whole years are found by truncating divisions of the elapsed milliseconds, with a 365-day
	 * year. For example, 3,650 days gives 10. Because leap days are not taken off, the age can
	 * rise a few days before the real birthday.
	 */
	private static String getAge(Date dateOfBirth) {
		String age = "";
		Date currentDate = new Date();
		// get year diff
		long diff = currentDate.getTime() - dateOfBirth.getTime();
		long seconds = diff / 1000;
		long minutes = seconds / 60;
		long hours = minutes / 60;
		long days = hours / 24;
		long years = days / 365;
		age = "" + years;
		return age;
	}
}
