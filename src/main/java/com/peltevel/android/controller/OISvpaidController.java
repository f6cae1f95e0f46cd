/*
 * Drives a VPAID or MRAID ad inside an OISvpaidAdView web view and links the ad's script to the
 * OISmodel. The constructor registers two listeners on the model. The first lets the model ask for
 * init, skip and stop. The second receives ad events and mirrors ad state into fields, fires
 * trackers and posts view work. initVpaid must run first, because every later callback
 * dereferences the view it stores. A page is built from size and device globals, an optional MRAID
 * wrapper and the VPAID interface script read from classpath resources. endAd tears the view down
 * and hands the current ad slot back to the model.
 */
package com.peltevel.android.controller;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;
import android.telephony.TelephonyManager;
import android.view.View;

import com.peltevel.android.model.OISmodel;
import com.peltevel.android.model.OISvpaidInterface;
import com.peltevel.android.utils.OISdownload;
import com.peltevel.android.utils.OISlog;
import com.peltevel.android.view.OISvpaidAdView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The class provides basic functionality to set view for VPAID ads.
 */
public class OISvpaidController {
	/**
	 * Shared model that supplies the current ad, the ad view size, the Android context, the
	 * response listener and the vpaid view used by teardown.
	 */
	private OISmodel model;
	/**
	 * Assigned only in initVpaid; skip, stop and most interface callbacks use it without a null
	 * check.
	 */
	private OISvpaidAdView view;
	private boolean adLinear = false;
	private boolean adExpanded = false;
	/**
	 * Written by updateAdSkippableState; skipVpaid sends skipAd only while this is true.
	 */
	private boolean adSkippableState = false;
	/**
	 * Kept in whatever unit the ad script reports; updateAdRemainingTime combines it with
	 * adDuration into progress.
	 */
	private int adRemainingTime = 0;
	private int adDuration = 0;
	private int adWidth;
	private int adHeight;
	/**
	 * Never changed here; it is only written into the page as the global desiredBitrate.
	 */
	private int desiredBitrate = 300;
	/**
	 * Exported to the page as the global isPhone.
	 */
	private boolean isPhone = false;

	/**
	 * Constructs an OISvpaidController object associated with OISmodel.
	 * 
	 * @param model
	 *          OISmodel object
	 */
	public OISvpaidController(OISmodel model) {
		this.model = model;
		setVpaidListener();
		setVpaidInterfaceListener();
		try {
		  // Any exception, including a missing telephony service, leaves isPhone false; only a
		  // phone type other than NONE sets it true.
		  TelephonyManager tm = (TelephonyManager) OISmodel.getContext().getSystemService(Context.TELEPHONY_SERVICE);
	    if(tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) isPhone = true;
		} catch (Exception e) {
		  isPhone = false;
		}
	}

	/**
	 * Sets VPAID listener
	 */
	private void setVpaidListener() {
		// The model calls these three hooks; each forwards to the matching private method.
		model.setVpaidListener(new OISmodel.VpaidListener() {

			public void onInitVpaid(OISvpaidAdView vpaidView) {
			  initVpaid(vpaidView);
			}

			public void onSkipVpaid() {
				skipVpaid();
			}

			public void onStopVpaid() {
				stopVpaid();
			}

		});
	}

