/*
 * Fetches the app's menu JSON from the network at startup and, when that fails, falls back to a
 * stored build date or to JSON bundled in assets before calling proceedToMap. loadMainMenu runs
 * the request on a background thread; onPostExecute, on the main thread, sets the inherited
 * jsonObject and badConnection fields and stores the result through AssetJsonLoader. onCreate must
 * run before loadMainMenu so the loader exists.
 */
package com.beldario.appid413.start;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.beldario.appid413.helper.Settings;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class StartJsonActivity extends StartCheckActivity {

    private AssetJsonLoader jsonLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created after super.onCreate, using the inherited preferencesManager and appId as they
        // stand at that point.
        jsonLoader = new AssetJsonLoader(this, preferencesManager, appId);
    }

    protected void loadMainMenu() {
        Log.d("StartJsonActivity", "loadMainMenu");
        // The event name depends on whether a database hash was stored before.
        if (oldHash.equals("")) {
            firebaseUtil.logEvent("start_loadMainMenu", new Bundle());
        } else {
            firebaseUtil.logEvent("start_old_loadMainMenu", new Bundle());
        }
        @SuppressLint("StaticFieldLeak") AsyncTask<String, Void, Object> task = new AsyncTask<String, Void, Object>() {

            @Override
            protected Object doInBackground(String... jsonUrl) {
                return fetchJson(jsonUrl);
            }

            protected Object fetchJson(String... jsonUrl) {
                // Connect, read and write each give up after 10 seconds, so a slow server falls
                // through to the offline path instead of holding the start screen.
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(10L, TimeUnit.SECONDS).readTimeout(10L, TimeUnit.SECONDS).writeTimeout(10L, TimeUnit.SECONDS).build();
                Request request = new Request.Builder().url(jsonUrl[0]).build();

                try {
                    Response response = client.newCall(request).execute();
                    // Any non-2xx status counts as no network: the response is closed and null
                    // returned.
                    if (!response.isSuccessful()) {
                        Log.e("StartJsonActivity", "Response is NOT successful");
                        response.close();
                        return null;
                    }

                    String responseString = response.body().string();
                    JSONParser parser = new JSONParser();
                    // parse can return any JSON value; onPostExecute casts it to JSONObject, so a
                    // top-level array would throw ClassCastException there.
                    return  parser.parse(responseString);
                } catch (IOException ex) {
                    Log.e("StartJsonActivity", "" + ex);
                    return null;
                } catch (ParseException ex) {
                    Log.e("StartJsonActivity", "" + ex);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Object obj) {
                Log.d("StartJsonActivity", "onPostExecute");
                // A null result marks the connection as bad, which later makes checkUrlAndDownload
                // skip the download.
                if (obj == null) {
                    Log.d("StartJsonActivity", "No main json in web, try getting from asset");
                    badConnection = true;
                    boolean isAnyJsonSaved = hasCachedDbBuildDate();
                    // With a stored build date, proceedToMap is called at once and jsonObject is
                    // neither replaced nor saved.
                    if (isAnyJsonSaved) {
                        // проверяем и стартуем если БД есть
                        Log.d("StartJsonActivity", "Json inside");
                        proceedToMap();
                        return;
                    } else {
                        Log.d("StartJsonActivity", "No json inside");
                        Object assetJson = jsonLoader.loadFromAssets();
                        // If the assets hold no JSON either, checkMarkersTable may throw or open
                        // the map; the code below still runs afterwards with a null object.
                        if (assetJson == null) {
                            Log.d("StartJsonActivity", "obj == null");
                            checkMarkersTable();
                        }
                        obj = assetJson;
                    }
                }
                Log.d("StartJsonActivity", "Got json from network");
                // Reached for both network and asset JSON, so either one is cast and saved.
                jsonObject = (JSONObject) obj;
                jsonLoader.saveJsonObject(jsonObject);
                proceedToMap();
            }
        };

        String jsonUrl = Settings.getCenterMenuUrl(appId);
        Log.d("StartJsonActivity", "jsonUrl: " + jsonUrl);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonUrl);
    }

    /**
     * True when the preference db_build_date_server_<appId> holds a non-empty string.
     */
    private boolean hasCachedDbBuildDate() {
        String buildDateKey = "db_build_date_server_" + appId;
        String buildDate = preferencesManager.loadStringPreferences(buildDateKey);
        return !buildDate.isEmpty();
    }
}
