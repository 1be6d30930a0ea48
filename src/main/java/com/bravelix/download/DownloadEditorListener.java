package com.bravelix.download;

/**
 * Receives download and removal requests for items identified by int id.
 */
public interface DownloadEditorListener {

	/**
	 * Requests the download of the item with the given id
	 * 
	 * @param id
	 */
	public void download(int id);
	
	/**
	 * Requests the removal of the item with the given id
	 */
	public void remove(int id);
}
