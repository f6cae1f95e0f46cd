/*
 * Holds player and ad settings plus the ad-call URL lists for preroll, midroll, postroll and
 * overlay slots. Midrolls are collected in three maps keyed by absolute second, by percent of
 * duration and by repeat interval; initMidrolls(duration) merges them into one second-to-URLs
 * schedule and marks each scheduled second as pending. Playback code then asks isMidrollAt each
 * second and fetches with getMidrollAt, which clears the pending flag. initMidrolls must run
 * before isMidrollAt or getMidrollAt, since it creates the maps they read. The remaining fields
 * are plain settings with getters and setters, plus a device id source shared by all instances.
 */
package com.peltevel.android.model;

import android.annotation.SuppressLint;
import android.widget.RelativeLayout;

import com.peltevel.android.OIS;
import com.peltevel.android.utils.OIShelper;
import com.peltevel.android.utils.OIShttp;

import java.util.HashMap;
import java.util.Map;

//**************************************************************
//			CONFIG
//***************************************************************
@SuppressLint("UseSparseArrays")
public class OISconfig {
	
	private int overlayDelay		    = 5; 
	private String overlayPosition      = "bottom";
	private int maxOverlayDuration      = 15;
	private int maxLinearImageDuration  = 15;
	/**
	 * Compared with the duration passed to initMidrolls; any shorter duration gets an empty
	 * midroll schedule.
	 */
	private int minDurationForMidroll   = 100;
	private String linearBackgroundColor = "#ff000000";
	private boolean linearAutostart     = true;
	private boolean showLoadingView		= false;
	
	// countdown
	private boolean countdownEnabled    = false;
	private String countdownBarColor	= "#77000000";
	private String countdownBarPosition = "top";
	private boolean countdownProgressEnabled = false;
	private String countdownProgressColor = "#11000000"; 
	private String countdownText			= "[remaining] seconds remaining, [percent] percent played.";
	private String countdownTextAlign		= "center";
	private int countdownTextSize		= 14;
	private String countdownTextColor	= "#ffffffff";
	
	// sponsor
	private boolean sponsorEnabled      = false;
	private String	sponsorBarColor		= "#77000000";
	private String	sponsorBarPosition	= "bottom";
	private String	sponsorBarAlign		= "right"; 
	private String	sponsorText			= "ads by Example Ads";
	private int sponsorTextSize			= 12;
	private String sponsorTextColor		= "#ffffffff";
	
	// clicks
	private RelativeLayout clickThruView = null;
	private boolean clickThruAlertEnabled = true;
	private String clickThruAlertTitle = "Advertisement";
	private String clickThruAlertMessage = "Open website?";
	private String clickThruAlertCancelButtonTitle = "No";
	private String clickThruAlertOpenButtonTitle = "Open";
	private boolean openClickThruExternal = false;

	// close button timing
	private int linearCloseButtonDelay = -1;
	private int nonLinearCloseButtonDelay = 0;
	
	// ad slots;
	private HashMap<String, Integer> maxAdSlots;
	
	// ad call URLs
	private String[] preroll;
	/**
	 * Slot lists start as empty arrays, not null, so mergeArrays and callers always get an array.
	 */
	private String[] postroll;
	private String[] overlay;
	/**
	 * Keyed by percent of the video duration; converted to seconds in initMidrolls.
	 */
	private HashMap<Integer, String[]> midrollRelative;
	/**
	 * Keyed by interval length in seconds; each entry repeats every interval up to the duration.
	 */
	private HashMap<Integer, String[]> midrollInterval;
	/**
	 * Keyed by second from the start, as converted by OIShelper.HHMMSStoSec.
	 */
	private HashMap<Integer, String[]> midrollAbsolute;
	
	/**
	 * Final second-to-URLs schedule built by initMidrolls; null until that runs.
	 */
	private HashMap<Integer, String[]> midroll;
	/**
	 * Pending flags per scheduled second; an entry is removed once getMidrollAt fetches it.
	 */
	private HashMap<Integer, Boolean> midrollAt; 
	
	private boolean midrollInit		    = false; // is the video duration already loaded?


	/**
	 * Fills every URL list and the slot limits so no field used by the add methods is null.
	 */
	public OISconfig() {
		this.clearAdCalls();
		this.resetMaxAdSlots();
	}
	
