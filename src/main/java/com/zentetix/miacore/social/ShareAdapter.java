/*
 * Pager adapter over a list of page fragments that are already built: getItem returns the fragment
 * stored in each SharePageComponent instead of making a new one, and the page count is the list
 * size.
 */
package com.zentetix.miacore.social;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class ShareAdapter extends FragmentStatePagerAdapter
{
    private FragmentManager fm;
    private ArrayList<SharePageComponent> data;

    public ShareAdapter(FragmentManager fm, ArrayList<SharePageComponent> data)
    {
        super(fm);
        this.fm = fm;
        this.data = data;
    }

    /**
     * Removes each old page's fragment in its own commit before taking the new list, and does not
     * call notifyDataSetChanged itself.
     */
    public void setData(ArrayList<SharePageComponent> newData)
    {
        if(data != null)
        {
            // Remove all previously created fragments;
            for (int i = 0; i < data.size(); i++)
            {
                fm.beginTransaction().remove(data.get(i).getFragment()).commit();
            }
        }

        data = newData;
    }

    public ArrayList<SharePageComponent> getData()
    {
        return data;
    }

    @Override
    public Fragment getItem(int position)
    {
        return data.get(position).getFragment();
    }

    @Override
    public int getCount() {
        return data.size();
    }
}
