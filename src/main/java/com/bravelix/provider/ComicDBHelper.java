/*
 * Static helpers that read and write the comic collection through the ContentResolver, using
 * ComicCollectionProvider's collection URI, and that keep the titles and publishers tables in step
 * through TitleDBHelper and PublisherDBHelper. Each write first queries for the row by
 * "collection._id" and branches on the row count. insert adds a row only when it is absent and can
 * fall back to update. update, updateLastRead and updateOfflinePath act only when the row is
 * present. Queries that return a Cursor leave it open for the caller to close, and convertToIV
 * turns a positioned row into an IssueVariation. Cover and release dates are stored as GMT
 * strings, while last_read is stored as epoch milliseconds.
 */
package com.bravelix.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bravelix.model.comic.IssueVariation;
import com.bravelix.model.comic.Publisher;

import java.util.Date;

public class ComicDBHelper {
    
    /**
     * Insert an issue variation in the database
     * 
     * @param context : the context
     * @param iv : the issue variation to insert
     * @param orUpdate : whether or not we should try updating the row if it already exists
     * @return true if the row was inserted or updated
     */
    public static boolean insert(final Context context, final IssueVariation iv, boolean orUpdate){
        boolean wasInserted = false;
        
        ContentResolver cResolver = context.getContentResolver(); 
        // The id is concatenated into the selection and the column is table-qualified, because
        // rows from this URI also carry publisher and title columns (convertToIV reads pub_name
        // and comic_title from them).
        String query = "collection._id = " + iv.id;
        Cursor getIv = cResolver.query(ComicCollectionProvider.COLLECTION_CONTENT_URI, null, query, null, null);
        // The count is taken and the cursor closed before any write, so no cursor stays open
        // during the insert or the delegated update.
        int countEntries = getIv.getCount();
        getIv.close();
        if(countEntries == 0) {
            ContentValues initialValues = new ContentValues();
            initialValues.put("_id", iv.id);
            initialValues.put("issue_number", iv.issueNumber);
            initialValues.put("issue_id", iv.issueId);
            initialValues.put("comic_id", iv.comicId);
            initialValues.put("cover_description", iv.coverDescription);
            initialValues.put("numPages", iv.numPages);
            initialValues.put("blurb", iv.blurb);
            initialValues.put("sequence", iv.sequence);
            // A new row always starts at bookmark 0 whatever iv.bookmark holds; only update and
            // updateLastRead write the bookmark.
            initialValues.put("bookmark_reader", 0);
            // Null dates are left out of the values rather than stored, so the column keeps
            // whatever the table gives an unset value.
            if(iv.coverDate != null)
                initialValues.put("cover_date", iv.coverDate.toGMTString());
            if(iv.releaseDate != null)
                initialValues.put("release_date", iv.releaseDate.toGMTString());
            // A missing lastRead becomes the current time, so a freshly inserted issue sorts first
            // under getLastRead's "last_read DESC".
            if(iv.lastRead != null)
                initialValues.put("last_read", iv.lastRead.getTime());
            else
                initialValues.put("last_read", new Date().getTime());
            // comic_local_path is not written here; the offline copy is recorded separately
            // through updateOfflinePath.
            initialValues.put("cover_local_path_thumb", iv.coverThumb);
            initialValues.put("cover_local_path_small", iv.coverSmall);
            initialValues.put("cover_local_path_medium", iv.coverMedium);
            initialValues.put("cover_local_path_large", iv.coverLarge);
            initialValues.put("web_url", iv.webUrl);
            initialValues.put("web_short_url", iv.shortWebUrl);
            initialValues.put("overall_rating", iv.overallRating);
            cResolver.insert(ComicCollectionProvider.COLLECTION_CONTENT_URI, initialValues);
            // The collection row is written first, then the title, then the publisher.
            // PublisherDBHelper counts titles rows with the publisher's id to fill pub_numOfTitles
            // and pub_numOfIssues, so writing the title first lets those totals include it.
            // iv.publisher must be non-null on this path.
            wasInserted = true;
            
            //update the titles table 
            TitleDBHelper.insertTitle(context, iv.comicId, iv.title, iv.publisher.id, iv.coverThumb, orUpdate);
            
            //update the publishers table 
            PublisherDBHelper.insertPublisher(context, iv.publisher, orUpdate);
            
        } else if(orUpdate) {
            // update repeats the existence query, so on this path the row is looked up twice
            // before it is written.
            wasInserted = update(context, iv);
        }
        
        // The result is false only when the row already existed and orUpdate was false.
        return wasInserted;
        
    }
    
    
    /**
     * Update an issue variation in the database
     * 
     * @param context : the context
     * @param iv : the comic to update
     * @return true if the row existed and was updated
     */
    public static boolean update(final Context context, final IssueVariation iv){
        boolean wasUpdated = false;
        
        ContentResolver cResolver = context.getContentResolver(); 
        // The lookup matches the one in insert; when no row has this id, nothing is written to any
        // of the three tables.
        String query = "collection._id = " + iv.id;
        Cursor getIv = cResolver.query(ComicCollectionProvider.COLLECTION_CONTENT_URI, null, query, null, null);
        int countEntries = getIv.getCount();
        getIv.close();
        if(countEntries != 0) {
            ContentValues initialValues = new ContentValues();
            // Unlike insert, _id is not put here, because the row is addressed by the id appended
            // to the URI; the bookmark is taken from iv.bookmark instead of being reset.
            initialValues.put("issue_number", iv.issueNumber);
            initialValues.put("issue_id", iv.issueId);
            initialValues.put("comic_id", iv.comicId);
            initialValues.put("cover_description", iv.coverDescription);
            initialValues.put("numPages", iv.numPages);
            initialValues.put("blurb", iv.blurb);
            initialValues.put("sequence", iv.sequence);
            initialValues.put("web_url", iv.webUrl);
            initialValues.put("web_short_url", iv.shortWebUrl);
            initialValues.put("bookmark_reader", iv.bookmark);
            if(iv.coverDate != null)
                initialValues.put("cover_date", iv.coverDate.toGMTString());
            if(iv.releaseDate != null)
                initialValues.put("release_date", iv.releaseDate.toGMTString());
            // As in insert, a null lastRead becomes "now", so updating an entry without a read
            // date moves it to the front of getLastRead.
            if(iv.lastRead != null)
                initialValues.put("last_read", iv.lastRead.getTime());
            else
                initialValues.put("last_read", new Date().getTime());
            initialValues.put("cover_local_path_thumb", iv.coverThumb);
            initialValues.put("cover_local_path_small", iv.coverSmall);
            initialValues.put("cover_local_path_medium", iv.coverMedium);
            initialValues.put("cover_local_path_large", iv.coverLarge);
            initialValues.put("overall_rating", iv.overallRating);
            // The target row is given by the path segment, for example id 42 gives
            // COLLECTION_CONTENT_URI + "/42", with no selection string.
            cResolver.update(Uri.withAppendedPath(ComicCollectionProvider.COLLECTION_CONTENT_URI, Integer.toString(iv.id)),
                    initialValues, null, null);
            // The publisher part goes through PublisherDBHelper.updatePublisher, which writes
            // nothing when the publisher row is absent, so update never creates a missing
            // publisher.
            wasUpdated = true;
            
            //update the titles table 
            TitleDBHelper.updateTitle(context, iv.comicId, iv.title, iv.publisher.id, iv.coverThumb);
            
            //update the publishers table 
            PublisherDBHelper.updatePublisher(context, iv.publisher);
            
        }
        
        return wasUpdated;
        
    }
    
    
    /**
     * Sets only last_read and bookmark_reader on an existing row and returns false when ivId is
     * absent. lastRead must be non-null because getTime is called on it. The titles and publishers
     * tables are not touched.
     */
    public static boolean updateLastRead(final Context context, final int ivId, final int bookmark, final Date lastRead){
        boolean wasUpdated = false;
        
        ContentResolver cResolver = context.getContentResolver(); 
        String query = "collection._id = " + ivId;
        Cursor getIv = cResolver.query(ComicCollectionProvider.COLLECTION_CONTENT_URI, null, query, null, null);
        // The cursor stays open across the update and is closed in both branches.
        if(getIv.getCount() != 0) {
            ContentValues initialValues = new ContentValues();
            initialValues.put("last_read", lastRead.getTime());
            initialValues.put("bookmark_reader", bookmark);
            cResolver.update(Uri.withAppendedPath(ComicCollectionProvider.COLLECTION_CONTENT_URI, Integer.toString(ivId)),
                    initialValues, null, null);
            getIv.close();
            wasUpdated = true;
        } else {
            getIv.close();
        }
        
        return wasUpdated;
        
    }
    