	public void resetMaxAdSlots () {
		this.maxAdSlots = new HashMap<String, Integer>();
		// Every slot limit starts at 0 until a setMaxXxxAds call changes it.
		this.maxAdSlots.put("preroll",  0);
		this.maxAdSlots.put("midroll",  0);
		this.maxAdSlots.put("postroll", 0);
	}
	
	public void clearAdCalls () {	
		this.clearPrerolls();
		this.clearMidrolls();
		this.clearPostrolls();
		this.clearOverlay();
	}
	
	public void clearPrerolls () {
		this.preroll  = new String[0];
	}
	
	public void clearMidrolls () {
		this.midrollAbsolute = new HashMap<Integer, String[]>();
		this.midrollRelative = new HashMap<Integer, String[]>();
		this.midrollInterval = new HashMap<Integer, String[]>();
	}
	
	/**
	 * Only removes absolute-time midrolls; relative and interval entries, and any schedule already
	 * built, are unaffected.
	 */
	public void clearMidrollsAt (int second) {
		if (this.midrollAbsolute.containsKey(second)) {
			this.midrollAbsolute.remove(second);
		}
	}
	
	public void clearPostrolls () {
		this.postroll = new String[0];
	}
	
	public void clearOverlay () {
		this.overlay  = new String[0];
	}

	public void addPreroll (String[] prerollURLs) {
		// Appends to the existing prerolls rather than replacing them.
		this.preroll = OIShelper.mergeArrays(this.preroll, prerollURLs);
	}
	
	public void addPreroll (String prerollURL, int repeat) {
		// Only 1 to 99 repeats are accepted; other counts return silently and add nothing.
		if (repeat <= 0 || repeat >= 100) return;
		String[] countedURLs = new String[repeat];
		for (int i=0; i<repeat; i++) {
			// Each copy receives its own index, e.g. repeat 3 yields copies for 0, 1 and 2.
			countedURLs[i] = OIShttp.setCounterPlaceholder (prerollURL, i);
		}		
		this.preroll  = OIShelper.mergeArrays(this.preroll, countedURLs);
	}

	public void addMidrollAt (String[] midrollURLs, int percent) {
		// A percent that already has calls gets the new ones merged in, so repeated adds
		// accumulate.
		if (this.midrollRelative.containsKey(percent)) {
	   		String[] old = this.midrollRelative.get(percent);
	   		this.midrollRelative.put(percent, OIShelper.mergeArrays (old, midrollURLs));
		} else {
			// Stores the caller's array itself for a new key.
			this.midrollRelative.put(percent, midrollURLs);
		}		
	}
	
	public void addMidrollInterval (String[] midrollURLs, int interval) {
		if (this.midrollInterval.containsKey(interval)) {
	   		String[] old = this.midrollInterval.get(interval);
	   		this.midrollInterval.put(interval, OIShelper.mergeArrays (old, midrollURLs));
		} else {
			this.midrollInterval.put(interval, midrollURLs);
		}		
	}

	public void addMidrollAt (String midrollURL, int percent, int repeat) {
		if (repeat <= 0 || repeat >= 100) return;
		String[] countedURLs = new String[repeat];
		for (int i=0; i<repeat; i++) {
			countedURLs[i] = OIShttp.setCounterPlaceholder (midrollURL, i);
		}	
		if (this.midrollRelative.containsKey(percent)) {
	   		String[] old = this.midrollRelative.get(percent);
	   		this.midrollRelative.put(percent, OIShelper.mergeArrays (old, countedURLs));
		} else {
			this.midrollRelative.put(percent, countedURLs);
		}	
	}
 
	public void addMidrollAt (String[] midrollURLs, String time) {
		// The time string is converted to seconds first, so different spellings of the same moment
		// share one key.
		int seconds = OIShelper.HHMMSStoSec(time);
		if (this.midrollAbsolute.containsKey(seconds)) {
	   		String[] old = this.midrollAbsolute.get(seconds);
	   		this.midrollAbsolute.put(seconds, OIShelper.mergeArrays (old, midrollURLs));
		} else {
			this.midrollAbsolute.put(seconds, midrollURLs);
		}		
	}

	public void addMidrollAt (String midrollURL, String time, int repeat) {
		if (repeat <= 0 || repeat >= 100) return;
		String[] countedURLs = new String[repeat];
		for (int i=0; i<repeat; i++) {
			countedURLs[i] = OIShttp.setCounterPlaceholder (midrollURL, i);
		}	
		int seconds = OIShelper.HHMMSStoSec(time);
		if (this.midrollAbsolute.containsKey(seconds)) {
	   		String[] old = this.midrollAbsolute.get(seconds);
	   		this.midrollAbsolute.put(seconds, OIShelper.mergeArrays (old, countedURLs));
		} else {
			this.midrollAbsolute.put(seconds, countedURLs);
		}	
	}
	
