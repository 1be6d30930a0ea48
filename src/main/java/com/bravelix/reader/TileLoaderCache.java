/*
 * Holds the state shared by all loaders: the soft-reference bitmap cache keyed by tile path, the
 * pool of loaders and the index of the next loader to hand out.
 */
package com.bravelix.reader;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class TileLoaderCache {

	public static final int MAX_THREADS = 30;
	public static final HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();
	public static ArrayList<TileLoader> loaders = new ArrayList<TileLoader>();
	public static int position = 0;

}
