/*
 * Builds the instream and display ad controllers, each around a new OISmodel made from the stored
 * Context and the caller's RelativeLayout. A factory call stores its new model in the model field
 * and passes it to the controller it returns, so the field refers only to the model from the
 * latest call. Both factories check the licensed flag first; when it is false they log an error
 * and return null. The class also holds the tracking event name strings, a listener interface that
 * receives those names, and the device id source choices.
 */
package com.peltevel.android;

import android.content.Context;
import android.util.Log;
import android.widget.RelativeLayout;

import com.peltevel.android.controller.OISdisplayAdController;
import com.peltevel.android.controller.OISinstreamController;
import com.peltevel.android.model.OISmodel;

public class OIS {

	private Context context;
	private OISmodel model;
	/**
	 * Gates both factory methods; nothing in this class ever sets it to false.
	 */
	private boolean licensed = true;

	public OIS(Context ctx) {

		this.context = ctx;

	}

	/**
	 * Returns an instance of the InstreamController, or null if not licensed.
	 * 
	 */
	public OISinstreamController instreamController(RelativeLayout adView) {

		// Stays null unless the license check passes, so callers must handle a null result.
		OISinstreamController controller = null;

		if (licensed) {

			// init model
			this.model = new OISmodel(context, adView);

			// init controllers
			controller = new OISinstreamController(this.model);

		} else {

			Log.e("LICENSE", "incorrect");

		}

		return controller;

	}
	
	/**
	 * Works like instreamController but wraps the model in a display ad controller, and it
	 * replaces any model stored by an earlier factory call.
	 */
	public OISdisplayAdController displayAdController(RelativeLayout adView) {

		OISdisplayAdController controller = null;

		if (licensed) {

			// init model
			this.model = new OISmodel(context, adView);

			// init controllers
			controller = new OISdisplayAdController(this.model);

		} else {

			Log.e("LICENSE", "incorrect");

		}

		return controller;

	}

	
	//Tracking Events
	
    public static final String OISVASTAcceptInvitationTrackEvent = "acceptInvitation";
    /**
     * Event names passed to TrackingListener.onEvent; the constants share one prefix and differ
     * only in their string values.
     */
    public static final String OISVASTCloseTrackEvent = "close";
    public static final String OISVASTCollapseTrackEvent = "collapse";
    public static final String OISVASTCompleteTrackEvent = "complete";
    public static final String OISVASTCreativeViewTrackEvent = "creativeView";
    public static final String OISVASTExpandTrackEvent =  "expand";
    public static final String OISVASTFirstQuartileTrackEvent = "firstQuartile";
    public static final String OISVASTFullscreenTrackEvent = "fullscreen";
    public static final String OISVASTMidPointTrackEvent = "midpoint";
    public static final String OISVASTMuteTrackEvent = "mute";
    public static final String OISVASTPauseTrackEvent = "pause";
    public static final String OISVASTResumeTrackEvent = "resume";
    public static final String OISVASTRewindTrackEvent = "rewind";
    public static final String OISVASTStartTrackEvent = "start";
    public static final String OISVASTThirdQuartileTrackEvent = "thirdQuartile";
    public static final String OISVASTUnMuteTrackEvent = "unmute";
	
    //Interfaces
    public interface TrackingListener 
    {
    	/**
         * Called when an event is triggered indicating that the creative has reached certain event
         * @param event The name of the triggered event
         */
        void onEvent(String event);
    }
      
    //Enums
	public enum OISdeviceIdSource {
		/**
		 * The choices for where the device id comes from; the config controller switches to CUSTOM
		 * when a non-empty custom id is set.
		 */
		ANDROIDID, EMEI, MACID, CUSTOM
	}

	
}
