/*
 * Pairs a page fragment with its position in the page list; ShareAdapter reads the fragment, and
 * ShareFragment sets the position to the page index.
 */
package com.zentetix.miacore.social;

import android.support.v4.app.Fragment;

public class SharePageComponent
{
    private Fragment fragment;
    private int position;

    public SharePageComponent(Fragment fragment, int position)
    {
        this.fragment = fragment;
        this.position = position;
    }

    public Fragment getFragment()
    {
        return fragment;
    }

    public int getPosition()
    {
        return position;
    }
}
