/*
 * Builds request URLs by filling placeholders with a timestamp and device or app values, then
 * percent-escaping the result. get() then runs a GET on an AsyncTask that follows redirects one
 * hop at a time. It sends and stores cookies through the WebView CookieManager, keyed by each
 * hop's host, and passes the final body and Content-Type to the listener on the UI thread.
 * setHttpListener has to be called before the task finishes, because onPostExecute reads the field
 * at that point.
 */
package com.peltevel.android.utils;

import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.peltevel.android.OIS;
import com.peltevel.android.model.OISconst;
import com.peltevel.android.model.OISenv;
import com.peltevel.android.model.OISmodel;

import java.net.URLEncoder;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class OIShttp {


	private HttpListener httpListener;

	/**
	 * Characters that encodeURI leaves as they are, besides ASCII letters, digits and '%'.
	 */
	private static final String mark = "-._~:/?#[]@!$&'()*+,;=";
	private static final char[] hex = "0123456789ABCDEF".toCharArray();

	/**
	 * '%' is kept so that escapes already in the string survive. For example, "a b" becomes
	 * "a%20b", while "%20" stays "%20".
	 */
	public static String encodeURI(String sParam) {
		final StringBuilder sBuf = new StringBuilder();
		final char[] acParam = sParam.toCharArray();
		for (int i = 0; i < acParam.length; ++i) {
			final char c = acParam[i];
			if (((c >= '0') && (c <= '9')) ||
					((c >= 'a') && (c <= 'z')) ||
					((c >= 'A') && (c <= 'Z')) ||
					(mark.indexOf(c) != -1) || (c == '%')) {
				sBuf.append(c);

			} else { // all other characters
				appendEscaped(sBuf, c);
			}

		}
		return sBuf.toString();
	}

	private static void appendEscaped(StringBuilder sBuf, char c) {

		// One-digit codes get a leading zero, e.g. '\n' (0x0A) becomes "%0A".
		if (c <= 0x0f) {
			sBuf.append("%");
			sBuf.append('0');
			sBuf.append(hex[c]);

		} else if (c <= 0xff) {
			// Codes from 0x10 to 0xFF take one byte escape, e.g. ' ' (0x20) becomes "%20" and 'é'
			// (0xE9) becomes "%E9".
			sBuf.append("%");
			sBuf.append(hex[c >> 4]);
			sBuf.append(hex[c & 0x0f]);

		} else {
			sBuf.append('\\');
			sBuf.append('u');
			sBuf.append(hex[c >> 12]);
			sBuf.append(hex[(c >> 8) & 0xf]);
			sBuf.append(hex[(c >> 4) & 0xf]);
			sBuf.append(hex[c & 0xf]);

		}

	}


	// replaces the placeholders in the given URL
	public static String setPlaceholder(String URL) {
		// One millisecond value serves all four cachebuster names, so they all match within a URL.
		String cachebuster = String.valueOf(System.currentTimeMillis());

		// "%%" collapses first, so "x=%%random%%" becomes "x=%random%" and is then filled like any
		// single-percent placeholder.
		URL = URL.
				replaceAll("%%", "%").
				replaceAll("\\[timestamp\\]", cachebuster)
				.replaceAll("\\[cachebuster\\]", cachebuster)
				.replaceAll("\\[random\\]", cachebuster)
				.replaceAll("\\[randnum\\]", cachebuster)

				.replaceAll("%timestamp%", cachebuster)
				.replaceAll("%cachebuster%", cachebuster)
				.replaceAll("%random%", cachebuster)
				.replaceAll("%randnum%", cachebuster);


		// [os]
		if (URL.indexOf("[os]") > 0 || URL.indexOf("%os%") > 0) {
			// Each guard needs the placeholder at an index above 0, so one at the very start of
			// the URL is left as it is. Each value is URL-encoded before it is substituted.
			String os = URLEncoder.encode(OISenv.os());
			URL = URL.
					replaceAll("\\[os\\]", os)
					.replaceAll("%os%", os);
		}

		// [os_version]
		if (URL.indexOf("[os_version]") > 0 || URL.indexOf("%os_version%") > 0) {
			String os_version = URLEncoder.encode(OISenv.osVersion());
			URL = URL.
					replaceAll("\\[os_version\\]", os_version)
					.replaceAll("%os_version%", os_version);
		}

		// [screen_res]
		if (URL.indexOf("[screen_res]") > 0 || URL.indexOf("%screen_res%") > 0) {
			String screen_res = URLEncoder.encode(OISenv.screenRes());
			URL = URL.
					replaceAll("\\[screen_res\\]", screen_res)
					.replaceAll("%screen_res%", screen_res);
		}

		// [carrier]
		if (URL.indexOf("[carrier]") > 0 || URL.indexOf("%carrier%") > 0) {
			String carrier = URLEncoder.encode(OISenv.carrier());
			URL = URL.
					replaceAll("\\[carrier\\]", carrier)
					.replaceAll("%carrier%", carrier);
		}

		// [connection_type]
		if (URL.indexOf("[connection_type]") > 0 || URL.indexOf("%connection_type%") > 0) {
			String connection_type = URLEncoder.encode(OISenv.connectionType());
			URL = URL.
					replaceAll("\\[connection_type\\]", connection_type)
					.replaceAll("%connection_type%", connection_type);
		}

		// [orientation]
		if (URL.indexOf("[orientation]") > 0 || URL.indexOf("%orientation%") > 0) {
			String orientation = URLEncoder.encode(OISenv.orientation());
			URL = URL.
					replaceAll("\\[orientation\\]", orientation)
					.replaceAll("%orientation%", orientation);
		}

		// [sdk_version]
		if (URL.indexOf("[sdk_version]") > 0 || URL.indexOf("%sdk_version%") > 0) {
			String sdk_version = URLEncoder.encode(OISconst.VERSION);
			URL = URL.
					replaceAll("\\[sdk_version\\]", sdk_version)
					.replaceAll("%sdk_version%", sdk_version);
		}

		// [app_name]
		if (URL.indexOf("[app_name]") > 0 || URL.indexOf("%app_name%") > 0) {
			String app_name = URLEncoder.encode(OISenv.appName());
			URL = URL.
					replaceAll("\\[app_name\\]", app_name)
					.replaceAll("%app_name%", app_name);
		}

		// [geo_lat]
		if (URL.indexOf("[geo_lat]") > 0 || URL.indexOf("%geo_lat%") > 0) {
			String geo_lat = URLEncoder.encode(OISenv.geoLat());
			URL = URL.
					replaceAll("\\[geo_lat\\]", geo_lat)
					.replaceAll("%geo_lat%", geo_lat);
		}

		// [geo_long]
		if (URL.indexOf("[geo_long]") > 0 || URL.indexOf("%geo_long%") > 0) {
			String geo_long = URLEncoder.encode(OISenv.geoLong());
			URL = URL.
					replaceAll("\\[geo_long\\]", geo_long)
					.replaceAll("%geo_long%", geo_long);
		}

		// [scdid]
		if (URL.indexOf("[scdid]") > 0 || URL.indexOf("%scdid%") > 0) {
			// Starts empty, so a source that matches no case below turns the placeholder into an
			// empty string.
			String scdid = "";
			OIS.OISdeviceIdSource src = OISmodel.getDeviceIdSource();

			// The device id sent depends on the id source set in the model.
			switch (src) {
			case ANDROIDID:
				scdid = URLEncoder.encode(OISenv.androidId());
				break;
			case EMEI:
				scdid = URLEncoder.encode(OISenv.imei());
				break;

			case MACID:
				scdid = URLEncoder.encode(OISenv.macId());
				break;

			case CUSTOM:
				scdid = URLEncoder.encode(OISenv.customDeviceId());
				break;
			}

			URL = URL.
					replaceAll("\\[scdid\\]", scdid)
					.replaceAll("%scdid%", scdid);
		}

		// The final escape leaves alone the "%XX" escapes and '+' signs that URLEncoder produced,
		// since both '%' and '+' are kept by encodeURI.
		URL = encodeURI(URL);

		return URL;
	}


	// replaces [count] or %count%
	public static String setCounterPlaceholder(String URL, int count) {
		// Unlike setPlaceholder, this does no encoding and only accepts the bracket and percent
		// forms of count.
		String countString = String.valueOf(count);
		URL = URL
				.replaceAll("\\[count\\]", countString)
				.replaceAll("%count%", countString);
		return URL;
	}



	/**
	 * Callbacks run on the UI thread. On failure, onError receives an empty string, and
	 * contentType is empty when the response had no such header.
	 */
	public interface HttpListener {
		void onResponse(String response, String contentType);
		void onError(String error);
	}


	// perform a HTTP GET call with the given URL and pass the response to the listener
	public void get(String URL) {
		// A new task is made per call because an AsyncTask can be executed only once.
		AsyncHttpClient client = new AsyncHttpClient();
		// Placeholders are filled on the calling thread, so the cachebuster is the time of the
		// call, not of the request.
		String url = setPlaceholder(URL);

		client.execute(url);
	}


	public void setHttpListener(HttpListener httpListener) {
		this.httpListener = httpListener;
	}


	// what the client returns
	private class AsyncHttpClientResponse {
		/**
		 * Null when the body could not be read; contentType is never null, since it defaults to an
		 * empty string.
		 */
		public String content;
		public String contentType;
	}

	// the HttpClient class
	private class AsyncHttpClient extends AsyncTask<String, Void, AsyncHttpClientResponse> {


		protected void onPreExecute() {
		}

		/**
		 * Runs off the UI thread and returns null on any failure, which onPostExecute turns into
		 * onError.
		 */
		protected AsyncHttpClientResponse doInBackground(String... url_parts) {

			CookieManager cookieManager = CookieManager.getInstance();
			// The sync manager must exist before getInstance().sync() is called after the loop.
			CookieSyncManager.createInstance(OISmodel.getContext());
			cookieManager.removeExpiredCookie();
			cookieManager.setAcceptCookie(true);


			String URL = url_parts[0];
			OISlog.v("GET " + URL);

			HttpResponse response = null;

			String content = null;

			DefaultHttpClient httpClient = new DefaultHttpClient();

			// set a new cookie store - don't share users cookies
			BasicCookieStore cookieStore = new BasicCookieStore();
			// A fresh store per task means the Apache client keeps no cookies between requests;
			// they persist only through the CookieManager.
			httpClient.setCookieStore(cookieStore);

			// With automatic redirects off, each hop passes through the loop, so its cookies can
			// be sent and stored under its own host.
			httpClient.getParams().setParameter("http.protocol.handle-redirects", false);

			// limit the number of redirects
			int counter = 0;
			try {
				// Counter values 0 to 10 allow at most 11 requests. If the cap is reached, the
				// last response, even a redirect, is read as the content.
				while (counter <= 10 && URL.length() > 0) {
					counter++;
					HttpGet httpget = new HttpGet(URL);
					// Cookies are looked up and saved under this host only, not under the full
					// URL.
					String domain = Uri.parse(URL).getHost();
					httpget.addHeader("User-Agent", OISenv.appName() + ", OIS v" + OISconst.VERSION + ", " + OISenv.os() + " v" + OISenv.osVersion());


					// send cookies with a get request from out to the ad host
					if (cookieManager.getCookie(domain) != null) {
						// Each pair is split at its first '=', so "k=a=b" sends key "k" with value
						// "a=b". Pairs with no '=', or with '=' at index 0, are skipped, and each
						// cookie goes in its own Cookie header.
						String[] pairs = cookieManager.getCookie(domain).split(";");
						for (String cookie : pairs) {
							String[] parts = {"", ""};
							// split at the first "=" since the value may contain "=" signs
							int equalsIndex = cookie.indexOf("=");
							if (equalsIndex > 0) {
								parts[0] = cookie.substring(0, equalsIndex);
								parts[1] = cookie.substring(equalsIndex + 1);
								String key = parts[0].trim();
								String value = parts[1].trim();
								OISlog.v("send cookie: (" + key + ")");
								httpget.addHeader("Cookie", key + "=" + value);
							}
						}
					}

					// perform the request
					response = httpClient.execute(httpget);

					// if not 200 - then read the new location
					int statusCode = response.getStatusLine().getStatusCode();
					// Any status other than 200 is treated as a redirect. A 404 with no Location
					// ends the loop, and its body is returned as content.
					if (statusCode != HttpStatus.SC_OK) {
						// redirect
						Header[] headers_location = response.getHeaders("Location");
						if (headers_location == null || headers_location.length == 0) {
							// no location header was found! we cannot do anything
							URL = "";
						} else {
							// If several Location headers are present, the last one wins.
							Header location = headers_location[headers_location.length - 1];
							URL = location.getValue();
							if (response.getEntity() != null) {
								// The body of a redirect is consumed to free the connection before
								// the next request on the same client.
								response.getEntity().consumeContent();
							}
						}
					} else {
						URL = "";
					}


					// Set-Cookie headers are stored for every hop, including the final one.
					Header[] cookies = response.getHeaders("Set-Cookie");

					saveCookiesFromHeader(cookieManager, domain, cookies);

				} // while

				// return content
				if (response == null) {
					// Happens only if the loop never ran, i.e. the URL was empty.
					return null;
				} else {
					HttpEntity entity = response.getEntity();
					content = EntityUtils.toString(entity, "UTF-8");
				}
			} catch (Exception e) {
				OISlog.w("OIShttp.get " + URL + " failed");
				e.printStackTrace();
				return null;
			}

			// Writes the cookies stored during the redirects to persistent storage.
			CookieSyncManager.getInstance().sync();


			AsyncHttpClientResponse r = new AsyncHttpClientResponse();
			r.content = content;

			r.contentType = "";
			if (response != null && response.getFirstHeader("Content-Type") != null) {
				r.contentType = response.getFirstHeader("Content-Type").getValue();
			}


			return r;
		}

		@Override
		protected void onPostExecute(AsyncHttpClientResponse response) {
			// If no listener is set, the result is dropped silently.
			if (httpListener != null && response != null) {
				httpListener.onResponse(response.content, response.contentType);
			} else if (httpListener != null && response == null) {
				httpListener.onError("");
			}
		}

		private void saveCookiesFromHeader(CookieManager cookieManager, String domain, Header[] cookies) {
			// Each Set-Cookie value is stored as sent, attributes included, under the hop's host.
			for (int i = 0; i < cookies.length; i++) {
				String cookie = cookies[i].getValue();
				OISlog.v("get cookie: " + domain);
				cookieManager.setCookie(domain, cookie);
			}
		}
	}
}
