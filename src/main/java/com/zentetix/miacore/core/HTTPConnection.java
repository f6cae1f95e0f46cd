package com.zentetix.miacore.core;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Plain blocking HTTP over HttpURLConnection; call it off the UI thread. The last GET and the last
 * POST connection are kept open until closeGetConnection / closePostConnection, because the
 * returned stream reads from them.
 */
public class HTTPConnection {

	/**
	 * 30 s for connecting and, separately, 30 s for each read.
	 */
	private static final int TIMEOUT_MS = 30000;

	private HttpURLConnection getConnection = null;
	private HttpURLConnection postConnection = null;

	/**
	 * GET on url. Never returns null: on failure the response has a null stream and
	 * HTTP_NOT_CONNECTED; on an error status the stream is the error body.
	 */
	public ResponseObject doGet(String url) {
		try {
			// This replaces the kept GET connection without disconnecting it, so call
			// closeGetConnection before a new GET.
			getConnection = open(url);
			getConnection.setRequestMethod("GET");
			return read(getConnection);
		} catch (Exception e) {
			e.printStackTrace();
			// Both the stream and the headers are null here.
			return new ResponseObject(null, null, new HttpCode(HttpCode.Code.HTTP_NOT_CONNECTED));
		}
	}

	/**
	 * GET on an https url; HttpURLConnection gives the TLS connection for it, so this is doGet.
	 */
	public ResponseObject doHttpsGet(Context context, String url) {
		return doGet(url);
	}

	/**
	 * POST of params as an application/x-www-form-urlencoded UTF-8 body. Never returns null.
	 */
	public ResponseObject doPost(String url, List<NameValuePair> params) {
		try {
			postConnection = open(url);
			postConnection.setRequestMethod("POST");
			postConnection.setDoOutput(true);
			postConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// Encoded with the same UTF-8 that the Content-Type declares.
			byte[] body = URLEncodedUtils.format(params, "UTF-8").getBytes("UTF-8");
			OutputStream os = postConnection.getOutputStream();
			os.write(body);
			// Closing the output ends the body before the response is read.
			os.close();
			return read(postConnection);
		} catch (Exception e) {
			e.printStackTrace();
			return new ResponseObject(null, null, new HttpCode(HttpCode.Code.HTTP_NOT_CONNECTED));
		}
	}

	public void closeGetConnection() {
		if (getConnection != null) {
			getConnection.disconnect();
			// Set to null so a second close does nothing. The stream from doGet can't be read
			// after this.
			getConnection = null;
		}
	}

	public void closePostConnection() {
		if (postConnection != null) {
			postConnection.disconnect();
			postConnection = null;
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		return connection;
	}

	private static ResponseObject read(HttpURLConnection connection) throws IOException {
		int status = connection.getResponseCode();
		// Statuses of 400 and above must be read from the error stream, because getInputStream
		// throws for them. getErrorStream can be null when no body came.
		InputStream is = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
		return new ResponseObject(is, connection.getHeaderFields(), new HttpCode(status));
	}
}
