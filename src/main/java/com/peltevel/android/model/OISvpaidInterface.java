/*
 * Relays VPAID ad events and state updates to the listener that the shared model holds when each
 * call arrives, with one method per event. Every method reads the listener from the model again on
 * each call, so a listener set or cleared later takes effect at the next event. When no listener
 * is set, each call does nothing. updateAdRemainingTime and updateAdDuration drop their values
 * instead of passing them on.
 */
package com.peltevel.android.model;

public class OISvpaidInterface {
	/**
	 * This is the only state. The listener is looked up through it on every call, never cached
	 * here.
	 */
	private OISmodel model;

	/**
	 * The model must not be null, since every forwarding method dereferences it without a check.
	 */
	public OISvpaidInterface(OISmodel model) {
		this.model = model;
	}

	/**
	 * The pattern here repeats in each method below: check the model's listener for null, then
	 * invoke the same-named callback on it.
	 */
	public void onStartAd() {
		if (this.model.getVpaidInterfaceListener() != null)
			this.model.getVpaidInterfaceListener().onStartAd();
	}

	public void onStopAd() {
		if (this.model.getVpaidInterfaceListener() != null)
			this.model.getVpaidInterfaceListener().onStopAd();
	}

	public void onSkipAd() {
		if (this.model.getVpaidInterfaceListener() != null)
			this.model.getVpaidInterfaceListener().onSkipAd();
	}

	/**
	 * Events arrive in whatever order the caller sends them; nothing here tracks ad state or
	 * rejects an event that comes out of order.
	 */
	public void onAdLoaded() {
		if (this.model.getVpaidInterfaceListener() != null)
			this.model.getVpaidInterfaceListener().onAdLoaded();
	}

	public void onAdLinearChange() {
		if (this.model.getVpaidInterfaceListener() != null)
			this.model.getVpaidInterfaceListener().onAdLinearChange();
	}

	public void onAdSizeChange() {
		if (this.model.getVpaidInterfaceListener() != null)
			this.model.getVpaidInterfaceListener().onAdSizeChange();
	}

	public void onAdExpandedChange() {
		if (this.model.getVpaidInterfaceListener() != null)
			this.model.getVpaidInterfaceListener().onAdExpandedChange();
	}

	public void onAdSkippableStateChange() {
		if (this.model.getVpaidInterfaceListener() != null)
			this.model.getVpaidInterfaceListener().onAdSkippableStateChange();
	}

	public void onAdDurationChange() {
		if (this.model.getVpaidInterfaceListener() != null)
			this.model.getVpaidInterfaceListener().onAdDurationChange();
	}

	public void onAdRemainingTimeChange() {
		if (this.model.getVpaidInterfaceListener() != null)
			this.model.getVpaidInterfaceListener().onAdRemainingTimeChange();
	}

	public void onAdVolumeChange() {
		if (this.model.getVpaidInterfaceListener() != null)
			this.model.getVpaidInterfaceListener().onAdVolumeChange();
	}

	public void onAdImpression() {
		if (this.model.getVpaidInterfaceListener() != null)
			this.model.getVpaidInterfaceListener().onAdImpression();
	}

	/**
	 * The URL, id and playerHandles flag go to the listener unchanged. Any check of the URL or
	 * choice to open it is left to the listener.
	 */
	public void onAdClickThru(String url, String id, boolean playerHandles) {
		if (this.model.getVpaidInterfaceListener() != null)
			this.model.getVpaidInterfaceListener().onAdClickThru(url, id,
					playerHandles);
	}

	/**
	 * The id is passed through as given, including null.
	 */
	public void onAdInteraction(String id) {
		if (this.model.getVpaidInterfaceListener() != null)
			this.model.getVpaidInterfaceListener().onAdInteraction(id);
	}

	public void onAdVideoStart() {
		if (this.model.getVpaidInterfaceListener() != null)
			this.model.getVpaidInterfaceListener().onAdVideoStart();
	}

