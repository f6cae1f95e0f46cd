/*
 * Draws the countdown bar over linear ads whenever the model's listener reports playback progress,
 * and makes it invisible when told to hide. Each show call applies the colors, text size,
 * alignment and position from the config again, so config changes appear on the next update. The
 * countdown text is a template whose placeholders are filled from the reported values. Duration
 * and position are treated as milliseconds and rounded to whole seconds.
 */
package com.peltevel.android.controller;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;

import com.peltevel.android.model.OISmodel;

/**
 * 
 * Controller class to control display and visibility of the countdown
 * 
 * 
 */
public class OIScountdownController {

	private OISmodel model;

	public OIScountdownController(OISmodel model) {
		this.model = model;
		model.setCountdownListener(new OISmodel.CountdownListener() {

			@Override
			public void onShowCountdown(int duration, int position, int percent) {

				showCountdown(duration, position, percent);
			}

			@Override
			public void onHideCountdown() {

				hideCountdown();

			}

		});

	}

	private void showCountdown(int duration, int position, int percent) {

		// Color.parseColor throws IllegalArgumentException on a string it cannot parse, so the
		// configured colors must be valid color strings such as #000000.
		model.getCountdownView().getBackgroundView().setBackgroundColor(
				Color.parseColor(model.getConfig().getCountdownBarColor()));
		model.getCountdownView().getProgressView().setBackgroundColor(
				Color.parseColor(model.getConfig().getCountdownProgressColor()));
		model.getCountdownView().getTextView().setTextSize(
				model.getConfig().getCountdownTextSize());
		model.getCountdownView().getTextView().setTextColor(
				Color.parseColor(model.getConfig().getCountdownTextColor()));
	
		// Replace the placeholders in the countdown text (times in seconds)
		String text = model.getConfig().getCountdownText();
		// Example: with the text "[remaining] s left", duration 30000 and position 12400,
		// [remaining] becomes round(17.6) = 18, [duration] becomes 30 and [position] becomes 12,
		// while [percent] is inserted unchanged.
		text = text.replaceAll("\\[percent\\]", String.valueOf(percent));
		text = text.replaceAll("\\[duration\\]", String.valueOf(Math
				.round(duration / (double) 1000)));
		text = text.replaceAll("\\[position\\]", String.valueOf(Math
				.round(position / (double) 1000)));
		text = text.replaceAll("\\[remaining\\]", String.valueOf(Math
				.round((duration - position) / (double) 1000)));

		model.getCountdownView().getTextView().setText(text);
		// Any value other than "left" or "right", including "center", centers the text.
		if (model.getConfig().getCountdownTextAlign().equals("left")) {
			model.getCountdownView().getTextView().setGravity(
					Gravity.LEFT);

		} else if (model.getConfig().getCountdownTextAlign().equals("right")) {
			model.getCountdownView().getTextView().setGravity(
					Gravity.RIGHT);

		} else {

			model.getCountdownView().getTextView().setGravity(
					Gravity.CENTER);

		}

		model.getCountdownView().placeTo(
				model.getConfig().getCountdownBarPosition());

		model.getCountdownView().updateBackground();
		// The close button is brought to the front after the bar so that it stays above the bar.
		model.getCountdownView().bringToFront();
		model.getLinearCloseButton().bringToFront();
		model.getCountdownView().setVisibility(View.VISIBLE);

		// When progress display is disabled the progress is set to 0, so no progress fill shows.
		if (model.getConfig().isCountdownProgressEnabled()) {

			model.getCountdownView().setProgress(percent);
		} else {
			
			model.getCountdownView().setProgress(0);
		}


	}

	private void hideCountdown() {
		
		// INVISIBLE hides the bar but, unlike GONE, keeps its space in the layout.
		model.getCountdownView().setVisibility(View.INVISIBLE);

	}

	public void skip() {

		hideCountdown();

	}

}
