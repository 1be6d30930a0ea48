/*
 * Shows a web page full-screen inside a title-less dialog, using one WebView that is built in
 * onCreate. The constructors only store the URL and an optional client, so the page is requested
 * when the dialog is first created on show, not when it is constructed. Unless a custom
 * WebViewClient is given, the inner client shows a progress spinner while each page loads, syncs
 * cookies when loading finishes and dismisses the dialog on a load error. A page that opens a new
 * window has that window swapped into the same content layout, and the main WebView comes back
 * when the window closes.
 */
package com.bravelix.utils.social;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class BravelixWebDialog extends Dialog {

	/**
	 * One match-parent params object, reused for the content layout, the main WebView and every
	 * popup WebView.
	 */
	private static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    protected ProgressDialog spinner;
    protected WebView webView;
    protected LinearLayout content;
    /**
     * When set, this replaces the built-in client entirely, so the spinner, cookie sync and
     * dismiss-on-error handling do not run.
     */
    protected WebViewClient customClient;
    /**
     * Read by the built-in client at each page start and finish; it has no effect when a custom
     * client is used.
     */
    public boolean spinnerEnabled = true;

    protected String url;

	public BravelixWebDialog(Context context, String url) {
		super(context);
		this.url = url;

	}

	/**
	 * The client is only read in onCreate, so setting it after the delegated constructor still
	 * takes effect.
	 */
	public BravelixWebDialog(Context context, String url, WebViewClient customClient) {
		this(context, url);
		this.customClient = customClient;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        spinner = new ProgressDialog(getContext());
        spinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        spinner.setMessage("Loading...");
        content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        // The content layout must exist before this call, because setUpWebView adds the WebView to
        // it.
        setUpWebView();
        addContentView(content, FILL);
        // Stretches the dialog window to the full screen instead of the default size that wraps
        // its content.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        setOnDismissListener(new OnDismissListener() {
			@Override public void onDismiss(DialogInterface dialog) {
				// Releases the WebView's memory whenever the dialog closes, including the dismiss
				// that follows a load error.
				webView.freeMemory();
		}});
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setUpWebView() {
        webView = new WebView(getContext());
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        if (customClient == null) {
        	webView.setWebViewClient(new WebDialogViewClient());
        } else {
        	webView.setWebViewClient(customClient);
        }
        webView.loadUrl(url);
        webView.setLayoutParams(FILL);
        content.addView(webView);
        // Pages that open a new window get a popup web view inside the dialog
        webView.setWebChromeClient(new WebChromeClient() {
        	// Creates a WebView for the new window and hands it back through the transport in
        	// resultMsg. Sending the message completes the window creation, and returning true
        	// reports that a window was made. The popup replaces the main view in content rather
        	// than stacking on top of it.
        	public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, android.os.Message resultMsg) {
        		WebView webViewPopup = new WebView(getContext());
        		webViewPopup.setWebChromeClient(new WebChromeClient() {
        			// When the popup page closes itself, the main WebView is put back; it stayed
        			// in the field while it was detached.
        			public void onCloseWindow(WebView window) {
        				window.freeMemory();
        				content.removeAllViews();
        				content.addView(webView);
        				webView.requestFocus();
        				super.onCloseWindow(window);
        		}});
        		// A plain client keeps popup navigation inside the popup view, without the spinner
        		// or the dismiss on error.
        		webViewPopup.setWebViewClient(new WebViewClient());
        		webViewPopup.getSettings().setJavaScriptEnabled (true);
        		webViewPopup.setLayoutParams(FILL);
        		// remove current view
        		content.removeAllViews();
        		content.addView(webViewPopup);

        		WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        		transport.setWebView(webViewPopup);
        		resultMsg.sendToTarget();

        		return true;
        	}

        	public void onCloseWindow(WebView window) {
        		super.onCloseWindow(window);
        	};
        });
	}

	/**
	 * Loads the constructor URL again. This needs onCreate to have run first, because webView is
	 * null before that.
	 */
	public void reload() {
		webView.loadUrl(url);
	}

	/**
	 * Navigates without changing the stored url, so a later reload goes back to the original page.
	 */
	public void load(String url) {
		webView.loadUrl(url);
	}

	private class WebDialogViewClient extends WebViewClient {

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// A reported load error closes the whole dialog, and the dismiss listener then frees
			// the WebView.
			dismiss();
		}

		@Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            if (spinnerEnabled) {
            	spinner.show();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Writes the page's cookies to persistent storage. CookieSyncManager.getInstance
            // throws unless createInstance was called earlier in the app.
            CookieSyncManager.getInstance().sync();
            if (spinnerEnabled) {
            	spinner.dismiss();
            }
        }

	}

}
