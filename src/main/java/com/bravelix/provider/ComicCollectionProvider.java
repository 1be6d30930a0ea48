/*
 * Exposes a local SQLite database of comics, titles and publishers through Android's content
 * provider interface, and serves search suggestions from the same tables. A static UriMatcher
 * turns each incoming URI into an integer code, and getType, insert, delete, update and query all
 * switch on that code to pick a table. For row URIs they add an _id condition taken from the
 * second path segment. The nested helper creates the three tables on first open and rebuilds them
 * when the version changes, while onCreate opens the one writable database that every other method
 * shares. Deletes and updates notify the resolver on the request URI and successful inserts on the
 * new row URI, while query registers its cursor on the request URI so observers refresh.
 */
package com.bravelix.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * Content Provider for the comic collection. Maps to the Comic database SQLLite DB.
 * It uses uri patterns: 
 * <li/> i.e. "content://com.bravelix.provider.Bravelix.Collection/comics" as a listing for all comics or
 * <li/> i.e. "content://com.bravelix.provider.Bravelix.Collection/publishers" as a listing for all publishers or
 * <li/> i.e. "content://com.bravelix.provider.Bravelix.Collection/titles" as a listing for all titles or
 * <li/> i.e. "content://com.bravelix.provider.Bravelix.Collection/comics/#" where # is a specific comic id or
 * <li/> i.e. "content://com.bravelix.provider.Bravelix.Collection/publishers/#" where # is a specific publisher id or
 * <li/> i.e. "content://com.bravelix.provider.Bravelix.Collection/titles/#" where # is a specific title id or
 * <li/> i.e. "content://com.bravelix.provider.Bravelix.Collection/search_suggest_query" where the query string will be searched
 * <li/> i.e. "content://com.bravelix.provider.Bravelix.Collection/search_suggest_shortcut" for refreshing shortcuts
 */
public class ComicCollectionProvider extends ContentProvider {
  
  // Logging Stuff
  private static final String TAG = "ComicCollectionProvider";
  
  /**
   * String forms of the three listing URIs, parsed once into the public Uri constants below.
   */
  private static final String COLLECTION_URI_STR = "content://com.bravelix.provider.Bravelix.Collection/comics";
  private static final String PUBLISHERS_URI_STR = "content://com.bravelix.provider.Bravelix.Collection/publishers";
  private static final String TITLES_URI_STR = "content://com.bravelix.provider.Bravelix.Collection/titles";
  
  /**
   * Clients pass these constants to the resolver, and insert appends the new row id to them, so a
   * comic stored as row 12 comes back as the comics URI followed by /12.
   */
  public static final Uri COLLECTION_CONTENT_URI = Uri.parse(COLLECTION_URI_STR);
  public static final Uri PUBLISHERS_CONTENT_URI = Uri.parse(PUBLISHERS_URI_STR);
  public static final Uri TITLES_CONTENT_URI = Uri.parse(TITLES_URI_STR);
  
  /**
   * The bare search path matches SEARCH with no second segment, so query searches for an empty
   * term and its LIKE patterns become '%%'.
   */
  public static final Uri SEARCH_URI = Uri.parse("content://com.bravelix.provider.Bravelix.Collection/search_suggest_query");
  
  /**
   * Match codes returned by uriMatcher; they only need to be distinct, and every entry point
   * switches on them. ALL and SINGLE_ROW address the comics (collection) table.
   */
  private static final int ALL = 1;
  private static final int SINGLE_ROW = 2;
  
  private static final int PUB_ALL = 5;
  private static final int PUB_SINGLE_ROW = 6;
  
  private static final int TITLE_ALL = 7;
  private static final int TITLE_SINGLE_ROW = 8;
  
  /**
   * SEARCH and SHORTCUT serve the Android search framework; delete and update reject them with
   * IllegalArgumentException and insert returns null for them.
   */
  private static final int SEARCH = 3;
  private static final int SHORTCUT = 4;
  
