/*
 * Gives a gallery one text view per entry of tags, held by reference, with the position as id and
 * each view reused through convertView.
 */
package com.dalvonix.hzwallpaperboxhd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvonix.hzwallpaperboxhd.R;

import java.util.ArrayList;

/**
 * One gallery item per section name.
 */
public class MyGalleryAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<String> tags;

	public MyGalleryAdapter(Context context, ArrayList<String> tags) {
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
			// The cast below needs gallery_item's root view to be a TextView; inflating with
			// parent but without attaching gives it the parent's layout params.
			convertView = LayoutInflater.from(context).inflate(R.layout.gallery_item, parent, false);
		}
		((TextView) convertView).setText(tags.get(position));
		return convertView;
	}
}
