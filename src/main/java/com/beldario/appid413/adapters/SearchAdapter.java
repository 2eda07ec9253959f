/*
 * Shows search results in a ListView. Each result is a map with map_id, name, address, latitude,
 * longitude and is_history. The icon comes first from the history flag, then from whether map_id
 * is empty. The label is the name, or else the address, or else "latitude,longitude". When a
 * reference location was given, getView also writes the straight-line distance, in miles for US
 * and GB locales and in kilometres elsewhere.
 */
package com.beldario.appid413.adapters;

import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid413.R;

import java.util.HashMap;
import java.util.Locale;

public class SearchAdapter extends BaseAdapter {

    private Context context;

    /**
     * When null, the distance text of the row is left untouched.
     */
    private Location location = null;
    private SparseArray<HashMap<String, String>> results;

    public SearchAdapter(Context context, SparseArray<HashMap<String, String>> results, Location location) {
        this.context = context;
        this.results = results;
        this.location = location;
    }

    @Override
    public int getCount() {
            return results.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Log.d("SearchAdapter", "getView = " + position);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null)
            convertView = inflater.inflate(R.layout.action_bar_search, parent, false);

        TextView nameView = convertView.findViewById(R.id.action_bar_search_tv);

        ImageView iconView = convertView.findViewById(R.id.action_bar_search_icon);

        // SparseArray.get looks up by key, so results must be keyed 0 to size-1.
        HashMap<String, String> result = results.get(position);
        final String mapId = result.get("map_id");
        final String name = result.get("name");
        final String address = result.get("address");
        final String latitude = result.get("latitude");
        final String longitude = result.get("longitude");
        final String isHistory = result.get("is_history");

        // is_history must be present, because equals is called on it. map_id is read only for
        // non-history rows, and address only when name is empty.
        if(isHistory.equals("1")) {
            iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_history_grey600_24dp));
        } else {
            if(mapId.equals(""))
                iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_place_grey600_24dp));
            else
                iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_layers_grey600_24dp));
        }

        if(!name.equals("")) {
            nameView.setText(name);
        } else if(!address.equals("")) {
            nameView.setText(address);
        } else {
            // For example, latitude "52.5" and longitude "13.4" give the label "52.5,13.4".
            String val = latitude + "," + longitude;
            nameView.setText(val);
        }

        if(location != null) {
            // A missing or unparsable coordinate falls back to 0.
            double itemLatitude = 0;
            if(latitude != null) {
                try {
                    itemLatitude = Double.parseDouble(latitude);
                } catch (NumberFormatException ignored) {

                }
            }

            double itemLongitude = 0;
            if(longitude != null) {
                try {
                    itemLongitude = Double.parseDouble(longitude);
                } catch (NumberFormatException ignored) {

                }
            }

            TextView itemDis = convertView.findViewById(R.id.action_bar_search_dis);

            Location itemLocation = new Location("");
            itemLocation.setLatitude(itemLatitude);
            itemLocation.setLongitude(itemLongitude);

            // distanceTo returns metres, so dividing by 1000 gives kilometres. For example, 2500 m
            // becomes 2.5 km, which "%.0f" rounds to "3".
            float dis = (location.distanceTo(itemLocation)) / 1000;

            // Imperial units for the US and the United Kingdom, kilometres elsewhere.
            if(Locale.getDefault().getCountry().equals("US") || Locale.getDefault().getCountry().equals("GB")) {
                // 1.609344 km make one mile. For example, 16.09344 km shows as "10".
                float mDis = (float) (dis / 1.609344);
                itemDis.setText(String.format("%.0f", mDis) + " " + context.getString(R.string.default_mills));
            } else {
                itemDis.setText(String.format("%.0f", dis) + " " + context.getString(R.string.default_kilometers));
            }
        }

        return convertView;
    }
}
