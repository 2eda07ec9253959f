/*
 * Lists categories for a ListView, showing each one's name in the language given to the
 * constructor. Each entry is a map, and the name is read from the key "map_name_" plus the
 * language code. When the category data is null, the adapter reports a single row and inflates an
 * empty view for it.
 */
package com.beldario.appid413.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldario.appid413.R;

import java.util.HashMap;

public class CategoryAdapter extends BaseAdapter {

    private Context context;

    private SparseArray<HashMap<String, String>> categories;
    private TextView titleView;

    /**
     * The default is replaced by whatever the constructor receives, including null.
     */
    private String language = "en";

    public CategoryAdapter(Context context, SparseArray<HashMap<String, String>> categories, String language) {
        this.context = context;
        this.categories = categories;
        this.language = language;
    }

    @Override
    public int getCount() {
        // One row is reported so the empty view below can be displayed.
        if(categories == null)
            return 1;

        return categories.size();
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
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if(categories == null) {
            convertView = inflater.inflate(R.layout.empty_view, parent, false);
            return convertView;
        }

        // Item views are reused when the ListView supplies one.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.search_poi_categories_item, parent, false);

        titleView = convertView.findViewById(R.id.search_poi_categories_item_title);

        // SparseArray.get looks up by key, so the keys must be 0 to size-1. For example, language
        // "de" reads "map_name_de". When that key is missing, the recycled view keeps its old
        // text.
        Object title = categories.get(position).get("map_name_" + language);

        if(title != null)
            titleView.setText(title.toString());

        return convertView;
    }
}
