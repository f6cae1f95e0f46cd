/*
 * Thin wrapper over ImageManager that checks for, reads and stores cached bitmaps by name.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.InputStream;

public class MIACacheManager {
	private ImageManager imageManager;
	
	public MIACacheManager(Context c) {
		imageManager = new ImageManager(c);
	}
	
	/**
	 * Decodes the whole image just to test that it exists, then recycles it, so a check followed
	 * by getImage decodes the image twice.
	 */
	public boolean existImage(String imageName) {
		Bitmap image = imageManager.getImage(imageName);
		boolean ret = false;
		
		if (image != null) {
			ret = true;
			image.recycle();
		}
		
		return ret;
	}
	
	public Bitmap getImage(String imageName) {
		return imageManager.getImage(imageName);
	}
	
	/**
	 * ImageManager takes the stream before the name, the reverse of this method's order.
	 */
	public void putImage(String imageName, InputStream imageStream) {
		imageManager.putImage(imageStream, imageName);
	}
}
