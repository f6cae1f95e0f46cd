package com.zentetix.miacore.core;

import android.content.Context;
import android.widget.LinearLayout;

import com.zentetix.miacore.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tab bar made at run time: a row of SingleTabView tabs with a TabIndicatorView (id tivIndictor)
 * under it. Each tab carries its index (as a String) as tag and its unique id as tag R.id.id.
 */
public class DynamicTabView extends LinearLayout
{
	private final LinearLayout tabRow;
	private final TabIndicatorView tabIndicator;
	private final List<SingleTabView> tabs = new ArrayList<SingleTabView>();

	public DynamicTabView(Context context)
	{
		super(context);
		setOrientation(VERTICAL);
		tabRow = new LinearLayout(context);
		tabRow.setOrientation(HORIZONTAL);
		addView(tabRow, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		tabIndicator = new TabIndicatorView(context);
		// The fixed id lets other code find the indicator with findViewById.
		tabIndicator.setId(R.id.tivIndictor);
		// The indicator line is 3dp tall.
		addView(tabIndicator, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				Math.round(3 * getResources().getDisplayMetrics().density)));
	}

	/**
	 * Replaces the tabs with one tab per entry, each as wide as its title
	 *
	 * @param tabNames maps with "name" and "uniqueid", or plain titles
	 * @return the new tabs, in order
	 */
	public List<SingleTabView> addTabs(List<Object> tabNames)
	{
		return addTabs(tabNames, 0, false, false);
	}

	/**
	 * Replaces the tabs with one tab per entry
	 *
	 * @param tabNames    maps with "name" and "uniqueid", or plain titles
	 * @param width       width the tabs share when equalWidths is set
	 * @param equalWidths every tab gets an equal part of width
	 * @param selectFirst the first tab starts selected
	 * @return the new tabs, in order
	 */
	public List<SingleTabView> addTabs(List<Object> tabNames, int width, boolean equalWidths, boolean selectFirst)
	{
		// Old tabs are dropped, so each call replaces the whole row.
		tabRow.removeAllViews();
		tabs.clear();

		HashMap<String, String> styleMap = new HashMap<String, String>();
		// One style map is shared by every tab of this call; its values come from the tab bar
		// settings.
		styleMap.put("tabbar_text_color", IPConstants.getKeySafely("app_tabbar_text_color"));
		styleMap.put("tabbar_onpress_text_color", IPConstants.getKeySafely("app_tabbar_selected_text_color"));

		// Padding is 10dp at the sides and 5dp at the top and bottom.
		int padding = Math.round(10 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < tabNames.size(); i++)
		{
			Object entry = tabNames.get(i);
			String name;
			String uniqueId;
			if (entry instanceof Map)
			{
				// A map without "name" gives the title "null". A map without "uniqueid" gives a
				// null id tag, while plain entries use their title as id.
				name = String.valueOf(((Map<?, ?>) entry).get("name"));
				Object id = ((Map<?, ?>) entry).get("uniqueid");
				uniqueId = id == null ? null : id.toString();
			}
			else
			{
				name = String.valueOf(entry);
				uniqueId = name;
			}

			SingleTabView tab = new SingleTabView(getContext(), styleMap);
			tab.setText(name);
			tab.setTag(String.valueOf(i));
			tab.setTag(R.id.id, uniqueId);
			tab.setPadding(padding, padding / 2, padding, padding / 2);
			LinearLayout.LayoutParams params;
			// Integer division: 1000px over 3 tabs gives 333px each, leaving 1px unused.
			if (equalWidths && tabNames.size() > 0)
				params = new LinearLayout.LayoutParams(width / tabNames.size(), LayoutParams.WRAP_CONTENT);
			else
				params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			tabRow.addView(tab, params);
			tabs.add(tab);
		}

		if (selectFirst && tabs.size() > 0)
		{
			tabs.get(0).setSelected(true);
			tabIndicator.setTabByIndex(0);
		}
		else
		{
			tabIndicator.setTabByIndex(-1);
		}
		// A copy is returned, so callers can't change the internal list.
		return new ArrayList<SingleTabView>(tabs);
	}

	/**
	 * @return index of the selected tab, 0 when none is selected
	 */
	public int getCurrentTabIndex()
	{
		// The first selected tab wins.
		for (int i = 0; i < tabs.size(); i++)
		{
			if (tabs.get(i).isSelected())
				return i;
		}
		// Also 0 when there are no tabs, so this can't be told apart from the first tab.
		return 0;
	}

	/**
	 * Moves the indicator under the tab at the given position and redraws it
	 */
	public void invalidateTabIndicatorView(int position)
	{
		tabIndicator.setTabByIndex(position);
		tabIndicator.invalidate();
	}
}
