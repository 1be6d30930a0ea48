/*
 * A custom Android view that shows one comic page, either as a grid of bitmap tiles or as a single
 * image, fitted and centred in the view, and lets the reader move panel by panel. setPage derives
 * the image size, the tile grid and whether a wide page is a two-page spread; the next onDraw
 * starts loading, and loader results come back through addBitmap, which stores each bitmap with
 * its screen rectangle and redraws until every tile is present. The load methods also set
 * scaleToFit, offsetX/Y and the on-screen size, which drawing, panel hit tests and all zoom maths
 * read, so they must run before those. Touches go to a page-level or panel-level gesture detector,
 * and panel zoom, pinch and pan are applied as view animations whose state is mirrored in the
 * in-panel and pinch fields. Page changes run a wipe animation whose end either switches halves of
 * a portrait spread or broadcasts a navigation intent.
 */
package com.bravelix.reader;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.bravelix.model.comic.IssueVariation;
import com.bravelix.model.reader.PageAsset;
import com.bravelix.model.reader.PanelAsset;
import com.bravelix.model.reader.Quality;

import dalvik.system.VMRuntime;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as its own animation listener, but only the wipe animation registers it, so the start and
 * end callbacks fire for page and spread-half changes and not for panel zooms or pinch updates.
 */
public class PageView extends View implements Animation.AnimationListener{
	private static final String TAG = "Graphcily:PageView";
	
	protected static final int SPREAD_POSITION_FIRST_PAGE			= 0;
	protected static final int SPREAD_POSITION_SECOND_PAGE			= 1;
	protected static final int TYPE_SINGLE_PAGE					= 0;
	protected static final int TYPE_DOUBLE_PAGE					= 1;
	protected static final int DISPLAY_PAGE_LEVEL					= 0;
	protected static final int DISPLAY_PANEL_LEVEL					= 1;

	protected static final int ZOOM_OUT_ANIM_DURATION			= 300;
	protected static final int PANEL_ZOOM_IN_ANIM_DURATION		= 500;
	/**
	 * Static and not final: getBounds overwrites it with half of the view width, so every PageView
	 * shares the last computed value and navigateOnPanel splits the screen into two halves.
	 */
	protected static int TOUCH_ZONE_SIZE						= 70;
	/**
	 * Direction codes for wipeOut: TO_THE_LEFT slides the page out by minus one view width,
	 * TO_THE_RIGHT by plus one.
	 */
	protected static final int TO_THE_LEFT						= 2;
	protected static final int TO_THE_RIGHT						= 1;
	
	
	/**
	 * Which half of a portrait two-page spread to switch to when the current wipe ends; NEUTRAL
	 * means a real page change, and the pending intent is broadcast instead.
	 */
	private static final int DIRECTION_NEUTRAL					= 0;
	private static final int DIRECTION_NEXT						= 1;
	private static final int DIRECTION_PREV						= -1;
	
	/**
	 * Drawing rectangle cached by getBounds and discarded in onSizeChanged, so the next call
	 * measures the new size.
	 */
	protected Rect _bounds;
	private boolean tileModeEnabled								= true;
	
	public boolean panelByPanelEnabled							= true;
	/**
	 * Width and height in pixels of the image actually loaded: the cut50 or cut100 sizes in tile
	 * mode, otherwise page.width and page.height. Panel coordinates are in page.width/page.height
	 * units, so drawing and hit tests convert between the two.
	 */
	protected int[] realPageDimension								= new int[2];
	
	/**
	 * Columns and rows of the tile grid; numTotalTiles is their product and is the count onDraw
	 * waits for before it treats the page as loaded.
	 */
	protected int[] tileGridDimension								= new int[2];
	protected int numTotalTiles;
	/**
	 * When true, the next onDraw draws nothing, shows the spinner and starts loading.
	 */
	protected boolean requestLoadTilesOnDraw					= false;
	protected boolean panelAvailable							= false;
	/**
	 * Index of the first panel whose horizontal centre lies in the right half of a wide page;
	 * panels before it belong to the left half of a two-page spread.
	 */
	protected int firstPanelOfSecondPage						= 0;
	/**
	 * -1 means no panel is selected, so the next forward move goes to panel 0.
	 */
	protected int currentPanel									= -1;	
	protected int currentSpreadPosition							= SPREAD_POSITION_FIRST_PAGE;
	protected int displayMode									= DISPLAY_PAGE_LEVEL;
	protected int spreadType									= TYPE_SINGLE_PAGE;
	
	/**
	 * Consumed by onDraw once every tile has arrived: with no panel selected it zooms to the first
	 * panel, otherwise to the panel before the current one.
	 */
	protected boolean zoomInPanelWhenReady						= false;
	/**
	 * Set by onSizeChanged when the view was zoomed into a valid panel before a resize, so onDraw
	 * zooms back into that same panel once the tiles for the new size have loaded.
	 */
	protected boolean zoomInPanelWhenReadyOnRotation			= false;
	protected int directionOnDoubleSpread						= DIRECTION_NEUTRAL;
	protected boolean animationIsRunning						= false;
	/**
	 * Whether the end of a spread-half wipe continues into a panel zoom, that is, whether the half
	 * switch was started from panel navigation.
	 */
	protected boolean zoomInPanelAfterAnim						= false;
	
	protected PageAsset page;
	protected Quality tileQuality;
	/**
	 * Loaded tiles in arrival order, with null entries for tiles that failed; boundsForTiles maps
	 * each list index to the screen rectangle requested for that tile, so the two are always
	 * cleared together.
	 */
	protected ArrayList<Bitmap> tiles							= new ArrayList<Bitmap>();
	protected HashMap<Integer, Rect> boundsForTiles				= new HashMap<Integer, Rect>();
	protected int onScreenWidth;
	protected int onScreenHeight;
	protected float onScreenTileSize;
	/**
	 * Screen position of the image's top-left corner, negative on the second half of a portrait
	 * spread; set by the load methods and read by drawing, hit tests and zoom maths.
	 */
	protected int offsetX;
	protected int offsetY;
	protected float scaleToFit;
	/**
	 * Transform of the current panel zoom: the scale about the view's top-left corner and the
	 * translation applied after it, as passed to the last panel animation.
	 */
	protected float inPanelZoomScale							= 1f;
	protected float inPanelTranslateX							= 0f;
	protected float inPanelTranslateY							= 0f;
	/**
	 * Pinch transform; once a pinch starts from panel level, performScale folds the panel scale
	 * into pinchZoomScale and zeroes the panel values, so the product inPanelZoomScale *
	 * pinchZoomScale is the effective zoom.
	 */
	protected float pinchZoomScale								= 1f;
	protected float pinchZoomTranslateX;
	protected float pinchZoomTranslateY;
	