	public void onAdVideoFirstQuartile() {
		if (this.model.getVpaidInterfaceListener() != null)
			this.model.getVpaidInterfaceListener().onAdVideoFirstQuartile();
	}

	public void onAdVideoMidpoint() {
		if (this.model.getVpaidInterfaceListener() != null)
			this.model.getVpaidInterfaceListener().onAdVideoMidpoint();
	}

	public void onAdVideoThirdQuartile() {
		if (this.model.getVpaidInterfaceListener() != null)
			this.model.getVpaidInterfaceListener().onAdVideoThirdQuartile();
	}

	public void onAdVideoComplete() {
		if (this.model.getVpaidInterfaceListener() != null)
			this.model.getVpaidInterfaceListener().onAdVideoComplete();
	}

	public void onAdUserAcceptInvitation() {
		if (this.model.getVpaidInterfaceListener() != null)
			this.model.getVpaidInterfaceListener().onAdUserAcceptInvitation();
	}

	public void onAdUserMinimize() {
		if (this.model.getVpaidInterfaceListener() != null)
			this.model.getVpaidInterfaceListener().onAdUserMinimize();
	}

	public void onAdUserClose() {
		if (this.model.getVpaidInterfaceListener() != null)
			this.model.getVpaidInterfaceListener().onAdUserClose();
	}

	public void onAdPaused() {
		if (this.model.getVpaidInterfaceListener() != null)
			this.model.getVpaidInterfaceListener().onAdPaused();
	}

	public void onAdPlaying() {
		if (this.model.getVpaidInterfaceListener() != null)
			this.model.getVpaidInterfaceListener().onAdPlaying();
	}

	/**
	 * The message text is forwarded as received; no error is raised or logged here.
	 */
	public void onAdError(String message) {
		if (this.model.getVpaidInterfaceListener() != null)
			this.model.getVpaidInterfaceListener().onAdError(message);
	}

	public void onAdLog(String message) {
		if (this.model.getVpaidInterfaceListener() != null)
			this.model.getVpaidInterfaceListener().onAdLog(message);
	}

	/**
	 * The update* methods pass the new value itself, whereas the matching on*Change events above
	 * carry no data.
	 */
	public void updateAdLinear(boolean isLinear) {
		if (this.model.getVpaidInterfaceListener() != null)
			this.model.getVpaidInterfaceListener().updateAdLinear(isLinear);
	}

	public void updateAdWidth(int width) {
		if (this.model.getVpaidInterfaceListener() != null)
			this.model.getVpaidInterfaceListener().updateAdWidth(width);
	}

	public void updateAdHeight(int height) {
		if (this.model.getVpaidInterfaceListener() != null)
			this.model.getVpaidInterfaceListener().updateAdHeight(height);
	}

	public void updateAdExpanded(boolean isExpanded) {
		if (this.model.getVpaidInterfaceListener() != null)
			this.model.getVpaidInterfaceListener().updateAdExpanded(isExpanded);
	}

	public void updateAdSkippableState(boolean isSkippable) {
		if (this.model.getVpaidInterfaceListener() != null)
			this.model.getVpaidInterfaceListener().updateAdSkippableState(
					isSkippable);
	}

	/**
	 * The time value is accepted and thrown away, so the listener only learns of a change through
	 * onAdRemainingTimeChange.
	 */
	public void updateAdRemainingTime(int time) {
		// not forwarded to the listener
	}

	/**
	 * As with remaining time, the duration is dropped; only onAdDurationChange reaches the
	 * listener.
	 */
	public void updateAdDuration(int duration) {
		// not forwarded to the listener
	}

	/**
	 * This and setContentVidPlay let the ad ask the listener to pause or resume the main content
	 * video.
	 */
	public void setContentVidPause() {
		if (this.model.getVpaidInterfaceListener() != null)
			this.model.getVpaidInterfaceListener().setContentVidPause();
	}

	public void setContentVidPlay() {
		if (this.model.getVpaidInterfaceListener() != null)
			this.model.getVpaidInterfaceListener().setContentVidPlay();
	}
}
