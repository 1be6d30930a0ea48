/*
 * Keeps two background work queues for comic issues behind one shared instance: one downloads
 * issues and the other deletes downloaded folders. downloadComic and deleteComic add requests
 * under the instance lock and drop duplicates; a request for the opposite action cancels a pending
 * one instead of being queued. Each then starts its worker thread if that worker is idle. Each
 * worker takes items from the front of its list one at a time and marks the item as current so the
 * query methods can see it. It runs the item and reports start, progress and outcome to the item's
 * listener and to the global listener. When notifications are enabled, status bar notifications
 * follow the running download's progress, each success and each error.
 */
package com.bravelix.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.bravelix.model.comic.IssueVariation;
import com.bravelix.model.reader.Quality;
import com.bravelix.reader.ReaderHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class DownloadManager
{
	/**
	 * Notification ids: the ongoing progress notification always uses 1, so each update replaces
	 * it; success notifications share 2, so a newer success replaces the older one.
	 */
	public static final int NOTIFICATION_DL_TAG = 1;
	public static final int NOTIFICATION_DL_SUCCESS_TAG = 2;
	
	private static DownloadManager _instance;
	private boolean notificationsEnabled;
	/**
	 * Context from the first getInstance call; it is used for notifications, toasts and locating
	 * comic folders.
	 */
	private Context _context;
	private NotificationManager notificationManager;
	/**
	 * The ongoing download notification, rebuilt for each item by triggerNotification and then
	 * mutated in place by triggerProgressNotification.
	 */
	private Notification notification;
	private Intent onNotificationIntent;
	private Intent onErrorIntent;
	private DownloadListener globalDownloadListener;
	
	private ArrayList<QueueItem> deletion_queue;
	private Thread deletion_thread;
	private DeletionQueueRunner deletion_queue_runner;
	private QueueItem current_deletion_item;
	
	/**
	 * Written by the download worker from the progress callback and read by the getters, which
	 * hide stale values once no item is current.
	 */
	private int currentItemProgress = 0;
	private int currentItemProgressTotal = 0;
	private ArrayList<QueueItem> download_queue;
	private Thread download_thread;
	private DownloadQueueRunner download_queue_runner;
	private QueueItem current_download_item;
	/**
	 * Successes since the instance was created; it only grows, so the success notification's count
	 * covers the whole app session.
	 */
	private int success_dl_count = 0;
	
	/**
	 * Created on the thread that first calls getInstance, so runnables posted here, such as the
	 * storage toast, run on that thread and not on a worker.
	 */
	private final Handler handler;
	
	/**
	 * The worker threads are created here but not started; the first queued request starts them.
	 */
	private DownloadManager(Context context)
	{
		notificationsEnabled = false;
		deletion_queue = new ArrayList<DownloadManager.QueueItem>();
		deletion_queue_runner = new DeletionQueueRunner();
		download_queue = new ArrayList<DownloadManager.QueueItem>();
		download_queue_runner = new DownloadQueueRunner();
		handler = new Handler();
		
		_context = context;
		deletion_thread = new Thread(deletion_queue_runner);
		download_thread = new Thread(download_queue_runner);
	}
	
	/**
	 * Later calls return the same instance and ignore their context argument.
	 */
	public static DownloadManager getInstance(Context context)
	{
		if(_instance == null)
			_instance = new DownloadManager(context);
		
		return _instance;
	}
	
	public void setGlobalDownloadListener(DownloadListener globalListener)
	{
		this.globalDownloadListener = globalListener;
	}
	
	/**
	 * Returns 0 while nothing is downloading, even though currentItemProgress may still hold the
	 * last item's value.
	 */
	public int getCurrentProgress()
	{
		if(current_download_item == null) return 0;
		return currentItemProgress;
	}
	
	public int getCurrentProgressTotal()
	{
		if(current_download_item == null) return 0;
		return currentItemProgressTotal;
	}
	
	public void enableNotifications(Intent onNotificationIntent, Intent onErrorIntent)
	{
		notificationsEnabled = true;
		this.onNotificationIntent = onNotificationIntent;
		this.onErrorIntent = onErrorIntent;
	}
	
	public void disableNotifications()
	{
		notificationsEnabled = false;
	}
	
	/**
	 * Checks only the running item, unlike isInQueueForDownload, which also checks the waiting
	 * ones.
	 */
	public boolean isCurrentlyDownloading(int ivId)
	{
		return current_download_item != null && current_download_item.iv.id == ivId;
	}
	
	public boolean isCurrentlyDeleting(int ivId)
	{
		return current_deletion_item != null && current_deletion_item.iv.id == ivId;
	}
	
	public synchronized boolean isInQueueForDownload(int ivId)
	{
		if(current_download_item != null && current_download_item.iv.id == ivId)
			return true;
		
		for(QueueItem item : download_queue)
			if(item.iv.id == ivId)
				return true;
		
		return false;
	}
	
	public synchronized boolean isInQueueForDeletion(int ivId)
	{
		if(current_deletion_item != null && current_deletion_item.iv.id == ivId)
			return true;
		
		for(QueueItem item : deletion_queue)
			if(item.iv.id == ivId)
				return true;
		
		return false;
	}
	
	/**
	 * Deleting the issue that is downloading only sets its cancelled flag; the worker's
	 * USER_CANCELLED case removes its folder. Deleting a queued download just drops it, because
	 * nothing has been written yet. In both cases no deletion is queued.
	 */
	public synchronized void deleteComic(IssueVariation iv, DownloadListener listener)
	{
		if(current_deletion_item != null && current_deletion_item.iv.id == iv.id)
			return;
		else if(current_download_item != null && current_download_item.iv.id == iv.id)
		{
			current_download_item.cancelled = true;
			return;
		}
		
		for(QueueItem item : download_queue)
			if(item.iv.id == iv.id)
			{
				// Returning straight after remove keeps the for-each loop from stepping on over
				// the changed list, which would throw ConcurrentModificationException.
				download_queue.remove(item);
				return;
			}
		
		for(QueueItem item : deletion_queue)
			if(item.iv.id == iv.id)
				return;
		
		QueueItem item = new QueueItem();
		item.iv = iv;
		item.remove = true;
		item.listener = listener;
		deletion_queue.add(item);
		
		// A Thread can be started only once, so a finished worker is replaced by a new Thread
		// around the same runner. A running worker needs nothing, because its loop checks the
		// queue size again after each item, under this same lock; a worker that found the queue
		// empty has already left a new, unstarted Thread here.
		if(deletion_thread.getState() == Thread.State.NEW)
			deletion_thread.start();
		else if(deletion_thread.getState() == Thread.State.TERMINATED)
		{
			deletion_thread = new Thread(deletion_queue_runner);
			deletion_thread.start();
		}
	}
	
	/**
	 * A download request for an issue whose deletion is waiting cancels that deletion and returns,
	 * because its files are still there. A request is ignored if the issue is being deleted right
	 * now or is already downloading or queued.
	 */
	public synchronized void downloadComic(IssueVariation iv, Quality quality, DownloadListener listener)
	{
		if(current_deletion_item != null && current_deletion_item.iv.id == iv.id)
			return;
		else if(current_download_item != null && current_download_item.iv.id == iv.id)
			return;
		
		for(QueueItem item : deletion_queue)
			if(item.iv.id == iv.id)
			{
				deletion_queue.remove(item);
				return;
			}
		
		for(QueueItem item : download_queue)
			if(item.iv.id == iv.id)
				return;
		
		QueueItem item = new QueueItem();
		item.iv = iv;
		item.remove = false;
		item.quality = quality;
		item.listener = listener;
		download_queue.add(item);
		
		// Same restart rule as in deleteComic: start a fresh thread, or replace a finished one
		// around the same runner.
		if(download_thread.getState() == Thread.State.NEW)
			download_thread.start();
		else if(download_thread.getState() == Thread.State.TERMINATED)
		{
			download_thread = new Thread(download_queue_runner);
			download_thread.start();
		}
	}
	
	/**
	 * Deletes depth first and returns false for null or a non-directory. It returns true when the
	 * folder is already gone, so deleting an issue that was never downloaded counts as success. It
	 * stops at the first entry it cannot delete, leaving the rest in place.
	 */
	private boolean removeDirectory(File dir) 
	{
		if (dir == null) 
			return false;
		if (!dir.exists()) 
			return true;
		if (!dir.isDirectory()) 
			return false;

		String[] list = dir.list();

		// File.list() may return null
		if (list != null) 
		{
			for (int i = 0; i < list.length; i++) 
			{
				File entry = new File(dir, list[i]);

				if (entry.isDirectory()) 
				{
					if (!removeDirectory(entry))
						return false;
				} 
				else 
				{
					if (!entry.delete())
						return false;
				}
			}
		}
		return dir.delete();
	}
	
	/**
	 * Clears any earlier folder for the issue so the download starts from an empty folder, then
	 * runs the download synchronously on the worker thread and returns its result code.
	 */
	private DownloadComicCommand.ResultCode runDownload(final QueueItem item)
	{
		triggerNotification(item.iv);
		removeDirectory(ReaderHelper.getComicFolder(item.iv, _context, false));
		
		return DownloadComicCommand.execute(item, new DownloadComicCommand.ProgressListener() 
		{
			public void setProgress(int current, int total) 
			{
				// Progress is pushed in three ways per callback: the shared fields, the ongoing
				// notification, and both listeners.
				currentItemProgress = current;
				currentItemProgressTotal = total;
				triggerProgressNotification(item.iv, current, total);
				
				if(item.listener != null)
					item.listener.onProgress(item.iv.id, current, total);
				if(globalDownloadListener != null)
					globalDownloadListener.onProgress(item.iv.id, current, total);
			}
			
			@Override
			public void onCompleted() 
			{
			}
		}, _context);
	}
	
	/**
	 * Runs on the download worker, so the network fetch of the cover below does not block the
	 * caller's thread.
	 */
	private void triggerNotification(IssueVariation iv)
	{
		if(notificationsEnabled)
		{
			if(notificationManager == null)
				notificationManager = (NotificationManager)_context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			notification = new Notification(R.drawable.notification_bw, "Downloading " + iv.coverDescription, System.currentTimeMillis());
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			
			PendingIntent pendingIntent = PendingIntent.getActivity(_context, 0, onNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.contentIntent = pendingIntent;
			
			notification.contentView = new RemoteViews(_context.getPackageName(), R.layout.notification_download);
			// The worker has already removed the current item from the list, so the count is what
			// waits behind it; while the last item downloads it reads "0 comics in the queue".
			notification.contentView.setTextViewText(R.id.dl_notification_header, download_queue.size() + " comic" + (download_queue.size() == 1 ? "" : "s") + " in the queue");
			
			// A thumbnail that does not start with "http" is treated as a local file path;
			// decodeFile gives null when it cannot decode, and the default cover is used then.
			if(!iv.coverThumb.startsWith("http"))
			{
				Bitmap noti_cover = BitmapFactory.decodeFile(iv.coverThumb);
				
				if(noti_cover != null)
					notification.contentView.setImageViewBitmap(R.id.dl_notification_cover, noti_cover);
				else
					notification.contentView.setImageViewResource(R.id.dl_notification_cover, R.drawable.notification_default_cover);
			}
			else
			{
				InputStream ins = null;
	
				try 
				{
					URL url = new URL(iv.coverThumb);
					// Any failure here, including a content type that is not an InputStream, falls
					// back to the default cover through the catch below.
					ins = (InputStream)url.getContent();
					Bitmap noti_cover = BitmapFactory.decodeStream(ins);
					
					if(noti_cover != null)
						notification.contentView.setImageViewBitmap(R.id.dl_notification_cover, noti_cover);
					else
						notification.contentView.setImageViewResource(R.id.dl_notification_cover, R.drawable.notification_default_cover);
				}
				catch (Exception ex) 
				{
					notification.contentView.setImageViewResource(R.id.dl_notification_cover, R.drawable.notification_default_cover);
				}
				catch (OutOfMemoryError error) 
				{
					System.gc();
					notification.contentView.setImageViewResource(R.id.dl_notification_cover, R.drawable.notification_default_cover);
				}
				finally 
				{
					if (ins != null) 
					{
						try 
						{
							ins.close();
						} 
						catch (IOException e) 
						{
							e.printStackTrace();
						}
					}
				}
			}
			
			notification.contentView.setTextViewText(R.id.dl_notification_title, "Downloading " + iv.coverDescription);
			
			notificationManager.notify(NOTIFICATION_DL_TAG, notification);
		}
	}
	
	private void triggerProgressNotification(IssueVariation iv, int current, int total)
	{
		// notification is built when an item starts with notifications enabled, so it is still null
		// when they were first enabled during a download.
		if(notificationsEnabled && notification != null)
		{
			if(notificationManager == null)
				notificationManager = (NotificationManager)_context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			// Example: current 30 of total 40 gives 75.0, cast to 75, which picks the blue 75
			// icon; 5 of 40 gives 12.5, cast to 12, which falls through to the black and white
			// icon.
			float percentage = ((float)current / (float)total) * 100;
			int percentagei = (int)percentage;
			
			if(percentagei >= 87.5)
				notification.icon = R.drawable.notification_blue_87;
			else if(percentagei >= 75)
				notification.icon = R.drawable.notification_blue_75;
			else if(percentagei >= 67.5)
				notification.icon = R.drawable.notification_blue_67;
			else if(percentagei >= 50)
				notification.icon = R.drawable.notification_blue_50;
			else if(percentagei >= 37.5)
				notification.icon = R.drawable.notification_blue_37;
			else if(percentagei >= 25)
				notification.icon = R.drawable.notification_blue_25;
			else if(percentagei >= 12.5)
				notification.icon = R.drawable.notification_blue_12;
			else
				notification.icon = R.drawable.notification_bw;
			
			notification.contentView.setTextViewText(R.id.dl_notification_header, download_queue.size() + " comic" + (download_queue.size() == 1 ? "" : "s") + " in the queue");
			notification.contentView.setProgressBar(R.id.dl_notification_progress, total, current, false);
			notification.tickerText = "Downloading " + iv.coverDescription + " (" + percentagei + "%)";
			
			notificationManager.notify(NOTIFICATION_DL_TAG, notification);
		}
	}
	
	/**
	 * Example: the first success shows no number and names the issue; the second shows number 2
	 * and "2 comics have been downloaded".
	 */
	private void triggerSuccessNotification(IssueVariation iv)
	{
		if(notificationsEnabled)
		{
			if(notificationManager == null)
				notificationManager = (NotificationManager)_context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			Notification individualNoti = new Notification(R.drawable.notification_green, iv.coverDescription + " has been downloaded.", System.currentTimeMillis());
			++success_dl_count;
			individualNoti.number = (success_dl_count > 1 ? success_dl_count : 0);
			individualNoti.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
			individualNoti.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
			
			PendingIntent pendingIntent = PendingIntent.getActivity(this._context, 0, onNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			if(success_dl_count > 1)
				individualNoti.setLatestEventInfo(_context, "Downloads completed.", 
						success_dl_count + " comics have been downloaded", pendingIntent);
			else
				individualNoti.setLatestEventInfo(_context, "Download completed.", 
					iv.coverDescription + " has been downloaded.", pendingIntent);
			
			notificationManager.notify(NOTIFICATION_DL_SUCCESS_TAG, individualNoti);
		}
	}
	
	/**
	 * Called only when the download queue is empty after a worker run, so the ongoing notification
	 * disappears once there is nothing left to download.
	 */
	private void triggerEndQueueNotification()
	{
		if(notificationsEnabled)
		{
			if(notificationManager == null)
				notificationManager = (NotificationManager)_context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			notificationManager.cancel(NOTIFICATION_DL_TAG);
		}
	}
	
	/**
	 * TILE_ERROR and any unlisted code get the same message.
	 */
	private void triggerErrorNotification(IssueVariation iv, DownloadComicCommand.ResultCode result_code)
	{
		if(notificationsEnabled)
		{
			if(notificationManager == null)
				notificationManager = (NotificationManager)_context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			String notiMsg;
			
			switch(result_code)
			{
				case COMIC_INFO_NOT_AVAILABLE:
					notiMsg = "The Comic information of " + iv.coverDescription + " could not be retrieved.";
					break;
				case DISK_FULL:
					notiMsg = "The Download of " + iv.coverDescription + " has been cancelled. Your disk is almost full.";
					break;
				case TILE_ERROR:
					notiMsg = "An error has occurred while downloading " + iv.coverDescription + ". The download has been aborted.";
					break;
				case USER_CANCELLED:
					notiMsg = "The Download of " + iv.coverDescription + " has been cancelled.";
					break;
				case STORAGE_NOT_AVAILABLE:
					notiMsg = "The Download of " + iv.coverDescription + " has been cancelled. Your internal and external storagese are not available.";
					break;
				default:
					notiMsg = "An error has occurred while downloading " + iv.coverDescription + ". The download has been aborted.";
			}
			
			Notification individualNoti = new Notification(R.drawable.notification_red, notiMsg, System.currentTimeMillis());
			individualNoti.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
			individualNoti.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
			
			PendingIntent pendingIntent = PendingIntent.getActivity(_context, 0, onErrorIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			individualNoti.setLatestEventInfo(_context.getApplicationContext(), "Download cannot be completed", notiMsg, pendingIntent);
			
			// Keyed by issue id, so errors for different issues stay as separate notifications and
			// a repeated error for one issue replaces its last one.
			notificationManager.notify(iv.id, individualNoti);
		}
	}
	
	/**
	 * One request; remove marks deletion items, quality is set only for downloads, and cancelled
	 * is set by deleteComic on the running download.
	 */
	protected final class QueueItem
	{
		IssueVariation iv;
		boolean remove;
		boolean cancelled;
		Quality quality;
		DownloadListener listener;
	}
	
	/**
	 * A single instance is reused by every deletion thread created for it, so its lock on itself
	 * keeps two of those threads from working through the queue at once.
	 */
	private class DeletionQueueRunner implements Runnable
	{
		public void run()
		{
			synchronized(this)
			{
				while(true)
				{
					QueueItem item;
					// Items are taken from the front, so requests run in the order they were
					// added. The queue is checked and taken from under the manager's lock, which
					// deleteComic holds to queue and to start a thread.
					synchronized(DownloadManager.this)
					{
						if(deletion_queue.size() == 0)
						{
							current_deletion_item = null;
							deletion_thread = new Thread(deletion_queue_runner);
							break;
						}
						// Taking the item and marking it current happen in one locked step, so the
						// query methods never see it in neither place.
						item = current_deletion_item = deletion_queue.remove(0);
					}
					
					if(item != null)
					{
						if(item.listener != null)
							item.listener.onStart(item.iv.id);
						if(globalDownloadListener != null)
							globalDownloadListener.onStart(item.iv.id);
						
						// The listener gets onCompleted or onFailed depending only on whether
						// removeDirectory removed the whole folder.
						boolean result = removeDirectory(ReaderHelper.getComicFolder(item.iv, _context, false));
						
						if(result)
						{
							if(item.listener != null)
								item.listener.onCompleted(item.iv.id);
							if(globalDownloadListener != null)
								globalDownloadListener.onCompleted(item.iv.id);
						}
						else
						{
							if(item.listener != null)
								item.listener.onFailed(item.iv.id);
							if(globalDownloadListener != null)
								globalDownloadListener.onFailed(item.iv.id);
						}
					}
				}
			}
			
			// current_deletion_item stays set to the last item until the whole queue is drained,
			// so isCurrentlyDeleting reports it until then.
		}
	}
	
	/**
	 * Mirrors DeletionQueueRunner, but with download results and notifications.
	 */
	private class DownloadQueueRunner implements Runnable
	{
		public void run()
		{
			synchronized(this)
			{
				while(true)
				{
					QueueItem item;
					synchronized(DownloadManager.this)
					{
						if(download_queue.size() == 0)
						{
							current_download_item = null;
							download_thread = new Thread(download_queue_runner);
							break;
						}
						item = current_download_item = download_queue.remove(0);
					}
					
					if(item != null)
					{
						if(item.listener != null)
							item.listener.onStart(item.iv.id);
						if(globalDownloadListener != null)
							globalDownloadListener.onStart(item.iv.id);
						
						// Blocks this worker until the item finishes, so downloads never overlap.
						DownloadComicCommand.ResultCode resultCode = runDownload(item);
						
						switch(resultCode)
						{
							case SUCCESS:
								triggerSuccessNotification(item.iv);
								if(item.listener != null)
									item.listener.onCompleted(item.iv.id);
								if(globalDownloadListener != null)
									globalDownloadListener.onCompleted(item.iv.id);
								break;
							case USER_CANCELLED:
								// Removes the partly downloaded folder of a cancelled item; its
								// listeners are not told of the outcome here.
								removeDirectory(ReaderHelper.getComicFolder(item.iv, _context, false));
								triggerErrorNotification(item.iv, resultCode);
								break;
							case TILE_ERROR:
							case COMIC_INFO_NOT_AVAILABLE:
							case DISK_FULL:
								if(item.listener != null)
									item.listener.onFailed(item.iv.id);
								if(globalDownloadListener != null)
									globalDownloadListener.onFailed(item.iv.id);
								triggerErrorNotification(item.iv, resultCode);
								break;
							case STORAGE_NOT_AVAILABLE:
								// The toast is posted through handler, because this code runs on
								// the worker thread.
								handler.post(new Runnable() 
								{
									public void run() {
										Toast toast = Toast.makeText(_context, "Internal and external storages are not available", Toast.LENGTH_SHORT);
										toast.show();
									}
								});
								
								if(item.listener != null)
									item.listener.onFailed(item.iv.id);
								if(globalDownloadListener != null)
									globalDownloadListener.onFailed(item.iv.id);
								triggerErrorNotification(item.iv, resultCode);
								break;
						}
					}
				}
				
				// Checked after the loop has left the manager's lock, so a request added just
				// after the queue ran dry leaves the list non-empty and the ongoing notification
				// is kept.
				if(download_queue.size() == 0)
					triggerEndQueueNotification();
			}
		}
	}
}
