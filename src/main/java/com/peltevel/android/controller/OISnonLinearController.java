/*
 * Times an overlay ad with three Handler tasks, started through the model's non-linear listener.
 * Starting schedules three tasks from the config's delay and maximum duration, both in seconds:
 * the switch to the overlay slot, a midpoint tracker, and a completion tracker that then closes
 * the overlay. Skipping cancels all three tasks, while closing cancels only the midpoint and
 * completion tasks and reports a close if the close button was visible. Both then hide the close
 * button and hide and destroy the overlay view.
 */
package com.peltevel.android.controller;

import android.os.Handler;
import android.view.View;

import com.peltevel.android.model.OISmodel;

public class OISnonLinearController
{
	private OISmodel				model;
	
	private Handler					overlayStartHandler = new Handler();
	private Runnable				overlayStartTask = new Runnable() {
										public void run() {
											model.setCurrentAdSlot("overlay");
										}
									};
			
	private Handler					overlayMidpointHandler = new Handler();
	private Runnable				overlayMidpointTask = new Runnable() {
										public void run() {
											model.getCurrentAd().callTracker("midpoint");
										}
									};
	
	private Handler					overlayCloseHandler = new Handler();
	private Runnable				overlayCloseTask = new Runnable() {
										public void run() {
											model.getCurrentAd().callTracker("complete");
											closeOverlay();
										}
									};

	public OISnonLinearController(OISmodel aModel)
	{
		model = aModel;
				
		model.setNonLinearListener(new OISmodel.NonLinearListener()
		{
			public void onStartOverlay()
				{ startOverlay(); }
			
			public void onSkipOverlay()
				{ skipOverlay(); }
			
			public void onCloseOverlay()
				{ closeOverlay(); }
		});
	}

	// events
	private void closeOverlay()
	{
		overlayMidpointHandler.removeCallbacks(overlayMidpointTask);
		overlayCloseHandler.removeCallbacks(overlayCloseTask);

		// The close tracker fires only while the close button is visible, whether the close is
		// timed or comes through the listener.
		if (model.getNonLinearCloseButton().getVisibility() == View.VISIBLE)
		{
			model.getCurrentAd().callTracker("close");
		}
		
		// hide close button
		if (model.getCloseButtonListener() != null)
		{
			model.getCloseButtonListener().onHideNonLinearCloseButton();
		}
		
		// hide overlay
		if (model.getOverlayView() != null)
		{
			model.getOverlayView().setVisibility(View.GONE);
			model.getOverlayView().destroy();
		}
	}

	private void startOverlay()
	{
		overlayStartHandler.postDelayed(overlayStartTask, model.getConfig().getOverlayDelay() * 1000);
		// Example: a 5 s delay and a 15 s maximum give 5000 ms to start, (5 + round(7.5) = 8)
		// 13000 ms to the midpoint and 20000 ms to completion.
		overlayMidpointHandler.postDelayed(overlayMidpointTask, (model.getConfig().getOverlayDelay() + (int)Math.round(model.getConfig().getMaxOverlayDuration() / 2.0)) * 1000);
		overlayCloseHandler.postDelayed(overlayCloseTask, (model.getConfig().getOverlayDelay() + model.getConfig().getMaxOverlayDuration()) * 1000);
	}

	private void skipOverlay()
	{
		overlayStartHandler.removeCallbacks(overlayStartTask);
		overlayMidpointHandler.removeCallbacks(overlayMidpointTask);
		overlayCloseHandler.removeCallbacks(overlayCloseTask);
		
		// hide close button
		if (model.getCloseButtonListener() != null)
		{
			model.getCloseButtonListener().onHideNonLinearCloseButton();
		}

		// hide overlay
		if (model.getOverlayView() != null)
		{
			model.getOverlayView().setVisibility(View.GONE);
			model.getOverlayView().destroy();
		}
	}
	
	public void skip()
	{
		skipOverlay();
	}
}
