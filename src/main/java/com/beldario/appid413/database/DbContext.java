/*
 * Makes SQLiteOpenHelper take a database name as a full file path instead of a name inside the
 * app's databases folder. It then opens that file directly and ignores the requested mode and
 * cursor factory. The DbContext-based DbManager constructors build on this.
 */
package com.beldario.appid413.database;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;

public class DbContext extends ContextWrapper {
	private static final String TAG = "DbContext";
	
	public DbContext(Context context) {
		super(context);
		Log.d(TAG, "Constructor called");
	}

	/**
	 * SQLiteOpenHelper opens the file that this returns, so the name is the path as given.
	 */
	@Override
	public File getDatabasePath(String name) {
		return new File(name);
	}

	/**
	 * Sends the error-handler overload to the three-argument one below, so both entry points open
	 * the file the same way.
	 */
	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode,
			SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
		return this.openOrCreateDatabase(name, mode, factory);
	}

	/**
	 * Passes only NO_LOCALIZED_COLLATORS as flags, so the file is opened read-write and is not
	 * created when it is missing.
	 */
	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode,
			SQLiteDatabase.CursorFactory factory) {
		Log.d(TAG, "openOrCreateDatabase");
		return SQLiteDatabase.openDatabase(name, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	}

}
