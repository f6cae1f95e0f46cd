/*
 * onCreate sets the layout and builds the content. onCreateContentView loads an optional
 * background image. It builds three tab maps in a fixed order, each with a title and a
 * request_type. These go to EventsViewPagerAdapter with the titles, plus the intent's category_id
 * when present. The TitlePageIndicator is then coloured from the settings and bound to the pager
 * at page 0. Any exception during setup goes to handleExceptions with "nodata".
 */
package com.zentetix.miacore.core;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The events screen: a pager with one events list per tab (today, current, future; each tab's
 * "request_type" picks its events), under a title indicator coloured by the event tab settings.
 */
public class EventsViewPagerActivity extends ZenteTixActivity {

	private ViewPager mPager;
	private TitlePageIndicator mIndicator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pageviewer_pagetitles_events, R.id.pageviewer_pagetitles_events);
		onCreateContentView();
	}

	@Override
	public void onCreateContentView() {
		try {
			if (IPConstants.app_settings.containsKey("app_custom_events_bg")) {
				bgContainer.loadImage(IPConstants.getKeySafely("app_custom_events_bg"), true, null);
			}
			ArrayList<String> titles = new ArrayList<String>();
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> tabs = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
			// The order here is the page order, so page 0, opened by setViewPager below, is the
			// today tab.
			addTab(titles, tabs, getString(R.string.events_tab_today), "today_events");
			addTab(titles, tabs, getString(R.string.events_tab_current), "current_events");
			addTab(titles, tabs, getString(R.string.events_tab_future), "future_events");

			EventsViewPagerAdapter mAdapter = new EventsViewPagerAdapter(getSupportFragmentManager(), titles, tabs);
			// toString turns whatever type the extra holds into the string that setCategory takes.
			Object category = Utils.getBundleValue(getIntent(), "category_id");
			if (category != null) mAdapter.setCategory(category.toString());
			mPager = (ViewPager) findViewById(R.id.pager);
			mPager.setAdapter(mAdapter);

			mIndicator = (TitlePageIndicator) findViewById(R.id.indicator);
			if (IPConstants.app_settings.containsKey("app_event_tabs_color")) {
				// ColorParser throws NumberFormatException on a malformed colour, which falls to
				// the catch and shows the "nodata" view.
				mIndicator.setBackgroundDrawable(new ColorDrawable(ColorParser.parseColor(IPConstants.getKeySafely("app_event_tabs_color"))));
			}
			if (IPConstants.app_settings.containsKey("app_std_title_event_tabs_color")) {
				// One colour is used for the titles, the footer line and the selected title.
				int color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_event_tabs_color"));
				mIndicator.setTextColor(color);
				mIndicator.setFooterColor(color);
				mIndicator.setSelectedColor(color);
			}
			mIndicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Triangle);
			mIndicator.setViewPager(mPager, 0);
		} catch (Exception e) {
			e.printStackTrace();
			handleExceptions(mPager, offlineBody, loadingDialog, "nodata");
		}
	}

	private void addTab(ArrayList<String> titles, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> tabs, String title, String requestType) {
		// The titles and tabs lists grow together, so index i in each describes the same page.
		ConcurrentHashMap<String, String> tab = new ConcurrentHashMap<String, String>();
		tab.put("title", title);
		tab.put("request_type", requestType);
		titles.add(title);
		tabs.add(tab);
	}
}
