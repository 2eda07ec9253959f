package com.beldario.appid413.database;

import android.content.Context;

/**
 * The table name is "author" but the create statement builds markers, so createTableIfNotExists
 * checks one table and would build the other.
 */
public class MarkersLicense extends DbManager {

	public MarkersLicense(Context context, String dbName) {
		super(new DbContext(context), dbName);
	}

	@Override
	public String getTableName() {
		return "author";
	}

	@Override
	public String getCreateTable() {
		return "CREATE TABLE markers (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , authorId, author, authorUrl, license)";
	}

}
