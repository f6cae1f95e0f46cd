package com.peltevel.android.controller;

import android.widget.RelativeLayout;

import com.peltevel.android.OIS;
import com.peltevel.android.model.OISconfig;
import com.peltevel.android.model.OISenv;
import com.peltevel.android.utils.OISlog;

/**
 * 
 * Controller class to update and access the OISconfig object.
 * 
 */
public class OISInstreamConfigController {

	/**
	 * All calls delegate to this one config; the controller holds no copy, so changes show at once
	 * to anything sharing it.
	 */
	private OISconfig config;

	public OISInstreamConfigController(OISconfig config) {
		this.config = config;
	}

	/**
	 * Cleared the internal preroll, postroll and overlay adCalls*
	 */
	public void clearAdCalls() {
		OISlog.i("OISconfig.clearAdCalls");
		this.config.clearAdCalls();
	}

	/**
	 * Cleared the internal preroll adCalls
	 */
	public void clearPrerolls() {
		OISlog.i("OISconfig.clearPrerolls");
		this.config.clearPrerolls();
	}

	/**
	 * Cleared the internal midroll adCalls
	 */
	public void clearMidrolls() {
		OISlog.i("OISconfig.clearMidrolls");
		this.config.clearMidrolls();
	}

	/**
	 * Cleared the internal midroll adCalls at a certain position of the media
	 * file.
	 * 
	 * @param second
	 */
	public void clearMidrollsAt(int second) {
		OISlog.i("OISconfig.clearMidrollsAt" + " (" + String.valueOf(second)
				+ ")");
		this.config.clearMidrollsAt(second);
	}

	/**
	 * Cleared the internal postroll adCalls
	 */
	public void clearPostrolls() {
		OISlog.i("OISconfig.clearPostrolls");
		this.config.clearPostrolls();
	}

	/**
	 * Cleared the internal overlay adCalls
	 */
	public void clearOverlay() {
		OISlog.i("OISconfig.clearOverlay");
		this.config.clearOverlay();
	}

	/**
	 * Adds a preroll adCall.
	 * 
	 * @param url
	 */
	public void addPreroll(String url) {
		OISlog.i("OISconfig.addPreroll" + " (" + url + ")");
		// A single url is wrapped in a one-element array so that it goes through the same config
		// call as the array overload.
		String[] adcalls = { url };
		this.config.addPreroll(adcalls);
	}

	/**
	 * Adds a collection of preroll adCalls.
	 * 
	 * @param urls
	 */
	public void addPreroll(String[] urls) {
		// Array toString logs the type and identity hash, not the urls; a null array throws here
		// before reaching the config.
		OISlog.i("OISconfig.addPreroll" + " (" + urls.toString() + ")");
		this.config.addPreroll(urls);
	}

	/**
	 * Adds a preroll adCall with a specified number of repetitions.
	 * 
	 * @param url
	 * @param count
	 */
	public void addPreroll(String url, int count) {
		OISlog.i("OISconfig.addPreroll" + " (" + url + ", "
				+ String.valueOf(count) + ")");
		// The count form passes the bare url, not an array, to a separate config overload.
		this.config.addPreroll(url, count);
	}

	/**
	 * Adds a midroll adCall which is returned at `50%` of the media file.
	 * 
	 * @param url
	 */
	public void addMidroll(String url) {
		OISlog.i("OISconfig.addMidroll" + " (" + url + ")");
		String[] adcalls = { url };
		// Without an explicit position a midroll is placed at 50 percent of the media.
		this.config.addMidrollAt(adcalls, 50);
	}

	/**
	 * Adds a midroll adCall which is returned at `50%` of the media file. *
	 * 
	 * @param urls
	 */
	public void addMidroll(String[] urls) {
		OISlog.i("OISconfig.addMidroll" + " (" + urls.toString() + ")");
		this.config.addMidrollAt(urls, 50);
	}

	/**
	 * Adds a midroll adCall which is returned at `50%` of the media file and
	 * with a specified number of repetitions.
	 * 
	 * @param url
	 * @param count
	 */
	public void addMidroll(String url, int count) {
		OISlog.i("OISconfig.addMidroll" + " (" + url + ", "
				+ String.valueOf(count) + ")");
		// Same fixed 50 percent position, with a repeat count.
		this.config.addMidrollAt(url, 50, count);
	}

