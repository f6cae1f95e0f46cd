/*
 * Component without UI that holds a url, taken from args.url or the url receptor, and on send runs
 * an HttpBackgroundThread on a new Thread. On success its listener fires onStatusCode before
 * onResponse. On failure it fires onStatusCode, when there is a response, before onError. The
 * fragment is retained, so its url survives activity recreation.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.core.HttpBackgroundThread;
import com.zentetix.miacore.core.ResponseObject;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls args.url (or the url it receives) in the background and emits the response body (parsed
 * as JSON when it is JSON) on "response", its HTTP code on "status_code", or the failure on
 * "error".
 */
@Receptors({@Receptor({"url", "setUrl"}), @Receptor({"send", "send"})})
@Signals({@Signal({"response", "onResponse"}), @Signal({"status_code", "onStatusCode"}), @Signal({"error", "onError"})})
public class MIAHttpRequest extends MIABaseComponent {

    private String url = "";

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        try {
            // Missing args leave the url empty until setUrl or send supplies one; the exception is
            // swallowed, so the component still becomes ready.
            url = getComponent().optJSONObject("args").optString("url");
        } catch (Exception e) {
        }
        componentIsReady();
    }

    @Override
    public Object onMessageReceived(String uid, String name, Object object) {
        return null;
    }

    private void setUrl(Object object) {
        // Unlike send, this accepts any non-null object through toString, including an empty one.
        if (object != null) url = object.toString();
    }

    private void send(Object object) {
        // A non-empty string argument replaces the stored url for this send and later ones; any
        // other argument reuses the stored url.
        if (object instanceof String && ((String) object).length() > 0) url = (String) object;
        // Without a url or an attached activity, no request starts and no signal fires.
        if (url == null || url.length() == 0 || getActivity() == null) return;

        HttpBackgroundThread request = new HttpBackgroundThread(getActivity(), url, new HttpBackgroundThread.OnDownloadListener() {
            @Override
            public void onJSONDownloadListener(ResponseObject responseObject, Class<?> cls, String url, String tag) {
                fireSignal("onStatusCode", responseObject.getHttpCode());
                String body = Utils.inputStreamToString(responseObject.getInputStream());
                Object response = body;
                // The body is tried as a JSON object, then as a JSON array, and otherwise sent as
                // the raw string; for example, "[1,2]" fails the object parse and goes out as a
                // JSONArray.
                try {
                    response = new JSONObject(body);
                } catch (Exception e) {
                    try {
                        response = new JSONArray(body);
                    } catch (Exception ignored) {
                    }
                }
                fireSignal("onResponse", response);
            }

            @Override
            public void onImageDownloadComplete(ResponseObject responseObject, int array_size, int actual_pos, Class<?> cls, String url, String tag) {
            }

            @Override
            public void onError(ResponseObject responseObject, Class<?> cls, String url) {
                // responseObject can be null, and then only onError fires, carrying the url.
                if (responseObject != null) fireSignal("onStatusCode", responseObject.getHttpCode());
                fireSignal("onError", url);
            }
        });
        new Thread(request).start();
    }
}