	protected GestureDetector pageLevelGestureDetector;
	protected GestureDetector panelLevelGestureDetector;
	/**
	 * Navigation broadcast built by previousPage or nextPage and sent only when the wipe animation
	 * ends.
	 */
	protected Intent pendingIntentForNav;
	
	/**
	 * True until the first onSizeChanged after construction, which then skips the re-zoom and the
	 * explicit invalidate it performs on later size changes.
	 */
	private boolean fromCreation = false;	
	
	/**
	 * Stores the comic as the view tag, where the load methods read its id, title and offline
	 * path. setPage runs without invalidating; loading starts once onSizeChanged sets
	 * requestLoadTilesOnDraw and the view draws.
	 */
	public PageView(Context context, IssueVariation comic, PageAsset page, Quality tileQuality, boolean tileMode) {
		super(context);
		fromCreation = true;
    	preinit();
    	setTag(comic);
    	setPage(page, tileQuality, tileMode, false);
	}
	
	private void preinit() {
		pageLevelGestureDetector = new GestureDetector(new PageGestureListener(this));
		panelLevelGestureDetector = new GestureDetector(new PanelGestureListener(this));
		onScreenTileSize = ReaderHelper.TILE_SIZE;
	}
	
	/**
	 * Switches to a new page: any zoom is removed at once, old tiles are dropped, then the image
	 * size, tile grid and spread layout are computed. With invalidate false the caller must
	 * arrange for loading, as the constructor does through onSizeChanged.
	 */
	protected void setPage(PageAsset page, Quality tileQuality, boolean tileMode, boolean invalidate) {
		zoomOut(false);
		clearTiles();
		this.page = page;
		this.tileQuality = tileQuality;
		tileModeEnabled = tileMode;
		boolean affineDoublePage = false;
		
		if (tileMode) {
			switch (this.tileQuality) {
				case SMALL:
					realPageDimension[0] = page.cut50Width;
					realPageDimension[1] = page.cut50Height;
					break;
				
				case NORMAL:
					realPageDimension[0] = page.cut100Width;
					realPageDimension[1] = page.cut100Height;
					break;
					
				// Any quality other than SMALL or NORMAL is replaced by SMALL, and the stored
				// tileQuality is changed too, so tile requests use the matching size.
				default:
					this.tileQuality = Quality.SMALL;
					realPageDimension[0] = page.cut50Width;
					realPageDimension[1] = page.cut50Height;
					break;
			}
			
			tileGridDimension[0] = ReaderHelper.getNumCols(realPageDimension[0]);
			tileGridDimension[1] = ReaderHelper.getNumRows(realPageDimension[1]);
			numTotalTiles = tileGridDimension[0] * tileGridDimension[1];
		}else {
			realPageDimension[0] = page.width;
			realPageDimension[1] = page.height;
			tileGridDimension[0] = 1;
			tileGridDimension[1] = 1;
			numTotalTiles = 1;
		}
		
		panelAvailable = page.panels != null && page.panels.size() > 0;
		// Only a landscape image in tile mode is checked for being a two-page spread. A panel
		// reaching more than 60 units past the centre on both sides spans the fold: for page.width
		// 2000, a panel at posX 900 with width 250 ends at 1150, past 1060, so the page is treated
		// as one wide single page. Otherwise the first panel whose centre is at or right of 1000
		// marks the second half; if none does, firstPanelOfSecondPage keeps its earlier value.
		if (realPageDimension[0] > realPageDimension[1] && tileMode) {
			if (page.panels != null) {
				if (page.panels.size() > 0) {
					panelAvailable = true;
				}
				for (int i = 0; i < page.panels.size(); i++) {
					PanelAsset pnl = page.panels.get(i);
					if (page.width*0.5 - 60 > pnl.posX && page.width*0.5 + 60 < pnl.posX + pnl.width) {
						affineDoublePage = true;
						break;
					}else if (pnl.posX + pnl.width*0.5 >= page.width*0.5) {
						firstPanelOfSecondPage = i;
						break;
					}
				}
			}else {
				firstPanelOfSecondPage = 0;
				panelAvailable = false;
			}
			
			if (affineDoublePage) {
				currentSpreadPosition = SPREAD_POSITION_FIRST_PAGE;
				spreadType = TYPE_SINGLE_PAGE;
			}else {
				spreadType = TYPE_DOUBLE_PAGE;
			}
		}else {
			currentSpreadPosition = SPREAD_POSITION_FIRST_PAGE;
			spreadType = TYPE_SINGLE_PAGE;
		}
		
		// A page swap on a live view: the flag makes the next onDraw start loading, and the zoom
		// state is reset while the current panel index is kept.
		if (invalidate) {
			this.requestLoadTilesOnDraw = true;
			resetToPageLevel(false);
			invalidate();
		}
	}
	
