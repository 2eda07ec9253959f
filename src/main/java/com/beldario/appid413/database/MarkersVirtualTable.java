/*
 * Helper for an FTS4 full-text table over marker names and coordinates in a database file opened
 * by path, built with the unicode61 tokenizer.
 */
package com.beldario.appid413.database;

import android.content.Context;

public class MarkersVirtualTable extends DbManager {

	public MarkersVirtualTable(Context context, String dbName) {
		super(new DbContext(context), dbName);
	}

	@Override
	public String getCreateTable() {
		return "CREATE VIRTUAL TABLE IF NOT EXISTS " + getTableName() + " USING fts4 (name NOT NULL, latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, server_id INTEGER, tokenize=unicode61)";
	}

	@Override
	public String getTableName() {
		return "markers_virtual";
	}

    /**
     * Copies every row of markers in the same file into the full-text table. Rows already there
     * remain, so a second call adds each marker again unless delete() empties the table first.
     */
    public void insertDataToVirtualTable() {
        String sql = "INSERT INTO markers_virtual (name, latitude, longitude, server_id) " +
                    "SELECT name, latitude, longitude, server_id " +
                    "FROM markers";
        db.execSQL(sql);
    }
}
