/*
 * Checks that the VAST XML built by toVPAID and toVAST2 parses with a standard DOM parser,
 * inspecting the first NonLinear element and its StaticResource. It also checks that the app's
 * string resources load under Robolectric with a plain Application.
 */
package com.peltevel.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;


import com.zentetix.miacore.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OISvast2wrapperTest {

	/**
	 * Parses the UTF-8 bytes and returns the first NonLinear element, or null when there is none.
	 */
	private static Element nonLinear(String vast) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(vast.getBytes(StandardCharsets.UTF_8)));
		return (Element) doc.getElementsByTagName("NonLinear").item(0);
	}

	@Test
	public void wrapsJsonAdAsVpaidHtmlCreative() throws Exception {
		// The input is JSON whose "ad" field holds the HTML; the creative must carry that HTML
		// unwrapped from the JSON.
		Element nonLinear = nonLinear(OISvast2wrapper.toVPAID("{\"ad\":\"<html><body>hi</body></html>\"}"));
		assertEquals("VPAID", nonLinear.getAttribute("apiFramework"));
		Element res = (Element) nonLinear.getElementsByTagName("StaticResource").item(0);
		assertEquals("text/html", res.getAttribute("creativeType"));
		assertEquals("<html><body>hi</body></html>", res.getTextContent().trim());
	}

	@Test
	public void plainScriptGetsJavascriptTypeAndSizeOnlyWhenGiven() throws Exception {
		Element sized = nonLinear(OISvast2wrapper.toVAST2("var a = 1;", 320, 50));
		assertEquals("320", sized.getAttribute("width"));
		assertEquals("application/x-javascript",
				((Element) sized.getElementsByTagName("StaticResource").item(0)).getAttribute("creativeType"));
		// A width of 0 must leave the attribute out, and DOM's getAttribute returns "" for an
		// absent attribute.
		assertTrue(nonLinear(OISvast2wrapper.toVAST2("var a = 1;", 0, 50)).getAttribute("width").isEmpty());
	}

	@Test
	public void contentWithCdataEndMarkerStaysWhole() throws Exception {
		// "x[y[0]]>1" contains "]]>", which ends a CDATA section, yet the parsed text must equal
		// the input exactly.
		String ad = "<script>var a = x[y[0]]>1;</script>";
		Element res = (Element) nonLinear(OISvast2wrapper.toVAST2(ad, 0, 0))
				.getElementsByTagName("StaticResource").item(0);
		assertEquals(ad, res.getTextContent().trim());
	}

	@Test
	public void appResourcesReachRobolectric() {
		assertEquals("MIA", RuntimeEnvironment.getApplication().getString(R.string.app_name));
	}
}
