/*
 * Runs in-stream ads inside a host RelativeLayout: the constructor builds the ad, image, spinner,
 * countdown, sponsor, menu and close-button views and wires their touch, prepare, state and error
 * callbacks. A caller picks a slot with setCurrentAdSlot (or setCurrentMidrollAt first for
 * midrolls), which fills a queue of ad URIs from OISconfig and hands the first one to setCurrentAd
 * for parsing. Parse callbacks move the string state through setState ("linear_play",
 * "overlay_min", "idle"), which shows the matching view and notifies the listeners. The finish,
 * error, close-button and image-timer paths all call setCurrentAd again with the same slot, so the
 * queue drains until it is empty or the per-slot cap in playedAds is hit. The state then returns
 * to idle and the host is told to continue content. Outside effects go through the listener
 * interfaces and the two controller listeners rListener and darListener; context is static and
 * shared by every instance.
 */
package com.peltevel.android.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.peltevel.android.OIS;
import com.peltevel.android.OIS.OISdeviceIdSource;
import com.peltevel.android.controller.OISdisplayAdController;
import com.peltevel.android.controller.OISinstreamController;
import com.peltevel.android.utils.OISlog;
import com.peltevel.android.utils.OIStimer;
import com.peltevel.android.view.OIScloseButtonView;
import com.peltevel.android.view.OIScountdownView;
import com.peltevel.android.view.OISdialogView;
import com.peltevel.android.view.OISdialogView.OISdialogClickListener;
import com.peltevel.android.view.OISdisplayAdView;
import com.peltevel.android.view.OISlinearAdView;
import com.peltevel.android.view.OISlinearImageView;
import com.peltevel.android.view.OISlinearMenuView;
import com.peltevel.android.view.OISoverlayAdView;
import com.peltevel.android.view.OISsponsorView;
import com.peltevel.android.view.OISvpaidAdView;
import com.peltevel.android.view.OISwebView;

import java.util.HashMap;

public class OISmodel {
	
	public interface LinearListener {
		public void onStartLinear();
		public void onStopLinear();
		public void onPauseLinear();
		public void onResumeLinear();
	}
	/**
	 * Receives start, stop, pause and resume of linear playback; each use is null-checked, so
	 * while it is unset those events are dropped.
	 */
	private LinearListener linearListener;
	
	public interface CloseButtonListener {
		public void onShowLinearCloseButton();
		public void onHideLinearCloseButton();
		public void onShowNonLinearCloseButton();
		public void onHideNonLinearCloseButton();
	}
	private CloseButtonListener closeButtonListener;
	
	public interface NonLinearListener {
		public void onStartOverlay();
		public void onSkipOverlay();
		public void onCloseOverlay();
	}
	private NonLinearListener nonLinearListener;
	
	public interface CountdownListener {
		public void onShowCountdown(int duration, int position, int percentViewed);
		public void onHideCountdown();
	}
	private CountdownListener countdownListener;
	
	public interface SponsorListener {
		public void onShowSponsor();
		public void onHideSponsor();
	}
	private SponsorListener sponsorListener;
	
	public interface LinearMenuListener {
		public void onShowLinearMenu();
		public void onHideLinearMenu();
		public void onFadeLinearMenu();
	}
	private LinearMenuListener linearMenuListener;
    
	public interface VpaidListener {
    	public void onInitVpaid(OISvpaidAdView vpaidView);
    	public void onSkipVpaid();
    	public void onStopVpaid();
    }
	private VpaidListener vpaidListener;
	
	public interface DisplayAdListener {
    	public void onInitDisplayAd(OISdisplayAdView displayAdView);
    	public void onHideDisplayAd();
    }
	private DisplayAdListener displayAdListener;
	
	// interface for VPAID ads
	public interface VpaidInterfaceListener {
    	public void updateAdDuration(int duration);
    	public void updateAdWidth(int width);
    	public void updateAdHeight(int height);
    	public void updateAdExpanded(boolean adExpanded);
    	public void updateAdRemainingTime(int time);
    	public void updateAdLinear(boolean adLinear);
    	public void updateAdSkippableState(boolean adSkippableState);
    	public void onAdImpression();
      public void onAdVideoStart();
      public void onAdVideoFirstQuartile();
      public void onAdVideoMidpoint();
      public void onAdVideoThirdQuartile();
      public void onAdVideoComplete();
      public void onAdClickThru(String url, String id, boolean playerHandles);
      public void onAdInteraction(String id);
      public void onAdUserAcceptInvitation();
      public void onAdUserClose();
      public void onAdUserMinimize();
      public void onAdPaused();
      public void onAdPlaying();
      public void onAdVolumeChange();
      public void onAdError(String message);
      public void onAdLoaded();
      public void onAdSizeChange();
      public void onAdExpandedChange();
      public void onAdLinearChange();
      public void onAdDurationChange();
      public void onAdRemainingTimeChange();
      public void onAdSkippableStateChange();
      public void onAdLog(String message);
      public void setContentVidPlay();
      public void setContentVidPause();
      public void onSkipAd();
    	public void onStartAd();
    	public void onStopAd();
    }
	private VpaidInterfaceListener vpaidInterfaceListener;
	
