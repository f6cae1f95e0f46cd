/*
 * Shows and hides the model's linear and non-linear close buttons in response to callbacks that
 * the constructor registers on the model. Showing a button posts a task on a Handler that makes it
 * visible after the delay set in the config, given in seconds. Hiding a button cancels its pending
 * task before setting it GONE, so a task that was already scheduled cannot bring back a hidden
 * button. Each show also cancels the button's earlier task first, so calling show again restarts
 * the delay instead of queueing a second task.
 */
package com.peltevel.android.controller;

import android.os.Handler;
import android.view.View;

import com.peltevel.android.model.OISmodel;

/**
 * 
 * Controller class to control display and visibility of the close button
 * 
 * 
 */
public class OIScloseButtonController {

	private OISmodel model;

	/**
	 * A Handler created without a Looper binds to the Looper of the thread that constructs it, so
	 * this controller must be built on a thread that has one. The show tasks run on that thread.
	 */
	private Handler showHandler = new Handler();

	private Runnable linearCloseButtonShowTask = new Runnable() {

		@Override
		public void run() {
			// The model may not hold a button when the delay ends, so the task only changes
			// visibility when one exists.
			if (model.getLinearCloseButton() != null) {
				model.getLinearCloseButton().setVisibility(View.VISIBLE);

			}

		}

	};

	private Runnable nonLinearCloseButtonShowTask = new Runnable() {

		@Override
		public void run() {
			if (model.getNonLinearCloseButton() != null) {
				model.getNonLinearCloseButton().setVisibility(View.VISIBLE);

			}

		}

	};

	public OIScloseButtonController(OISmodel model) {
		this.model = model;
		model.setCloseButtonListener(new OISmodel.CloseButtonListener() {

			@Override
			public void onShowNonLinearCloseButton() {

				showNonLinearCloseButton();
			}

			@Override
			public void onShowLinearCloseButton() {

				showLinearCloseButton();
			}

			@Override
			public void onHideLinearCloseButton() {
				hideLinearCloseButton();

			}

			@Override
			public void onHideNonLinearCloseButton() {
				hideNonLinearCloseButton();

			}

		});

	}

	private void hideLinearCloseButton() {

		// The pending task must be removed first; otherwise it could make the button visible again
		// after this hide.
		showHandler.removeCallbacks(linearCloseButtonShowTask);
		if (model.getLinearCloseButton() != null) {
			model.getLinearCloseButton().setVisibility(View.GONE);

		}

	}

	private void hideNonLinearCloseButton() {

		showHandler.removeCallbacks(nonLinearCloseButtonShowTask);
		if (model.getNonLinearCloseButton() != null) {
			model.getNonLinearCloseButton().setVisibility(View.GONE);

		}

	}

	// A negative delay means the button is never shown.
	private void showLinearCloseButton() {
		showHandler.removeCallbacks(linearCloseButtonShowTask);

		// For example, a delay of 3 posts the task after 3000 ms, and a delay of 0 posts it to run
		// on the next pass of the message loop.
		if (model.getConfig().getLinearCloseButtonDelay() >= 0) {

			showHandler
					.postDelayed(linearCloseButtonShowTask, model.getConfig()
							.getLinearCloseButtonDelay() * 1000);

		}

	}

	private void showNonLinearCloseButton() {
		showHandler.removeCallbacks(nonLinearCloseButtonShowTask);

		if (model.getConfig().getNonLinearCloseButtonDelay() >= 0) {

			showHandler.postDelayed(nonLinearCloseButtonShowTask, model
					.getConfig().getNonLinearCloseButtonDelay() * 1000);

		}

	}

	/**
	 * Skipping starts the linear button's delay and hides the non-linear button at once,
	 * cancelling any show that was still pending for it.
	 */
	public void skip() {

		showLinearCloseButton();
		hideNonLinearCloseButton();

	}

}
