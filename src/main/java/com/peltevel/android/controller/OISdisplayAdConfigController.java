package com.peltevel.android.controller;

import android.widget.RelativeLayout;

import com.peltevel.android.OIS;
import com.peltevel.android.model.OISconfig;
import com.peltevel.android.model.OISenv;
import com.peltevel.android.utils.OISlog;

/**
 * 
 * @classname OISdisplayAdConfigController
 * 
 */
public class OISdisplayAdConfigController {
    // -------------------------------------------------------------------------------------------
    // Class Vars
    // -------------------------------------------------------------------------------------------

    private OISconfig config;

    // -------------------------------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------------------------------

    public OISdisplayAdConfigController(OISconfig config) {
        // Every setter writes into this shared config object, so changes are seen by the other
        // controllers built on the same model.
        this.config = config;
    }

    // -------------------------------------------------------------------------------------------
    // Public Methods
    // -------------------------------------------------------------------------------------------

    /**
     * clear the display ad adcall
     */
    public void clearDisplayAds() {
        // Removes every queued ad call from the shared config, including those added through
        // addDisplayAd.
        config.clearAdCalls();
    }

    /**
     * add the display ad adcall
     * 
     * @param displayAdURL
     */
    public void addDisplayAd(String displayAdURL) {
        OISlog.i("OISconfig.addPreroll (" + displayAdURL + ")");
        // The single URL is wrapped in a one-element array so both overloads share the same
        // preroll path in the config.
        config.addPreroll(new String[] {displayAdURL});
    }

    /**
     * add the display ad adcall
     * 
     * @param displayAdURLs
     */
    public void addDisplayAd(String[] displayAdURLs) {
        // Logging the array prints its type and identity hash, not the URLs; a null array throws
        // here before anything is added.
        OISlog.i("OISconfig.addPreroll (" + displayAdURLs.toString() + ")");
        config.addPreroll(displayAdURLs);
    }

    /**
     * enable or disable the sponsor bar
     * 
     * @param sponsorEnabled
     */
    public void setSponsorEnabled(boolean sponsorEnabled) {
        OISlog.i("OISconfig.setSponsorEnabled (" + String.valueOf(sponsorEnabled) + ")");
        config.setSponsorEnabled(sponsorEnabled);
    }

    /**
     * set the Sponsor bar color
     * 
     * @param sponsorBarColor
     */
    public void setSponsorBarColor(String sponsorBarColor) {
        OISlog.i("OISconfig.setSponsorBarColor (" + sponsorBarColor + ")");
        config.setSponsorBarColor(sponsorBarColor);
    }

    /**
     * set the Sponsor bar position
     * 
     * @param sponsorBarPosition
     */
    public void setSponsorBarPosition(String sponsorBarPosition) {
        OISlog.i("OISconfig.setSponsorBarPosition (" + sponsorBarPosition + ")");
        config.setSponsorBarPosition(sponsorBarPosition);
    }

    /**
     * set the Sponsor bar alignment
     * 
     * @param sponsorBarAlign
     */
    public void setSponsorBarAlign(String sponsorBarAlign) {
        OISlog.i("OISconfig.setSponsorBarAlign (" + sponsorBarAlign + ")");
        config.setSponsorBarAlign(sponsorBarAlign);
    }

    /**
     * set the Sponsor bar text
     * 
     * @param sponsorText
     */
    public void setSponsorText(String sponsorText) {
        OISlog.i("OISconfig.setSponsorText (" + sponsorText + ")");
        config.setSponsorText(sponsorText);
    }

    /**
     * set the Sponsor bar's text size
     * 
     * @param sponsorTextSize
     */
    public void setSponsorTextSize(int sponsorTextSize) {
        OISlog.i("OISconfig.setSponsorTextSize (" + sponsorTextSize + ")");
        config.setSponsorTextSize(sponsorTextSize);
    }

    /**
     * set the Sponsor bar's text color
     * 
     * @param sponsorTextColor
     */
    public void setSponsorTextColor(String sponsorTextColor) {
        OISlog.i("OISconfig.setSponsorTextColor (" + sponsorTextColor + ")");
        config.setSponsorTextColor(sponsorTextColor);
    }

    /**
     * set the device id source
     * 
     * @param deviceIdSource
     */
    public void setDeviceIdSource(OIS.OISdeviceIdSource deviceIdSource) {
        // A null source throws on toString before the config is touched.
        OISlog.i("OISconfig.deviceIdSource (" + deviceIdSource.toString() + ")");
        // The device id source is set statically on OISconfig, so it applies to every config
        // instance, not only the one this controller holds.
        OISconfig.setDeviceIdSource(deviceIdSource);
    }

    /**
     * if device id source is custom, use this method to set the custom device
     * id
     * 
     * @param customDeviceId
     */
    public void setCustomDeviceId(String customDeviceId) {
        OISlog.i("OISconfig.setCustomDeviceId (" + customDeviceId + ")");
        // The id is stored on OISenv before the source is switched, so the CUSTOM source never
        // points at an unset id.
        OISenv.setCustomDeviceId(customDeviceId);
        // A null id throws here after it has already been stored; an empty id is stored but leaves
        // the current source unchanged.
        if (customDeviceId.length() > 0) {
            // Any non-empty id forces the CUSTOM source, overriding an earlier setDeviceIdSource
            // call.
            OISconfig.setDeviceIdSource(OIS.OISdeviceIdSource.CUSTOM);
        }

    }
    
    /**
     * set OIS to open click thru URL's in external browser
     * 
     * @param openClickThruExternal
     *            true to open click thru URL's in external browser, false to
     *            open in app
     */
    public void setOpenClickThruExternal(boolean openClickThruExternal) {
        // Unlike the sponsor setters, the click-thru setters pass values through without logging.
        config.setOpenClickThruExternal(openClickThruExternal);
    }

    /**
     * set the click thru view
     * 
     * @param clickThruView
     */
    public void setClickThruView(RelativeLayout clickThruView) {
        config.setClickThruView(clickThruView);
    }

    /**
     * Enables a alert notification which appears before user proceeds on click
     * thru.
     * 
     * @param clickThruAlertEnabled
     */
    public void setclickThruAlertEnabled(boolean clickThruAlertEnabled) {
        config.setClickThruAlertEnabled(clickThruAlertEnabled);
    }

    /**
     * Sets the text for clickThru Alert title
     * 
     * @param clickThruAlertTitle
     */
    public void setClickThruAlertTitle(String clickThruAlertTitle) {
        config.setClickThruAlertTitle(clickThruAlertTitle);
    }

    /**
     * Sets the text for clickThru Alert message
     * 
     * @param clickThruAlertMessage
     */
    public void setClickThruAlertMessage(String clickThruAlertMessage) {
        config.setClickThruAlertMessage(clickThruAlertMessage);
    }

    /**
     * Sets text for the cancel button in clickThru Alert
     * 
     * @param clickThruAlertCancelButtonTitle
     */
    public void setClickThruAlertCancelButtonTitle(String clickThruAlertCancelButtonTitle) {
        config.setClickThruAlertCancelButtonTitle(clickThruAlertCancelButtonTitle);
    }

    /**
     * Sets text for the open button in clickThru Alert
     * 
     * @param clickThruAlertOpenButtonTitle
     */
    public void setClickThruAlertOpenButtonTitle(String clickThruAlertOpenButtonTitle) {
        config.setClickThruAlertOpenButtonTitle(clickThruAlertOpenButtonTitle);
    }

}
