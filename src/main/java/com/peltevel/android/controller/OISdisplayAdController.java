package com.peltevel.android.controller;

import android.widget.RelativeLayout;

import com.peltevel.android.OIS;
import com.peltevel.android.model.OISmodel;
import com.peltevel.android.utils.OISlog;

/**
 * 
 * 
 * @classname OISdisplayAdController
 * 
 */

public class OISdisplayAdController {
	private OISmodel model;


	private OISmainController mainController;
	private OISdisplayAdConfigController configController;
	private OISlinearController linearController;
	private OISnonLinearController nonLinearController;
	private OIScountdownController countdownController;
	private OIScloseButtonController closeButtonController;
	private OISsponsorController sponsorController;
	private OISvpaidController vpaidController;
	private OISdisplayController displayAdController;
	private OISlinearMenuController linearMenuController;

	
	/**
	 * Constructor
	 * 
	 * @param model
	 */
	public OISdisplayAdController(OISmodel model) {
		// All sub-controllers below share this model; each one registers its own listeners on it
		// during construction.
		this.model = model;

		this.mainController = new OISmainController(model);
		this.configController = new OISdisplayAdConfigController(model.getConfig());
		this.linearController = new OISlinearController(model);
		this.nonLinearController = new OISnonLinearController(model);
		this.countdownController = new OIScountdownController(model);
		this.closeButtonController = new OIScloseButtonController(model);
		this.sponsorController = new OISsponsorController(model);
		this.vpaidController = new OISvpaidController(model);
		// Constructing the display controller registers the display ad listener on the model, so
		// it must exist before any display ad starts.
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

	/**
	 * starts the ad call
	 */
	public void startAd() {
		OISlog.d("onBeforeContent");
		// Display ads reuse the instream start path, with no content playing around them.
		mainController.onBeforeContent();
	}


	public OISdisplayAdConfigController config() {
		return this.configController;
	}


	public interface ResponseListener {
		public void willShowAd();

		public boolean handleClickThru(String url);

		public void didFailLoad();

		public int[] updateDimensions(int width, int height);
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

	/**
	 * Sets an responseListener with the OISController.
	 * 
	 * Using the responseListener you can be notified of internal OIS events.
	 * All these callbacks get sent to the host SDK, so they can
	 * handle / respond accordingly.
	 * 
	 * @param darListener
	 */
	public void setResponseListener(ResponseListener darListener) {
		this.model.darListener = darListener;
	}

	public void skipAllAds() {
		OISlog.d("skipAllAds");
		// Only the skip tracker is guarded against a null model; the calls below still dereference
		// it.
		if (this.model != null && this.model.getCurrentAd() != null) {
			this.model.getCurrentAd().callTracker("skip");
		}

		// none of the below will do anything if not active
		linearController.skip();
		// Every sub-controller is asked to skip, even ones not showing an ad.
		nonLinearController.skip();
		countdownController.skip();
		closeButtonController.skip();
		sponsorController.skip();

		// Each view is null-checked because only views created for the current ad type exist.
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

	public void fireClickThruTracker() {
		// There is no null check here, so this must only be called while an ad is current.
		model.getCurrentAd().callTracker("click");
	}

	public RelativeLayout getAdHolder() {
		return this.model.getAdHolder();

	}
}
