/*
 * Base class for every table helper: a subclass supplies a table name and a create statement, and
 * the inherited insert, update, delete and select run against that one table. Each constructor
 * opens the database at once through getWritableDatabase. On a new or older file this runs
 * onCreate or onUpgrade, which in turn call the subclass's getTableName and getCreateTable.
 * Everything else shares the handle kept in db. closeDatabase releases it and initDatabase reopens
 * it. Several subclasses point at the same user_db.sqlite file, and each one creates only its own
 * table.
 */
package com.beldario.appid413.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.appid413.helper.FlurryUtil;
import com.beldario.appid413.helper.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.io.IOUtils;

public abstract class DbManager extends SQLiteOpenHelper {
	/**
	 * Schema version used by the DbContext constructor that takes no version, so files opened by
	 * path are treated as version 1.
	 */
	static final int MY_DB_VER = 1; 
	String LOG_TAG = "DbManager";
	/**
	 * Shared handle for all queries. It is set in the constructor and cleared by closeDatabase,
	 * and delete, update, select, selectCursor and the version methods use it without a null
	 * check.
	 */
	SQLiteDatabase db = null;
	private Context context;
	/**
	 * Compared with "user_db.sqlite" in onCreate and onUpgrade to decide whether schema changes
	 * apply.
	 */
	String dbName = "";
	private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
	private final Lock readLock = rwl.readLock();
    private final Lock writeLock = rwl.writeLock();
	
	public abstract String getTableName();
	public abstract String getCreateTable();
	
	/**
	 * Calling getWritableDatabase here runs onCreate or onUpgrade before the subclass's own field
	 * initializers have run. Overrides of getTableName and getCreateTable must therefore not read
	 * subclass fields.
	 */
	public DbManager(Context context, String dbName, int dbVersion) {
		super(context, dbName, null, dbVersion);
		this.dbName = dbName;
		Log.d(LOG_TAG, "constructor called");
		this.context = context;
		db = getWritableDatabase();
	}
	
	/**
	 * With a DbContext, dbName is used as the full path of the file to open.
	 */
	public DbManager(DbContext context, String dbName, int dbVersion) {		
		super(context, dbName, null, dbVersion);
		this.dbName = dbName;
		Log.d(LOG_TAG, "constructor called");
		this.context  = context;
		db = getWritableDatabase();
	}
	
