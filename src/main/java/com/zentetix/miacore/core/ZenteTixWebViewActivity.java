/*
 * Shows a web page in a WebView on top of ZenteTixActivity, choosing its address from the
 * launching intent. onCreate parses the controller_args extra and its components list, then
 * onCreateContentView builds url from the first mia.http_request component, lets several intent
 * extras replace it, and posts the load to the main thread. The WebClient inner class keeps the
 * progress dialog and offline views in step with page loads, records the last finished address in
 * lastUrl, and turns js-call links from pages on the same host as url into actions run by
 * MIAActionsManager. The retry view reloads the same url through updateUI.
 */
package com.zentetix.miacore.core;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.flurry.android.FlurryAgent;
import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIASquid;
import com.zentetix.miacore.components.actions.MIAActionsManager;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class ZenteTixWebViewActivity extends ZenteTixActivity {

    /**
     * Parsed from the controller_args intent extra; it is an empty map when parsing that extra
     * throws.
     */
    private LinkedTreeMap<String,Object> controller_args = null;

    /**
     * Component descriptors read from controller_args under components; onCreateContentView scans
     * them for an HTTP request to build the address.
     */
    private ArrayList<LinkedTreeMap> components = null;

    private WebView webView;

    /**
     * Address of the last page that finished loading; shouldOverrideUrlLoading uses it to avoid
     * loading that same address again.
     */
    private String lastUrl = null;

    /**
     * Address this screen loads, reused by retries and as the host that js-call links must match.
     */
    private String url;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.web_view_layout, R.id.container);

        // Logs the launching intent's extras for debugging.
        HashMapUtils.printObjectMap(Utils.getBundleValues(this));

        try {

            // A missing extras bundle throws here and the catch falls back to an empty map, so
            // controller_args is never left null.
            String controller_args_json = getActivity().getIntent().getExtras().getString("controller_args");

            // parse the controller arguments JSON
            controller_args = (LinkedTreeMap) JSONParser.getInstance().parse(controller_args_json,LinkedTreeMap.class);

        }catch (Exception ex) {
            ex.printStackTrace();
            controller_args = new LinkedTreeMap<String, Object>();
        }

        try {

            // A components value that is not a list fails the cast, and the catch substitutes an
            // empty list.
            components = (ArrayList<LinkedTreeMap>) controller_args.get("components");

        }catch (Exception ex) {
            ex.printStackTrace();
            components = new ArrayList<LinkedTreeMap>();
        }

        // Runs only after controller_args and components are set, since the address search reads
        // components.
        onCreateContentView();
    }

    @Override
    public void onCreateContentView() {

        // Progress stays visible until a page finishes or fails, or until the posted load finds no
        // address.
        showProgressDialog();

        // Retry reloads the same address; tvRetry comes from the base class.
        tvRetry.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {

                updateUI();
            }

        });


        webView = (WebView) findViewById(R.id.web_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);


        // Wide viewport with overview mode makes the WebView zoom pages out to fit the screen
        // width.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);


        // Routes page events and link clicks through WebClient below.
        webView.setWebViewClient(new WebClient());

        //set height
        ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
        // The WebView is sized to the full display height.
        layoutParams.height = Utils.getDisplayHeight(mContext);
        webView.setLayoutParams(layoutParams);


        // The whole component scan shares one catch, so an error in any component stops the scan
        // and leaves url for the fallbacks below.
        try {

            // build the url from the first "mia.http_request" component
            for (LinkedTreeMap<String, Object> component : components) {

                String component_name = component.get("name").toString();
                Logger.onChannel(Channel.DEBUG,"# FETCHING : "+component_name);

                if(component.containsKey("name")) {

                    if(component.get("name")!=null && component.get("name").toString().equalsIgnoreCase("mia.http_request")) {

                        LinkedTreeMap<String, Object> requestParms = (LinkedTreeMap<String, Object>) component.get("args");
                        String end_point = (String) requestParms.get("end_point");


                        // Example: api/items becomes api/items?, while api/items?a=1 is left as it
                        // is.
                        if(!(end_point.contains("?") || end_point.endsWith("/"))) {
                            end_point+="?";
                        }

                        Logger.onChannel(Channel.DEBUG,"# FETCHING mia.http_request : END_POINT : "+end_point);


                        if(requestParms.containsKey("arr_query_params")) {

                            //[LIST_STYLE]
                            String arr_query_params_str = requestParms.get("arr_query_params").toString();
                            // List style appends each resolved value directly with no separator,
                            // so any key= or & text has to come from the values themselves.
                            String [] arr_query_params = (String[]) JSONParser.getInstance().parse(arr_query_params_str,String[].class);
                            Logger.onChannel(Channel.DEBUG,"# FETCHING mia.http_request : PARAMS : "+arr_query_params.toString());

                            for (int i = 0; i < arr_query_params.length; i++) {

                                String singleQryParam = arr_query_params[i];
                                // MIASquid.get turns each listed entry into the text that is
                                // appended.
                                String dataValue = MIASquid.get(this, singleQryParam);

                                Logger.onChannel(Channel.DEBUG, "# FETCHING mia.http_request : SINGLE PARAM : " + dataValue);

                                end_point += dataValue;
                            }

                        }else if(requestParms.containsKey("query_params")) {

                            //[MAP_STYLE]
                            String query_params_str = requestParms.get("query_params").toString();
                            LinkedTreeMap<String, Object> query_params = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(query_params_str,LinkedTreeMap.class);

                            Logger.onChannel(Channel.DEBUG,"# FETCHING mia.http_request : PARAMS : "+query_params.toString());

                            for (Map.Entry<String, Object> entry : query_params.entrySet()) {

                                String paramKey = entry.getKey();
                                String paramValue = entry.getValue().toString();
                                String paramRealValue = MIASquid.get(this, paramValue);

                                Logger.onChannel(Channel.DEBUG, "# FETCHING mia.http_request : SINGLE PARAM : "+paramKey+"="+paramRealValue);

                                // The first pair follows ? directly and later ones get &; example:
                                // api/items? with id and page resolving to 7 and 2 gives
                                // api/items?id=7&page=2.
                                end_point+=((end_point.endsWith("?"))?"":"&")+paramKey+"="+paramRealValue;
                            }

                        }

                        // Strips the literal text tofix=0& from the finished address.
                        url = end_point.replace("tofix=0&","");
                        Logger.onChannel(Channel.DEBUG,"# FETCHING mia.http_request : FULL_URL_TO_CALL : "+url);

                        // Only the first mia.http_request component is used.
                        break;
                    }


                }

            }

        }catch (Exception ex) {
            ex.printStackTrace();
        }


        //load from intent
        try {

            // A String url extra overrides the address built from components.
            Object url_param = Utils.getBundleValue(getIntent(), "url");

            if(url_param!=null && url_param instanceof String) {
                url = url_param.toString();
            }

        }catch (Exception ex) {
            ex.printStackTrace();
        }
        //load from intent
        try {

            // context_url is read only when no address has been found yet.
            if(url==null || url.length()==0) {
                Object url_param = Utils.getBundleValue(getIntent(), "context_url");

                if(url_param!=null && url_param instanceof String) {
                    url = url_param.toString();
                }
            }

        }catch (Exception ex) {
            ex.printStackTrace();
        }

        try {

            // Next fallback is the web_url key of the controller_args extra; a missing key throws
            // in toString, the catch swallows it and url stays as it was.
            if(url==null || url.length()==0) {
                //controller_args -> web_url
                Object objController_args = Utils.getBundleValue(getIntent(),"controller_args");
                HashMap<String,Object> controllerArgs = (HashMap<String, Object>) JSONParser.getInstance().parse(objController_args.toString(),HashMap.class);
                url =  controllerArgs.get("web_url").toString();
            }

        }catch (Exception ex) {
            ex.printStackTrace();
        }

        try {

            Object context_args = Utils.getBundleValue(getIntent(),"context_args");
            // A webview_url in the context_args extra is applied last, so it wins over every
            // earlier source.
            LinkedTreeMap<String,String> contextArgs = (LinkedTreeMap<String,String>) JSONParser.getInstance().parse(context_args.toString(),LinkedTreeMap.class);
            if(contextArgs.get("webview_url")!=null) {
                url = contextArgs.get("webview_url");
            }

        }catch (Exception ex) {
            ex.printStackTrace();
        }

        // Addresses ending in .pdf are wrapped in Google's embedded document viewer so the page
        // can show the file.
        if(url!=null && url.endsWith(".pdf")) {
            url = "http://drive.google.com/viewerng/viewer?embedded=true&url="+url;
        }

        // Only null gets the default address; an empty string stays, and the posted load then just
        // hides the progress.
        if(url==null) {
            url = "https://www.default-home.example";
        }

        Logger.onChannel(Channel.DEBUG,"# URL TO CALL : "+ url);

        // load the url on the main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                // This runs later on the main looper, after onCreateContentView has returned; an
                // empty address only hides the progress.
                if(url!=null && url.length()>0) {
                    webView.loadUrl(url);
                }else{
                    hideProgressDialog();
                }

            }
        });

    }


    /**
     * Reloads the current url.
     * */
    private void updateUI() {
        // Shows progress again; onPageFinished or onReceivedError hides it once the reload ends.
        showDialog();

        if(webView!=null && url!=null && url.length()>0) {
            webView.loadUrl(url);
        }

    }

    private class WebClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Shows the no-network or no-data view depending on the inherited haveNet flag, and
            // hides progress either way.
            dissmissDialog();

            if (!haveNet) {

                handleExceptions(webView, offlineBody, loadingDialog, "nonet");

            } else {
                handleExceptions(webView, offlineBody, loadingDialog, "nodata");
            }
            hideProgressDialog();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Logger.onChannel(Channel.DEBUG,"# onPageStarted: "+ url);
        }

        @Override
        public void onPageFinished(WebView webview, String url) {
            super.onPageFinished(webview, url);

            // Recorded so a later link to this same address is not reloaded.
            lastUrl = url;

            Logger.onChannel(Channel.DEBUG,"# onPageFinished: "+ url);

            // Even a finished load switches to the no-network view when haveNet is false.
            if (!haveNet) {

                handleExceptions(webView, offlineBody, loadingDialog, "nonet");

            }

            dissmissDialog();
            hideProgressDialog();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Logger.onChannel(Channel.DEBUG,"# shouldOverrideUrlLoading: "+ url);

            try {

                // js-call links are not loaded as pages; they carry a JSON action for the app.
                if(url.startsWith("js-call")) {

                    // only a page of the host that the screen was opened on may call the app
                    String pageHost = view.getUrl()==null ? null : Uri.parse(view.getUrl()).getHost();
                    // The host is compared with the screen's url, not with any page navigated to
                    // later, so js-call links from other hosts are dropped; returning true keeps
                    // them from loading.
                    if(pageHost==null || !pageHost.equalsIgnoreCase(Uri.parse(ZenteTixWebViewActivity.this.url).getHost())) {
                        return true;
                    }

                    // skip the "js-call" prefix and its separator
                    String callPayload = url.substring(8);

                    // The JSON runs from the first { to the last }; example: for a payload of
                    // x={"class":"a"} the JSON is {"class":"a"}. A payload without braces makes
                    // substring throw and the catch returns false.
                    int jsonStartIndex = callPayload.indexOf("{");
                    int jsonEndIndex = callPayload.lastIndexOf("}");
                    String callJson = callPayload.substring(jsonStartIndex,jsonEndIndex+1);

                    JSONObject jsonObject = new JSONObject(callJson);

                    // A success status closes the screen and returns false, leaving the address to
                    // the WebView.
                    if(jsonObject.optString("status")!=null && jsonObject.optString("status").equalsIgnoreCase("success")) {

                        onBackPressed();

                        return false;

                    }

                    String strClass = null;
                    JSONObject argsObject = null;


                    String controller_class = null;
                    String controller_instance_id = null;
                    JSONObject controller_args = null;
                    JSONObject controller_context = null;


                    // Picks out class and the four controller fields of args; fields that are
                    // absent stay null.
                    if(jsonObject.has("class")) {
                        strClass = jsonObject.getString("class");
                    }

                    if(jsonObject.has("args")) {
                        argsObject = jsonObject.getJSONObject("args");

                        if(argsObject.has("controller_class")) {
                            controller_class = argsObject.getString("controller_class");
                        }
                        if(argsObject.has("controller_instance_id")) {
                            controller_instance_id = argsObject.getString("controller_instance_id");
                        }
                        if(argsObject.has("controller_args")) {
                            controller_args = argsObject.getJSONObject("controller_args");
                        }
                        if(argsObject.has("controller_context")) {
                            controller_context = argsObject.getJSONObject("controller_context");
                        }

                    }

                    JSONObject jsonClass = new JSONObject();
                    JSONObject jsonControllerArgs = new JSONObject();
                    JSONObject jsonControllerContext = new JSONObject();


                    // controller_args and controller_context are copied key by key into fresh
                    // objects, which then replace the originals inside args.
                    if(controller_args!=null) {
                        Iterator<String> keys = controller_args.keys();
                        while (keys.hasNext()) {
                            String paramKey = keys.next();
                            Object paramValue = controller_args.get(paramKey);
                            jsonControllerArgs.put(paramKey,paramValue);
                        }
                    }

                    if(controller_context!=null) {

                        Iterator<String> keys = controller_context.keys();
                        while (keys.hasNext()) {
                            String paramKey = keys.next();
                            Object paramValue = controller_context.get(paramKey);
                            jsonControllerContext.put(paramKey,paramValue);
                        }

                    }



                    // The controller fields are written back into argsObject, so the action
                    // receives the args it was sent, with the two nested objects swapped for their
                    // copies.
                    if(controller_class!=null) {
                        argsObject.put("controller_class",controller_class);
                    }
                    if(controller_instance_id!=null) {
                        argsObject.put("controller_instance_id",controller_instance_id);
                    }
                    if(jsonControllerArgs!=null) {
                        argsObject.put("controller_args",jsonControllerArgs);
                    }
                    if(jsonControllerContext!=null) {
                        argsObject.put("controller_context",jsonControllerContext);
                    }


                    if(strClass!=null) {
                        jsonClass.put("class",strClass);
                    }
                    if(argsObject!=null) {
                        jsonClass.put("args",argsObject);
                    }


                    // execute the action requested by the page
                    MIAActionsManager.executeAction(ZenteTixWebViewActivity.this.getActivity(), jsonClass, null, null);

                    // The action was handed to MIAActionsManager with this activity and no further
                    // arguments; true keeps the WebView from loading the js-call address.
                    hideProgressDialog();

                    return true;

                }else{

                    // A link to the address that last finished loading, compared ignoring case, is
                    // not loaded again; other links load in this same view, and true tells the
                    // WebView the navigation was handled here.
                    if(lastUrl!=null && lastUrl.equalsIgnoreCase(url)) {
                        Logger.onChannel(Channel.DEBUG,"# repeated url: "+ url);
                    }else{
                        view.loadUrl(url);
                    }

                    hideProgressDialog();

                    return true;

                }


            }catch (Exception ex) {
                // Any failure while handling a link hides progress and returns false, letting the
                // WebView load the address itself.
                ex.printStackTrace();
                hideProgressDialog();
                return false;
            }

        }
    }

    /**
     * Alias of showProgressDialog used by updateUI.
     */
    private void showDialog() {
        showProgressDialog();
    }

    /**
     * Alias of hideProgressDialog used by WebClient.
     */
    private void dissmissDialog() {
        hideProgressDialog();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Ends the Flurry analytics session; onStart registers it again through Utils.
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registers with Flurry through Utils each time the screen starts; onStop ends that
        // session.
        Utils.registerFlurryAgent(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }




}
