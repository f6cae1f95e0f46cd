/*
 * Wraps a WebView for the app. init applies settings and installs a client that passes page start,
 * finish and failure events to the registered load listeners. Touch and scroll overrides turn raw
 * events into dragging, settling and idle states for one scroll listener. Clicked links reload in
 * this same view, except js-call and webview_url links: these are consumed, and when the current
 * page shares the host of the last URL given to loadUrl, the JSON they carry becomes an action for
 * MIAActionsManager. The constructors only call super, so callers must run init before the client
 * and settings take effect.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zentetix.miacore.components.actions.MIAActionsManager;
import com.zentetix.miacore.components.listeners.WebViewLoadListener;
import com.zentetix.miacore.components.listeners.WebViewScrollListener;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class MIAWebView extends AdvancedWebView{

    /**
     * Values passed to onScrollStateChanged; callState reports a value only when it differs from
     * the previous one.
     */
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;
    public static final int SCROLL_STATE_IDLE = 3;

    private WebViewScrollListener webViewScrollListener;
    private ArrayList<WebViewLoadListener> webViewLoadListeners;
    private Activity activity;
    private boolean touching = false;
    /**
     * Starting at IDLE means the first idle timeout after construction reports nothing until a
     * drag has moved the state elsewhere.
     */
    private int lastState = SCROLL_STATE_IDLE;
    /**
     * Bound to the main looper, so the idle runnable always runs on the UI thread, where the touch
     * and scroll callbacks that change touching also run.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private String lastActionCalled = null;
    private String appUrl = null;

    /**
     * Fires only after 225 ms pass with no scroll change; a finger still down keeps the state at
     * DRAGGING even if the content has stopped.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if(!touching) {
                callState(SCROLL_STATE_IDLE);
            }
        }
    };

    public MIAWebView(Context context){
        super(context);
    }

    public MIAWebView(Context context,AttributeSet attrs){
        super(context,attrs);
    }

    public MIAWebView(Context context,AttributeSet attrs,int defStyle){
        super(context,attrs,defStyle);
    }

    /**
     * Must run before the first page load, since the client installed here is what feeds the load
     * listeners and routes js-call links.
     */
    public void init() {
        setInitialScale(1);
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(final WebView view, final int newProgress) {
                super.onProgressChanged(view, newProgress);
                Logger.onChannel(Channel.DEBUG, "# PROGRESS : " + newProgress);
            }
        });

        setWebViewClient(new CustomWebViewClient());
        setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        this.setScrollbarFadingEnabled(false);
        getSettings().setPluginState(WebSettings.PluginState.ON);
        getSettings().setBuiltInZoomControls(false);
        getSettings().setSupportZoom(false);
        getSettings().setDisplayZoomControls(false);
        getSettings().setUseWideViewPort(true);
        getSettings().setSupportMultipleWindows(true);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        getSettings().setLoadsImagesAutomatically(true);
        getSettings().setLightTouchEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setLoadWithOverviewMode(true);
    }

    /**
     * Built-in zoom controls stay hidden even when zoom is enabled, so enabling gives pinch zoom
     * without on-screen buttons.
     */
    public void setZoomEnabled(boolean enabled) {
        getSettings().setBuiltInZoomControls(enabled);
        getSettings().setSupportZoom(enabled);
        getSettings().setDisplayZoomControls(false);
    }

    @Override
    public void loadUrl(String url) {
        // the page that the app itself opens; the links followed in it load past this (see CustomWebViewClient)
        appUrl = url;
        super.loadUrl(url);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setWebViewScrollListener(WebViewScrollListener webViewScrollListener) {
        this.webViewScrollListener = webViewScrollListener;
    }

    /**
     * Debounce: each scroll change cancels the pending idle check and schedules a new one. A fling
     * sending scroll events every frame keeps pushing it back, so IDLE arrives 225 ms after the
     * last one.
     */
    private void delay(){
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable,225);
    }

    private void callState(int state){
        if(lastState != state) {
            lastState = state;
            if(webViewScrollListener != null){
                webViewScrollListener.onScrollStateChanged(state);
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        delay();
        if(webViewScrollListener != null){
            webViewScrollListener.onScrolled(l,t,oldl,oldt);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the first DOWN or MOVE of a gesture reports DRAGGING; later MOVE events leave
        // touching true. Lifting the finger posts no idle timer, so a tap with no scroll stays at
        // SETTLING until a later scroll change starts the timer.
        if(!touching && (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)){
           touching = true;
            callState(SCROLL_STATE_DRAGGING);
        }else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_CANCEL) {
            touching = false;
            callState(SCROLL_STATE_SETTLING);
        }
        // State tracking only observes events; the WebView still handles every event as usual.
        return super.onTouchEvent(event);
    }

    /**
     * The list is created on the first add, so it stays null, and the client loops skip it, until
     * a listener registers.
     */
    public void addWebViewLoadListener(WebViewLoadListener webViewLoadListener) {
        if (webViewLoadListeners == null) {
            webViewLoadListeners = new ArrayList<WebViewLoadListener>();
        }
        webViewLoadListeners.add(webViewLoadListener);
    }

    /**
     * The recorded action reaches the load listeners at the next onPageFinished and is cleared
     * there. No action is recorded when there is no history to go back to.
     */
    public void navigateBack() {
        if (canGoBack()) {
            lastActionCalled = "back";
            goBack();
        }
    }

    public void navigateForward() {
        if (canGoForward()) {
            lastActionCalled = "forward";
            goForward();
        }
    }

    /**
     * Matching ignores case. Any other string, or null, does nothing.
     */
    public void onAction(final String action) {
        if (action != null) {
            if (action.equalsIgnoreCase("back")) {
                navigateBack();
            } else if (action.equalsIgnoreCase("forward")) {
                navigateForward();
            }
        }
    }

    /**
     * For "js-call:{"class":"X"}", substring(8) skips the seven-character prefix plus one
     * separator. The text is then cut from the first "{" to the last "}" and parsed. Without
     * braces, the substring call throws and the catch below only prints the trace.
     */
    public void onJSCall(String url) {
        try {
            if (url.startsWith("js-call")) {

                String action = url.substring(8);
                action = action.substring(action.indexOf("{"), action.lastIndexOf("}") + 1);
                JSONObject jsonObject = new JSONObject(action);

                // A status of "success", in any case, means the page is done: the view goes back
                // instead of running an action.
                if (jsonObject.optString("status") != null && jsonObject.optString("status").equalsIgnoreCase("success")) {
                    onBackPressed();
                } else {

                    String classObj = null;
                    JSONObject argsObj = null;

                    String controllerClassObj = null;
                    String controllerInstanceIdObj = null;
                    JSONObject controllerArgsObj = null;
                    JSONObject controllerContextObj = null;


                    if (jsonObject.has("class")) {
                        classObj = jsonObject.getString("class");
                    }
                    if (jsonObject.has("args")) {
                        argsObj = jsonObject.getJSONObject("args");

                        if (argsObj.has("controller_class")) {
                            controllerClassObj = argsObj.getString("controller_class");
                        }
                        if (argsObj.has("controller_instance_id")) {
                            controllerInstanceIdObj = argsObj.getString("controller_instance_id");
                        }
                        if (argsObj.has("controller_args")) {
                            controllerArgsObj = argsObj.getJSONObject("controller_args");
                        }
                        if (argsObj.has("controller_context")) {
                            controllerContextObj = argsObj.getJSONObject("controller_context");
                        }
                    }

                    // Rebuilds the action so args always has controller_args and
                    // controller_context, empty when the page sent none. With no "args" key,
                    // argsObj stays null, the put calls below throw, and the catch skips the
                    // action.
                    JSONObject payloadMap = new JSONObject();
                    JSONObject controllerArgsMap = new JSONObject();
                    JSONObject controllerContextMap = new JSONObject();

                    // Copies each key and value into a fresh object, one level deep.
                    if (controllerArgsObj != null) {
                        Iterator<String> keys = controllerArgsObj.keys();
                        while (keys.hasNext()) {
                            String k = keys.next();
                            Object v = controllerArgsObj.get(k);
                            controllerArgsMap.put(k, v);
                        }
                    }

                    if (controllerContextObj != null) {
                        Iterator<String> keys = controllerContextObj.keys();
                        while (keys.hasNext()) {
                            String k = keys.next();
                            Object v = controllerContextObj.get(k);
                            controllerContextMap.put(k, v);
                        }
                    }

                    if (controllerClassObj != null) {
                        argsObj.put("controller_class", controllerClassObj);
                    }
                    if (controllerInstanceIdObj != null) {
                        argsObj.put("controller_instance_id", controllerInstanceIdObj);
                    }
                    argsObj.put("controller_args", controllerArgsMap);
                    argsObj.put("controller_context", controllerContextMap);

                    payloadMap.put("class", classObj);
                    payloadMap.put("args", argsObj);

                    // The action runs against whichever activity UIService reports as visible, not
                    // against the activity given to setActivity.
                    MIAActionsManager.executeAction(UIService.getVisibleActivity(), payloadMap, null, null);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public class CustomWebViewClient extends WebViewClient{

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Logger.onChannel(Channel.DEBUG, "# WEBVIEW LOAD START : " + url);
            if (webViewLoadListeners != null) {
                for (WebViewLoadListener webViewLoadListener : webViewLoadListeners) {
                    webViewLoadListener.onPageLoadStart();
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean ret = false;
            try {
                // Both kinds of link are always consumed (ret true), but onJSCall only acts on
                // ones starting with "js-call". A page that cannot be matched to appUrl's host is
                // ignored without a log entry.
                if (url != null && (url.startsWith("js-call") || url.contains("webview_url"))) {
                    // only a page of the host that the app opened may call the app
                    String pageHost = view.getUrl() == null ? null : Uri.parse(view.getUrl()).getHost();
                    if (pageHost != null && appUrl != null && pageHost.equalsIgnoreCase(Uri.parse(appUrl).getHost())) {
                        onJSCall(url);
                    }
                    ret = true;
                }else{
                    // Calls the superclass load directly, so following a link does not replace
                    // appUrl. If anything throws before ret is set, false is returned and the
                    // WebView loads the URL itself.
                    MIAWebView.super.loadUrl(url);
                    ret = true;
                }
            } catch (Exception e) {
            }
            Logger.onChannel(Channel.DEBUG, "# WEBVIEW OVERRIDING " + ret + " ON URL " + url);
            return ret;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Logger.onChannel(Channel.DEBUG, "# WEBVIEW LOAD FINISH : " + url);
            // Every finished load reports lastActionCalled. A back or forward is reported only
            // with the first page that finishes after it, since the field is reset to null right
            // after.
            if (webViewLoadListeners != null) {
                for (WebViewLoadListener webViewLoadListener : webViewLoadListeners) {
                    webViewLoadListener.onPageLoadEnd(lastActionCalled);
                }
            }
            lastActionCalled = null;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Logger.onChannel(Channel.DEBUG,"# WEBVIEW RECEIVED ERROR !!! ");
            if(webViewLoadListeners != null){
                for(WebViewLoadListener webViewLoadListener : webViewLoadListeners){
                    // The error's toString text is the only detail listeners receive. The same
                    // listeners also get onPageLoadFail for HTTP and SSL failures below.
                    webViewLoadListener.onPageLoadFail(error.toString());
                }
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            Logger.onChannel(Channel.DEBUG,"# WEBVIEW RECEIVED HTTP ERROR !!! ");
            if(webViewLoadListeners != null){
                for(WebViewLoadListener webViewLoadListener : webViewLoadListeners){
                    webViewLoadListener.onPageLoadFail(errorResponse.toString());
                }
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The default WebViewClient handling cancels the load on an SSL error, so listeners
            // hear of a failure that has already stopped the page.
            super.onReceivedSslError(view, handler, error);
            Logger.onChannel(Channel.DEBUG,"# WEBVIEW RECEIVED SSL ERROR !!! ");
            if(webViewLoadListeners != null){
                for(WebViewLoadListener webViewLoadListener : webViewLoadListeners){
                    webViewLoadListener.onPageLoadFail(error.toString());
                }
            }
        }
    }

}
