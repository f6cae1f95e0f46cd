/*
 * Turns each category map into a list row, reading the keys "name", "icon" and "color". getView
 * takes the recycled row if there is one, or else builds a new row with newView. setCustomView
 * then picks the disclosure drawable for the row type, and bindView fills in the title and the
 * icon. newView creates the ViewHolder, stores it as the row's tag and applies the title font,
 * size and colour from the app settings. setCustomView and bindView read that tag, so they only
 * work on rows built by newView.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Rows of the category list: the category's icon glyph in its colour, its name and the disclosure
 * icon.
 */
public class CategoryArrayAdapter extends CustomArrayAdapter {

	/**
	 * Holds the row's child views so a recycled row can be rebound without calling findViewById
	 * again.
	 */
	private static class ViewHolder {
		AwesomeTextView icon;
		TextView title;
		ImageView disclosureIcon;
	}

	public CategoryArrayAdapter(Context context, int res, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
		super(context, res, dataSet, "");
	}

	@Override
	public void init() {
	}

	@Override
	public Object resolveLayoutItems(Object obj, View vi) {
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ConcurrentHashMap<String, String> currentItem = mDataSet.get(position);

		View v;
		// A null convertView means no recycled row is available. A non-null one is reused as is,
		// so bindView must reset everything it sets.
		if (convertView == null) {
			v = newView(parent);
		} else {
			v = convertView;
		}
		setCustomView(v, getItemViewType(position), currentItem);
		return v;
	}

	@Override
	protected void setCustomView(View v, int type, Map<String, String> currentItem) {
		// With two drawables, type 1 gets the second one. With only one drawable, every type falls
		// back to it. With none, the ImageView keeps whatever drawable it already had.
		ViewHolder holder = (ViewHolder) v.getTag();
		// The disclosure icons alternate by row type when both are set.
		if (disclosureIcons.size() > type && disclosureIcons.get(type) != null) {
			holder.disclosureIcon.setImageDrawable(disclosureIcons.get(type));
		} else if (disclosureIcons.size() > 0) {
			holder.disclosureIcon.setImageDrawable(disclosureIcons.get(0));
		}
		bindView(v, currentItem);
	}

	@Override
	protected View newView(ViewGroup parent) {
		View v = mInflater.inflate(mRowLayout, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.icon = (AwesomeTextView) v.findViewById(R.id.tvicon_1);
		holder.title = (TextView) v.findViewById(R.id.name);
		holder.disclosureIcon = (ImageView) v.findViewById(R.id.disclosure_icon);

		// Styling happens here rather than in bindView, so it runs once per inflated row instead
		// of on every bind.
		if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")) {
			Typeface tvTitleTypeface = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_title_table_font_android"));
			holder.title.setTypeface(tvTitleTypeface);
		}
		if (Utils.isNotEmpty(IPConstants.getKeySafely("app_std_title_table_size"))) {
			// TextView.setTextSize(float) reads the setting's number as sp.
			holder.title.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_table_size")));
		}
		if (Utils.isNotEmpty(IPConstants.getKeySafely("app_std_title_table_color"))) {
			holder.title.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_table_color")));
		}
		v.setTag(holder);
		return v;
	}

	@Override
	protected void bindView(View view, Map<String, String> currentItem) {
		ViewHolder holder = (ViewHolder) view.getTag();

		String title = currentItem.get("name");
		if (Utils.isNotEmpty(title)) {
			// If the setting is "YES" in any letter case, the whole title is uppercased; otherwise
			// Utils.capitalizeFirstLetters is applied.
			if (IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("YES"))
				holder.title.setText(title.toUpperCase());
			else
				holder.title.setText(Utils.capitalizeFirstLetters(title));
		} else {
			// Cleared explicitly so a recycled row doesn't keep the previous category's name.
			holder.title.setText("");
		}

		// The icon is a glyph of the web font; a row without one shows no icon.
		String icon = currentItem.get("icon");
		// Visibility is set in both branches because rows are recycled. Without that, a row that
		// showed an icon would keep it for a category that has none.
		if (Utils.isNotEmpty(icon)) {
			holder.icon.setVisibility(View.VISIBLE);
			holder.icon.setIcon(icon);
			holder.icon.setIconColor(currentItem.get("color"));
		} else {
			holder.icon.setVisibility(View.GONE);
		}
	}
}
