/*
 * Pager adapter that makes one PhotoGalleryFragment per map, passing its "url", its "name", the
 * position and the total count. It keeps the list it was given rather than a copy, and always
 * returning POSITION_NONE makes notifyDataSetChanged rebuild every page.
 */
package com.zentetix.miacore.core;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public final class PhotoGalleryViewPagerAdapter extends FragmentStatePagerAdapter {
	private final ArrayList<HashMap<String,String>> mDataSet;

	public PhotoGalleryViewPagerAdapter(FragmentManager fm, ArrayList<HashMap<String,String>> dataSet){
		super(fm);
		mDataSet = dataSet;

	}

	@Override
	public Fragment getItem(int position) {
		final int count = mDataSet.size();
		// The modulo maps the position back into the list: with 5 entries, position 7 reads entry
		// 2.
		final String url = mDataSet.get(position % count).get("url");
		final String caption = mDataSet.get(position % count).get("name");

		return PhotoGalleryFragment.newFragmentInstance(url, caption, position, count);
	}

	@Override
	public int getCount() {
		return mDataSet.size();
	}

	@Override
	public int getItemPosition(Object obj) {
		return POSITION_NONE;
	}

}