	/**
	 * Both spinner methods send the same broadcast action and differ only in the completed extra,
	 * false here and true in hideLoadingSpinner.
	 */
	private void displayLoadingSpinner() {
		Intent pageLoadIntent = new Intent("action_page_loading_progress");
    	pageLoadIntent.putExtra("extra_page_loading_completed", false);
    	getContext().sendBroadcast(pageLoadIntent);
	}
	private void hideLoadingSpinner() {
		Intent pageLoadIntent = new Intent("action_page_loading_progress");
    	pageLoadIntent.putExtra("extra_page_loading_completed", true);
    	getContext().sendBroadcast(pageLoadIntent);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (page != null) {
			if (!requestLoadTilesOnDraw) {
				Paint bmppaint = new Paint();
				bmppaint.setFilterBitmap(true);
				for (Bitmap tile: tiles) {
					if (tile != null) {
						// Rectangles are found by list position through indexOf, which returns the
						// first equal element; null tiles are skipped but keep their slot, so
						// later indices still match their keys.
						canvas.drawBitmap(tile, null, boundsForTiles.get(tiles.indexOf(tile)), bmppaint);
					}
				}
				
				// The dark frame is skipped while a wipe runs. It is drawn in unzoomed page
				// coordinates, and the view's current animation transform scales and shifts it
				// together with the tiles.
				if (displayMode == DISPLAY_PANEL_LEVEL && !animationIsRunning) {
					Paint paint = new Paint();
					paint.setARGB(140, 0, 0, 0);
					
					// Maps panel units to screen pixels: the integer on-screen height divided by
					// page.height. Example: onScreenHeight 800 and page.height 1600 give 0.5, so a
					// panel at posX 200 starts at 100 + offsetX.
					float currentScale = (int)(realPageDimension[1]*scaleToFit)/(float)page.height;					
					PanelAsset panel = page.panels.get(currentPanel);					
					float left = panel.posX * currentScale + offsetX;
					float top = panel.posY * currentScale + offsetY;
					float right = (panel.posX + panel.width) * currentScale + offsetX;
					float bottom = (panel.posY + panel.height) * currentScale + offsetY;
					
					Rect bounds = getBounds();
					int bounds_width = bounds.width();
					int bounds_height = bounds.height();
					
					// Darken everything around the current panel
					canvas.drawRect(0, 0, left, bounds_height, paint);
					// The four strips do not overlap: a left column of full height, a top band
					// right of it, a right column below the band, and a bottom band between left
					// and right.
					canvas.drawRect(left, 0, bounds_width, top, paint);
					canvas.drawRect(right, top, bounds_width, bounds_height, paint);
					canvas.drawRect(left, bottom, right, bounds_height, paint);
				}

				// Failed tiles are stored as null, so the count also completes when some tiles
				// failed.
				if (tiles.size() == numTotalTiles) {
					hideLoadingSpinner();
					if (panelAvailable && panelByPanelEnabled) {
						if (zoomInPanelWhenReady) {
							zoomInPanelWhenReady = false;
							if (currentPanel == -1) {
								// With no panel selected nextPanel opens panel 0; otherwise
								// previousPanel opens the panel before currentPanel. The true
								// argument bypasses the full-page-panel shortcuts.
								nextPanel(true);
							}else {
								previousPanel(true);
							}
						}else {
							if (zoomInPanelWhenReadyOnRotation) {
								zoomInPanelWhenReadyOnRotation = false;
								zoomInPanel(page.panels.get(currentPanel));
							}
						}
					}
				}
			}else {
				// The flag is cleared first because loadPage may add cached tiles synchronously
				// and each addBitmap invalidates; a flag still set would restart the load on the
				// next pass.
				displayLoadingSpinner();
				requestLoadTilesOnDraw = false;
				loadPage();
			}
		}
	}
	
	/**
	 * Both loaders set scaleToFit, offsetX/Y and the on-screen size as a side effect, and hit
	 * tests and zoom maths depend on those values.
	 */
	public void loadPage() {
		if (tileModeEnabled) {
			loadPageFromTiles();
		}else {
			loadEntirePage();
		}
	}
	
	/**
	 * Lays the page out over the grid and requests each tile, recording the screen rectangle each
	 * one will be drawn into.
	 */
	private void loadPageFromTiles() {
		float realWidth = realPageDimension[0];
		float realHeight = realPageDimension[1];
		
		Rect bounds = getBounds();
		int bounds_width = bounds.width();
		int bounds_height = bounds.height();
		
		// In portrait a two-page spread is fitted by one half, so only that half fills the screen
		// and the other half lies beyond an edge.
		if (bounds_width < bounds_height && spreadType == TYPE_DOUBLE_PAGE) {
			realWidth /= 2.0f;
		}
		
		float scaleToFitX = (float)bounds_width / realWidth;
		float scaleToFitY = (float)bounds_height / realHeight;
		scaleToFit = scaleToFitX < scaleToFitY ? scaleToFitX : scaleToFitY;
		// Width uses the full image even when only one half was fitted, so the whole spread is
		// laid out; height uses the fitted scale.
		onScreenWidth = (int)(realPageDimension[0] * scaleToFit);
		onScreenHeight = (int)(realHeight * scaleToFit);
		// Only the last column can be narrower than a tile, so its leftover is removed and the
		// remaining width is split among the other columns. Example with a 4-column grid, image
		// width 1000, tile size 256 and scaleToFit 0.5: leftover 232, onScreenWidth 500, (500 -
		// 116) / 3 = 128, half of 256.
		int leftOverX = realPageDimension[0] % ReaderHelper.TILE_SIZE;	
		onScreenTileSize = ((float)onScreenWidth - leftOverX*scaleToFit) / (float)(tileGridDimension[0] - 1);
		
		// On the second half of a portrait spread the image is shifted left by one fitted half
		// width, so the right half starts at the view's left edge; otherwise the fitted width is
		// centred.
		if (currentSpreadPosition == SPREAD_POSITION_SECOND_PAGE && spreadType == TYPE_DOUBLE_PAGE
				&& bounds_width < bounds_height) {
			offsetX = -(int)(realWidth * scaleToFit);		
		}else {
			offsetX = (int)((bounds_width - realWidth * scaleToFit) / 2.0f);			
		}
		
		offsetY = (int)((bounds_height - (float)onScreenHeight) / 2.0f);
		
		for (int i = 0; i < tileGridDimension[0]; i++) {
			for (int j = 0; j < tileGridDimension[1]; j++) {
				int left = (int)(i * onScreenTileSize) + offsetX;
				int top = (int)(j * onScreenTileSize) + offsetY;
				int right;
				
				// The last column and row end exactly at the image edge instead of at a multiple
				// of the rounded tile size, so truncation leaves no gap.
				if (i+1 == tileGridDimension[0]) {
					right = onScreenWidth + offsetX;				
				}else {
					right = (int)((i+1) * onScreenTileSize) + offsetX;
				}
				
				int bottom;
				if (j+1 == tileGridDimension[1]) {
					bottom = onScreenHeight + offsetY;
				}else {
					bottom = (int)((j+1) * onScreenTileSize) + offsetY;
				}
				final Rect tile_bounds = new Rect(left, top, right, bottom);
				
				IssueVariation comic = (IssueVariation)getTag();
				Bitmap cachedImage = null;
				boolean portraitMode;
				
				// Orientation and page position are captured for each request so addBitmap can
				// discard results that arrive after a rotation or a page change.
				if (getBounds().width() < getBounds().height()) {
					portraitMode = true;
				}else {
					portraitMode = false;
				}
				
				final int pagePosition = page.position;
				try {
					final boolean isPortrait = portraitMode;
					// Column and row are passed 1-based. A non-null return is added right away
					// below; the listener routes later results through addBitmap, and an error
					// adds a null placeholder.
					cachedImage = TileLoader.getInstance().loadTile(comic.id,
																	comic.title,
																	tileQuality,
																	page.position,
																	i+1,
																	j+1,
																	comic.offlinePath,
																	getContext(),
																	new TileLoader.TileLoaderListener() {
																		
																		@Override
																		public void imageLoaded(Bitmap bmp) {
																			addBitmap(bmp, tile_bounds, pagePosition, isPortrait);
																		}
																		
																		@Override
																		public void imageError() {
																			addBitmap(null, tile_bounds, pagePosition, isPortrait);
																		}
					});
				} catch (MalformedURLException e) {
					// A malformed URL adds nothing for this tile, so the count stays below
					// numTotalTiles and the spinner is not hidden until checkMissingTiles or
					// another reload fills it.
					Log.e(TAG, e.toString());
				}
				if (cachedImage != null) {
					addBitmap(cachedImage, tile_bounds, pagePosition, portraitMode);
				}
			}
		}
	}
	
