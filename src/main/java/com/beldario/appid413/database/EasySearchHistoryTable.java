/*
 * Helper for the easy_search_history table in user_db.sqlite. Its create statement runs in
 * onCreate only when this helper is the one that creates the file; otherwise
 * createTableIfNotExists adds the table.
 */
package com.beldario.appid413.database;

import android.content.Context;

import com.beldario.appid413.helper.Settings;

public class EasySearchHistoryTable extends DbManager {

	
	public EasySearchHistoryTable(Context context) {
		super(context, "user_db.sqlite", Settings.USER_DB_VERSION);
		
	}

	@Override
	public String getCreateTable() {
		return "CREATE TABLE "+ getTableName() +" (_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , name TEXT NOT NULL , address TEXT NOT NULL, server_id TEXT NOT NULL, latitude TEXT NOT NULL, longitude TEXT NOT NULL, map_id TEXT NOT NULL)";
	}

	@Override
	public String getTableName() {		
		return "easy_search_history";
	}
	
	/**
	 * Every column of the create statement, in order, ready to pass to select for whole rows.
	 */
	public final String[] ALL_COLUMNS = new String[]{"_id", "name", "address", "server_id", "latitude", "longitude", "map_id"};	

}
