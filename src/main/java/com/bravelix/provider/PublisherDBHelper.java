/*
 * Static helpers that keep one row per publisher in ComicCollectionProvider's publishers table and
 * query it. Insert and update share a pattern: look up the row by "publisher._id" and branch on
 * the count. Both recompute pub_numOfTitles and pub_numOfIssues from the titles table, so these
 * totals reflect the titles stored for that publisher at the time of the write. The creatorOwned
 * and independent flags become the pub_type string that the filtered queries and
 * convertToPublisher read back.
 */
package com.bravelix.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bravelix.model.comic.Publisher;

public class PublisherDBHelper {
    
   /**
    * Insert a publisher in the DB
    * 
    * @param context
    * @param pub
    * @param orUpdate : whether or not we should try updating the row if it already exists
    * @return true if successful
    */
    public static boolean insertPublisher(final Context context, final Publisher pub, boolean orUpdate) {
        
        // The result is false only when the row exists and orUpdate is false.
        boolean wasInserted = false;
        ContentResolver cResolver = context.getContentResolver(); 
        String query = "publisher._id = " + pub.id;
        Cursor getPub = cResolver.query(ComicCollectionProvider.PUBLISHERS_CONTENT_URI, null, query, null, null);
        int numEntries = getPub.getCount();
        getPub.close();
        // The existence count is read and its cursor closed before any further query or write.
        if(numEntries == 0) {
            ContentValues initialValues = new ContentValues();
            initialValues.put("_id", pub.id);
            initialValues.put("pub_name", pub.name);
            initialValues.put("pub_logo", pub.logo);
            
            // creatorOwned takes priority, so a publisher with both flags set is stored as
            // "creator_owned". These three strings must match the literals used in the
            // get*Publishers filters and in convertToPublisher.
            if(pub.creatorOwned) {
                initialValues.put("pub_type", "creator_owned");
            } else if(pub.independent) {
                initialValues.put("pub_type", "independent");
            } else {
                initialValues.put("pub_type", "normal");
            }
            
            // Counts the titles rows that carry this publisher's id; the aggregate always returns
            // one row, so moveToFirst succeeds even for zero.
            Cursor numTitles = cResolver.query(ComicCollectionProvider.TITLES_CONTENT_URI, 
                    new String[]{"COUNT(*) as count"},
                    "comic_pub_id = " + pub.id,
                    null, null);
            numTitles.moveToFirst();
            initialValues.put("pub_numOfTitles", numTitles.getInt(numTitles.getColumnIndex("count")));
            numTitles.close();
            
            // Sums comic_numOfIssues over the same titles rows. With no matching titles, SUM
            // yields NULL, which getInt reads back as 0.
            Cursor numIssues = cResolver.query(ComicCollectionProvider.TITLES_CONTENT_URI, 
                    new String[]{"SUM(comic_numOfIssues) as sum"},
                    "comic_pub_id = " + pub.id,
                    null, null);
            numIssues.moveToFirst();
            initialValues.put("pub_numOfIssues", numIssues.getInt(numIssues.getColumnIndex("sum")));
            numIssues.close();
            
            cResolver.insert(ComicCollectionProvider.PUBLISHERS_CONTENT_URI, initialValues);
            wasInserted = true;
        } else if(orUpdate) {
            // Delegates to updatePublisher, which queries again and recomputes both totals.
            wasInserted = updatePublisher(context, pub);
        }
        
        return wasInserted;
        
    }
    
    
    /**
     * updates a publisher in the DB
     * 
     * @param context
     * @param pub
     * @return true if successful
     */
    public static boolean updatePublisher(final Context context, final Publisher pub) {
        
        boolean wasUpdated = false;
        ContentResolver cResolver = context.getContentResolver(); 
        String query = "publisher._id = " + pub.id;
        Cursor getPub = cResolver.query(ComicCollectionProvider.PUBLISHERS_CONTENT_URI, null, query, null, null);
        int numEntries = getPub.getCount();
        getPub.close();
        if(numEntries != 0) {
            ContentValues initialValues = new ContentValues();
            // _id is written again with the same value, and the row is still addressed by the id
            // appended to the URI.
            initialValues.put("_id", pub.id);
            initialValues.put("pub_name", pub.name);
            initialValues.put("pub_logo", pub.logo);
            
            if(pub.creatorOwned) {
                initialValues.put("pub_type", "creator_owned");
            } else if(pub.independent) {
                initialValues.put("pub_type", "independent");
            } else {
                initialValues.put("pub_type", "normal");
            }
            
            Cursor numTitles = cResolver.query(ComicCollectionProvider.TITLES_CONTENT_URI, 
                    new String[]{"COUNT(*) as count"},
                    "comic_pub_id = " + pub.id,
                    null, null);
            numTitles.moveToFirst();
            initialValues.put("pub_numOfTitles", numTitles.getInt(numTitles.getColumnIndex("count")));
            numTitles.close();
            
            Cursor numIssues = cResolver.query(ComicCollectionProvider.TITLES_CONTENT_URI, 
                    new String[]{"SUM(comic_numOfIssues) as sum"},
                    "comic_pub_id = " + pub.id,
                    null, null);
            numIssues.moveToFirst();
            initialValues.put("pub_numOfIssues", numIssues.getInt(numIssues.getColumnIndex("sum")));
            numIssues.close();
            
            // The update is aimed at the single publisher row through the path segment, with no
            // selection.
            cResolver.update(
                    Uri.withAppendedPath(ComicCollectionProvider.PUBLISHERS_CONTENT_URI, Integer.toString(pub.id)), 
                    initialValues, null, null);
            wasUpdated = true;
        } 
        
        return wasUpdated;
        
    }
    
