/*
 * Loads reader tiles as bitmaps from app assets, a downloaded file, a local path or an HTTP URL,
 * and keeps them as soft references in a cache shared by all loaders. loadTile returns a cached
 * bitmap at once; otherwise it queues the request and returns null. Each loader has one worker
 * thread that empties the queue, retries failed tiles and posts the result to the listener through
 * a Handler. Loaders come from getInstance, which fills a fixed-size pool and then hands them out
 * in turn. cancelQueue and resume park pending requests and later put them back and restart the
 * worker.
 */
package com.bravelix.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import com.bravelix.model.reader.Quality;

import dalvik.system.VMRuntime;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class TileLoader {

	private static final String TAG = "TileLoader";

	/**
	 * Both callbacks run on the Looper thread the loader was created on, because they are posted
	 * through the Handler.
	 */
	public interface TileLoaderListener {
		public abstract void imageLoaded(Bitmap bitmap);

		public abstract void imageError();
	}

	/**
	 * url is set only for paths starting with "http", and tries counts failed load attempts for
	 * this request.
	 */
	private final class QueueItem {
		public URL url;
		public String title;
		public String path;
		public int ivId;
		public boolean fromAssets;
		public Context context;
		public int tries = 0;
		public TileLoaderListener listener;
	}

	/**
	 * Guarded by the TileLoader monitor; loadTile, cancelQueue, resume and the worker all lock it
	 * before touching the queue.
	 */
	public final ArrayList<QueueItem> queue = new ArrayList<QueueItem>();
	/**
	 * Holds the requests taken off the queue by cancelQueue until resume adds them back.
	 */
	private final ArrayList<QueueItem> itemsPaused = new ArrayList<QueueItem>();
	/**
	 * new Handler() binds to the calling thread's Looper, so loaders must be created on a thread
	 * that has one.
	 */
	private final Handler handler = new Handler();
	private QueueRunner runner = new QueueRunner();
	private Thread thread = new Thread(runner);

	protected TileLoader() {
		thread.setPriority(Thread.MAX_PRIORITY);
	}

	/**
	 * With MAX_THREADS 30, the first 30 calls each create a loader. The 31st call returns
	 * loaders[0] and sets position to 1. The call that returns loaders[29] wraps position from 30
	 * back to 0.
	 */
	public static TileLoader getInstance() {
		TileLoader loader = null;
		if (TileLoaderCache.loaders.size() < TileLoaderCache.MAX_THREADS) {
			loader = new TileLoader();
			TileLoaderCache.loaders.add(loader);
		} else {
			// reuse the existing loaders round-robin once the pool is full
			loader = TileLoaderCache.loaders.get(TileLoaderCache.position++);

			TileLoaderCache.position %= TileLoaderCache.MAX_THREADS;
		}
		return loader;
	}

	public synchronized Bitmap loadTile(int ivId, String title, Quality quality, int page, int column, int row, String offline, Context context,
			TileLoaderListener listener) throws MalformedURLException {
		String path = ReaderHelper.getTilePath(ivId, quality, page, column, row);
		String hashTile = ReaderHelper.hashPath(path);
		boolean fromAssets = false;
		// Asset tiles get a path relative to the assets root: offline "assets/comic/" gives
		// "comic/<hash>.tj".
		if (offline != null && offline.startsWith("assets")) {
			fromAssets = true;
			path = new StringBuilder(offline.replace("assets/", "")).append(hashTile).append(".tj").toString();
		} else if (offline != null) {
			// The downloaded copy is used only if the file exists; otherwise path stays the one
			// built from quality, page, column and row.
			File downloaded = new File(new StringBuilder(offline).append('/').append(hashTile).append(".tj").toString());
			if (downloaded.exists()) {
				path = downloaded.getAbsolutePath();
			}
		}
		// The cache key is the final path, so the same tile read from different sources is cached
		// under different keys. A cleared or recycled entry is removed so that the tile is queued
		// again.
		if (TileLoaderCache.cache.containsKey(path)) {
			SoftReference<Bitmap> ref = TileLoaderCache.cache.get(path);
			if (ref != null && ref.get() != null && !ref.get().isRecycled()) {
				return ref.get();
			} else {
				TileLoaderCache.cache.remove(path);
			}
		}

		QueueItem item = new QueueItem();
		if (path.startsWith("http")) {
			item.url = new URL(path);
		}
		item.path = path;
		item.ivId = ivId;
		item.title = title;
		item.fromAssets = fromAssets;
		item.context = context;
		item.listener = listener;
		queue.add(item);
		// A Thread can be started only once, so a finished runner gets a new Thread. A runner that
		// found the queue empty under this lock has already left a new, unstarted Thread here.
		if (thread.getState() == Thread.State.NEW) {
			thread.start();
		} else if (thread.getState() == Thread.State.TERMINATED) {
			thread = new Thread(runner);
			thread.start();
		}
		// null means the tile was queued; the bitmap reaches the caller later through the
		// listener.
		return null;
	}

	private class QueueRunner implements Runnable {
		@Override
		public void run() {
			// Every Thread of this loader runs the same runner object, so this lock lets only one
			// loop drain the queue at a time.
			synchronized (this) {
				while (true) {
					final QueueItem item;
					synchronized (TileLoader.this) {
						if (queue.size() == 0) {
							thread = new Thread(runner);
							break;
						}
						item = queue.remove(0);
					}
					// The tile may have been cached after it was queued, for example by an earlier
					// request for the same path. In that case the cached bitmap is posted instead
					// of loading it again.
					if (TileLoaderCache.cache.containsKey(item.path) && TileLoaderCache.cache.get(item.path) != null) {
						TileLoader.this.handler.post(new Runnable() {
							public void run() {
								if (item.listener != null) {
									SoftReference<Bitmap> ref = TileLoaderCache.cache.get(item.path);
									if (ref != null) {
										item.listener.imageLoaded(ref.get());
									}
								}
							}
						});
						continue;
					}
					final Bitmap bmp;
					// Sources are tried in this order: assets, then an HTTP URL, then a plain file
					// path.
					if (item.fromAssets) {
						bmp = TileLoader.readBitmapFromAssets(item.path, item.context);
						// Drops the Context reference once the asset has been read; a failed read
						// keeps it for the retries.
						if (bmp != null) {
							item.context = null;
						}
					} else if (item.url != null) {
						bmp = TileLoader.readBitmapFromNet(item.url);
					} else {
						bmp = TileLoader.readBitmapFromLocal(item);
					}

					if (bmp != null) {
						TileLoaderCache.cache.put(item.path, new SoftReference<Bitmap>(bmp));
						TileLoader.this.handler.post(new Runnable() {
							public void run() {
								if (item.listener != null) {
									item.listener.imageLoaded(bmp);
								}
							}
						});
					} else {
						// retry a failed tile up to three times before reporting an error
						item.tries++;
						// A failed request goes back to the end of the queue, behind other tiles.
						// The first and second failures requeue it, and the third reports an
						// error, so there are three attempts in all.
						if (item.tries < 3) {
							synchronized (TileLoader.this) {
								queue.add(item);
							}
						} else {
							TileLoader.this.handler.post(new Runnable() {
								public void run() {
									if (item.listener != null) {
										item.listener.imageError();
									}
								}
							});
						}
					}
				}
			}
		}
	}

	/**
	 * Returns null on any exception or OutOfMemoryError. After an out-of-memory failure the shared
	 * cache is cleared and garbage collection is requested before the retry. RGB_565 uses 2 bytes
	 * per pixel, so a 256x256 tile takes 128 KB instead of 256 KB as ARGB_8888.
	 */
	private static Bitmap readBitmapFromNet(URL url) {
		Bitmap bmp = null;
		InputStream is = null;
		BufferedInputStream buf = null;
		HttpURLConnection conn = null;

		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setDoOutput(false);
			conn.connect();
			is = conn.getInputStream();
			final BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPurgeable = true;
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			try {
				buf = new BufferedInputStream(is, 256);
				bmp = BitmapFactory.decodeStream(buf, null, opts);
			} catch (OutOfMemoryError oom) {
				TileLoaderCache.cache.clear();
				VMRuntime.getRuntime().gcSoftReferences();
				Runtime.getRuntime().runFinalization();
				System.gc();
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (buf != null) {
					buf.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
		return bmp;
	}

	/**
	 * If the path cannot be decoded as a file, it is fetched as a URL. A path that is not a URL
	 * ends in MalformedURLException and a null result.
	 */
	private static Bitmap readBitmapFromLocal(QueueItem item) {
		Bitmap bmp = null;
		try {
			bmp = BitmapFactory.decodeFile(item.path);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} catch (OutOfMemoryError oom) {
			TileLoaderCache.cache.clear();
			VMRuntime.getRuntime().gcSoftReferences();
			Runtime.getRuntime().runFinalization();
			System.gc();
		}
		if (bmp == null) {
			try {
				bmp = readBitmapFromNet(new URL(item.path));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} finally {
				// Runs only after a successful fetch, and saveTile then downloads the tile a
				// second time to write it to disk.
				if (bmp != null) {
					saveTile(item);
				}
			}
		}
		return bmp;
	}

	/**
	 * Writes the tile into the comic folder as "<hash>.tj", the file name loadTile looks for under
	 * an offline directory. An existing file is replaced, and a partly written file is deleted on
	 * error.
	 */
	private static void saveTile(QueueItem item) {
		File folder = null;
		folder = ReaderHelper.getComicFolder(item.title, item.ivId, item.context, false);
		HttpURLConnection urlConnection = null;
		InputStream ins = null;
		BufferedInputStream buf = null;
		FileOutputStream fos = null;
		File tile = null;
		try {
			URL url = new URL(item.path);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.connect();
			ins = urlConnection.getInputStream();
			buf = new BufferedInputStream(ins, 8 * 1024);
			tile = new File(folder, new StringBuilder(ReaderHelper.hashPath(item.path)).append(".tj").toString());
			if (tile.exists()) {
				tile.delete();
			}
			fos = new FileOutputStream(tile);
			byte[] buffer = new byte[8 * 1024];
			int bufferLength = 0;
			while ((bufferLength = buf.read(buffer)) != -1) {
				fos.write(buffer, 0, bufferLength);
			}

		} catch (Exception e) {
			e.printStackTrace();
			if (tile != null && tile.exists()) {
				tile.delete();
			}
		} finally {
			if (buf != null) {
				try {
					buf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (ins != null) {
				try {
					ins.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

	}

	/**
	 * The path is relative to the assets root. Returns null if the asset cannot be opened or
	 * decoded.
	 */
	public static Bitmap readBitmapFromAssets(String path, Context context) {
		Bitmap bmp = null;
		InputStream ins = null;
		BufferedInputStream buf = null;
		try {
			ins = context.getAssets().open(path);
			buf = new BufferedInputStream(ins, 8 * 1024);
			bmp = BitmapFactory.decodeStream(buf);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} catch (OutOfMemoryError e) {
			TileLoaderCache.cache.clear();
			VMRuntime.getRuntime().gcSoftReferences();
			Runtime.getRuntime().runFinalization();
			System.gc();
		} finally {
			if (ins != null) {
				try {
					ins.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (buf != null) {
				try {
					buf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bmp;
	}

	/**
	 * The tile being loaded at that moment still finishes. The worker then finds the queue empty
	 * and exits.
	 */
	public synchronized void cancelQueue() {
		itemsPaused.addAll(queue);
		queue.clear();
	}

	/**
	 * Restarts the worker the same way loadTile does, because a terminated Thread cannot be
	 * started again.
	 */
	public synchronized void resume() {
		queue.addAll(itemsPaused);
		itemsPaused.clear();
		if (thread.getState() == Thread.State.NEW) {
			thread.start();
		} else if (thread.getState() == Thread.State.TERMINATED) {
			thread = new Thread(runner);
			thread.start();
		}
	}

}
