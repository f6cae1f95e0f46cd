/*
 * The page count follows urls, while a tap passes the whole url list plus the images entry at the
 * same position to PhotoGalleryViewPagerActivity, so images must be at least as long as urls. Each
 * page is a new ImageView added to the container, and it is removed again on destroy.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * Pager of a detail's photos: one picture per page, loaded from its url. A tap opens the full
 * gallery on that picture.
 */
public class PhotoViewPagerAdapter extends PagerAdapter {

	private final Context mContext;
	private final ArrayList<String> mUrls;
	private final ArrayList<String> mImages;

	public PhotoViewPagerAdapter(Context context, ArrayList<String> urls, ArrayList<String> images) {
		mContext = context;
		mUrls = urls;
		mImages = images;
	}

	@Override
	public int getCount() {
		return mUrls.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		ImageView imageView = new ImageView(mContext);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Glide shows the app icon while the picture loads.
		Glide.with(mContext).load(mUrls.get(position)).placeholder(ImageUtils.getAppIcon(mContext)).into(imageView);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, PhotoGalleryViewPagerActivity.class);
				intent.putStringArrayListExtra("imageUrls", mUrls);
				// position is captured as final, so a tap always opens the picture of the page the
				// listener was set on.
				intent.putExtra("image", mImages.get(position));
				mContext.startActivity(intent);
			}
		});
		container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page object is the view itself, since instantiateItem returns the ImageView.
		return view == object;
	}
}
