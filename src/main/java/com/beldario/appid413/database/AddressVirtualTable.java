/*
 * Names the "addr_search_virtual" table in a database file opened by path through DbContext; it
 * has no create statement, so the file must already contain the table.
 */
package com.beldario.appid413.database;

import android.content.Context;

public class AddressVirtualTable extends DbManager {

	public AddressVirtualTable(Context context, String dbName) {
		super(new DbContext(context), dbName);
	}

	@Override
	public String getCreateTable() {
		return null;
	}

	@Override
	public String getTableName() {
		return "addr_search_virtual";
	}

}