	private AudioManager audio;
	/**
	 * Whether the music stream was at volume zero at the last check, so the "mute" and "unmute"
	 * trackers fire only when that changes.
	 */
	private boolean muted;
	private OIScloseButtonView linearCloseButton, nonLinearCloseButton;
	private OIStimer linearImageTimer;
	/**
	 * Set when linear playback is paused for a click-through or by pauseLinear; onFocus and
	 * resumeLinear use it to seek back to resumeAdOnPosition.
	 */
	private boolean resumeAdOnFocus = false;
	private int resumeAdOnPosition;
	/**
	 * VAST text taken from a preroll ad by checkReminder; setCurrentAd parses it as NonLinearAds
	 * when the overlay slot runs, then empties it.
	 */
	private String reminder = "";
	/**
	 * Guard for prepareLinear; setCurrentAd clears it for each new ad.
	 */
	private boolean linearIsPrepaired;
	//resources
	private OISwebView webView;
	private OISlinearAdView adView;
	private OISlinearImageView imageView;
	private OIScountdownView countdownView;
	private OISsponsorView sponsorView;
	private OISlinearMenuView linearMenuView;
	private OISoverlayAdView overlayView;
	private OISdisplayAdView displayAdView;
	private OISvpaidAdView vpaidView;
	private ProgressBar progressView;
	private View backgroundView;
	private RelativeLayout adHolder;
	/**
	 * Static, so the last constructed model's context is the one every instance and getContext
	 * use.
	 */
	private static Context context;
	private String state; // idle/linear_play/overlay_min
	private OISad currentAd;
	/**
	 * Compared with equals against "preroll", "midroll", "postroll" and "overlay"; any other value
	 * falls through every slot branch.
	 */
	private String adSlot;
	private int adViewWidth, adViewHeight, offsetTop, offsetBottom;
	private boolean adFullscreen;
	public OISinstreamController.ResponseListener rListener;
	public OIS.TrackingListener tListener;
	private OISconfig config;
	private OISenv env;
	private int contentPosition, contentDuration;
	/**
	 * Remaining ad URIs for the slot; setCurrentAd parses index 0 and shrinks the array by one
	 * each time, so it must be non-null before setCurrentAd runs.
	 */
	private String[] current;
	private boolean contentPaused;
	/**
	 * Per-slot count of ads that reached prepareLinear; only preroll, midroll and postroll have
	 * keys.
	 */
	private HashMap<String,Integer> playedAds;
	
	public OISdisplayAdController.ResponseListener darListener;
	
