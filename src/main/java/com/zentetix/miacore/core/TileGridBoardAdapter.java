package com.zentetix.miacore.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Grid adapter of the tile board: each cell is the tile's own container view, built beforehand
 * and kept, so the tile fragment placed in it stays put.
 */
public class TileGridBoardAdapter extends BaseAdapter {

	private final ArrayList<View> views;

	public TileGridBoardAdapter(ArrayList<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public Object getItem(int position) {
		return views.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids come from the views, so a view without one gives View.NO_ID (-1).
		return views.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored: each position always returns its own kept view, so cells are
		// never recycled and their fragments stay attached.
		return views.get(position);
	}
}
