/*
 * Builds small HTML pages inside WebViews. The set methods prepare a view once: they turn
 * JavaScript on, install link handling, or store the comments width in the view's tag. The load
 * methods then fill the view from an IssueVariation's web URL, which also serves as the page's
 * base URL. setFBCommentsWebView has to run before loadCommentsView on the same view, because the
 * width is read back from the tag.
 */
package com.bravelix.utils;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bravelix.model.comic.IssueVariation;
import com.bravelix.utils.social.BravelixWebDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Fills the WebViews that show a comic's share buttons and its Facebook comments.
 */
public class SocialUtils {

	/**
	 * Sets up the share buttons' view. A tapped button opens its page in a web dialog on the
	 * activity, or in the view itself when there is no activity.
	 */
	public static void setSocialButtons(WebView webView, final Activity activity, IssueVariation iv) {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView follow the link itself instead of opening a
				// dialog.
				if (activity == null) {
					return false;
				}
				new BravelixWebDialog(activity, url).show();
				return true;
			}
		});
	}

	public static void loadSocialButtons(WebView webView, IssueVariation iv) {
		// Encoded so the page URL travels as a single query parameter. A null URL becomes the text
		// "null" through String.valueOf.
		String link = encode(iv.webUrl);
		// The description is query-encoded too. Both links are ordinary anchors, so a tap goes
		// through whatever WebViewClient setSocialButtons installed.
		String html = "<html><body>"
				+ "<a href=\"https://www.facebook.com/sharer/sharer.php?u=" + link + "\">Share</a> "
				+ "<a href=\"https://twitter.com/intent/tweet?url=" + link + "&text=" + encode(iv.coverDescription) + "\">Tweet</a>"
				+ "</body></html>";
		webView.loadDataWithBaseURL(iv.webUrl, html, "text/html", "UTF-8", null);
	}

	/** Sets up the comments view, widthSp wide (the width the comments box is drawn at). */
	public static void setFBCommentsWebView(WebView webView, IssueVariation iv, int widthSp) {
		webView.getSettings().setJavaScriptEnabled(true);
		// Stored as an Integer in the view's tag, the only place loadCommentsView reads the width
		// from.
		webView.setTag(Integer.valueOf(widthSp));
	}

	public static void loadCommentsView(WebView webView, IssueVariation iv) {
		// The URL and the tag's value go straight into the markup; a tag of 300 gives
		// data-width="300".
		String html = "<html><body><div id=\"fb-root\"></div>"
				+ "<script src=\"https://connect.facebook.net/en_US/sdk.js#xfbml=1\"></script>"
				+ "<div class=\"fb-comments\" data-href=\"" + iv.webUrl + "\" data-width=\"" + webView.getTag() + "\"></div>"
				+ "</body></html>";
		webView.loadDataWithBaseURL(iv.webUrl, html, "text/html", "UTF-8", null);
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(String.valueOf(s), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java requires every platform to support UTF-8, so this branch is not expected; the
			// checked exception is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}
}
