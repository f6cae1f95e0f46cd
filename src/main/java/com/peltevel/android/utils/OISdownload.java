/*
 * Downloads one picture from a URL into the public Pictures directory on a background thread, then
 * has the media scanner index the saved file. onPreExecute shows the dialog passed to the
 * constructor. doInBackground writes the response body to a file and publishes percentages, which
 * onProgressUpdate passes to that dialog. onPostExecute dismisses the dialog and scans the saved
 * path, which is null after any failure.
 */
package com.peltevel.android.utils;

import android.app.ProgressDialog;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.peltevel.android.model.OISmodel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stores a picture (MRAID storePicture) from the given URL in the device's picture folder,
 * showing the download progress in the given dialog.
 */
public class OISdownload extends AsyncTask<String, Integer, String> {

	private ProgressDialog progressDialog;

	public OISdownload(ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
	}

	@Override
	protected void onPreExecute() {
		progressDialog.show();
	}

	@Override
	protected String doInBackground(String... urls) {
		InputStream in = null;
		OutputStream out = null;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			connection.connect();
			// This is -1 when the server sends no length, and then no progress is published.
			int length = connection.getContentLength();

			String name = Uri.parse(urls[0]).getLastPathSegment();
			// Keeps only the last name component, so the file stays inside the pictures directory;
			// an empty, "." or ".." name falls back to the current time in milliseconds.
			if (name != null) name = new File(name).getName();
			if (name == null || name.length() == 0 || name.equals(".") || name.equals("..")) {
				name = String.valueOf(System.currentTimeMillis());
			}
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			dir.mkdirs();
			File file = new File(dir, name);

			in = connection.getInputStream();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			long total = 0;
			int count;
			while ((count = in.read(buffer)) != -1) {
				total += count;
				if (length > 0) {
					// total is a long, so total * 100 does not overflow an int on large files; for
					// example, 2048 of 8192 bytes gives 25.
					publishProgress((int) (total * 100 / length));
				}
				out.write(buffer, 0, count);
			}
			return file.getAbsolutePath();
		} catch (Exception e) {
			OISlog.w("OISdownload " + urls[0] + " failed");
			// A null result makes onPostExecute skip the media scan.
			return null;
		} finally {
			try {
				if (out != null) out.close();
				if (in != null) in.close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		progressDialog.setProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(String path) {
		progressDialog.dismiss();
		if (path != null) {
			// make the stored picture visible in the gallery
			MediaScannerConnection.scanFile(OISmodel.getContext(), new String[] { path }, null, null);
		}
	}
}
