package com.zentetix.miacore.core;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;

public class PhotoGallery extends FrameLayout {

	public PhotoGallery(Context context) {
		super(context);
		init(this);
	}
	
	public PhotoGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(this);
	}

	public PhotoGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(this);
	}

	/**
	 * The constructors make the pager (init); fm must be set before setUrls is called, which uses
	 * it without checking.
	 */
	private HackyViewPager pager;
	private PhotoGalleryAdapter adapter;
	private FragmentManager fm;
	
	/**
	 * Overrides layout and delegates to FrameLayout, so child views are positioned by this container.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}
	public void init(FrameLayout container) {
		pager = new HackyViewPager(getContext());
		pager.setId(Utils.generateViewId());
		container.addView(pager);
	}
	
	public void setUrls(ArrayList<String> urls) {
		// Each call builds a new adapter, replacing the pager's current pages.
		adapter = new PhotoGalleryAdapter(this.getContext(), urls, this.fm);
		pager.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	public FragmentManager getFragmentManager() {
		return fm;
	}

	public void setFragmentManager(FragmentManager fm) {
		this.fm = fm;
	}
}
