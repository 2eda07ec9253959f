/*
 * Names the "addr_search" table inside a database file opened through DbContext by its path; it
 * has no create statement, so the table must already exist in that file.
 */
package com.beldario.appid413.database;

import android.content.Context;

public class AddressTable extends DbManager {

	public AddressTable(Context context, String dbName) {
		
		super(new DbContext(context), dbName);
	}

	@Override
	public String getCreateTable() {
		return null;
	}

	@Override
	public String getTableName() {
		return "addr_search";
	}

}
