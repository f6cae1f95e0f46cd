package com.zentetix.miacore.core;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A gallery photo view: loads its URL in the background through the shared bitmap cache (memory
 * and disk) at full size.
 */
public class MIACacheImageView extends NetworkedCacheableImageView {

	public MIACacheImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean loadImage(Context context, String url) {
		return loadImage(url, true, null, true);
	}
}
