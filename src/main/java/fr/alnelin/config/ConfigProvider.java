/*
 * Stores app configuration in one local SQLite database and exposes it through the Android
 * content-provider interface, with one URI per table: config, tasks, links and stores. Each CRUD
 * method resolves the URI through sUriMatcher to a table code, then runs the matching
 * SQLiteDatabase call through the shared DatabaseHelper. Insert, update and delete notify the
 * content resolver after writing. Query registers the returned cursor on its URI, so observers of
 * that URI see those changes. onCreate must run before any other call, since it creates the helper
 * that every method uses.
 */
package fr.alnelin.config;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import fr.alnelin.utils.LogUtils;

import java.util.HashMap;

public class ConfigProvider extends ContentProvider {
	// Used for debugging and logging
	static final String TAG = LogUtils.makeLogTag(ConfigProvider.class);

	public static final String AUTHORITY = "fr.alnelin.config.ConfigProvider";
	public static final String TABLE_TASKS_NAME = "tasks";
	public static final String TABLE_CONFIG_NAME = "config";
	public static final String TABLE_LINKS_NAME = "links";
	public static final String TABLE_STORES_NAME = "stores";
	
	/**
	 * Passed to DatabaseHelper; when the stored database has a different version, SQLiteOpenHelper
	 * calls onUpgrade, which discards all rows.
	 */
	public static int DATABASE_VERSION = 1;

	private static final String DATABASE_NAME = "ConfigAlnelin.db";

	/**
	 * Codes that sUriMatcher returns; every CRUD method switches on them to choose the table.
	 */
	private static final int CONFIG_FIELDS = 1;
	private static final int TASKS_FIELDS = 2;
	private static final int LINKS_FIELDS = 3;
	private static final int STORES_FIELDS = 4;
	
	/**
	 * Used by query to check and translate requested columns; each maps a column to itself.
	 */
	private static HashMap<String, String> configProjectionMap;
	private static HashMap<String, String> tasksProjectionMap;
	private static HashMap<String, String> linksProjectionMap;
	private static HashMap<String, String> storesProjectionMap;

	private static final UriMatcher sUriMatcher;
 
	/**
	 * Set in onCreate and replaced by resetDatabase; every CRUD method opens its database through
	 * it.
	 */
	private DatabaseHelper dbHelper = null;
	private Context mContext;


	/**
	 * Column names and MIME types shared by the schema, the projection maps and callers. URL and
	 * STOREURL are both "url", so tasks, links and stores all name that column the same.
	 */
	public static final class ContentProviderHelper {
		
		public static final String CONTENT_CONFIG_TYPE = "vnd.android.cursor.dir/vnd.config";
		public static final String CONTENT_TASKS_TYPE = "vnd.android.cursor.dir/vnd.tasks";
		public static final String CONTENT_LINKS_TYPE = "vnd.android.cursor.dir/vnd.links";
		public static final String CONTENT_STORES_TYPE = "vnd.android.cursor.dir/vnd.stores";

