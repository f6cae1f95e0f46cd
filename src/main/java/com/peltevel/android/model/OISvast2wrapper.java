/*
 * Wraps an ad payload in a VAST 2.0 XML document that holds one non-linear creative, with the
 * payload in a CDATA section of its static resource. If the payload is a JSON object, its "ad"
 * field is used instead. toVPAID tags the creative with the VPAID api framework, while toVAST2
 * adds width and height attributes when both are positive. Both methods choose the creative type
 * by looking for closing-tag fragments in the payload.
 */
package com.peltevel.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class OISvast2wrapper {

	public static String toVPAID(String adCallContent) {

		// check whether the content is json
		try {
			// Input that is not a JSON object, or that has no "ad" string, throws JSONException;
			// the catch ignores it, so the raw input is wrapped unchanged.
			JSONObject json = new JSONObject(adCallContent);
			adCallContent = json.getString("ad");
		} catch (JSONException e) {
		}

		String creativeType = "application/x-javascript";
		// Only a match after index 0 counts, so "<html>" (fragment at index 1) gives text/html,
		// but a payload that begins with "html>" stays JavaScript.
		if (adCallContent.indexOf("html>") > 0
				|| adCallContent.indexOf("body>") > 0
				|| adCallContent.indexOf("style>") > 0) {
			creativeType = "text/html";
		}

		// In the CDATA section, each "]]>" in the payload becomes "]]" plus ">" in a new CDATA
		// section, so "a]]>b" can't close the section early.
		String vpaidWrapper = "" + "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "\n" + "<VAST version=\"2.0\">" + "\n" + "<Ad id=\"VAST2\">"
				+ "\n" + "<InLine>" + "\n" + "<Creatives>" + "\n"
				+ "<Creative id=\"Creative\" sequence=\"1\">" + "\n"
				+ "<NonLinearAds>" + "\n"
				+ "<NonLinear id=\"1\" scalable=\"true\" "
				+ "maintainAspectRatio=\"false\" apiFramework=\"VPAID\">"
				+ "\n" + "<StaticResource creativeType=\"" + creativeType
				+ "\">" + "\n" + "<![CDATA[" + adCallContent.replace("]]>", "]]]]><![CDATA[>") + "]]>"
				+ "</StaticResource>" + "\n" + "</NonLinear>" + "\n"
				+ "</NonLinearAds>" + "\n" + "</Creative>" + "\n"
				+ "</Creatives>" + "</InLine>" + "\n" + "</Ad>" + "\n"
				+ "</VAST>";

		return vpaidWrapper;

	}

	public static String toVAST2(String adCallContent, int width, int height) {

		// check whether the content is json
		try {
			JSONObject json = new JSONObject(adCallContent);
			adCallContent = json.getString("ad");
		} catch (JSONException e) {
		}

		String creativeType = "application/x-javascript";
		if (adCallContent.indexOf("html>") > 0
				|| adCallContent.indexOf("body>") > 0
				|| adCallContent.indexOf("style>") > 0) {
			creativeType = "text/html";
		}

		String attributes = "";
		// If either size is zero or negative, no size is set and the tag just gets an extra space.
		if (width > 0 && height > 0) {
			attributes = "width=\"" + width + "\" height=\"" + height + "\"";
		}

		String vpaidWrapper = "" + "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "\n" + "<VAST version=\"2.0\">" + "\n" + "<Ad id=\"VAST2\">"
				+ "\n" + "<InLine>" + "\n" + "<Creatives>" + "\n"
				+ "<Creative id=\"Creative\" sequence=\"1\">" + "\n"
				+ "<NonLinearAds>" + "\n"
				+ "<NonLinear id=\"1\" scalable=\"true\" " + attributes
				+ " maintainAspectRatio=\"false\">" + "\n"
				+ "<StaticResource creativeType=\"" + creativeType + "\">"
				+ "\n" + "<![CDATA[" + adCallContent.replace("]]>", "]]]]><![CDATA[>") + "]]>"
				+ "</StaticResource>" + "\n" + "</NonLinear>" + "\n"
				+ "</NonLinearAds>" + "\n" + "</Creative>" + "\n"
				+ "</Creatives>" + "</InLine>" + "\n" + "</Ad>" + "\n"
				+ "</VAST>";

		return vpaidWrapper;

	}

}
