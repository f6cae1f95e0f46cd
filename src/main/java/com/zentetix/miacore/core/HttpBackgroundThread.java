package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.zentetix.miacore.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Requests one or more URLs and hands each response to an OnDownloadListener. run() makes the
 * requests on the calling thread (so it belongs on a worker thread, e.g. new Thread(this));
 * execute() runs them on an AsyncTask thread. The listener is called on that thread, once per URL: onJSONDownloadListener for the
 * text response types (11 JSON, 33 plain text), onImageDownloadComplete for any other type, and
 * onError when no connection could be made or the server answered with an error status.
 *
 * Request modes: GET, GET_HTTPS (plain GET), POST, POST_HTTPS (post params form-encoded),
 * POST_RAW (the raw bytes as body), PUT_STRING (the entity string as body). Any other mode is a GET.
 */
public class HttpBackgroundThread extends AsyncTask<Void, Void, Void> implements Runnable {

	/** Response type whose body is JSON. */
	public static final int RESP_TYPE_JSON = 11;
	/** Response type whose body is plain text. */
	public static final int RESP_TYPE_STRING = 33;

	/**
	 * 30 s for connecting and 30 s for each read.
	 */
	private static final int TIMEOUT_MS = 30000;

	private Context context;
	private ArrayList<String> urls = new ArrayList<String>();
	private OnDownloadListener onDownloadListener;
	private Class<?> cls;
	private String tag;
	private String req_mode = "GET";
	private int resp_type = RESP_TYPE_JSON;
	private boolean showDialog = false;
	private List<NameValuePair> postParams;
	private HashMap<String, String> headers;
	private byte[] raw;
	private String entity;
	private ProgressDialog progressDialog;

	public interface OnDownloadListener {

		void onJSONDownloadListener(ResponseObject responseObject, Class<?> cls, String url, String tag);

		/**
		 * @param array_size how many URLs this request holds
		 * @param actual_pos the position of url among them
		 */
		void onImageDownloadComplete(ResponseObject responseObject, int array_size, int actual_pos, Class<?> cls, String url, String tag);

		void onError(ResponseObject responseObject, Class<?> cls, String url);
	}

	public HttpBackgroundThread(Context context, String url, OnDownloadListener onDownloadListener) {
		this.context = context;
		this.urls.add(url);
		this.onDownloadListener = onDownloadListener;
	}

	public HttpBackgroundThread(Context context, ArrayList<String> urls, OnDownloadListener onDownloadListener) {
		this.context = context;
		// The list is kept as given, so changes the caller makes to it later reach this request.
		this.urls = urls;
		this.onDownloadListener = onDownloadListener;
	}

	/**
	 * Makes the requests on the calling thread, showing the progress dialog meanwhile if asked.
	 */
	@Override
	public void run() {
		// The dialog is shown only for a live activity. It is posted to the UI thread because
		// run() works on another thread.
		if (showDialog && context instanceof Activity && !((Activity) context).isFinishing()) {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog = ProgressDialog.show(context, null, context.getString(R.string.std_loading_text), true);
				}
			});
		}
		// cancel() takes effect before the next URL; the request in progress still completes.
		for (int i = 0; i < urls.size() && !isCancelled(); i++) {
			String url = urls.get(i);
			HttpURLConnection connection = null;
			ResponseObject response;
			boolean failed;
			try {
				connection = request(url);
				int status = connection.getResponseCode();
				// A status of 400 or above counts as a failure, and onError gets the error body.
				failed = status >= 400;
				InputStream is = failed ? connection.getErrorStream() : connection.getInputStream();
				response = new ResponseObject(is, connection.getHeaderFields(), new HttpCode(status));
			} catch (Exception e) {
				e.printStackTrace();
				failed = true;
				response = new ResponseObject(null, null, new HttpCode(HttpCode.Code.HTTP_NOT_CONNECTED));
			}
			// After cancel no callback is made, even for a request that has finished.
			if (onDownloadListener != null && !isCancelled()) {
				if (failed) {
					onDownloadListener.onError(response, cls, url);
				} else if (resp_type == RESP_TYPE_JSON || resp_type == RESP_TYPE_STRING) {
					onDownloadListener.onJSONDownloadListener(response, cls, url, tag);
				} else {
					// The total and index i let the listener tell when the last response has
					// arrived.
					onDownloadListener.onImageDownloadComplete(response, urls.size(), i, cls, url, tag);
				}
			}
			if (connection != null) {
				// Disconnects after the listener returns, so the listener must read the stream
				// inside its callback.
				connection.disconnect();
			}
		}
		// Always posted, even when showDialog was false, since dismissDialog then does nothing.
		// Posted after the show, so the UI thread handles the show first.
		if (context instanceof Activity) {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissDialog();
				}
			});
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		run();
		return null;
	}

	private void dismissDialog() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Set to null so a second dismiss does nothing.
			progressDialog = null;
		}
	}

	private HttpURLConnection request(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				// Custom headers are set first, so for modes with a body the Content-Type below
				// replaces one given here.
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		// The mode is case-insensitive, and null counts as GET.
		String mode = req_mode != null ? req_mode.toUpperCase() : "GET";
		byte[] body = null;
		if (mode.equals("POST") || mode.equals("POST_HTTPS")) {
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// Null params send an empty form body.
			body = URLEncodedUtils.format(postParams != null ? postParams : new ArrayList<NameValuePair>(), "UTF-8").getBytes("UTF-8");
		} else if (mode.equals("POST_RAW")) {
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			body = raw != null ? raw : new byte[0];
		} else if (mode.equals("PUT_STRING")) {
			connection.setRequestMethod("PUT");
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			body = (entity != null ? entity : "").getBytes("UTF-8");
		} else {
			// GET_HTTPS and any unknown mode end here as a plain GET.
			connection.setRequestMethod("GET");
		}
		// Only modes with a body write output. Writing it also opens the connection.
		if (body != null) {
			connection.setDoOutput(true);
			OutputStream os = connection.getOutputStream();
			os.write(body);
			os.close();
		}
		return connection;
	}

	public ArrayList<String> getUrls() {
		return urls;
	}

	/**
	 * Replaces the URLs with this one.
	 */
	public void setUrl(String url) {
		// A new list, so a list passed to the constructor is left untouched.
		this.urls = new ArrayList<String>();
		this.urls.add(url);
	}

	public void setOnDownloadListener(OnDownloadListener onDownloadListener) {
		this.onDownloadListener = onDownloadListener;
	}

	/** The class that the listener parses the response into; passed to it unchanged. */
	public void setCls(Class<?> cls) {
		this.cls = cls;
	}

	/** Passed unchanged to onJSONDownloadListener / onImageDownloadComplete. */
	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setReq_mode(String req_mode) {
		this.req_mode = req_mode;
	}

	public void setResp_type(int resp_type) {
		this.resp_type = resp_type;
	}

	/** Shows a progress dialog while the requests run (only when the context is an Activity). */
	public void setShowDialog(boolean showDialog) {
		this.showDialog = showDialog;
	}

	public void setPostParams(List<NameValuePair> postParams) {
		this.postParams = postParams;
	}

	public void setHeaders(HashMap<String, String> headers) {
		this.headers = headers;
	}

	/** Body of a POST_RAW request. */
	public void setRaw(byte[] raw) {
		this.raw = raw;
	}

	/** Body of a PUT_STRING request. */
	public void setEntity(String entity) {
		this.entity = entity;
	}
}