  /**
   * Shared by all instances and filled once in the static block; any URI not registered below
   * yields UriMatcher.NO_MATCH, which reaches the default branches.
   */
  private static final UriMatcher uriMatcher;
  static{
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    uriMatcher.addURI("com.bravelix.provider.Bravelix.Collection","comics",ALL);
    // "#" accepts only a numeric segment, so comics/abc does not match and the id that later
    // methods read from segment 1 is digits.
    uriMatcher.addURI("com.bravelix.provider.Bravelix.Collection","comics/#",SINGLE_ROW);
    
    uriMatcher.addURI("com.bravelix.provider.Bravelix.Collection", "publishers", PUB_ALL);
    uriMatcher.addURI("com.bravelix.provider.Bravelix.Collection", "publishers/#", PUB_SINGLE_ROW);
    uriMatcher.addURI("com.bravelix.provider.Bravelix.Collection", "titles", TITLE_ALL);
    uriMatcher.addURI("com.bravelix.provider.Bravelix.Collection", "titles/#", TITLE_SINGLE_ROW);
    
    /* Code added to enable searching on the Android Search Framework*/
    uriMatcher.addURI("com.bravelix.provider.Bravelix.Collection", "search_suggest_query", SEARCH);
    // "*" accepts any text, so the typed query arrives as the second path segment that query reads
    // as the search term.
    uriMatcher.addURI("com.bravelix.provider.Bravelix.Collection", "search_suggest_query/*", SEARCH);
    // Shortcut refresh URIs carry the shortcut id as the trailing segment, which query uses as a
    // collection _id.
    uriMatcher.addURI("com.bravelix.provider.Bravelix.Collection", "search_suggest_shortcut", SHORTCUT);
    uriMatcher.addURI("com.bravelix.provider.Bravelix.Collection", "search_suggest_shortcut/*", SHORTCUT);
  }
  
