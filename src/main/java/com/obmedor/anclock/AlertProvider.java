/*
 * Maps content URIs onto four SQLite tables and routes query, insert, update and delete to them
 * through one UriMatcher. Callers address columns by the COL_ integer constants, which index
 * alertCOLS; the static putValue and get helpers turn those indexes into column names for
 * ContentValues and cursors. The nested helper creates the settings, alert, sub-alert and history
 * tables, and on upgrade rebuilds them and copies rows out of older tables. The sub-alert and
 * history tables take their column names from alertCOLS, so their columns are called _id, title,
 * alertType, time and run_status, whatever they hold.
 */
package com.obmedor.anclock;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Serves the alert, sub-alert, settings and history tables of anclock.db. The database stays open
 * for the provider's life, so a write never closes it beneath a cursor, and every query may return
 * null.
 */
public class AlertProvider extends ContentProvider{
  
	/**
	 * Match codes returned by sURIMatcher; each picks a table and, for the # forms, a row key
	 * taken from the last path segment.
	 */
	private static final int ALERTS = 1;
	private static final int ALERT_ID = 2;
	private static final int ALERT_TITLES = 3;
	private static final int ALERT_SETTINGS = 4;
	private static final int ALERT_LIST = 5;
	private static final int SUB_ALERTS = 6;
	private static final int SUB_ALERT_ID = 7;
	private static final int HISTORYS = 8;
	private static final int HISTORY_ID = 9;
	
	/**
	 * Authority shared by the matcher and the URI constants below; those are built once at class
	 * load from this value, so reassigning the field later changes neither.
	 */
	public static String AUTHORITY = "com.obmedor.alertdata";
	public static final Uri URI_ALERT = Uri.parse("content://" + AUTHORITY + "/alerts");
	public static final Uri URI_SUB_ALERT = Uri.parse("content://" + AUTHORITY + "/subalerts");
	public static final Uri URI_ALERT_TITLE = Uri.parse("content://" + AUTHORITY + "/alerts/titles");
	public static final Uri URI_ALERT_LIST = Uri.parse("content://" + AUTHORITY + "/alerts/list");
	public static final Uri URI_SETTING = Uri.parse("content://" + AUTHORITY + "/settings");
	public static final Uri URI_HISTORY = Uri.parse("content://" + AUTHORITY + "/history");

	//Columns of alert table
	public static final int COL_ID = 0;
	public static final int COL_TITLE = 1;
	public static final int COL_TYPE = 2;
	public static final int COL_TIME = 3;
	public static final int COL_AGAIN_ALERT = 4;	
	public static final int COL_REMARK = 5;
	public static final int COL_DATE = 6;
	public static final int COL_VIBRATE = 7;
	public static final int COL_MUSIC = 8;
	public static final int COL_FINISHED_TIME = 9;
	public static final int COL_LOOP_TYPE = 10;
	/**
	 * COL_SPECIAL and COL_LOOP_CUSTOM share index 11, so both read and write the loop_other
	 * column.
	 */
	public static final int COL_SPECIAL = 11;
	public static final int COL_LOOP_CUSTOM = 11;
	public static final int COL_NULL = 12;
	public static final int COL_ADVANCE = 13;
	public static final int COL_NAME = 14;
	
	//Columns of sub alert table
	public static final int COL_SUB_PARENT_ID = 1;
	public static final int COL_SUB_WHERE_TIME = 2;
	public static final int COL_SUB_WORK_TIME = 3;
	
	//Columns of history table
	public static final int COL_HIS_TITLE = 1;
	public static final int COL_HIS_TIME = 2;
	public static final int COL_HIS_REMARK = 3;
	public static final int COL_HIS_ID = 4;
	
	/**
	 * Column names indexed by the COL_ constants; the order must stay aligned with those constants
	 * and with the CREATE TABLE statements, since index 4 serves as both COL_AGAIN_ALERT and
	 * COL_HIS_ID.
	 */
	private static final String[] alertCOLS = new String[]{
		"_id",
		"title",
		"alertType",
		"time",
		"run_status",
		"remark",
		"date",
		"vibrate",
		"music",
		"finished_time",
		"loop_mode",
		"loop_other",
		"col12",
		"col13",
		"col14"
	};
	
	public static final String DB_NAME = "anclock.db";
	public static final int DB_VERSION = 2;
	/**
	 * Tables are referred to only by position: 0 settings, 1 alerts, 2 sub-alerts, 3 history.
	 */
	public static final String[] DB_BASETABLE = new String[]{"settings", 
		"timer2", "sub2", "his2"};
	
