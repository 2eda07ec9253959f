package com.beldario.appid413.database;

import android.content.Context;

/**
 * The "author" table: the author and license of each marker's content.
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
		return "CREATE TABLE author (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , authorId, author, authorUrl, license)";
	}

}
