/*
 * Feeds a ViewPager one EmbededVideoGalleryFragment for each entry in a list of string maps,
 * reading each entry's videourl, title and imageurl keys. The page count is the size of the list.
 */
package com.zentetix.miacore.core;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public final class EmbededVideoGalleryPagerAdapter extends FragmentStatePagerAdapter
{
    private final ArrayList<HashMap<String,String>> mDataSet;

    /**
     * Constructor
     * @param fm Fragment Manager
     * @param dataSet ArrayList of HashMaps containing video and image data.
     */
    public EmbededVideoGalleryPagerAdapter(FragmentManager fm, ArrayList<HashMap<String,String>> dataSet)
    {
        super(fm);
        mDataSet = dataSet;
    }

    @Override
    public Fragment getItem(int position)
    {
        int count = mDataSet.size();
        // The modulo wraps the page index into the list, so with 4 entries, page 6 reads entry 2.
        // An empty list throws ArithmeticException here.
        String videourl = mDataSet.get(position % count).get("videourl");
        String title = mDataSet.get(position % count).get("title");
        String imageurl = mDataSet.get(position % count).get("imageurl");

        // The position is passed unwrapped, and the fragment displays it one-based.
        return EmbededVideoGalleryFragment.newFragmentInstance(imageurl, videourl, title, position, count);
    }

    @Override
    public int getCount()
    {
        return mDataSet.size();
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        return mDataSet.get(position % mDataSet.size()).get("title");
    }

    public void setCount(int count)
    {
        // The argument only gates the call. The page count still comes from the list, and values
        // outside 1 to the list size do nothing.
        if (count > 0 && count <= mDataSet.size())
        {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes every notifyDataSetChanged destroy and rebuild the pages instead of
        // reusing existing fragments.
        return POSITION_NONE;
    }
}
