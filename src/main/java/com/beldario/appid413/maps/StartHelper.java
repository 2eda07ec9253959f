/*
 * Prepares offline map data at startup. It copies a bundled world map asset into internal storage,
 * unpacks the main expansion (.obb) archive into the map folder, and checks that the unpacked
 * files exist and match their .md5 companions. It also checks that a local database is new enough.
 * Paths depend on appId, which updateAppId can change between calls. Unzipping reports each
 * extracted file through the abstract updateZipStatus, and all file I/O runs on the calling
 * thread.
 */
package com.beldario.appid413.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.beldario.appid413.database.VersionTable;
import com.beldario.appid413.helper.FlurryUtil;
import com.beldario.appid413.helper.Helper;
import com.beldario.appid413.helper.MyPreferencesManager;
import com.beldario.appid413.helper.Settings;
import com.beldario.appid413.helper.V4Helper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public abstract class StartHelper {

    public static final String TAG = "StartHelper";
    public static final String PATCH = "patch";
    private static final String MAIN = "main";
    private Context context;
    /**
     * Part of every offline-map path; for example, appId "7" gives the folder offlineMap7-gh,
     * which holds offlineMap7.map.
     */
    private String appId = "";
    private Helper helper;
    private MyPreferencesManager myPreferencesManager;

    public StartHelper(final Context context, final String appId,
                       final MyPreferencesManager myPreferencesManager) {
        this.appId = appId;
        this.context = context;
        this.helper = new Helper(context);
        this.myPreferencesManager = myPreferencesManager;
    }

    /**
     * Only later path lookups see the new value; files already unpacked under the old id are left
     * as they are.
     */
    public void updateAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Streams the bundled world.map asset into internal storage in 1 KB chunks; on an IOException
     * it logs and removes the partial file.
     */
    public void copyWorldMap() {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = context.getAssets().open("world.map");
            String outFileName = context.getFilesDir() + File.separator
                    + "world" + ".map";
            outputStream = new FileOutputStream(outFileName);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream; the > 0 test stops there and writes only the bytes
            // actually read.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }

            outputStream.flush();
            outputStream.close();
            inputStream.close();
        } catch (IOException e) {
            Log.d(TAG, "IOException");
            IOUtils.closeQuietly(outputStream);
            IOUtils.closeQuietly(inputStream);
            // Deleting the partial file keeps checkIsWorldMapExists from reporting a truncated
            // copy as present.
            new File(context.getFilesDir(), "world.map").delete();
        }
    }

    public boolean checkIsWorldMapExists() {
        File worldMapFile = new File(context.getFilesDir() + File.separator
                + "world" + ".map");

        if (worldMapFile.exists()) {
            Log.d(TAG, "World map exist");
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only when the folder <mobotex folder>offlineMap<appId>-gh exists and contains
     * offlineMap<appId>.map; the file's contents are not examined.
     */
    public boolean checkIsMapExists() {
        File mapDir = new File(helper.getMobotexFolder() + "offlineMap" + appId + "-gh");

        if (mapDir.isDirectory()) {
            File mapFile = new File(helper.getMobotexFolder() + "offlineMap" + appId
                    + "-gh/" + "offlineMap" + appId + ".map");

            if (mapFile.exists()) {
                Log.d(TAG, "Map exist");
            } else {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Outcomes in order: a folder that is missing or cannot be listed passes; a map that V4Helper
     * says must be V4 but is not fails; a folder without any .md5 file passes; a data file without
     * its .md5 companion fails; otherwise every .md5 must equal the digest of its data file.
     */
    public boolean checkIsMapFilesValid() {
        File mapDir = new File(helper.getMobotexFolder() + "offlineMap" + appId + "-gh");

        if (mapDir.isDirectory()) {
            File[] files = mapDir.listFiles();
            if (files == null) {
                Log.d(TAG, "No folder");
                return true;
            }

            if (V4Helper.isMapMustV4(appId) && !V4Helper.isV4Map(appId, helper.getMobotexFolder())) {
                Log.d(TAG, "Map should be V4, but this is V3 map.");
                return false;    
            }
            
            boolean isHaveMd5Files = isHaveMd5Files(files);
            if (!isHaveMd5Files) {
                Log.d(TAG, "No md5 files");
                return true;
            }

            boolean isAllFilesHavePair = isAllFilesHavePair(files);
            if (!isAllFilesHavePair) {
                Log.d(TAG, "Not all files have pair");
                return false;
            }


            for (File file : files) {
                if (file.getAbsolutePath().endsWith(".md5")) {
                    try {
                        // Removing ".md5" gives the data file, e.g. offlineMap7.map.md5 becomes
                        // offlineMap7.map. The stored text is compared exactly, so trailing
                        // whitespace or upper-case hex counts as a mismatch.
                        File mainFile = new File(file.getAbsolutePath().replace(".md5", ""));
                        String sentMd5 = FileUtils.readFileToString(file);
                        // calculateMD5 returns null for a missing data file, and null never equals
                        // the stored text, so a lone .md5 also fails the check.
                        String generatedMd5 = calculateMD5(mainFile);

                        if (!sentMd5.equals(generatedMd5)) {
                            Log.d(TAG, "Invalid md5. Sent md5: " + sentMd5 + ", generated md5: "
                                    + generatedMd5 + ". File: " + mainFile.getAbsolutePath());
                            return false;
                        }

                    } catch (Exception e) {
                        FlurryUtil.onError(TAG, "checkIsMapFilesValid", e);
                        Log.d(TAG, "Invalid md5: " + e.getMessage());
                        return false;
                    }
                }
            }

        }

        Log.d(TAG, "Md5 is valid !!!");

        return true;
    }

    /**
     * Every entry not ending in .md5, subdirectories included, needs a sibling named <name>.md5.
     */
    private boolean isAllFilesHavePair(File[] files) {
        for (File file : files) {
            if (!file.getAbsolutePath().endsWith(".md5")) {
                File md5File = new File(file.getAbsolutePath() + ".md5");
                if (!md5File.exists()) {
                    return false;
                }
            }
        }

        return true;
    }

    private boolean isHaveMd5Files(File[] files) {
        for (File file : files) {
            if (file.getAbsolutePath().endsWith(".md5")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads the file in 8 KB blocks and returns lower-case hex padded to 32 digits. It returns
     * null if MD5 is unavailable or the file cannot be opened, and turns a read error into a
     * RuntimeException.
     */
    public String calculateMD5(File file) {
        MessageDigest digest;

        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Exception while getting digest", e);
            return null;
        }

        InputStream is;

        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Exception while getting FileInputStream", e);
            return null;
        }

        byte[] buffer = new byte[8192];
        int read;

        try {
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }

            byte[] md5sum = digest.digest();
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);
            // BigInteger drops leading zeros; for example, a digest starting with bytes 0x00 0x0f
            // prints only 29 hex digits. "%32s" pads the left with spaces, and those become zeros.
            output = String.format("%32s", output).replace(' ', '0');
            return output;

        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(TAG, "Exception on closing MD5 input stream", e);
            }
        }
    }

    /**
     * Unzips the main .obb into the map folder if the file exists. Failures are only logged, so
     * callers learn the outcome from the existence and md5 checks.
     */
    public void copyMap() {
        String expansionPath = getAPKExpansionFiles(MAIN);

        Log.d(TAG, "expansionPath: " + expansionPath);

        File expansionFile = new File(expansionPath);
        boolean isFileExist = expansionFile.exists();
        // An empty path from getAPKExpansionFiles gives a File that does not exist, so the unzip
        // is skipped.
        if (isFileExist && startUnZip(expansionFile)) {
            Log.d(TAG, "Map copied success");
        } else {
            Log.d(TAG, "Map not copied");
        }
    }

    public boolean isObbMapExist() {
        String expansionPath = getAPKExpansionFiles(MAIN);
        File expansionFile = new File(expansionPath);

        Log.d(TAG, "expansionFile: " + expansionFile);
        Log.d(TAG, "expansionFile.exists(): " + expansionFile.exists());
        return expansionFile.exists();
    }

    private boolean startUnZip(File file) {
        return unzipFile(file, helper.getMobotexFolder());
    }

    /**
     * Requires 1.5 times the stored map size in free external space; for example, a stored
     * 200000000 needs 300000000 bytes available. A missing size counts as 0, so any mounted
     * storage passes. Unmounted storage shows a toast and returns false.
     */
    public boolean isHaveFreeSpace() {
        float neededSize = getMapDataSize();
        boolean isHaveFreeSpace = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File root = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(root.getPath());
            // Casting before multiplying keeps block size times block count in long arithmetic.
            long availSize = (long) sf.getBlockSize() * sf.getAvailableBlocks();

            Log.d(TAG, "Всего места: " + availSize / 1024L / 1024L);
            Log.d(TAG, "Нужно места: " + (neededSize / 1024.0f / 1024.0f * 1.5));

            if (!(availSize < neededSize * 1.5)) {
                isHaveFreeSpace = true;
            }

        } else {
            Toast.makeText(context, "Error. SD card is disconnected", Toast.LENGTH_LONG)
                    .show();
        }

        return isHaveFreeSpace;
    }

    /**
     * A null, empty or unparsable stored size gives 0.
     */
    private float getMapDataSize() {
        float dataSize = 0;
        String sizeStr = myPreferencesManager.loadStringPreferences("offline_map_file_size_v3");

        if ((sizeStr != null) && (!sizeStr.equals(""))) {
            try {
                dataSize = Float.parseFloat(sizeStr);
            } catch (NumberFormatException e) {
            }
        }

        return dataSize;
    }

    /**
     * Called for each extracted file with the entry's name, before that file is written.
     */
    public abstract void updateZipStatus(String status);

    /**
     * Builds the fixed patch path without checking that the file or the storage exists.
     */
    public String getObbDBPath() {
        String packageName = context.getPackageName();
        String expPath = Environment.getExternalStorageDirectory().toString() + "/Android/obb/"
                + packageName;
        String file = expPath + File.separator + "patch.174." + packageName + ".obb";

        return file;
    }

    /**
     * Returns <obb folder>/<type>.174.<package>.obb only when storage is mounted and that file
     * exists; otherwise it returns an empty string.
     */
    public String getAPKExpansionFiles(String type) {
        String packageName = context.getPackageName();
        String main = "";

        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            // Build the full path to the app's expansion files
            File root = Environment.getExternalStorageDirectory();
            File expPath = new File(root.toString() + "/Android/obb/"
                    + packageName);

            Log.d(TAG, "expPath =  " + expPath);

            if (expPath.exists()) {
                // Build OBB file name based on expansion file version
                main = expPath + File.separator + type + ".174." + packageName + ".obb";

                if (new File(main).isFile()) {
                    return main;
                }
            }
        }

        return "";
    }

    /**
     * Any exception, including a rejected entry path or a failed directory creation, stops
     * extraction and returns false; files already written stay in place.
     */
    private boolean unzipFile(File zipFile, String dest) {
        if (dest == null) {
            dest = zipFile.getParent();
        }

        try (ZipFile zip = new ZipFile(zipFile)) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e
                    .hasMoreElements(); ) {
                unzipEntry(zip, e.nextElement(), dest);
            }
            return true;
        } catch (IOException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks if sqlite database and version of it more then needed
     * @param neededVersion version of current software
     * @return true if database exists and up to date. False in other cases
     */
    public boolean isDbExistAndUpToDate(int neededVersion) {
        // On Android M and later, a missing storage write permission counts as out of date before
        // the database is opened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        String[] fields;
        int currentVersion = 0;
        Settings settings = new Settings();
        String mainDbFileName = settings.getDbFileName(context, TAG);
        Log.d(TAG, "mainDbFileName: " + mainDbFileName);

        if (mainDbFileName.isEmpty()) {
            return false;
        }

        VersionTable version = new VersionTable(context, mainDbFileName);
        // Without the version table, or with no rows, currentVersion stays 0 and fails any
        // neededVersion above 0; only the first row's "sqlite" value is read.
        if (version.isTableExistsWithoutCreating()) {
            fields = new String[]{"sqlite"};
            SparseArray<HashMap<String, String>> cursor = version.select(fields);
            if (cursor != null) {
                if (cursor.size() != 0) {
                    currentVersion = Integer.valueOf(cursor.get(0).get("sqlite"));
                }
            }
        }

        version.closeDatabase();
        Log.d(TAG, "currentVersion: " + currentVersion);

        return currentVersion >= neededVersion;
    }

    /**
     * Each entry is checked against the output folder before any directory or file is created for
     * it.
     */
    private void unzipEntry(ZipFile zipfile, ZipEntry entry, String outputDir)
            throws IOException {

        if (entry.isDirectory()) {
            File newDir = new File(outputDir, entry.getName());
            ensureInsideDir(outputDir, newDir);
            if (!newDir.exists()) {
                createDir(newDir);
            }
            return;
        } else {
            File outputFile = new File(outputDir, entry.getName());
            ensureInsideDir(outputDir, outputFile);
            if (!outputFile.getParentFile().exists()) {
                createDir(outputFile.getParentFile());
            }

            updateZipStatus(entry.toString());

            try (BufferedInputStream inputStream = new BufferedInputStream(
                    zipfile.getInputStream(entry));
                 BufferedOutputStream outputStream = new BufferedOutputStream(
                    new FileOutputStream(outputFile))) {
                IOUtils.copy(inputStream, outputStream);
            }
        }
    }

    private void ensureInsideDir(String dir, File file) throws IOException {
        String base = new File(dir).getCanonicalPath();
        String path = file.getCanonicalPath();
        // Adding the separator stops a sibling such as /data/maps2 from passing as inside
        // /data/maps; an entry "../x" under /data/maps resolves to /data/x and is rejected.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!path.equals(base) && !path.startsWith(prefix)) {
            throw new IOException("Entry is outside of the target dir: " + file);
        }
    }

    /**
     * If mkdirs returns false, this throws, and unzipFile catches that and returns false.
     */
    private void createDir(File dir) {
        Log.d(TAG, "Creating dir " + dir.getName());
        if (!dir.mkdirs()) {
            throw new RuntimeException("Can not create dir " + dir);
        }
    }
}
