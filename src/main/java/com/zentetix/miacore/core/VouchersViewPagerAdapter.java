package com.zentetix.miacore.core;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

/**
 * One VoucherListFragment page per voucher tab title; page i lists the vouchers of the status at
 * index i of the list given to setStatus (0 valid, 3 gifted, 1 redeemed, 2 expired, in the
 * titles' order).
 */
public class VouchersViewPagerAdapter extends FragmentStatePagerAdapter
{
    private ArrayList<String> titles = new ArrayList<String>();
    private ArrayList<Integer> status = new ArrayList<Integer>();

    public VouchersViewPagerAdapter(FragmentManager fm, ArrayList<String> titles)
    {
        super(fm);
        this.titles = titles;
    }

    public void setStatus(ArrayList<Integer> status)
    {
        this.status = status;
        // Tells the pager that the count and pages may have changed.
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position)
    {
        // position is below getCount, so status has this index.
        return VoucherListFragment.newInstance(status.get(position));
    }

    @Override
    public int getCount()
    {
        // Pages exist only for indexes found in both lists; until setStatus is called the status
        // list is empty, so there are none.
        return Math.min(titles.size(), status.size());
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        return titles.get(position);
    }
}