    /**
     * Get how many issue variations are in the collection
     * 
     * @param context
     * @return the size
     */
    public static int getNumberOfComics(final Context context) {
        ContentResolver cResolver = context.getContentResolver(); 
        Cursor c = cResolver.query(ComicCollectionProvider.COLLECTION_CONTENT_URI, 
                null, null, null, null);
        
        // The count comes from fetching every collection row with the full projection and reading
        // getCount.
        int result = c.getCount();
        
        c.close();
        
        return result;
    }
    
    /**
     * @param context
     * @return a cursor with all the issue variations
     */
    public static Cursor getAllIssueVariations(final Context context){
        ContentResolver cResolver = context.getContentResolver(); 
        // Ordering by title and then by sequence groups each series together, in reading order.
        Cursor c = cResolver.query(ComicCollectionProvider.COLLECTION_CONTENT_URI, 
                null, null, null, "comic_title , sequence");
        return c;
    }
    
   /**
    * 
    * @param context
    * @param qty the amount of issue varaitions desired
    * @param sort how to order them
    * @return a cursor with qty number of issue variations, sorted by 'sort'
    */
   public static Cursor getIssueVariations(final Context context, int qty, String sort){
       ContentResolver cResolver = context.getContentResolver(); 
       // The limit is appended to the sort string and passed as the order argument. For example,
       // sort "last_read DESC" with qty 5 gives "last_read DESC LIMIT 5".
       Cursor c = cResolver.query(ComicCollectionProvider.COLLECTION_CONTENT_URI, 
               null, null, null, sort + " LIMIT " + qty);
       return c;
   }
    
