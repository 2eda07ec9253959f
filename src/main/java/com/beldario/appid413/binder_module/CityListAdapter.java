/*
 * Feeds an ExpandableListView with groups of cities. groups holds header rows whose text is under
 * "groupName", and children holds, at the same index, that group's rows with text under
 * "cityName". Group and child rows inflate the same item layout; group rows show an arrow that
 * follows the expanded state. Ids are plain positions and are declared unstable.
 */
package com.beldario.appid413.binder_module;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid413.R;

import java.util.ArrayList;
import java.util.Map;

public class CityListAdapter extends BaseExpandableListAdapter {

	Context context;
	// array group and child
	ArrayList<Map<String, String>> groups;
	/**
	 * children.get(i) belongs to groups.get(i), so the two lists must have the same length or
	 * child lookups throw IndexOutOfBoundsException.
	 */
	ArrayList<ArrayList<Map<String, String>>> children;
	ArrayList<Map<String, String>> extraItems;

	public CityListAdapter(Context context,
			ArrayList<Map<String, String>> groups,
			ArrayList<ArrayList<Map<String, String>>> children,
			ArrayList<Map<String, String>> extraItems) {
	    this.context = context;
		this.groups = groups;
		this.children = children;
		this.extraItems = extraItems;
	}

	// get count of group
	@Override
	public int getGroupCount() {
		return groups.size();
	}

	// get count of child
	@Override
	public int getChildrenCount(int groupPosition) {
		return children.get(groupPosition).size();
	}

	// get children of group by position
	@Override
	public Object getGroup(int groupPosition) {
		// Returns the group's child list, not its entry in groups.
		return children.get(groupPosition);
	}

	// get item by position 
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Positions are used as ids, so ids shift whenever the lists are reordered.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// False because ids are positions, not values tied to the data.
		return false;
	}

	// group item View
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// Inflates only when no recycled row is passed in; otherwise the passed row is rebound.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.standart_listview_item, parent, false);			
		}
		TextView groupName = (TextView) convertView.findViewById(R.id.standart_listview_item_text);		
		groupName.setText(groups.get(groupPosition).get("groupName"));		

		ImageView imageView = (ImageView) convertView.findViewById(R.id.standart_listview_item_icon);
		// Set visible on every bind, so a recycled group row always shows its arrow.
		imageView.setVisibility(View.VISIBLE);

		// A down arrow for an expanded group, a right chevron for a collapsed one; re-evaluated on
		// each bind because rows are reused.
		if(isExpanded){
			imageView.setImageResource(R.drawable.ic_expand_more_grey600_24dp);
		}
		else {
			imageView.setImageResource(R.drawable.ic_chevron_right_grey600_24dp);
		}
		
		return convertView;
	}

	// item child View
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.standart_listview_item, parent, false);
		}	
		
		TextView childName = (TextView) convertView.findViewById(R.id.standart_listview_item_text);		
		
		Map<String, String> childMap = children.get(groupPosition).get(childPosition);
		// A child map without "cityName" yields null, which shows as empty text.
		String value = childMap.get("cityName");		
		childName.setText(value);

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// True so taps on city rows reach the list's child click listener.
		return true;
	}
}