	public void addPostroll (String[] postrollURLs) {
		this.postroll = OIShelper.mergeArrays(this.postroll, postrollURLs);
	}

	public void addPostroll (String postrollURL, int repeat) {
		if (repeat <= 0 || repeat >= 100) return;
		String[] countedURLs = new String[repeat];
		for (int i=0; i<repeat; i++) {
			countedURLs[i] = OIShttp.setCounterPlaceholder (postrollURL, i);
		}	
		this.postroll  = OIShelper.mergeArrays(this.postroll, countedURLs);
	}
	
	public void setOverlay (String[] overlayURLs) {
		// Replaces the overlay list outright, unlike the add methods, which merge.
		this.overlay = overlayURLs;
	}

	// rebuild midroll times after 'duration' is loaded
	public void initMidrolls (int duration) {

        // Pending flags are created only on the first build; later calls keep the existing map.
        if (!this.midrollInit) this.midrollAt = new HashMap<Integer, Boolean>();
        
		// Once initialized, or when the video is too short, the schedule is just emptied; a
		// rebuild needs setMidrollInit(false) first.
		if (midrollInit || duration < this.getMinDurationForMidroll()) {
			this.midroll  = new HashMap<Integer, String[]>();		
		} else {
			
			// reset midorlls
			this.midroll  = new HashMap<Integer, String[]>(this.getMidrollAbsolute());
			
			// adding relative midrolls 
			for (Map.Entry<Integer, String[]> entryRelative : this.getMidrollRelative().entrySet()) {
			    int percent = entryRelative.getKey();
			    String[] adcalls = entryRelative.getValue();
			    // Percent becomes a rounded second, e.g. duration 200 and 25 percent give
			    // round(200 / 100.0 * 25) = 50.
			    int time = (int) Math.round(duration / 100.0 * percent);
				// A relative midroll landing on an absolute second has its calls merged into that
				// second.
				if (this.midroll.containsKey(time)) {
			   		String[] old = this.midroll.get(time);
			   		this.midroll.put(time, OIShelper.mergeArrays (old, adcalls));
				} else {
					this.midroll.put(time, adcalls);
				}
			}
			
			// adding interval midrolls 
			for (Map.Entry<Integer, String[]> entryIntval : this.getMidrollInterval().entrySet()) {
				int interval = entryIntval.getKey();
				String[] adcalls = entryIntval.getValue();				
				// Fires at each multiple below the duration, e.g. interval 60 and duration 180
				// give 60 and 120 but not 180.
				for (int time=interval; time < duration; time+=interval) {
					if (this.midroll.containsKey(time)) {
				   		String[] old = this.midroll.get(time);
				   		this.midroll.put(time, OIShelper.mergeArrays (old, adcalls));
					} else {
						this.midroll.put(time, adcalls);
					}					
				}
			}
					
			// mark every midroll second as pending
			for (int key : this.midroll.keySet())
				this.midrollAt.put(key, true);
			
		}
		// Set even when the schedule came out empty, so the next call takes the emptying branch.
		this.midrollInit = true;
	}
	
	// check if we have a midroll prepared for current second
	public boolean isMidrollAt (int second) {
		// Seconds without an entry, or already fetched, report false.
		return this.midrollAt.containsKey(second)?this.midrollAt.get(second):false;		
	}
	
	//*****************************************************************
	//		GETTER / SETTER
	//*****************************************************************
	public String[] getPreroll() {
		// Returns the internal array, so writing to it changes the configuration.
		return preroll;
	}

	public String[] getPostroll() {
		return postroll;		
	}

	public String[] getOverlay() {
		return overlay;
	}

	public HashMap<Integer, String[]> getMidrollAbsolute() {
		return midrollAbsolute;
	}

	public HashMap<Integer, String[]> getMidrollRelative() {
		return midrollRelative;
	}

	public HashMap<Integer, String[]> getMidrollInterval() {
		return midrollInterval;
	}
	
