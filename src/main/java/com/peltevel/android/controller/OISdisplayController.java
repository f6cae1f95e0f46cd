/*
 * Shows the current ad's resource in the display ad web view that the model hands over, and takes
 * that view down again when the model signals that the ad is hidden. The constructor registers a
 * listener on the shared model, so the model drives both steps.
 */
package com.peltevel.android.controller;

import android.view.View;

import com.peltevel.android.model.OISmodel;
import com.peltevel.android.view.OISdisplayAdView;

public class OISdisplayController {

	private OISdisplayAdView view;

	private OISmodel model;

	public OISdisplayController(OISmodel model) {
		this.model = model;
		setDisplayAdListener();
	}

	private void setDisplayAdListener() {
		this.model.setDisplayAdListener(new OISmodel.DisplayAdListener() {

			@Override
			public void onInitDisplayAd(OISdisplayAdView view) {
				initDisplayAd(view);

			}

			@Override
			public void onHideDisplayAd() {
				endAd();
			}

		});
	}

	private void initDisplayAd(OISdisplayAdView view) {
		this.view = view;
		String html = model.getCurrentAd().getResource();


		// Script resources are wrapped in a script tag so the page runs them; any other type goes
		// straight into the body.
		if (model.getCurrentAd().getResourceType().startsWith("application/x-javascript") ||
				model.getCurrentAd().getResourceType().startsWith("application/javascript")) {
			html = "<html><head></head><body style=\"margin: 0px; padding: 0px;\"><script>" + html + "</script></body></html>";
		} else {
			html = "<html><head></head><body style=\"margin: 0px; padding: 0px;\">" + html + "</body></html>";
		}

		view.loadDataWithBaseURL(model.getCurrentAd().getHttpBase(), html, "text/html", "UTF-8", null);
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * The slot reset is queued on the same view after the destroy runnable, so it runs once the
	 * view is gone; initDisplayAd must have stored a view first.
	 */
	private void endAd() {
		destroyView();
		this.view.post(new Runnable() {
			public void run() {
				model.setCurrentAd(model.getCurrentAdSlot());
			}
		});

	}

	public void destroyView() {
		this.view.post(new Runnable() {

			public void run() {
				// Hides and destroys the display ad view.
				if (view != null) {
					view.setVisibility(View.GONE);
					view.destroy();
				}
			}
		});

	}

}