	/**
	 * Inits VPAID view.
	 * 
	 * @param vpaidView
	 *          associated with the OISvpaidAdView
	 */
	private void initVpaid(OISvpaidAdView vpaidView) {
		view = vpaidView;
		// Script calls made under the name OISvpaidInterface reach an OISvpaidInterface built on
		// this same model.
		vpaidView.addJavascriptInterface(new OISvpaidInterface(model),
		    "OISvpaidInterface");
    // Chooses between two cases: a pure JavaScript creative, or any other creative, whose resource
    // is either a page address or HTML markup.
    if (model.getCurrentAd().getCreativeType()
        .equals("application/x-javascript")) {
      String jscontent = (model.getCurrentAd().getResource());
      String jsmraid = "";
      boolean isURI = true;
      // A successful java.net.URI parse means the resource is treated as a script address; a
      // failed parse means inline code. For example, "function f(){}" fails because braces are
      // illegal in a URI.
      try {
        URI uri = new URI(jscontent);
        jscontent = uri.toString();
      } catch (Exception e) {
        isURI = false;
      }
      // The MRAID wrapper is injected only for ads of type mraid; for other types the string stays
      // empty.
      if (model.getCurrentAd().getAdType().equals("mraid"))
        jsmraid = mraidWrapperJS();

      // Globals come first so the wrapper and interface scripts can read them. SCvpaidInstance
      // must be global because later javascript: URLs such as SCvpaidInstance.skipAd() look it up
      // by name.
      final String js = "<script type='text/javascript' language='javascript'>\n"
          + "var displayWidth = "
          + String.valueOf(model.getAdViewWidth())
          + ";\n"
          + "var displayHeight = "
          + String.valueOf(model.getAdViewHeight())
          + ";\n"
          + "var viewMode = \""
          + (model.getAdFullscreen() ? "fullscreen" : "normal")
          + "\";\n"
          + "var isPhone = "
          + String.valueOf(isPhone)
          + ";\n"
          + "var desiredBitrate = "+String.valueOf(desiredBitrate)+";\n"
          + "var SCvpaidInstance; "
          + "// must be global\n"
          + "\n"
          + jsmraid
          + "\n"
          + vpaidInterfaceJS() + "\n</script>\n";
      String html = "";
      if (isURI) {
        // In the address case the external script tag comes before the globals block, and body
        // onLoad calls SCvpaid() once the head scripts have run.
        html = "<html><head>" + "<script type='text/javascript' src='"
            + jscontent + "'></script>" + js + "</head>" + "<body  "
            + "style=\"margin: 0px; padding: 0px;\" " + "onLoad='SCvpaid()'>"
            + "</body>" + "</html>";
      } else {
        // Inline code without its own script tag is wrapped in one. Here the globals block comes
        // before the creative code.
        if (jscontent.indexOf("<script") < 0)
          jscontent = "<script type='text/javascript'>" + jscontent
              + "</script>";
        html = "<html><head>" + js + "\n" + jscontent + "</head>"
            + "<body  " + "style=\"margin: 0px; padding: 0px;\" "
            + "onLoad='SCvpaid()'>" + "</body>" + "</html>";
      }
      // The ad's HTTP base is used as the base URL, so relative references in the generated page
      // resolve against it.
      vpaidView.loadDataWithBaseURL(model.getCurrentAd().getHttpBase(),
          html, "text/html", "UTF-8", null);
    } else {
      String html = model.getCurrentAd().getResource();
      boolean isURI = true;
      String injectMRAID = "";
      if (model.getCurrentAd().getAdType().equals("mraid"))
        injectMRAID = mraidWrapperJS();
      // Holds the same globals as above but with no script tag, because this text is used both as
      // a javascript: URL and, once wrapped, as inline markup.
      String injectJS = "var displayWidth = "
          + String.valueOf(model.getAdViewWidth()) + ";\n"
          + "var displayHeight = "
          + String.valueOf(model.getAdViewHeight()) + ";\n"
          + "var viewMode = \""
          + (model.getAdFullscreen() ? "fullscreen" : "normal")
          + "\";\n"
          + "var isPhone = "
          + String.valueOf(isPhone)
          + ";\n"
          + "var desiredBitrate = "+String.valueOf(desiredBitrate)+";\n"
          + "var SCvpaidInstance; "
          + "// must be global\n"
          + "\n"
          + injectMRAID
          + "\n"
		      + vpaidInterfaceJS();
      try {
        URI uri = new URI(html);
        html = uri.toString();
      } catch (Exception e) {
        isURI = false;
      }
      if (isURI) {
        // The page address is loaded directly. The globals script and an SCmraid() call are passed
        // to loadOnFinish as javascript: URLs.
        vpaidView.loadUrl(html);
        vpaidView.loadOnFinish("javascript:" + injectJS, "javascript:SCmraid();");
      } else {
        // For markup, the globals go before </head> and the SCmraid() call before </body>. replace
        // edits every occurrence, and markup lacking these tags gets nothing inserted.
        injectJS = "<script type='text/javascript' "
            + "language='javascript'>\n" + injectJS + "\n</script>\n";
        html = html.replace("</head>", injectJS + "</head>");
        html = html.replace("</body>", "<script>SCmraid();</script>"
            + "</body>");
        vpaidView.loadDataWithBaseURL(model.getCurrentAd().getHttpBase(),
            html, "text/html", "UTF-8", null);
      }
    }
	}

	/**
	 * Skips the current VPAID ad.
	 */
	private void skipVpaid() {
		// Skip requests made before the ad reports itself skippable are silently ignored.
		if (adSkippableState)
			view.loadUrl("javascript:SCvpaidInstance.skipAd();");
	}

	/**
	 * Stops the current VPAID ad.
	 */
	private void stopVpaid() {
		// Stop is sent without checking any state.
		view.loadUrl("javascript:SCvpaidInstance.stopAd();");
	}