	public String[] getMidrollAt (int second) {
		// Clearing the flag first makes isMidrollAt false for this second afterwards, so one
		// midroll is not triggered twice; the schedule keeps the URLs, and unscheduled seconds
		// return null.
		this.midrollAt.remove(second);
		return this.midroll.get(second);
	}

	public int getOverlayDelay() {
		return overlayDelay;
	}

	public void setOverlayDelay(int overlayDelay) {
		this.overlayDelay = overlayDelay;
	}

	public String getOverlayPosition() {
		return overlayPosition;
	}

	public void setOverlayPosition(String overlayPosition) {
		this.overlayPosition = overlayPosition;
	}
	
	public int getMinDurationForMidroll() {
		return minDurationForMidroll;
	}

	public void setMinDurationForMidroll(int minDurationForMidroll) {
		this.minDurationForMidroll = minDurationForMidroll;
	}

	public int getMaxOverlayDuration() {
		return maxOverlayDuration;
	}

	public void setMaxOverlayDuration(int maxOverlayDuration) {
		this.maxOverlayDuration = maxOverlayDuration;
	}

	public int getMaxLinearImageDuration() {
		return maxLinearImageDuration;
	}

	public void setMaxLinearImageDuration(int maxLinearImageDuration) {
		this.maxLinearImageDuration = maxLinearImageDuration;
	}

	public boolean isMidrollInit() {
		return midrollInit;
	}

	public void setMidrollInit(boolean midrollInit) {
		this.midrollInit = midrollInit;
	}

	public String getLinearBackgroundColor() {
		return linearBackgroundColor;
	}

	public void setLinearBackgroundColor(String backgroundColor) {
		this.linearBackgroundColor = backgroundColor;
	}

	public boolean isCountdownEnabled() {
		return countdownEnabled;
	}

	public void setCountdownEnabled(boolean countdownEnabled) {
		this.countdownEnabled = countdownEnabled;
	}

	public String getCountdownBarColor() {
		return countdownBarColor;
	}

	public void setCountdownBarColor(String countdownBarColor) {
		this.countdownBarColor = countdownBarColor;
	}

	public String getCountdownBarPosition() {
		return countdownBarPosition;
	}

	public void setCountdownBarPosition(String countdownBarPosition) {
		this.countdownBarPosition = countdownBarPosition;
	}

	public boolean isCountdownProgressEnabled() {
		return countdownProgressEnabled;
	}

	public void setCountdownProgressEnabled(boolean countdownProgressEnabled) {
		this.countdownProgressEnabled = countdownProgressEnabled;
	}

	public String getCountdownProgressColor() {
		return countdownProgressColor;
	}

	public void setCountdownProgressColor(String countdownProgressColor) {
		this.countdownProgressColor = countdownProgressColor;
	}

	public String getCountdownText() {
		return countdownText;
	}

	public void setCountdownText(String countdownText) {
		this.countdownText = countdownText;
	}

	public String getCountdownTextAlign() {
		return countdownTextAlign;
	}

	public void setCountdownTextAlign(String countdownTextAlign) {
		this.countdownTextAlign = countdownTextAlign;
	}

	public int getCountdownTextSize() {
		return countdownTextSize;
	}

	public void setCountdownTextSize(int countdownTextSize) {
		this.countdownTextSize = countdownTextSize;
	}

	public String getCountdownTextColor() {
		return countdownTextColor;
	}

	public void setCountdownTextColor(String countdownTextColor) {
		this.countdownTextColor = countdownTextColor;
	}

	public boolean isSponsorEnabled() {
		return sponsorEnabled;
	}

	public void setSponsorEnabled(boolean sponsorEnabled) {
		this.sponsorEnabled = sponsorEnabled;
	}

	public String getSponsorBarColor() {
		return sponsorBarColor;
	}

	public void setSponsorBarColor(String sponsorBarColor) {
		this.sponsorBarColor = sponsorBarColor;
	}

	public String getSponsorBarPosition() {
		return sponsorBarPosition;
	}

	public void setSponsorBarPosition(String sponsorBarPosition) {
		this.sponsorBarPosition = sponsorBarPosition;
	}

	public String getSponsorBarAlign() {
		return sponsorBarAlign;
	}

	public void setSponsorBarAlign(String sponsorBarAlign) {
		this.sponsorBarAlign = sponsorBarAlign;
	}

	public String getSponsorText() {
		return sponsorText;
	}

	public void setSponsorText(String sponsorText) {
		this.sponsorText = sponsorText;
	}

