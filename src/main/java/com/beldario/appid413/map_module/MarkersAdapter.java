/*
 * Lists sorted markers in a ListView; each row shows a name, icon, distance, map name, description
 * and a favorite star. The constructor reads the user's routes and favorite count once, updates
 * the optional circle views with that count and creates the native ad loader. getView then fills
 * rows from the MarkersSorted array and turns entries with a null item into ad rows. Favorite
 * toggling is handed to FavoriteHelper along with the circle views and the route flag, and tapping
 * a row inside FavoriteListActivity returns that marker as the activity result.
 */
package com.beldario.appid413.map_module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid413.R;
import com.beldario.appid413.ads.NativeAdLoader;
import com.beldario.appid413.theme.BackgroundColorProvider;
import com.beldario.appid413.database.MapList;
import com.beldario.appid413.database.RouteTable;
import com.beldario.appid413.helper.FlurryUtil;
import com.beldario.appid413.helper.Settings;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Locale;

public class MarkersAdapter extends BaseAdapter {


    NativeAdLoader nativeAdsHelper;
    /**
     * Set only when the route table exists and has at least one row. It decides whether the small
     * circle appears and is passed on to FavoriteHelper.
     */
    boolean isUserHaveRoutes = false;
    Context context;
    MarkersSorted array[];
    SparseArray<HashMap<String, String>> routes;
    /**
     * Cache from map id to map name, so an id with a non-empty name is looked up in the map
     * database only once.
     */
    HashMap <String, String> itemTypes = new HashMap<>();
    FavoriteHelper favoriteHelper;
    CircleView circleView;
    CircleSmallView circleSmallView;
    int mainColor;

    public MarkersAdapter (Context context, MarkersSorted[] array, CircleView circleView, CircleSmallView circleSmallView) {
        this.context = context;
        this.array = array;
        mainColor = new BackgroundColorProvider(this.context).getMainColor();
        this.circleView = circleView;
        this.circleSmallView = circleSmallView;

        RouteTable routeTable = new RouteTable(this.context);
        // When the table is missing, routes stays null and isUserHaveRoutes stays false.
        if (routeTable.isTableExists()) {
            String[] columns = {"id", "name"};
            String orderBy = "id ASC";
            routes = routeTable.select(columns, orderBy);
            if (routes.size() > 0) {
                isUserHaveRoutes = true;
            }
        }
        routeTable.closeDatabase();

        favoriteHelper = new FavoriteHelper(this.context);
        int countFavorites = favoriteHelper.getFavoriteCount();
        // The big circle always shows the favorite count and vibrates when the count is zero. The
        // small circle animates in only when there are favorites and no routes yet.
        if (circleView != null) {
            circleView.setCircleText(countFavorites + "");
            if (countFavorites == 0) {
                circleView.startVibration() ;
            }
        }
        if (circleSmallView != null && countFavorites > 0 && !isUserHaveRoutes) {
            circleSmallView.showCircleWithAnimate();
        }

        nativeAdsHelper = new NativeAdLoader(this.context);
        // array must not be null, since its length is read here and in getCount.
        Log.d("MarkersAdapter", "array.length 1 = " + this.array.length);
    }

    @Override
    public int getCount() {
        return array.length;
    }

