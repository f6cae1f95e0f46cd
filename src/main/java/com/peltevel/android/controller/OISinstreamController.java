package com.peltevel.android.controller;

import android.widget.RelativeLayout;

import com.peltevel.android.OIS;
import com.peltevel.android.model.OISmodel;
import com.peltevel.android.utils.OISlog;

/**
 * INSTREAM AD CONTROLLER
 * 
 * - controller for managing instream ads using the host SDKs players controls
 */
public class OISinstreamController {
	private OISmodel model;

	// screen controllers
	private OISmainController mainController;
	private OISInstreamConfigController configController;
	private OISlinearController linearController;
	private OISnonLinearController nonLinearController;
	private OIScountdownController countdownController;
	private OIScloseButtonController closeButtonController;
	private OISsponsorController sponsorController;
	private OISvpaidController vpaidController;
	private OISdisplayController displayAdController;
	private OISlinearMenuController linearMenuController;


	/**
	 * OISController constructor
	 * 
	 * @param model
	 */
	public OISinstreamController(OISmodel model) {
		this.model = model;

		this.mainController = new OISmainController(model);
		// Instream ads use their own config controller type, unlike the display ad controller.
		this.configController = new OISInstreamConfigController(model.getConfig());
		this.linearController = new OISlinearController(model);
		this.nonLinearController = new OISnonLinearController(model);
		this.countdownController = new OIScountdownController(model);
		this.closeButtonController = new OIScloseButtonController(model);
		this.sponsorController = new OISsponsorController(model);
		this.vpaidController = new OISvpaidController(model);
		this.displayAdController = new OISdisplayController(model);
		this.linearMenuController = new OISlinearMenuController(model);

		OISlog.i("Init OIS Android v1.8.2");
	}


	// -------------------------------------------------------------------------------------------
	// Public Methods
	// -------------------------------------------------------------------------------------------


	public void resize() {
		OISlog.d("resize");
		model.updateDimensions();
	}

	// -------------------------------------------------------------------------------------------
	// Getter + Setter
	// -------------------------------------------------------------------------------------------

	public OISInstreamConfigController config() {
		return this.configController;
	}


	public interface ResponseListener {
		public void proceedEnd();

		public void proceedStart();

		public void pauseContent(boolean fullscreen);

		public void hideControls();

		public void showControls();

		public void willShowAd();

		public void midrollIsActive(boolean display);

		public void updateProgress(int currentTime, int contentTotal, int adTotal);

		public void linearPreparedToPlay();

		public boolean handleClickThru(String url);

		public void didFailLoad();

		public int[] updateDimensions(int width, int height);
	}


	/**
	 * Sets an responseListener of type "ResponseListener" with the
	 * OISController.
	 * 
	 * Using the responseListener you are able to listen for commands from OIS,
	 * e.g. when content should pause ("pauseContent"), when
	 * display controls should be visible and clickable ("showControls"), when
	 * content should resume ("proceedEnd"), when preroll should be played
	 * ("proceedStart"), when content should keep playing ("midrollIsActive").
	 * All these callbacks get sent to the host SDK, so they can handle / respond
	 * accordingly.
	 * 
	 * @param rListener
	 */
	public void setResponseListener(ResponseListener rListener) {
		this.model.rListener = rListener;
	}

	/**
	 * Sets an trackingListener with the OISController.
	 * 
	 * Using the trackingListener you can be notified of all tracking uri's OIS
	 * fires so you can handle the tracking yourself if you like.
	 * 
	 * @param tListener
	 */
	public void setTrackingListener(OIS.TrackingListener tListener) {
		this.model.tListener = tListener;
	}


	public void onBeforeContent() {
		OISlog.d("onBeforeContent");
		// Leftover ad views are cleared before a new ad cycle starts, so stale ads cannot overlap
		// the new one.
		resetDisplay();
		mainController.onBeforeContent();
	}


	public void onAfterContent() {
		OISlog.d("onAfterContent");
		mainController.onAfterContent();
	}


	public boolean adIsPlaying() {
		// The state string is compared by value, so a null state throws instead of returning
		// false.
		return this.model.getState().equals("linear_play");
	}


	public void fireClickThruTracker() {
		model.getCurrentAd().callTracker("click");
	}


	public void skipAllAds() {
		OISlog.d("skipAllAds");
		if (this.model != null && this.model.getCurrentAd() != null) {
			this.model.getCurrentAd().callTracker("skip");
		}

		// After skipping, the host is told to start content through proceedStart, the same as
		// stopLinearAd.
		resetDisplay();
		// A missing response listener leaves the host uninformed, but the views are still reset.
		if (this.model.rListener != null) {
			this.model.rListener.proceedStart();
		}

	}


	/**
	 * resets a linear ad so it can be started again, or a new one can be setup
	 * and launched.
	 */
	private void resetDisplay() {
		OISlog.d("resetDisplay");

		// none of the below will do anything if not active
		linearController.skip();
		nonLinearController.skip();
		countdownController.skip();
		closeButtonController.skip();
		sponsorController.skip();

		if (this.model.getVpaidView() != null) {
			this.model.getVpaidView().close();
		}

		if (this.model.getDisplayAdView() != null) {
			this.model.getDisplayAdView().close();
		}
		
		if (this.model.getWebView() != null) {
			this.model.getWebView().close();
		}
		
		linearMenuController.skip();
	}

	/**
	 * params are > 0 || >= 0 -> because only values above 0 are 'valid' and
	 * otherwise the var will be param "-1"
	 * 
	 * @param duration
	 * @param position
	 */
	public void updateContentStatus(int duration, int position, boolean paused) {
		// The host passes -1 for unknown values; a zero duration is also ignored, while position
		// zero is accepted as the start of content.
		if (duration > 0) {
			this.model.setContentDuration(duration);
		}
		if (position >= 0) {
			this.model.setContentPosition(position);
		}
		// The paused flag is always applied, even when both numbers are ignored.
		this.model.setContentPaused(paused);

		// Every status update may trigger a midroll, so the host should call this regularly during
		// playback.
		mainController.checkForMidroll();
	}

	public void startLinearAd() {
		OISlog.d("startLinearAd");
		this.model.startLinear();
	}

	public void pauseLinearAd() {
		OISlog.d("pauseLinearAd");
		this.model.pauseLinear();
	}

	public void resumeLinearAd() {
		OISlog.d("resumeLinearAd");
		this.model.resumeLinear();
	}

	public void stopLinearAd() {
		OISlog.d("stopLinearAd");

		resetDisplay();
		if (this.model.rListener != null) {
			this.model.rListener.proceedStart();
		}
	}

	public RelativeLayout getAdHolder() {
		return this.model.getAdHolder();

	}
}
