/*
 * Decodes a bitmap from the app's assets on the task's background thread, and if opening or
 * reading fails, retries once with the .jpg and .png extensions swapped. The bitmap, or null when
 * neither attempt works, goes to the task's result callback.
 */
package com.bravelix.utils.image;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetsImageAsyncLoader extends AsyncTask<Object, Void, Bitmap> {

	@Override
	protected Bitmap doInBackground(Object... params) {
	    // Expects the asset path in params[0] and a Context in params[1]; other types throw
	    // ClassCastException.
	    String filename = (String) params[0];
	    AssetManager asset_manager = ((Context) params[1]).getAssets();
	    Bitmap bitmap = null;
	    InputStream is = null;
	    BufferedInputStream bis = null;
	    try {
	      is = asset_manager.open(filename);
	      bis = new BufferedInputStream(is, 8192);
	      // decodeStream returns null for data it cannot decode, and the fallback below runs only
	      // on IOException.
	      bitmap = BitmapFactory.decodeStream(bis);
	    } catch (IOException e) {
	    	//try opening the other type of image (png or jpg)
	    	String second_filename = "";
	    	try {
	    		// The whole path is lowercased first, so "Covers/A.JPG" becomes "covers/a.png".
	    		if (filename.toLowerCase().contains(".jpg")) {
	    			second_filename = filename.toLowerCase().replace(".jpg", ".png");
		    	} else {
		    		// A name with neither extension is only lowercased and then opened again.
		    		second_filename = filename.toLowerCase().replace(".png", ".jpg");
		    	}
		    	is = asset_manager.open(second_filename);
		    	bis = new BufferedInputStream(is, 8192);
		    	bitmap = BitmapFactory.decodeStream(bis);
	    	} catch (IOException ex) {
	    		//second failure... assuming no alternative file
	    		ex.printStackTrace();
	    	} finally {
	    		try {
						if (is != null) is.close();
		      } catch (IOException ex) {
			    	ex.printStackTrace();
			    }
	      try {
					if (bis != null) bis.close();
			  } catch (IOException ex) {
				ex.printStackTrace();
			  }
	    	}
	    } finally {
	    	// This also runs after the fallback, closing whichever streams is and bis hold last.
	    	try {
					if (is != null) is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	      try {
					if (bis != null) bis.close();
			  } catch (IOException ex) {
			  	ex.printStackTrace();
			  }
	    }
	    
	    if (bitmap != null) {
	      return bitmap;
	    } else {
	      return null;
	    }
	}

}
