/*
 * An AppCompatImageView that loads a URL into itself through Glide. Every loadImage overload
 * funnels into the four-argument form. A bitmap cache is fetched from CacheManager at
 * construction, and a static placeholder path and a static loaded flag are shared by all
 * instances.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

public class LazyImageView extends AppCompatImageView {

	public static String placeHolderPath = "";
	protected final BitmapLruCache mCache;
	private Context mContext;
	private static boolean isImageLoaded = false;
	


	public interface OnImageLoadedListener{
		void onImageLoaded(BitmapDrawable bitmap);
	}

	public LazyImageView(Context context, AttributeSet attributeset) {
		super(context, attributeset);
		mContext = context;
		mCache = CacheManager.getBitmapCacheInstance(mContext);
	}

	public LazyImageView(Context context, AttributeSet attributeset, int i) {
		super(context, attributeset, i);
		mContext = context;
		mCache = CacheManager.getBitmapCacheInstance(mContext);
	}
	
	public LazyImageView(Context context){
		super(context);
		mContext = context;
		mCache = CacheManager.getBitmapCacheInstance(mContext);
	}
	
	

	/**
	 * Uses the view's tag as the URL, so a tag must be set; otherwise getTag() returns null and
	 * toString fails.
	 */
	public boolean loadImage(boolean cache) {
		return loadImage(getTag().toString(), false, null, cache);
	}

	public boolean loadImage(String url, boolean cache) {
		return loadImage(url, false, null, cache);
	}

	public boolean loadImage(String url, boolean cache, String placeHolder) {
		// The placeholder is stored in a static field, so it applies to every LazyImageView and
		// not only this one.
		placeHolderPath = placeHolder;
		return loadImage(url, false, null, cache);
	}

	public boolean loadImage(String url, boolean fullSize, OnImageLoadedListener listener, boolean cache) {
		
		// image loading is delegated to Glide
		Glide.with(getContext()).load(url).into(this);


		return true;
	   
	}

	public static boolean isImageLoaded() {
		return isImageLoaded;
	}

	public static void setImageLoaded(boolean isImageLoaded) {
		LazyImageView.isImageLoaded = isImageLoaded;
	}
	
	private static void Log(String msg){
		Logger.onChannel(Channel.DEBUG, msg);
	}
	


}
