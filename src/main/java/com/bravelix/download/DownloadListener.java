package com.bravelix.download;

/**
 * Callback for download progress
 */
public interface DownloadListener {
	
	/**
	 * Called when the download is completed
	 */
	public void onCompleted(int id);
	
	/**
	 * Called when the download has progress information
	 */
	public void onProgress(int id, int value, int max);
	
	/**
	 * Called when the download is starting
	 */
	public void onStart(int id);
	
	/**
	 * Called when the download failed
	 */
	public void onFailed(int id);
	
	/**
	 * Called when the download was cancelled
	 */
	public void onCancelled(int id);
	
}
