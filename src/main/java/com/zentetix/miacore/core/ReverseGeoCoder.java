/*
 * The constructor starts a plain background thread that reads the whole response body, parses it
 * as JSON and keeps the first result's formatted_address. The caller polls getAddress, which stays
 * null until that thread is done, and stays null for good if the request, the parsing or the
 * lookup fails.
 */
package com.zentetix.miacore.core;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a geocoding service (its JSON "results"[n]."formatted_address" answer) for the address of
 * a position, in the background from construction on. getAddress gives null until the answer is
 * in, and when there is none.
 */
public class ReverseGeoCoder {
    /**
     * volatile, so the value the worker thread writes is seen by the thread calling getAddress.
     */
    private volatile String address;

    public ReverseGeoCoder(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                address = fetchAddress(url);
            }
        }).start();
    }

    public String getAddress() {
        return address;
    }

    private static String fetchAddress(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
            in.close();
            JSONArray results = new JSONObject(out.toString("UTF-8")).optJSONArray("results");
            // An empty results array or an empty formatted_address both end as null, the same as a
            // failure.
            if (results != null && results.length() > 0) {
                String formatted = results.optJSONObject(0).optString("formatted_address", null);
                if (formatted != null && formatted.length() > 0) return formatted;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Disconnect runs on success and failure alike.
            if (connection != null) connection.disconnect();
        }
        return null;
    }
}
