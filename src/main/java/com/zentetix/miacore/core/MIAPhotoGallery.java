/*
 * A view that pages through user photos with a dot indicator and opens a full-screen viewer on
 * tap. init, run from each constructor, replaces any previous pager and creates a fresh indicator.
 * loadPhotos then builds one MIAPhotoGalleryItem per model, collects the distinct image URLs,
 * attaches the adapter, and styles and adds the indicator from app settings. Page and visibility
 * changes are forwarded to the items, and taps arrive through onClick. loadPhotos must run before
 * onClick, since it stores the activity used there.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

public class MIAPhotoGallery extends RelativeLayout implements MIAPhotoGalleryItem.OnItemClickListener, MIAGalleryItemListener {

    public interface OnClickListener {
        public void onClickListener();
    }

    private HackyViewPager gallery;
    private ArrayList<MIAPhotoGalleryItem> items;
    private OnClickListener onClickListener;
    private CirclePageIndicator mIndicator;
    /**
     * Defaults to true, so taps open the full-screen viewer unless setFullScreen(false) is called
     * and a listener is set.
     */
    private boolean fullScreen = true;
    private CopyOnWriteArrayList<String> mGalleryImages;
    private FragmentActivity activity;

    public MIAPhotoGallery(Context context) {
        super(context);
        init();
    }

    public MIAPhotoGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MIAPhotoGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {

        try {
            // The removals are wrapped so that an exception from either one, on a first or a
            // repeated init, is only logged and setup goes on.
            removeView(gallery);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Rimuovo l'indicatore dal layout prima di aggiungere gli elementi
        try {
            removeView(mIndicator);
        } catch (Exception e) {
            e.printStackTrace();
        }

        gallery = new HackyViewPager(getContext());

        try {
            // Each pager gets its own generated id. Where the platform method is missing, the call
            // throws NoSuchMethodError and the Utils helper supplies the id.
            gallery.setId(View.generateViewId());
        } catch (NoSuchMethodError e) {
            gallery.setId(Utils.generateViewId()); // fallback where View.generateViewId is not available
        }

        gallery.setDrawingCacheEnabled(false);
        gallery.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Only the item at the selected page is told it is visible; every other item is
                // told it is hidden.
                for (int i = 0; i < items.size(); i++) {
                    MIAPhotoGalleryItem miaPhotoGalleryItem = items.get(i);
                    miaPhotoGalleryItem.onVisibilityChanged(position == i);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        RelativeLayout.LayoutParams galleryParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        gallery.setLayoutParams(galleryParams);
        addView(gallery);

        // The indicator is only created here; loadPhotos adds it to the layout once there are
        // photos.
        mIndicator = new CirclePageIndicator(getContext());
    }

    public void loadPhotos(FragmentActivity activity, UserPhotoModel[] photoModels, boolean isEnhanced) {
        this.activity = activity;

        // The URL list is reset on every call. A call with no photos therefore leaves it empty,
        // keeps the previous items and attaches no adapter.
        mGalleryImages = new CopyOnWriteArrayList<String>();

        if (photoModels != null && photoModels.length > 0) {
            items = new ArrayList<MIAPhotoGalleryItem>(photoModels.length);
            for (int i = 0; i < photoModels.length; i++) {
                UserPhotoModel photoModel = photoModels[i];

                // Each URL is kept once, in first-seen order: models with images x, y, x give the
                // list [x, y] but three items.
                if (!mGalleryImages.contains(photoModel.getImage()))
                    mGalleryImages.add(photoModel.getImage());

                MIAPhotoGalleryItem item = new MIAPhotoGalleryItem(photoModel);
                item.setOnItemClickListener(this);
                item.setMyPosition(i);
                // myPosition records the item's index in the array, while position starts at 0.
                item.setPosition(0);

                items.add(item);
            }

            // The adapter is built from the photo models and this view, not from the items list
            // built above.
            MIASimplePhotogalleryAdapter adapter = new MIASimplePhotogalleryAdapter(photoModels, activity, this, isEnhanced);

            // Keeps one page on each side of the current page alive.
            gallery.setOffscreenPageLimit(1);
            gallery.setAdapter(adapter);

            mIndicator.setViewPager(gallery);

            float mCircleRadius = 3f;
            // The radius is scaled by screen density, so the default 3 at density 2.0 becomes 6
            // px. A setting that does not parse as a float is logged and the default is kept.
            if (IPConstants.app_settings.containsKey("dashboard_indicator_circle_radius")) {
                String cRadius = IPConstants.getKeySafely("dashboard_indicator_circle_radius");
                if (StringUtils.isNotEmpty(cRadius)) {
                    try {
                        mCircleRadius = Float.valueOf(cRadius);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
            // With a single photo the dots are hidden.
            mIndicator.setVisibility(items.size() > 1 ? VISIBLE : GONE);
            float density = getContext().getResources().getDisplayMetrics().density;
            mIndicator.setRadius(density * mCircleRadius);

            // Unlike the radius, the stroke width (default 1) is passed on without density
            // scaling.
            float mStrokeWidth = 1f;
            if (IPConstants.app_settings.containsKey("indicator_stroke_width")) {
                String mStrW = IPConstants.getKeySafely("indicator_stroke_width");
                if (StringUtils.isNotEmpty(mStrW)) {
                    try {
                        mStrokeWidth = Float.valueOf(mStrW);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
            mIndicator.setStrokeWidth(mStrokeWidth);

            // Each color is read straight from the settings map, so a missing key hands null to
            // ColorParser.
            int bgColor = ColorParser.parseColor(IPConstants.app_settings.get("indicator_bg_color"));
            mIndicator.setBackgroundColor(bgColor);

            int pageColor = ColorParser.parseColor(IPConstants.app_settings.get("indicator_page_color"));
            mIndicator.setPageColor(pageColor);

            int selectedPageColor = ColorParser.parseColor(IPConstants.app_settings.get("indicator_fill_color"));
            mIndicator.setFillColor(selectedPageColor);

            int strokeColor = ColorParser.parseColor(IPConstants.app_settings.get("indicator_stroke_color"));
            mIndicator.setStrokeColor(strokeColor);

            LayoutParams pageParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            pageParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            pageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            mIndicator.setLayoutParams(pageParams);

            // The padding is 8 dp, for example 12 px at density 1.5.
            int padding8 = (int) (8 * density);
            mIndicator.setPadding(padding8, padding8, padding8, padding8);

            try {
                // If loadPhotos runs again without init, the indicator already has a parent and
                // addView throws. The exception is logged and the attached indicator stays.
                addView(mIndicator);
            } catch (Exception e) {
                e.printStackTrace();
            }

            adapter.notifyDataSetChanged();
        }

    }


    public void setGalleryOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    @Override
    public void onClick(int position) {
        // The host listener is used only in non-full-screen mode; if it is not set, the viewer
        // opens anyway.
        if (!fullScreen && onClickListener != null)
            onClickListener.onClickListener();
        else {
            Intent photoIntent = new Intent(getContext(), PhotoGalleryViewPagerActivity.class);
            // The viewer receives the deduplicated URL list together with the tapped position.
            photoIntent.putExtra("imageUrls", mGalleryImages);
            photoIntent.putExtra("position", position);
            photoIntent.putExtra("hide_grid_button", true);
            try {
                // The title comes from the host activity's "title" extra, then from "name".
                // Whenever a lookup throws, for example on a null value, the next fallback
                // applies, ending with an empty title.
                photoIntent.putExtra("title", Utils.getBundleValue(activity.getIntent(), "title").toString());
            } catch(Exception e){
                try {
                    photoIntent.putExtra("title", Utils.getBundleValue(activity.getIntent(), "name").toString());
                }catch(Exception ignore){
                    photoIntent.putExtra("title", "");
                }
            }
            activity.startActivity(photoIntent);
        }
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        // Unlike page selection, this sends the same flag to every item, so all of them show or
        // hide together.
        if (items != null && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                MIAPhotoGalleryItem miaPhotoGalleryItem = items.get(i);
                miaPhotoGalleryItem.onVisibilityChanged(isVisible);
            }
        }
    }
}