	public DbManager(DbContext context, String dbName) {
		this(context, dbName, MY_DB_VER);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Only the user database gets a table created here. Files opened by path must already hold
		// their tables, so a subclass whose create statement is null or empty never has it run
		// from this branch.
		if(dbName.equals("user_db.sqlite")) {
			db.execSQL(getCreateTable());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(LOG_TAG, "onUpgrade() called. Old version = " + oldVersion + ", new version = " + newVersion);
		// The only upgrade step: a user database moving up from version 4 gains the app_id column
		// on markers. Other old versions change nothing here.
		if(dbName.equals("user_db.sqlite") && oldVersion == 4) {				
			Log.d(LOG_TAG, "Alter table call");
			db.execSQL("ALTER TABLE markers ADD COLUMN app_id TEXT");
		}		
	}
	
	/**
	 * Reopens the handle after closeDatabase; if db is already open, nothing changes.
	 */
	public void initDatabase() {
		if(db == null) {
            db = getWritableDatabase();
		} 
	}
	
	public void closeDatabase() {
		if(db != null) {
			Log.d(LOG_TAG, "Закрыли DB");
			db.close();			
			db = null;
		}
	}

	public String getDropTable() {
		return "DROP TABLE IF EXISTS " + getTableName();
	}

    /**
     * Returns the new row id, or -1 when the insert fails. SQLiteDatabase.insert gives -1 on its
     * own errors, and any exception is logged and leaves insertId at -1. The read lock is held for
     * the length of the call.
     */
    public long insert(ContentValues values, String nullColumnHack) {
        readLock.lock();
        long insertId = -1;
        try {
            insertId = db.insert(getTableName(), nullColumnHack, values);
        } catch (SQLiteException ex) {
            Log.d(LOG_TAG, "SQLiteException= " + ex);
        } catch (Exception ex) {
            Log.d(LOG_TAG, "1 Exception= " + ex);
        } finally {
            readLock.unlock();
        }
        return insertId;
    }

    public long insert(ContentValues values) {
        return insert(values, null);
    }

	/**
	 * Runs the create statement without checking for the table first. The CREATE TABLE strings
	 * used here fail with SQLiteException when the table already exists, so call
	 * isTableExistsWithoutCreating first.
	 */
	public boolean createTable() {
		if(db == null) {
			Log.d(LOG_TAG, "DB IS NULL!!!!");
			return false;
		}
		db.execSQL(getCreateTable());
		return true;
	}

	/**
	 * Returns whether the table existed before the call. When it is missing, onCreate runs and the
	 * result is still false. For example, a fresh user_db.sqlite without easy_search gives false
	 * and the table is then created, so the next call gives true.
	 */
	public boolean isTableExists() {
		if(db == null) {
			return false;
		}
		Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '"+getTableName()+"'", null);
		boolean res = false;
		if(cursor != null) {
			if(cursor.getCount() > 0) {
				res = true;
				cursor.close();
				return res;
			}
			cursor.close();
		}
		// to prevent missing tables
		onCreate(db);
		return res; 
	}

	/**
	 * Same lookup in sqlite_master as isTableExists, but a missing table is only reported, never
	 * created.
	 */
	private boolean isTableExistsWithoutCreating(SQLiteDatabase db) {
		if(db == null) {
			return false;
		}
		Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '"+getTableName()+"'", null);
		boolean res = false;
		if(cursor != null) {
			if(cursor.getCount() > 0) {
				res = true;
				cursor.close();
				return res;
			}
			cursor.close();
		}
		return res; 
	}

	public boolean isTableExistsWithoutCreating() {
		return isTableExistsWithoutCreating(db);
	}
	
	/**
	 * Creates the table only through onCreate, so this has an effect only for user_db.sqlite
	 * helpers.
	 */
	public void createTableIfNotExists() {
		Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '"+getTableName()+"'", null);
		if(cursor != null) {
			if(cursor.getCount() > 0) {
				cursor.close();
				return;
			}
			cursor.close();
		} 
		onCreate(db);
	}

	/**
	 * A null where clause deletes every row; the return value is the number of rows removed.
	 */
	public int delete() {
		return delete(null, null);
	}

	public int delete(String whereClause, String[] args) {
		return db.delete(getTableName(), whereClause, args);
	}

	/**
	 * The count of updated rows is discarded, and any failure is only logged.
	 */
	public void update(ContentValues values, String where, String[] args) {
        try {
            db.update(getTableName(), values, where, args);
        } catch (Exception ex) {
            Log.d(LOG_TAG, "2 Exception= " + ex);
        }
	}
	
	/**
	 * Keys the result by row position from 0 in cursor order, and each row maps column name to its
	 * value read as a string. For example, columns {"name","map_id"} over two rows give
	 * {0:{name:…, map_id:"7"}, 1:{…}}. columns must not be null. On SQLiteException or
	 * IllegalArgumentException the error is logged and sent to FlurryUtil.onError, and the rows
	 * collected so far, usually none, are returned.
	 */
	public SparseArray<HashMap<String, String>> select(String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		SparseArray<HashMap<String, String>> result = new SparseArray<HashMap<String, String>>();
		try {
			Cursor cursor = db.query(getTableName(), columns, selection, selectionArgs, null, null, orderBy, limit);
			if(cursor != null) {
				int i = 0;
				if(cursor.moveToFirst()) {
					do {
						HashMap<String, String> row = new HashMap<String, String>();
						for(int j = 0; j < columns.length; j++) {
							row.put(columns[j], cursor.getString(cursor.getColumnIndex(columns[j])));
						}
						result.put(i, row);
						i++;
					} while (cursor.moveToNext());
				}
				cursor.close();
			}

		} catch (SQLiteException e1) {
		    Log.e(LOG_TAG, e1.getMessage());
		    FlurryUtil.onError(LOG_TAG, "select (" + dbName + ", " + getTableName() + ", " + selection, e1);
		} catch (IllegalArgumentException e2) {
			Log.e(LOG_TAG, "IllegalArgumentException select");
			FlurryUtil.onError(LOG_TAG, "select (" + dbName + ", " + getTableName() + ", " + selection, e2);
		}
		return result;
	}

	/**
	 * Hands back the open cursor over every row; the caller must close it.
	 */
	public Cursor selectCursor(String[] columns) {
		return selectCursor(columns, null);
	}

	public Cursor selectCursor(String[] columns, String orderBy) {
		return db.query(getTableName(), columns, null, null, null, null, orderBy, null);
	}
		
	public SparseArray<HashMap<String, String>> select(String[] columns, String selection, String[] selectionArgs) {
		return select(columns, selection, selectionArgs, null, null, null, null);
	}

    public SparseArray<HashMap<String, String>> select(String[] columns, String selection, String[] selectionArgs, String orderBy) {
        return select(columns, selection, selectionArgs, null, null, orderBy, null);
    }

	public SparseArray<HashMap<String, String>> select(String[] columns) {
		return select(columns, null, null, null, null, null, null);
	}

    public SparseArray<HashMap<String, String>> select(String[] columns, String orderBy) {
        return select(columns, null, null, null, null, orderBy, null);
    }
	
	/**
	 * Reads the file's user_version, the number SQLiteOpenHelper compares against when deciding to
	 * run onUpgrade.
	 */
	public int getVersion() {
		return db.getVersion();		
	}

	public void setVersion(int version) {
		db.setVersion(version);		
	}

	/**
	 * Copies the bundled main.sqlite into the folder that holds user_db.sqlite, under the name
	 * Settings returns. Copying goes in 1 KB chunks; an IOException is logged and the streams are
	 * closed.
	 */
	public void copyDatabaseFromAsset() {
		InputStream ip = null;
		OutputStream op = null;
		try {
			// Only the parent folder of this path is used, as the folder the copy is written to.
			File file = context.getDatabasePath("user_db.sqlite");
			String pathToDb = file.getParent(); // we extract the database path
			// The output file name comes from Settings, so the copy does not necessarily land on
			// user_db.sqlite itself.
			String dbName = new Settings().getDbFileNameIfDbNotExisting(context);

			ip = context.getAssets().open("main.sqlite");

			String outFileName = pathToDb + "/" + dbName;
			Log.d(LOG_TAG, "outputFileName= " + outFileName);
			op = new FileOutputStream(outFileName);

			byte[] buffer = new byte[1024];
			int length;

			// read returns -1 at end of stream, which ends the loop; each pass writes only the
			// bytes actually read.
			while ((length = ip.read(buffer)) > 0) {
				op.write(buffer, 0, length);
			}
			op.flush();
			op.close();
			ip.close();

		} catch (IOException e) {
			Log.d(LOG_TAG, "IOException");
			IOUtils.closeQuietly(op);
			IOUtils.closeQuietly(ip);
		}
	}

	/**
	 * Reports false when the database is closed instead of throwing.
	 */
	public boolean inTransaction() {
        if(db == null) return false;
		return db.inTransaction();
	}

	/**
	 * Without a setTransactionSuccessful call since beginTransaction, this rolls the changes back.
	 * Like the other transaction wrappers, it does nothing when db is null.
	 */
	public void endTransaction() {
        if(db != null) {
            db.endTransaction();
        }
	}

	public void beginTransaction() {
        if(db != null) {
            db.beginTransaction();
        }
	}

	public void setTransactionSuccessful() {
        if(db != null) {
            db.setTransactionSuccessful();
        }
	}

}
