/*
 * Parses a VAST ad response, given as an XML string or fetched from a URL, into fields that
 * describe one ad: slot type, media or resource URI and size, click-through, duration, tracking
 * URLs per event, and an optional icon menu read from an extension. parseFromString builds a DOM
 * and hands it to parseDocument, which reads it with XPath; when a Wrapper points to another tag
 * URI, parseFromUri fetches it and parses the result into the same object, so tracking lists and
 * icons pile up along the chain. The parser listener is told of success or failure only at the end
 * of a parse that did not start another wrapper fetch. callTracker later requests the URLs stored
 * for an event.
 */
package com.peltevel.android.model;

import com.peltevel.android.OIS;
import com.peltevel.android.utils.OIShttp;
import com.peltevel.android.utils.OISlog;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class OISvast2 {

	/**
	 * Callbacks for the end of a parse; parseDocument calls them only when no wrapper fetch is
	 * still pending, and the HTTP and XML failure paths call onParseError directly.
	 */
	public interface ParserListener {
		public void onParseComplete();
		public void onParseError();
	}
	
	private Document document;
	private NodeList nodes;
	/**
	 * Wrapper fetches still allowed for this instance; each followed VASTAdTagURI takes one, and
	 * at zero the error URLs are fired instead of fetching.
	 */
	private int maxWrapper = 10;
	/**
	 * Set once the error URLs have been fired; from then on callTracker fires nothing for any
	 * event type.
	 */
	private boolean error = false;
	private String wrapper = "";
	private String media =  "";
	private String click = "";
	private int duration = 0;
	private String resource = "";
	private int resourceWidth;
	private int resourceHeight;
	private int mediaWidth;
	private int mediaHeight;
	private OIS.TrackingListener trackingListener;
	private ParserListener parserListener;
	/**
	 * Tracking URLs keyed by event name ("error", "impression", "click" or a Tracking event
	 * attribute); lists are appended to by every document in a wrapper chain.
	 */
	private Map<String, ArrayList<String>> tracker = new HashMap<String, ArrayList<String>>();
	private String xmlType = "";
	private String adSlotType = ""; // Linear oder NonLinearAds
	private String resourceType = ""; // StaticResource & HTMLResource & IFrameResource
	private String creativeType = ""; // CreativeType Attribut der resourceType
	private String mediaType = ""; // video & image & vpaid
	private boolean mediaScalable = true;
	private String apiFramework = "";
	private boolean mediaMaintainAspectRatio = true;
	private String reminder = "";
	private String xmlContent = "";
	/**
	 * Slot type forced by the caller of parseFromString; empty means the type is detected from the
	 * Creatives.
	 */
	private String forceType = "";
	/**
	 * Set when the raw input failed to parse and was converted with OISvast2wrapper; it guards
	 * that retry and later makes setAdType report "display".
	 */
	private boolean displayAd = false;
	private boolean hasErrors = false;
	private String adType = "";
	private ArrayList<SClinearIcon> linearMenu = new ArrayList<SClinearIcon>();
	
	private String linearMenuPosition = "overlay";
	private long linearMenuFadeOutAfter = 3000;
	private long linearMenuFadeOutDuration = 500;
	private int linearMenuMaxHeightPercent = 20;
	private int linearMenuHeight = 0;
	
	/**
	 * Locale used for every toLowerCase on attribute values read below.
	 */
	Locale loc = Locale.getDefault();
	
	/**
	 * One icon of the linear menu extension; string fields start empty, so an element or attribute
	 * that is absent reads as "" rather than null.
	 */
	public class SClinearIcon {

		public int width;
		public int height;
		public String xPos = "";
		public String yPos = "";
		public String click = "";
		public String clickBack = "";
		public String clickTrack = "";
		public String resource = "";
		public String hiResource = "";
		public String resourceType = "";
		public String socialNetwork = "";
		public String socialMessage = "";
		public String socialURL = "";
		public String socialImage = "";
		
	}

	/**
	 * start VAST2 parsing
	 * @param XML Content
	 */
	public void parseFromString(String XML, String forceType) {
	
		// The raw XML is kept so that a Linear ad that also carries NonLinearAds can hand the
		// whole document back as the reminder.
		xmlContent = XML;
		this.forceType = forceType;
			
		try {

			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			builderFactory.setNamespaceAware(true);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			// never load external entities
			builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// Returning empty input instead of null keeps the parser from opening the
					// entity's URI itself, so every external entity resolves to nothing.
					return new InputSource(new StringReader(""));
				}
			});
			InputSource is = new InputSource(new StringReader(XML));
			document = builder.parse(is);
			
			// parseDocument catches its own exceptions, so the catch below is reached by failures
			// in building the parser or parsing the XML.
			parseDocument();
			
		} catch (Exception e) {
			
			// Only one conversion retry happens: the first failure sets displayAd, converts the
			// input and parses again, and a second failure reports onParseError. After a
			// successful retry displayAd stays true.
			if(!displayAd) {
				// try to convert to VAST2
				displayAd = true;
				String vastXML = OISvast2wrapper.toVAST2(XML, 0, 0);
				parseFromString(vastXML, forceType);
			} else {
				OISlog.w("parseFromString Failed");
				if(parserListener != null) {
					parserListener.onParseError();
				}
			}
			
		}

	}
	
	/**
	 * add tracking callback
	 * @param listener
	 */
	public void setTrackingListener(OIS.TrackingListener listener) {
		trackingListener = listener;
	}
	
	/**
	 * add parser callback
	 * @param listener
	 */
	public void setParserListener(ParserListener listener) {
		parserListener = listener;
	}
	
	/**
	 * get parser callback
	 * @return listener
	 */
	public ParserListener getParserListener() {
		return parserListener;
	}
	
	/**
	 * call http and parse XML from url
	 * @param URL VAST2 URL
	 */
	public void parseFromUri(String URL) {
		
		// Fetches the URL and, when the HTTP listener receives the body, parses it into this same
		// object, so earlier tracking URLs and settings are kept.
		OISlog.i("Parsing " + URL);

		OIShttp http = new OIShttp();
		http.setHttpListener(new OIShttp.HttpListener() {
			
			@Override
			public void onResponse(String response, String type) {
				// An empty force type is passed, so documents reached through a wrapper always get
				// their slot type detected from their own Creatives.
				parseFromString(response, "");
			}
			
			@Override
			public void onError(String error) {
				// A failed fetch reports onParseError here, because the parseDocument that started
				// the fetch left notification to this later step.
				hasErrors = true;
				OISlog.w("parseFromUri Failed");
				if(parserListener != null) {
					parserListener.onParseError();
				}
			}
			
		});
		http.get(URL);
		
	}
	
	/**
	 * start XML parsing loop (recursion)
	 */
	public void parseDocument() {

		// Becomes false when a wrapper fetch is started; the listener is then notified by the
		// nested parse instead of this one.
		boolean isComplete = true;
		
		try {
			
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();

			// try wrapper
			nodes = (NodeList) xpath.evaluate("/VAST/Ad/Wrapper", document, XPathConstants.NODESET);
			if(nodes.getLength() > 0) {
				xmlType = "Wrapper";
			} else {
				// try inline
				nodes = (NodeList) xpath.evaluate("/VAST/Ad/InLine", document, XPathConstants.NODESET);
				if(nodes.getLength() > 0) {
					xmlType = "InLine";
				} else {
					// No Wrapper or InLine ad: hasErrors makes the listener get onParseError at
					// the end, but the remaining steps still run.
					OISlog.w("VAST2 no Ad found");
					hasErrors = true;
				}
			}
			OISlog.i("VAST2 found " + xmlType);
			
			// Error
			nodes = (NodeList) xpath.evaluate("/VAST/Ad/" + xmlType + "/Error", document, XPathConstants.NODESET);
			// The list is created even when empty so that the key exists; new URLs are appended,
			// so every document in a wrapper chain adds its own.
			if(tracker.containsKey("error") == false) {
				tracker.put("error", new ArrayList<String>());
			}
			for (int idx = 0; idx < nodes.getLength(); idx++) {
				tracker.get("error").add(nodes.item(idx).getTextContent().trim());
			}
			
			// Impression
			nodes = (NodeList) xpath.evaluate("/VAST/Ad/" + xmlType + "/Impression", document, XPathConstants.NODESET);
			// Impression URLs collect the same way, across all documents of a wrapper chain.
			if(tracker.containsKey("impression") == false) {
				tracker.put("impression", new ArrayList<String>());
			}
			for (int idx = 0; idx < nodes.getLength(); idx++) {
				tracker.get("impression").add(nodes.item(idx).getTextContent().trim());
			}
			
			// Linear or NonLinear (if InLine)
			if(xmlType.equals("InLine")) {
				
				// force type 
				if(forceType.length() > 0) {
					// A forced value skips detection; only "Linear" and "NonLinearAds" match the
					// branches below, and any other value ends in the no-slot branch that sets
					// hasErrors.
					adSlotType = forceType;
					OISlog.i("VAST2 force type " + adSlotType);
				} else {
					
					nodes = (NodeList) xpath.evaluate("/VAST/Ad/" + xmlType + "/Creatives/Creative/Linear", document, XPathConstants.NODESET);
					if(nodes.getLength() > 0) {
						adSlotType = "Linear";
						
						// Reminder
						nodes = (NodeList) xpath.evaluate("/VAST/Ad/" + xmlType + "/Creatives/Creative/NonLinearAds", document, XPathConstants.NODESET);
						if(nodes.getLength() > 0) {
							// When Linear and NonLinearAds both exist, the Linear slot wins and
							// the whole XML is kept as the reminder for later use.
							reminder = xmlContent;
							
							OISlog.i("VAST2 Typ Linear with Reminder");
						} else {
							OISlog.i("VAST2 Typ Linear");
						}
						
					} else {
						nodes = (NodeList) xpath.evaluate("/VAST/Ad/" + xmlType + "/Creatives/Creative/NonLinearAds", document, XPathConstants.NODESET);
						if(nodes.getLength() > 0) {
							adSlotType = "NonLinearAds";
							
							OISlog.i("VAST2 Typ NonLinear");
						}
					}
					
				}
				
				// --- has media - Linear Ad ---
				if(adSlotType.equals("Linear")) {
				
					// Mediafiles
					nodes = (NodeList) xpath.evaluate(getPath() + "/MediaFiles/MediaFile", document, XPathConstants.NODESET);
					// Every MediaFile is visited and later entries overwrite earlier ones: size,
					// scalable, maintainAspectRatio and apiFramework come from the last file
					// carrying them, whatever its type, and media is the last file with a
					// supported type. Example: an mp4 then a png leaves mediaType "image".
					for (int idx = 0; idx < nodes.getLength(); idx++) {
						
						String type = "";
						if(nodes.item(idx).getAttributes().getNamedItem("type") != null) {
							type = nodes.item(idx).getAttributes().getNamedItem("type").getTextContent().trim();
						}
						if(nodes.item(idx).getAttributes().getNamedItem("width") != null) {
							mediaWidth = Integer.parseInt(nodes.item(idx).getAttributes().getNamedItem("width").getTextContent().trim());
						}
						if(nodes.item(idx).getAttributes().getNamedItem("height") != null) {
							mediaHeight = Integer.parseInt(nodes.item(idx).getAttributes().getNamedItem("height").getTextContent().trim());
						}
						if(nodes.item(idx).getAttributes().getNamedItem("scalable") != null) {
							mediaScalable = Boolean.parseBoolean(nodes.item(idx).getAttributes().getNamedItem("scalable").getTextContent().trim());
						}
						if(nodes.item(idx).getAttributes().getNamedItem("maintainAspectRatio") != null) {
							mediaMaintainAspectRatio = Boolean.parseBoolean(nodes.item(idx).getAttributes().getNamedItem("maintainAspectRatio").getTextContent().trim());
						}
						if(nodes.item(idx).getAttributes().getNamedItem("apiFramework") != null) {
							apiFramework = nodes.item(idx).getAttributes().getNamedItem("apiFramework").getTextContent().trim();
						}
		
						String mediaUri = nodes.item(idx).getTextContent().trim();
						
						// video
						if(type.equals("video/mp4") || type.equals("video/mpeg")) {
							media = mediaUri;
							mediaType = "video";
						}
						// image
						else if(type.equals("image/jpeg") || type.equals("image/png") || type.equals("image/gif")) {
							media = mediaUri;
							mediaType = "image";
						}
						// vpaid
						else if(type.equals("application/x-javascript")) {
							// A javascript file sets both resource and media to its URI and keeps
							// the MIME type as the creative type.
							resource = mediaUri;
							media = mediaUri;
							mediaType = "vpaid";
							creativeType = type;
						}
						
					}
		
					// No supported type matched, so the error URLs collected so far are fired.
					if(media.length() == 0) {
						OISlog.w("VAST2 no supported MediaFile found!");
						hasErrors = true;
						callTracker("error"); // media not supported!
					}
					
					// ClickTracking
					nodes = (NodeList) xpath.evaluate(getPath() + "/VideoClicks/ClickTracking", document, XPathConstants.NODESET);
					// Click tracking URLs accumulate under "click", which a caller can fire
					// through callTracker.
					if(tracker.containsKey("click") == false) {
						tracker.put("click", new ArrayList<String>());
					}
					for (int idx = 0; idx < nodes.getLength(); idx++) {
						tracker.get("click").add(nodes.item(idx).getTextContent().trim());
					}
					
					// ClickThrough
					nodes = (NodeList) xpath.evaluate(getPath() + "/VideoClicks/ClickThrough", document, XPathConstants.NODESET);
					if(nodes.getLength() > 0) {
						// Only the first ClickThrough is used.
						click = nodes.item(0).getTextContent().trim();
					}
					
					// Duration
					nodes = (NodeList) xpath.evaluate(getPath() + "/Duration", document, XPathConstants.NODESET);
					if(nodes.getLength() > 0) {
						// 00:00:00
						String[] d = nodes.item(0).getTextContent().trim().split(":");
						if(d.length == 3) {
							// Hours, minutes and seconds are summed into seconds: "00:01:30"
							// splits into 00, 01, 30 and gives 30 + 60 + 0 = 90. Other part counts
							// leave duration at 0, and a non-integer part such as "15.000" throws
							// and lands in the catch below.
							duration = Integer.parseInt(d[2]) + Integer.parseInt(d[1]) * 60 + Integer.parseInt(d[0]) * 60 * 60 ;
						}
					}
		
				}
				// --- has media - NonLinear Ad ---
				else if(adSlotType.equals("NonLinearAds")) {
					
					// media size
					nodes = (NodeList) xpath.evaluate(getPath() + "/NonLinear", document, XPathConstants.NODESET);
					// The resource size is taken only when both width and height are present on
					// the first NonLinear.
					if(nodes.getLength() > 0) {
						if(nodes.item(0).getAttributes().getNamedItem("width") != null && nodes.item(0).getAttributes().getNamedItem("height") != null) {
							resourceWidth = Integer.parseInt(nodes.item(0).getAttributes().getNamedItem("width").getTextContent().trim());
							resourceHeight = Integer.parseInt(nodes.item(0).getAttributes().getNamedItem("height").getTextContent().trim());
						}
					}
					if(nodes.item(0).getAttributes().getNamedItem("scalable") != null) {
						mediaScalable = Boolean.parseBoolean(nodes.item(0).getAttributes().getNamedItem("scalable").getTextContent().trim());
					}
					if(nodes.item(0).getAttributes().getNamedItem("maintainAspectRatio") != null) {
						mediaMaintainAspectRatio = Boolean.parseBoolean(nodes.item(0).getAttributes().getNamedItem("maintainAspectRatio").getTextContent().trim());
					}
					if(nodes.item(0).getAttributes().getNamedItem("apiFramework") != null) {
						apiFramework = nodes.item(0).getAttributes().getNamedItem("apiFramework").getTextContent().trim();
					}
					
					// resource
					nodes = (NodeList) xpath.evaluate(getPath() + "/NonLinear/StaticResource", document, XPathConstants.NODESET);
					// The first StaticResource is preferred, then HTMLResource, then
					// IFrameResource; only the first element of the chosen kind is read.
					if(nodes.getLength() > 0) {
						
						resource = nodes.item(0).getTextContent().trim(); 
						resourceType = "StaticResource";
						if(nodes.item(0).getAttributes().getNamedItem("creativeType") != null) {
							creativeType = nodes.item(0).getAttributes().getNamedItem("creativeType").getTextContent().trim();
						}
						
					} else {
						nodes = (NodeList) xpath.evaluate(getPath() + "/NonLinear/HTMLResource", document, XPathConstants.NODESET);
						if(nodes.getLength() > 0) {
							resource = nodes.item(0).getTextContent().trim();
							resourceType = "HTMLResource";
						} else {
							nodes = (NodeList) xpath.evaluate(getPath() + "/NonLinear/IFrameResource", document, XPathConstants.NODESET);
							if(nodes.getLength() > 0) {
								resource = nodes.item(0).getTextContent().trim();
								resourceType = "IFrameResource";
							}
						}
					}
					// ClickThrough
					nodes = (NodeList) xpath.evaluate(getPath() + "/NonLinear/NonLinearClickThrough", document, XPathConstants.NODESET);
					if(nodes.getLength() > 0) {
						click = nodes.item(0).getTextContent();
					}
					
				} 
				// kein media (gecappt? oder leer)
				else {
					OISlog.w("VAST2 no adSlot type found (capped?)");
					hasErrors = true;
				}
				
			}
		
			// TrackingEvents (Linear or NonLinear)
			nodes = (NodeList) xpath.evaluate(getPath() + "/TrackingEvents/Tracking", document, XPathConstants.NODESET);
			// Tracking URLs are grouped by their event attribute, for example all "firstQuartile"
			// URLs in one list; a Tracking element without an event attribute throws and is
			// handled by the catch below.
			for (int idx = 0; idx < nodes.getLength(); idx++) {
				String event = nodes.item(idx).getAttributes().getNamedItem("event").getTextContent().trim();
				
				if(tracker.containsKey(event) == false) {
					tracker.put(event, new ArrayList<String>());
				}
				
				tracker.get(event).add(nodes.item(idx).getTextContent().trim());
			}
			
			// Wrapper URL -> parse Wrapper URL content
			nodes = (NodeList) xpath.evaluate("/VAST/Ad/Wrapper/VASTAdTagURI", document, XPathConstants.NODESET);
			if(nodes.getLength() > 0) {

				// max wrapper to prevent endless loop
				if(maxWrapper > 0) {
					// Example: maxWrapper starts at 10, so a chain of wrappers is followed at most
					// ten times; the eleventh fires the error URLs and leaves isComplete true.
					wrapper = nodes.item(0).getTextContent().trim();
					maxWrapper--;
					// wait here for next loop
					isComplete = false;
					// The fetch starts before the extension steps below run; this object's fields
					// are shared with the nested parse, which may overwrite them.
					parseFromUri(wrapper);
				} else {
					callTracker("error"); // wrapper not supported
				}
			}
			
			
			/* Linear Menu Extension */
			
			Node iconsNode = (Node) xpath.evaluate("/VAST/Ad/InLine/Extensions/Extension[@name='SCLinearMenuExtension']/Icons", document, XPathConstants.NODE);
			
			// Menu settings are read only from an InLine ad's extension named
			// SCLinearMenuExtension.
			if(iconsNode != null) {
				
				Node posNode = iconsNode.getAttributes().getNamedItem("position");
				if(posNode != null){
					String pos = posNode.getTextContent().toLowerCase(loc).trim();
					// Only "bottom" and "top" are kept, compared after lowercasing; any other
					// value, or no attribute, means "overlay".
					if(pos.equals("bottom") || pos.equals("top")){
						linearMenuPosition = pos;
					}else{
						linearMenuPosition = "overlay";
					}
				}else
					linearMenuPosition = "overlay";
				
				Double ms;
				Node fadeNode = iconsNode.getAttributes().getNamedItem("fadeOutAfter");
				if(fadeNode != null) {	
					String fade = fadeNode.getTextContent().toLowerCase(loc).trim();
					// The attribute is in seconds and is stored in milliseconds: "2.5" gives 2500.
					ms = Double.valueOf(fade) * 1000;
					linearMenuFadeOutAfter = ms.longValue();
				}
				
				Node fadeoutNode = iconsNode.getAttributes().getNamedItem("fadeOutAnimationDuration");
				if(fadeoutNode != null) {
					String fadeout = fadeoutNode.getTextContent().toLowerCase(loc).trim();
					ms = Double.valueOf(fadeout) * 1000;
					linearMenuFadeOutDuration = ms.longValue();
				}
				
				Node percNode = iconsNode.getAttributes().getNamedItem("maxIconHeightPercent");
				if(percNode != null) {
					// The value must be a whole number; anything else throws and ends parsing in
					// the catch below.
					linearMenuMaxHeightPercent = Integer.valueOf(percNode.getTextContent().toLowerCase(loc).trim());
				}
				
			}
			
			nodes = (NodeList) xpath.evaluate("/VAST/Ad/InLine/Extensions/Extension[@name='SCLinearMenuExtension']/Icons/Icon", document, XPathConstants.NODESET);
			
			// Each Icon element becomes one entry appended to linearMenu, so icons from several
			// parses add up in the same list.
			for (int idx = 0; idx < nodes.getLength(); idx++) {
				
				Node n = nodes.item(idx);
				SClinearIcon icon = new SClinearIcon();
				
				if(n.getAttributes().getNamedItem("width") != null) {
					icon.width = Integer.parseInt(n.getAttributes().getNamedItem("width").getTextContent().trim());
				}
				if(n.getAttributes().getNamedItem("height") != null) {
					icon.height = Integer.parseInt(n.getAttributes().getNamedItem("height").getTextContent().trim());
				}
				if(n.getAttributes().getNamedItem("xPosition") != null) {
					icon.xPos = n.getAttributes().getNamedItem("xPosition").getTextContent().toLowerCase(loc).trim();
				}
				if(n.getAttributes().getNamedItem("yPosition") != null) {
					icon.yPos = n.getAttributes().getNamedItem("yPosition").getTextContent().toLowerCase(loc).trim();
				}
				
				// SocialMedia
				Node social = (Node) xpath.evaluate("SocialMedia", n, XPathConstants.NODE);
				if(social != null) {
					if(social.getAttributes().getNamedItem("type") != null) {
						icon.socialNetwork = social.getAttributes().getNamedItem("type").getTextContent().toLowerCase(loc).trim();
					}
				}
				
				Node socialText = (Node) xpath.evaluate("SocialMedia/SocialMediaText", n, XPathConstants.NODE);
				if(socialText != null) {
					icon.socialMessage = socialText.getTextContent().trim();
				}
				Node socialUrl = (Node) xpath.evaluate("SocialMedia/SocialMediaURL", n, XPathConstants.NODE);
				if(socialUrl != null) {
					icon.socialURL = socialUrl.getTextContent().trim();
				}
				
				Node socialImage = (Node) xpath.evaluate("SocialMedia/StaticResource", n, XPathConstants.NODE);
				if(socialImage != null) {
					icon.socialImage = socialImage.getTextContent().trim();
				}
				
				// IconClicks
				Node click = (Node) xpath.evaluate("IconClicks/IconClickThrough", n, XPathConstants.NODE);
				if(click != null) {
					icon.click = click.getTextContent().trim();
				}
				Node clickBack = (Node) xpath.evaluate("IconClicks/IconClickFallback", n, XPathConstants.NODE);
				if(clickBack != null) {
					icon.clickBack = clickBack.getTextContent().trim();
				}
				Node clickTrack = (Node) xpath.evaluate("IconClicks/IconClickTracking", n, XPathConstants.NODE);
				if(clickTrack != null) {
					icon.clickTrack = clickTrack.getTextContent().trim();
				}
				
				// Resources
				Node resource = (Node) xpath.evaluate("StaticResource", n, XPathConstants.NODE);
				if(resource != null) {
					icon.resource = resource.getTextContent().trim();
					if(resource.getAttributes().getNamedItem("creativeType") != null) {
						icon.resourceType = resource.getAttributes().getNamedItem("creativeType").getTextContent().trim();
					}
				}
				Node hiResource = (Node) xpath.evaluate("StaticResource[@type='highlightImage']", n, XPathConstants.NODE);
				if(hiResource != null) {
					icon.hiResource = hiResource.getTextContent().trim();
				}
				
				linearMenu.add(icon);
				
			}
			
		} catch (Exception e) {
			// Any exception above, such as a bad number, ends parsing here and fires the error
			// URLs.
			hasErrors = true;
			OISlog.w("parseDocument Failed");
			callTracker("error");
		}

		// Success runs setAdType before onParseComplete so getAdType is already filled when the
		// listener runs; with a wrapper pending neither callback is made.
		if(parserListener != null && isComplete && hasErrors == false) {
			setAdType();
			parserListener.onParseComplete();
		} else if(parserListener != null && isComplete && hasErrors) {
			parserListener.onParseError();
		}

	}

	/**
	 * Chooses the type only when none was set, so a value given to setAdTypeTo first is kept.
	 * "vpaid" outranks "display": with displayAd true and apiFramework "VPAID" the result is
	 * "vpaid".
	 */
	private void setAdType() {
		
		if(adType.length() <= 0) {
			adType = "vast2";
			
			if(displayAd) {
				adType = "display";
			}
			
			if(getApiFramework().toUpperCase(Locale.ENGLISH).equals("VPAID")) {
				adType = "vpaid";
			}
		}
		
	}
	
	public String getAdType() {
		return adType;
	}
	
	public void setAdTypeTo(String adType) {
		this.adType = adType;
	}
	
	/**
	 * get XPATH for linear or nonlinear
	 * @return string
	 */
	private String getPath() {
		// Example: xmlType "InLine" and adSlotType "Linear" give
		// "/VAST/Ad/InLine/Creatives/Creative/Linear".
		return "/VAST/Ad/" + xmlType + "/Creatives/Creative/" + adSlotType;
	}
	
	public String getMediaFile() {
		return media;
	}
	
	public String getMediaType() {
		return mediaType;
	}
	
	public String getClickThrough() {
		return click;
	}
	
	public String getResource() {
		return resource;
	}
	
	public String getResourceType() {
		return resourceType;
	}
	
	public int getResourceWidth() {
		return resourceWidth;
	}
	
	public int getResourceHeight() {
		return resourceHeight;
	}
	
	public int getMediaWidth() {
		return mediaWidth;
	}
	
	public int getMediaHeight() {
		return mediaHeight;
	}
	
	public boolean isMediaScalable() {
		return mediaScalable;
	}
	
	public String getApiFramework() {
		return apiFramework;
	}
	
	public String getCreativeType() {
		return creativeType;
	}
	
	public boolean isMediaMaintainAspectRatio() {
		return mediaMaintainAspectRatio;
	}
	
	/**
	 * call only tracking url event stack (callback trackingListener if set)
	 * @param type XML node value like 'error', 'click', 'firstQuartile'
	 */
	public void callTracker(String type) {
		
		// The error flag blocks every type, not only "error": after the error URLs have fired, no
		// further event is fired by this instance.
		if(tracker.containsKey(type) && error == false){

			ArrayList<String> toCall = tracker.get(type);

			// The list fires only when its first URL is non-empty; an empty first entry suppresses
			// the whole list.
			if(toCall.size() > 0 && toCall.get(0) != null && toCall.get(0).length() > 0) {
				
				OISlog.d("callTracker " + type);

				if("error".equals(type)) {
					error = true;
				}
				
				for (int idx = 0; idx < toCall.size(); idx++) {
					// Each URL gets its own request with no listener attached, so responses and
					// failures are not looked at.
					new OIShttp().get(toCall.get(idx));
				}
				
				if(trackingListener != null) {
					// The tracking listener hears about the event after all its requests were
					// started.
					trackingListener.onEvent(type);
				}
				
			}
			
		}
	}

	/**
	 * call only tracking url event stack and delete
	 * @param type XML node value like 'error', 'click', 'firstQuartile'
	 */
	public void callTrackerAndDelete(String type) {
		
		// Removing the key after firing means later calls for this type find nothing, which limits
		// the event to one firing; the key is removed even when callTracker fired nothing.
		if(tracker.containsKey(type) == true){
			
			callTracker(type);

			tracker.remove(type);
			
		}
	}
	
	public ArrayList<String> getTracker(String type) {
		// Returns the stored list itself, so changes by the caller affect later firing; null means
		// the type was never collected.
		if(tracker.containsKey(type)){
			return tracker.get(type);
		} else {
			return null;
		}
	}
	
	public String getReminder() {
		return reminder;
	}
	
	public int getDuration() {
		return duration;
	}
	
	public ArrayList<SClinearIcon> getLinearMenu() {
		return linearMenu;
	}
	
	public String getLinearMenuPosition() {
		return linearMenuPosition;
	}
	
	public int getLinearMenuHeight() {
		return linearMenuHeight;
	}
	
	public void setLinearMenuHeight(int linearMenuHeight) {
		
		// Only stored for callers; parsing neither reads nor changes it.
		this.linearMenuHeight = linearMenuHeight;
		
	}
	
	public long getLinearMenuFadeOutAfter() {
		return linearMenuFadeOutAfter;
	}
	
	public long getLinearMenuFadeOutDuration() {
		return linearMenuFadeOutDuration;
	}
	
	public int getLinearMenuMaxHeightPercent() {
		return linearMenuMaxHeightPercent;
	}

}
