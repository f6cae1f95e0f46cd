/*
 * Downloads a bitmap in the background from the URL held in an ImageView's tag, then on the UI
 * thread shows it, resizes the view to the given device width keeping the image's aspect ratio,
 * and hides the progress layout. doInBackground stores the view and its layout params in fields
 * that onPostExecute reads later, so only the first view passed to execute is handled. When
 * nothing is downloaded, or applying the image fails, both the progress layout and the view are
 * hidden.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zentetix.miacore.utils.Utils;

/**
 * The Class DownloadImagesTask.
 */
public class DownloadImagesTask extends android.os.AsyncTask<ImageView, Void, Bitmap>
{

	/** The activity. */
	private  Activity mActivity;

	/** The p layout. */
	private  LinearLayout pLayout;

	/** The image view. */
	private ImageView imageView;

	/** The VISIBLE. */
	private static final int VISIBLE = 0;

	/** The GONE. */
	private static final int GONE = 8;

	/** The bitmap. */
	private Bitmap bitmap;

	/** The result. */
	private BitmapDrawable result;

	/** The width device. */
	private int widthDevice = 0;

	/** The pic layout param. */
	private LinearLayout.LayoutParams picLayoutParam;
	/**
	 * Set only when the view's layout params are RelativeLayout params; since these and
	 * LinearLayout params are separate types, at most one of the two fields is filled, and
	 * onPostExecute resizes through whichever is non-null.
	 */
	private android.widget.RelativeLayout.LayoutParams picLayoutParamRelative;



	/**
	 * Instantiates a new download images task.
	 *
	 * @param width
	 *            the device width
	 * @param ac
	 *            the activity
	 * @param layout
	 *            the progress layout
	 */
	public DownloadImagesTask(final int width, final Activity ac, final LinearLayout layout)
	{
		widthDevice = width;
		this.pLayout = layout;
		this.mActivity = ac;
	}

	/*
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Bitmap doInBackground(final ImageView... views)
	{
		if (views != null && views.length > 0)
		{
			imageView = views[0];

			// Only the first view is used; its layout params are captured here so onPostExecute
			// can resize the view whatever its parent layout type.
			if (imageView.getLayoutParams() instanceof LinearLayout.LayoutParams)
			{
				picLayoutParam = (LinearLayout.LayoutParams) imageView.getLayoutParams();
			}
			
			if (imageView.getLayoutParams() instanceof RelativeLayout.LayoutParams)
			{
				picLayoutParamRelative = (android.widget.RelativeLayout.LayoutParams) imageView.getLayoutParams();
			}

			try
			{
				// The tag must hold a String URL; any other tag type throws ClassCastException,
				// which is caught below and ends in a null result.
				bitmap = ImageUtils.downloadBitmap((String) imageView.getTag());
				if (bitmap != null)
				{
					return bitmap;
				}
			}
			catch (final IllegalStateException e)
			{
				e.printStackTrace();
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
		}

		// Null here (no views, failed download, or a null bitmap) makes onPostExecute hide both
		// the progress layout and the view.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(final Bitmap bitmap)
	{

		int widthImg;
		int heightImg;
		float ratiowidth;

		if (bitmap != null)
		{
			try
			{

				widthImg = bitmap.getWidth();
				heightImg = bitmap.getHeight();

				result = new BitmapDrawable(bitmap);
				imageView.setImageDrawable(result);

				if (!Utils.isTablet(this.mActivity))
				{
					
					// Scale factor that stretches the image to the device width; for example, a
					// 1080 wide device and a 540x300 image give a ratio of 2.0 and a new height of
					// 600.
					ratiowidth = ((float) widthDevice / (float) widthImg);
					
					final int newPicHeight = Math.round(heightImg * ratiowidth);
					if (picLayoutParam != null)
					{
						picLayoutParam.width = widthDevice;
						picLayoutParam.height = newPicHeight;
						imageView.setLayoutParams(picLayoutParam);
					}
					if (picLayoutParamRelative != null)
					{
						picLayoutParamRelative.width = widthDevice;
						picLayoutParamRelative.height = newPicHeight;
						imageView.setLayoutParams(picLayoutParamRelative);
					}
					
					if (pLayout != null)
					{
						pLayout.setVisibility(GONE);
					}
						
				}
				else
				{ // For all Tablets
					// Same sizing as the phone branch; tablets also get FIT_XY so the drawable
					// fills the new bounds exactly.
					ratiowidth = ((float) (widthDevice + 0) / (float) widthImg);
					final int newPicHeight = Math.round(heightImg * ratiowidth);
					if (picLayoutParam != null)
					{
						picLayoutParam.width = widthDevice;
						picLayoutParam.height = newPicHeight;
						imageView.setLayoutParams(picLayoutParam);
					}
					if (picLayoutParamRelative != null)
					{
						picLayoutParamRelative.width = widthDevice;
						picLayoutParamRelative.height = newPicHeight;
						imageView.setLayoutParams(picLayoutParamRelative);
					}
					
					if (pLayout != null)
					{
						pLayout.setVisibility(GONE);
					}
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				}
				// The view is shown only once the progress layout is gone, or when no progress
				// layout was given.
				if (pLayout != null && pLayout.getVisibility() == GONE)
				{
					imageView.setVisibility(VISIBLE);
				}
				else if (pLayout == null)
				{
					imageView.setVisibility(VISIBLE);
				}
			}
			catch (final Exception e)
			{
				// A failure while applying the image hides both the progress layout and the view.
				e.printStackTrace();
				if (pLayout != null)
				{
					pLayout.setVisibility(GONE);
				}
				imageView.setVisibility(GONE);
			}
		}
		else
		{
			if (pLayout != null)
			{
				pLayout.setVisibility(GONE);
			}
			imageView.setVisibility(GONE);
		}
	}

}
