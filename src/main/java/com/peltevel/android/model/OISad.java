/*
 * Wraps one OISvast2 parser and exposes the parsed ad, loaded either from a string or from a URI
 * over HTTP. parseFromUri records the URI's base path, fetches it with OIShttp, and passes
 * accepted responses to parseFromString. parseFromString may mark the ad as mraid and convert it
 * before handing it to the parser. Every getter and tracker call first checks the parser's ad type
 * and returns a neutral default ("", 0, false, null or an empty list) when that type does not
 * support the value. Listeners live on the parser, so set them before starting a parse.
 */
package com.peltevel.android.model;

import com.peltevel.android.OIS;
import com.peltevel.android.utils.OIShttp;

import java.util.ArrayList;

public class OISad {

	/**
	 * Directory part of the last URI given to parseFromUri, including the trailing slash; stays ""
	 * when content is only parsed from a string.
	 */
	private String httpBase          = "";
	/**
	 * Content type of the last HTTP response that was accepted and parsed; direct calls to
	 * parseFromString leave it unchanged.
	 */
	private String responseType      = "";;
	/**
	 * Holds the parsed data, the ad type and both listeners; every getter below reads from here.
	 */
	private OISvast2 vast2           = new OISvast2();
	
	//**************************************************************
	// PARSER
	//***************************************************************
	public void parseFromString (String adCallContent, String forceType) {
		// A null string skips the mraid check but is still passed on to the parser below.
		if (adCallContent != null) {
			// The test is "> 0", not ">= 0", so content that begins exactly with "mraid.js" is not
			// detected; the tag must appear after the first character.
			if (adCallContent.indexOf("mraid.js") > 0) {
				vast2.setAdTypeTo("mraid");
				// not specified, but we have a mraid tag.
				adCallContent = OISvast2wrapper.toVPAID(adCallContent);
			}
		}
		// forceType is passed through unchanged; parseFromUri always passes "".
		vast2.parseFromString(adCallContent, forceType);		
	}
		
	public void parseFromUri (String URL) {
		// Keeps everything up to and including the last slash, e.g. "ads/v1/call.xml" gives
		// "ads/v1/"; with no slash lastIndexOf is -1, so the base becomes "".
		this.httpBase = URL.substring(0, URL.lastIndexOf("/")+1);
		OIShttp http = new OIShttp();
		http.setHttpListener(new OIShttp.HttpListener() {
			@Override
			public void onResponse(String response, String type) {
				// Prefix checks let types with parameters such as "text/xml; charset=UTF-8" pass;
				// any other type is reported as a parse error.
				if (type.startsWith("text/html") || type.startsWith("application/xhtml") || 
					type.startsWith("text/xml")   || type.startsWith("application/xml") || 
					type.startsWith("application/x-javascript") || type.startsWith("application/javascript")) {		
					// Responses of zero or one character are treated as failures, not parsed.
					if (response.length() > 1) {
						// Recorded only for responses that are actually parsed, so failed requests
						// keep the previous value.
						responseType = type;
						parseFromString(response, "");
					} else {
						// Errors are reported only when a parser listener was set beforehand;
						// otherwise the failure is silent.
						if (vast2.getParserListener() != null) vast2.getParserListener().onParseError();
					}
				} else {
					if (vast2.getParserListener() != null) vast2.getParserListener().onParseError();
				}
			}	
			
			@Override
			public void onError(String error) {
				// Transport errors go to the same onParseError callback as bad content, so the
				// listener cannot tell them apart.
				if (vast2.getParserListener() != null) vast2.getParserListener().onParseError();
			}		
		});
	
		// Asynchronous: the method returns at once and the result arrives through the listener
		// above.
		http.get(URL);		
	}

	/**
	 * Stored on the parser, so it must be set before parseFromString or parseFromUri to receive
	 * callbacks.
	 */
	public void setParserListener (OISvast2.ParserListener listener) {
		this.vast2.setParserListener(listener);
	}
	
	public void setTrackingListener (OIS.TrackingListener listener) {
		this.vast2.setTrackingListener(listener);
	}
	
	//**************************************************************
	// GET INFORMATIONS
	//***************************************************************
	public String getHttpBase () {
		return this.httpBase;
	}
	
	public String getMediaFile () {
		// Only vast2 and vpaid ads carry a media file; mraid and display ads get "".
		return (this.vast2.getAdType().equals("vast2") || this.vast2.getAdType().equals("vpaid"))?this.vast2.getMediaFile ():"";
	}
	
	public String getMediaType () {
		// Unlike getMediaFile, also answers for mraid and display ads.
		return (this.vast2.getAdType().equals("vast2") || this.vast2.getAdType().equals("vpaid") || 
	   		    this.vast2.getAdType().equals("mraid") || this.vast2.getAdType().equals("display"))?this.vast2.getMediaType ():"";
	}
	
	public String getClickThrough () {
		return (this.vast2.getAdType().equals("vast2") || this.vast2.getAdType().equals("vpaid"))?this.vast2.getClickThrough ():"";
	}
	
	public String getResource () {
		return (this.vast2.getAdType().equals("vast2") || this.vast2.getAdType().equals("vpaid") || 
				this.vast2.getAdType().equals("mraid") || this.vast2.getAdType().equals("display"))?this.vast2.getResource ():"";
	}
	
