package com.zentetix.miacore.core.bitmapcache;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Class containing some SDK methods to be used on API
 * level 11 and above.
 */
@TargetApi(11)
class SDK11 {

	/**
	 * inBitmap exists only from API level 11, so the field is touched only inside this class.
	 */
	static void addInBitmapOption(BitmapFactory.Options options,
			Bitmap inBitmap) {
		options.inBitmap = inBitmap;
	}

}