    /**
     * @param context
     * @param qty the amount of comics desired
     * @return a cursor with qty number of comics in the library, ordered by the last time the user interacted with it
     */
    public static Cursor getLastRead(final Context context, int qty) {
        // Most recently read or touched first; insert, update and updateOfflinePath all set
        // last_read.
        return getIssueVariations(context, qty, "last_read DESC");
    }
    
    /**
     * Checks if a comic is in the library
     * 
     * @param context
     * @param ivId the IVId of the comic
     * @return true is the comic in the library
     */
    public static boolean own(final Context context, final int ivId){
        ContentResolver cResolver = context.getContentResolver(); 
        // A COUNT(*) projection without grouping yields exactly one row even when nothing matches,
        // so moveToFirst always finds a row and count is 0 for an unowned id.
        String getOwnedInformation[] = {"COUNT(*) as count"};
        String getOwned = "collection._id = " + ivId;
        Cursor c = cResolver.query(ComicCollectionProvider.COLLECTION_CONTENT_URI, 
                getOwnedInformation, getOwned, null, null);
        c.moveToFirst();

        int count = c.getInt(c.getColumnIndex("count"));
        
        c.close();
        return count!=0;
    }
    
    /**
     * get a comma separated list of ids of all the comics owned
     * 
     * @param context
     * @return a comma separated list of ids of all the comics owned
     */
    public static String getOwnIds(final Context context) {
        ContentResolver cResolver = context.getContentResolver();
        String getOwnedInformation[] = {"_id"};
        Cursor c = cResolver.query(ComicCollectionProvider.COLLECTION_CONTENT_URI, 
                getOwnedInformation, null, null, null);
        // Every id is followed by a comma, so ids 3 and 7 give "3,7," and an empty collection
        // gives "". SyncLibraryCommand hands this string to JsonParserUtil.parseIssueVariation.
        String ivIds = "";
        while(c.moveToNext()){
            int id = c.getInt(c.getColumnIndex("_id"));
            ivIds+= id + ",";
        }
        c.close();
        return ivIds;
    }
    