	/**
	 * Adds a midroll adCall which is returned at a certain percentage of the
	 * media-file.
	 * 
	 * @param url
	 * @param percent
	 */
	public void addMidrollAt(String url, int percent) {
		OISlog.i("OISconfig.addMidrollAt" + " (" + url + ", "
				+ String.valueOf(percent) + ")");
		String[] adcalls = { url };
		// Here the int is a percentage of the media, unlike addMidrollInterval whose int is an
		// interval, and clearMidrollsAt whose int is named second.
		this.config.addMidrollAt(adcalls, percent);
	}

	/**
	 * Adds a midroll adCall which is returned at a certain percentage of the
	 * media-file. *
	 * 
	 * @param urls
	 * @param percent
	 */
	public void addMidrollAt(String[] urls, int percent) {
		OISlog.i("OISconfig.addMidrollAt" + " (" + urls.toString() + ", "
				+ String.valueOf(percent) + ")");
		this.config.addMidrollAt(urls, percent);
	}

	/**
	 * Adds a midroll adCall with a number of repetition which is returned at a
	 * certain percentage of the media-file.
	 * 
	 * @param url
	 * @param percent
	 * @param count
	 */
	public void addMidrollAt(String url, int percent, int count) {
		OISlog.i("OISconfig.addMidrollAt" + " (" + url + ", "
				+ String.valueOf(percent) + ", " + String.valueOf(count) + ")");
		this.config.addMidrollAt(url, percent, count);
	}

	/**
	 * Adds a midroll adCall which is returned at specific time within the media
	 * file.
	 * 
	 * @param url
	 * @param seconds
	 */
	public void addMidrollAt(String url, String seconds) {
		OISlog.i("OISconfig.addMidrollAt" + " (" + url + ", " + seconds + ")");
		String[] adcalls = { url };
		// The position is passed as a String in seconds, which tells these overloads apart from
		// the int percent ones.
		this.config.addMidrollAt(adcalls, seconds);
	}

	/**
	 * Adds a midroll adCall which is returned at specific time within the media
	 * file.
	 * 
	 * @param urls
	 * @param seconds
	 */
	public void addMidrollAt(String[] urls, String seconds) {
		OISlog.i("OISconfig.addMidrollAt" + " (" + urls.toString() + ", "
				+ seconds + ")");
		this.config.addMidrollAt(urls, seconds);
	}

	/**
	 * Adds a midroll adCall with a specified number of repetitions which is
	 * returned at specific time within the media file.
	 * 
	 * @param url
	 * @param seconds
	 * @param count
	 */
	public void addMidrollAt(String url, String seconds, int count) {
		OISlog.i("OISconfig.addMidrollAt" + " (" + url + ", " + seconds + ", "
				+ String.valueOf(count) + ")");
		this.config.addMidrollAt(url, seconds, count);
	}

	/**
	 * Adds a midroll adCall which is returned at a specified time-interval.
	 * 
	 * @param url
	 * @param interval
	 */
	public void addMidrollInterval(String url, int interval) {
		OISlog.i("OISconfig.addMidrollInterval" + " (" + url + ", "
				+ String.valueOf(interval) + ")");
		String[] adcalls = { url };
		// The int here is an interval, not a position; the config decides how often the midroll
		// repeats.
		this.config.addMidrollInterval(adcalls, interval);
	}

	/**
	 * Adds a midroll adCall which is returned at a specified time-interval.
	 * 
	 * @param urls
	 * @param interval
	 */
	public void addMidrollInterval(String[] urls, int interval) {
		OISlog.i("OISconfig.addMidrollInterval" + " (" + urls.toString() + ", "
				+ String.valueOf(interval) + ")");
		this.config.addMidrollInterval(urls, interval);
	}

	/**
	 * Adds a postroll adCall which is returned when the content-video is
	 * finished.
	 * 
	 * @param url
	 */
	public void addPostroll(String url) {
		OISlog.i("OISconfig.addPostroll" + " (" + url + ")");
		String[] adcalls = { url };
		this.config.addPostroll(adcalls);
	}

