package com.beldario.appid413.start;

import android.content.Context;

import com.beldario.appid413.helper.Helper;
import com.beldario.appid413.helper.LangHelper;
import com.beldario.appid413.helper.MyPreferencesManager;
import com.beldario.appid413.helper.Prefs;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Writes the values of the main-menu JSON (from the server, or the bundled main_menu.json) into
 * the preferences the app reads. Only the listed fields are taken; absent ones leave their
 * preference as it is.
 */
public class AssetJsonLoader {

    private static final String ASSET_NAME = "main_menu.json";

    /**
     * Fields stored as text under a preference key of the same name.
     */
    private static final String[] STRING_FIELDS = {"offline_map_url", "offline_map_file_size_v3",
            "offline_map_name", "latitude_center", "longitude_center", "admob_number", "admob_number_banner",
            "map_border_left", "map_border_bottom", "map_border_right", "map_border_top",
            "is_offline_map_paid", LangHelper.DEFAULT_LANG_PREF};

    private final Context context;
    private final MyPreferencesManager preferences;
    private final String appId;

    public AssetJsonLoader(Context context, MyPreferencesManager preferences, String appId) {
        this.context = context;
        this.preferences = preferences;
        this.appId = appId;
    }

    /**
     * The bundled JSON object, or null when the asset is missing or unreadable.
     */
    public Object loadFromAssets() {
        // The reader is closed on every path. A read or parse error gives null, not an exception.
        try (Reader reader = new InputStreamReader(context.getAssets().open(ASSET_NAME), "UTF-8")) {
            return new JSONParser().parse(reader);
        } catch (IOException | ParseException e) {
            return null;
        }
    }

    /**
     * Start-up: stores the values and records the server database date as the installed one.
     */
    public void saveJsonObject(JSONObject json) {
        // A null object, such as a missing asset gives, changes nothing.
        if (json == null) {
            return;
        }
        load(json);
        // The value is also stored as text here, as the server date for this app id; load has
        // already stored it as a number.
        Object dbDate = json.get("db_build_date");
        if (dbDate != null) {
            preferences.saveStringPreferences("db_build_date_server_" + appId, dbDate.toString());
        }
    }

    /**
     * Background check: stores the values and the latest server dates, which Helper compares with
     * the installed ones.
     */
    public void load(JSONObject json) {
        for (String field : STRING_FIELDS) {
            // Values are stored by their text, so true becomes "true" and 12 becomes "12".
            Object value = json.get(field);
            if (value != null) {
                preferences.saveStringPreferences(field, value.toString());
            }
        }
        // Accepts numbers or numeric text; anything else leaves the preference unchanged. The
        // fraction is dropped, so 3.9 is stored as 3.
        Double styleLevel = number(json.get("style_level"));
        if (styleLevel != null) {
            preferences.saveIntPreferences("style_level", styleLevel.intValue());
        }
        Double dbSize = number(json.get("db_size"));
        if (dbSize != null) {
            preferences.saveFloatPreferences("db_size_server", dbSize.floatValue());
        }
        // Fractions are dropped: 1600000000.7 is stored as 1600000000.
        Double dbDate = number(json.get("db_build_date"));
        if (dbDate != null) {
            preferences.saveLongPreferences(Helper.DB_UPDATE_SECONDS_PREF, dbDate.longValue());
        }
        Object mapDate = json.get("map_build_date");
        if (mapDate != null) {
            Prefs.setMapDateFromServer(Helper.VECTOR_MAP, mapDate.toString());
        }
    }

    /**
     * Null for absent or non-numeric values, so callers skip them instead of storing 0.
     */
    private static Double number(Object value) {
        if (value == null) {
            return null;
        }
        try {
            return Double.valueOf(value.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
