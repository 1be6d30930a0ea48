package com.bravelix.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bravelix.model.comic.Title;

/**
 * Static helpers over the titles table. The number of issues is always recounted from the
 * collection table on write, so the publisher counts summed from it are fresh.
 */
public class TitleDBHelper {

   /**
    * Insert a title in the DB
    * 
    * @param orUpdate : whether or not we should try updating the row if it already exists
    * @return true if successful
    */
    public static boolean insertTitle(final Context context, int comicId, String title, int pubId, String coverThumb, boolean orUpdate) {
        boolean wasInserted = false;
        if(!exists(context, comicId)) {
            ContentValues initialValues = values(context, comicId, title, pubId, coverThumb);
            initialValues.put("_id", comicId);
            context.getContentResolver().insert(ComicCollectionProvider.TITLES_CONTENT_URI, initialValues);
            wasInserted = true;
        } else if(orUpdate) {
            wasInserted = updateTitle(context, comicId, title, pubId, coverThumb);
        }
        return wasInserted;
    }

   /**
    * updates a title in the DB
    * 
    * @return true if the row existed and was updated
    */
    public static boolean updateTitle(final Context context, int comicId, String title, int pubId, String coverThumb) {
        if(!exists(context, comicId)) {
            return false;
        }
        context.getContentResolver().update(
                Uri.withAppendedPath(ComicCollectionProvider.TITLES_CONTENT_URI, Integer.toString(comicId)),
                values(context, comicId, title, pubId, coverThumb), null, null);
        return true;
    }

   /**
    * @return a cursor with all the titles in the DB, with their publisher's name and logo
    */
    public static Cursor getAllTitles(final Context context) {
        return context.getContentResolver().query(ComicCollectionProvider.TITLES_CONTENT_URI,
                null, null, null, null);
    }

   /**
    * @return a cursor with the titles of one publisher
    */
    public static Cursor getTitlesForPublisher(final Context context, int pubId) {
        return context.getContentResolver().query(ComicCollectionProvider.TITLES_CONTENT_URI,
                null, "comic_pub_id = ?", new String[]{Integer.toString(pubId)}, null);
    }

   /**
    * Converts a cursor from getAllTitles or getTitlesForPublisher to a title
    */
    public static Title convertToTitle(Context context, final Cursor c) {
        Title title = new Title();
        title.id = c.getInt(ComicCollectionProvider.COL_T_ID);
        title.name = c.getString(ComicCollectionProvider.COL_T_NAME);
        title.coverThumb = c.getString(ComicCollectionProvider.COL_T_COVER_THUMB);
        title.numberOfIssues = c.getInt(ComicCollectionProvider.COL_T_NUMISSUES);
        title.publisher = c.getString(c.getColumnIndex("pub_name"));
        return title;
    }

    // Counted without the publisher join, because the publisher row of a new title is written after it.
    private static boolean exists(final Context context, int comicId) {
        Cursor c = context.getContentResolver().query(ComicCollectionProvider.TITLES_CONTENT_URI,
                new String[]{"COUNT(*) as count"}, "title._id = ?", new String[]{Integer.toString(comicId)}, null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count != 0;
    }

    private static ContentValues values(final Context context, int comicId, String title, int pubId, String coverThumb) {
        ContentResolver cResolver = context.getContentResolver();
        ContentValues initialValues = new ContentValues();
        initialValues.put(ComicCollectionProvider.KEY_T_NAME, title);
        // the sort and index form: a leading "The " and then "A " are dropped, as the list's section index does
        initialValues.put(ComicCollectionProvider.KEY_T_SHORTNAME, title.replaceFirst("(?i)^the ", "").replaceFirst("(?i)^a ", ""));
        initialValues.put(ComicCollectionProvider.KEY_T_PUBLISHER_ID, pubId);
        initialValues.put(ComicCollectionProvider.KEY_T_COVER_THUMB, coverThumb);
        Cursor numIssues = cResolver.query(ComicCollectionProvider.COLLECTION_CONTENT_URI,
                new String[]{"COUNT(*) as count"}, "comic_id = ?", new String[]{Integer.toString(comicId)}, null);
        numIssues.moveToFirst();
        initialValues.put(ComicCollectionProvider.KEY_T_NUMISSUES, numIssues.getInt(0));
        numIssues.close();
        return initialValues;
    }
}