	/**
	 * Get the VPAID interface.
	 * 
	 * @return String object of VPAID interface
	 */
	private String vpaidInterfaceJS() {
		try {
			// Reads OISvpaidInterface.js from the classpath beside OISvpaidInterface and restores
			// line breaks with "\n". If anything fails, such as a missing resource giving a null
			// stream, it returns "" and the page is built without the interface.
			StringBuffer buf = new StringBuffer();
			InputStream is = OISvpaidInterface.class.getResourceAsStream(
			    "OISvpaidInterface.js");
			BufferedReader reader = new BufferedReader(
			    new InputStreamReader(is));
			String str;
			while ((str = reader.readLine()) != null) {
				buf.append(str + "\n");
			}
			return buf.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Get the MRAID wrapper script.
	 * 
	 * @return String object of MRAID wrapper
	 */
	private String mraidWrapperJS() {
    try {
      // Loads OISmraidWrapper.js the same way; failure yields "", so an mraid page is built
      // without the wrapper.
      StringBuffer buf = new StringBuffer();
      InputStream is = OISvpaidInterface.class.getResourceAsStream(
          "OISmraidWrapper.js");
      BufferedReader reader = new BufferedReader(new InputStreamReader(is));
      String str;
      while ((str = reader.readLine()) != null) {
        buf.append(str + "\n");
      }
      return buf.toString();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return "";
  }

	/**
	 * VPAID interface listener
	 */
	private void setVpaidInterfaceListener() {
		// Event callbacks from the ad script. Work that touches the view is posted to the view's
		// thread with view.post, while tracker calls run immediately on the calling thread.
		model.setVpaidInterfaceListener(new OISmodel.VpaidInterfaceListener() {
			public void onStartAd() {
        model.getCurrentAd().callTracker("createView");
			}

			public void onStopAd() {
				endAd();
			}

			public void onSkipAd() {
			  model.getCurrentAd().callTracker("skip");
				endAd();
			}

			public void onAdLoaded() {
				// Order matters: the view is made visible and the content and linear state are
				// pushed before startAd is sent.
				view.post(new Runnable() {
					public void run() {
						view.setVisibility(View.VISIBLE);
						view.loadUrl(
						    "javascript:SCvpaidInstance.updateContentVidState();");
						view.loadUrl(
						    "javascript:SCvpaidInstance.updateAdLinear();");
						view.loadUrl("javascript:SCvpaidInstance.startAd();");
					}
				});
			}

			public void onAdLinearChange() {
				view.post(new Runnable() {
					public void run() {
						view.loadUrl(
						    "javascript:SCvpaidInstance.updateContentVidState();");
						view.loadUrl(
						    "javascript:SCvpaidInstance.updateAdLinear();");
					}
				});
			}

			public void onAdSizeChange() {
				view.post(new Runnable() {
					public void run() {
						view.loadUrl(
						    "javascript:SCvpaidInstance.updateAdHeight();");
						view.loadUrl(
						    "javascript:SCvpaidInstance.updateAdWidth();");
					}
				});
			}

			public void onAdExpandedChange() {
				view.post(new Runnable() {
					public void run() {
						view.loadUrl(
						    "javascript:SCvpaidInstance.updateContentVidState();");
						view.loadUrl(
						    "javascript:SCvpaidInstance.updateAdExpanded();");
					}
				});
        
        // The expand tracker fires on every expanded change, whether expanding or collapsing, and
        // it fires before the posted refresh runs.
        model.getCurrentAd().callTracker("expand");
			}

			public void onAdSkippableStateChange() {
				view.post(new Runnable() {
					public void run() {
						view.loadUrl(
						    "javascript:SCvpaidInstance.updateAdSkippableState();");
					}
				});
			}

			public void onAdDurationChange() {
				view.post(new Runnable() {
					public void run() {
						// A duration change also refreshes the remaining time, so progress is
						// recomputed against the new duration.
						view.loadUrl(
						    "javascript:SCvpaidInstance.updateAdDuration();");
						view.loadUrl("javascript:SCvpaidInstance." + "updateAdRemainingTime();");
					}
				});
			}

			public void onAdRemainingTimeChange() {
				view.post(new Runnable() {
					public void run() {
						view.loadUrl("javascript:SCvpaidInstance." + "updateAdRemainingTime();");
					}
				});
			}

			public void onAdVolumeChange() {
			}

			public void onAdImpression() {
        model.getCurrentAd().callTracker("impression");
			}

			public void onAdClickThru(final String url, final String id,
			    final boolean playerHandles) {
        // Every click is tracked. The browser is opened here only when playerHandles is true;
        // otherwise the ad handles the click itself.
        model.getCurrentAd().callTracker("click");
				if (playerHandles) {
					view.post(new Runnable() {
						public void run() {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(url));
							intent.addCategory(Intent.CATEGORY_BROWSABLE);
							intent.setComponent(null);
							OISmodel.getContext().startActivity(intent);
						}
					});
				}
			}

			public void onAdInteraction(String id) {
        // Only ids containing "MRAID_" are handled; all other interaction ids are ignored.
        if (id.indexOf("MRAID_") >= 0)
          handleMraidInteraction(id);
			}
			
			private void handleMraidInteraction(String id) {
			  // The id must contain "?". The text before it is the command, for example
			  // "MRAID_CALENDAR" from "MRAID_CALENDAR?summary=x".
			  String comm = id.substring(0, id.indexOf("?"));
			  // The query part is placed after a fixed http prefix so that Uri.getQueryParameter
			  // can decode the parameters; the host itself is not used.
			  Uri data = Uri.parse("http://mraid.to/?"+id.substring(id.indexOf("?")+1));
			  final String url = data.getQueryParameter("url");
			  final String description = data.getQueryParameter("description");
			  final String location = data.getQueryParameter("location");
			  final String summary = data.getQueryParameter("summary");
			  final String tstart = data.getQueryParameter("start");
        final String tend = data.getQueryParameter("end");
        final String status = data.getQueryParameter("status");
        String start = "";
        String end = "";
        Locale loc = Locale.getDefault();
        SimpleDateFormat formatStart = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", loc);
        SimpleDateFormat formatEnd = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", loc);
        Date dateStart = new Date();
        Date dateEnd = new Date();
        try {
          if (tstart != null)  {
            // Removes the last colon and keeps the two digits after it, so a timezone offset
            // "+02:00" becomes "+0200", which the Z pattern accepts.
            int last = tstart.lastIndexOf(":");
            start = tstart.substring(0, last)+tstart.substring(last+1, last+3);
            dateStart = formatStart.parse(start);
          }
          if (tend != null)  {
            int last = tend.lastIndexOf(":");
            end = tend.substring(0, last)+tend.substring(last+1, last+3);
            dateEnd = formatEnd.parse(end);
          }
        } catch (ParseException e) {
          OISlog.e(e.getLocalizedMessage());
        }

        if (comm.equals("MRAID_STORE_PICTURE")) {
          // Storing a picture passes the url to OISdownload together with a horizontal progress
          // dialog whose maximum is 100.
          ProgressDialog mProgressDialog = new ProgressDialog(OISmodel.getContext());
          mProgressDialog.setIndeterminate(false);
          mProgressDialog.setMax(100);
          mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
          OISdownload download = new OISdownload(mProgressDialog);
          download.execute(url);
			  } else if (comm.equals("MRAID_CALENDAR")) {
          // Opens an event editor with the event item MIME type. Only parameters that are present
          // become extras; times are sent as epoch milliseconds, and "tentative" or "confirmed"
          // maps to the CalendarContract status constants.
          Intent intent = new Intent(Intent.ACTION_EDIT);
          intent.setType("vnd.android.cursor.item/event");
          if (summary != null) intent.putExtra("title", summary);
          if (description != null) intent.putExtra("description", description);
          if (location != null) intent.putExtra("eventLocation", location);
          if (start != null) intent.putExtra("beginTime", dateStart.getTime());
          if (end != null) intent.putExtra("endTime", dateEnd.getTime());
          if (status != null && status.equals("tentative")) intent.putExtra("eventStatus", CalendarContract.Events.STATUS_TENTATIVE);
          if (status != null && status.equals("confirmed")) intent.putExtra("eventStatus", CalendarContract.Events.STATUS_CONFIRMED);
          OISmodel.getContext().startActivity(intent);
			  } else if (comm.equals("MRAID_PLAY_VIDEO")) {
          // Video playback is delegated to whatever activity handles a browsable VIEW intent for
          // the url.
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setData(Uri.parse(url));
          intent.addCategory(Intent.CATEGORY_BROWSABLE);
          intent.setComponent(null);
          OISmodel.getContext().startActivity(intent);
			  }
		  }

			// The video progress callbacks below map one to one onto tracker event names.
			public void onAdVideoStart() {
        model.getCurrentAd().callTracker("start");
			}

			public void onAdVideoFirstQuartile() {
        model.getCurrentAd().callTracker("firstQuartile");
			}

			public void onAdVideoMidpoint() {
        model.getCurrentAd().callTracker("midpoint");
			}

			public void onAdVideoThirdQuartile() {
        model.getCurrentAd().callTracker("thirdQuartile");
			}

			public void onAdVideoComplete() {
        model.getCurrentAd().callTracker("complete");
			}

			public void onAdUserAcceptInvitation() {
        model.getCurrentAd().callTracker("acceptInvitation");
			}

			public void onAdUserMinimize() {
        // Minimize is reported with the tracker name "collapse".
        model.getCurrentAd().callTracker("collapse");
			}

			public void onAdUserClose() {
        model.getCurrentAd().callTracker("close");
			}

			public void onAdPaused() {
        model.getCurrentAd().callTracker("pause");
			}

			public void onAdPlaying() {
        // Playing is reported with the tracker name "resume".
        model.getCurrentAd().callTracker("resume");
			}

			public void onAdError(String message) {
				OISlog.e("VPAID onAdError "+message);
        // Errors are logged, tracked as "error" and then end the ad, just as a stop does.
        model.getCurrentAd().callTracker("error");
				endAd();
			}

			public void onAdLog(String message) {
				OISlog.d("VPAID onAdLog "+message);
			}

			public void updateAdLinear(boolean paramAdLinear) {
				// adLinear, adWidth and adHeight are only stored; no code shown here reads them
				// back.
				adLinear = paramAdLinear;
			}

			public void updateAdWidth(int paramAdWidth) {
				adWidth = paramAdWidth;
			}

			public void updateAdHeight(int paramAdHeight) {
				adHeight = paramAdHeight;
			}

			public void updateAdExpanded(boolean paramAdExpanded) {
				adExpanded = paramAdExpanded;
				// Only MRAID ads change layout here. Expanded uses a white background and
				// placeTo(5000, 5000, 0, 0, true); collapsed restores the model's ad size with a
				// transparent background.
				if (model.getCurrentAd().getAdType()
				    .equals("mraid")) {
					if (adExpanded) {
						view.post(new Runnable() {
							public void run() {
								if (model.getVpaidView()!=null) {
								  model.getVpaidView().setBackgroundColor(Color.WHITE);
								  model.getVpaidView().placeTo(5000, 5000, 0, 0, true);
								}
							}
						});
					} else {
						view.post(new Runnable() {
							public void run() {
								if (model.getVpaidView()!=null) {
								  model.getVpaidView().setBackgroundColor(Color.TRANSPARENT);
  								model.getVpaidView().placeTo(model.getAdViewWidth(), model.getAdViewHeight(), 0, 0, false);
								}
							}
						});
					}
				}
			}

			public void updateAdSkippableState(boolean paramAdSkippableState) {
				adSkippableState = paramAdSkippableState;
			}

			public void updateAdRemainingTime(int paramAdRemainingTime) {
			  adRemainingTime = paramAdRemainingTime;
			  // The values are copied into finals for the Runnable. For example, duration 30 and
			  // remaining 12 give updateProgress(30, 18, 100). Nothing is posted unless both
			  // values are positive and a response listener exists.
			  final int duration = adDuration; 
			  final int remaining = adRemainingTime; 
			  if (duration > 0 && remaining > 0 && model.getResponseListener()!=null) {
  				view.post(new Runnable() {
  					public void run() {
  						model.getResponseListener().updateProgress(duration, duration-remaining, 100);
  					}
  				});
			  }
			}

			public void updateAdDuration(int paramAdDuration) {
				adDuration = paramAdDuration;
			}

			public void setContentVidPlay() {
			  // The ad asks for content playback to resume, so pauseContent is called with false;
			  // setContentVidPause below calls it with true.
			  if (model.getResponseListener()!=null)
          view.post(new Runnable() {
            public void run() {
            model.getResponseListener().pauseContent(false);
            }
          });
			}

			public void setContentVidPause() {
        if (model.getResponseListener()!=null)
          view.post(new Runnable() {
            public void run() {
              model.getResponseListener().pauseContent(true);
            }
          });
			}
		});
	}

	/**
	 * End the current VPAID ad.
	 */
	private void endAd() {
		// Both steps are posted to the view's queue, so teardown runs before the model's current
		// ad is reset from the current slot.
		destroyView();
		view.post(new Runnable() {
			public void run() {
				model.setCurrentAd(model.getCurrentAdSlot());
			}
		});
	}

	/**
	 * Public, so the view can also be torn down outside endAd; it hides and destroys the model's
	 * vpaid view on the view thread if that view exists.
	 */
	public void destroyView() {
		view.post(new Runnable() {
			public void run() {
				if (model.getVpaidView() != null) {
					model.getVpaidView().setVisibility(View.GONE);
					model.getVpaidView().destroy();
				}
			}
		});
	}
}
