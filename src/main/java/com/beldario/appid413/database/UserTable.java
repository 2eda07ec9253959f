/*
 * Helper for the user's own markers table in user_db.sqlite. It shares the "markers" name with
 * MarkersTable, but its schema adds contact, opening-hours, description-source and app_id columns.
 */
package com.beldario.appid413.database;

import android.content.Context;

import com.beldario.appid413.helper.Settings;

public class UserTable extends DbManager {

  
  /**
   * 26 columns in create-statement order. app_id, the last column of the create statement, is not
   * among them, so select(allUserColumns) does not return it.
   */
  static public final String[] allUserColumns  = new String[] {"id", "icon_url", "name", "latitude", "longitude", "more_info_url", "description", "favorite", "map_name", 
    "map_id", "recommended","user_point", "server_id","country", "city", "address", "gallery", "gallery_author", "author", "updated", 
    "tel_ext",  "website", "email", "opening_hours","descriptionUrl", "descriptionAuthor"};
  
  public UserTable(Context context) {
    super(context, "user_db.sqlite", Settings.USER_DB_VERSION);
  }

  @Override
  public String getTableName() {
    return "markers";
  }

  @Override
  public String getCreateTable() {
    return "CREATE TABLE markers (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , "
    		+ "icon_url , name NOT NULL , latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, more_info_url, "
    		+ "description,favorite BOOL, map_name TEXT, map_id INTEGER, recommended BOOL, "
    		+ "user_point BOOL, server_id INTEGER, country , city , address, gallery, "
    		+ "gallery_author TEXT, author TEXT, updated BOOL, tel_ext TEXT, website, email, "
    		+ "opening_hours, descriptionUrl TEXT, descriptionAuthor INTEGER, app_id TEXT)";
  }

}
