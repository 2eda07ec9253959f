/*
 * Helper for the map_list table in a database file opened by path. The create statement runs only
 * through createTable, because onCreate skips files other than user_db.sqlite.
 */
package com.beldario.appid413.database;

import android.content.Context;

public class MapList extends DbManager {

	public MapList(Context context, String dbName) {
		super(new DbContext(context), dbName);
	}

	@Override
	public String getTableName() {
		return "map_list";
	}

	@Override
	public String getCreateTable() {
		return "CREATE TABLE map_list (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , map_id INTEGER , map_name TEXT, map_icon TEXT)";
	}


}
