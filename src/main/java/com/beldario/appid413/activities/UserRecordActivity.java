/*
 * Inserts a user-created point into the user table and returns its server id: the table is created
 * if needed, a missing id is replaced with a random integer, a missing name falls back to the
 * address, null text fields become empty strings and the row is flagged as a user point.
 */
package com.beldario.appid413.activities;

import android.content.ContentValues;

import com.beldario.appid413.database.DbManager;
import com.beldario.appid413.database.UserTable;

import java.util.Random;

public abstract class UserRecordActivity extends DownloadActivity {

    public String insertUserRecord(String serverId, String name, String dbAddress, String dbLatitude, String dbLongitude){
        DbManager userTable = new UserTable(this);
        userTable.createTableIfNotExists();

        ContentValues values = new ContentValues();
        if(serverId == null || serverId.equals("")){
            // The random id can be negative, and uniqueness is not checked; the generated value is
            // returned so the caller knows the id that was stored.
            serverId = String.valueOf(new Random().nextInt());
            values.put("server_id", serverId);
        }else {
            values.put("server_id", serverId);
        }
        // A null or empty name is replaced by the address, or by "" when the address is null too.
        if(name == null || name.equals("")){
            if (dbAddress != null){
                values.put("name", dbAddress);
            }else {
                values.put("name", "");
            }
        }else {
            values.put("name", name);
        }
        values.put("country", "");
        values.put("city", "");
        if(dbAddress != null){
            values.put("address", dbAddress);
        }else {
            values.put("address", "");
        }
        values.put("icon_url", "");
        if(dbLatitude != null){
            values.put("latitude", dbLatitude);
        }else {
            values.put("latitude", "");
        }
        if(dbLongitude != null){
            values.put("longitude", dbLongitude);
        }else {
            values.put("longitude", "");
        }
        values.put("more_info_url", "");
        // New rows start as non-favorite (0) and are marked as user points (1).
        values.put("favorite", 0);
        values.put("user_point", 1);
        values.put("description", "");
        userTable.insert(values);
        // The database is closed after the single insert, so each call opens its own connection
        // through a new UserTable.
        userTable.closeDatabase();
        return serverId;
    }
}
