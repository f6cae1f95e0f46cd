/*
 * Pager adapter that always shows exactly one page: an EventsListFragment built from the whole
 * event list, the current category and the category name. The category and name are set through
 * the setters and read the next time the fragment is created.
 */
package com.zentetix.miacore.core;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

public class EventsSingleViewPagerAdapter extends FragmentStatePagerAdapter
{
    private String mCategory = "";
    private String mCategoryName = "";
    private ArrayList<HashMap<String,String>> dataSource = new ArrayList<HashMap<String,String>>();

    public EventsSingleViewPagerAdapter(FragmentManager fm, ArrayList<HashMap<String,String>> dataSet)
    {
        super(fm);
        this.dataSource = dataSet;
    }

    @Override
    public Fragment getItem(int position)
    {
        // position is ignored, and the single page receives the full dataSource.
        return EventsListFragment.newSingleInstance(dataSource,mCategory,mCategoryName);
    }

    @Override
    public int getCount()
    {
        // Fixed at one page, whatever the size of the data set.
        return 1;
    }

    @Override
    public int getItemPosition(Object object)
    {
        // POSITION_NONE makes notifyDataSetChanged discard the current page and call getItem
        // again. That is how new category values reach a fresh fragment.
        return POSITION_NONE;
    }

    public String getCategory()
    {
        return mCategory;
    }

    public void setCategory(String category)
    {
        mCategory = category;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        super.destroyItem(container, position, object);
    }

    public void setCount(int count)
    {
        // Only a count of exactly 1 triggers the refresh; any other value does nothing.
        if (count > 0 && count <= 1)
        {
            notifyDataSetChanged();
        }
    }

    @Override
    public void finishUpdate(ViewGroup container)
    {
        super.finishUpdate(container);
    }

    @Override
    public void startUpdate(ViewGroup container)
    {
        super.startUpdate(container);
    }

    public String getmCategoryName() {
        return mCategoryName;
    }

    public void setmCategoryName(String mCategoryName) {
        this.mCategoryName = mCategoryName;
    }
}
