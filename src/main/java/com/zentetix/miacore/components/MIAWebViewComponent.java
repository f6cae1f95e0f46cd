/*
 * Hosts a MIAWebView that fills a RelativeLayout and drives it through named receptors and
 * signals. onCreateView builds the view, applies the zoom option and reads the first URL from
 * "args". Once all components are ready, onComponentsReady may replace that URL with the target
 * component's value, then loads it. Receptor calls can set a new URL, build one from an end point
 * and query parameters, or move through history. Every load goes through load, which records the
 * URL in context_url and posts the page load to the main thread, and the web view's load events
 * are sent out again as the declared signals.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.listeners.WebViewLoadListener;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.MIAWebView;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

@Receptors({
        @Receptor(value = {"web_view.load_page", "loadPage"}),
        @Receptor(value = {"web_action_component.load_url", "loadActionUrl"}),
        @Receptor(value = {"web_action_component.load_request", "loadActionRequest"}),
        @Receptor(value = {"web_view.load_url", "loadUrl"}),
        @Receptor(value = {"web_view.back", "goBack"}),
        @Receptor(value = {"web_view.forward", "goForward"})
})

@Signals({
        // The second name of each pair is the key that the load listener passes to fireSignal.
        @Signal(value = {"web_view.did_start_load", "onDidStartLoad"}),
        @Signal(value = {"web_view.did_end_load", "onDidEndLoad"}),
        @Signal(value = {"web_view.did_fail", "onDidFail"}),
        @Signal(value = {"web_view.load_request", "onLoadRequest"})
})

public class MIAWebViewComponent extends MIABaseComponent {

    private RelativeLayout container;
    private MIAWebView webView;

    // The URL most recently given to load, first read from "args"; the load-start signals report
    // this value.
    private String context_url;

    public MIAWebViewComponent() {

    }

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        try {

            // Container View
            this.container = new RelativeLayout(getContext());
            this.container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            webView = new MIAWebView(getActivity());
            webView.setActivity(getActivity());
            webView.init();
            webView.setTag("webview");
            webView.addWebViewLoadListener(new WebViewLoadListener() {
                @Override
                public void onPageLoadStart() {
                    // Both start signals carry context_url, the URL last passed to load, and not a
                    // URL read from the web view.
                    fireSignal("onDidStartLoad", context_url);
                    fireSignal("onLoadRequest", context_url);
                }

                @Override
                public void onPageLoadEnd(String lastAction) {
                    fireSignal("onDidEndLoad", lastAction);
                }

                @Override
                public void onPageLoadFail(String message) {
                    fireSignal("onDidFail", message);
                }
            });
            webView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Returning false leaves every key event unconsumed, so the web view keeps its
                    // default key handling.
                    return false;
                }
            });

            // Zoom Setting
            try{webView.setZoomEnabled(Float.parseFloat(getComponent().optJSONObject("args").optString("enable_zoom")) > 0);}catch(Exception e) {e.printStackTrace();}

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
            webView.setLayoutParams(params);
            this.container.addView(webView);

        }catch(Exception e) {
            e.printStackTrace();
        }

        try{
            // Read after the view is built; onComponentsReady may still replace it before the
            // first load.
            context_url = getComponent().optJSONObject("args").optString("context_url");
        }catch(Exception e) {
            e.printStackTrace();
        }

        // Handle Widget style
        styleComponent(this.container);

        return this.container;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The input listener and componentIsReady come after the view exists, so readiness is
        // reported only once a web view is in place.
        registerMIAInputListenerForView(webView);
        componentIsReady();
    }

    @Override
    public Object onMessageReceived(String communicating_component_uid, String communicating_component_type, Object message) {

        MessageModel request = new MessageModel();
        if( message instanceof MessageModel) request = (MessageModel)message;

        String eventKey = request.getTrigger_event();
        // "getView" returns the web view itself, not its container, and "toolbarClicked" forwards
        // the message text to onAction; any other event returns null.
        if ( eventKey.compareToIgnoreCase("getView") == 0 ) {
            return webView;
        } else if ( eventKey.compareToIgnoreCase("toolbarClicked") == 0 ) {
            if( request.getMessage() != null ) webView.onAction(request.getMessage().toString());
        }

        return null;
    }

    @Override
    public void onComponentsReady() {

        MessageModel getValue = new MessageModel();
        getValue.setTrigger_event("getValue");
        // The target's reply to "getValue" replaces the configured URL only when it is a non-empty
        // String; otherwise the "args" URL is loaded.
        Object contextValue = getDispatcher().dispatchMessage(onTargetUidRequested(), getValue);
        if( contextValue != null && contextValue instanceof String) {
            String contextValueStr = contextValue.toString();
            if ( contextValueStr != null && contextValueStr.length() > 0 && !contextValueStr.equalsIgnoreCase("") ) {
                context_url = contextValueStr;
            }
        }

        load(context_url);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    private void load(String url) {
        // The runnable reads context_url when it runs, not when it is posted, so calling load("a")
        // and then load("b") quickly loads "b" both times.
        context_url = url;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override public void run() {
                // The web view must be driven from the main thread
                webView.loadUrl(context_url);
            }
        });
    }

    // Ignores the request and reloads the current context_url.
    private void loadPage(Object request) {
        load(context_url);
    }

    private void loadActionUrl(Object request) {
        if( request != null ) {
            String url = request.toString();
            load(url);
        }
    }

    // Builds the URL from end_point plus query_params / arr_query_params, resolving squid values, and loads it
    private void loadActionRequest(Object request) {
        // Check with Json Object
        if( request != null && request instanceof JSONObject) {

            // Get component json and other args
            JSONObject component = (JSONObject) request;
            String end_point;
            JSONObject query_params;
            // The catch resets only end_point and query_params, so a request without "args" leaves
            // every value empty or null and ends in a load of "".
            JSONArray arr_params = null;
            try {
                end_point = component.optJSONObject("args").optString("end_point");
                query_params = component.optJSONObject("args").optJSONObject("query_params");
                arr_params = component.optJSONObject("args").optJSONArray("arr_query_params");
            }catch(Exception e) {
                end_point = "";
                query_params = null;
            }

            // A single "?" is added when either parameter source has entries and the end point
            // does not already end with one.
            if( ( (arr_params != null && arr_params.length() > 0) || (query_params != null && query_params.length() > 0) )  && end_point != null && !end_point.endsWith("?")) {
                end_point+="?";
            }
            int i = 0;
            if( query_params != null ) {
                Iterator<String> iter = query_params.keys();
                while( iter != null && iter.hasNext() ) {
                    String key = iter.next();
                    String raw_val = query_params.opt(key) != null ? query_params.opt(key).toString() : "";
                    String val = query_params.opt(key) != null ? query_params.opt(key).toString() : "";
                    // A squid value is resolved in up to three steps. MIASquid.get with the
                    // Android context is tried first. If that returns the same text, getContext is
                    // tried with the component container. If that still gives nothing usable,
                    // getContext is tried again with the raw value.
                    if( MIASquid.isSquid(val)) {
                        val = MIASquid.get(getContext(), val);
                        if( val.equalsIgnoreCase(raw_val)) {
                            val = MIASquid.getContext(getMiaBaseComponentContainer(), val);
                            if( val == null || MIASquid.isSquid(val) || val.equalsIgnoreCase("null") || val.length() == 0) {
                                val = MIASquid.getContext(getMiaBaseComponentContainer(), raw_val);
                            }
                        }
                    }
                    // A value that is unresolved, null, the text "null" or empty becomes an empty
                    // string, so the key still appears as "key=".
                    if ( val == null || MIASquid.isSquid(val) || val.equalsIgnoreCase("null") || val.length() == 0) val = "";

                    if( i == 0 && (end_point.contains("?") && !end_point.endsWith("?"))) end_point+="&";
                    else if (i > 0) end_point+="&";
                    end_point += "" + key + "=" + val;
                    i++;
                }
            }
            if( arr_params != null ) {
                for (int j = 0; j < arr_params.length(); j++) {
                    // Array entries are appended whole, with no key or "=", after the same squid
                    // resolution as keyed parameters.
                    String raw_val = arr_params.optString(j);
                    String val = arr_params.optString(j);
                    if (MIASquid.isSquid(val)) {
                        val = MIASquid.get(getContext(), val);
                        if (val.equalsIgnoreCase(raw_val)) {
                            val = MIASquid.getContext(getMiaBaseComponentContainer(), val);
                            if(val == null || MIASquid.isSquid(val) || val.equalsIgnoreCase("null") || val.length() == 0) {
                                val = MIASquid.getContext(getMiaBaseComponentContainer(), raw_val);
                            }
                        }
                    }

                    if (val == null || MIASquid.isSquid(val) || val.equalsIgnoreCase("null") || val.length() == 0)
                        val = "";

                    if (i == 0 && (end_point.contains("?") && !end_point.endsWith("?"))) end_point += "&";
                    else if (i > 0) end_point += "&";
                    end_point += val;
                    i++;
                }
            }

            if( end_point != null ) load(end_point);


        // Check with String
        }else if( request != null && request instanceof String) {
            // A String request is loaded as given, with no parameters added.
            String end_point = request.toString();
            if( end_point != null ) load(end_point);
        }
    }

    private void loadUrl(Object request) {
        if( request != null ) {
            String url = request.toString();
            load(url);
        }
    }

    private void goBack(Object request) {
        // History navigation is delegated to MIAWebView; the request is ignored.
        webView.navigateBack();
    }

    private void goForward(Object request) {
        webView.navigateForward();
    }

}
