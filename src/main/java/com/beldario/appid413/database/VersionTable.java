/*
 * Names the "version" table in a database file opened by path through DbContext; the table must
 * already exist in that file.
 */
package com.beldario.appid413.database;

import android.content.Context;

public class VersionTable extends DbManager {

	public VersionTable(Context context, String dbName) {
		super(new DbContext(context), dbName);
	}

	@Override
	public String getCreateTable() {
		return null;
	}

	@Override
	public String getTableName() {
		return "version";
	}

}
