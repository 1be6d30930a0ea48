/*
 * Each download call first checks the in-memory map. On a miss it starts a LoadTask and records
 * that task against the view in loads. The task fetches through the static load method and, back
 * on the UI thread, changes the view only if it is still the latest task for that view. Bitmaps
 * are cached by URL whatever view asked for them, so a superseded load still fills the cache. Weak
 * keys let a dropped view be collected together with its pending entry.
 */
package com.bravelix.utils.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import com.bravelix.reader.ReaderHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.WeakHashMap;

/**
 * Loads images from a URL or a local path into ImageViews off the UI thread. A view recycled for
 * another image before its load ends gets only the image asked last. A load that fails shows the
 * default image, if one is set.
 */
public class ImageDownloader {

	/** While an image loads, its view shows the default image (or nothing) instead of its last one. */
	private boolean placeholder;
	/** Loaded images are kept in memory, by URL, until clearCache. */
	private boolean cache;
	/**
	 * 0 means no default image; showDefault then clears the view instead.
	 */
	private int defaultImg = 0;
	/**
	 * Grows with each distinct URL loaded. Nothing here removes single entries; only clearCache
	 * empties it.
	 */
	private HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();
	/**
	 * Holds each view's newest pending task. A later download for the same view replaces the
	 * entry, and that replacement is how older tasks learn they are stale.
	 */
	private WeakHashMap<ImageView, LoadTask> loads = new WeakHashMap<ImageView, LoadTask>();

	public ImageDownloader(boolean placeholder) {
		this(placeholder, true);
	}

	public ImageDownloader(boolean placeholder, boolean cache) {
		this.placeholder = placeholder;
		this.cache = cache;
	}

	public void setDefaultImg(int drawableRes) {
		defaultImg = drawableRes;
	}

	/**
	 * Shows the image of url (a URL, or a path on this device) in view. With keepLocal a
	 * downloaded image is also saved on the device, where later loads read it back; reload
	 * fetches the image again instead of using a kept copy.
	 */
	public void download(String url, ImageView view, boolean keepLocal, boolean reload) {
		Bitmap kept = (cache && !reload) ? images.get(url) : null;
		if (kept != null) {
			// Dropping the pending entry makes a load still running for this view skip it when it
			// finishes, so the cached image shown now is not overwritten.
			loads.remove(view);
			view.setImageBitmap(kept);
			return;
		}
		if (placeholder) {
			showDefault(view);
		}
		LoadTask task = new LoadTask(url, view, keepLocal, reload);
		// Recorded before the task starts, so its onPostExecute finds itself as the view's current
		// task.
		loads.put(view, task);
		task.execute();
	}

	public void clearCache() {
		images.clear();
	}

	private void showDefault(ImageView view) {
		if (defaultImg != 0) {
			view.setImageResource(defaultImg);
		} else {
			view.setImageDrawable(null);
		}
	}

	private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
		private String url;
		private ImageView view;
		private boolean keepLocal, reload;
		private String packageName;

		LoadTask(String url, ImageView view, boolean keepLocal, boolean reload) {
			this.url = url;
			this.view = view;
			this.keepLocal = keepLocal;
			this.reload = reload;
			// Read here, on the thread that creates the task, so the background step never touches
			// the view.
			this.packageName = view.getContext().getPackageName();
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			return load(url, packageName, keepLocal, reload);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Cached before the staleness check, so a load that lost its view still serves later
			// calls for the same URL.
			if (cache && result != null) {
				images.put(url, result);
			}
			// Example: a view asks for A, then for B. A finishes after B was recorded, finds B's
			// task in loads, and returns without touching the view.
			if (loads.get(view) != this) {
				return;
			}
			loads.remove(view);
			if (result != null) {
				view.setImageBitmap(result);
			} else {
				// A failed load shows the default image, or clears the view, even when placeholder
				// is off.
				showDefault(view);
			}
		}
	}

	/**
	 * Decodes the image of url: a value not starting with "http" is a file path; a URL is read from
	 * its copy saved in the app's folder on the device storage (Android/data/packageName/images) if
	 * there is one and reload is off, else downloaded, and saved there when keepLocal is set. Null
	 * when there is no image.
	 */
	static Bitmap load(String url, String packageName, boolean keepLocal, boolean reload) {
		if (url == null) {
			return null;
		}
		// http and https URLs both start with "http"; anything else is decoded as a local file,
		// with no saved-copy step.
		if (!url.startsWith("http")) {
			return BitmapFactory.decodeFile(url);
		}
		// The saved copy's file name comes from ReaderHelper.hashPath of the URL, inside the
		// images folder of the app's directory on external storage.
		File local = new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + packageName + "/images/" + ReaderHelper.hashPath(url));
		if (!reload && local.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(local.getPath());
			// A saved copy that fails to decode falls through to a fresh download instead of
			// returning null.
			if (bitmap != null) {
				return bitmap;
			}
		}
		byte[] data;
		InputStream is = null;
		try {
			is = new BufferedInputStream(new URL(url).openStream(), 8192);
			// The whole response is buffered in memory so the same bytes can be decoded and also
			// written to disk.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = is.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			data = bytes.toByteArray();
		} catch (IOException e) {
			// A network error is logged and returns null, the same result a caller gets for a
			// missing image.
			Log.w("ImageDownloader", "can't load " + url + ": " + e);
			return null;
		} finally {
			try {
				if (is != null) is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		// Only bytes that decode to a bitmap are saved, so a response that isn't an image never
		// becomes a saved copy.
		if (bitmap != null && keepLocal) {
			try {
				// Creates the images folder on the first save. If the file can't be written, only
				// a warning is logged and the decoded bitmap is still returned.
				local.getParentFile().mkdirs();
				OutputStream os = new FileOutputStream(local);
				try {
					os.write(data);
				} finally {
					os.close();
				}
			} catch (IOException e) {
				Log.w("ImageDownloader", "can't save " + url + ": " + e);
			}
		}
		return bitmap;
	}
}
