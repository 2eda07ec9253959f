/*
 * Supplies a fixed three-row RecyclerView list of route start options: my location, search and
 * favorite, each with a matching icon. The labels are resolved from string resources once, in the
 * constructor. onCreateViewHolder and onBindViewHolder delegate to the public createHolder and
 * bindHolder, so those can also be called directly. No click handling is set here.
 */
package com.beldario.appid413.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid413.R;

public class RouteInputAdapter extends RecyclerView.Adapter<RouteInputAdapter.RouteInputHolder> {

    /**
     * Looks up the label and icon views once per inflated row so rebinding does not search the
     * view again.
     */
    public static class RouteInputHolder extends RecyclerView.ViewHolder {
        public TextView label;
        public ImageView icon;

        public RouteInputHolder(View v) {
            super(v);
            label = v.findViewById(R.id.route_input_adapter_tv);
            icon = v.findViewById(R.id.route_input_adapter_iv);
        }
    }

    private String[] labels;
    private Context context;

    public RouteInputAdapter(Context context) {
        this.context = context;
        // The array order sets the row order. Indices 0 to 2 must match the icon cases in
        // bindHolder.
        labels = new String[3];
        labels[0] = context.getString(R.string.routing_my_location);
        labels[1] = context.getString(R.string.default_search);
        labels[2] = context.getString(R.string.default_favorite);
    }

    @Override
    public RouteInputHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public RouteInputHolder createHolder(ViewGroup parent, int viewType) {
        // The row is inflated with the parent's context, not the one stored by the constructor.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.route_input_adapter, parent, false);
        return new RouteInputHolder(v);
    }

    @Override
    public void onBindViewHolder(RouteInputHolder holder, int position) {
        bindHolder(holder, position);
    }

    public void bindHolder(RouteInputHolder holder, int position) {
        // A position outside 0 to 2 would throw here, before the switch is reached.
        holder.label.setText(labels[position]);

        switch (position) {
            case 0:
                holder.icon.setImageResource(R.drawable.ic_my_location_black_24dp);
                break;
            case 1:
                holder.icon.setImageResource(R.drawable.ic_search_black_24dp);
                break;
            case 2:
                holder.icon.setImageResource(R.drawable.ic_favorite_black_24dp);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Always 3, the fixed size of labels.
        return labels.length;
    }
}