	/**
	 * Adds a postroll adCall which is returned when the content-video is
	 * finished.
	 * 
	 * @param urls
	 */
	public void addPostroll(String[] urls) {
		OISlog.i("OISconfig.addPostroll" + " (" + urls.toString() + ")");
		this.config.addPostroll(urls);
	}

	/**
	 * Adds a postroll adCall which is returned when the content-video is
	 * finished.
	 * 
	 * @param url
	 * @param count
	 */
	public void addPostroll(String url, int count) {
		OISlog.i("OISconfig.addPostroll" + " (" + url + ", "
				+ String.valueOf(count) + ")");
		this.config.addPostroll(url, count);
	}

	/**
	 * Sets the overlay adCall.
	 * 
	 * @param url
	 */
	public void setOverlay(String url) {
		OISlog.i("OISconfig.setOverlay" + " (" + url + ")");
		String[] adcalls = { url };
		// The overlay is set, not appended, from a one-element array.
		this.config.setOverlay(adcalls);
	}

	/**
	 * Sets the overlay display delay (in seconds) at start of the media-file.
	 * 
	 * @param seconds
	 */
	public void setOverlayDelay(int seconds) {
		OISlog.i("OISconfig.setOverlayDelay" + " (" + String.valueOf(seconds)
				+ ")");
		this.config.setOverlayDelay(seconds);
	}

	/**
	 * Sets the overlay position.
	 * 
	 * @param position
	 */
	public void setOverlayPosition(String position) {
		OISlog.i("OISconfig.setOverlayPosition" + " (" + position + ")");
		this.config.setOverlayPosition(position);
	}

	/**
	 * Sets the minimum media-file duration (in seconds) to display a midroll.
	 * 
	 * @param seconds
	 */
	public void setMinDurationForMidroll(int seconds) {
		OISlog.i("OISconfig.setMinDurationForMidroll" + " ("
				+ String.valueOf(seconds) + ")");
		this.config.setMinDurationForMidroll(seconds);
	}

	/**
	 * Sets the maximum duration (in seconds) of an overlay displayed on top of
	 * the media-file.
	 * 
	 * @param seconds
	 */
	public void setMaxOverlayDuration(int seconds) {
		OISlog.i("OISconfig.setMaxOverlayDuration" + " ("
				+ String.valueOf(seconds) + ")");
		config.setMaxOverlayDuration(seconds);
	}

	/**
	 * Sets the maximum duration (in seconds) for which an linear image ad is
	 * displayed in the instream context.
	 * 
	 * @param seconds
	 */
	public void setMaxLinearImageDuration(int seconds) {
		OISlog.i("OISconfig.setMaxLinearImageDuration" + " ("
				+ String.valueOf(seconds) + ")");
		config.setMaxLinearImageDuration(seconds);
	}

	/**
	 * Sets the background color of the linear ad element.
	 * 
	 * @param color
	 */
	public void setLinearBackgroundColor(String color) {
		OISlog.i("OISconfig.setLinearBackgroundColor" + " (" + color + ")");
		config.setLinearBackgroundColor(color);
	}

	/**
	 * Sets whether the countdown display for linear ads is shown.
	 * 
	 * @param enabled
	 */
	public void setCountdownEnabled(boolean enabled) {
		OISlog.i("OISconfig.setCountdownEnabled" + " ("
				+ String.valueOf(enabled) + ")");
		config.setCountdownEnabled(enabled);
	}

	/**
	 * Sets the background color of the linear ad countdown. Possible value are
	 * all hex colors, e.g. `#000000` ... `#FFFFFF`
	 * 
	 * @param color
	 */
	public void setCountdownBarColor(String color) {
		OISlog.i("OISconfig.setCountdownBarColor" + " (" + color + ")");
		config.setCountdownBarColor(color);
	}

	/**
	 * Sets the position of countdown bar.
	 * 
	 * @param position
	 */
	public void setCountdownBarPosition(String position) {
		OISlog.i("OISconfig.setCountdownBarPosition" + " (" + position + ")");
		config.setCountdownBarPosition(position);
	}

	/**
	 * Sets whether the progress element of the linear ad countdown is shown.
	 * 
	 * @param enabled
	 */
	public void setCountdownProgressEnabled(boolean enabled) {
		OISlog.i("OISconfig.setCountdownProgressEnabled" + " ("
				+ String.valueOf(enabled) + ")");
		config.setCountdownProgressEnabled(enabled);
	}

