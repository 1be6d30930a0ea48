/*
 * Runs a provider's sign-in page in a full-screen, title-less dialog and turns the provider's
 * final redirect into a broadcast to this app. Construction only records either a URL or raw page
 * data with its MIME type and encoding. onCreate builds the WebView with caching off and loads
 * whichever was given. The built-in client shows a spinner for each page, syncs cookies, dismisses
 * the dialog on a load error and checks every navigation with the SocialProvider. A callback URI
 * is sent as an ACTION_VIEW broadcast and closes the dialog. Pages that open a window get a popup
 * view swapped in until it closes.
 */
package com.bravelix.utils.social;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bravelix.model.community.SocialProvider;

public class SocialSignInWebDialog extends Dialog {

	private static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    protected ProgressDialog spinner;
    protected WebView webView;
    protected LinearLayout content;
    protected WebViewClient customClient;
    public boolean spinnerEnabled = true;

    protected String url;
    /**
     * Used only when url is null. mimeType and encoding are also applied by load when isData is
     * true.
     */
    protected String data, mimeType, encoding;

    protected SocialProvider provider;

	public SocialSignInWebDialog(Context context, SocialProvider provider, String url) {
		super(context);
		this.provider = provider;
		this.url = url;
		// A non-null url selects URL mode, and setUpWebView and reload both branch on it.
		this.data = null;

	}

	public SocialSignInWebDialog(Context context, SocialProvider provider, String data, String mimeType, String encoding) {
		super(context);
		this.provider = provider;
		// A null url selects the data branch in setUpWebView and reload.
		this.url = null;
		this.data = data;
		this.mimeType = mimeType;
		this.encoding = encoding;
	}

	public SocialSignInWebDialog(Context context, SocialProvider provider, String url, WebViewClient customClient) {
		this(context, provider, url);
		this.customClient = customClient;
	}

	public SocialSignInWebDialog(Context context, SocialProvider provider,
			String data, String mimeType, String encoding,
			WebViewClient customClient) {
		this(context, provider, data, mimeType, encoding);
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
        setUpWebView();
        addContentView(content, FILL);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        setOnDismissListener(new OnDismissListener() {
			@Override public void onDismiss(DialogInterface dialog) {
				webView.freeMemory();
		}});
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setUpWebView() {
        webView = new WebView(getContext());
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        WebSettings webSettings = webView.getSettings();
        // Turning the cache off and clearing it makes each sign-in fetch provider pages fresh.
        // clearCache(true) also deletes on-disk files, which belong to the app's shared WebView
        // cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webView.clearCache(true);

        // A custom client skips the callback check below, so the broadcast and dismiss only happen
        // with the built-in client.
        if (customClient == null) {
        	webView.setWebViewClient(new WebDialogViewClient());
        } else {
        	webView.setWebViewClient(customClient);
        }
        if (url != null) {
        	webView.loadUrl(url);
        } else {
        	// Uses the stored MIME type and encoding. For example, with the encoding "base64",
        	// data must already be base64-encoded.
        	webView.loadData(data, mimeType, encoding);
        }
        webView.setLayoutParams(FILL);
        content.addView(webView);
        // Pages that open a new window get a popup web view inside the dialog
        webView.setWebChromeClient(new WebChromeClient() {
        	@Override
        	public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, android.os.Message resultMsg) {
        		WebView webViewPopup = new WebView(getContext());
        		webViewPopup.setWebChromeClient(new WebChromeClient() {
        			@Override
        			public void onCloseWindow(WebView window) {
        				// When the popup closes itself, the main WebView, still held in the field,
        				// is put back and given focus.
        				window.freeMemory();
        				content.removeAllViews();
        				content.addView(webView);
        				webView.requestFocus();
        				super.onCloseWindow(window);
        		}});
        		// This plain client does not check callback URIs, so a redirect to the callback
        		// inside a popup is not broadcast.
        		webViewPopup.setWebViewClient(new WebViewClient());
        		webViewPopup.getSettings().setJavaScriptEnabled(true);
        		webViewPopup.setLayoutParams(FILL);
        		// remove current view
        		content.removeAllViews();
        		content.addView(webViewPopup);

        		WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        		transport.setWebView(webViewPopup);
        		resultMsg.sendToTarget();

        		return true;
        	}

        	@Override
        	public void onCloseWindow(WebView window) {
        		super.onCloseWindow(window);
        	};
        });
	}

	/**
	 * Repeats the first load in whichever mode the dialog was built with. This needs onCreate to
	 * have run first.
	 */
	public void reload() {
		if (url != null) {
			webView.loadUrl(url);
		} else  {
			webView.loadData(data, mimeType, encoding);
		}
	}

	/**
	 * With isData true, the url argument is treated as page content and shown with the stored
	 * mimeType and encoding, which are null in a URL-mode dialog.
	 */
	public void load(String url, boolean isData) {
		if (!isData) {
			webView.loadUrl(url);
		} else {
			webView.loadData(url, mimeType, encoding);
		}
	}

	private class WebDialogViewClient extends WebViewClient {

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// A load error closes the dialog, and the dismiss listener frees the WebView.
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
		public void onPageFinished(WebView view, String url){
			super.onPageFinished(view, url);
			// Writes cookies to persistent storage. This needs CookieSyncManager.createInstance to
			// have been called earlier in the app.
			CookieSyncManager.getInstance().sync();
			if (spinnerEnabled) {
				spinner.dismiss();
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every navigation in the main view passes through here. A callback URI is broadcast
			// and closes the dialog, and any other URL is loaded in the same view. Returning true
			// in both cases stops WebView's own handling.
			if (provider.isCallbackUri(url)) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// Limiting the intent to this package means only this app's receivers get the
				// callback URL and its query values.
				i.setPackage(view.getContext().getPackageName());
				view.getContext().sendBroadcast(i);
				// Dismissing frees the WebView through the listener set in onCreate.
				dismiss();
			} else {
				view.loadUrl(url);
			}
			return true;
		}

	}

}
