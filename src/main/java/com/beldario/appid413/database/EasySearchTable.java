/*
 * Helper for the easy_search table in user_db.sqlite, with the same columns as the history table
 * plus is_history. The table is created through onCreate or createTableIfNotExists.
 */
package com.beldario.appid413.database;

import android.content.Context;

import com.beldario.appid413.helper.Settings;

public class EasySearchTable extends DbManager {

	public EasySearchTable(Context context) {
		super(context, "user_db.sqlite", Settings.USER_DB_VERSION);
		
	}

	@Override
	public String getCreateTable() {
		return "CREATE TABLE "+ getTableName() +" (_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , name TEXT NOT NULL , address TEXT NOT NULL, server_id TEXT NOT NULL, latitude TEXT NOT NULL, longitude TEXT NOT NULL, map_id TEXT NOT NULL, is_history BOOL NOT NULL)";
	}

	@Override
	public String getTableName() {		
		return "easy_search";
	}
	
	/**
	 * All eight columns of the create statement, in order, for select calls that need whole rows.
	 */
	public final String[] ALL_COLUMNS = new String[]{"_id", "name", "address", "server_id", "latitude", "longitude", "map_id", "is_history"};
	
}