	/**
	 * Sets the background color of the progress element display for linear ad
	 * countdown. Possible value are all hex colors, e.g. `#000000` ... `#FFFFFF`
	 * 
	 * @param color
	 */
	public void setCountdownProgressColor(String color) {
		OISlog.i("OISconfig.setCountdownProgressColor" + " (" + color + ")");
		config.setCountdownProgressColor(color);
	}

	/**
	 * Sets the countdown text.
	 * 
	 * @param text
	 */
	public void setCountdownText(String text) {
		OISlog.i("OISconfig.setCountdownText" + " (" + text + ")");
		config.setCountdownText(text);
	}

	/**
	 * Sets the text alignment of the countdown text: Possible values: `left`
	 * `center` `right`
	 * 
	 * @param align
	 */
	public void setCountdownTextAlign(String align) {
		OISlog.i("OISconfig.setCountdownTextAlign" + " (" + align + ")");
		config.setCountdownTextAlign(align);
	}

	/**
	 * Sets the font size of the countdown text.
	 * 
	 * @param size
	 */
	public void setCountdownTextSize(int size) {
		// The int is concatenated straight into the message here, unlike the other setters that
		// use String.valueOf; the output is the same.
		OISlog.i("OISconfig.setCountdownTextSize" + " (" + size + ")");
		config.setCountdownTextSize(size);
	}

	/**
	 * Sets the font color of the countdown text. Possible value are all hex
	 * colors, e.g. `#000000` ... `#FFFFFF`
	 * 
	 * @param color
	 */
	public void setCountdownTextColor(String color) {
		OISlog.i("OISconfig.setCountdownTextColor" + " (" + color + ")");
		config.setCountdownTextColor(color);
	}

	/**
	 * Sets whether the sponsor display for linear ads is shown.
	 * 
	 * @param enabled
	 */
	public void setSponsorEnabled(boolean enabled) {
		OISlog.i("OISconfig.setSponsorEnabled" + " (" + String.valueOf(enabled)
				+ ")");
		config.setSponsorEnabled(enabled);
	}

	/**
	 * Sets the background color of the linear ad sponsor. Possible value are
	 * all hex colors, e.g. `#000000` ... `#FFFFFF`
	 * 
	 * @param color
	 */
	public void setSponsorBarColor(String color) {
		OISlog.i("OISconfig.setSponsorBarColor" + " (" + color + ")");
		config.setSponsorBarColor(color);
	}

	/**
	 * Sets the position of sponsor bar.
	 * 
	 * @param position
	 */
	public void setSponsorBarPosition(String position) {
		OISlog.i("OISconfig.setSponsorBarPosition" + " (" + position + ")");
		config.setSponsorBarPosition(position);
	}

	/**
	 * Sets the text alignment of the sponsor text.
	 * 
	 * @param align
	 */
	public void setSponsorBarAlign(String align) {
		OISlog.i("OISconfig.setSponsorBarAlign" + " (" + align + ")");
		config.setSponsorBarAlign(align);
	}

	/**
	 * Sets the sponsor text.
	 * 
	 * @param text
	 */
	public void setSponsorText(String text) {
		OISlog.i("OISconfig.setSponsorText" + " (" + text + ")");
		config.setSponsorText(text);
	}

	/**
	 * Sets the font size of the sponsor text.
	 * 
	 * @param size
	 */
	public void setSponsorTextSize(int size) {
		OISlog.i("OISconfig.setSponsorTextSize" + " (" + size + ")");
		config.setSponsorTextSize(size);
	}

	/**
	 * Sets the font color of the sponsor text.
	 * 
	 * @param color
	 */
	public void setSponsorTextColor(String color) {
		OISlog.i("OISconfig.setSponsorTextColor" + " (" + color + ")");
		config.setSponsorTextColor(color);
	}

	/**
	 * Sets the maximum number preroll ads which are displayed one after the
	 * other.
	 * 
	 * @param count
	 */
	public void setMaxPrerollAds(int count) {
		OISlog.i("OISconfig.setMaxPrerollAds" + " (" + String.valueOf(count)
				+ ")");
		config.setMaxPrerollAds(count);
	}