	public int getSponsorTextSize() {
		return sponsorTextSize;
	}

	public void setSponsorTextSize(int sponsorTextSize) {
		this.sponsorTextSize = sponsorTextSize;
	}

	public String getSponsorTextColor() {
		return sponsorTextColor;
	}

	public void setSponsorTextColor(String sponsorTextColor) {
		this.sponsorTextColor = sponsorTextColor;
	}
	
	public int getMaxAdSlotsFor (String adSlot) {
		// Unknown slot names report 0, the same as the default limit.
		return this.maxAdSlots.containsKey(adSlot)?this.maxAdSlots.get(adSlot):0;
	}

	public void setMaxPrerollAds(int maxPrerollAds) {
		// Keys used here must match those in resetMaxAdSlots for getMaxAdSlotsFor to find them.
		this.maxAdSlots.put("preroll",  maxPrerollAds);
	}

	public void setMaxMidrollAds(int maxMidrollAds) {
		maxAdSlots.put("midroll",  maxMidrollAds);
	}

	public void setMaxPostrollAds(int maxPostrollAds) {
		maxAdSlots.put("postroll", maxPostrollAds);
	}
	
	// static
	private static OIS.OISdeviceIdSource deviceIdSource = OIS.OISdeviceIdSource.EMEI;

	/**
	 * Static, so the choice applies to every OISconfig instance.
	 */
	public static OIS.OISdeviceIdSource getDeviceIdSource() {
		return deviceIdSource;
	}

	public static void setDeviceIdSource(OIS.OISdeviceIdSource paramDeviceIdSource) {
		deviceIdSource = paramDeviceIdSource;
	}

	public int getLinearCloseButtonDelay() {
		return linearCloseButtonDelay;
	}

	public void setLinearCloseButtonDelay(int linearCloseButtonDelay) {
		this.linearCloseButtonDelay = linearCloseButtonDelay;
	}

	public int getNonLinearCloseButtonDelay() {
		return nonLinearCloseButtonDelay;
	}

	public void setNonLinearCloseButtonDelay(int nonLinearCloseButtonDelay) {
		this.nonLinearCloseButtonDelay = nonLinearCloseButtonDelay;
	}

	public boolean isLinearAutostart() {
		return linearAutostart;
	}

	public void setLinearAutostart(boolean linearAutostart) {
		this.linearAutostart = linearAutostart;
	}

	public boolean isOpenClickThruExternal() {
		return this.openClickThruExternal;
	}

	public void setOpenClickThruExternal(boolean openClickThruEnabled) {
		this.openClickThruExternal = openClickThruEnabled;
	}

	public RelativeLayout getClickThruView() {
		return clickThruView;
	}

	/**
	 * Keeps the caller's view reference; no copy is made.
	 */
	public void setClickThruView(RelativeLayout clickThruView) {
		this.clickThruView = clickThruView;
	}

	public boolean isClickThruAlertEnabled() {
		return clickThruAlertEnabled;
	}

	public void setClickThruAlertEnabled(boolean clickThruAlertEnabled) {
		this.clickThruAlertEnabled = clickThruAlertEnabled;
	}

	public String getClickThruAlertTitle() {
		return clickThruAlertTitle;
	}

	public void setClickThruAlertTitle(String clickThruAlertTitle) {
		this.clickThruAlertTitle = clickThruAlertTitle;
	}

	public String getClickThruAlertMessage() {
		return clickThruAlertMessage;
	}

	public void setClickThruAlertMessage(String clickThruAlertMessage) {
		this.clickThruAlertMessage = clickThruAlertMessage;
	}

	public String getClickThruAlertCancelButtonTitle() {
		return clickThruAlertCancelButtonTitle;
	}

	public void setClickThruAlertCancelButtonTitle(
			String clickThruAlertCancelButtonTitle) {
		this.clickThruAlertCancelButtonTitle = clickThruAlertCancelButtonTitle;
	}

	public String getClickThruAlertOpenButtonTitle() {
		return clickThruAlertOpenButtonTitle;
	}

	public void setClickThruAlertOpenButtonTitle(
			String clickThruAlertOpenButtonTitle) {
		this.clickThruAlertOpenButtonTitle = clickThruAlertOpenButtonTitle;
	}

	public boolean isShowLoadingView () {
		return showLoadingView;
	}

	public void setShowLoadingView (boolean showLoadingView) {
		this.showLoadingView = showLoadingView;
	}
	
}
