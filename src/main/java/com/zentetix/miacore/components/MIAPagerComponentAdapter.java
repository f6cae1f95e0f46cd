/*
 * Supplies pages to a view pager: each container in controllers is one page fragment, and titles
 * gives optional page titles at the same index. Both lists are held by reference, so changes to
 * them show on the next adapter query.
 */
package com.zentetix.miacore.components;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zentetix.miacore.components.base.MIABaseComponentContainer;

import java.util.ArrayList;

/**
 * Pager adapter of {@link MIAPagerComponent}: one page per controller, titled by titles when given.
 */
public class MIAPagerComponentAdapter extends FragmentPagerAdapter {

    private Context context;
    private ArrayList<MIABaseComponentContainer> controllers;
    private ArrayList<String> titles;

    public MIAPagerComponentAdapter(Context context, FragmentManager fm, ArrayList<MIABaseComponentContainer> controllers, ArrayList<String> titles) {
        super(fm);
        this.context = context;
        this.controllers = controllers;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return controllers.get(position);
    }

    @Override
    public int getCount() {
        // A null controllers list gives a pager with no pages.
        return controllers == null ? 0 : controllers.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // titles may be shorter than controllers, and pages past its end get a null title.
        if (titles != null && position < titles.size()) return titles.get(position);
        return null;
    }
}
