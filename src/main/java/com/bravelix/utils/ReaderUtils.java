/*
 * Opens the comic reader for an issue variation. The two-argument startReader shows a cancellable
 * progress dialog while AssetsDetailsLoader fetches asset details off the UI thread, and on
 * success calls the three-argument startReader. That overload records the last-read bookmark and
 * launches the reader, choosing download or streaming quality by whether the issue is downloaded.
 * It also supplies a review page, built in onItializing and filled in onDisplayed, plus an events
 * listener that updates the bookmark on every page load. The next-in-series button re-enters the
 * whole flow for the following issue.
 */
package com.bravelix.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.bravelix.R;
import com.bravelix.activity.BravelixHome;
import com.bravelix.model.comic.IssueVariation;
import com.bravelix.model.reader.AssetsDetails;
import com.bravelix.provider.ComicDBHelper;
import com.bravelix.reader.ReaderEventsListener;
import com.bravelix.reader.ReaderHelper;
import com.bravelix.reader.ReaderLauncher;
import com.bravelix.reader.ReviewPageListener;
import com.bravelix.utils.image.ImageDownloader;

import java.util.Date;

public class ReaderUtils {

    /**
     * Must be called on the UI thread, since it shows a dialog and starts an AsyncTask; the final
     * copy of iv lets the anonymous task read it.
     */
    public static void startReader(final Activity activity, IssueVariation iv) {       
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage("Loading...");
        dialog.setIndeterminate(true);
        dialog.show();
        dialog.setCancelable(true);
        
        final IssueVariation iv_f = iv;
        final AssetsDetailsLoader loader_task = new AssetsDetailsLoader() {
            @Override
            protected void onPostExecute(AssetsDetails result) {
                // onPostExecute runs on the UI thread and is skipped when the task was cancelled,
                // so cancelling the dialog means the reader never opens.
                super.onPostExecute(result);
                if (result != null) {
                    ReaderUtils.startReader(activity, iv_f, result);
                    // The dismiss is guarded so that an exception there cannot escape after the
                    // reader has already been launched.
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                } else {
                    dialog.dismiss();
                    // A null result is explained as missing connectivity when there is no network,
                    // and otherwise as a failure to load the comic info.
                    if (GlobalUtils.hasInternetConnection(activity.getApplicationContext())) {
                        Toast.makeText(activity, activity.getString(R.string.reader_cant_load_conic_info), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(activity, activity.getString(R.string.reader_no_connection), Toast.LENGTH_LONG).show();
                    }
                }
            }
        };
        
        dialog.setOnCancelListener (
                new DialogInterface.OnCancelListener () {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Backing out of the dialog cancels the task and interrupts its background
                        // thread.
                        loader_task.cancel(true);
                    }
                });
        
        // The argument order must match the casts in doInBackground: index 0 is the IssueVariation
        // and index 1 the Context, and the application context is passed rather than the activity.
        loader_task.execute(iv_f,activity.getApplicationContext());
    }

    /**
     * Returns whatever ReaderHelper.getComicDetails yields; a null result sends startReader into
     * its error branch.
     */
    private static class AssetsDetailsLoader extends AsyncTask<Object, Void, AssetsDetails> {

        @Override
        protected AssetsDetails doInBackground(Object... params) {
            return ReaderHelper.getComicDetails((IssueVariation)params[0], (Context)params[1]);
        }
    }
    
