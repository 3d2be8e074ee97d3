/*
 * Builds one row per DalvonixTags entry from the held list, showing its cover, its name and a
 * checkbox that mirrors isCheck.
 */
package com.dalvonix.hzwallpaperboxhd.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.hzwallpaperboxhd.R;
import com.dalvonix.hzwallpaperboxhd.data.DalvonixTags;

import java.util.ArrayList;

/**
 * Rows of the upload tag chooser: cover, name and a box that shows whether the tag is chosen.
 */
public class TagsAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<DalvonixTags> tags;

	public TagsAdapter(Context context, ArrayList<DalvonixTags> tags) {
		this.context = context;
		this.tags = tags;
	}

	@Override
	public int getCount() {
		return tags.size();
	}

	@Override
	public Object getItem(int position) {
		return tags.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.tagsitem, null);
		}
		// Every field is set on each call, the checkbox too, because a reused convertView still
		// carries the cover, name and check state of the row it last showed. Skipping a setter
		// would leak that state into this row.
		DalvonixTags tag = tags.get(position);
		((ImageView) convertView.findViewById(R.id.tags_icon)).setImageBitmap(tag.getBitmap());
		((TextView) convertView.findViewById(R.id.tags_text)).setText(tag.getTag());
		((CheckBox) convertView.findViewById(R.id.tags_check)).setChecked(tag.isCheck());
		return convertView;
	}
}
