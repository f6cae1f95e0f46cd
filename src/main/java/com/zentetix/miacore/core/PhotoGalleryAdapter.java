package com.zentetix.miacore.core;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class PhotoGalleryAdapter extends FragmentPagerAdapter {

	private ArrayList<String> urls = new ArrayList<String>();
    /**
     * Shared by every adapter and page; it is applied to each image view as it is created.
     */
    private static ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    
    
    public PhotoGalleryAdapter(Context context, ArrayList<String> aUrls, FragmentManager fm) {
		super(fm);
		this.urls = aUrls;	
	}
    
	@Override
	public int getCount() {
		return this.urls.size();
	}

    @Override
    public boolean isViewFromObject(View view, Object object) {
    	return ((Fragment) object).getView() == view;
    }

    /**
     * POSITION_NONE makes the pager rebuild every page whenever notifyDataSetChanged is called.
     */
    @Override
    public int getItemPosition(Object object) {
    	return POSITION_NONE;
    }

    public ArrayList<String> getUrls() {
		return this.urls;
	}

	public void setUrls(ArrayList<String> urls) {
		// A null list is ignored, leaving the previous URLs in place.
		if (urls!=null) {
			this.urls = urls;
		}
	}

	@Override
	public Fragment getItem(int position) {
		// Creates a new fragment for each requested position; the url must exist at that index.
		return GalleryItem.getInstance(this.urls.get(position));
	}

	public static class GalleryItem extends Fragment {
		private String url = "";

		/** The fragment manager makes a page anew with this one (e.g. when the screen turns). */
		public GalleryItem() {
			super();
		}

		private GalleryItem(String url) {
			super();
			Bundle args = new Bundle();
			args.putString("url", url);
			setArguments(args);
		}

		public static GalleryItem instance;		
		/**
		 * Always returns a new page; the static instance field is never assigned here.
		 */
		public static GalleryItem getInstance(String url) {
			return new GalleryItem(url);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			LazyImageView imgView = new LazyImageView(this.getActivity());
			imgView.setLayoutParams(params);
			// Loads the image for this page's own url (kept in the arguments, which a page made
			// anew gets back) into a view created fresh each time onCreateView runs.
			url = getArguments().getString("url");
			imgView.loadImage(this.url, true);

			return imgView;
		}

	}

}
