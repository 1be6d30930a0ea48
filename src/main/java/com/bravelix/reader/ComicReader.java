package com.bravelix.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.bravelix.model.comic.IssueVariation;
import com.bravelix.model.reader.AssetsDetails;
import com.bravelix.model.reader.PageAsset;
import com.bravelix.model.reader.Quality;

/**
 * The reader: shows the pages of a comic in a PageView, from the details and at the quality the ReaderLauncher gives,
 * starting at the bookmark, and the review page after the last one.
 * 
 */
public class ComicReader extends Activity {

	private IssueVariation iv;
	private AssetsDetails details;
	private Quality quality;
	private boolean tileMode;
	/**
	 * The index of the page shown, 0 for the first one (the same as the bookmark).
	 */
	private int pageIdx;
	private int menuOptionsResId;
	private int browsePageId;
	private int controlsHelpId;
	private int refreshTilesId;

	private ReaderEventsListener readerEventsListener;
	private ReviewPageListener reviewPageListener;

	private FrameLayout root;
	private PageView pageView;
	private ProgressBar spinner;
	private View reviewPage;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean fromPanel = intent.getBooleanExtra("nav_from_panel", false);
			if ("action_next_page".equals(action)) {
				if (pageIdx + 1 < details.pages.size()) {
					showPage(pageIdx + 1);
					// the next page opens at its first panel
					pageView.zoomInPanelWhenReady = fromPanel;
				}else if (reviewPageListener != null) {
					showReviewPage();
				}else {
					finish();
				}
			}else if ("action_prev_page".equals(action)) {
				if (pageIdx > 0) {
					showPage(pageIdx - 1);
					PageAsset page = details.pages.get(pageIdx);
					// the previous page opens at its last panel
					if (fromPanel && page.panels != null) {
						pageView.currentPanel = page.panels.size();
						pageView.zoomInPanelWhenReady = true;
					}
				}
			}else if ("action_goto_page".equals(action)) {
				// the page number counts from 1
				goToPage(intent.getIntExtra("extra_page_number", 1) - 1);
			}else if ("action_page_loading_progress".equals(action)) {
				spinner.setVisibility(intent.getBooleanExtra("extra_page_loading_completed", false) ? View.GONE : View.VISIBLE);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		iv = (IssueVariation)intent.getSerializableExtra("extra_iv");
		details = (AssetsDetails)intent.getSerializableExtra("extra_comic_details");
		quality = (Quality)intent.getSerializableExtra("extra_resolution");
		tileMode = intent.getBooleanExtra("extra_tile_mode", true);
		menuOptionsResId = intent.getIntExtra("extra_menu_options_res_id", 0);
		browsePageId = intent.getIntExtra("extra_browse_page_id", 0);
		controlsHelpId = intent.getIntExtra("extra_controls_help_id", 0);
		refreshTilesId = intent.getIntExtra("extra_refresh_tiles_id", 0);
		// 0 means the host gives no menu of its own
		if (menuOptionsResId == 0) {
			menuOptionsResId = R.menu.reader_default_options;
			browsePageId = R.id.reader_default_option_browsepage;
			controlsHelpId = R.id.reader_default_option_controlshelp;
			refreshTilesId = R.id.reader_default_option_reloadtiles;
		}
		// the holder is gone if the process was restarted
		if (ReaderLauncher.listenersHolder != null) {
			readerEventsListener = ReaderLauncher.listenersHolder.readerEventsListener;
			reviewPageListener = ReaderLauncher.listenersHolder.reviewPageListener;
		}

		// the tiles of a downloaded comic are read from its folder
		if (iv.offlinePath == null && ReaderHelper.isDownloaded(iv, this)) {
			iv.offlinePath = ReaderHelper.getComicFolder(iv, this, false).getAbsolutePath();
		}
		quality = ReaderHelper.validateQuality(iv, quality, quality);

		pageIdx = Math.max(0, Math.min(intent.getIntExtra("extra_bookmark", 0), details.pages.size() - 1));
		root = new FrameLayout(this);
		pageView = new PageView(this, iv, details.pages.get(pageIdx), quality, tileMode);
		pageView.panelByPanelEnabled = intent.getBooleanExtra("extra_panelbypanel_mode", true);
		root.addView(pageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		spinner = new ProgressBar(this);
		root.addView(spinner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setContentView(root);

		IntentFilter filter = new IntentFilter("action_next_page");
		filter.addAction("action_prev_page");
		filter.addAction("action_goto_page");
		filter.addAction("action_page_loading_progress");
		registerReceiver(receiver, filter);

		if (readerEventsListener != null) {
			readerEventsListener.onPageLoaded(iv.id, pageIdx);
		}
	}

	/**
	 * Shows the page at this index and tells the listener
	 */
	private void showPage(int idx) {
		pageIdx = idx;
		pageView.setPage(details.pages.get(idx), quality, tileMode, true);
		if (readerEventsListener != null) {
			readerEventsListener.onPageLoaded(iv.id, idx);
		}
	}

	private void goToPage(int idx) {
		if (reviewPage != null) {
			root.removeView(reviewPage);
			reviewPage = null;
			reviewPageListener.onRemoved();
		}
		showPage(idx);
	}

	private void showReviewPage() {
		reviewPage = reviewPageListener.onItializing(this);
		root.addView(reviewPage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		reviewPageListener.onDisplayed(this, reviewPage);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(menuOptionsResId, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// the host goes first
		if (readerEventsListener != null && readerEventsListener.onOptionsItemSelected(this, item)) {
			return true;
		}
		int id = item.getItemId();
		if (id == browsePageId) {
			showBrowsePage();
		}else if (id == controlsHelpId) {
			new AlertDialog.Builder(this).setView(getLayoutInflater().inflate(R.layout.reader_controls_help, null))
					.setPositiveButton(android.R.string.ok, null).show();
		}else if (id == refreshTilesId) {
			pageView.forceReload();
		}else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * A dialog to choose a page and go to it
	 */
	private void showBrowsePage() {
		View browse = getLayoutInflater().inflate(R.layout.reader_page_browse, null);
		final Spinner pages = (Spinner)browse.findViewById(R.id.reader_page_spinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.reader_page_spinner, R.id.reader_spin_text_pagenumber);
		for (PageAsset page: details.pages) {
			adapter.add(Integer.toString(page.position));
		}
		pages.setAdapter(adapter);
		pages.setSelection(pageIdx);
		final AlertDialog dialog = new AlertDialog.Builder(this).setView(browse).show();
		browse.findViewById(R.id.reader_gotopage_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				goToPage(pages.getSelectedItemPosition());
			}
		});
		browse.findViewById(R.id.reader_cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	@Override
	public void finish() {
		if (readerEventsListener != null) {
			readerEventsListener.onReaderClosing(iv.id, pageIdx, details.pages.size());
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		pageView.clearObjects();
		if (readerEventsListener != null) {
			readerEventsListener.onReaderClosed();
		}
	}
}
