/*
 * Adapts a list of parsed JSON maps to the platform's simple one-line rows, writing each map's
 * title into text1 and reusing recycled rows.
 */
package com.zentetix.miacore.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

/**
 * The city list of SearchRoomViewActivity: one row per item, showing its "title". A null list
 * (a reply without "data") shows no rows.
 */
public class SearchRoomViewAdapterActivity extends BaseAdapter
{
	private ArrayList<LinkedTreeMap<String,Object>> items;
	private LayoutInflater inflater;

	public SearchRoomViewAdapterActivity(ArrayList<LinkedTreeMap<String,Object>> items, LayoutInflater inflater)
	{
		this.items = items;
		this.inflater = inflater;
	}

	@Override
	public int getCount()
	{
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position)
	{
		// getItem and getView assume a non-null list; with null items getCount is zero, so a
		// ListView does not ask for them.
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
			convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		// A missing title shows as an empty row; any other value, such as a number, shows through
		// toString.
		Object title = items.get(position).get("title");
		((TextView) convertView.findViewById(android.R.id.text1)).setText(title == null ? "" : title.toString());
		return convertView;
	}
}
