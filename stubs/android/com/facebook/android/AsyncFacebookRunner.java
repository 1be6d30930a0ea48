/*
 * This stub never calls the exception callbacks, which the SDK's runner uses for failed requests.
 */
package com.facebook.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Stand-in for the Facebook SDK (a sign-in service that can't be reached here): runs a request of
 * the stand-in's service on a background thread and hands its answer to the listener there.
 */
public class AsyncFacebookRunner {

	private final Facebook fb;

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	public void request(final String graphPath, final RequestListener listener, final Object state) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(fb.request(graphPath), state);
			}
		}).start();
	}

	public static interface RequestListener {
		public void onComplete(String response, Object state);
		public void onIOException(IOException e, Object state);
		public void onFileNotFoundException(FileNotFoundException e, Object state);
		public void onMalformedURLException(MalformedURLException e, Object state);
		public void onFacebookError(FacebookError e, Object state);
	}
}
