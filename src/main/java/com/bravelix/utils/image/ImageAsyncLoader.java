/*
 * Runs ImageDownloader's static load routine as a standalone task that never forces a reload. The
 * caller passes the URL and the package name to execute and reads the bitmap, or null, in its
 * onPostExecute.
 */
package com.bravelix.utils.image;

import android.graphics.Bitmap;
import android.os.AsyncTask;

/**
 * Loads one image off the UI thread; subclasses show it in onPostExecute. The parameters are the
 * image's URL (or a path on this device) and the app's package name, which names the app's folder
 * on the device storage where images are saved: a saved copy is read back, and with save set a
 * downloaded image is saved there.
 */
public class ImageAsyncLoader extends AsyncTask<String, Void, Bitmap> {

	private boolean save;

	public ImageAsyncLoader(boolean save) {
		this.save = save;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		return ImageDownloader.load(params[0], params[1], save, false);
	}
}
