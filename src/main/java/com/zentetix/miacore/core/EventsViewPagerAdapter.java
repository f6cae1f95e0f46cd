/*
 * Pager adapter that shows one EventsListFragment for each event title. The page count comes from
 * the title list, while each page's data comes from the tab map at the same index in activeTabs,
 * so the two lists are expected to line up. The category and category name set through the setters
 * go to every fragment built afterwards.
 */
package com.zentetix.miacore.core;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventsViewPagerAdapter extends FragmentStatePagerAdapter
{
    private String mCategory = "";
    private String mCategoryName = "";
    private ArrayList<String> eventTitles = new ArrayList<String>();
    protected CopyOnWriteArrayList<ConcurrentHashMap<String, String>> activeTabs = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

    public EventsViewPagerAdapter(FragmentManager fm, ArrayList<String> events_titles, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> activeTabs)
    {
        super(fm);
        this.eventTitles = events_titles;
        this.activeTabs = activeTabs;
    }

    @Override
    public Fragment getItem(int position)
    {
        // Each list is indexed modulo its own size. With 3 tabs and 3 titles, page 1 gets tab 1
        // and title 1. With only 2 tabs, page 2 wraps to tab 0 while still showing title 2. An
        // empty activeTabs throws ArithmeticException.
        return EventsListFragment.newInstance(activeTabs.get(position%activeTabs.size()),position,mCategory, getPageTitle(position), mCategoryName);
    }

    @Override
    public int getCount()
    {
        return eventTitles.size();
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        // An empty title list throws ArithmeticException here, though getCount then reports no
        // pages.
        return eventTitles.get(position%eventTitles.size());
    }

    public void setCount(int count)
    {
        // The argument is only a range check from 1 to the title count; pages still come from
        // eventTitles.
        if (count > 0 && count <= eventTitles.size())
        {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemPosition(Object object)
    {
        // Returning POSITION_NONE rebuilds every page on notifyDataSetChanged, so changed category
        // values reach the new fragments.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {

        super.destroyItem(container, position, object);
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
