/*
 * Shows the favorite markers saved for the current app id as a list, or a tip view when there are
 * none. attachBaseContext runs before onCreate, so it both sets the inherited preferences manager
 * and applies the saved language. onCreate then reads favorites from the user table and sorts them
 * through MapHelper with that same manager. It hands the sorted array to MarkersAdapter, whose row
 * click returns the chosen marker to the caller.
 */
package com.beldario.appid413.map_module;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid413.R;
import com.beldario.appid413.activities.BaseActivity;
import com.beldario.appid413.database.DbManager;
import com.beldario.appid413.database.UserTable;
import com.beldario.appid413.helper.MyContextWrapper;
import com.beldario.appid413.helper.MyPreferencesManager;
import com.beldario.appid413.helper.Settings;

import java.util.HashMap;

public class FavoriteListActivity extends BaseActivity {

    @Override
    public void setTag() {
        TAG = "FavoriteListActivity";
    }

    @Override
    public void setActionBarTitle() {

    }

    @Override
    protected void attachBaseContext(Context context) {
        myPreferencesManager = new MyPreferencesManager(context);
        String lang = myPreferencesManager.loadStringPreferences("user_lang_pref");
        // An empty language preference leaves the context unwrapped; any other value wraps it so
        // resources resolve in that language.
        if (lang.isEmpty()) {
            super.attachBaseContext(context);
        } else {
            super.attachBaseContext(MyContextWrapper.wrap(context, lang));
        }
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_listview);

        TextView noMarkersTip = (TextView) findViewById(R.id.map_listView_no_user_markers_tip);

        ListView listView = (ListView) findViewById(R.id.map_listView);
        listView.setPadding(0, 0, 0, 0); //left top right bottom

        DbManager dbManager = new UserTable(this);
        String  appId = new Settings().getAppId(this);

        String[] columns = {
                "latitude",
                "longitude",
                "name",
                "icon_url",
                "server_id",
                "more_info_url",
                "favorite",
                "id",
                "map_id",
                "map_name",
                "author"};
        String whereClause = "favorite=? AND app_id=?";
        // favorite is stored as the string 1 for favorite rows, and app_id limits the rows to this
        // app's id.
        String[] whereArgs = {"1", appId};

        SparseArray<HashMap<String,String>> markers = dbManager.select(columns, whereClause, whereArgs, null, null, "id", null);
        if (markers != null && markers.size() > 0) {
            noMarkersTip.setVisibility(View.GONE);
            MapHelper mapHelper = new MapHelper(myPreferencesManager);
            // No location is passed, so every distance is 0 and rows show no distance text. Order
            // comes from the recommended flag, then the name when the sort preference is 1;
            // otherwise rows keep their query order, because the object sort is stable.
            listView.setAdapter(new MarkersAdapter(this, mapHelper.sortData(null, markers), null, null) );
        } else {
            noMarkersTip.setVisibility(View.VISIBLE);
        }
        // Closed once the rows sit in the adapter's array; the adapter opens its own tables and
        // does not use this manager.
        dbManager.closeDatabase();
    }

}
