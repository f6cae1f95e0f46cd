/*
 * Shows the "category" value of each map in the given list, one categories_popup_row per row, and
 * reuses recycled row views. A tap stores that row's category in the popup and then dismisses it.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zentetix.miacore.R;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Rows of the category popup. Tapping a row keeps its category in the popup and closes it; the
 * popup's dismiss listener then filters by it.
 */
public class CategoriesPopupArrayAdapter extends ArrayAdapter<ConcurrentHashMap<String, String>> {
	private final LayoutInflater mInflater;
	private final CategoryPopup mPopup;
	private final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet;

	public CategoriesPopupArrayAdapter(Context context, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet,
			CategoryPopup popup) {
		super(context, R.layout.categories_popup_row, dataSet);
		mInflater = LayoutInflater.from(context);
		mDataSet = dataSet;
		mPopup = popup;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row view is reused; a new one is inflated only when there is none.
		View row = convertView;
		if (row == null) {
			row = mInflater.inflate(R.layout.categories_popup_row, parent, false);
		}
		// A map with no "category" key gives null, which the TextView shows as empty text.
		final String category = mDataSet.get(position).get("category");
		((TextView) row.findViewById(R.id.name)).setText(category);
		// The listener is set again on every bind, so a recycled row reports the category it shows
		// now.
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The category is set before dismiss, so the popup's dismiss listener reads the
				// new value.
				mPopup.setCategory(category);
				mPopup.dismiss();
			}
		});
		return row;
	}
}
