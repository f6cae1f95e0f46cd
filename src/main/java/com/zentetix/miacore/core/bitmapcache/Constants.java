package com.zentetix.miacore.core.bitmapcache;

/**
 * Common constants used by this package.
 */
class Constants {
	/** Delay time in ms for marking an unused drawable for recycling. */
	static final int UNUSED_DRAWABLE_RECYCLE_DELAY_MS = 2000;

	/** Enable or disable bitcache debugging output. */
	static boolean DEBUG = false;

	/** Tag to use when logging bitcache messages. */
	static String LOG_TAG = "BitmapCache";

}
