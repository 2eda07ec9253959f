/*
 * Names the "hotels" table in a database file opened by path through DbContext; the table must
 * already exist there.
 */
package com.beldario.appid413.database;

import android.content.Context;

public class HotelsTable extends DbManager{

	public HotelsTable(Context context, String dbName) {
		super(new DbContext(context), dbName);
	}

	@Override
	public String getCreateTable() {
		return null;
	}

	@Override
	public String getTableName() {
		return "hotels";
	}

}