    /**
     * Writes the current bookmark with the current date before launching, so the issue counts as
     * read even if the reader closes at once.
     */
    public static void startReader(final Activity activity, final IssueVariation iv,
            final AssetsDetails details) {
        // update the last_read in database
        ComicDBHelper.updateLastRead(activity.getApplicationContext(), iv.id, iv.bookmark,
                new Date());

        // start the reader
        ReaderLauncher.launch(activity, iv, details,
                (ReaderHelper.isDownloaded(iv, activity) ? QualitySettingsUtils.getDownloadQuality(activity)
                        : QualitySettingsUtils.getStreamingQuality(activity)),
                true, true, iv.bookmark, R.layout.reader_review_page, 0, 0, 0, 0,
                // ReviewPage listener
                new ReviewPageListener() {

                    @Override
                    public View onItializing(final Activity reader_activity) {

                        // create the review page view
                        LayoutInflater li = (LayoutInflater) reader_activity
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // Inflated without a parent; the reader receives the view as this method's
                        // return value.
                        View reviewPage = li.inflate(R.layout.reader_review_page, null);

                        // customize the review page header text
                        TextView tv = (TextView) reviewPage
                                .findViewById(R.id.reader_review_page_header);
                        String message = reader_activity.getResources().getString(
                                R.string.reader_review_message);
                        // Replaces the "$coverdescription" placeholder with the cover description,
                        // so "Enjoyed $coverdescription?" becomes "Enjoyed Hero #3?".
                        tv.setText(message.replace("$coverdescription", iv.coverDescription));

                        // configure the "Go back" button
                        View reader_goback_btn = reviewPage
                                .findViewById(R.id.reader_review_goback_btn);
                        reader_goback_btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Releases the portrait lock set in onDisplayed, then broadcasts a
                                // page number equal to the page count, for example 24 for a
                                // 24-page issue.
                                reader_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                Intent intent = new Intent("action_goto_page");
                                intent.putExtra("extra_page_number", details.pages.size());
                                v.getContext().sendBroadcast(intent);
                            }
                        });

                        // setup the social buttons
                        WebView social_webview = (WebView) reviewPage
                                .findViewById(R.id.reader_social_webview);
                        // Only prepares the social buttons here; their content is loaded later in
                        // onDisplayed.
                        SocialUtils.setSocialButtons(social_webview, reader_activity, iv);

                        // set the Comment view
                        WebView fb_comments_webview = (WebView) reviewPage
                                .findViewById(R.id.reader_review_fbcomments_webview);

                        DisplayMetrics dm = new DisplayMetrics();
                        reader_activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                        // Width in density-independent pixels minus a margin of 20: 720 px at density 1.5
                        // gives 480 - 20 = 460.
                        SocialUtils.setFBCommentsWebView(fb_comments_webview, iv, (int)(dm.widthPixels/dm.density)-20);
                        
                        // configure the next in series button
                        boolean nextInSeriesAvailable = ComicDBHelper.hasNextInSeries(
                                reader_activity, iv.comicId, iv.sequence, iv.issueNumber);
                        // if next in series available
                        if (nextInSeriesAvailable) {
                            // enable and display the button
                            View btn = reviewPage
                                    .findViewById(R.id.reader_review_nextinseries_btn);
                            // The next issue is found by comicId, sequence and issueNumber; when
                            // there is none, the button is made INVISIBLE, which keeps its layout
                            // space.
                            btn.setVisibility(View.VISIBLE);
                            btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The next id is looked up again at click time, and -1 means
                                    // none: the reader then stays open, but the analytics event is
                                    // still sent.
                                    int nextin_iv_id = ComicDBHelper.getNextInSeriesIvId(
                                            reader_activity,
                                            iv.comicId, iv.sequence, iv.issueNumber);
                                    // if id is valid
                                    if (nextin_iv_id != -1) {
                                        // The reader is finished first, and the next issue is
                                        // started from the original launching activity, which
                                        // shows the new loading dialog.
                                        reader_activity.finish();
                                        ReaderUtils.startReader(activity, ComicDBHelper
                                                .getIssueVariation(
                                                        reader_activity, nextin_iv_id));
                                    }

                                    // The label swaps ')' for '-' and appends the id, so "Hero
                                    // (Vol 2)" with id 57 gives "Hero (Vol 2- - 57".
                                    GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker
                                            .getInstance();
                                    // End of book, next in series click
                                    tracker.trackEvent("EndOfBook", // Category
                                            "Next in series", // Action
                                            iv.coverDescription.replace(')', '-')+" - "+iv.id, // Label
                                            1); // Value
                                }
                            });
                        } else {
                            // hide it
                            reviewPage.findViewById(R.id.reader_review_nextinseries_btn)
                                    .setVisibility(View.INVISIBLE);
                        }

                        // setup the skip button
                        View btn = reviewPage.findViewById(R.id.reader_review_skip_btn);
                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // An explicit intent to BravelixHome with the NAVIGATE action and
                                // extras asks it to reset to the library section, and the reader
                                // is finished after that.
                                Intent intent = new Intent(reader_activity, BravelixHome.class);
                                intent.setAction("com.bravelix.graphiclyhome.NAVIGATE");
                                intent.putExtra("extra_section", "library");
                                intent.putExtra("extra_reset_section", true);
                                reader_activity.startActivity(intent);
                                reader_activity.finish();
                            }
                        });

                        return reviewPage;
                    }

                    // Runs when the review page is shown: it locks the orientation to portrait,
                    // which the "Go back" button releases, and then starts the cover, social and
                    // comment loads.
                    @Override
                    public void onDisplayed(Activity reader_activity, View reviewPage) {

                        // lock to portrait
                        reader_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                        // use a separate instance of the ImageDownloader
                        ImageDownloader downloader = new ImageDownloader(false, false);

                        // start image loading
                        downloader.download(iv.coverSmall,
                                (ImageView) reviewPage
                                        .findViewById(R.id.reader_review_page_cover),
                                false, false);

                        // load social buttons html
                        WebView social_webview = (WebView) reviewPage
                                .findViewById(R.id.reader_social_webview);
                        SocialUtils.loadSocialButtons(social_webview, iv);

                        // load Facebook comments
                        final WebView fb_comments_webview = (WebView) reviewPage
                                .findViewById(R.id.reader_review_fbcomments_webview);
                        // The comments view is made visible before its content starts loading.
                        fb_comments_webview.setVisibility(View.VISIBLE);
                        SocialUtils.loadCommentsView(fb_comments_webview, iv);
                    }

                    // Nothing is released here, since the review page holds no state of its own.
                    @Override
                    public void onRemoved() {
                    }

                }, new ReaderEventsListener() {

                    @Override
                    public void onReaderClosing(int ivId, int pageIdx, int totalPages) {
                        Log.d("bravelix", "onReaderClosing");
                    }

                    @Override
                    public void onReaderClosed() {
                        Log.d("bravelix", "onReaderClosed");
                    }

                    @Override
                    public void onPageLoaded(int ivId, int pageIdx) {
                        // Each loaded page becomes the new bookmark with the current date, so the
                        // stored position follows the reader page by page.
                        Log.d("bravelix", "onPageLoaded");
                        // update the last read date and bookmark
                        ComicDBHelper.updateLastRead(activity.getApplicationContext(), ivId,
                                pageIdx, new Date());
                    }

                    @Override
                    public boolean onOptionsItemSelected(Activity activity, MenuItem item) {
                        // Returning false leaves the menu item unhandled for the reader; this
                        // parameter activity shadows the launching activity.
                        Log.d("bravelix", "onOptionsItemSelected");
                        return false;
                    }

                });
    }

}
