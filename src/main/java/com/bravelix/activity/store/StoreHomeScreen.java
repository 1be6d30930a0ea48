/*
 * Shows the store front page. It requests the storefront for the current user, and when the
 * response arrives it fills three rows of comic covers: featured, top purchased and bought by
 * friends. Service callbacks run their UI work through runOnUiThread. A failed or empty response
 * swaps the spinner for a retry message and button. Tapping a cover opens the comic's info screen,
 * either straight from the local database or after fetching the comic under the group's loading
 * dialog. Pausing or destroying the screen aborts both requests and clears the three cover caches.
 */
package com.bravelix.activity.store;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravelix.R;
import com.bravelix.activity.ComicInfoScreen;
import com.bravelix.manager.UserManager;
import com.bravelix.model.comic.IssueVariation;
import com.bravelix.model.comic.LightIssueVariation;
import com.bravelix.provider.ComicDBHelper;
import com.bravelix.service.command.comic.FindComicByIdCommand;
import com.bravelix.service.command.store.GetFrontStoreCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.utils.image.ImageDownloader;

import java.util.ArrayList;
import java.util.HashMap;

public class StoreHomeScreen extends StoreBaseActivity {

	/**
	 * One listener instance serves every comic fetch, so onPause and onDestroy can abort whichever
	 * fetch is pending.
	 */
	private ComicByIdListener comicByIdListener;
	/**
	 * Each row has its own downloader, so each row's cache can be cleared on its own.
	 */
	private ImageDownloader imgFcDownloader;
	private ImageDownloader imgFpDownloader;
	private ImageDownloader imgTopDownloader;
	private LoadFrontStoreCommandListener frontStoreListener;

	/**
	 * These lists are set by LoadFrontStoreCommandListener and read by updateView, so they are
	 * null until a result arrives.
	 */
	private ArrayList<LightIssueVariation> l_featuredComics;
	private ArrayList<LightIssueVariation> l_friendPurchasedComics;
	private ArrayList<LightIssueVariation> l_topPurchasedComics;


	/**
	 * Switches from the loading state to the retry state. It is posted from the listener after an
	 * abort or a fault.
	 */
	private Runnable onNoResultRunnable	= new Runnable(){
		@Override
		public void run() {
			findViewById(R.id.store_home_progressbar).setVisibility(View.GONE);
			findViewById(R.id.store_home_retry_msg).setVisibility(View.VISIBLE);
			findViewById(R.id.store_home_retry_btn).setVisibility(View.VISIBLE);
		}
	};