	/**
	 * Untiled variant: one image fitted and centred, requested as tile 1,1. Spread halves are not
	 * applied here, which matches setPage marking only tiled pages as spreads.
	 */
	private void loadEntirePage() {
		float realWidth = realPageDimension[0];
		float realHeight = realPageDimension[1];

		Rect bounds = getBounds();
		int bounds_width = bounds.width();
		int bounds_height = bounds.height();
		
		float scaleToFitX = (float)bounds_width / realWidth;
		float scaleToFitY = (float)bounds_height / realHeight;
		scaleToFit = scaleToFitX < scaleToFitY ? scaleToFitX : scaleToFitY;
		onScreenWidth = (int)(realWidth * scaleToFit);
		onScreenHeight = (int)(realHeight * scaleToFit);

		offsetX = (int)((bounds_width - (float)onScreenWidth) / 2.0f);	
		offsetY = (int)((bounds_height - (float)onScreenHeight) / 2.0f);
		final Rect tile_bounds = new Rect(offsetX, offsetY, offsetX+onScreenWidth, offsetY+onScreenHeight);
		
		IssueVariation comic = (IssueVariation)getTag();
		Bitmap cachedImage = null;
		boolean portraitMode;
		
		if (bounds_width < bounds_height) {
			portraitMode = true;
		}else {
			portraitMode = false;
		}
		
		final int pagePosition = page.position;
		try {
			final boolean isPortrait = portraitMode;
			cachedImage = TileLoader.getInstance().loadTile(comic.id,
															comic.title,
															tileQuality,
															page.position,
															1,
															1,
															comic.offlinePath,
															getContext(),
															new TileLoader.TileLoaderListener() {
																
																@Override
																public void imageLoaded(Bitmap bmp) {
																	addBitmap(bmp, tile_bounds, pagePosition, isPortrait);
																}
																
																@Override
																public void imageError() {
																	addBitmap(null, tile_bounds, pagePosition, isPortrait);
																}
					});
		} catch (MalformedURLException e) {
			Log.e(TAG, e.toString());
		}
		if (cachedImage != null) {
			addBitmap(cachedImage, tile_bounds, pagePosition, portraitMode);
		}
	}
	
	/**
	 * Accepts a result only while tiles still exists (clearObjects sets it to null) and the view
	 * still shows the page it was requested for.
	 */
	protected void addBitmap(Bitmap bmp, Rect bounds, int pagePosition, boolean portraitMode) {
		if (tiles != null && pagePosition == page.position) {
			Rect scr_bounds = getBounds();
			int bounds_width = scr_bounds.width();
			int bounds_height = scr_bounds.height();
			
			// Drop tiles requested for an orientation that is no longer current
			if ((bounds_width > bounds_height && portraitMode) ||
					(portraitMode == false && bounds_width < bounds_height)) {
				return;
			}
			
			// A null bitmap is stored too, which keeps the tile count reachable and lets
			// checkMissingTiles detect the failure.
			tiles.add(bmp);
			boundsForTiles.put(tiles.size() - 1, bounds);
			invalidate();
		}
	}
	
	/**
	 * Measures once and caches, and as a side effect sets the shared TOUCH_ZONE_SIZE to half the
	 * width. Example: width 1080 gives 540, so navigateOnPanel treats x below 540 as previous,
	 * above 540 as next, and exactly 540 as neither.
	 */
	private Rect getBounds() {
		if (_bounds == null) {
			_bounds = new Rect();
			getDrawingRect(_bounds);
			TOUCH_ZONE_SIZE = _bounds.width() / 2;
		}
		return _bounds;
	}
	
	/**
	 * Reloads the whole page when any tile failed (null) or some never arrived; a complete set
	 * leaves everything as it is.
	 */
	public void checkMissingTiles() {
		boolean reload = false;
		for (Bitmap bmp: tiles) {
			if (bmp == null) {
				reload = true;
			}
		}
		if (tiles.size() < numTotalTiles) {
			reload = true;
		}
		
		if (reload) {
			forceReload();
		}
	}
	
	/**
	 * Cancels queued requests on every cached loader, empties the shared tile cache and asks the
	 * runtime to free memory before requesting all tiles again. It calls loadPage directly rather
	 * than going through onDraw, so no spinner broadcast is sent.
	 */
	public void forceReload() {
		clearTiles();
		for (TileLoader loader: TileLoaderCache.loaders) {
			loader.cancelQueue();
		}
		TileLoaderCache.cache.clear();
		VMRuntime.getRuntime().gcSoftReferences();
		Runtime.getRuntime().runFinalization();
		System.gc();
		loadPage();
	}
	
	public void clearTiles() {
		tiles.clear();
		boundsForTiles.clear();
	}
	
