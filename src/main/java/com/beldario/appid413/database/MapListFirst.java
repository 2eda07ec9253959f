/*
 * Names the "map_list_first" table in a file opened by path; it offers no create statement, so the
 * table must already exist.
 */
package com.beldario.appid413.database;

import android.content.Context;

public class MapListFirst extends DbManager {

	public MapListFirst(Context context, String dbName) {
		super(new DbContext(context), dbName);
	}

	@Override
	public String getCreateTable() {
		return "";
	}

	@Override
	public String getTableName() {
		return "map_list_first";
	}

}
