/*
 * A pager adapter that serves a fixed list of MIAPhotoGalleryItem fragments and gives each one its
 * page index when the pager asks for it.
 */
package com.zentetix.miacore.core;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class MIAPhotoGalleryAdapter extends FragmentStatePagerAdapter{

    private ArrayList<MIAPhotoGalleryItem> items = new ArrayList<MIAPhotoGalleryItem>(0);

    public MIAPhotoGalleryAdapter(FragmentManager fm, ArrayList<MIAPhotoGalleryItem> photosList) {
        super(fm);
        items = photosList;
    }

    @Override
    public Fragment getItem(int index) {
        MIAPhotoGalleryItem item = items.get(index);
        // The index is stored on the fragment before it is returned, so each item knows the page
        // it occupies.
        item.setPosition(index);

        return items.get(index);
    }

    @Override
    public int getCount() {
        return items.size();
    }
}