	private Runnable hideLoadingDialogRunnable = new Runnable(){
		@Override
		public void run() {
			try {
				// removeDialog also drops the stored dialog, so the next showDialog builds a fresh
				// one through the group's onCreateDialog. Any exception here is only printed.
				StoreActivityGroup.group.removeDialog(StoreActivityGroup.COMIC_LOADING_DIALOG_ID);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.store_home);
		super.onCreate(savedInstanceState);

		imgFcDownloader = new ImageDownloader(false, true);
		imgFcDownloader.setDefaultImg(R.drawable.default_cover_thumb);

		imgFpDownloader = new ImageDownloader(false, true);
		imgFpDownloader.setDefaultImg(R.drawable.default_cover_thumb);
		
		imgTopDownloader = new ImageDownloader(false, true);
		imgTopDownloader.setDefaultImg(R.drawable.default_cover_thumb);

		setupWidgets();

		frontStoreListener = new LoadFrontStoreCommandListener();
		comicByIdListener = new ComicByIdListener();

		findViewById(R.id.store_home_progressbar).setVisibility(View.VISIBLE);

		// The request is sent once the widgets are ready; its result reaches the UI through
		// frontStoreListener.
		new GetFrontStoreCommand(UserManager.getInstance(getApplicationContext()).getUserId(), frontStoreListener).execute();

	}


	private void setupWidgets() {

		TextView title = (TextView) findViewById(R.id.header_title);
		title.setText("Comics Store");



		findViewById(R.id.store_home_titles_btn).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					gotoTitles();
				}
			});

		findViewById(R.id.store_home_publishers_btn).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					gotoPublishers();
				}
			});



		findViewById(R.id.store_home_freecomics_btn).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					gotoFreeComics();

				}
			});


		// Retry puts the screen back into the loading state and sends the same request again
		// through the same listener.
		findViewById(R.id.store_home_retry_btn).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					findViewById(R.id.store_home_progressbar).setVisibility(View.VISIBLE);
					findViewById(R.id.store_home_retry_msg).setVisibility(View.GONE);
					findViewById(R.id.store_home_retry_btn).setVisibility(View.GONE);

					new GetFrontStoreCommand(UserManager.getInstance(getApplicationContext()).getUserId(), frontStoreListener).execute();
				}
			});


	}


	@Override
	public void onBackPressed() {

		// Only as the task root would leaving this screen close the app, so the user is asked
		// first. OK then calls Activity's default back handling.
		if (isTaskRoot()) {
			new AlertDialog.Builder(this)
			.setMessage("Are you sure you want to quit Bravelix?")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					StoreHomeScreen.super.onBackPressed();
				}
			})
			.setNegativeButton("Cancel", null)
			.show();

		} else {
			super.onBackPressed();
		}
	}

	private void gotoTitles() {
		StoreActivityGroup.group.replaceView(StoreActivityGroup.TITLES, true, new Intent(this, TitlesScreen.class));
	}


	private void gotoPublishers() {
		StoreActivityGroup.group.replaceView(StoreActivityGroup.PUBLISHERS, true, new Intent(this, PublishersScreen.class));
	}


	private void gotoFreeComics() {
		StoreActivityGroup.group.replaceView(StoreActivityGroup.FREE_COMICS, true, new Intent(this, FreeComicsScreen.class));

	}


	@Override
	protected void onDestroy() {
		// Aborting here as well as in onPause covers destruction paths that did not pause first.
		frontStoreListener.abortRequest();
		comicByIdListener.abortRequest();
		imgFcDownloader.clearCache();
		imgFpDownloader.clearCache();
		imgTopDownloader.clearCache();
		super.onDestroy();
	}


	@Override
	protected void onPause() {
		// A storefront request still pending when the screen pauses is aborted and not resumed on
		// return.
		frontStoreListener.abortRequest();
		comicByIdListener.abortRequest();
		imgFcDownloader.clearCache();
		imgFpDownloader.clearCache();
		imgTopDownloader.clearCache();
		super.onPause();
	}

	/**
	 * Runs on the UI thread. It hides every loading and retry view, and then shows or hides each
	 * row by whether its list is empty.
	 */
	private void updateView() {
		findViewById(R.id.store_home_progressbar).setVisibility(View.GONE);
		findViewById(R.id.store_home_retry_msg).setVisibility(View.GONE);
		findViewById(R.id.store_home_retry_btn).setVisibility(View.GONE);




		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ViewGroup featuredComics;
		View view;
		if (l_featuredComics.size() == 0) {
			findViewById(R.id.store_featured_box).setVisibility(View.GONE);
		} else {
			findViewById(R.id.store_featured_box).setVisibility(View.VISIBLE);
			featuredComics = (ViewGroup) findViewById(R.id.discover_box_featured_container);
			// Covers are appended to the container in list order; a null entry gives a null view
			// and is skipped.
			for (LightIssueVariation feat : l_featuredComics){
				view = buildFrontCover(feat, inflater, imgFcDownloader);
				if (view != null) {
					featuredComics.addView(view);
				}
			}
		}

		ViewGroup topComics;

		if (l_topPurchasedComics.size() == 0) {
			findViewById(R.id.store_top_box).setVisibility(View.GONE);
		} else {
			findViewById(R.id.store_top_box).setVisibility(View.VISIBLE);
			topComics = (ViewGroup) findViewById(R.id.discover_box_top_container);
			for (LightIssueVariation feat : l_topPurchasedComics){
				view = buildFrontCover(feat, inflater, imgTopDownloader);
				if (view != null) {
					topComics.addView(view);
				}
			}
		}

		ViewGroup friendsPurchasesComics;
		if (l_friendPurchasedComics.size() == 0) {
			findViewById(R.id.store_friends_purchases_box).setVisibility(View.GONE);
		} else {
			findViewById(R.id.store_friends_purchases_box).setVisibility(View.VISIBLE);
			friendsPurchasesComics = (ViewGroup) findViewById(R.id.discover_box_friends_container);
			for (LightIssueVariation feat : l_friendPurchasedComics){
				view = buildFrontCover(feat, inflater, imgFpDownloader);
				if (view != null) {
					friendsPurchasesComics.addView(view);
				}
			}
		}
	}



	/**
	 * Returns null for a null entry, so callers add only non-null views.
	 */
	private View buildFrontCover(final LightIssueVariation liv, LayoutInflater inflater, ImageDownloader imgDownloader) {
		View view;

		if (liv == null)
			return null;

		view = inflater.inflate(R.layout.store_discover_item, null);

		// Each cover tile is 120 pixels wide, with margins of 5 on the left, 0 on top, 10 on the
		// right and 5 at the bottom.
		LinearLayout.LayoutParams layoutParams =new LinearLayout.LayoutParams(120, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(5, 0, 10, 5);
		view.setLayoutParams(layoutParams);

		TextView titleView =  ((TextView)view.findViewById(R.id.store_discover_item_title));
		titleView.setText(liv.coverDescription);
		ImageView imageView = ((ImageView)view.findViewById(R.id.store_discover_item_cover));
		imgDownloader.download(liv.coverSmall, imageView, false, false);


		// The final parameter liv is captured here, so each tile opens its own comic.
		view.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				seeComicInfo(liv);
			}

		});

		return view;

	}



	/**
	 * Listener callbacks call this, and it posts the toast to the UI thread because a toast must
	 * be shown there.
	 */
	private void displayServerError() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(StoreHomeScreen.this.getApplicationContext(), "There has been an error on our server, please try again", Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void seeComicInfo(LightIssueVariation liv) {
		Context context = getApplicationContext();
		// A comic the user already owns opens straight from the local database. Any other comic is
		// fetched by id under the loading dialog; ComicByIdListener removes that dialog on every
		// outcome.
		if (ComicDBHelper.own(context, liv.id)) {
			Intent comic_info_intent = new Intent(this, ComicInfoScreen.class);
			// The extras are the same as those in ComicByIdListener, so ComicInfoScreen receives
			// the same data either way.
			comic_info_intent.putExtra("extra_comic", ComicDBHelper.getIssueVariation(context, liv.id));
			comic_info_intent.putExtra("extra_section", "section_store");
			StoreActivityGroup.group.replaceView(StoreActivityGroup.COMIC_INFO, false, comic_info_intent);
		} else {
			// The request is sent before the dialog is shown, and the dialog is shown on the
			// group, not on this activity.
			new FindComicByIdCommand(UserManager.getInstance(context).getUserId(),liv.id, comicByIdListener).execute();
			StoreActivityGroup.group.showDialog(StoreActivityGroup.COMIC_LOADING_DIALOG_ID);
		}
	}

	/**
	 * Receives the storefront response and turns each of its outcomes into a UI update on the UI
	 * thread.
	 */
	private class LoadFrontStoreCommandListener extends ServiceResponseListener {

		@Override
		public void onAborted() {

			// An aborted request gives the same retry state as a fault, but with no error toast.
			runOnUiThread(onNoResultRunnable);

		}

		@Override
		public void onFault() {

			runOnUiThread(onNoResultRunnable);

			displayServerError();


		}

		@SuppressWarnings("unchecked")
		@Override
		public void onResult(final Object result) {

			// A null result is treated as a fault, showing the retry views and the error toast.
			if (result == null) {

				this.onFault();

			} else {
				HashMap<String, ArrayList<LightIssueVariation>> storeFront = (HashMap<String, ArrayList<LightIssueVariation>>) result;

				// Keys that are missing from the map leave their list null.
				l_featuredComics = storeFront.get("featured_comics");
				l_friendPurchasedComics = storeFront.get("friend_comics");
				l_topPurchasedComics = storeFront.get("top_comics");

				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						
						updateView();
					}

				});

			}
		}


	}

	/**
	 * Receives the single-comic fetch. Every outcome removes the loading dialog that seeComicInfo
	 * showed.
	 */
	private class ComicByIdListener extends ServiceResponseListener  {


		@Override
		public void onAborted() {

			runOnUiThread(hideLoadingDialogRunnable);

		}

		@Override
		public void onFault() {

			runOnUiThread(hideLoadingDialogRunnable);
			displayServerError();

		}

		@Override
		public void onResult(final Object result) {

			// The dialog removal is posted before the navigation runnable, so the dialog is gone
			// before the info screen replaces this view.
			runOnUiThread(hideLoadingDialogRunnable);

			// A null result only hides the dialog, with no toast and no navigation.
			if(result!=null) {

				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						Intent comic_info_intent = new Intent(StoreHomeScreen.this, ComicInfoScreen.class);

						comic_info_intent.putExtra("extra_comic", (IssueVariation)result);

						comic_info_intent.putExtra("extra_section", "section_store");

						StoreActivityGroup.group.replaceView(StoreActivityGroup.COMIC_INFO, false, comic_info_intent);
					}

				});
			}
		}


	}
}
