/*
 * Makes sure each tile of each page of a downloaded issue is on disk at the chosen quality, and
 * downloads any that are missing. The first overload loads the page details through ReaderHelper
 * and hands them to the second. The second walks the pages, works out a column and row grid from
 * each page's cut dimensions, and checks for one file per grid cell in the comic folder.
 */
package com.bravelix.download;

import android.content.Context;

import com.bravelix.model.comic.IssueVariation;
import com.bravelix.model.reader.AssetsDetails;
import com.bravelix.model.reader.PageAsset;
import com.bravelix.model.reader.Quality;
import com.bravelix.reader.ReaderHelper;

import java.io.File;

public class VerifyComicTilesCommand {
	public static void execute(IssueVariation iv, Quality quality, Context context) {
		AssetsDetails pages_details = ReaderHelper.getComicDetails(iv, context);
		// When no page details are available, nothing is checked or downloaded.
		if (pages_details != null) {
			execute(iv, quality, pages_details, context);
		}
	}

	public static void execute(IssueVariation iv, Quality quality, AssetsDetails pages_details, Context context) {
		File comic_folder = ReaderHelper.getComicFolder(iv, context, false);
		// Without an existing comic folder the method returns without downloading anything.
		if (!comic_folder.exists()) {
			return;
		}

		for (PageAsset page : pages_details.pages) {
			
			int num_cols = 0;
			int num_rows = 0;
			
			// Any quality other than SMALL or NORMAL falls back to the 50-cut dimensions, the same
			// as SMALL.
			switch (quality) {
			case SMALL:
				num_cols = ReaderHelper.getNumCols(page.cut50Width);
				num_rows = ReaderHelper.getNumRows(page.cut50Height);
				break;
			case NORMAL:
				num_cols = ReaderHelper.getNumCols(page.cut100Width);
				num_rows = ReaderHelper.getNumRows(page.cut100Height);
				break;
			default:
				num_cols = ReaderHelper.getNumCols(page.cut50Width);
				num_rows = ReaderHelper.getNumRows(page.cut50Height);
				break;
			}

			for (int num_col = 0; num_col < num_cols; num_col++) {
				for (int num_row = 0; num_row < num_rows; num_row++) {

					// Tile columns and rows are numbered from 1 in the path, so the zero-based
					// loop indexes are shifted by one.
					String tilePath = ReaderHelper.getTilePath(iv.id, quality, page.position, num_col+1, num_row+1);
					File tile = new File(comic_folder, ReaderHelper.hashPath(tilePath) + ".tj");
					
					// Download the tile only if we cannot find it currently
					if (!tile.exists()) {
						boolean save_tile_succeeded = false;
						int mNumRetries = 0;
						// A tile gets at most four save attempts: the counter reaches 4 after the
						// fourth failure, which ends the loop, and a tile that still fails is left
						// missing.
						do {
							save_tile_succeeded = DownloadComicCommand.saveTile(comic_folder, tilePath);
							mNumRetries++;
						} while (save_tile_succeeded == false && mNumRetries <= 3);
					} 
				}
			}
		}
	}
	
}