	/**
	 * Sets the maximum number midroll ads which are displayed one after the
	 * other.
	 * 
	 * @param count
	 */
	public void setMaxMidrollAds(int count) {
		OISlog.i("OISconfig.setMaxMidrollAds" + " (" + String.valueOf(count)
				+ ")");
		config.setMaxMidrollAds(count);
	}

	/**
	 * Sets the maximum number postroll ads which are displayed one after the
	 * other.
	 * 
	 * @param count
	 */
	public void setMaxPostrollAds(int count) {
		OISlog.i("OISconfig.setMaxPostrollAds" + " (" + String.valueOf(count)
				+ ")");
		config.setMaxPostrollAds(count);
	}

	/**
	 * Sets the device id source.
	 * 
	 * @param source
	 */
	public void setDeviceIdSource(OIS.OISdeviceIdSource source) {
		OISlog.i("OISconfig.deviceIdSource" + " (" + source.toString() + ")");
		// The source is static on OISconfig, so it applies to every config, not just this one. A
		// null source throws from toString before it is stored.
		OISconfig.setDeviceIdSource(source);
	}

	/**
	 * Sets a custom device id; a non-empty id also switches the device id
	 * source to CUSTOM.
	 * 
	 * @param id
	 */
	public void setCustomDeviceId(String id) {
		OISlog.i("OISconfig.setCustomDeviceId" + " (" + id + ")");
		// The id is stored before the check; an empty id is still stored but leaves the source
		// unchanged. A null id throws at length() after being stored.
		OISenv.setCustomDeviceId(id);
		if (id.length() > 0) {
			OISconfig.setDeviceIdSource(OIS.OISdeviceIdSource.CUSTOM);
		}
	}

	/**
	 * Sets the internal delay (in seconds) before the linear mode close button
	 * is displayed.
	 * 
	 * @param seconds
	 */
	public void setLinearCloseButtonDelay(int seconds) {
		OISlog.i("OISconfig.setLinearCloseButtonDelay" + " ("
				+ String.valueOf(seconds) + ")");
		// A negative value means the close button is never shown (see OIScloseButtonController).
		config.setLinearCloseButtonDelay(seconds);
	}

	/**
	 * Sets the internal delay (in seconds) before the non-linear mode close
	 * button is displayed.
	 * 
	 * @param seconds
	 */
	public void setNonLinearCloseButtonDelay(int seconds) {

		OISlog.i("OISconfig.setNonLinearCloseButtonDelay" + " ("
				+ String.valueOf(seconds) + ")");
		config.setNonLinearCloseButtonDelay(seconds);

	}

	/**
	 * Sets if the linear mode should start automatically.
	 * 
	 * @param enabled
	 */
	public void setLinearAutostart(boolean enabled) {
		OISlog.i("OISconfig.setLinearAutostart" + " (" + String.valueOf(enabled)
				+ ")");
		config.setLinearAutostart(enabled);
	}

	/**
	 * The click-through setters below pass through without logging.
	 */
	public void setOpenClickThruExternal(boolean openExternal) {
		config.setOpenClickThruExternal(openExternal);
	}

	public void setClickThruView(RelativeLayout relativelayout) {
		config.setClickThruView(relativelayout);
	}

	public void setclickThruAlertEnabled(boolean bool) {
		config.setClickThruAlertEnabled(bool);
	}

	public void setClickThruAlertTitle(String clickThruAlertTitle) {
		config.setClickThruAlertTitle(clickThruAlertTitle);
	}

	public void setClickThruAlertMessage(String clickThruAlertMessage) {
		config.setClickThruAlertMessage(clickThruAlertMessage);
	}

	public void setClickThruAlertCancelButtonTitle(
			String clickThruAlertCancelButtonTitle) {
		config.setClickThruAlertCancelButtonTitle(clickThruAlertCancelButtonTitle);
	}

	public void setClickThruAlertOpenButtonTitle(
			String clickThruAlertOpenButtonTitle) {
		config.setClickThruAlertOpenButtonTitle(clickThruAlertOpenButtonTitle);
	}

	public void setShowLoadingView(boolean bool) {
		config.setShowLoadingView(bool);
	}

}
