/*
 * Plays the model's current linear ad as a video or an image, and handles the start, stop, pause
 * and resume signals that the model sends through the listener registered in the constructor.
 * Videos play in the model's ad view. Images load as an HTML page that a bundled script scales,
 * and a timer sets how long they stay up.
 */
package com.peltevel.android.controller;

import android.graphics.Color;
import android.view.View;

import com.peltevel.android.model.OISmodel;
import com.peltevel.android.model.OISvpaidInterface;
import com.peltevel.android.utils.OIShttp;
import com.peltevel.android.view.OISlinearAdView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class OISlinearController {
    private OISmodel model;

    public OISlinearController(OISmodel model) {
        this.model = model;

        this.model.setLinearListener(new OISmodel.LinearListener() {

            @Override
            public void onStartLinear() {
                startLinear();
            }

            @Override
            public void onStopLinear() {
                stopLinear();
            }

            @Override
            public void onPauseLinear() {
                pauseLinear();
            }

            @Override
            public void onResumeLinear() {
                resumeLinear();
            }

        });

    }

    private void startLinear() {
        if (model.getCurrentAd().getMediaType() == "video") {
            // Stops any clip already in the view before the new path is set and started.
            model.getAdView().stopPlayback();
            model.getAdView().setVisibility(View.VISIBLE);
            model.getAdView().setMediaDimensions(model.getCurrentAd().getMediaWidth(), model.getCurrentAd().getMediaHeight());

            // Scalable with aspect gives ORIGINAL_SCALED, scalable without aspect gives
            // SCALED_NOASPECT, and otherwise the media plays unscaled.
            if (model.getCurrentAd().isMediaScalable()) {
                if (model.getCurrentAd().isMediaMaintainAspectRatio()) {
					model.getAdView().setScreenMode(OISlinearAdView.DisplayMode.ORIGINAL_SCALED);
				} else {
					model.getAdView().setScreenMode(OISlinearAdView.DisplayMode.SCALED_NOASPECT);
				}
            } else {
                model.getAdView().setScreenMode(OISlinearAdView.DisplayMode.ORIGINAL_UNSCALED);
            }

            model.getAdView().setVideoPath(model.getCurrentAd().getMediaFile());
            model.getAdView().setFocusable(false);
            model.getAdView().start();
            model.getBackgroundView().setVisibility(View.VISIBLE);
			// Color.parseColor throws IllegalArgumentException if the configured color string
			// cannot be parsed.
			model.getBackgroundView().setBackgroundColor(Color.parseColor(model.getConfig().getLinearBackgroundColor()));
        } else if (model.getCurrentAd().getMediaType() == "image") {

            // Uses the same three-way choice as the video branch, passed to the page as the
            // JavaScript variable scaleMode.
            String scaleMode = "";

            if (model.getCurrentAd().isMediaScalable()) {
                if (model.getCurrentAd().isMediaMaintainAspectRatio()) {
                    scaleMode = "scale";
                } else {
                    scaleMode = "noasp";
                }
            } else {
                scaleMode = "original";
            }
            String imageUri = OIShttp.setPlaceholder(model.getCurrentAd().getMediaFile());

            // The img onload and body onresize handlers call scaleAd, which the scaler script must
            // define, so the image is scaled on load and on every resize.
            String html = "<html><head><script type='text/javascript' language='javascript'> var scaleMode = \"" + scaleMode + "\"; " + OISimageScalerJS() + "</script></head><body onresize=\"scaleAd();\" style=\"margin: 0px; padding: 0px;\"><img src=\"" + imageUri + "\" id=\"ad\" onload=\"scaleAd();\"/></body></html>";
            model.getImageView().loadDataWithBaseURL("", html, "text/html", "utf-8", null);

			model.prepareLinear();

            model.getImageView().setFocusable(false);
            model.getImageView().setVisibility(View.VISIBLE);

            // The timeout is the configured maximum, lowered to the ad's own duration only when
            // that duration is positive and shorter. For example, a maximum of 15 with a duration
            // of 10 gives 10, while a duration of 0 or 20 keeps 15.
            int timeout = model.getConfig().getMaxLinearImageDuration();

            if (model.getCurrentAd().getDuration() > 0 && model.getCurrentAd().getDuration() < timeout) {
                timeout = model.getCurrentAd().getDuration();
            }

            model.initLinearImageTimer(timeout);
            model.getLinearImageTimer().start();

        }
    }

	/**
	 * Reads OISimageScaler.js from the classpath relative to OISvpaidInterface, line by line. Any
	 * exception, including a missing resource, is printed and yields an empty string, which leaves
	 * the page without scaleAd.
	 */
	private String OISimageScalerJS() {
		try {
			StringBuffer sb = new StringBuffer();
			InputStream in = OISvpaidInterface.class.getResourceAsStream("OISimageScaler.js");
			BufferedReader r = new BufferedReader(new InputStreamReader(in));
			String line;
			while ((line = r.readLine()) != null) {
				sb.append(line + "\n");
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

    private void stopLinear() {
        if (model.getCurrentAd().getMediaType() == "video") {
            model.getAdView().stopPlayback();
            model.getAdView().setVisibility(View.INVISIBLE);
        } else if (model.getCurrentAd().getMediaType() == "image") {
            model.getLinearImageTimer().cancel();
            model.getImageView().setVisibility(View.INVISIBLE);
        }

		// Whatever the media type, the linear close button is hidden and progress is reset.
		if (model.getCloseButtonListener() != null) {
			model.getCloseButtonListener().onHideLinearCloseButton();
		}

        model.resetProgress();
    }

    private void pauseLinear() {
        if (model.getCurrentAd().getMediaType() == "video") {
            model.getAdView().pause();
			// Shrinks the paused video to 1 by 1 and locks resizing; resumeLinear restores the
			// model's ad view size and allows resizing again.
			model.getAdView().setDimensions(1, 1, 0, 0);
			model.getAdView().setResizeable(false);
        } else if (model.getCurrentAd().getMediaType() == "image") {
            // Pausing the timer keeps an image ad from ending while it is paused; resumeLinear
            // starts it again.
            model.getLinearImageTimer().pause();
        }
    }

    private void resumeLinear() {
        if (model.getCurrentAd().getMediaType() == "video") {
			model.getAdView().start();
			model.getAdView().setResizeable(true);
            model.getAdView().setDimensions(model.getAdViewWidth(), model.getAdViewHeight(), 0, 0);
        } else if (model.getCurrentAd().getMediaType() == "image") {
            model.getLinearImageTimer().start();
        }
    }

    /**
     * Skipping is the same as stopping, so the current ad must be set when this is called.
     */
    public void skip() {
        stopLinear();
    }
}