   /**
    * @param context
    * @return a cursor with all the publishers in the DB
    */
    public static Cursor getAllPublishers(final Context context){
        // Every publisher, sorted by name, with no filter on pub_type.
        ContentResolver cResolver = context.getContentResolver(); 
        Cursor c = cResolver.query(ComicCollectionProvider.PUBLISHERS_CONTENT_URI,
                null, null, null, "pub_name");
        return c;
    }
    
   /**
    * @param context
    * @return a cursor with all the indiee publishers
    */
    public static Cursor getIndiePublishers(final Context context){
        ContentResolver cResolver = context.getContentResolver(); 
        // Matches the "independent" value written when independent is set and creatorOwned is not.
        Cursor c = cResolver.query(ComicCollectionProvider.PUBLISHERS_CONTENT_URI,
                null, "pub_type = 'independent'", null, "pub_name");
        return c;
    }
    
   /**
    * @param context
    * @return a cursor with the normal publishers in the DB
    */
    public static Cursor getNormalPublishers(final Context context){
        ContentResolver cResolver = context.getContentResolver(); 
        Cursor c = cResolver.query(ComicCollectionProvider.PUBLISHERS_CONTENT_URI,
                null, "pub_type = 'normal'", null, "pub_name");
        return c;
    }
    
   /**
    * @param context
    * @return a cursor with all the creator owned publishers in the DB
    */
    public static Cursor getCreatorOwnedPublishers(final Context context){
        ContentResolver cResolver = context.getContentResolver(); 
        Cursor c = cResolver.query(ComicCollectionProvider.PUBLISHERS_CONTENT_URI,
                null, "pub_type = 'creator_owned'", null, "pub_name");
        return c;
    }
    
   /**
    * Converts a cursor to a publisher 
    * 
    * @param context
    * @param c the cursor
    * @return the publisher
    */
    public static Publisher convertToPublisher(Context context, final Cursor c) {
        // The cursor must be positioned on a publishers row in COL_P_* index order. pub_type must
        // be non-null because equals is called on it. A "normal" type sets neither flag.
        Publisher publisher = new Publisher();
        publisher.id = c.getInt(ComicCollectionProvider.COL_P_ID);
        publisher.name = c.getString(ComicCollectionProvider.COL_P_NAME);
        publisher.logo = c.getString(ComicCollectionProvider.COL_P_LOGO);
        
        publisher.numComics = c.getInt(ComicCollectionProvider.COL_P_NUMTITLES);
        publisher.numIssues = c.getInt(ComicCollectionProvider.COL_P_NUMISSUES);
        
        String type = c.getString(ComicCollectionProvider.COL_P_TYPE);
        if(type.equals("independent")) {
            publisher.independent = true;
        } else if(type.equals("creator_owned")) {
            publisher.creatorOwned = true;
        }
        return publisher;  
    }
    
}
