/*
 * Builds the voucher tab titles and the matching tab descriptors. Both methods use the same order:
 * valid, gift, redeemed, expired. The gift tab is added only when the "app_has_gifted_vouchers"
 * setting equals "YES", ignoring case, so a title and a descriptor at the same index describe the
 * same tab.
 */
package com.zentetix.miacore.core;

import android.content.Context;

import com.zentetix.miacore.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class VoucherListTabs {
	/**
	 * Titles only, in the same order as getTabNames.
	 */
	public static ArrayList<String> getTitles(Context context) {
		ArrayList<String> titles = new ArrayList<String>();
		titles.add(context.getString(R.string.valid_vouchers));
		if (IPConstants.app_settings.containsKey("app_has_gifted_vouchers") && IPConstants.getKeySafely("app_has_gifted_vouchers").equalsIgnoreCase("YES"))
			titles.add(context.getString(R.string.gift_vouchers));
		titles.add(context.getString(R.string.redempt_vouchers));
		titles.add(context.getString(R.string.expired_vouchers));
		return titles;
	}

	public static final String NAME = "name";

	public static final String UNIQUEID = "uniqueid";

	/**
	 * Each element is a map holding NAME and UNIQUEID. The ids do not follow list position: valid
	 * "0", redeemed "1", expired "2", gift "3". With the gift tab present, position 1 therefore
	 * carries id "3".
	 */
	public static List<Object> getTabNames(Context context) {
		List<Object> tabs = new ArrayList<Object>();

		tabs.add(getValidTab(context));
		if (IPConstants.app_settings.containsKey("app_has_gifted_vouchers") && IPConstants.getKeySafely("app_has_gifted_vouchers").equalsIgnoreCase("YES"))
			tabs.add(getGiftTab(context));
		tabs.add(getRedemptTab(context));
		tabs.add(getExpiredTab(context));
		return tabs;
	}

	/**
	 * Returns a new map on each call, so callers cannot affect other tabs by changing it.
	 */
	public static ConcurrentHashMap<String, String> getValidTab(Context context) {
		ConcurrentHashMap<String, String> tabMap = new ConcurrentHashMap<String, String>();

		tabMap.put(NAME, context.getString(R.string.valid_vouchers));
		tabMap.put(UNIQUEID, "0");

		return tabMap;
	}

	public static ConcurrentHashMap<String, String> getGiftTab(Context context) {
		ConcurrentHashMap<String, String> tabMap = new ConcurrentHashMap<String, String>();

		tabMap.put(NAME, context.getString(R.string.gift_vouchers));
		tabMap.put(UNIQUEID, "3");

		return tabMap;
	}

	public static ConcurrentHashMap<String, String> getRedemptTab(Context context) {
		ConcurrentHashMap<String, String> tabMap = new ConcurrentHashMap<String, String>();

		tabMap.put(NAME, context.getString(R.string.redempt_vouchers));
		tabMap.put(UNIQUEID, "1");

		return tabMap;
	}

	public static ConcurrentHashMap<String, String> getExpiredTab(Context context) {
		ConcurrentHashMap<String, String> tabMap = new ConcurrentHashMap<String, String>();

		tabMap.put(NAME, context.getString(R.string.expired_vouchers));
		tabMap.put(UNIQUEID, "2");

		return tabMap;
	}
}
