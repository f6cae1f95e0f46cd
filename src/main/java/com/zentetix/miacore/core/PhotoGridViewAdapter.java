/*
 * Grid adapter for photo thumbnails. Each cell starts a rotating spinner, loads the entry's "url"
 * through AsyncImageView and shows its "name" as a caption. A ViewHolder stored in each row's tag
 * lets recycled rows skip findViewById. When an image finishes loading later,
 * UpdateTextViewListener sets the caption, or a red failure text if there is no bitmap.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class PhotoGridViewAdapter extends BaseAdapter {
	private final Context mContext;
	private final ArrayList<HashMap<String,String>> mDataSet;
	/**
	 * A single animation instance is started on every cell's spinner.
	 */
	private Animation mRotateAnimation;

	public PhotoGridViewAdapter(Context context, ArrayList<HashMap<String,String>> dataSet) {
		super();
		mDataSet = dataSet;
		mContext = context;
		mRotateAnimation = CustomProgressBar.getAnimation();
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return (mDataSet!=null)?mDataSet.size():0;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View rowView, ViewGroup parent) {
		try {
			ViewHolder vh;
			if (rowView == null) {
				final LayoutInflater inflater = LayoutInflater.from(mContext);
				rowView = inflater.inflate(R.layout.photo_grid_item, parent, false);
				vh = new ViewHolder();
				vh.mPBarImageView = (ImageView) rowView.findViewById(R.id.pBar_image);
				vh.imageView = (AsyncImageView) rowView.findViewById(R.id.liv_grid);
				vh.tvTitle = (TextView) rowView.findViewById(R.id.tv_status);
				rowView.setTag(vh);
			} else {
				vh = (ViewHolder)rowView.getTag();
			}

			if (vh != null) {
				// The spinner view is refreshed on every bind and scaled by 0.55.
				vh.mPBarImageView = CustomProgressBar.getSpinnerImageView(vh.mPBarImageView, mContext, 0.55f); 																										
				if(mRotateAnimation!=null){
					vh.mPBarImageView.startAnimation(mRotateAnimation);
				}
				
				// A null map passes a null url to loadImage.
				final String url = (mDataSet.get(position)!=null) ? mDataSet.get(position).get("url") : null;
				final boolean shown = vh.imageView.loadImage(url, new UpdateTextViewListener(vh.tvTitle, position), true);

				// When loadImage returns true the caption is set now; otherwise it stays hidden
				// until the listener runs.
				if(shown){
					final String caption = mDataSet.get(position).get("name");
					if(Utils.isNotEmpty(caption)){
						// a recycled row may still have its title hidden
						vh.tvTitle.setVisibility(View.VISIBLE);
						vh.tvTitle.setText(Utils.capitalizeFirstLetters(caption));
					}else{
						vh.tvTitle.setVisibility(View.GONE);
					}
					vh.tvTitle.setBackgroundColor(mContext.getApplicationContext().getResources().getColor(R.color.translucent_black));

				}else{
					vh.tvTitle.setVisibility(View.GONE);
				}

                final int startColor =  ColorParser.parseColor("ffffff");
                final int endColor =  ColorParser.parseColor("f4f5f7");
                final int stroke =  ColorParser.parseColor("40000000");
                final int pressed = ColorParser.parseColor("CC33B5E5");

                final GradientDrawable defaultDrawable = CustomGradientDrawable.getShapedDrawable(null, 2.0f, startColor, endColor, stroke, 1, null);
                final GradientDrawable selectedDrawable = CustomGradientDrawable.getShapedDrawable(0.0f, pressed, pressed, 0, null);
                final StateListDrawable drawable = new StateListDrawable();
                // The pressed state is added first because StateListDrawable picks the first
                // matching entry, and the empty state set matches everything.
                drawable.addState(new int[] { android.R.attr.state_pressed }, selectedDrawable);
                drawable.addState(new int[] { }, defaultDrawable);

                rowView.setBackgroundDrawable(drawable);
            }
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}

		return rowView;
	}


    @Override
	public String getItem(int position) {
		// Wraps with modulo like the pager adapter: with 3 entries, position 5 reads entry 2.
		return mDataSet.get(position%mDataSet.size()).get("url");
	}

	private static class ViewHolder {
		AsyncImageView imageView;
		ImageView mPBarImageView;
		TextView tvTitle;
	}

	private class UpdateTextViewListener implements AsyncImageView.OnImageLoadedListener {
		/**
		 * A weak reference, so a pending load does not keep the row's TextView reachable.
		 */
		private final WeakReference<TextView> mTextViewRef;
		private final int position;

		public UpdateTextViewListener(TextView tv, int position) {
			mTextViewRef = new WeakReference<TextView>(tv);
			this.position = position;
		}

		@Override
		public void onImageLoaded(Bitmap bmp) {
			final TextView tv;
			try {
				if ((tv = mTextViewRef.get()) != null) {
					// A null bitmap means the load failed.
					if (bmp == null) {
						tv.setVisibility(View.VISIBLE);
						tv.setText(PhotoGridViewAdapter.this.mContext.getString(R.string.image_loading_failed));
						tv.setBackgroundColor(mContext.getApplicationContext().getResources().getColor(R.color.translucent_red));
					} else {
						String caption = mDataSet.get(position).get("name");
						if(Utils.isNotEmpty(caption)){
							tv.setVisibility(View.VISIBLE);
							tv.setText(Utils.capitalizeFirstLetters(caption));
						}else{
							tv.setVisibility(View.GONE);
						}
						tv.setBackgroundColor(mContext.getApplicationContext().getResources().getColor(R.color.translucent_black));
					}
				}
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
		}
	}
}