	private DBOpenHelper dbHelper = null;
	
	private static final UriMatcher sURIMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	static {
		// alerts/# matches digits only, so the literal paths alerts/titles and alerts/list never
		// reach ALERT_ID.
		sURIMatcher.addURI(AUTHORITY, "alerts", ALERTS);
		sURIMatcher.addURI(AUTHORITY, "alerts/#", ALERT_ID);
		sURIMatcher.addURI(AUTHORITY, "alerts/titles", ALERT_TITLES);
		sURIMatcher.addURI(AUTHORITY, "settings", ALERT_SETTINGS);
		sURIMatcher.addURI(AUTHORITY, "alerts/list", ALERT_LIST);
		sURIMatcher.addURI(AUTHORITY, "subalerts", SUB_ALERTS);
		sURIMatcher.addURI(AUTHORITY, "subalerts/#", SUB_ALERT_ID);
		sURIMatcher.addURI(AUTHORITY, "history", HISTORYS);
		sURIMatcher.addURI(AUTHORITY, "history/#", HISTORY_ID);
	}

	/**
	 * Projection for settings queries: the key column and its unique text value.
	 */
	private static final String[] optionCOLS = new String[]{"_id", "value"};
	
	/**
	 * Unlike putValue there is no range check, so an index outside 0..14 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String getFieldName(int col){
		return alertCOLS[col];
	}

	/**
	 * Stores value under the column named by colType and returns true; an index outside 0..14
	 * leaves cv untouched and returns false, e.g. colType 15 yields false.
	 */
	public static boolean putValue(int colType, ContentValues cv, int value){
		boolean result = false;
    	if(colType >= 0 && colType < alertCOLS.length){
    		cv.put(alertCOLS[colType], value);
    		result = true;
    	}
    	
    	return result;
	}
	
	public static boolean putValue(int colType, ContentValues cv, long value){
		boolean result = false;
    	if(colType >= 0 && colType < alertCOLS.length){
    		cv.put(alertCOLS[colType], value);
    		result = true;
    	}
    	
    	return result;
	}
	
	/**
	 * value must be non-null, because it is converted with toString before being stored as text.
	 */
	public static boolean putValue(int colType, ContentValues cv, CharSequence value){
		boolean result = false;
		if(colType >= 0 && colType < alertCOLS.length){
    		cv.put(alertCOLS[colType], value.toString());
    		result = true;
    	}
    	
    	return result;
	}
    
    /**
     * Returns null for a null cursor or a column absent from its projection; the cursor must
     * already sit on a row, and col outside alertCOLS throws.
     */
    public static CharSequence getString(Cursor c, int col){
    	int colIndex = -1;
    	CharSequence value = null;
    	if(c != null){
    		colIndex = c.getColumnIndex(alertCOLS[col]);
    		value = (colIndex == -1) ? null : c.getString(colIndex);
    	}
    	return value;
    }
    /**
     * Falls back to defaultValue for a null cursor, a column missing from the projection, or an
     * SQLException raised while reading.
     */
    public static int getInt(Cursor c, int col, int defaultValue){
    	int colIndex = -1;
    	int result = defaultValue;
    	try{
    		if(c != null){
    			colIndex = c.getColumnIndex(alertCOLS[col]);
    			result = (colIndex == -1) ? defaultValue : c.getInt(colIndex);
    		}
    	}catch(SQLException e){
    		
    	}
    	return result;
    }
    