	/**
	 * adHolder may be null. The views and their listeners are then not created, since they are
	 * set up only inside the adHolder branch.
	 */
	public OISmodel(Context pContext, RelativeLayout pAdHolder){
		config = new OISconfig();
		env = new OISenv(pContext);
		state = "idle";
		currentAd = new OISad();
		adSlot = "";
		// The counter map must exist before any prepareLinear or setCurrentAd call reads it.
		resetAdCounter();
		context = pContext;
		adHolder = pAdHolder;
		offsetTop = 0;
		offsetBottom = 0;
		audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		// Sampling the volume now makes the first poll compare against the real starting level
		// instead of sending a mute or unmute on the first tick.
		if (currentVolume == 0) muted = true;
		else muted = false;
		if(adHolder != null){
		    // A clickable layer behind the ad views that fills the ad area; clicks on it go to
		    // handleLinearClick.
		    backgroundView = new View(context);
		    backgroundView.setVisibility(View.GONE);
		    backgroundView.setClickable(true);
		    backgroundView.setFocusable(false);
		    
			// Added first so that every view added later draws above it.
			adHolder.addView(backgroundView);
			
			// add progress bar
		    progressView = new ProgressBar(context, null, android.R.attr.progressBarStyleLargeInverse);
		    LayoutParams params = new RelativeLayout.LayoutParams(
		        LayoutParams.WRAP_CONTENT, 
		        LayoutParams.WRAP_CONTENT);
		    params.addRule(RelativeLayout.CENTER_IN_PARENT);
		    progressView.setLayoutParams(params); 
		    progressView.setVisibility(View.GONE);
		    
		    backgroundView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					handleLinearClick();
				}
	        });
			adView = new OISlinearAdView(context);
			// Lets the ad video surface stack above other SurfaceViews in the same window.
			adView.setZOrderMediaOverlay(true);
			adHolder.addView(adView);
			imageView = new OISlinearImageView(context);
			adHolder.addView(imageView);
			// The spinner is added after the ad and image views so it draws on top of them.
			adHolder.addView(progressView);
			countdownView = new OIScountdownView(context);
			adHolder.addView(countdownView);
			sponsorView = new OISsponsorView(context);
		    adHolder.addView(sponsorView);
			linearMenuView =  new OISlinearMenuView(context);
			// A menu entry opens its referral in a web view and pauses the linear ad; that web
			// view's close listener removes it again and resumes the ad.
			linearMenuView.setClickListener(new OISlinearMenuView.ClickListener() {
				public void onClick(String referral){
					webView = new OISwebView(context);
					// add webview
					if(config.getClickThruView() != null){
						// The page goes into the config's click-through view when one is set, else
						// into adHolder; the close listener checks config again to pick the
						// parent, so that view must not change while the page is open.
						config.getClickThruView().addView(webView, 5000, 5000);
					}else{
						adHolder.addView(webView, 5000, 5000);
					}
					// pause linear
					if (linearListener != null) linearListener.onPauseLinear();
					
					// setup close listener
					webView.setCloseListener(new OISwebView.CloseListener() {
					    @Override
					    public void onClose() {
					    	if (webView != null){
					    		if(config.getClickThruView() != null){
									config.getClickThruView().removeView(webView);
								}else{
					    			adHolder.removeView(webView);
								}
					    		webView.removeAllViews();
					    		webView.hide();
					    		webView = null;
					    	}
							// resume linear
							if (linearListener != null) linearListener.onResumeLinear();
					    }
					});
					// open webview
					webView.touch(referral);
				}
			});
			adHolder.addView(linearMenuView);
			
			nonLinearCloseButton = new OIScloseButtonView(context);
			// Only forwards to nonLinearListener; hiding the overlay is left to that listener.
			nonLinearCloseButton.setOnClickListener(new OnClickListener() {
	            public void onClick(View v) {
	            	if (nonLinearListener != null) nonLinearListener.onCloseOverlay();
	            }
			});
			adHolder.addView(nonLinearCloseButton);
			
			linearCloseButton = new OIScloseButtonView(context);
			// Runs the same teardown as a finished or failed ad but sends no tracker, then moves
			// on to the next queued ad of the slot.
			linearCloseButton.setOnClickListener(new OnClickListener() {
	            public void onClick(View v) {
	            	// stop linear
	            	if (linearListener != null) linearListener.onStopLinear();
	            	if (countdownListener != null) countdownListener.onHideCountdown();
	            	if (sponsorListener != null) sponsorListener.onHideSponsor();
	            	if (linearMenuListener != null) linearMenuListener.onHideLinearMenu();
	            	// continue with the next ad of the slot
	            	setCurrentAd(adSlot);
	            }
			});
			adHolder.addView(linearCloseButton);
		
		// add listener to adView object
		adView.setTouchListener(new OISlinearAdView.TouchListener() {
			public void onTouch() {
				// Video touches count only when the ad has a click-through URL, while image
				// touches always reach handleLinearClick, which does its own checks.
				if (currentAd.getClickThrough().length() > 0) handleLinearClick();
			}
		});
		
		// add listener to imageView object
		imageView.setTouchListener(new OISlinearImageView.TouchListener() {
			public void onTouch() {
				handleLinearClick();
			}
		});
		
		adView.setOnPreparedListener(new OnPreparedListener() {
		    @Override
		    public void onPrepared(MediaPlayer mediaPlayer) {
		    	// Runs on every prepare; prepareLinear's guard keeps its setup to once per ad,
		    	// while the polling loop is started each time.
		    	prepareLinear();
		    	adView.postDelayed(onEvery250ms, 250);
		    }
			
			// update linear progress every 250ms
			private Runnable onEvery250ms = new Runnable() {
				public void run() {
					// Progress and quartiles are skipped while paused or before the duration is
					// known, but the loop keeps rescheduling itself.
					if (adView.isPlaying() && adView.getDuration() > 0) {
						if (rListener != null) rListener.updateProgress(adView.getDuration(), adView.getCurrentPosition(), adView.getBufferPercentage());

						// update control bars
	            		int percentViewed = (int) ((double)adView.getCurrentPosition()*100/adView.getDuration());
	            		if(config.isCountdownEnabled()){
	            			if (countdownListener != null) countdownListener.onShowCountdown(adView.getDuration(), adView.getCurrentPosition(), percentViewed);
	            		} else {
	            			if (countdownListener != null) countdownListener.onHideCountdown();
	            		}
	            		if(config.isSponsorEnabled()){
	            			if (sponsorListener != null) sponsorListener.onShowSponsor();
	            		} else {
	            			if (sponsorListener != null) sponsorListener.onHideSponsor();
	            		}
	            		
	            		// call quartile tracking events
						if (percentViewed >= 75)currentAd.callTrackerAndDelete("thirdQuartile");
						else if (percentViewed >= 50) currentAd.callTrackerAndDelete("midpoint");
						else if (percentViewed >= 25) currentAd.callTrackerAndDelete("firstQuartile");
		            }
					// The loop stops once adView is no longer shown and starts again only on the
					// next prepare.
					if (adView.isShown()) {
						adView.postDelayed(onEvery250ms, 250);
					}
					// The volume check runs on every tick while adView is shown, playing or not.
					int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
					if (currentVolume == 0 && !muted){
						muted = true;
						currentAd.callTracker("mute");
					}
					else if (currentVolume > 0 && muted){
						muted = false;
						currentAd.callTracker("unmute");
					}
				}
			};
		});
		
		// add state listener
		adView.setStateListener(new OISlinearAdView.StateListener() {
			public void onPlay() {
				// A position above zero tells a resume apart from the first play, so starting an
				// ad sends no "resume".
				if (adView.getCurrentPosition() > 0) currentAd.callTracker("resume");
		    }
			public void onPause() {
		    	currentAd.callTracker("pause");
		    }
			public void onFinish() {
				// Sends "complete", hides the linear controls, then asks setCurrentAd for the next
				// ad of the same slot.
				currentAd.callTracker("complete");
				// stop linear
            	if (linearListener != null) linearListener.onStopLinear();
            	if (countdownListener != null) countdownListener.onHideCountdown();
            	if (sponsorListener != null) sponsorListener.onHideSponsor();
            	if (linearMenuListener != null) linearMenuListener.onHideLinearMenu();
            	// continue with the next ad of the slot
            	setCurrentAd(adSlot);
		    }
			public void onFocus(){
				// Acts only after a pause has set resumeAdOnFocus.
				if(resumeAdOnFocus){
					// resume unless a click-through alert is pending for an internally opened link
					if(!config.isClickThruAlertEnabled() || config.isOpenClickThruExternal() || !currentAd.getLinearMenu().isEmpty())
						resumeLinear();
				}
			}
		});
		
		// add error listener
		adView.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
				// Reports "error", tears down the linear controls and moves on to the next ad, so
				// one broken file does not stop the slot.
				currentAd.callTracker("error");
				// stop linear
				if (linearListener != null) linearListener.onStopLinear();
				if (countdownListener != null) countdownListener.onHideCountdown();
				if (sponsorListener != null) sponsorListener.onHideSponsor();
				if (linearMenuListener != null) linearMenuListener.onHideLinearMenu();
				// continue with the next ad of the slot
				setCurrentAd(adSlot);
				// Returning true marks the error as handled, so MediaPlayer does not also call its
				// completion listener.
				return true;
			}});
		}
		// Runs even without an adHolder; the timer length comes from config's maximum image
		// duration.
		initLinearImageTimer(config.getMaxLinearImageDuration());
	}
	
	
	public void setLinearListener(LinearListener linearListener){
		this.linearListener = linearListener;
	}
	
	public void setNonLinearListener(NonLinearListener nonLinearListener){
		this.nonLinearListener = nonLinearListener;
	}
	
	public void setCloseButtonListener(CloseButtonListener closeButtonListener){
		this.closeButtonListener = closeButtonListener;
	}
	
	public void setCountdownListener(CountdownListener countdownListener){
		this.countdownListener = countdownListener;
	}
	
	public void setSponsorListener(SponsorListener sponsorListener){
		this.sponsorListener = sponsorListener;
	}
	
	public void setLinearMenuListener(LinearMenuListener linearMenuListener){
		this.linearMenuListener = linearMenuListener;
	}
	
	public void setVpaidListener(VpaidListener vpaidListener){
		this.vpaidListener = vpaidListener;
	}
	
	public void setDisplayAdListener(DisplayAdListener displayAdListener){
		this.displayAdListener = displayAdListener;
	}
	
	public void setVpaidInterfaceListener(VpaidInterfaceListener vpaidInterfaceListener){
		this.vpaidInterfaceListener = vpaidInterfaceListener;
	}
	
	public VpaidInterfaceListener getVpaidInterfaceListener(){
		return this.vpaidInterfaceListener;
	}
	
	public void initLinearImageTimer(int seconds){
		// timer driving progress and tracking of linear image ads
		linearImageTimer = new OIStimer(seconds*1000, 250) {
	         public void onTick(long millisUntilFinished) {
	        	// Uses the config maximum unless the ad gives its own positive duration in
	        	// seconds.
	        	int duration = config.getMaxLinearImageDuration()*1000;
	     		if (currentAd.getDuration() > 0){
	     			duration = currentAd.getDuration()*1000;
	     		}
	     		// Example: duration 10000 ms and 7500 ms left gives position 2500, which is 25
	     		// percent and requests "firstQuartile".
	     		int position = (int)(duration-millisUntilFinished);
	     		// The buffer is always reported as 100 for images.
	     		if (rListener != null) rListener.updateProgress(duration, position, 100);
	     		
	     		// update control bars
        		int percentViewed = (int) ((double)position*100/duration);
        		if(config.isCountdownEnabled()){
        			if (countdownListener != null) countdownListener.onShowCountdown(duration, position, percentViewed);
        		} else {
        			if (countdownListener != null) countdownListener.onHideCountdown();
        		}
        		if(config.isSponsorEnabled()){
        			if (sponsorListener != null) sponsorListener.onShowSponsor();
        		} else {
        			if (sponsorListener != null) sponsorListener.onHideSponsor();
        		}
        		// call quartile tracking events
				if (percentViewed >= 75)currentAd.callTrackerAndDelete("thirdQuartile");
				else if (percentViewed >= 50) currentAd.callTrackerAndDelete("midpoint");
				else if (percentViewed >= 25) currentAd.callTrackerAndDelete("firstQuartile");
	         }

	         // Unlike the video path, this stops the linear ad before sending "complete"; then it
	         // hides the controls and moves on to the next ad.
	         public void onFinish() {
	        	// stop linear
            	if (linearListener != null) linearListener.onStopLinear();
        		currentAd.callTracker("complete");
        		if (countdownListener != null) countdownListener.onHideCountdown();
            	if (sponsorListener != null) sponsorListener.onHideSponsor();
            	if (linearMenuListener != null) linearMenuListener.onHideLinearMenu();
            	// continue with the next ad of the slot
            	setCurrentAd(adSlot);
	         }
	      };
	}
	
	/**
	 * Runs on every MediaPlayer prepare, but the flag is never cleared here, so the body runs once
	 * per ad. setCurrentAd resets linearIsPrepaired for each new ad.
	 */
	public void prepareLinear(){
		if(!linearIsPrepaired){
			linearIsPrepaired = true;
			// only prepare linear once
			if (adSlot.equals("midroll") && rListener != null){
				rListener.pauseContent(true);
				rListener.midrollIsActive(true);
			}
			// show backgroundView
			backgroundView.setVisibility(View.VISIBLE);
			// Color.parseColor throws IllegalArgumentException on an unknown string, so the config
			// colour must be a form it accepts, such as "#RRGGBB".
			backgroundView.setBackgroundColor(Color.parseColor(config.getLinearBackgroundColor()));
			// hide loading spinner
			progressView.setVisibility(View.INVISIBLE);
			
			// make the first tracking call
			currentAd.callTrackerAndDelete("creativeView");
			currentAd.callTrackerAndDelete("impression");
			currentAd.callTrackerAndDelete("start"); // then delete first linear tracking point
			
			// show linear menu
			if(linearMenuListener != null && currentAd.getLinearMenu() != null){
				linearMenuListener.onShowLinearMenu();
			}
			// show linear close button
			if (closeButtonListener != null) closeButtonListener.onShowLinearCloseButton();
			// increase playedAd for slot
			int played = playedAds.get(adSlot);
			playedAds.put(adSlot,played+1);
		}
	}
	public void resetProgress(){
		if (rListener != null) rListener.updateProgress(0, 0, 0);
	}
	
	public void resetAdCounter(){
		// A fresh map with three slots at zero; overlay has no key, so setCurrentAd's containsKey
		// test never caps it.
		playedAds = new HashMap<String,Integer>();
		playedAds.put("preroll",0);
		playedAds.put("midroll",0);
		playedAds.put("postroll",0);
	}
	
	public void updateDimensions(){
		// resize
		if (rListener != null && currentAd != null) {
			int[] dim = rListener.updateDimensions(currentAd.getMediaWidth(), currentAd.getMediaHeight());
			if (dim != null && dim.length == 2 && dim[0] > 0 && dim[1] > 0){
				setDimensions(dim[0], dim[1]);
			}
		}
		if (darListener != null && currentAd != null) {
			int[] dim = darListener.updateDimensions(currentAd.getMediaWidth(), currentAd.getMediaHeight());
			if (dim != null && dim.length == 2 && dim[0] > 0 && dim[1] > 0){
				setDimensions(dim[0], dim[1]);
			}
		}
	}
	
	/**
	 * Uses adView, linearCloseButton and backgroundView directly, so the model must have been
	 * built with an adHolder.
	 */
	public void setDimensions(int w, int h){
		OISlog.d("setDimensions ("+String.valueOf(w)+", "+String.valueOf(h)+")");
		
		adViewWidth = w;
		adViewHeight = h;
		adFullscreen = false;
		int x = 0;
		int y = 0;

		// The video and image views are moved only when adView reports itself resizeable; the
		// fullscreen check and linear close-button placement sit inside the same gate.
		if (adView.isResizeable() == true) {
			if(currentAd.getLinearMenuPosition() == null || currentAd.getLinearMenuPosition().equals("overlay")){
				adView.setDimensions(adViewWidth, adViewHeight, x, y);
				imageView.setDimensions(adViewWidth, adViewHeight, x, y);
			}else{
				// A "top" menu shifts the ad down by the menu height, and other non-overlay
				// positions keep y at 0; both shrink the height. Example: 1280x720 with an 80 px
				// top menu gives 1280x640 at y = 80.
				if(currentAd.getLinearMenuPosition().equals("top")){
					y = currentAd.getLinearMenuHeight();
				}
				adView.setDimensions(adViewWidth, adViewHeight-currentAd.getLinearMenuHeight(), x, y);
				imageView.setDimensions(adViewWidth, adViewHeight-currentAd.getLinearMenuHeight(), x, y);
			}
			
			// get screen width / height
			  WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			  Display d = windowManager.getDefaultDisplay();
			  // Fullscreen means matching the display in either orientation, so a 1920x1080 ad on
			  // a 1080x1920 display counts; "fullscreen" is sent on every such call.
			  if ((adViewWidth == d.getWidth() && adViewHeight == d.getHeight()) || (adViewWidth == d.getHeight() && adViewHeight == d.getWidth())){
				  adFullscreen = true;
				  currentAd.callTracker("fullscreen");
			  }
			  // Uses the drawable's intrinsic height as its width and keeps a 5 px margin; for
			  // example width 1280 and a 48 px drawable put its left edge at 1227 and its top at
			  // 5.
			  linearCloseButton.placeTo(adViewWidth-linearCloseButton.getDrawable().getIntrinsicHeight()-5, 5);
		}
		// resize overlay
		if(adSlot.equals("overlay")){
			if(overlayView != null){
				if(overlayView.getVisibility()==View.VISIBLE){
					overlayView.placeTo(adViewWidth, adViewHeight, currentAd.getResourceWidth(), currentAd.getResourceHeight(), config.getOverlayPosition());
					// Puts the button on the right edge of the horizontally centred overlay, half
					// overhanging. Example: width 1280, overlay 480 wide, button 48 gives 640 +
					// 240 - 24 = 856; height 720 and overlay 90 high give offY 606, or 24 when the
					// overlay sits at the top.
					int offX = (int) Math.round((adViewWidth/2.0) + (overlayView.getLayoutParams().width/2.0) - (nonLinearCloseButton.getDrawable().getIntrinsicHeight()/2.0));
					int offY = (adViewHeight - overlayView.getLayoutParams().height) - (int) Math.round((nonLinearCloseButton.getDrawable().getIntrinsicHeight()/2.0));
					if(config.getOverlayPosition().equals("top")){
						offY = (int) Math.round(nonLinearCloseButton.getDrawable().getIntrinsicHeight()/2.0);
					}
					nonLinearCloseButton.placeTo(offX, offY);
				}
			}
		}
		// vpaid resize
		if(currentAd.getLinearMenuPosition() == null || currentAd.getLinearMenuPosition().equals("overlay")){
			if(vpaidView != null){
				if(vpaidView.getVisibility()==View.VISIBLE){
					vpaidView.placeTo(adViewWidth, adViewHeight, x, y, adFullscreen);
				}
			}
			if(displayAdView != null){
				if(displayAdView.getVisibility()==View.VISIBLE){
					displayAdView.placeTo(adViewWidth, adViewHeight, x, y, adFullscreen);
				}
			}
		}else{
			if(vpaidView != null){
				if(vpaidView.getVisibility()==View.VISIBLE){
					vpaidView.placeTo(adViewWidth, adViewHeight-currentAd.getLinearMenuHeight(), x, y, adFullscreen);
				}
			}
			if(displayAdView != null){
				if(displayAdView.getVisibility()==View.VISIBLE){
					displayAdView.placeTo(adViewWidth, adViewHeight-currentAd.getLinearMenuHeight(), x, y, adFullscreen);
				}
			}
		}
		// resize other views
		if(countdownView != null){
			// Countdown and sponsor views cover the whole ad area and place their bars inside it
			// themselves.
			LayoutParams params = new RelativeLayout.LayoutParams(adViewWidth, adViewHeight);
	    	countdownView.setLayoutParams(params);
		}
		if(sponsorView != null){
			LayoutParams params = new RelativeLayout.LayoutParams(adViewWidth, adViewHeight);
	    	sponsorView.setLayoutParams(params);
	    	sponsorView.placeTo(config.getSponsorBarPosition(), config.getSponsorBarAlign());
		}
		if(linearMenuView != null){
			if(linearMenuView.getVisibility() == View.VISIBLE){
				// Offsets are refreshed first so the menu clears the current sponsor and countdown
				// bars.
				updateOffsets();
		    	linearMenuView.placeTo(adViewWidth, adViewHeight, offsetTop, offsetBottom);
			}
		}
		LayoutParams params = new RelativeLayout.LayoutParams(adViewWidth, adViewHeight);
    	backgroundView.setLayoutParams(params);
	}
	
	public void setState(String newState){
		
		// The new state is stored before any branch runs; a value that matches none of the three
		// branches is only stored.
		state = newState;
		
		// Picks the view by ad type: vast2 with a media file plays video, vpaid or mraid and
		// display with a resource get their own web views, and anything else skips to the next ad
		// of the slot.
		if(newState.equals("linear_play")){
			// linear
			if(currentAd.getAdType().equals("vast2") && currentAd.getMediaFile().length()>0){
				backgroundView.setVisibility(View.VISIBLE);
				backgroundView.setBackgroundColor(Color.parseColor(config.getLinearBackgroundColor()));
				// Starting a linear ad drops any overlay that is showing.
				if(nonLinearListener != null) nonLinearListener.onSkipOverlay();
				updateDimensions();
				
				if (rListener != null) rListener.hideControls();
				if (linearListener != null){
					// The spinner is shown only when a linear listener will start playback;
					// prepareLinear hides it again.
					if(config.isShowLoadingView()){
						progressView.setVisibility(View.VISIBLE);
					}
					linearListener.onStartLinear();
				}
				linearCloseButton.placeTo(adViewWidth-linearCloseButton.getDrawable().getIntrinsicHeight()-5, 5);
				adHolder.bringChildToFront(nonLinearCloseButton);
			}
			// vpaid
			else if((currentAd.getAdType().equals("vpaid") || currentAd.getAdType().equals("mraid")) && currentAd.getResource().length()>0){
				backgroundView.setVisibility(View.VISIBLE);
				backgroundView.setBackgroundColor(Color.parseColor(config.getLinearBackgroundColor()));
				
				updateDimensions();
				vpaidView = new OISvpaidAdView(context);
				vpaidView.placeTo(adViewWidth, adViewHeight, 0, 0, adFullscreen);
				// The VPAID listener gets the view before it is added to the holder.
				if(vpaidListener != null){
					vpaidListener.onInitVpaid(vpaidView);
				}
				adHolder.addView(vpaidView);
			}
			// display
			else if(currentAd.getAdType().equals("display") && currentAd.getResource().length()>0){
				backgroundView.setVisibility(View.VISIBLE);
				backgroundView.setBackgroundColor(Color.parseColor(config.getLinearBackgroundColor()));
				updateDimensions();
				displayAdView = new OISdisplayAdView(context);
				displayAdView.placeTo(adViewWidth, adViewHeight, 0, 0, adFullscreen);
				if(displayAdListener != null){
					displayAdListener.onInitDisplayAd(displayAdView);
				}
				adHolder.addView(displayAdView);
			}else{
				setCurrentAd(adSlot);
			}
		}
		if (newState.equals("idle")){
			// Replaces the finished ad with an empty one, so getCurrentAd after idle returns a
			// blank OISad.
			currentAd = new OISad();
			if (rListener != null) rListener.showControls();
			if (linearListener != null) linearListener.onStopLinear();
			if (closeButtonListener != null) closeButtonListener.onHideLinearCloseButton();
			if (closeButtonListener != null) closeButtonListener.onHideNonLinearCloseButton();
		}
		if(newState.equals("overlay_min")){
			// overlay
			if(currentAd.getAdType().equals("vast2") && currentAd.getResource().length()>0){
				updateDimensions();
				
				overlayView = new OISoverlayAdView(context);
				overlayView.placeTo(adViewWidth, adViewHeight, currentAd.getResourceWidth(), currentAd.getResourceHeight(), config.getOverlayPosition());
				overlayView.show(currentAd.getResource(),currentAd.getResourceType(),currentAd.getResponseType());
				overlayView.setTouchListener(new OISoverlayAdView.TouchListener() {
					public void onTouch(){
						handleNonLinearClick();
					}
				});
				adHolder.addView(overlayView);
				// Overlays send "start" with callTracker, not with callTrackerAndDelete as linear
				// ads do.
				currentAd.callTracker("start");
				// The same close-button placement as in setDimensions; see the example there.
				int offX = (int) Math.round((adViewWidth/2.0) + (overlayView.getLayoutParams().width/2.0) - (nonLinearCloseButton.getDrawable().getIntrinsicHeight()/2.0));
				int offY = (adViewHeight - overlayView.getLayoutParams().height) - (int) Math.round((nonLinearCloseButton.getDrawable().getIntrinsicHeight()/2.0));
				if(config.getOverlayPosition().equals("top")){
					offY = (int) Math.round(nonLinearCloseButton.getDrawable().getIntrinsicHeight()/2.0);
				}
				nonLinearCloseButton.placeTo(offX, offY);
				if (closeButtonListener != null) closeButtonListener.onShowNonLinearCloseButton();
				adHolder.bringChildToFront(nonLinearCloseButton);
			}
			// vpaid
			else if((currentAd.getAdType().equals("vpaid") || currentAd.getAdType().equals("mraid")) && currentAd.getResource().length()>0){
				updateDimensions();
				
				vpaidView = new OISvpaidAdView(context);
				vpaidView.placeTo(adViewWidth, adViewHeight, 0, 0, adFullscreen);
				if(vpaidListener != null){
					vpaidListener.onInitVpaid(vpaidView);
				}
				adHolder.addView(vpaidView);
			}
			// display
			else if(currentAd.getAdType().equals("display") && currentAd.getResource().length()>0){
				updateDimensions();
				displayAdView = new OISdisplayAdView(context);
				displayAdView.placeTo(adViewWidth, adViewHeight, 0, 0, adFullscreen);
				if(displayAdListener != null){
					displayAdListener.onInitDisplayAd(displayAdView);
				}
				adHolder.addView(displayAdView);
			}
		}
	}
	
	public void handleLinearClick(){
		// call ctl
		if(linearMenuListener != null && currentAd.getLinearMenu() != null && currentAd.getLinearMenu().size()>0){
			linearMenuListener.onFadeLinearMenu();
		}else{
			// Needs a click-through URL and a started video; clicks before playback has a position
			// above zero are ignored.
			if (currentAd.getClickThrough().length() > 0 && adView != null && adView.getCurrentPosition() > 0) {
				boolean handled = false;
				if (!handled && rListener != null && currentAd != null){
					// rListener gets the first chance and darListener the second; the first to
					// return true stops the rest and the dialog.
					handled = rListener.handleClickThru(currentAd.getClickThrough());
				}
				if (!handled && darListener != null && currentAd != null){
					handled = darListener.handleClickThru(currentAd.getClickThrough());
				}
				
				// pause linear
				if (linearListener != null) linearListener.onPauseLinear();
				
				// show alert dialog
				if(!handled){
					OISdialogView dialog = new OISdialogView(config);
					dialog.setClickListener(new OISdialogClickListener(){
						public void onClick(boolean everything_ok) {
							if (everything_ok){
								if(config.isOpenClickThruExternal()){
									Intent i = new Intent(Intent.ACTION_VIEW);
									i.setData(Uri.parse(currentAd.getClickThrough()));
									// FLAG_ACTIVITY_NEW_TASK is required when starting an activity
									// from a context that is not an Activity.
									i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									OISmodel.getContext().startActivity(i);
								}else{
									webView = new OISwebView(context);
									// add webview
									if(config.getClickThruView() != null){
										config.getClickThruView().addView(webView, 5000, 5000);
									}else{
										adHolder.addView(webView, 5000, 5000);
									}
									// setup close listener
									webView.setCloseListener(new OISwebView.CloseListener() {
									    @Override
									    public void onClose() {
									    	if (webView != null){
									    		if(config.getClickThruView() != null){
													config.getClickThruView().removeView(webView);
												}else{
								    			adHolder.removeView(webView);
												}
									    		webView.removeAllViews();
									    		webView.hide();
									    		webView = null;
									    	}
											// resume linear
											if (linearListener != null) linearListener.onResumeLinear();
									    }
									});
									// open webview
									webView.touch(currentAd.getClickThrough());
								}
								// "click" is sent for both external and in-app opening, only after
								// the user confirms.
								currentAd.callTracker("click");
								// Records the current position so that returning focus or
								// resumeLinear seeks back to it.
								setResumeAdOnFocus(true);
							}else{
								// resume linear
								if (linearListener != null) linearListener.onResumeLinear();
							}
						}
					});
					dialog.show();
				}
			}
		}
	}
	
	/**
	 * Like handleLinearClick but for overlays: it pauses and resumes content instead of the linear
	 * ad, and closes the overlay once the user confirms.
	 */
	public void handleNonLinearClick(){
		// call ctl
		if(currentAd.getClickThrough().length() > 0){
			boolean handled = false;
			if (!handled && rListener != null && currentAd != null){
				handled = rListener.handleClickThru(currentAd.getClickThrough());
			}
			if (!handled && darListener != null && currentAd != null){
				handled = darListener.handleClickThru(currentAd.getClickThrough());
			}
			// show alert dialog
			if(!handled){
				// Content is paused only when the dialog will be shown.
				if (rListener != null) rListener.pauseContent(true);
				OISdialogView dialog = new OISdialogView(config);
				dialog.setClickListener(new OISdialogClickListener(){
					public void onClick(boolean everything_ok) {
						if (everything_ok){
							if(config.isOpenClickThruExternal()){
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse(currentAd.getClickThrough()));
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								OISmodel.getContext().startActivity(i);
							}else{
								webView = new OISwebView(context);
								// add webview
								if(config.getClickThruView() != null){
									config.getClickThruView().addView(webView, 5000, 5000);
								}else{
									adHolder.addView(webView, 5000, 5000);
								}
								// setup close listener
								webView.setCloseListener(new OISwebView.CloseListener() {
								    @Override
								    public void onClose() {
								    	if (webView != null){
								    		if(config.getClickThruView() != null){
												config.getClickThruView().removeView(webView);
											}else{
								    			adHolder.removeView(webView);
											}
								    		webView.removeAllViews();
								    		webView.hide();
								    		webView = null;
								    	}
										// resume content
								    	if (rListener != null) rListener.pauseContent(false);
								    }
								});
								// open webview
								webView.touch(currentAd.getClickThrough());
							}
							currentAd.callTracker("click");
							// The overlay is closed as soon as the user confirms, whether the link
							// opened externally or in app.
							if (nonLinearListener != null) nonLinearListener.onCloseOverlay();
						}else{
							// resume content
							if (rListener != null) rListener.pauseContent(false);
						}
					}
				});
				dialog.show();
			}
		}
	}
	
	public String getState(){
		return state;
	}
	/**
	 * Preroll starts a fresh session: counters, content position and midroll setup are reset and
	 * any open web view is closed. Midroll loads no list here, so setCurrentMidrollAt must come
	 * first, for example setCurrentMidrollAt(30) and then setCurrentAdSlot("midroll").
	 */
	public void setCurrentAdSlot(String adSlot){
		this.adSlot = adSlot;
		if(adSlot.equals("preroll")){
			resetAdCounter();
			contentPosition = 0;
			contentDuration = 0;
			config.setMidrollInit(false);
			if(webView != null){
				webView.close();
			}
			current = config.getPreroll();
		}
		else if(adSlot.equals("postroll")) current = config.getPostroll();
		else if(adSlot.equals("overlay")) current = config.getOverlay();
		setCurrentAd(adSlot);
	}
	private void checkReminder(){
		// Only preroll ads give a reminder, which the overlay slot later shows.
		if(adSlot.equals("preroll") && currentAd.getReminder().length() > 0){
			reminder = currentAd.getReminder();
		}
	}
	/**
	 * Overlays show at once, linear ads start at once only with autostart, and otherwise the host
	 * is told the ad is ready and playback waits for startLinear.
	 */
	private void setStateAfterParsing(){
		if(adSlot.equals("overlay")){
			setState("overlay_min");
		}else if(config.isLinearAutostart()){
			setState("linear_play");
		}else{
			if(rListener != null) rListener.linearPreparedToPlay();
		}
	}
	/**
	 * A parse error still enters a play state; in "linear_play" the empty ad matches no type, so
	 * setState moves on to the next queued ad.
	 */
	private void setStateAfterParsingError(){
		if(adSlot.equals("overlay")){
			setState("overlay_min");
		}else{
			setState("linear_play");
		}
	}
	public void startLinear(){
		// With autostart on, setStateAfterParsing has already started the ad, so this does
		// nothing.
		if(!config.isLinearAutostart()){
			setState("linear_play");
		}
	}
	
	public void pauseLinear(){
		// only pause linear 
		if (linearListener != null){
			linearListener.onPauseLinear();	
			setResumeAdOnFocus(true);
		}
	}
	
	public void resumeLinear(){
		// if linearListener is set
		// and onfocus was true
		if (linearListener != null){
			linearListener.onResumeLinear();	
		}

		// The seek comes after resume and runs once, because the flag is cleared here.
		if(resumeAdOnFocus){
			resumeAdOnFocus = false;
			adView.seekTo(resumeAdOnPosition);
		}
	}
	
	public void setCurrentAd(String adSlot){
		boolean maxAdsPerSlotReached = false;
		// A cap of zero or less means no limit. Example: cap 2 with 2 ads already prepared stops
		// the slot even if URIs remain in current.
		if(playedAds.containsKey(adSlot) && playedAds.get(adSlot)>=config.getMaxAdSlotsFor(adSlot) && config.getMaxAdSlotsFor(adSlot)>0){
			// too many ads for adSolt
			OISlog.i("max ads per slot reached");
			maxAdsPerSlotReached = true;
		}
		// A pending reminder can start the overlay slot even when its queue is empty.
		if((current.length > 0 || (adSlot.equals("overlay") && reminder.length() > 0)) && !maxAdsPerSlotReached){
			currentAd = new OISad();
			// Clearing the guard lets prepareLinear do its one-time setup for the new ad.
			linearIsPrepaired = false;
			currentAd.setTrackingListener(tListener);
			// Registered before parsing starts so that completion and error reach the state
			// handlers.
			currentAd.setParserListener(new OISvast2.ParserListener(){
				
				public void onParseComplete() {
					if(rListener != null) rListener.willShowAd();
					if(darListener != null) darListener.willShowAd();
					checkReminder();
					setStateAfterParsing();
				}

				public void onParseError() {
					if(rListener != null) rListener.didFailLoad();
					if(darListener != null) darListener.didFailLoad();
					setStateAfterParsingError();
				}
				
			});
			
			// The reminder takes precedence over the queue and is shown once.
			if(adSlot.equals("overlay") && reminder.length() > 0){
				currentAd.parseFromString(reminder,"NonLinearAds");
				reminder = "";
			}else{
				currentAd.parseFromUri(current[0]);
				// Drops the head of the queue; for example ["a","b","c"] parses "a" and leaves
				// ["b","c"].
				String[] newArray = new String[(current.length-1)];
				for (int i=1;i<current.length;i++){
					newArray[i-1] = current[i];
				}
				current = newArray;
			}
		}
		else {
			// When nothing is left, each slot continues content its own way: preroll starts the
			// content, midroll unpauses it, postroll ends it.
			setState("idle");
			if (adSlot.equals("preroll")){
				if (rListener != null){
					rListener.proceedStart();
				}
				if(nonLinearListener != null) nonLinearListener.onStartOverlay();
			}else if (adSlot.equals("midroll")){
				if (rListener != null){
					rListener.pauseContent(false);
					rListener.midrollIsActive(false);
				}
				if(nonLinearListener != null) nonLinearListener.onStartOverlay();
			}else if (adSlot.equals("postroll")){
				if(nonLinearListener != null) nonLinearListener.onSkipOverlay();
				if (rListener != null) rListener.proceedEnd();
			}
			// Uses backgroundView directly, so it needs a model built with an adHolder.
			backgroundView.setVisibility(View.INVISIBLE);
		}
	}
	
	public void setContentDuration(int pContentDuration) {
		// Milliseconds are rounded to whole seconds, e.g. 90499 gives 90; midrolls are built from
		// this duration while config reports them as not yet set up.
		contentDuration = (int) Math.round((pContentDuration / 1000.0));
		if(!config.isMidrollInit()){
			config.initMidrolls(contentDuration);
		}
	}
	public void setContentPosition(int pContentPosition) {
		// Rounds half up, e.g. 1500 ms gives 2.
		contentPosition = (int) Math.round((pContentPosition / 1000.0));
	}
	public boolean isContentPaused(){
		return contentPaused;
	}
	public void setContentPaused(boolean pContentPaused){
		contentPaused = pContentPaused;
	}
	
	public int getContentPosition(){
		// Reports 0 until both position and duration are positive.
		if(contentPosition>0 && contentDuration>0){
			return contentPosition;
		}else{
			return 0;
		}
	}
	
	public void setCurrentMidrollAt(int second){
		// Replaces the queue with the midroll URIs for that second; setCurrentAdSlot("midroll")
		// then starts it.
		current = config.getMidrollAt(second);
	}
	
	public OISad getCurrentAd(){
		return currentAd;
	}
	public OISoverlayAdView getOverlayView(){
		return overlayView;
	}
	public OISdisplayAdView getDisplayAdView(){
		return displayAdView;
	}
	public OISvpaidAdView getVpaidView(){
		return vpaidView;
	}
	public OIScloseButtonView getLinearCloseButton(){
		return linearCloseButton;
	}
	public OIScloseButtonView getNonLinearCloseButton(){
		return nonLinearCloseButton;
	}
	public CloseButtonListener getCloseButtonListener(){
		return closeButtonListener;
	}
	
	public OISlinearAdView getAdView(){
		return adView;
	}
	
	public OISlinearImageView getImageView(){
		return imageView;
	}
	
	public OISwebView getWebView(){
		return webView;
	}
	public OIScountdownView getCountdownView(){
		return countdownView;
	}
	public OISsponsorView getSponsorView(){
		return sponsorView;
	}
	public OISlinearMenuView getLinearMenuViewView(){
		return linearMenuView;
	}
	public OISconfig getConfig(){
		return config;
	}
	
	public int getAdViewHeight(){
		return adViewHeight;
	}
	public int getAdViewWidth(){
		return adViewWidth;
	}
	public static Context getContext(){
		return context;
	}
	public static OISdeviceIdSource getDeviceIdSource(){
		// Delegates to OISconfig's static setting, so it needs no instance.
		return OISconfig.getDeviceIdSource();
	}
	public OIStimer getLinearImageTimer(){
		return linearImageTimer;
	}
	public OISinstreamController.ResponseListener getResponseListener(){
		return rListener;
	}
	public String getCurrentAdSlot(){
		return adSlot;
	}
	public boolean getAdFullscreen(){
		return adFullscreen;
	}
	
	public View getBackgroundView(){
		return backgroundView;
	}
	
	
	public boolean isResumeAdOnFocus() {
		return resumeAdOnFocus;
	}


	public void setResumeAdOnFocus(boolean resumeAdOnFocus) {
		this.resumeAdOnFocus = resumeAdOnFocus;
		// Also stores adView's current position, even when the flag is set to false.
		this.resumeAdOnPosition = adView.getCurrentPosition();
	}
	public RelativeLayout getAdHolder(){
		return adHolder;
	}

	public int getOffsetTop(){
		// Recomputed on each call from the bar heights at that moment.
		updateOffsets();
		return offsetTop;
	}
	
	public int getOffsetBottom(){
		updateOffsets();
		return offsetBottom;
	}

	/**
	 * Sums the heights of enabled bars on each edge; locals hold the sums and are copied to the
	 * fields at the end. Example: a 30 px sponsor bar on top and a 20 px countdown bar at the
	 * bottom give 30 and 20, and both on top give 50. Before layout, getHeight returns 0, so the
	 * offsets are 0 as well.
	 */
	private void updateOffsets(){
		int offsetTop = 0;
		int offsetBottom = 0;
		
		if (sponsorView != null && config.isSponsorEnabled()){
			int sH = sponsorView.getTextView().getHeight();
			if (config.getSponsorBarPosition().equals("top")) {
				offsetTop += sH;
			} else {
				offsetBottom += sH;
			}
		}
		
		if (countdownView != null && config.isCountdownEnabled()){
			int cH = countdownView.getTextView().getHeight();
			if (config.getCountdownBarPosition().equals("top")){
				offsetTop += cH;
			}else {
				offsetBottom += cH;
			}
		}
		this.offsetTop = offsetTop;
		this.offsetBottom = offsetBottom;
	}
}