    /**
     * A next issue is a row of the same comic whose sequence is one higher or, when issueNo parses
     * as an integer, whose issue_number is one higher. For example, comicId 12, sequence 4 and
     * issueNo "7" give "comic_id = 12 AND (sequence = 5 OR issue_number = 8)". An issueNo of "7a"
     * or null throws NumberFormatException and leaves only the sequence test.
     */
    public static boolean hasNextInSeries(final Context context, final int comicId, final int sequence, final String issueNo) {        
        ContentResolver cResolver = context.getContentResolver(); 
        String getOwnedInformation[] = {"COUNT(*) as count"};
        String getOwned;
        try {
            getOwned = "comic_id = " + comicId + " AND (sequence = " + (sequence+1) + " OR issue_number = "
                + (Integer.parseInt(issueNo)+1) + ")";
        } catch(NumberFormatException e) {
            getOwned = "comic_id = " + comicId + " AND (sequence = " + (sequence+1) + ")";
        }
        Cursor c = cResolver.query(ComicCollectionProvider.COLLECTION_CONTENT_URI, 
                getOwnedInformation, getOwned, null, null);
        c.moveToFirst();

        int count = c.getInt(c.getColumnIndex("count"));
        
        c.close();
        return count!=0;
    }
    
    
    /**
     * Uses the same next-issue filter as hasNextInSeries but returns that row's _id. When nothing
     * matches, moveToFirst fails, the read throws, and the catch yields -1. When several rows
     * match, the first one in unspecified order is returned.
     */
    public static int getNextInSeriesIvId(final Context context, final int comicId, final int sequence, final String issueNo) {        
        ContentResolver cResolver = context.getContentResolver(); 
        String getOwnedInformation[] = {"_id"};
        String getOwned;
        try {
            getOwned = "comic_id = " + comicId + " AND (sequence = " + (sequence+1) + " OR issue_number = "
                + (Integer.parseInt(issueNo)+1) + ")";
        } catch(NumberFormatException e) {
            getOwned = "comic_id = " + comicId + " AND (sequence = " + (sequence+1) + ")";
        }
        Cursor c = cResolver.query(ComicCollectionProvider.COLLECTION_CONTENT_URI, 
                getOwnedInformation, getOwned, null, null);
        c.moveToFirst();

        int next = -1;
        try {
            next = c.getInt(c.getColumnIndex("_id"));
        } catch(Exception e) {
            next = -1;
        }
        
        c.close();
        return next;
    }
    
    /**
     * get the comics in the library that belong to a publisher
     * 
     * @param context
     * @param pubId the id of the publisher
     * @return a cursor with the comics
     */
    public static Cursor getComicsForPublisher(final Context context, final int pubId){
        ContentResolver cResolver = context.getContentResolver(); 
        // Rows are matched on the publisher id column that convertToIV reads back into
        // iv.publisher.id.
        Cursor c = cResolver.query(ComicCollectionProvider.COLLECTION_CONTENT_URI, 
                null, "comic_pub_id="+pubId, null, 
                "comic_title , sequence");
        return c;
    }
    
    /**
     * Returns the collection rows whose comic_id equals titleId, ordered like the other list
     * queries.
     */
    public static Cursor getComicsForTitle(final Context context, final int titleId){
        ContentResolver cResolver = context.getContentResolver(); 
        Cursor c = cResolver.query(ComicCollectionProvider.COLLECTION_CONTENT_URI,
                null, "comic_id="+titleId, null, 
                "comic_title , sequence");
        return c;
    }
    
    /**
     * Returns only rows that have a recorded local path, most recent first; updateOfflinePath sets
     * both that path and last_read.
     */
    public static Cursor getDownloadedComics(final Context context){
        ContentResolver cResolver = context.getContentResolver(); 
        Cursor c = cResolver.query(ComicCollectionProvider.COLLECTION_CONTENT_URI,
                null, "comic_local_path IS NOT NULL", null, 
                "last_read DESC");
        return c;
    }
    
    /**
     * Returns null when no row has this id; otherwise the first row goes through convertToIV
     * before the cursor is closed.
     */
    public static IssueVariation getIssueVariation(final Context context, final int ivId) {
        ContentResolver cResolver = context.getContentResolver(); 
        String query = "collection._id = " + ivId;
        
        Cursor c = cResolver.query(ComicCollectionProvider.COLLECTION_CONTENT_URI, 
                null, query, null, null);
        IssueVariation iv = null;
        if(c.getCount() == 0) {
            c.close();
        } else {
            c.moveToFirst();
            iv = ComicDBHelper.convertToIV(context, c);
            c.close();
        }
        
        return iv;
    }
    
    
    /**
     * Empties the collection, titles and publishers tables in that order. syncArray calls it so
     * that a list sync replaces the whole library.
     */
    public static void clear(Context context) {
        ContentResolver cResolver = context.getContentResolver();
        cResolver.delete(ComicCollectionProvider.COLLECTION_CONTENT_URI, null, null);
        cResolver.delete(ComicCollectionProvider.TITLES_CONTENT_URI, null, null);
        cResolver.delete(ComicCollectionProvider.PUBLISHERS_CONTENT_URI, null, null);
    }
    
    
    /**
     * Records where an issue is stored offline and also sets last_read to now, so the issue moves
     * to the top of getLastRead and getDownloadedComics. It returns false and writes nothing when
     * ivId is absent.
     */
    public static boolean updateOfflinePath(final Context context, final int ivId, final String offlinePath){
        boolean wasUpdated = false;
        
        ContentResolver cResolver = context.getContentResolver(); 
        String query = "collection._id = " + ivId;
        Cursor getIv = cResolver.query(ComicCollectionProvider.COLLECTION_CONTENT_URI, null, query, null, null);
        if(getIv.getCount() != 0) {
            ContentValues initialValues = new ContentValues();
            initialValues.put("comic_local_path", offlinePath);
            initialValues.put("last_read", new Date().getTime());
            cResolver.update(Uri.withAppendedPath(ComicCollectionProvider.COLLECTION_CONTENT_URI, Integer.toString(ivId)),
                    initialValues, null, null);
            getIv.close();
            wasUpdated = true;
        } else {
            getIv.close();
        }
        return wasUpdated;
    }
    
    
    
