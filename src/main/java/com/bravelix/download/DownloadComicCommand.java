package com.bravelix.download;

import android.content.Context;
import android.os.StatFs;

import com.bravelix.model.reader.AssetsDetails;
import com.bravelix.model.reader.PageAsset;
import com.bravelix.model.reader.Quality;
import com.bravelix.reader.ReaderHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads every tile of a comic into its folder, then writes the details file; failures are
 * reported as a ResultCode, not thrown.
 */
public class DownloadComicCommand {
	
	private static int MIN_MEM_SPACE_REQUIRED = 20*1024*1024; // 20 MB
	
	private static int MAX_TRIES = 3;
	
	public static enum ResultCode{
		SUCCESS,
		STORAGE_NOT_AVAILABLE,
		COMIC_INFO_NOT_AVAILABLE,
		DISK_FULL,
		TILE_ERROR,
		USER_CANCELLED;
	}
	
	public static interface ProgressListener{
		public void setProgress(int value, int max);
		public void onCompleted();
	}
	
	/**
	 * Verification runs whatever the result code, and its outcome is not returned.
	 */
	public static DownloadComicCommand.ResultCode execute(
			final DownloadManager.QueueItem item, final ProgressListener progressListener, 
			boolean verify,	final Context context) {
		ResultCode result_code = execute(item, progressListener, context);
		if(verify){
			VerifyComicTilesCommand.execute(item.iv, item.quality, context);
		}
		return result_code;
	}
	
	public static DownloadComicCommand.ResultCode execute(
			final DownloadManager.QueueItem item, final ProgressListener progressListener, 
			final Context context) {
		
		File comicFolder = ReaderHelper.getComicFolder(item.iv, context, true);
		
		// Step 1, try to create the folder if it does not exist
		if(!comicFolder.exists() && !comicFolder.mkdirs()){
			return ResultCode.STORAGE_NOT_AVAILABLE;
		}
		
		// Step 2, check if there is enough disk space available
		StatFs stats = new StatFs(comicFolder.getAbsolutePath());
		long blockSize = stats.getBlockSize();
		long availBlocks = stats.getAvailableBlocks();
		
		// Both factors are long, so the product cannot overflow. E.g. 5,000 free blocks of 4096
		// bytes is 20,480,000, below the 20,971,520 required, giving DISK_FULL.
		long availableSpace = availBlocks * blockSize;

		if(availableSpace < MIN_MEM_SPACE_REQUIRED){
			return ResultCode.DISK_FULL;
		}
		
		// Step 3, get the comic details  
		AssetsDetails pages_details = 
				ReaderHelper.getComicDetails(item.iv, context);
		
		if(pages_details == null){
			return ResultCode.COMIC_INFO_NOT_AVAILABLE;
		}
		
		int i = 0;
		for(PageAsset page : pages_details.pages){
			int numCols, numRows;
			
			// Any quality other than NORMAL uses the 50 cut dimensions, like SMALL.
			switch(item.quality){
			case SMALL:
				numCols = ReaderHelper.getNumCols(page.cut50Width);
				numRows = ReaderHelper.getNumRows(page.cut50Height);
				break;
			case NORMAL:
				numCols = ReaderHelper.getNumCols(page.cut100Width);
				numRows = ReaderHelper.getNumRows(page.cut100Height);
				break;
			default:
				numCols = ReaderHelper.getNumCols(page.cut50Width);
				numRows = ReaderHelper.getNumRows(page.cut50Height);
			}
			
			int tries;
			boolean result;
			
			for(int col = 0; col < numCols; ++col){
				for(int row = 0 ; row < numRows; ++row){
					// Checked before every tile; tiles already saved stay on disk.
					if(item.cancelled){
						return ResultCode.USER_CANCELLED;
					}
					// Step 4 download and save the tile
					String path = ReaderHelper.getTilePath(
							item.iv.id, item.quality, page.position, col+1, row+1);

					// Try to download the tile
					tries = 0;
					result = false;
					// Each tile is tried up to MAX_TRIES times; one tile failing all tries ends
					// the whole comic with TILE_ERROR and no details file.
					do{
						result = saveTile(comicFolder, path);
						tries++;
					}while(!result && tries < MAX_TRIES);

					// Fail!!
					if(!result){
						return ResultCode.TILE_ERROR;
					}

				}
				
				// Reported once per column against pages×100. E.g. 4 pages, second page, column 2
				// of 3: (2/3 + 1)×100 = 166 of 400.
				if(progressListener != null)progressListener.setProgress((int)(((float)(col+1)/numCols + i)*100.0f), pages_details.pages.size()*100);
			}
			i++;
		}
		
		// Written only after all tiles succeeded; a write failure removes what was written and
		// ends the comic with TILE_ERROR, the download's generic error.
		File details_file = new File(comicFolder, ReaderHelper.ASSETS_DETAILS_FILE_NAME);
		
		// Save details file
		try {
			FileOutputStream fos = new FileOutputStream(details_file);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(pages_details);
			oos.close();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
			details_file.delete();
			return ResultCode.TILE_ERROR;
		}	
		
		// tell the progress listener that the download is complete
		if(progressListener != null)progressListener.onCompleted();
		
		return ResultCode.SUCCESS;
	}
	
	/**
	 * Downloads a tile and saves it in the given folder.
	 * 
	 * @param folder
	 * @param url_path
	 * @return true if the tile was saved, false otherwise
	 */
	protected static boolean saveTile(File folder, String url_path){

		URL url = null;
        HttpURLConnection urlConnection = null; 
        InputStream in = null;
        BufferedInputStream bin = null;

		FileOutputStream fos = null;

		File tileFile = null;
		
		try{
			// Open the connection
		    url = new URL(url_path);
		    urlConnection = (HttpURLConnection) url.openConnection();
		    urlConnection.connect();

		    // Get input stream
			in = urlConnection.getInputStream();
			
			bin = new BufferedInputStream(in, 8192);

			// Create file for output stream
			tileFile = new File(folder, ReaderHelper.hashPath(url_path)+".tj");

			if(tileFile.exists()) {
				tileFile.delete();
			}
			fos = new FileOutputStream(tileFile);

			byte[] buf = new byte[8192];
			int bufferLength = 0; // used to store a temporary size of the buffer

			while ((bufferLength = bin.read(buf)) != -1) {
				fos.write(buf, 0, bufferLength);
			}

		}catch(Exception ex){
			ex.printStackTrace();
			if(tileFile != null && tileFile.exists()){
				tileFile.delete();
			}
			return false;
		} finally{
			if (bin != null) {
				try {
					bin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (in != null) {
				try {
					in.close();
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

			if(urlConnection != null){
				urlConnection.disconnect();
			}
		}	

		// return true if the tiles was saved
		return true;
	}
}
