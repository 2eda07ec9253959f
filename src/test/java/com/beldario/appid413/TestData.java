/*
 * Sets up what the app expects to find on a device. It grants storage and location permissions on
 * mounted external storage with free space, writes a minimal mapsforge map file under the mobotex
 * folder, and writes an SQLite places database at the store's expansion file path. The tests call
 * grantAndMakeRoom before the install methods, so the files land on storage the app sees as
 * mounted and with room. installMap and installMainDb only pick the path. writeMapFile and
 * writeMainDb produce the bytes and tables and can be aimed at any file, which is how the tests
 * build zipped and expansion copies.
 */
package com.beldario.appid413;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

/** Data the store and the backend would deliver, placed where the app looks for it. */
public final class TestData {
    /**
     * Used both as the folder name under Android/obb and inside each expansion file name, so it
     * has to match the app's package.
     */
    public static final String PKG = "com.beldario.appid413";

    private TestData() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The user allows storage and location, and the storage is mounted and has room. */
    public static void grantAndMakeRoom() {
        // Set before anything reads the state, so the app's mounted check passes when a screen
        // opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Total blocks are 1 << 20 = 1,048,576, and free and available blocks are each 1 << 19 =
        // 524,288, so the storage reads as half full rather than empty.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
    }

    public static File mobotexFolder() {
        // The root for the offline map, its routing graph and unzipped downloads; it is created
        // lazily by the install methods through mkdirs.
        return new File(Environment.getExternalStorageDirectory(), "mobotex");
    }

    /** The offline map as the unzipped download leaves it: mobotex/offlineMap413-gh/offlineMap413.map. */
    public static File installMap() throws IOException {
        // mkdirs also creates the mobotex parent, and it does nothing if the folder already
        // exists, so installing twice in one test is harmless.
        File dir = new File(mobotexFolder(), "offlineMap413-gh");
        dir.mkdirs();
        File map = new File(dir, "offlineMap413.map");
        writeMapFile(map);
        return map;
    }

    /** A mapsforge map file (version 3) over the city with one empty zoom interval and no tiles. */
    public static void writeMapFile(File file) throws IOException {
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(rest);
        // The header fields written to out add up to 72 bytes: 4+8+8+16+2+1+8+1+2+2+1+1+1+1+8+8.
        int headerSize = 72;
        // The 20-byte magic string, the 4-byte header size, the 72-byte header and 16 trailing
        // zero bytes give 112.
        long fileSize = 20 + 4 + headerSize + 16;
        out.writeInt(3);
        out.writeLong(fileSize);
        out.writeLong(1704067200000L);
        // Four bounds in millionths of a degree: 55.5 to 56.0 latitude and 37.3 to 37.9 longitude,
        // whose middle 55.75/37.6 is where MapScreenTest expects a link-less start to land.
        out.writeInt(55500000);
        out.writeInt(37300000);
        out.writeInt(56000000);
        out.writeInt(37900000);
        out.writeShort(256);
        // Length prefix for the projection name that follows, which is 8 ASCII characters.
        out.writeByte(8);
        out.write("Mercator".getBytes(StandardCharsets.US_ASCII));
        out.writeByte(0);
        out.writeShort(0);
        out.writeShort(0);
        // One zoom interval follows, with base zoom 14 and zooms 0 to 21.
        out.writeByte(1);
        out.writeByte(14);
        out.writeByte(0);
        out.writeByte(21);
        // The interval's data starts right after the header at byte 96 (20+4+72) and is 16 bytes
        // long, which matches the zero block written next and the fileSize above.
        out.writeLong(20 + 4 + headerSize);
        out.writeLong(16);
        out.write(new byte[16]);
        // The magic string and header size go out first, and the buffered rest after them; the 72
        // counts only the bytes after the size field itself.
        try (FileOutputStream f = new FileOutputStream(file)) {
            f.write("mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII));
            new DataOutputStream(f).writeInt(headerSize);
            f.write(rest.toByteArray());
        }
    }

    public static File obbFile(String type) {
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + PKG);
        dir.mkdirs();
        // Builds a name such as "patch.174.com.beldario.appid413.obb", with the type as the
        // leading word, in the folder where the store places expansion files.
        return new File(dir, type + ".174." + PKG + ".obb");
    }

    /** The places database as the store's patch expansion file delivers it. */
    public static File installMainDb() {
        // The places database is written under the patch name; MapDownloadTest uses the main name
        // for a zipped map.
        File file = obbFile("patch");
        writeMainDb(file);
        return file;
    }

    /**
     * Version 9; a root category "Museums" (id 1) holding category "Art" (id 10) with two places,
     * and a place "Kremlin" in category 11.
     */
    public static void writeMainDb(File file) {
        // Call once per fresh file: the CREATE TABLE statements below fail if the tables already
        // exist.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE version (sqlite TEXT)");
        db.execSQL("INSERT INTO version VALUES ('9')");
        db.execSQL("CREATE TABLE map_list_first (map_id INTEGER, map_name_en TEXT, map_name_ru TEXT)");
        // Root categories; the map_list rows point at them through map_id_first, so Art (10) sits
        // under Museums (1) and Kremlin (11) under Sights (2).
        db.execSQL("INSERT INTO map_list_first VALUES (1, 'Museums', 'Музеи'), (2, 'Sights', 'Достопримечательности')");
        db.execSQL("CREATE TABLE map_list (map_id INTEGER, map_id_first INTEGER, map_name TEXT, map_name_en TEXT, map_name_ru TEXT)");
        db.execSQL("INSERT INTO map_list VALUES (10, 1, 'Art', 'Art', 'Искусство'), (11, 2, 'Kremlin', 'Kremlin', 'Кремль')");
        db.execSQL("CREATE TABLE markers (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, icon_url, name NOT NULL,"
                + " latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, more_info_url, description, favorite BOOL, map_name TEXT,"
                + " map_id INTEGER, recommended BOOL, user_point BOOL, server_id INTEGER, country, city, address, gallery,"
                + " gallery_author TEXT, author TEXT, updated BOOL)");
        // Two markers in category 10 and one in 11; server ids 101 to 103 keep each row
        // distinguishable.
        place(db, "Tretyakov Gallery", 55.7415, 37.6208, 10, 101, "Lavrushinsky lane 10");
        place(db, "Pushkin Museum", 55.7473, 37.6051, 10, 102, "Volkhonka 12");
        place(db, "Kremlin", 55.7520, 37.6175, 11, 103, "Red Square");
        db.close();
    }

    /**
     * Fills only name, position, category, server id, address and a derived description. The id
     * comes from AUTOINCREMENT, and every other column, such as favorite or icon_url, stays null.
     */
    private static void place(SQLiteDatabase db, String name, double lat, double lon, int mapId, int serverId, String address) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("latitude", lat);
        v.put("longitude", lon);
        v.put("map_id", mapId);
        v.put("server_id", serverId);
        v.put("address", address);
        v.put("description", name + " description");
        db.insert("markers", null, v);
    }
}