    /**
     * Converts a cursor to an IssueVariation
     * 
     * @param c the cursor
     * @return the issue variation
     */
    public static IssueVariation convertToIV(Context context, final Cursor c) {
           // The cursor must already be on a row, and its columns must follow the provider's
           // COL_C_* index order, because most fields are read by fixed index; publisher and title
           // columns are read by name.
           IssueVariation iv = new IssueVariation();
           iv.id = c.getInt(ComicCollectionProvider.COL_C_ID);
           iv.issueNumber = c.getString(ComicCollectionProvider.COL_C_ISSUE_NO);
           iv.issueId = c.getInt(ComicCollectionProvider.COL_C_ISSUE_ID);
           iv.comicId = c.getInt(ComicCollectionProvider.COL_C_COMIC_ID);
           iv.coverDescription = c.getString(ComicCollectionProvider.COL_C_COVER_DESC);
           iv.numPages = c.getInt(ComicCollectionProvider.COL_C_NUM_PAGES);
           iv.blurb = c.getString(ComicCollectionProvider.COL_C_BLURB);
           iv.coverThumb = c.getString(ComicCollectionProvider.COL_C_COVER_THUMB);
           iv.coverSmall = c.getString(ComicCollectionProvider.COL_C_COVER_SMALL);
           iv.coverMedium = c.getString(ComicCollectionProvider.COL_C_COVER_MEDIUM);
           iv.coverLarge = c.getString(ComicCollectionProvider.COL_C_COVER_LARGE);
           iv.offlinePath = c.getString(ComicCollectionProvider.COL_C_PATH);
           iv.bookmark = c.getInt(ComicCollectionProvider.COL_C_BOOKMARK_PAGE);
           iv.sequence = c.getInt(ComicCollectionProvider.COL_C_SEQUENCE);
           iv.webUrl = c.getString(ComicCollectionProvider.COL_C_WEB_URL);
           iv.shortWebUrl = c.getString(ComicCollectionProvider.COL_C_SHORT_WEB_URL);
           iv.overallRating = c.getFloat(ComicCollectionProvider.COL_C_OVERALL_RATING);
            // Cover and release dates are parsed from the GMT strings that insert and update
            // store. last_read is tested for null through getString but read with getLong, since
            // it holds milliseconds.
            if(c.getString(ComicCollectionProvider.COL_C_COVER_DATE) != null)
                iv.coverDate = new Date(c.getString(ComicCollectionProvider.COL_C_COVER_DATE));
            if(c.getString(ComicCollectionProvider.COL_C_RELEASE_DATE) != null)
                iv.releaseDate = new Date(c.getString(ComicCollectionProvider.COL_C_RELEASE_DATE));
            if(c.getString(ComicCollectionProvider.COL_C_LAST_READ) != null)
                iv.lastRead = new Date(c.getLong(ComicCollectionProvider.COL_C_LAST_READ));
            // The publisher gets only its id, name and logo here; its type flags and counts are
            // not read from this cursor.
            iv.publisher = new Publisher();
            iv.publisher.id = c.getInt(c.getColumnIndex("comic_pub_id"));
            iv.publisher.name = c.getString(c.getColumnIndex("pub_name"));
            iv.publisher.logo = c.getString(c.getColumnIndex("pub_logo"));
            iv.title = c.getString(c.getColumnIndex("comic_title"));
            
            return iv;
        
    }
    
    
}
