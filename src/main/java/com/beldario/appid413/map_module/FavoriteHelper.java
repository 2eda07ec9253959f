/*
 * Keeps an in-memory set of favourite server ids, filled by one UserTable select when the helper
 * is built, and keeps it in step with the table when a star is tapped. Counts and per-row checks
 * read only the set. The click listener writes the new flag through saveFavorite first, then
 * updates the set, the star image and the badges, so the badge shows the set size after the
 * change. This instance does not see table changes made elsewhere until a new FavoriteHelper is
 * built.
 */
package com.beldario.appid413.map_module;

import android.content.ContentValues;
import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import com.beldario.appid413.R;
import com.beldario.appid413.database.UserTable;
import com.beldario.appid413.helper.Settings;
import com.squareup.picasso.Picasso;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Favourites in the user database (markers with favorite=1 and this app's app_id). Their server
 * ids are read once and kept in memory, so the per-row check needs no query.
 */
class FavoriteHelper {

    private final Context context;
    private final String appId;
    /**
     * A set, so duplicate rows add nothing and the count is of distinct server ids.
     */
    private final Set<String> favoriteIds = new HashSet<>();

    FavoriteHelper(Context context) {
        this.context = context;
        this.appId = new Settings().getAppId(context);
        UserTable userTable = new UserTable(context);
        SparseArray<HashMap<String, String>> rows = userTable.select(new String[]{"server_id"},
                "favorite=? AND app_id=?", new String[]{"1", appId});
        userTable.closeDatabase();
        for (int i = 0; i < rows.size(); i++) {
            // A row without a server_id value adds null to the set.
            favoriteIds.add(rows.valueAt(i).get("server_id"));
        }
    }

    int getFavoriteCount() {
        return favoriteIds.size();
    }

    boolean checkObjectIdInDBFast(String serverId) {
        return favoriteIds.contains(serverId);
    }

    /**
     * A tap on the star toggles the item's favourite flag, swaps the star icon and updates the
     * count badges the way MarkersAdapter first sets them; both badges may be null.
     */
    void setOnClickListenerFromMarkers(final ImageView star, final HashMap<String, String> item,
                                       final CircleView circleView, final CircleSmallView circleSmallView,
                                       final boolean isUserHaveRoutes) {
        star.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String serverId = item.get("server_id");
                // The new state is the opposite of what the set holds: an id not in the set
                // becomes a favourite, and one in it is removed.
                boolean favorite = !checkObjectIdInDBFast(serverId);
                saveFavorite(item, favorite);
                if (favorite) {
                    favoriteIds.add(serverId);
                } else {
                    favoriteIds.remove(serverId);
                }
                // Filled star for a favourite, outlined star otherwise.
                Picasso.with(context).load(favorite ? R.drawable.ic_star_black_36dp : R.drawable.ic_star_border_black_36dp).into(star);
                int count = getFavoriteCount();
                if (circleView != null) {
                    circleView.setCircleText(count + "");
                    // The badge shakes only when the last favourite has just been removed and the
                    // count reaches 0.
                    if (count == 0) {
                        circleView.startVibration();
                    }
                }
                // The small dot is only ever shown here, never hidden. It appears when at least
                // one favourite exists and the user has no routes.
                if (circleSmallView != null && count > 0 && !isUserHaveRoutes) {
                    circleSmallView.showCircleWithAnimate();
                }
            }
        });
    }

    /**
     * Updates the user record with this server id, or adds one from the item's columns.
     */
    private void saveFavorite(HashMap<String, String> item, boolean favorite) {
        String serverId = item.get("server_id");
        UserTable userTable = new UserTable(context);
        userTable.createTableIfNotExists();
        ContentValues values = new ContentValues();
        values.put("favorite", favorite ? 1 : 0);
        values.put("app_id", appId);
        // Looks up any row with this server id, whatever its app_id. If one exists, only favorite
        // and app_id are rewritten on it.
        SparseArray<HashMap<String, String>> rows = userTable.select(new String[]{"id"}, "server_id=?", new String[]{serverId});
        if (rows.size() > 0) {
            userTable.update(values, "server_id=?", new String[]{serverId});
        } else {
            // New row: copies each item field whose key is a known user column, skipping id and
            // favorite so the item's own values cannot replace the flag set above.
            List<String> columns = Arrays.asList(UserTable.allUserColumns);
            for (String key : item.keySet()) {
                if (columns.contains(key) && !key.equals("id") && !key.equals("favorite")) {
                    values.put(key, item.get(key));
                }
            }
            userTable.insert(values);
        }
        userTable.closeDatabase();
    }
}
