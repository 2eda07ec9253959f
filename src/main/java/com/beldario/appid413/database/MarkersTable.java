/*
 * Helper for the markers table of a database file opened by path. Its create statement runs only
 * through an explicit createTable call, because onCreate handles only user_db.sqlite.
 */
package com.beldario.appid413.database;

import android.content.Context;

public class MarkersTable extends DbManager {

	/**
	 * The columns read by select(MAIN_COLUMNS). If any of them is missing from the opened file,
	 * the query throws, and select logs it and returns an empty result.
	 */
	public static final String[] MAIN_COLUMNS = { "latitude", "longitude", "name", "server_id", "map_id", "ratingPlus" , "lang", "icon_url" };

	public MarkersTable(Context context, String dbName) {
		super(new DbContext(context), dbName);
	}

	@Override
	public String getTableName() {
		return "markers";
	}

	@Override
	public String getCreateTable() {
		return "CREATE TABLE markers (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , icon_url , name NOT NULL , latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, more_info_url, description,favorite BOOL, map_name TEXT, map_id INTEGER, recommended BOOL, user_point BOOL, server_id INTEGER, country , city , address, gallery, gallery_author TEXT, author TEXT, updated BOOL)";
	}

}