  /**
   * Translates the column names the search framework requests into aliased SQL expressions; query
   * installs it only for SEARCH and SHORTCUT. With a null projection, SQLiteQueryBuilder returns
   * every value in the map.
   */
  private static final HashMap<String, String> SEARCH_PROJECTION_MAP;
  static { 
      SEARCH_PROJECTION_MAP = new HashMap<String, String>(); 
      // Text 1 is the cover description and text 2 the publisher name, so suggestion rows need the
      // title and publisher joins that query turns on for search.
      SEARCH_PROJECTION_MAP.put(SearchManager.SUGGEST_COLUMN_TEXT_1, "collection.cover_description AS " +    SearchManager.SUGGEST_COLUMN_TEXT_1);
      SEARCH_PROJECTION_MAP.put(SearchManager.SUGGEST_COLUMN_TEXT_2, "publisher.pub_name AS "+ SearchManager.SUGGEST_COLUMN_TEXT_2);
    SEARCH_PROJECTION_MAP.put(SearchManager.SUGGEST_COLUMN_ICON_1, "collection.cover_local_path_thumb AS " +    SearchManager.SUGGEST_COLUMN_ICON_1);
    // Cursor adapters need an _id column; KEY_C_ID is a compile-time constant declared near the
    // end of the class, so the qualified reference here is legal in the static block.
    SEARCH_PROJECTION_MAP.put(ComicCollectionProvider.KEY_C_ID, "collection._id AS _id"); 
    // The intent data id and the shortcut id are both the collection _id. A chosen suggestion
    // therefore carries the row id, and a shortcut refresh sends the same id back in a SHORTCUT
    // URI.
    SEARCH_PROJECTION_MAP.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, "collection._id AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID); 
      SEARCH_PROJECTION_MAP.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID, "collection._id AS " + SearchManager.SUGGEST_COLUMN_SHORTCUT_ID); 
  }

  
  /**
   * Opened in onCreate and used directly by every CRUD method.
   */
  private SQLiteDatabase comicsDB;
  
  private static final String DB_NAME = "comics.db";
  /**
   * Table names are public so callers can qualify columns such as "title.comic_title"; query scans
   * for the "title." and "publisher." prefixes to decide which joins to add.
   */
  public static final String COMICS_TABLE = "collection";
  public static final String TITLES_TABLE = "title";
  public static final String PUBLISHERS_TABLE = "publisher"; 
  /**
   * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade on the
   * next open when this number is higher.
   */
  private static final int DB_VERSION = 8;

  /**
   * Creates the schema when the database file is new and rebuilds it on a version change; the
   * provider uses it only in onCreate to obtain the writable database.
   */
  private static class ComicDBHelper extends SQLiteOpenHelper{
    public ComicDBHelper(Context context, String name,SQLiteDatabase.CursorFactory factory, int version){
      super(context,name,factory,version);
    }
/**
 * comic_pub_id holds a publisher _id and is the key for the publisher join in query; the column
 * order matches the COL_T_* indexes.
 */
private static final String DB_TITLE_TABLE_ARGS = " " +
                                                  "(" +
                                                    "_id integer primary key," +
                                                    "comic_title text," +
                                                    "comic_short_title text," +
                                                    "comic_pub_id integer," +
                                                    "comic_cover_thumb text," +
                                                    "comic_numOfIssues integer" +
                                                  ");";
  
  /**
   * The CREATE statements are assembled from the column lists so that onUpgrade can reuse the same
   * lists with IF NOT EXISTS.
   */
  private static final String DB_CREATE_TITLES = "CREATE TABLE " + TITLES_TABLE + DB_TITLE_TABLE_ARGS;
  
  
  /**
   * Column order matches the COL_P_* indexes near the end of the class.
   */
  private static final String DB_PUBLISHER_TABLE_ARGS = " " +
                                                          "(" +
                                                            "_id integer primary key," +
                                                            "pub_name text," +
                                                            "pub_logo text," +
                                                            "pub_type text," +
                                                            "pub_numOfTitles integer," +
                                                            "pub_numOfIssues integer" +
                                                          ");";
  private static final String DB_CREATE_PUBLISHERS = "CREATE TABLE " + PUBLISHERS_TABLE + DB_PUBLISHER_TABLE_ARGS;
  
  /**
   * Column order fixes the COL_C_* indexes; the default comics projection puts "collection.*"
   * first, so those indexes still point to these columns in joined results.
   */
  private static final String DB_COMICS_TABLE_ARGS = " " +
                                                    "(" +
                                                      "_id integer primary key," +
                                                      "issue_number text," +
                                                      "issue_id integer," +
                                                      "comic_id integer," +
                                                      "cover_description text," +
                                                      "numPages integer," +
                                                      "blurb text," +
                                                      "cover_date text," +
                                                      "release_date text," +
                                                      "version integer," +
                                                      "cover_local_path_thumb text," +
                                                      "cover_local_path_small text," +
                                                      "cover_local_path_medium text," +
                                                      "cover_local_path_large text," +
                                                      "comic_local_path text," +
                                                      "last_read long," +
                                                      "bookmark_reader integer," +
                                                      "sequence integer," +
                                                      "web_url text," +
                                                      "web_short_url text," +
                                                      "overall_rating real," +
                                                      "foreign key(comic_id) references title(_id)" +
                                                    ");";
   
    private static final String DB_CREATE_COLLECTION = "CREATE TABLE " + COMICS_TABLE + DB_COMICS_TABLE_ARGS;
    @Override
    public void onCreate(SQLiteDatabase db){
      // Tables are created in reference order: publishers first, then titles that point to
      // publishers, then collection that points to titles.
      db.execSQL(DB_CREATE_PUBLISHERS);
      db.execSQL(DB_CREATE_TITLES);
      db.execSQL(DB_CREATE_COLLECTION);
    }
    
    
    @Override
    public void onUpgrade(SQLiteDatabase db,int oldVersion, int newVersion){
      /* Drops and recreates all tables, so existing data is lost on upgrade. */
      db.execSQL("DROP TABLE IF EXISTS "+COMICS_TABLE);
      db.execSQL("DROP TABLE IF EXISTS "+TITLES_TABLE);
      db.execSQL("DROP TABLE IF EXISTS "+PUBLISHERS_TABLE);
      
      // The tables were just dropped, so IF NOT EXISTS always creates them here, using the same
      // column lists as onCreate.
      db.execSQL("CREATE TABLE IF NOT EXISTS " + PUBLISHERS_TABLE + DB_PUBLISHER_TABLE_ARGS);
      db.execSQL("CREATE TABLE IF NOT EXISTS " + TITLES_TABLE + DB_TITLE_TABLE_ARGS);
      db.execSQL("CREATE TABLE IF NOT EXISTS " + COMICS_TABLE + DB_COMICS_TABLE_ARGS);
    }
    
  }

  /**
   * Opening the database here runs schema creation or upgrade at provider start-up, before any
   * request is served.
   */
  @Override
  public boolean onCreate(){
    Context context = getContext();
    ComicDBHelper dbHelper = new ComicDBHelper(context,DB_NAME,null,DB_VERSION);
    comicsDB = dbHelper.getWritableDatabase();

    // Reports success only when a database handle was obtained.
    return comicsDB == null ? false : true;
    
  }

  @Override
  public int delete(Uri uri, String where, String[] whereArgs){
    int count;
    switch(uriMatcher.match(uri)){
      case ALL:
        count = comicsDB.delete(COMICS_TABLE,where,whereArgs);
        break;
        
      case SINGLE_ROW:
        // Segment 0 is the table path and segment 1 the digits matched by "#". For comics/7 with
        // where "version=2", the clause becomes "_id=7 AND (version=2)", and the parentheses stop
        // an OR in the caller's where from widening the id condition.
        String rowID = uri.getPathSegments().get(1);
        count = comicsDB.delete(COMICS_TABLE, 
                      KEY_C_ID + "=" + rowID + (!TextUtils.isEmpty(where) ? " AND ("
                          + where + ")":""), whereArgs);
        break;
      
      case PUB_ALL:
        count = comicsDB.delete(PUBLISHERS_TABLE, where, whereArgs);
        break;
        
      case PUB_SINGLE_ROW:
        rowID = uri.getPathSegments().get(1);
        count = comicsDB.delete(PUBLISHERS_TABLE,
          KEY_P_ID + "=" + rowID + (!TextUtils.isEmpty(where) ? " AND ("
          + where + ")" : ""), whereArgs);
        break;

      case TITLE_ALL:
        count = comicsDB.delete(TITLES_TABLE, where, whereArgs);
        break;

      case TITLE_SINGLE_ROW:
        rowID = uri.getPathSegments().get(1);
          count = comicsDB.delete(TITLES_TABLE,
          KEY_T_ID + "=" + rowID + (!TextUtils.isEmpty(where) ? " AND ("
          + where + ")" : ""), whereArgs);
        break;
      
    
    // Search, shortcut and unmatched URIs throw before any delete or notification.
    default:
        throw new IllegalArgumentException("Unsupported URI: " + uri);
    }
    // Sent even when count is 0, on the URI exactly as passed in.
    getContext().getContentResolver().notifyChange(uri,null);
    return count;
        
  }

  @Override
  public String getType(Uri uri){
    String mimeType;
    // Each code returns one of the two vnd.bravelix types. The same dir or item type is used for
    // all three tables, so the type alone cannot tell comics, titles and publishers apart.
    switch(uriMatcher.match(uri)){
    
    // get all records
    case ALL:
    case PUB_ALL:
    case TITLE_ALL:
      mimeType = "vnd.bravelix.cursor.dir/vnd.bravelix.db.provider" +
          ".ComicCollectionProvider";
      break;
    
    // get a particular record
    case SINGLE_ROW:
    case PUB_SINGLE_ROW:
    case TITLE_SINGLE_ROW:
      mimeType = "vnd.bravelix.cursor.item/vnd.bravelix.db.provider" +
          ".ComicCollectionProvider";
      break;

    // Search requests report the suggestion MIME type defined by SearchManager.
    case SEARCH:
      mimeType = SearchManager.SUGGEST_MIME_TYPE;
      break;

    // return shortcut record...
    case SHORTCUT:
      mimeType = SearchManager.SHORTCUT_MIME_TYPE;
      break;

    default:
        throw new IllegalArgumentException("Unsupported URI: " + uri);

    }
    
    return mimeType;
    
  }
  
  
  
  @Override
  public Uri insert(Uri _uri, ContentValues _initialValues){
    // Stays null for any code other than the three listing codes, and when SQLiteDatabase.insert
    // fails and returns -1.
    Uri _uriReturned = null;
    switch (uriMatcher.match(_uri)){
      // Inserts are accepted only on listing URIs, never on row URIs or search URIs.
      case ALL:
        // The nullColumnHack lets an empty ContentValues still insert a row, with issue_number set
        // to NULL.
        long rowID = comicsDB.insert( COMICS_TABLE, KEY_C_ISSUE_NO, _initialValues); 
        if (rowID > 0) {
            _uriReturned = ContentUris.withAppendedId(COLLECTION_CONTENT_URI, rowID);
            getContext().getContentResolver().notifyChange(_uriReturned, null);
            }
        break;
      case PUB_ALL:
          // Publisher inserts use pub_name as the nullColumnHack and notify on the publishers URI
          // with the new id appended.
          rowID = comicsDB.insert( PUBLISHERS_TABLE, KEY_P_NAME, _initialValues); 
          if (rowID > 0) {
              _uriReturned = ContentUris.withAppendedId(PUBLISHERS_CONTENT_URI, rowID);
              getContext().getContentResolver().notifyChange(_uriReturned, null);
              }
          break;
      case TITLE_ALL:
          // Title inserts use comic_title as the nullColumnHack.
          rowID = comicsDB.insert( TITLES_TABLE, KEY_T_NAME, _initialValues); 
          if (rowID > 0) {
              _uriReturned = ContentUris.withAppendedId(TITLES_CONTENT_URI, rowID);
              getContext().getContentResolver().notifyChange(_uriReturned, null);
              }
          break;
      }
    
    return _uriReturned;
  }
  
  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder){
    SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
    // DISTINCT drops duplicate rows that the joins below can produce.
    sqlBuilder.setDistinct(true);
    String orderBy;
    
    // joinOnQuery adds the title join and joinOnQuery2 the publisher join. Publishers are reached
    // through title.comic_pub_id, so every case that sets the second flag also sets the first.
    boolean joinOnQuery = false;
    boolean joinOnQuery2 = false;

    int urimatch = uriMatcher.match(uri);

    // Publisher URIs read the single table, ordered by pub_name unless the caller gives an order.
    if ((urimatch == PUB_ALL) || (urimatch == PUB_SINGLE_ROW)) {
      sqlBuilder.setTables(PUBLISHERS_TABLE);
      if (TextUtils.isEmpty(sortOrder)) {
        orderBy = KEY_P_NAME;
      } else {
        orderBy = sortOrder;
      }
    } else if ((urimatch == TITLE_ALL) || (urimatch == TITLE_SINGLE_ROW)) {
      // Title URIs join publisher only when a requested column or the selection names a publisher
      // column.
      boolean joinOnPublishers = false;
      if (projection != null) {
        for (String col : projection) {
          if (col.contains("publisher.")) {
            joinOnPublishers = true;
          }
        }
        // The selection is examined only when a projection was given; with a null projection the
        // default list below turns the join on anyway.
        if (selection != null) {
          if (selection.contains("publisher.")) {
            joinOnPublishers = true;
          }
        }
      } else {
        // Default title columns: every title column plus the publisher logo and name.
        projection = new String[] { "title.*",
            "publisher.pub_logo", "publisher.pub_name" };
        joinOnPublishers = true;
      }

      String tablesSelection = TITLES_TABLE;
      if (joinOnPublishers) {
        tablesSelection = tablesSelection + " JOIN publisher ON title.comic_pub_id = publisher._id";
      }
      sqlBuilder.setTables(tablesSelection);
      if (TextUtils.isEmpty(sortOrder)) {
        // comic_short_title exists only in the title table, so this unqualified default order is
        // unambiguous even with the publisher join.
        orderBy = KEY_T_SHORTNAME;
      } else {
        orderBy = sortOrder;
      }
    } else {
      // Without a set of columns use all the important ones, except for search
      // requests, whose columns come from the search projection map.
      if (projection == null && urimatch != SEARCH && urimatch != SHORTCUT) {
        // For example, a null projection on comics/5 returns collection.*, publisher logo and
        // name, and title name and publisher id, with both joins turned on below.
        projection = new String[] { "collection.*",
            "publisher.pub_logo", "publisher.pub_name", "title.comic_title",
            "title.comic_pub_id" };
      }
      // If there is a set of columns, check if there is a join condition
      // else join on all tables.
      if (projection != null) {
        // A plain substring test, so any entry containing "title.", such as "title.comic_title AS
        // t", turns on the join.
        for (String col : projection) {
          if (col.contains("title.")) {
            joinOnQuery = true;
          }
          if (col.contains("publisher.")) {
            joinOnQuery = true;
            joinOnQuery2 = true;
          }
        }
        if (selection != null) {
          if (selection.contains("title.")) {
            joinOnQuery = true;
          }
          if (selection.contains("publisher.")) {
            joinOnQuery = true;
            joinOnQuery2 = true;
          }
        }
      } else {
        // The projection is null here only for SEARCH and SHORTCUT, whose map refers to
        // publisher.pub_name, so all three tables are joined.
        joinOnQuery = true;
        joinOnQuery2 = true;
      }

      // For projection {"collection._id", "title.comic_title"}, the tables become "collection JOIN
      // title ON collection.comic_id = title._id". As inner joins, these drop comics without a
      // matching title or publisher row.
      String tablesSelection = COMICS_TABLE;
      if (joinOnQuery) {
        tablesSelection = tablesSelection + " JOIN title ON collection.comic_id = title._id";
      }
      if (joinOnQuery2) {
        tablesSelection = tablesSelection + " JOIN publisher ON title.comic_pub_id = publisher._id";
      }
      sqlBuilder.setTables(tablesSelection);
      if (TextUtils.isEmpty(sortOrder)) {
        // release_date exists only in collection, so the unqualified default order stays
        // unambiguous after joins.
        orderBy = KEY_C_RELEASE_DATE;
      } else {
        orderBy = sortOrder;
      }
    }

    // appendWhere conditions are ANDed by SQLiteQueryBuilder with the caller's selection.
    switch (urimatch) {
      // The _id is qualified with the table name because every table has an _id column, and an
      // unqualified _id would be ambiguous once the other tables are joined.
      case SINGLE_ROW:
        // caveat for references fields
        sqlBuilder.appendWhere(COMICS_TABLE + "." + KEY_C_ID + "=" + uri.getPathSegments().get(1));
        break;

      case PUB_SINGLE_ROW:
        sqlBuilder.appendWhere(PUBLISHERS_TABLE + "." + KEY_P_ID + "=" + uri.getPathSegments().get(1));
        break;

      case TITLE_SINGLE_ROW:
        sqlBuilder.appendWhere(TITLES_TABLE + "." + KEY_T_ID + "=" + uri.getPathSegments().get(1));
        break;
    
      case SEARCH:
        // The second path segment is the typed query; the bare URI (an empty box) searches for "".
        // A segment containing "_id_" is read as a row lookup, for example "_id_42" becomes
        // _id='42'. That lookup keeps the release_date order.
        String term = uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : "";
        if (term.contains("_id_")) {
          // sqlEscapeString wraps the id in single quotes and doubles any quote inside it.
          sqlBuilder.appendWhere(COMICS_TABLE + "." + KEY_C_ID + "=" + DatabaseUtils.sqlEscapeString(term.replace("_id_", "")));
        }
        else {
          // the search term is escaped as a quoted literal, the % wildcards are part of it
          sqlBuilder.appendWhere(COMICS_TABLE + "." + KEY_C_COVER_DESC + " LIKE " + 
                       DatabaseUtils.sqlEscapeString("%" + term + "%") + " OR " + 
                       TITLES_TABLE + "." + KEY_T_SHORTNAME + " LIKE " + 
                       DatabaseUtils.sqlEscapeString("%" + term + "%") + " OR " + 
                       PUBLISHERS_TABLE + "." + KEY_P_NAME + " LIKE " + 
                       DatabaseUtils.sqlEscapeString("%" + term + "%"));
          // Text matches are ordered by sequence, which replaces any order the caller passed. A
          // term "bat" tests '%bat%' against cover description, short title and publisher name.
          orderBy = KEY_C_SEQUENCE;
        }
        
        // Rewrites requested search columns into the aliased expressions of the map.
        sqlBuilder.setProjectionMap(SEARCH_PROJECTION_MAP);
        break;
      case SHORTCUT:
        // The id comes from the trailing segment, which holds the value the suggestions returned
        // as SUGGEST_COLUMN_SHORTCUT_ID.
        sqlBuilder.appendWhere(COMICS_TABLE + "." + KEY_C_ID + " = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));
        sqlBuilder.setProjectionMap(SEARCH_PROJECTION_MAP);
        break;
      // Listing codes add no condition. An unmatched code was handled by the collection branch
      // above and runs as an unfiltered collection query.
      default:
        break;
    }

    // Apply the query to the underlying database.
    Cursor c = sqlBuilder.query(comicsDB, projection, selection, selectionArgs,
        null, null, orderBy);

    // Register the contexts ContentResolver to be notified if
    // the cursor result set changes.
    c.setNotificationUri(getContext().getContentResolver(),uri);
    
    // The caller owns the returned cursor and must close it.
    return c;
  }
  
  @Override
  public int update(Uri uri, ContentValues contentValues, String where, String[] whereArgs){
    int count;
    
    switch(uriMatcher.match(uri)){
      case ALL:
        count = comicsDB.update(COMICS_TABLE,contentValues,where,whereArgs);
        break;
        
      case SINGLE_ROW:
        // Builds the same id-plus-parenthesised-where clause as delete, so comics/7 with where
        // "version=2" updates only row 7 when its version is 2.
        String rowID = uri.getPathSegments().get(1);
        count = comicsDB.update(COMICS_TABLE,contentValues,
          KEY_C_ID + "=" + rowID + (!TextUtils.isEmpty(where) ? " AND (" + 
                      where + ')' : ""), whereArgs);
        break;
    
      case PUB_ALL:
        count = comicsDB.update(PUBLISHERS_TABLE,contentValues,where,whereArgs);
        break;
        
      case PUB_SINGLE_ROW:
        rowID = uri.getPathSegments().get(1);
        count = comicsDB.update(PUBLISHERS_TABLE,contentValues,
          KEY_P_ID + "=" + rowID + (!TextUtils.isEmpty(where) ? " AND (" + 
                      where + ')' : ""), whereArgs);
        break;
        
      case TITLE_ALL:
        count = comicsDB.update(TITLES_TABLE,contentValues,where,whereArgs);
        break;
        
      case TITLE_SINGLE_ROW:
        rowID = uri.getPathSegments().get(1);
        count = comicsDB.update(TITLES_TABLE,contentValues,
          KEY_T_ID + "=" + rowID + (!TextUtils.isEmpty(where) ? " AND (" + 
                      where + ')' : ""), whereArgs);
        break;
    
          
      // Unlike delete, the message reads "Unknown URI"; search and shortcut URIs also land here.
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
    // Notifies on the request URI even when no row changed.
    getContext().getContentResolver().notifyChange(uri,null);
    return count;
  }
  
  /**
   * Keys for the Publisher table  
   */
  public static final String KEY_P_ID = "_id";
  public static final String KEY_P_ID_ALIAS = "pub_id";
  /**
   * pub_name is the default publisher order, the publisher insert nullColumnHack, and one of the
   * search LIKE targets.
   */
  public static final String KEY_P_NAME = "pub_name";
  public static final String KEY_P_LOGO = "pub_logo";
  public static final String KEY_P_TYPE = "pub_type";
  public static final String KEY_P_NUMTITLES = "pub_numOfTitles";
  public static final String KEY_P_NUMISSUES = "pub_numOfIssues";
  
  /**
   * Indexes follow the publisher CREATE column order; for example, COL_P_NAME 1 is pub_name for an
   * unjoined or "publisher.*" projection.
   */
  public static final int COL_P_ID = 0;
  public static final int COL_P_NAME = 1;
  public static final int COL_P_LOGO = 2;
  public static final int COL_P_TYPE = 3;
  public static final int COL_P_NUMTITLES = 4;
  public static final int COL_P_NUMISSUES = 5;
  
  /**
   * Keys for the Title table  
   */
  public static final String KEY_T_ID = "_id";
  public static final String KEY_T_ID_ALIAS = "title_id";
  public static final String KEY_T_NAME = "comic_title";
  /**
   * comic_short_title is the default title order and a search LIKE target.
   */
  public static final String KEY_T_SHORTNAME = "comic_short_title";
  public static final String KEY_T_PUBLISHER_ID = "comic_pub_id";
  public static final String KEY_T_COVER_THUMB = "comic_cover_thumb";
  public static final String KEY_T_NUMISSUES = "comic_numOfIssues";

  /**
   * Indexes follow the title CREATE column order, so COL_T_PUBLISHER_ID 3 is comic_pub_id.
   */
  public static final int COL_T_ID = 0;
  public static final int COL_T_NAME = 1;
  public static final int COL_T_SHORTNAME = 2;
  public static final int COL_T_PUBLISHER_ID = 3;
  public static final int COL_T_COVER_THUMB = 4;
  public static final int COL_T_NUMISSUES = 5;
  
  /**
   * Keys for the Collection table 
   */
  public static final String KEY_C_ID="_id";
  public static final String KEY_C_ISSUE_NO="issue_number";
  public static final String KEY_C_ISSUE_ID="issue_id";
  public static final String KEY_C_COMIC_ID = "comic_id";

  public static final String KEY_C_COVER_DESC="cover_description";
  public static final String KEY_C_NUM_PAGES ="numPages";
  public static final String KEY_C_BLURB="blurb";
  public static final String KEY_C_COVER_DATE="cover_date";
  /**
   * release_date is the default order for comics listings and for "_id_" search lookups.
   */
  public static final String KEY_C_RELEASE_DATE="release_date";
  public static final String KEY_C_VERSION="version";
  public static final String KEY_C_COVER_THUMB="cover_local_path_thumb";
  public static final String KEY_C_COVER_SMALL="cover_local_path_small";
  public static final String KEY_C_COVER_MEDIUM="cover_local_path_medium";
  public static final String KEY_C_COVER_LARGE="cover_local_path_large";
  public static final String KEY_C_PATH="comic_local_path";
  public static final String KEY_C_LAST_READ = "last_read";
  public static final String KEY_C_BOOKMARK_PAGE="bookmark_reader";
  /**
   * sequence orders text search suggestions.
   */
  public static final String KEY_C_SEQUENCE = "sequence";
  public static final String KEY_C_WEB_URL="web_url";
  public static final String KEY_C_SHORT_WEB_URL = "web_short_url";
  public static final String KEY_C_OVERALL_RATING = "overall_rating";

  /**
   * Indexes follow the collection CREATE column order; for example, COL_C_RELEASE_DATE 8 is
   * release_date, the ninth column, and COL_C_OVERALL_RATING 20 is the last.
   */
  public static final int COL_C_ID = 0;
  public static final int COL_C_ISSUE_NO = 1;
  public static final int COL_C_ISSUE_ID = 2;
  public static final int COL_C_COMIC_ID = 3;
  public static final int COL_C_COVER_DESC = 4;
  public static final int COL_C_NUM_PAGES = 5;
  public static final int COL_C_BLURB = 6;
  public static final int COL_C_COVER_DATE = 7;
  public static final int COL_C_RELEASE_DATE = 8;
  public static final int COL_C_VERSION = 9;
  public static final int COL_C_COVER_THUMB = 10;
  public static final int COL_C_COVER_SMALL = 11;
  public static final int COL_C_COVER_MEDIUM = 12;
  public static final int COL_C_COVER_LARGE = 13;
  public static final int COL_C_PATH = 14;
  public static final int COL_C_LAST_READ = 15;
  public static final int COL_C_BOOKMARK_PAGE = 16;
  public static final int COL_C_SEQUENCE = 17;
  public static final int COL_C_WEB_URL = 18;
  public static final int COL_C_SHORT_WEB_URL = 19;
  public static final int COL_C_OVERALL_RATING = 20;
}
