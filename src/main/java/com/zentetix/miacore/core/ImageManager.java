package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's images by name: files of the unpacked image pack (PathManager's images folder), with
 * the settings database as fallback. getImageF / haveImage take a settings key and look up the
 * image it names.
 */
public class ImageManager {

	private final Context context;

	public ImageManager(Context context) {
		this.context = context;
	}

	/**
	 * @return the image named imageName (or the last path segment of a URL), from the image pack
	 *         or else the settings database; null when there is none.
	 */
	public Bitmap getImage(String imageName) {
		byte[] bytes = ImageUtils.getImageFromLocal(context, imageName);
		if (bytes == null) {
			bytes = ImageUtils.getImageFromDB(SQLiteHelper.getInstance(context), imageName);
		}
		return bytes != null ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
	}

	/**
	 * @return the image of the image pack named imageName; null when there is none.
	 */
	public Bitmap getImageFromLocal(String imageName) {
		byte[] bytes = ImageUtils.getImageFromLocal(context, imageName);
		return bytes != null ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
	}

	/**
	 * @return the image that the setting key names; null when the key or the image is missing.
	 */
	public Bitmap getImageF(String key) {
		String imageName = IPConstants.getKeySafely(key);
		if (imageName == null || imageName.length() == 0) {
			return null;
		}
		return getImage(imageName);
	}

	/**
	 * @return whether the setting key names an image that can be loaded.
	 */
	public boolean haveImage(String key) {
		Bitmap image = getImageF(key);
		if (image == null) {
			return false;
		}
		image.recycle();
		return true;
	}

	/**
	 * Writes the stream (read to its end, not closed) to the image pack as imageName.
	 */
	public void putImage(InputStream imageStream, String imageName) {
		if (imageStream == null || imageName == null || imageName.length() == 0) {
			return;
		}
		File file = new File(PathManager.getInstance(context).getImgDir(), imageName.substring(imageName.lastIndexOf('/') + 1));
		try {
			OutputStream os = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = imageStream.read(buffer)) != -1) {
					os.write(buffer, 0, read);
				}
			} finally {
				os.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			file.delete();
		}
	}
}