	/**
	 * Releases the page for disposal. Afterwards onDraw skips drawing and addBitmap ignores
	 * results, but touch handling and navigation use the fields set to null here, so the view must
	 * receive no further events.
	 */
	public void clearObjects() {
		for(TileLoader loader: TileLoaderCache.loaders) {
			loader.cancelQueue();
		}
		TileLoaderCache.cache.clear();
		clearTiles();
		
		page = null;
		tiles = null;
		boundsForTiles = null;
	
		pageLevelGestureDetector = null;
		panelLevelGestureDetector = null;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		_bounds = null;
	
		// Read before resetToPageLevel clears displayMode.
		boolean fromPanel = displayMode == DISPLAY_PANEL_LEVEL? true: false;
		clearTiles();
		resetToPageLevel(false);
		requestLoadTilesOnDraw = true;
		Rect bounds = getBounds();
		int bounds_width = bounds.width();
		int bounds_height = bounds.height();
		
		//ROTATE TO PORTRAIT
		if (bounds_width < bounds_height && spreadType == TYPE_DOUBLE_PAGE) {
			// Example: firstPanelOfSecondPage 4 and currentPanel 5 show the right half; with no
			// panel selected (-1) the left half is shown.
			if (currentPanel >= firstPanelOfSecondPage) {
				currentSpreadPosition = SPREAD_POSITION_SECOND_PAGE;
			}else {
				currentSpreadPosition = SPREAD_POSITION_FIRST_PAGE;
			}
		}
		else {
			currentSpreadPosition = SPREAD_POSITION_FIRST_PAGE;
		}
		
		if (fromCreation) {
			fromCreation = false;
		}else {
			if (fromPanel) {
				// Range check against the panel list before onDraw uses currentPanel as an index.
				if (currentPanel > -1 && currentPanel < page.panels.size()) {
					zoomInPanelWhenReadyOnRotation = true;
				}
			}
			invalidate();
		}
	}
	
	/**
	 * Resets only the stored transform state; any animation already applied to the view is left in
	 * place, so callers that need the picture reset start their own animation.
	 */
	protected void resetToPageLevel(boolean resetPanelPosition) {
		if (resetPanelPosition) {
			currentPanel = -1;
		}
		displayMode = DISPLAY_PAGE_LEVEL;
		inPanelZoomScale = 1f;
		inPanelTranslateX = 0f;
		inPanelTranslateY = 0f;

		pinchZoomScale = 1f;
		pinchZoomTranslateX = 0f;
		pinchZoomTranslateY = 0f;
	}
	
	protected void enteredInPanelLevel(float scale, float posX, float posY) {
		displayMode = DISPLAY_PANEL_LEVEL;
		inPanelZoomScale = scale;
		inPanelTranslateX = posX;
		inPanelTranslateY = posY;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (animationIsRunning) {
			return true;
		}else if (displayMode == DISPLAY_PANEL_LEVEL) {
			return panelLevelGestureDetector.onTouchEvent(event);
		}else {
			return pageLevelGestureDetector.onTouchEvent(event);
		}
	}
	
	public void navigateOnPanel(float touchX) {
		if (touchX < TOUCH_ZONE_SIZE) {
			previousPanel(false);
		}else if (touchX > getBounds().width() - TOUCH_ZONE_SIZE) {
			nextPanel(false);
		}
	}
	
