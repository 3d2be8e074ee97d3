/*
 * Feeds an expandable list from two parallel lists held by reference: tags gives the group name at
 * each index, and children gives that group's categories at the same index. The group count
 * follows tags alone, so tags may run ahead of children. For example, three names with one child
 * list show groups 1 and 2 with no rows. Each row view is reused through convertView and refilled
 * on every call.
 */
package com.dalvonix.hzwallpaperboxhd.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.hzwallpaperboxhd.R;
import com.dalvonix.hzwallpaperboxhd.data.DalvonixCategory;

import java.util.ArrayList;

/**
 * Section names as groups and their categories as children; a group whose child list has not
 * arrived yet has no children.
 */
public class MyAdapter extends BaseExpandableListAdapter {
	private Context context;
	private ArrayList<String> tags;
	private ArrayList<ArrayList<DalvonixCategory>> children;

	public MyAdapter(Context context, ArrayList<String> tags, ArrayList<ArrayList<DalvonixCategory>> children) {
		this.context = context;
		this.tags = tags;
		this.children = children;
	}

	@Override
	public int getGroupCount() {
		return tags.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// This bound check lets a group exist before its child list is added; any group past the
		// end of children reports zero rows.
		return groupPosition < children.size() ? children.get(groupPosition).size() : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return tags.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, so children of different groups share ids; hasStableIds
		// returning false tells the list not to rely on them.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.categorygroup, null);
		}
		((TextView) convertView.findViewById(R.id.grouptext)).setText(tags.get(groupPosition));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.categorychild, null);
		}
		// getBitmap is null until setBitmap runs, so a category whose cover is not loaded yet
		// shows no icon.
		DalvonixCategory category = children.get(groupPosition).get(childPosition);
		((ImageView) convertView.findViewById(R.id.child_icon)).setImageBitmap(category.getBitmap());
		((TextView) convertView.findViewById(R.id.child_text)).setText(category.getTitle());
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