    /**
     * Same fallback rules as getInt, reading a 64-bit value.
     */
    public static long getLong(Cursor c, int col, long defaultValue){
    	int colIndex = -1;
    	long result = defaultValue;
    	try{
    		if(c != null){
    			colIndex = c.getColumnIndex(alertCOLS[col]);
    			result = (colIndex == -1) ? defaultValue : c.getLong(colIndex);
    		}
    	}catch(SQLException e){
    		
    	}
    	return result;
    }
	@Override
	public int delete(Uri uri, String selection, String[] selection_args) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Stays -1 for a URI that no case matches; a failing statement yields 0 instead.
		int count = -1;
		try{
			int id = sURIMatcher.match(uri);
			// A null selection becomes the constant expression 1, which deletes every row of the
			// chosen table.
			String where = selection == null ? "1" : selection;
			switch(id){
			case ALERTS:  
				count = db.delete(DB_BASETABLE[1], where, selection_args);
				break;
			case ALERT_ID:
				// The id is spliced in from the path, which the matcher has already limited to
				// digits; selection arguments are ignored.
				count = db.delete(DB_BASETABLE[1], "_id=" +  uri.getLastPathSegment(), null);
				break;
			case ALERT_SETTINGS:
				count = db.delete(DB_BASETABLE[0], where, selection_args);
				break;
			case SUB_ALERTS:
				count = db.delete(DB_BASETABLE[2], where, selection_args);
				break;
			case SUB_ALERT_ID:
				where= alertCOLS[COL_SUB_PARENT_ID] + "=" + uri.getLastPathSegment();
				count = db.delete(DB_BASETABLE[2], where, null);
				break;
			case HISTORYS:
				count = db.delete(DB_BASETABLE[3], where, selection_args);	
				break;
			case HISTORY_ID:
				count = db.delete(DB_BASETABLE[3], "_id=" +  uri.getLastPathSegment(), null);
				break;
				
			}
		}catch(SQLException e){
			count = 0;
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues cv) {
		// Stays -1 for an unmatched URI, the same value SQLiteDatabase.insert returns on failure,
		// so both give a null result.
		long count = -1l;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try{
	    	int id = sURIMatcher.match(uri);
	    	if(ALERT_SETTINGS == id)
	    		count = db.insert(DB_BASETABLE[0], null, cv);
	    	else if(ALERTS == id)
	    		count = db.insert(DB_BASETABLE[1], null, cv);
	    	else if(SUB_ALERTS == id)
	    		count = db.insert(DB_BASETABLE[2], null, cv);
	    	else if(HISTORYS == id)
	    		count = db.insert(DB_BASETABLE[3], null, cv);
		}catch(SQLException e){
    		return null;
		}
    	
    	// The returned URI always uses the alerts path with the new row id, whichever table
    	// received the row.
    	return count == -1 ? null : Uri.parse("content://" + AUTHORITY + "/alerts/" + count);
	}

