/*
 * Holds shared string constants used across the program: a name and version, resource-type and
 * ad-type labels, overlay and roll-position names, and player state names.
 */
package com.peltevel.android.model;

/**
 * A class to encapsulate some global constants
 *
 */
public class OISconst {
	/**
	 * These are compile-time constants, so classes compiled against them inline the values;
	 * changing one requires recompiling every class that uses it.
	 */
	public final static String NAME="OIS Android";
	
	public final static String VERSION="1.8.2";
	
	public final static String RESOURCE_TYPE_STATIC="StaticResource";
	public final static String RESOURCE_TYPE_HTML="HTMLResource";
	public final static String RESOURCE_TYPE_IFRAME="IFrameResource";

	public final static String AD_TYPE_DISPLAY = "display";
	public final static String AD_TYPE_VAST2 = "vast2";
	public final static String AD_TYPE_MRAID = "mraid";
	public final static String AD_TYPE_VPAID = "vpaid";
	
	public final static String OVERLAY = "overlay";
	
	public final static String PREROLL  = "preroll";
	public final static String MIDROLL  = "midroll";
	public final static String POSTROLL = "postroll";

	/**
	 * Each state value is a distinct lowercase string.
	 */
	public final static String STATE_LINEAR_PLAY = "linear_play";
	public final static String STATE_LINEAR_PAUSE = "linear_pause";
	public final static String STATE_OVERLAY_MAX = "overlay_max";
	public final static String STATE_OVERLAY_MIN = "overlay_min";
	public final static String STATE_IDLE = "idle";
}
