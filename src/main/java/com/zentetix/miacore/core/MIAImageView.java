package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * An ImageView that loads an image by URL or by image name (see BitmapLoader) in the background
 * and tells its ImageListener when the image is shown. A new load cancels the one before it, so
 * a late older image never replaces a newer one.
 */
public class MIAImageView extends ImageView {

	private ImageListener imageListener;
	private ImageTask currentTask;

	public MIAImageView(Context context) {
		super(context);
	}

	public MIAImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MIAImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * How to show an image: placeholder is the drawable resource shown while it loads (0 for
	 * none); fixedWidth and fixedHeight, when both above 0, give the size in pixels that the
	 * image is scaled to.
	 */
	public static class Options {
		public int fixedWidth = 0;
		public int fixedHeight = 0;
		public int placeholder = 0;

		/**
		 * @return new options with the defaults
		 */
		public static Options getInstance() {
			return new Options();
		}
	}

	public interface ImageListener {
		void onImageLoaded(MIAImageView miaImageView);
	}

	public void setImageListener(ImageListener imageListener) {
		this.imageListener = imageListener;
	}

	/**
	 * Loads url; with cacheEnabled the image is taken from and kept in the shared memory cache.
	 */
	public void loadImage(String url, boolean cacheEnabled) {
		load(url, null, null, cacheEnabled);
	}

	/**
	 * Loads url through the memory cache.
	 *
	 * @param errorImage name of the drawable resource shown when the image cannot be loaded (null
	 *                   or "" for none)
	 * @param options    placeholder and size; null for the defaults
	 */
	public void loadImage(String url, String errorImage, Options options) {
		load(url, errorImage, options, true);
	}

	private void load(String url, String errorImage, Options options, boolean cacheEnabled) {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		if (options == null) {
			options = Options.getInstance();
		}
		if (url == null || url.length() == 0) {
			showError(errorImage);
			return;
		}
		Bitmap cached = cacheEnabled ? CacheManager.getBitmapFromMemCache(url) : null;
		if (cached != null) {
			show(cached, options);
			return;
		}
		if (options.placeholder != 0) {
			setImageResource(options.placeholder);
		} else {
			setImageDrawable(null);
		}
		currentTask = new ImageTask(this, options, errorImage, cacheEnabled);
		currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
	}

	private void show(Bitmap bitmap, Options options) {
		if (options.fixedWidth > 0 && options.fixedHeight > 0) {
			bitmap = Bitmap.createScaledBitmap(bitmap, options.fixedWidth, options.fixedHeight, true);
		}
		setImageBitmap(bitmap);
		if (imageListener != null) {
			imageListener.onImageLoaded(this);
		}
	}

	private void showError(String errorImage) {
		int resId = errorImage != null && errorImage.length() > 0 ? getResources().getIdentifier(errorImage, "drawable", getContext().getPackageName()) : 0;
		if (resId != 0) {
			setImageResource(resId);
		}
	}

	private static class ImageTask extends AsyncTask<String, Void, Bitmap> {
		private final WeakReference<MIAImageView> viewRef;
		private final Context context;
		private final Options options;
		private final String errorImage;
		private final boolean cacheEnabled;

		ImageTask(MIAImageView view, Options options, String errorImage, boolean cacheEnabled) {
			this.viewRef = new WeakReference<MIAImageView>(view);
			this.context = view.getContext().getApplicationContext();
			this.options = options;
			this.errorImage = errorImage;
			this.cacheEnabled = cacheEnabled;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			String url = params[0];
			try {
				if (cacheEnabled) {
					return BitmapLoader.getImageBitmap(url, context);
				}
				Bitmap bitmap = new ImageManager(context).getImage(url);
				return bitmap == null && url.startsWith("http") ? ImageUtils.downloadBitmap(url) : bitmap;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			MIAImageView view = viewRef.get();
			if (view == null || view.currentTask != this) {
				return;
			}
			view.currentTask = null;
			if (bitmap != null) {
				view.show(bitmap, options);
			} else {
				view.showError(errorImage);
			}
		}
	}
}
