/*
 * Keeps per-user favorites in a local SQLite table. Each row holds a user ID, a description, a
 * class ID and a class data string. The user ID comes from Global, and favorites are filtered by
 * it except in the row-ID methods. The finder, insert, delete and update methods use the cached db
 * field directly, so openDataBase or getDatabase must be called first. Any schema version change
 * handled by onUpgrade drops all stored favorites.
 */
package com.lanleto.tms.data;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanleto.tms.Global;

public class TMSDBHelper extends SQLiteOpenHelper {
	/**
	 * Null until openDataBase or getDatabase assigns it. close releases it.
	 */
	private Global global;
	private SQLiteDatabase db;
	public static final String KEY_ROWID = "_id";
	public static final String KEY_USERID = "userid";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_CLASSID = "classid";
	public static final String KEY_CLASSDATA = "classdata";
	private static String DB_NAME ="Favorites.db";
	private static String TABLE_NAME="Favorites";

	/**
	 * Raising this version triggers onUpgrade, which discards every saved favorite.
	 */
	private static final int DATABASE_VERSION = 7;
	private static final String DATABASE_CREATE =
        "create table " + TABLE_NAME + " (_id integer primary key autoincrement, "
                + KEY_USERID + " integer not null, "
                + KEY_DESCRIPTION + " text not null, "
                + KEY_CLASSID + " int, "
                + KEY_CLASSDATA + " text);";
	/**
	 * Speeds up findFavorite's lookup by class ID and class data.
	 */
	private static final String INDEX_CREATE =
		"create index idx_classid_classdata on " + TABLE_NAME + "(" + KEY_CLASSID + ", " + KEY_CLASSDATA + ");";
	
	/**
	 * The Activity is needed only to reach the Application, which is cast to Global for the
	 * current user ID.
	 */
	public TMSDBHelper(Activity act) {
		super(act, DB_NAME, null, DATABASE_VERSION);
		global = (Global)act.getApplication();
	}
	
	public void openDataBase(){
		this.db = this.getWritableDatabase();   
	}
	
	@Override
	public synchronized void close() {
		// The cached handle is closed before the helper's own close, so both are released.
		if(db != null)
			db.close();
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each statement has its own try block and errors are only printed. The index is still
		// attempted if the table creation fails, and onCreate never throws.
		try {
			db.execSQL(DATABASE_CREATE);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		try {
			db.execSQL(INDEX_CREATE);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops all stored favorites and recreates the schema
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}
	
	public SQLiteDatabase getDatabase() {
		// Opens a writable handle again if none exists or the previous one was closed.
		if(db==null || !db.isOpen())
			openDataBase();
		return db;
	}

	/**
	 * Returns true if at least one matching row exists. The cursor is closed on both paths.
	 */
	public boolean existsFavorite(int classId, String classData) {
		Cursor mCursor = findFavorite(classId, classData);
		if (mCursor.moveToFirst()) {
			if (!mCursor.isClosed())
				mCursor.close(); 
			return true;
		}
		mCursor.close();
		return false;
	}

	public boolean existsFavorite(long rowId) {
		Cursor mCursor = findFavorite(rowId);
		if (mCursor.moveToFirst()) {
			if (!mCursor.isClosed())
				mCursor.close(); 
			return true;
		}
		mCursor.close();
		return false;
	}
	
	public Cursor findFavorite(int classId, String classData) {
		// Limited to the current user. For classId 3 and classData "T100", the selection arguments
		// are the user ID, "3" and "T100".
		String userId = Integer.toString(global.getUserID()); 
		return db.query( TABLE_NAME, new String[] { KEY_ROWID, KEY_DESCRIPTION, KEY_CLASSID, KEY_CLASSDATA }, KEY_USERID + " = ? AND " + KEY_CLASSID + " = ? AND " 
				+ KEY_CLASSDATA + " = ?", new String[]{ userId,Integer.toString(classId), classData }, null, null, null);
	}
	/**
	 * Looks up by row ID alone, without the user filter.
	 */
	public Cursor findFavorite(long rowId) {
		return db.query( TABLE_NAME, new String[] { KEY_ROWID, KEY_DESCRIPTION, KEY_CLASSID, KEY_CLASSDATA }, KEY_ROWID + " = ? ", new String[]{ Long.toString(rowId) }, null, null, null);
	}

	/**
     * Create a new Favorite using the description and class id/data provided. If the Favorite is successfully created return the new
     * rowId for that entry, otherwise return a -1 to indicate failure.
     * 
     * @param description the Favorite description
	 * @param classid 
	 * @param classdata 
     * @return rowId or -1 if failed
     */
    public long insertFavorite(String description, int classid, String classdata) {    
        ContentValues initialValues = new ContentValues();
        // Stamps the row with the current user's ID so the user-scoped queries can find it.
        initialValues.put(KEY_USERID, global.getUserID());
        initialValues.put(KEY_DESCRIPTION, description);
        initialValues.put(KEY_CLASSID, classid);
        initialValues.put(KEY_CLASSDATA, classdata);
        return db.insert(TABLE_NAME, null, initialValues);
    }
    
    public boolean deleteFavorite(long rowId) {
        // Returns true only if a row with that ID was removed.
        return db.delete(TABLE_NAME, KEY_ROWID + " = " + Long.toString(rowId), null) > 0;
    }

    public boolean deleteAllFavorite() {
        // Removes only the current user's favorites and returns true if at least one was deleted.
        return db.delete(TABLE_NAME, KEY_USERID + " = ?", new String[]{ Integer.toString(global.getUserID()) }) > 0;
    }

    public boolean updateFavorite(long rowId, String description) {
        ContentValues args = new ContentValues();
        args.put(KEY_DESCRIPTION, description);
        // Changes only the description and returns true if a row was updated.
        return db.update(TABLE_NAME, args, KEY_ROWID + " = " + Long.toString(rowId), null) > 0;
    }

    public enum SortOrder {
    	Description_Asc, Description_Desc, ClassId_Asc, ClassId_Desc 
    };

    public Cursor getFavoritesSorted(SortOrder sortOrder) {
        String whereClause = KEY_USERID + " = ?";
        String userId = Integer.toString(global.getUserID());
        // Description_Asc takes this default: a case-insensitive ascending sort by description.
        String sortClause = KEY_DESCRIPTION + " COLLATE NOCASE ";
        switch(sortOrder) {
			case Description_Desc : sortClause = KEY_DESCRIPTION + " COLLATE NOCASE DESC "; break;
			// The class ID column is declared int, so its values sort numerically and the NOCASE
			// collation has no effect on them.
			case ClassId_Asc : sortClause = KEY_CLASSID + " COLLATE NOCASE "; break;
			case ClassId_Desc : sortClause = KEY_CLASSID + " COLLATE NOCASE DESC "; break;
			default: break;
        }
        return db.query(TABLE_NAME, new String[] { KEY_ROWID, KEY_DESCRIPTION, KEY_CLASSID, KEY_CLASSDATA }, 
                whereClause, new String[]{ userId }, 
                null, null, sortClause);
    }
}
