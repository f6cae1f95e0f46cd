/*
 * PagerAdapter that shows a de-duplicated array of UserPhotoModel pages in one of two modes fixed
 * at construction. The enhanced mode builds a vertical LinearLayout with the photo and a black
 * 72dp user bar that holds an avatar and a name, with images loaded through Glide. The plain mode
 * shows a single MIAImageView. Each page view is tagged with its position, and taps report that
 * tag to the shared OnItemClickListener. isViewFromObject and destroyItem depend on
 * instantiateItem returning the page view itself.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.R;

import java.util.ArrayList;

public class MIASimplePhotogalleryAdapter extends PagerAdapter {

    private Activity activity;
    /**
     * Holds the de-duplicated photos once the constructor has run; getCount returns its length.
     */
    private UserPhotoModel[] photos = null;
    private MIAPhotoGalleryItem.OnItemClickListener onItemClickListener;

    private boolean isEnhanced = false;


    public MIASimplePhotogalleryAdapter(UserPhotoModel[] photos, Activity activity, MIAPhotoGalleryItem.OnItemClickListener onItemClickListener, boolean isEnhanced) {

        // Skip photos whose image URL is already present (case-insensitive)
        ArrayList<UserPhotoModel> uniquePhotos = new ArrayList<>();
        // The first photo with a given image URL is kept: "a.jpg", "A.JPG", "b.jpg" become
        // "a.jpg", "b.jpg". Null models and null URLs never match, so each one is kept.
        for (UserPhotoModel m : photos) {

            boolean toadd = true;

            for (UserPhotoModel ma : uniquePhotos) {

                if (m != null && m.getImage() != null && ma != null && ma.getImage() != null && m.getImage().equalsIgnoreCase(ma.getImage())) {

                    toadd = false;

                }

            }

            if (toadd) {

                uniquePhotos.add(m);

            }

        }


        // Copies the list into an array and keeps the original order.
        UserPhotoModel[] newArray = new UserPhotoModel[uniquePhotos.size()];

        for (int i = 0; i < uniquePhotos.size(); i++) {
            newArray[i] = uniquePhotos.get(i);
        }


        this.photos = newArray;
        this.activity = activity;
        this.onItemClickListener = onItemClickListener;
        this.isEnhanced = isEnhanced;


    }

    @Override
    public int getCount() {

        return photos.length;


    }

    @Override
    public boolean isViewFromObject(View view, Object o) {

        // The key object is the page view itself, so identity comparison is enough.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        if (isEnhanced) {
            final UserPhotoModel model = photos[position];


            final LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            // The position is stored on the view so the click handler can read it back.
            layout.setTag(position);

            container.addView(layout);


            MIAImageView photo = new MIAImageView(activity);


            // Zero height with weight 1 makes the photo take all vertical space left over after
            // the fixed user bar.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            params.weight = 1;

            photo.setLayoutParams(params);
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);

            layout.addView(photo);


            final LinearLayout userContainer = new LinearLayout(activity);
            userContainer.setOrientation(LinearLayout.HORIZONTAL);
            userContainer.setGravity(Gravity.CENTER);

            // Converts dp to pixels; at density 2.0, 72dp becomes 144px.
            LinearLayout.LayoutParams pContainerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) (72 * activity.getResources().getDisplayMetrics().density));

            pContainerParams.gravity = Gravity.CENTER;

            userContainer.setLayoutParams(pContainerParams);

            layout.addView(userContainer);

            RoundedImageView userPicture = new RoundedImageView(activity);

            // A 40dp avatar plus 16dp top and bottom margins adds up to the bar's 72dp height.
            LinearLayout.LayoutParams pePictureparams = new LinearLayout.LayoutParams((int) (40 * activity.getResources().getDisplayMetrics().density), (int) (40 * activity.getResources().getDisplayMetrics().density));

            pePictureparams.leftMargin = (int) (16 * activity.getResources().getDisplayMetrics().density);
            pePictureparams.rightMargin = (int) (16 * activity.getResources().getDisplayMetrics().density);
            pePictureparams.topMargin = (int) (16 * activity.getResources().getDisplayMetrics().density);
            pePictureparams.bottomMargin = (int) (16 * activity.getResources().getDisplayMetrics().density);

            userPicture.setLayoutParams(pePictureparams);

            userContainer.addView(userPicture);

            TextView userName = new TextView(activity);
            userName.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);


            // Zero width with weight 1 lets the name fill the width left beside the avatar; 48dp
            // plus 12dp top and bottom margins again adds up to 72dp.
            LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(0, (int) (48 * activity.getResources().getDisplayMetrics().density));
            params3.weight = 1.0f;
            params3.rightMargin = (int) (12 * activity.getResources().getDisplayMetrics().density);
            params3.topMargin = (int) (12 * activity.getResources().getDisplayMetrics().density);
            params3.bottomMargin = (int) (12 * activity.getResources().getDisplayMetrics().density);
            params3.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;


            userName.setLayoutParams(params3);

            userContainer.addView(userName);
            userContainer.setBackgroundColor(Color.BLACK);


            userName.setTextColor(Color.WHITE);
            userName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            userName.setTypeface(FontManager.getInstance(activity).getFont(""));

            userName.setText(model.getUserName());

            // The default picture shows at once, and Glide replaces it when the user picture
            // loads.
            userPicture.setImageResource(R.drawable.fb_default_pp);
            Glide.with(container.getContext()).load(model.getUserPicture()).centerCrop().placeholder(R.drawable.fb_default_pp).into(userPicture);


            Glide.with(container.getContext()).load(model.getImage()).centerCrop().placeholder(R.drawable.fb_default_pp).into(photo);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position comes from the tag instead of the captured parameter; the cast
                    // unboxes the Integer that setTag stored.
                    int tag = (int) v.getTag();
                    onItemClickListener.onClick(tag);
                }
            });
            layout.invalidate();

            return layout;
        } else {
            MIAImageView img = new MIAImageView(activity);
            UserPhotoModel userPhoto = photos[position];
            // Plain mode skips Glide and hands loading to MIAImageView.loadImage.
            img.loadImage(userPhoto.getImage(), null, null);

            container.addView(img);
            img.setTag(position);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int tag = (int) v.getTag();
                    onItemClickListener.onClick(tag);
                }
            });

            return img;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast must match the view type that instantiateItem built for the same isEnhanced
        // value; it has no setter, so the two methods stay consistent.
        if (isEnhanced)
            container.removeView((LinearLayout) object);
        else
            container.removeView((MIAImageView) object);

    }
}