    @Override
    public Object getItem(int position) {
        // Rows are addressed by their position in array, so neither an item object nor a stable id
        // is provided.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final HashMap<String, String> item = array[position].item;
        // A MarkersSorted with a null item stands for an ad slot. If the ad view cannot be built,
        // an empty TextView takes its place so the list still gets a view.
        if (item == null) {
            View view;
            try {
                view = nativeAdsHelper.createAdView(inflater, parent);
            } catch (java.lang.IllegalArgumentException e) {
                FlurryUtil.onError("ads", "getAdForList", e);
                view = new TextView(context);
            }
            return view;
        }

        // The holder only groups this row's child views for this call. It is not stored on the
        // view, so the lookups run again for every row.
        final ViewHolder listItem = new ViewHolder();
        View view = convertView;

        // A recycled FrameLayout is not reused as a marker row. A fresh row layout is inflated in
        // that case, as well as when there is nothing to recycle.
        if (view == null || view instanceof FrameLayout) {
            view = inflater.inflate(R.layout.contacts_listview_item, parent, false);
        }

        listItem.title = (TextView) view.findViewById(R.id.contacts_listview_title);
        listItem.icon = (ImageView) view.findViewById(R.id.contacts_listview_icon);
        listItem.distanceTv = (TextView) view.findViewById(R.id.contacts_listview_cite);
        listItem.itemType = (TextView) view.findViewById(R.id.contacts_listview_type);
        listItem.descriptionTv = (TextView) view.findViewById(R.id.markers_adapter_description);
        listItem.favoriteButton = (ImageView) view.findViewById(R.id.contacts_listview_favorite_button);

        Object name = item.get("name");
        if (name != null) {
            listItem.title.setText(name.toString());
        } else {
            listItem.title.setText("");
        }

        String iconUrl = item.get("icon_url");
        // Rows without an icon URL hide the icon view instead of showing the placeholder; Picasso
        // shows the small placeholder until a URL image arrives.
        if (iconUrl != null && !iconUrl.equals("")) {
            listItem.icon.setVisibility(View.VISIBLE);
            Picasso.with(context)
                    .load(iconUrl)
                    .placeholder(R.drawable.ic_noimage_small)
                    .into(listItem.icon);
        } else {
            listItem.icon.setVisibility(View.GONE);
        }

        // A distance of exactly 0 means "unknown" and clears the text. The US and GB locales show
        // miles, for example 3.2187 km divided by 1.609344 gives 2.00 mi.
        if (array[position].distance != 0) {
            // the United Kingdom's ISO country code is "GB"
            if (Locale.getDefault().getCountry().equals("US") || Locale.getDefault().getCountry().equals("GB")) {
                float finalDistance = (float) (array[position].distance/1.609344);
                // %.2f uses the default locale, so the decimal separator may be a comma.
                listItem.distanceTv.setText(String.format("%.2f",finalDistance) + " " + context.getString(R.string.default_mills));
            } else {
                listItem.distanceTv.setText(String.format("%.2f",array[position].distance) + " " + context.getString(R.string.default_kilometers));
            }
            listItem.distanceTv.setTextColor(mainColor);
        } else {
            listItem.distanceTv.setText("");
        }

        String mapId = item.get("map_id");
        // A missing or empty map id gives an empty type text.
        String type = getTypeByMapId(mapId);
        listItem.itemType.setText(type);

        String description = item.get("description");
        if (description != null && !description.equals("")) {
            listItem.descriptionTv.setVisibility(View.VISIBLE);
            listItem.descriptionTv.setText(description);
        } else {
            listItem.descriptionTv.setVisibility(View.GONE);
        }

        // The star is filled when FavoriteHelper finds the server id among the favorites and
        // outlined otherwise; the listener set next handles toggling.
        if (favoriteHelper.checkObjectIdInDBFast(item.get("server_id"))) {
            Picasso.with(context).load(R.drawable.ic_star_black_36dp).into(listItem.favoriteButton);
        } else {
            Picasso.with(context).load(R.drawable.ic_star_border_black_36dp).into(listItem.favoriteButton);
        }

        favoriteHelper.setOnClickListenerFromMarkers(listItem.favoriteButton, item, circleView, circleSmallView, isUserHaveRoutes);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open (item);
            }
        });
        return view;
    }

    /**
     * Returns the cached name when it is non-empty; otherwise it opens the map list database,
     * reads map_name for the id and caches it. An uncached id with no matching row returns null,
     * which setText shows as empty. An empty cached name is queried again on every call.
     */
    private String getTypeByMapId (String mapId) {
        String type = "";
        if (mapId==null || mapId.equals("")) {
            return type;
        }
        type = itemTypes.get(mapId);
        if (type != null && !type.equals("")) {
            return type;
        }
        MapList mapsDbManager = new MapList(context, new Settings().getDbFileName(context, "MarkersAdapter"));
        if (mapsDbManager.isTableExists()) {
            SparseArray<HashMap<String,String>> list;
            String[] columns = {"map_name"};
            String selection = "map_id=?";
            String[] selectionArgs = {mapId};
            list = mapsDbManager.select(columns, selection, selectionArgs, null, null, null, null);
            if (list != null && list.size() > 0) {
                type = list.get(0).get("map_name");
                itemTypes.put(mapId, type);
            }
        }
        // Closed on every path after the lookup, whether or not the table exists.
        mapsDbManager.closeDatabase();

        return type;
    }

    private void open (HashMap<String, String> item) {
        // The cast assumes the adapter was built with an Activity context. Only
        // FavoriteListActivity receives a result; other hosts ignore the click.
        Activity activity = (Activity) context;
        if (activity instanceof FavoriteListActivity) {
            Intent intent = new Intent();
            // The coordinates are parsed back into doubles for the extras, while the server id
            // travels as search_server_id.
            intent.putExtra("latitude", Double.valueOf(item.get("latitude")));
            intent.putExtra("longitude", Double.valueOf(item.get("longitude")));
            intent.putExtra("name", item.get("name"));
            intent.putExtra("search_server_id", item.get("server_id"));
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    }

    static class ViewHolder {
        TextView title;
        ImageView icon;
        ImageView favoriteButton;
        TextView distanceTv;
        TextView itemType;
        TextView descriptionTv;
    }
}
