/*
 * Lists history entries for a ListView, titling each row with the entry's "name" value. An empty
 * history yields a single row that holds an empty placeholder view. The history must not be null,
 * because both getCount and getView call size() on it.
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

public class HistoryAdapter extends BaseAdapter {

    private Context context;
    private SparseArray<HashMap<String, String>> history;
    private TextView titleView;

    public HistoryAdapter(Context context, SparseArray<HashMap<String, String>> history) {
        this.context = context;
        this.history = history;
    }

    @Override
    public int getCount() {
        // Reports one row so the placeholder can be shown instead of an empty list.
        if(history.size() == 0)
            return 1;

        return history.size();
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

        if(history.size() == 0) {
            convertView = inflater.inflate(R.layout.empty_view, parent, false);
            return convertView;
        }

        if (convertView == null)
            convertView = inflater.inflate(R.layout.history_fragment, parent, false);

        // The title field is reassigned on every getView call and only used within that call.
        titleView = convertView.findViewById(R.id.history_fragment_title);

        // The lookup is by SparseArray key, so entries must be keyed 0 to size-1. A missing name
        // leaves the reused view's previous text.
        Object name = history.get(position).get("name");
        if(name != null)
            titleView.setText(name.toString());

        return convertView;
    }
}
