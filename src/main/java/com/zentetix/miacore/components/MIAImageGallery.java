/*
 * Shows a swipeable pager of images whose urls come from args.images or from later set_images
 * input, and reports each newly selected page. The images field is shared by the adapter and by
 * setImages. The adapter reads it for the page count and each page's url. setImages swaps it on
 * the UI thread and then asks the adapter to refresh.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.core.MIAImageView;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONArray;

/**
 * A swipeable gallery of the image urls of args.images (or of "set_images"); emits the page shown
 * on "page_changed".
 */
@Receptors({@Receptor({"set_images", "setImages"})})
@Signals({@Signal({"page_changed", "onPageChanged"})})
public class MIAImageGallery extends MIABaseComponent {

    private ViewPager pager;
    // Starts empty, so the gallery has zero pages when args has no images array.
    private JSONArray images = new JSONArray();

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        try {
            // A missing args throws here and is swallowed, which leaves the empty list in place.
            if (getComponent().optJSONObject("args").optJSONArray("images") != null)
                images = getComponent().optJSONObject("args").optJSONArray("images");
        } catch (Exception e) {
        }
        pager = new ViewPager(getActivity());
        pager.setAdapter(new GalleryAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The position is zero-based, so swiping from the first image to the second emits
                // 1.
                fireSignal("onPageChanged", position);
            }
        });
        setRootView(pager);
        styleComponent(pager);
        return pager;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        componentIsReady();
    }

    @Override
    public Object onMessageReceived(String uid, String name, Object object) {
        return null;
    }

    private void setImages(Object object) {
        // Anything other than a JSON array is ignored. An empty array clears the gallery, but null
        // does not.
        if (!(object instanceof JSONArray) || getActivity() == null) return;
        final JSONArray newImages = (JSONArray) object;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Swapping the array and notifying happen together on the UI thread, so the pager
                // never reads a count that differs from the array it builds pages from.
                images = newImages;
                // The adapter must be notified after any change to the data it reads; otherwise
                // ViewPager throws when it finds the count changed.
                if (pager != null) pager.getAdapter().notifyDataSetChanged();
            }
        });
    }

    private class GalleryAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images.length();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A page's view is its own key object, because instantiateItem returns the image view
            // itself.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            MIAImageView imageView = new MIAImageView(container.getContext());
            // Each page builds a fresh image view and starts loading its url; optString turns a
            // non-string entry into text.
            imageView.loadImage(images.optString(position), true);
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every existing page after
            // notifyDataSetChanged, so a new array never leaves old images on screen.
            return POSITION_NONE;
        }
    }
}