	@Override
	public boolean onCreate() {
		// Only constructs the helper; the database file is opened or created on the first
		// getReadableDatabase or getWritableDatabase call.
		dbHelper = new DBOpenHelper(getContext());
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String where, String[] selection_args, String sortOrder) {
		SQLiteDatabase db;
		// If the readable open fails, the database is opened writable and closed once, then the
		// readable open is retried; a second failure propagates to the caller.
		try{
			db = dbHelper.getReadableDatabase();
		}catch(SQLException e){
			db = dbHelper.getWritableDatabase();
			if(db != null)
				db.close();
			db = dbHelper.getReadableDatabase();
		}
		int id = sURIMatcher.match(uri);
		Cursor c = null;
		try{
			switch(id){
			case ALERT_ID:
				c = db.query(DB_BASETABLE[1], alertCOLS, 
						"_id=" + uri.getLastPathSegment(), 
						null, null, null, null);
				break;
			// Sub-alerts of one parent, ordered by the column at COL_SUB_WHERE_TIME.
			case SUB_ALERT_ID:
				String[] subCols = new String[4];
				subCols[0] = alertCOLS[0];
				subCols[1] = alertCOLS[1];
				subCols[2] = alertCOLS[2];
				subCols[3] = alertCOLS[3];
				c = db.query(DB_BASETABLE[2], subCols, 
						alertCOLS[COL_SUB_PARENT_ID] + "=" + uri.getLastPathSegment(), 
						null, null, null, alertCOLS[COL_SUB_WHERE_TIME]);
				break;
			case SUB_ALERTS:
				String[] cols1 = new String[4];
				cols1[0] = alertCOLS[0];
				cols1[1] = alertCOLS[1];
				cols1[2] = alertCOLS[2];
				cols1[3] = alertCOLS[3];
				c = db.query(DB_BASETABLE[2], cols1, 
						where, 
						selection_args, null, null, null);
				break;
			// History comes back newest first, by descending _id.
			case HISTORYS:
				cols1 = new String[5];
				cols1[0] = alertCOLS[0];
				cols1[1] = alertCOLS[1];
				cols1[2] = alertCOLS[2];
				cols1[3] = alertCOLS[3];
				cols1[4] = alertCOLS[4];
				c = db.query(DB_BASETABLE[3], cols1, 
						where, 
						selection_args, null, null, "_id desc");
				break;
			case HISTORY_ID:
				cols1 = new String[5];
				cols1[0] = alertCOLS[0];
				cols1[1] = alertCOLS[1];
				cols1[2] = alertCOLS[2];
				cols1[3] = alertCOLS[3];
				cols1[4] = alertCOLS[4];
				c = db.query(DB_BASETABLE[3], cols1, 
						"_id=" + uri.getLastPathSegment(), 
						null, null, null, null);
				break;
			case ALERT_SETTINGS:
				c = db.query(DB_BASETABLE[0], optionCOLS, 
						where, 
						selection_args, null, null, null);
				break;
			// A null projection means every alert column.
			case ALERTS:
				if(null == projection)
					c = db.query(DB_BASETABLE[1], alertCOLS, where, selection_args, null, null, null);
				else 
					c = db.query(DB_BASETABLE[1], projection, where, selection_args, null, null, null);
				break;
			// Here where is not SQL but a type value bound to alertType=?, e.g. where "2" returns
			// _id and title of the alerts whose alertType is 2; null returns all alerts.
			case ALERT_TITLES:
				String[] cols = new String[2];
				cols[0] = alertCOLS[COL_ID];
				cols[1] = alertCOLS[COL_TITLE];
				if(where == null)
					c = db.query(DB_BASETABLE[1], cols, null, null, null, null, null);
				else
					c = db.query(DB_BASETABLE[1], cols, alertCOLS[COL_TYPE] + "=?", 
							new String[]{where}, null, null, null);
				break;
			// Same type filter as the titles case, returning _id, alertType and title.
			case ALERT_LIST:
				cols = new String[3];
				cols[0] = alertCOLS[COL_ID];
				cols[1] = alertCOLS[COL_TYPE];
				cols[2] = alertCOLS[COL_TITLE];
				if(where == null)
					c = db.query(DB_BASETABLE[1], cols, null, null, null, null, null);
				else
					c = db.query(DB_BASETABLE[1], cols, alertCOLS[COL_TYPE] + "=?", 
							new String[]{where}, null, null, null);
				break;
			}
		}catch(SQLException e){
			c = null;
		}
		// Empty results are closed and reported as null, as are unmatched URIs and failed queries,
		// so a non-null cursor always has at least one row.
		if(c != null && c.getCount() > 0){

		}else{
			if(c != null)
				c.close();
			
			c = null;
		}
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues cv, String where, String[] selection_args) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = 0;
		try{
			// Only a settings URI reaches the settings table; any other URI, sub-alert and history
			// ones included, updates the alerts table with the caller's where clause.
			if(ALERT_SETTINGS == sURIMatcher.match(uri))
				count = db.update(DB_BASETABLE[0], cv, where, selection_args);
			else 
				count = db.update(DB_BASETABLE[1], cv, where, selection_args);
		} catch(SQLException e){
			count = 0;
		}
		return count;
	}

	/**
	 * Opens anclock.db at DB_VERSION; the framework calls onCreate for a new file and onUpgrade
	 * when the stored version is lower.
	 */
	private class DBOpenHelper extends SQLiteOpenHelper{

		public DBOpenHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}
		
	    /**
	     * Builds the alert, sub-alert and history tables; an SQLException is printed and
	     * swallowed, so a table that already exists skips the remaining statements without failing
	     * the caller.
	     */
	    private void createTimer(SQLiteDatabase db){
	    	try{
				db.execSQL("CREATE TABLE " + DB_BASETABLE[1] + 
						" (" + alertCOLS[COL_ID] + " INTEGER PRIMARY KEY AUTOINCREMENT," 
						+ alertCOLS[COL_TITLE] + " TEXT NOT NULL, " 
						+ alertCOLS[COL_TYPE] + " INTEGER NOT NULL," 
						+ alertCOLS[COL_TIME] + " TEXT," 
						+ alertCOLS[COL_AGAIN_ALERT] + " INTEGER," 
						+ alertCOLS[COL_REMARK] + " TEXT," 
						+ alertCOLS[COL_DATE] + " INTEGER," 
						+ alertCOLS[COL_VIBRATE] + " INTEGER," 
						+ alertCOLS[COL_MUSIC] + " TEXT," 
						+ alertCOLS[COL_FINISHED_TIME] + " INTEGER," 
						+ alertCOLS[COL_LOOP_TYPE] + " INTEGER," 
						+ alertCOLS[COL_LOOP_CUSTOM] + " INTEGER," 
						+ alertCOLS[COL_NULL] +  " INTEGER," 
						+ alertCOLS[COL_ADVANCE] +  " INTEGER," 
						+ alertCOLS[COL_NAME] + " TEXT" 
						+ " )");	
				db.execSQL("CREATE TABLE " + DB_BASETABLE[2] + 
						" (" + alertCOLS[COL_ID] + " INTEGER PRIMARY KEY AUTOINCREMENT," 
						+ alertCOLS[COL_SUB_PARENT_ID] + " INTEGER, "
						+ alertCOLS[COL_SUB_WHERE_TIME] + " INTEGER," 
						+ alertCOLS[COL_SUB_WORK_TIME] + " TEXT" 
						+ " )");
				db.execSQL("CREATE TABLE " + DB_BASETABLE[3] + 
						" (" + alertCOLS[COL_ID] + " INTEGER PRIMARY KEY AUTOINCREMENT," 
						+ alertCOLS[COL_HIS_TITLE] + " TEXT, "
						+ alertCOLS[COL_HIS_TIME] + " TEXT," 
						+ alertCOLS[COL_HIS_REMARK] + " TEXT," 
						+ alertCOLS[COL_HIS_ID] + " INTEGER" 
						+ " )");
	    	}catch(SQLException e){
	    		e.printStackTrace();
	    	}
	    	
	    }
		@Override
		public void onCreate(SQLiteDatabase db) {
			try{
				// Setting values are UNIQUE, so inserting a duplicate fails and insert returns
				// null.
				db.execSQL("CREATE TABLE " + DB_BASETABLE[0] + " (_id INTEGER PRIMARY KEY , value TEXT UNIQUE NOT NULL)");
				createTimer(db);
			} catch(SQLException e){
	    		e.printStackTrace();
			}
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldver, int newver) {
			// From version 1 the old tables are dropped without copying, so their rows are
			// discarded.
			if(oldver == 1){
				db.execSQL("DROP TABLE IF EXISTS timer1");
				db.execSQL("DROP TABLE IF EXISTS sub1");
				db.execSQL("DROP TABLE IF EXISTS his1");
				createTimer(db);
				return;
			}
			createTimer(db);
			int colNumber = 0;
			String tableStr;
			// Sets how many leading alertCOLS columns the old table holds: 9 for the unsuffixed
			// timer table of version 3, 10 to 12 for versions 4 to 6, all 15 otherwise; e.g.
			// oldver 5 copies _id through loop_other from timer5.
			if(oldver == 3){
				colNumber = 9;
				tableStr = "timer";
			}
			else{ 
				if(oldver == 4){
					colNumber = 10;
				}else if(oldver == 5){
					colNumber = 11;
				}else if(oldver == 6){
					colNumber = 12;
				}else
					colNumber = 15;
				tableStr = "timer" + oldver;
			}
			
			String[] col = new String[colNumber];
			for(int i = 0 ; i < colNumber; i ++)
				col[i] = alertCOLS[i];
			
			Cursor c = db.query(tableStr, col, null, null, null, null, null);
			if(c != null){
				if(c.moveToFirst()){
					// Each row is copied column by column as strings, keeping its original _id;
					// SQLite type affinity turns numeric text back into integers in INTEGER
					// columns.
					for(int i = 0; i < c.getCount(); i ++){
						ContentValues cv = new ContentValues();
						for(int j = 0; j < colNumber; j ++)
							cv.put(alertCOLS[j], c.getString(j));

						db.insert(DB_BASETABLE[1], null, cv);
						c.moveToNext();
					}
				}
				c.close();
			}
			// Sub-alert rows are copied before the old alert and sub tables are dropped.
			onSubUpgrade(db, oldver, newver);
			db.execSQL("DROP TABLE IF EXISTS " + tableStr);
			db.execSQL("DROP TABLE IF EXISTS sub" + oldver);
		}
		
		/**
		 * Copies the four sub-alert columns, _id included, from the table sub plus oldver into the
		 * current sub-alert table.
		 */
		private void onSubUpgrade(SQLiteDatabase db, int oldver, int newver){
			String tableStr = "sub" + oldver;
			String[] cols = new String[4];
			for(int i = 0 ; i < 4; i ++)
				cols[i] = alertCOLS[i];
			
			Cursor c = db.query(tableStr, cols, null, null, null, null, null);
			if(c == null) return;
			if(c.moveToFirst()){
				for(int i = 0; i < c.getCount(); i ++){
					ContentValues cv = new ContentValues();
					for(int j = 0; j < 4; j ++)
						cv.put(alertCOLS[j], c.getString(j));

					db.insert(DB_BASETABLE[2], null, cv);
					c.moveToNext();
				}
			}
			c.close();
		}
		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
		}
		
	}
}
