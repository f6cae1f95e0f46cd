package com.zentetix.miacore.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.LinearLayout;

import com.zentetix.miacore.utils.Utils;

/**
 * The Class DownloadImagesTaskVideo.
 */
public class DownloadImagesTaskVideo extends android.os.AsyncTask<String, Void, Bitmap>
{

	/** The p layout. */
	private  LinearLayout pLayout;

	/** The picture layout. */
	private  LinearLayout picLayout;

	/** The bitmap. */
	private Bitmap bitmap;

	/** The result. */
	private BitmapDrawable result;

	/** The width device. */
	private int widthDevice = 0;
	
	/** The img url. */
	private String imgURL = "";
	
	/** The pic layout param. */
	private LinearLayout.LayoutParams picLayoutParam;

	/** The activity. */
	private  Activity mActivity;
	
	
	/**
	 * Instantiates a new download images task video.
	 *
	 * @param vID unused
	 * @param pictureLayout the picture layout
	 * @param progressLayout the progress layout
	 * @param width the device width
	 * @param activity the activity
	 */
	public DownloadImagesTaskVideo(final int vID, final LinearLayout pictureLayout,
			final LinearLayout progressLayout, final int width, final Activity activity)
	{
		this.picLayout = pictureLayout;
		this.pLayout = progressLayout;
		// The picture layout must sit in a LinearLayout; any other params type throws here, in the
		// constructor.
		this.picLayoutParam = (LinearLayout.LayoutParams) this.picLayout.getLayoutParams();
		widthDevice = width;
		this.mActivity = activity;
	}

	/*
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Bitmap doInBackground(final String... urls)
	{
		if(urls!=null && urls.length>0)
		{
		// Only the first URL is used; extra URLs are ignored.
		imgURL = urls[0];

		try
		{
			bitmap = ImageUtils.downloadBitmap(imgURL);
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
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(final Bitmap bitmap)
	{

		int imgH;
		int imgW;
		float ratiowidth;

		if (bitmap != null)
		{
			try
			{

				 imgW = bitmap.getWidth();
				 imgH = bitmap.getHeight();

				result = new BitmapDrawable(bitmap);
				// The progress layout is hidden as soon as a bitmap arrives, before any sizing.
				pLayout.setVisibility(View.GONE);
				// The image is set as background, so the layout's own size decides how it is
				// drawn.
				picLayout.setBackgroundDrawable(result);
				
				if (!Utils.isTablet(mActivity))
				{
					// not for tablets
					ratiowidth = ((float) widthDevice / (float) imgW);
					// Height follows the width ratio, e.g. a 640x360 thumbnail on a 1080 wide
					// screen gives 1.6875 and a height of 608.
					final int newPicHeight = Math.round((float) imgH * ratiowidth);
					picLayoutParam.width = widthDevice;
					picLayoutParam.height = newPicHeight;
					picLayout.setLayoutParams(picLayoutParam);
				}
				else
				{ // For all Tablets
					ratiowidth = ((float) (widthDevice + 0) / (float) imgW);
					
					final int newPicHeight = Math.round((float) imgH * ratiowidth);
					picLayoutParam.width = widthDevice;
					picLayoutParam.height = newPicHeight;
					picLayout.setLayoutParams(picLayoutParam);
				}
			}
			catch (final Exception e)
			{
				// A sizing failure leaves the progress layout already hidden and the background
				// set.
				e.printStackTrace();
			}
		}
		else
		{
			// Without a bitmap only the progress layout is hidden; the picture layout keeps its
			// state.
			pLayout.setVisibility(View.GONE);
		}

	}

}
