package com.prirotra.gloo;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;

/**
 * Rows of the share screen's advanced list: one group per paired device name, and under it the
 * apps of that device that can open the shared item, each a JSONObject {app, pkg, activity}. A
 * child may also be a message row holding only "app".
 */
public class ExpandableShareableDeviceAdapter extends BaseExpandableListAdapter {

	private final Context context;
	private final List<String> groupList;
	private final HashMap<String, List<JSONObject>> childLists;

	/**
	 * @param context    the share screen
	 * @param groupList  paired device names, in list order
	 * @param childLists the apps (or a message row) per device name
	 */
	public ExpandableShareableDeviceAdapter(Context context, List<String> groupList, HashMap<String, List<JSONObject>> childLists) {
		this.context = context;
		this.groupList = groupList;
		this.childLists = childLists;
	}

	public List<String> getGroupList() {
		return groupList;
	}

	@Override
	public int getGroupCount() {
		return groupList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		List<JSONObject> children = childLists.get(getGroup(groupPosition));
		return children == null ? 0 : children.size();
	}

	/** The device name, or null for a position outside the list. */
	@Override
	public String getGroup(int groupPosition) {
		if (groupPosition < 0 || groupPosition >= groupList.size())
			return null;
		return groupList.get(groupPosition);
	}

	@Override
	public JSONObject getChild(int groupPosition, int childPosition) {
		return childLists.get(getGroup(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
		}
		TextView name = (TextView) convertView.findViewById(android.R.id.text1);
		name.setText(getGroup(groupPosition));
		name.setTypeface(null, Typeface.BOLD);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
		}
		TextView app = (TextView) convertView.findViewById(android.R.id.text1);
		app.setText(getChild(groupPosition, childPosition).optString("app"));
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