	/**
	 * Hit-tests a touch by comparing fractions: the touch relative to the on-screen image and each
	 * panel relative to page.width/page.height. Example: offsetX 40, onScreenWidth 1000 and x 540
	 * give 0.5; a panel at posX 400, width 300 on page.width 1200 spans 0.333 to 0.583 and is hit.
	 * Edges are exclusive, and the first panel in list order wins.
	 */
	public boolean seekPanel(float x, float y) {
		if (!panelByPanelEnabled) {
			return false;
		}
		if (page.panels != null) {
			for (PanelAsset panel: page.panels) {
				float panLeft = panel.posX / (float)page.width;
				float panTop =  panel.posY / (float)page.height;
				float panRight = (panel.posX + panel.width) / (float)page.width;
				float panBottom = (panel.posY + panel.height) / (float)page.height;
				float touchX = (x - offsetX) / onScreenWidth;
				float touchY = (y - offsetY) / onScreenHeight;
				
				if (touchX > panLeft && touchX < panRight) {
					if (touchY > panTop && touchY < panBottom) {
						zoomInPanel(panel);
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Zooms so one panel fills the screen, centred, then records the new panel state at once while
	 * the animation plays; fillAfter keeps the final transform. The scale pivots on the view's
	 * top-left corner, and the translation is in screen pixels after scaling.
	 */
	private void zoomInPanel(PanelAsset panel) {
		// zoomOut resets the stored zoom to 1, so the animation below starts from page level
		// rather than from the pinch transform.
		if (pinchZoomScale > 1f) {
			zoomOut(true);
		}
		Rect bounds = getBounds();
		int bounds_width = bounds.width();
		int bounds_height = bounds.height();
		// Page units to screen pixels, like the factor in onDraw but taken from the width.
		float currentScale = (float)realPageDimension[0] / page.width * scaleToFit;
		float onScreenPanelWidth = panel.width * currentScale;
		float onScreenPanelHeight = panel.height * currentScale;
		float scaleToFitPanel;
		float scaleToFitPanelX = (float)bounds_width / onScreenPanelWidth;
		float scaleToFitPanelY = (float)bounds_height / onScreenPanelHeight;
		scaleToFitPanel = scaleToFitPanelX < scaleToFitPanelY ? scaleToFitPanelX : scaleToFitPanelY;

		// Example: view 1000x1600, panel on screen 500x400 at (100, 200): scale min(2, 4) = 2,
		// margins 0 and (1600 - 800) / 2 = 400, translation (-200, 0), so the panel's corner lands
		// at (0, 400).
		float newPanelOffsetX = (bounds_width - onScreenPanelWidth * scaleToFitPanel) / 2.0f;
		float newPanelOffsetY = (bounds_height - onScreenPanelHeight * scaleToFitPanel) / 2.0f;

		float newPosX = -(panel.posX * currentScale + offsetX) * scaleToFitPanel + newPanelOffsetX;
		float newPosY = -(panel.posY * currentScale + offsetY) * scaleToFitPanel + newPanelOffsetY;

		AnimationSet animSet = new AnimationSet(true);
		Animation scaleAnim = new ScaleAnimation(inPanelZoomScale, scaleToFitPanel, inPanelZoomScale, scaleToFitPanel);
		Animation translateAnim;
		// From one panel to another the animation starts at the previous panel's translation; from
		// page level it starts untranslated.
		if (displayMode == DISPLAY_PANEL_LEVEL) {
			translateAnim = new TranslateAnimation(inPanelTranslateX, newPosX, inPanelTranslateY, newPosY);
		}else {
			translateAnim = new TranslateAnimation(0f, newPosX, 0f, newPosY);
		}
		scaleAnim.setDuration(PANEL_ZOOM_IN_ANIM_DURATION);
		translateAnim.setDuration(PANEL_ZOOM_IN_ANIM_DURATION);
		animSet.addAnimation(scaleAnim);
		animSet.addAnimation(translateAnim);
		animSet.setFillAfter(true);
		currentPanel = page.panels.indexOf(panel);
		startAnimation(animSet);
		enteredInPanelLevel(scaleToFitPanel, newPosX, newPosY);
	}
	
	/**
	 * Moves to the previous panel, or to the previous page or spread half when there is none; with
	 * panel-by-panel reading off it goes straight to the previous page.
	 */
	public void previousPanel(boolean fromPage) {
		if (!panelByPanelEnabled) {
			previousPage(false);	
		}else {
			if (currentPanel <= 0) {
				previousPage(true);
			}else {
				// A single panel covering the whole page, within 30 units each way, is treated as
				// no panels. fromPage true, used right after arriving on a page, bypasses this and
				// the large-panel skip below.
				if (!fromPage && page.panels.size() == 1 &&
					page.panels.get(0).width >= page.width - 30 &&
					page.panels.get(0).height >= page.height - 30) {
						previousPage(true);
				}else {
					Rect bounds = getBounds();
					int bounds_width = bounds.width();
					int bounds_height = bounds.height();
					
					// On the right half of a portrait spread, stepping back to or past its first
					// panel switches to the left half through previousPage instead of zooming
					// across the fold.
					if (spreadType == TYPE_DOUBLE_PAGE && bounds_width < bounds_height &&
							firstPanelOfSecondPage != 0 &&
							currentPanel <= firstPanelOfSecondPage && currentSpreadPosition == SPREAD_POSITION_SECOND_PAGE) {
						previousPage(true);	
					}else {
						
						// Panels nearly as large as the page, or as one half of a spread, are
						// skipped by decrementing and recursing; reaching panel 0 that way ends in
						// previousPage. Example: a spread with page.width 2000 gives 1000, so a
						// full-height panel 980 wide is skipped.
						int realPageWidth = page.width;
						if (spreadType == TYPE_DOUBLE_PAGE) {
							realPageWidth = (int)(realPageWidth / 2.0f);
						}
						if (!fromPage && page.panels.get(currentPanel - 1).width >= realPageWidth -30 &&
								page.panels.get(currentPanel - 1).height >= page.height - 30) {
							currentPanel -= 1;
							previousPanel(false);
						}else {
							zoomInPanel(page.panels.get(currentPanel - 1));
						}
					}
				}
			}
		}
	}
	/**
	 * Mirror of previousPanel: moves to the next panel, or to the next page or spread half after
	 * the last one.
	 */
	public void nextPanel(boolean fromPage) {
		if (!panelByPanelEnabled) {
			nextPage(false);	
		}else {
			if (page.panels == null) {
				nextPage(true);
			}else {
				if (currentPanel >= page.panels.size()-1) {
					nextPage(true);
				}else {
					if (!fromPage && page.panels.size() == 1 &&
						page.panels.get(0).width >= page.width - 30 &&
						page.panels.get(0).height >= page.height - 30) {
							nextPage(true);
					}else {
						Rect bounds = getBounds();
						int bounds_width = bounds.width();
						int bounds_height = bounds.height();
						int newPanIdx = currentPanel + 1;
						// Portrait spread example with firstPanelOfSecondPage 3: on the left half,
						// reaching panel 2 calls nextPage, which switches halves; onAnimationEnd
						// then sets currentPanel to 2 and calls nextPanel(true), and the second
						// branch opens panel 3. With firstPanelOfSecondPage 0 no half boundary is
						// enforced here.
						if (spreadType == TYPE_DOUBLE_PAGE && bounds_width < bounds_height && firstPanelOfSecondPage != 0) {
							if (currentPanel >= firstPanelOfSecondPage - 1 && currentSpreadPosition == SPREAD_POSITION_FIRST_PAGE) {
								nextPage(true);
								return;
							}else if(currentPanel == firstPanelOfSecondPage - 1 && currentSpreadPosition == SPREAD_POSITION_SECOND_PAGE) {
								newPanIdx = firstPanelOfSecondPage;
								currentPanel = newPanIdx;
							}
						}
						zoomInPanel(page.panels.get(newPanIdx));
					}
				}
			}
		}
	}
	
	/**
	 * In portrait, on the right half of a spread, only the half changes, resolved in
	 * onAnimationEnd; otherwise a previous-page broadcast is prepared. On position 1 or lower no
	 * wipe runs, so no broadcast is sent and the half is not switched.
	 */
	public void previousPage(boolean fromPanel) {
		Rect bounds = getBounds();
		if (bounds.width() < bounds.height() && spreadType == TYPE_DOUBLE_PAGE &&
				currentSpreadPosition == SPREAD_POSITION_SECOND_PAGE) {
			directionOnDoubleSpread = DIRECTION_PREV;
			zoomInPanelAfterAnim = fromPanel;
		}else {
			directionOnDoubleSpread = DIRECTION_NEUTRAL;
			pendingIntentForNav = new Intent("action_prev_page");
			pendingIntentForNav.putExtra("nav_from_panel", fromPanel);
		}
		if (page.position > 1) {
			wipeOut(TO_THE_RIGHT);
		}
	}
	/**
	 * Counterpart of previousPage for the left half of a spread; the wipe runs on every call, as
	 * no position check is made here.
	 */
	public void nextPage(boolean fromPanel) {
		Rect bounds = getBounds();
		if (bounds.width() < bounds.height() && spreadType == TYPE_DOUBLE_PAGE &&
				currentSpreadPosition == SPREAD_POSITION_FIRST_PAGE) {
			directionOnDoubleSpread = DIRECTION_NEXT;
			zoomInPanelAfterAnim = fromPanel;
		}else {
			directionOnDoubleSpread = DIRECTION_NEUTRAL;
			pendingIntentForNav = new Intent("action_next_page");
			pendingIntentForNav.putExtra("nav_from_panel", fromPanel);
		}
		wipeOut(TO_THE_LEFT);
	}
	
	/**
	 * Returns to page scale. At an effective zoom of exactly 1 only the stored state is reset;
	 * otherwise an animation runs from the combined scale and the pinch translation, or the panel
	 * translation when there is no pinch, back to identity over 300 ms, or zero with animated
	 * false.
	 */
	public void zoomOut(boolean animated) {
		if (inPanelZoomScale * pinchZoomScale == 1f) {
			resetToPageLevel(false);
		}else {
			AnimationSet animSet = new AnimationSet(true);
			Animation scaleAnim = new ScaleAnimation(inPanelZoomScale * pinchZoomScale, 1f, inPanelZoomScale * pinchZoomScale, 1f);
			scaleAnim.setFillAfter(true);
			if (animated) {
				scaleAnim.setDuration(ZOOM_OUT_ANIM_DURATION);
			}else {
				scaleAnim.setDuration(0);
			}
			animSet.addAnimation(scaleAnim);
			
			Animation translateAnim; 
			if (pinchZoomScale > 1f) {
				translateAnim = new TranslateAnimation(pinchZoomTranslateX, 0f, pinchZoomTranslateY, 0f);
			}else {
				translateAnim = new TranslateAnimation(inPanelTranslateX, 0f, inPanelTranslateY, 0f);
			}
			translateAnim.setFillAfter(true);
			if (animated) {
				translateAnim.setDuration(ZOOM_OUT_ANIM_DURATION);
			}else {
				translateAnim.setDuration(0);
			}
			animSet.addAnimation(translateAnim);
			
			// State is reset before the animation starts, so input handled meanwhile already sees
			// page level.
			resetToPageLevel(false);
			startAnimation(animSet);
		}
	}
	
	/**
	 * Applies one pinch step: multiplies the zoom, keeps the focus point still, clamps the
	 * translation so the page stays on screen, and applies the result as a zero-duration animation
	 * held by fillBefore and fillAfter.
	 */
	protected void performScale(float focusX, float focusY, float scale) {
		float previousZoomLevel = pinchZoomScale;
		
		pinchZoomScale *= scale;
		// Values below 1.05 snap to 1, so in practice the zoom ranges from 1 to 5 and pinching
		// below page size does nothing. Example: 1.0 times 0.8 gives 0.8, which becomes 1.
		pinchZoomScale = Math.max(0.1f, Math.min(pinchZoomScale, 5.0f));	
		
		if (pinchZoomScale < 1.05f) {
			pinchZoomScale = 1f;
		}
		// Nothing happens when both the old and the new zoom are 1.
		if (previousZoomLevel > 1f || pinchZoomScale > 1f) {			
			// Includes the panel zoom when the pinch starts from panel level.
			float currentScale = inPanelZoomScale * pinchZoomScale;
			
			if (previousZoomLevel != pinchZoomScale) {
				Rect bounds = getBounds();
				int bounds_width = bounds.width();
				int bounds_height = bounds.height();
				
				AnimationSet picnhAnimSet = new AnimationSet(true);
				Animation scaleAnim = new ScaleAnimation(currentScale, currentScale, currentScale, currentScale);
				scaleAnim.setDuration(0);
				picnhAnimSet.addAnimation(scaleAnim);
				
				// Focus as a fraction of half the view size, 0 to 2; the formulas below then
				// reduce to focus * (1 - scale), which keeps the focus point fixed under a scale
				// about the top-left corner. Example: width 1000, focus 500, factor 2: translation
				// -500, and 500 * 2 - 500 = 500.
				float pivotX = focusX / ((float)bounds_width/2.0f);
				float pivotY = focusY / ((float)bounds_height/2.0f);
				
				// An existing pinch translation is scaled by this step's factor; the first pinch
				// step starts from the panel translation scaled by the whole pinch zoom.
				if (pinchZoomTranslateX + pinchZoomTranslateY != 0f) {
					pinchZoomTranslateX = pinchZoomTranslateX*scale + (bounds_width-(bounds_width*scale))*pivotX/2.0f;
					pinchZoomTranslateY = pinchZoomTranslateY*scale + (bounds_height-(bounds_height*scale))*pivotY/2.0f;
				}else {
					pinchZoomTranslateX = inPanelTranslateX*pinchZoomScale + (bounds_width-(bounds_width*pinchZoomScale))*pivotX/2.0f;
					pinchZoomTranslateY = inPanelTranslateY*pinchZoomScale + (bounds_height-(bounds_height*pinchZoomScale))*pivotY/2.0f;
				}
				
				// If the scaled image (view width minus both margins) is wider than the view, the
				// translation keeps both image edges at or beyond the view edges; otherwise it
				// keeps the scaled view box covering the screen. Example: width 1000, offsetX 100,
				// scale 2: the image is 1600 wide, so the translation lies between -800 and -200,
				// putting an image edge exactly at 0 or 1000 at the extremes.
				if ((bounds_width - (offsetX*2))*currentScale > bounds_width) {
					if (pinchZoomTranslateX > -(offsetX*currentScale)) {
						pinchZoomTranslateX = -(offsetX*currentScale);
					}
					
					if (pinchZoomTranslateX < -(bounds_width*currentScale - bounds_width) + offsetX*currentScale) {
						pinchZoomTranslateX = -(bounds_width*currentScale - bounds_width) + offsetX*currentScale;
					}
				}else {
					if (pinchZoomTranslateX > 0) {
						pinchZoomTranslateX = 0;
					}
					
					if (pinchZoomTranslateX < -(bounds_width * currentScale - bounds_width)) {
						pinchZoomTranslateX = -(bounds_width * currentScale - bounds_width);
					}
				}
				
				// Same rule vertically, using offsetY.
				if ((bounds_height - (offsetY*2))*currentScale > bounds_height) {
					if (pinchZoomTranslateY > -(offsetY*currentScale)) {
						pinchZoomTranslateY = -(offsetY*currentScale);
					}

					if (pinchZoomTranslateY < -(bounds_height*currentScale - bounds_height) + offsetY*currentScale) {
						pinchZoomTranslateY = -(bounds_height*currentScale - bounds_height) + offsetY*currentScale;
					}
				}else {
					if (pinchZoomTranslateY > 0) {
						pinchZoomTranslateY = 0;
					}
					if (pinchZoomTranslateY < -(bounds_height * currentScale - bounds_height)) {
						pinchZoomTranslateY = -(bounds_height * currentScale - bounds_height);
					}
				}
				
				Animation transAnim = new TranslateAnimation(pinchZoomTranslateX, pinchZoomTranslateX, pinchZoomTranslateY, pinchZoomTranslateY);
				transAnim.setDuration(0);
				picnhAnimSet.addAnimation(transAnim);
				picnhAnimSet.setFillBefore(true);
				picnhAnimSet.setFillAfter(true);	
				startAnimation(picnhAnimSet);
				
				// After a pinch the view counts as page level; the panel zoom is folded into
				// pinchZoomScale, so later steps and zoomOut use one combined factor.
				displayMode = DISPLAY_PAGE_LEVEL;
				if (inPanelZoomScale > 1f) {
					pinchZoomScale *= inPanelZoomScale;
				}
				inPanelZoomScale = 1f;
				inPanelTranslateX = 0f;
				inPanelTranslateY = 0f;
			}
			
			// Back at an effective zoom of 1, the stored transform is cleared entirely.
			if (currentScale == 1f) {
				resetToPageLevel(false);
			}

		}
	}
	
	/**
	 * Scroll distances are subtracted from the pinch translation, which is then clamped by the
	 * same rules as in performScale. At zoom 1 with non-negative offsets the allowed range is 0 to
	 * 0, so the page does not move.
	 */
	public void performPan(float distanceX, float distanceY) {
		float currentScale = inPanelZoomScale * pinchZoomScale;
		
		AnimationSet picnhAnimSet = new AnimationSet(true);
		Animation scalAnim = new ScaleAnimation(currentScale, currentScale, currentScale, currentScale);
		
		pinchZoomTranslateX -= distanceX;
		pinchZoomTranslateY -= distanceY;
		
		Rect bounds = getBounds();
		int bounds_width = bounds.width();
		int bounds_height = bounds.height();
		
		if ((bounds_width - (offsetX*2))*currentScale > bounds_width) {
			if (pinchZoomTranslateX > -(offsetX*currentScale)) {
				pinchZoomTranslateX = -(offsetX*currentScale);
			}
			
			if (pinchZoomTranslateX < -(bounds_width * currentScale - bounds_width) + offsetX*currentScale) {
				pinchZoomTranslateX = -(bounds_width * currentScale - bounds_width) + offsetX*currentScale;
			}
		}else {
			if (pinchZoomTranslateX > 0) {
				pinchZoomTranslateX = 0;
			}
			
			if (pinchZoomTranslateX < -(bounds_width * currentScale - bounds_width)) {
				pinchZoomTranslateX = -(bounds_width * currentScale - bounds_width);
			}
		}
		
		if ((bounds.height() - (offsetY*2))*currentScale > bounds.height()) {
			if (pinchZoomTranslateY > -(offsetY*currentScale)) {
				pinchZoomTranslateY = -(offsetY*currentScale);
			}
			
			if (pinchZoomTranslateY < -(bounds_height * currentScale - bounds_height) + offsetY*currentScale) {
				pinchZoomTranslateY = -(bounds_height * currentScale - bounds_height) + offsetY*currentScale;
			}
		}else {
			if (pinchZoomTranslateY > 0) {
				pinchZoomTranslateY = 0;
			}
			if (pinchZoomTranslateY < -(bounds_height * currentScale - bounds_height)) {
				pinchZoomTranslateY = -(bounds_height * currentScale - bounds_height);
			}
		}

		Animation transAnim = new TranslateAnimation(pinchZoomTranslateX, pinchZoomTranslateX, pinchZoomTranslateY, pinchZoomTranslateY);
		scalAnim.setDuration(0);
		transAnim.setDuration(0);
		picnhAnimSet.addAnimation(scalAnim);
		picnhAnimSet.addAnimation(transAnim);
		picnhAnimSet.setFillBefore(true);
		picnhAnimSet.setFillAfter(true);
		startAnimation(picnhAnimSet);
	}
	
	/**
	 * Leaves the page: cancels queued tile requests on every cached loader, unzooms over 200 ms if
	 * zoomed into a panel, then slides one view width sideways over 400 ms, starting after the
	 * unzoom. This set carries the listener, so onAnimationEnd performs the actual page or half
	 * change.
	 */
	private void wipeOut(int toThe) {
		for(TileLoader loader: TileLoaderCache.loaders) {
			loader.cancelQueue();
		}
		long firstSetDuration = 200;
		
		AnimationSet animSet = new AnimationSet(true);

		if (inPanelZoomScale != 1f) {
			Animation scaleAnim = new ScaleAnimation(inPanelZoomScale, 1f, inPanelZoomScale, 1f);
			Animation translateAnim = new TranslateAnimation(inPanelTranslateX, 0f, inPanelTranslateY, 0f);
			scaleAnim.setFillAfter(true);
			translateAnim.setFillAfter(true);
			scaleAnim.setDuration(firstSetDuration);
			translateAnim.setDuration(firstSetDuration);
			animSet.addAnimation(scaleAnim);
			animSet.addAnimation(translateAnim);
		}else {
			firstSetDuration = 0; 
		}
		
		Animation translateAnim;
		if (toThe == TO_THE_LEFT) {
			translateAnim = new TranslateAnimation(0f, -getBounds().width(), 0f, 0f);
		}else {
			translateAnim = new TranslateAnimation(0f, getBounds().width(), 0f, 0f);
		}
		translateAnim.setFillAfter(false);
		translateAnim.setDuration(400);
		translateAnim.setStartOffset(firstSetDuration);
		animSet.addAnimation(translateAnim);
		animSet.setAnimationListener(this);
		
		// Clears the panel selection as well as the zoom state; onAnimationEnd sets currentPanel
		// again for a spread-half switch.
		resetToPageLevel(true);
		startAnimation(animSet);
	}

	@Override
	public void onAnimationStart(Animation animation) {
		animationIsRunning = true;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		clearTiles();
		if (directionOnDoubleSpread == DIRECTION_NEXT) {
			currentSpreadPosition = SPREAD_POSITION_SECOND_PAGE;
			currentPanel = firstPanelOfSecondPage-1;
			loadPage();
			if (zoomInPanelAfterAnim) {
				nextPanel(true);
			}
		}else if (directionOnDoubleSpread == DIRECTION_PREV) {
			currentSpreadPosition = SPREAD_POSITION_FIRST_PAGE;
			currentPanel = firstPanelOfSecondPage;
			loadPage();
			if (zoomInPanelAfterAnim) {
				previousPanel(true);
			}
		}else {
			invalidate();
			AnimationSet animSet = new AnimationSet(true);
			Animation scaleAnim = new ScaleAnimation(1f, 1f, 1f, 1f);
			Animation translateAnim = new TranslateAnimation(0f, 0f, 0f, 0f);
			scaleAnim.setFillAfter(true);
			translateAnim.setFillAfter(true);
			scaleAnim.setDuration(0);
			translateAnim.setDuration(0);
			animSet.addAnimation(scaleAnim);
			animSet.addAnimation(translateAnim);
			startAnimation(animSet);
			getContext().sendBroadcast(pendingIntentForNav);
		}
		directionOnDoubleSpread = DIRECTION_NEUTRAL;
		animationIsRunning = false;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}
}