	public String getResourceType () {
		return (this.vast2.getAdType().equals("vast2") || this.vast2.getAdType().equals("vpaid") || 
	    	this.vast2.getAdType().equals("mraid") || this.vast2.getAdType().equals("display"))?this.vast2.getResourceType ():"";
	}
	
	public String getCreativeType () {
		return (this.vast2.getAdType().equals("vast2") || this.vast2.getAdType().equals("vpaid") || 
	    	    this.vast2.getAdType().equals("mraid") || this.vast2.getAdType().equals("display"))?this.vast2.getCreativeType ():"";
	}
	
	public int getResourceWidth () {
		// Resource and media sizes exist only for vast2 and vpaid; other types report 0.
		return (this.vast2.getAdType().equals("vast2") || this.vast2.getAdType().equals("vpaid"))?this.vast2.getResourceWidth ():0;
	}
	
	public int getResourceHeight () {
		return (this.vast2.getAdType().equals("vast2") || this.vast2.getAdType().equals("vpaid"))?this.vast2.getResourceHeight ():0;
	}
	
	public int getMediaWidth () {
		return (this.vast2.getAdType().equals("vast2") || this.vast2.getAdType().equals("vpaid"))?this.vast2.getMediaWidth ():0;
	}
	
	public int getMediaHeight () {
		return (this.vast2.getAdType().equals("vast2") || this.vast2.getAdType().equals("vpaid"))?this.vast2.getMediaHeight ():0;
	}
	
	public boolean isMediaScalable () {
		return (this.vast2.getAdType().equals("vast2") || this.vast2.getAdType().equals("vpaid") || 
     		    this.vast2.getAdType().equals("mraid") || this.vast2.getAdType().equals("display"))?this.vast2.isMediaScalable ():false;
	}
	
	public boolean isMediaMaintainAspectRatio () {
		return (this.vast2.getAdType().equals("vast2") || this.vast2.getAdType().equals("vpaid") || 
			    this.vast2.getAdType().equals("mraid") || this.vast2.getAdType().equals("display"))?this.vast2.isMediaMaintainAspectRatio ():false;
	}
	
	//*******************************************************************
	// CALL (AND DELETE) TRACKERS
	//*******************************************************************
	public void callTracker (String eventType) {
		// For any ad type other than vast2 or vpaid the call does nothing.
		if (this.vast2.getAdType().equals("vast2") || this.vast2.getAdType().equals("vpaid")) this.vast2.callTracker(eventType);			
	}
	
	public void callTrackerAndDelete (String eventType) {
		if (this.vast2.getAdType().equals("vast2") || this.vast2.getAdType().equals("vpaid")) this.vast2.callTrackerAndDelete(eventType);
	}

	public ArrayList<String> getTracker (String eventType) {
		// Returns a new empty list for other types, so callers can iterate without a null check.
		return (this.vast2.getAdType().equals("vast2") || this.vast2.getAdType().equals("vpaid"))?this.vast2.getTracker (eventType):new ArrayList<String>();
	}

	public String getReminder () {
		return (this.vast2.getAdType().equals("vast2") || this.vast2.getAdType().equals("vpaid"))?this.vast2.getReminder ():"";
	}
	
	//***************************************************************
	// SPECIAL GETTER/SETTER
	//***************************************************************
	public String getAdType () {
		// Returns the parser's type unfiltered, unlike the gated getters.
		return this.vast2.getAdType();
	}
	
	public int getDuration () {
		// Duration and the linear menu values below are answered only for vast2; vpaid gets the
		// defaults.
		return (this.vast2.getAdType().equals("vast2"))?this.vast2.getDuration():0;
	}
	
	public ArrayList<OISvast2.SClinearIcon> getLinearMenu () {
		// Returns null, not an empty list, for non-vast2 ads; callers must check.
		return (this.vast2.getAdType().equals("vast2"))?this.vast2.getLinearMenu ():null;
	}
	
	public String getLinearMenuPosition () {
		return (this.vast2.getAdType().equals("vast2"))?this.vast2.getLinearMenuPosition ():null;
	}
	
	public int getLinearMenuHeight () {
		return (this.vast2.getAdType().equals("vast2"))?this.vast2.getLinearMenuHeight ():0;
	}
	
	public void setLinearMenuHeight (int linearMenuHeight) {
		// Ignored for non-vast2 ads, so a later get still returns 0.
		if (this.vast2.getAdType().equals("vast2")) this.vast2.setLinearMenuHeight (linearMenuHeight);
	}
	
	public long getLinearMenuFadeOutAfter () {
		return (this.vast2.getAdType().equals("vast2"))?this.vast2.getLinearMenuFadeOutAfter ():0;
	}
	
	public long getLinearMenuFadeOutDuration () {
		return (this.vast2.getAdType().equals("vast2"))?this.vast2.getLinearMenuFadeOutDuration ():0;
	}
	
	public int getLinearMenuMaxHeightPercent () {
		return (this.vast2.getAdType().equals("vast2"))?this.vast2.getLinearMenuMaxHeightPercent ():0;
	}
	
	public String getResponseType () {
		// Empty until an HTTP response passes the type and length checks in parseFromUri.
		return this.responseType;
	}
	


}