		/**
		 * Has no path, so it matches no table and is rejected with "Unknown URI" by every method;
		 * callers must append a table name.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
		public static final String ID = "_id";
		public static final String TAGID = "id";
		public static final String TYPE = "type";
		public static final String URL = "url";
		public static final String ICON = "icon";
		public static final String TITLE = "title";
		public static final String SUBTITLE = "subtitle"; 
		public static final String MENU = "menu";
		public static final String URL1 = "url1";
		public static final String ICONMORE = "iconMore";
		public static final String POSITION = "position";
		public static final String EXPIRATION = "expiration";	
		
		public static final String NAME = "name";
		public static final String MINVERSION = "minVersion";
		public static final String CURRENTVERSION = "currentVersion";
		public static final String UPDATELINK = "updateLink";
		public static final String CACHEDELAY = "cacheDelay";
		public static final String ERASEDATE = "erasedate";
		
		public static final String STOREURL = "url";
		public static final String STOREID = "storeid";
		public static final String LABEL = "label";
		public static final String ADDRESS = "address";
		public static final String POSTAL = "postalcode";
		public static final String CITY = "city";
		public static final String COUNTRY = "country";
		public static final String PHONE = "phonenumber";
		public static final String FAX = "fax";
		public static final String WEEK = "week";
		public static final String VISUAL = "visual";
		public static final String LAT = "lat";
		public static final String LNG = "lng";

		private ContentProviderHelper() {
		}
	}

	/**
	 * Creates the four tables on first open and rebuilds them when DATABASE_VERSION changes.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Tasks, links and config get an auto-incremented _id; menu defaults to 0 when an
			// insert omits it.
			db.execSQL("CREATE TABLE " + TABLE_TASKS_NAME + " ("
								+ ContentProviderHelper.ID
								+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
								+ ContentProviderHelper.TAGID + " TEXT,"
								+ ContentProviderHelper.TYPE + " TEXT,"
								+ ContentProviderHelper.URL + " TEXT,"
								+ ContentProviderHelper.URL1 + " TEXT,"
								+ ContentProviderHelper.TITLE + " TEXT,"
								+ ContentProviderHelper.SUBTITLE + " TEXT,"
								+ ContentProviderHelper.ICON + " TEXT,"
								+ ContentProviderHelper.ICONMORE + " TEXT,"
								+ ContentProviderHelper.POSITION + " TEXT,"
								+ ContentProviderHelper.EXPIRATION + " TEXT,"
								+ ContentProviderHelper.MENU+ " INT DEFAULT 0" + ");");

			db.execSQL("CREATE TABLE " + TABLE_LINKS_NAME + " ("
								+ ContentProviderHelper.ID
								+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
								+ ContentProviderHelper.NAME + " TEXT,"
								+ ContentProviderHelper.URL + " TEXT" + ");");
			
			db.execSQL("CREATE TABLE " + TABLE_CONFIG_NAME + " ("
								+ ContentProviderHelper.ID
								+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
								+ ContentProviderHelper.ERASEDATE + " TEXT,"
								+ ContentProviderHelper.CACHEDELAY + " TEXT,"
								+ ContentProviderHelper.UPDATELINK + " TEXT,"
								+ ContentProviderHelper.MINVERSION + " TEXT,"
								+ ContentProviderHelper.CURRENTVERSION + " TEXT" + ");");
			
			// Stores is keyed by the text storeid and has no _id column.
			db.execSQL("CREATE TABLE " + TABLE_STORES_NAME + " ("
					+ ContentProviderHelper.STOREID + " TEXT PRIMARY KEY,"
					+ ContentProviderHelper.LABEL + " TEXT,"
					+ ContentProviderHelper.ADDRESS + " TEXT,"
					+ ContentProviderHelper.POSTAL + " TEXT,"
					+ ContentProviderHelper.CITY + " TEXT,"
					+ ContentProviderHelper.COUNTRY + " TEXT,"
					+ ContentProviderHelper.PHONE + " TEXT,"
					+ ContentProviderHelper.WEEK + " TEXT,"
					+ ContentProviderHelper.VISUAL + " TEXT,"
					+ ContentProviderHelper.LAT + " TEXT,"
					+ ContentProviderHelper.LNG + " TEXT,"
					+ ContentProviderHelper.STOREURL + " TEXT,"
					+ ContentProviderHelper.FAX + " TEXT" + ");");
		}

		/**
		 * Drops all four tables before onCreate, because onCreate uses plain CREATE TABLE and
		 * would fail on a table that still exists; every stored row is lost on any version change.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			LogUtils.LOGD(TAG, "new version" + newVersion + " old " + oldVersion);
			   db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONFIG_NAME);
			   db.execSQL("DROP TABLE IF EXISTS " + TABLE_TASKS_NAME);
			   db.execSQL("DROP TABLE IF EXISTS " + TABLE_LINKS_NAME);
			   db.execSQL("DROP TABLE IF EXISTS " + TABLE_STORES_NAME);
			   onCreate(db);
		}
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int count;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (sUriMatcher.match(uri)) {
		case CONFIG_FIELDS:
			count = db.delete(TABLE_CONFIG_NAME, where, whereArgs);
			break;
		case TASKS_FIELDS:
			count = db.delete(TABLE_TASKS_NAME, where, whereArgs);
			break;
		case LINKS_FIELDS:
			count = db.delete(TABLE_LINKS_NAME, where, whereArgs);
			break;
		case STORES_FIELDS:
			count = db.delete(TABLE_STORES_NAME, where, whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Notifies on the same URI that query registers cursors on, so open cursors for that table
		// are told to refresh.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
 
	@Override
	public String getType(Uri uri) {
		String retour=null ;
		switch (sUriMatcher.match(uri)) {
		case CONFIG_FIELDS:
			retour = ContentProviderHelper.CONTENT_CONFIG_TYPE;
			break;
		case TASKS_FIELDS:
			retour = ContentProviderHelper.CONTENT_TASKS_TYPE;
			break;
		case LINKS_FIELDS:
			retour = ContentProviderHelper.CONTENT_LINKS_TYPE;
			break;
		case STORES_FIELDS:
			retour = ContentProviderHelper.CONTENT_STORES_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return retour;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		ContentValues values;
		long rowId;


		// Rejects an unknown URI before the database is opened.
		if (
				sUriMatcher.match(uri) != CONFIG_FIELDS
				&& sUriMatcher.match(uri) != TASKS_FIELDS
				&& sUriMatcher.match(uri) != LINKS_FIELDS
				&& sUriMatcher.match(uri) != TASKS_FIELDS
				&& sUriMatcher.match(uri) != STORES_FIELDS
				)
			throw new IllegalArgumentException("Unknown URI " + uri);

		// A null argument becomes an empty set of values, inserted as a row of defaults. A non-null
		// argument is copied before use.
		if (initialValues != null)
			values = new ContentValues(initialValues);
		else
			values = new ContentValues();

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		switch (sUriMatcher.match(uri)) {
		case CONFIG_FIELDS:
			// The nullColumnHack lets an empty values set still produce a valid INSERT, giving a
			// row of defaults.
			rowId = db.insert(TABLE_CONFIG_NAME, ContentProviderHelper.ID, values);
			break;
		case TASKS_FIELDS:
			rowId = db.insert(TABLE_TASKS_NAME, ContentProviderHelper.ID, values);
			break;
		case LINKS_FIELDS:
			rowId = db.insert(TABLE_LINKS_NAME, ContentProviderHelper.ID, values);
			break;
		case STORES_FIELDS:
			// Stores uses storeid as its nullColumnHack, because it has no _id column.
			rowId = db.insert(TABLE_STORES_NAME, ContentProviderHelper.STOREID, values);
			break;
		default:
			throw new SQLException("Failed to insert row into " + uri);
		}

		if (rowId > 0) {
			Uri noteUri = ContentUris.withAppendedId(uri, rowId);
			getContext().getContentResolver().notifyChange(noteUri, null);
			return noteUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	static {
		// authority de notre content provider
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// One pattern per table with no "/#" id pattern, so a URI with an appended id, such as the
		// one insert returns, matches nothing.
		sUriMatcher.addURI(AUTHORITY, TABLE_CONFIG_NAME, CONFIG_FIELDS);
		sUriMatcher.addURI(AUTHORITY, TABLE_TASKS_NAME, TASKS_FIELDS);
		sUriMatcher.addURI(AUTHORITY, TABLE_LINKS_NAME, LINKS_FIELDS);
		sUriMatcher.addURI(AUTHORITY, TABLE_STORES_NAME, STORES_FIELDS);

		// Config exposes _id along with its five data columns.
		configProjectionMap = new HashMap<String, String>();
		configProjectionMap.put(ContentProviderHelper.ID, ContentProviderHelper.ID);
		configProjectionMap.put(ContentProviderHelper.CACHEDELAY, ContentProviderHelper.CACHEDELAY);
		configProjectionMap.put(ContentProviderHelper.ERASEDATE, ContentProviderHelper.ERASEDATE);
		configProjectionMap.put(ContentProviderHelper.UPDATELINK , ContentProviderHelper.UPDATELINK );
		configProjectionMap.put(ContentProviderHelper.MINVERSION, ContentProviderHelper.MINVERSION);
		configProjectionMap.put(ContentProviderHelper.CURRENTVERSION, ContentProviderHelper.CURRENTVERSION);

		// _id is not mapped here, so it cannot be selected through query on the tasks URI.
		tasksProjectionMap = new HashMap<String, String>();
		tasksProjectionMap.put(ContentProviderHelper.TAGID, ContentProviderHelper.TAGID);
		tasksProjectionMap.put(ContentProviderHelper.TYPE, ContentProviderHelper.TYPE);
		tasksProjectionMap.put(ContentProviderHelper.URL, ContentProviderHelper.URL);
		tasksProjectionMap.put(ContentProviderHelper.URL1, ContentProviderHelper.URL1);
		tasksProjectionMap.put(ContentProviderHelper.TITLE, ContentProviderHelper.TITLE);
		tasksProjectionMap.put(ContentProviderHelper.SUBTITLE, ContentProviderHelper.SUBTITLE );
		tasksProjectionMap.put(ContentProviderHelper.ICON, ContentProviderHelper.ICON);
		tasksProjectionMap.put(ContentProviderHelper.ICONMORE, ContentProviderHelper.ICONMORE);
		tasksProjectionMap.put(ContentProviderHelper.MENU, ContentProviderHelper.MENU);
		tasksProjectionMap.put(ContentProviderHelper.POSITION, ContentProviderHelper.POSITION);
		tasksProjectionMap.put(ContentProviderHelper.EXPIRATION, ContentProviderHelper.EXPIRATION);

		linksProjectionMap = new HashMap<String, String>();
		linksProjectionMap.put(ContentProviderHelper.NAME, ContentProviderHelper.NAME);
		linksProjectionMap.put(ContentProviderHelper.ID, ContentProviderHelper.ID);
		linksProjectionMap.put(ContentProviderHelper.URL, ContentProviderHelper.URL);
		
		// Stores map every column, keyed by storeid.
		storesProjectionMap = new HashMap<String, String>();
		storesProjectionMap.put(ContentProviderHelper.STOREID, ContentProviderHelper.STOREID);
		storesProjectionMap.put(ContentProviderHelper.LABEL, ContentProviderHelper.LABEL);
		storesProjectionMap.put(ContentProviderHelper.ADDRESS, ContentProviderHelper.ADDRESS);
		storesProjectionMap.put(ContentProviderHelper.POSTAL, ContentProviderHelper.POSTAL);
		storesProjectionMap.put(ContentProviderHelper.CITY, ContentProviderHelper.CITY);
		storesProjectionMap.put(ContentProviderHelper.COUNTRY, ContentProviderHelper.COUNTRY);
		storesProjectionMap.put(ContentProviderHelper.PHONE, ContentProviderHelper.PHONE);
		storesProjectionMap.put(ContentProviderHelper.WEEK, ContentProviderHelper.WEEK);
		storesProjectionMap.put(ContentProviderHelper.VISUAL, ContentProviderHelper.VISUAL);
		storesProjectionMap.put(ContentProviderHelper.LAT, ContentProviderHelper.LAT);
		storesProjectionMap.put(ContentProviderHelper.LNG, ContentProviderHelper.LNG);
		storesProjectionMap.put(ContentProviderHelper.STOREURL, ContentProviderHelper.STOREURL);
		storesProjectionMap.put(ContentProviderHelper.FAX, ContentProviderHelper.FAX);
	}

	@Override
	public boolean onCreate() {
		mContext = getContext();
		dbHelper = new DatabaseHelper(mContext);

		return true;
	}

	/**
	 * Closes the current helper and replaces it with one bound to newContext; the next CRUD call
	 * opens the database through the new helper.
	 */
	public void resetDatabase(Context newContext) {
		dbHelper.close();
		dbHelper = new DatabaseHelper(newContext);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// The projection map makes SQLiteQueryBuilder reject columns outside the map, and a null
		// projection selects every mapped column.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (sUriMatcher.match(uri)) {
		case CONFIG_FIELDS:

			qb.setTables(TABLE_CONFIG_NAME);
			qb.setProjectionMap(configProjectionMap);
			break;
		case TASKS_FIELDS:
			qb.setTables(TABLE_TASKS_NAME);
			qb.setProjectionMap(tasksProjectionMap);
			break;
		case LINKS_FIELDS:
			qb.setTables(TABLE_LINKS_NAME);
			qb.setProjectionMap(linksProjectionMap);
			break;
		case STORES_FIELDS:
			qb.setTables(TABLE_STORES_NAME);
			qb.setProjectionMap(storesProjectionMap);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, sortOrder);
		// Ties the cursor to the requested URI, so a later notifyChange on that URI from insert,
		// update or delete reaches it.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		
		return c;

	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		int count;

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (sUriMatcher.match(uri)) {
		case CONFIG_FIELDS:
			count = db.update(TABLE_CONFIG_NAME, values, where, whereArgs);
			break;
		case TASKS_FIELDS:
			count = db.update(TABLE_TASKS_NAME, values, where, whereArgs);
			break;
		case LINKS_FIELDS:
			count = db.update(TABLE_LINKS_NAME, values, where, whereArgs);
			break;
		case STORES_FIELDS:
			count = db.update(TABLE_STORES_NAME, values, where, whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
