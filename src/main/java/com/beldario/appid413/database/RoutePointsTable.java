/*
 * Helper for the route_points table in user_db.sqlite. Each row is a marker's full data plus
 * ratings, the id of the route it belongs to, its position in that route and a distance.
 */
package com.beldario.appid413.database;

import android.content.Context;

import com.beldario.appid413.helper.Settings;

public class RoutePointsTable extends DbManager {

  /**
   * The 31 columns of the create statement, in the same order, so select(allUserColumns) returns
   * whole rows.
   */
  static public final String[] allUserColumns = new String[] { "id", "icon_url", "name", "latitude", "longitude",
      "more_info_url", "description", "favorite", "map_name", "map_id", "recommended", "user_point", "server_id",
      "country", "city", "address", "gallery", "gallery_author", "author", "updated", "tel_ext", "website", "email",
      "opening_hours", "descriptionUrl", "descriptionAuthor", "ratingPlus", "ratingMinus", "route_id", "my_order",
      "distance" };

  public RoutePointsTable(Context context) {
    super(context, "user_db.sqlite", Settings.USER_DB_VERSION);
  }

  @Override
  public String getTableName() {
    return "route_points";
  }

  /**
   * The marker columns of UserTable without app_id, followed by ratingPlus, ratingMinus, route_id,
   * my_order and distance. route_id links each point to a row of the route table, and my_order
   * holds its place in that route.
   */
  @Override
  public String getCreateTable() {
    return "CREATE TABLE route_points (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , "
        + "icon_url , name NOT NULL , latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, more_info_url, "
        + "description,favorite BOOL, map_name TEXT, map_id INTEGER, recommended BOOL, "
        + "user_point BOOL, server_id INTEGER, country , city , address, gallery, "
        + "gallery_author TEXT, author TEXT, updated BOOL, tel_ext TEXT, website, email, "
        + "opening_hours, descriptionUrl TEXT, descriptionAuthor INTEGER, "
        + "ratingPlus INTEGER,ratingMinus INTEGER, route_id INTEGER, my_order INTEGER, distance TEXT)";
  }

}
