/*
 * Turns a JSON argument object into one HTTPS request against a fixed base URL, then reports the
 * parsed JSON reply through a success block or a failure block. performApiCallWithArgs first runs
 * decodeArgs, which pulls endpoint, method and params out of the arguments and adds fixed fields.
 * The result goes to performApiCallWithMethod, which builds a query string for GET or a form
 * parameter list for POST, adds a userid read from the app resources, and runs an
 * HttpBackgroundThread kept in the one field. The listener reads the reply stream, parses it, and
 * picks the block from the reply's "error" and "code" fields.
 */
package com.zentetix.miacore.mcommerce;

import android.net.Uri;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.HttpBackgroundThread;
import com.zentetix.miacore.core.JSONParser;
import com.zentetix.miacore.core.ResponseObject;
import com.zentetix.miacore.mcommerce.interfaces.ShopAPICallEndBlock;
import com.zentetix.miacore.mcommerce.interfaces.ShopAPICallPayloadEndBlock;
import com.zentetix.miacore.utils.JSONUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MIAShopAPICall {

    /**
     * Holds the request object of the latest call; each performApiCallWithMethod replaces it, so
     * an instance tracks only its most recent request.
     */
    private HttpBackgroundThread httpBackgroundThread;

    /**
     * perform an API call with passed args
     *
     * @param args args to setup API call
     * @param success success block
     * @param failure failure block
     *
     */
    public void performApiCallWithArgs(JSONObject args, final ShopAPICallEndBlock success, final ShopAPICallEndBlock failure){
        // decodeArgs calls back before it returns, so the request starts within this call; a
        // missing method or endpoint arrives here as null.
        decodeArgs(args, new ShopAPICallPayloadEndBlock() {
            @Override
            public void onCallback(JSONObject jdata, String endpoint, String method) {
                performApiCallWithMethod(method, endpoint, jdata, new HttpBackgroundThread.OnDownloadListener() {
                    // Requests are set to the JSON response type, so this image callback has
                    // nothing to do.
                    @Override
                    public void onImageDownloadComplete(ResponseObject responseObject, int array_size, int actual_pos, Class<?> dataType, String url, String tag) {

                    }

                    @Override
                    public void onJSONDownloadListener(ResponseObject responseObject, Class<?> dataType, String url, String tag) {
                        // A reply with no stream goes to onError, which reports failure with no
                        // data.
                        if(responseObject.getInputStream() != null){
                            JSONObject jres = null;
                            try{
                                String ret = "";
                                try{
                                    // Reads the whole stream in 8192-byte chunks and decodes it as
                                    // UTF-8; if reading throws, ret stays empty and parsing still
                                    // runs on it.
                                    byte[] buffer = new byte[8192];
                                    ByteArrayOutputStream ous = new ByteArrayOutputStream();
                                    int read = 0;
                                    while( (read=responseObject.getInputStream().read(buffer)) != -1 ){
                                        ous.write(buffer, 0, read);
                                        ous.flush();
                                    }
                                    ret = ous.toString("UTF-8");

                                }catch(Exception x)
                                {
                                    x.printStackTrace();
                                }

                                // The text is parsed into a HashMap and then converted to a
                                // JSONObject; any exception here leaves jres null, which counts as
                                // an error below.
                                HashMap<String, Object> hashMap = (HashMap<String, Object>)JSONParser.getInstance().parse(ret, HashMap.class);

                                jres = JSONUtils.HashMapToJSONObject(hashMap);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            // A reply fails when it is null, has an "error" key, or has a non-null
                            // "code" whose text is not 200; for example {"code":"200"} and
                            // {"code":200} succeed, {"code":404} fails, and a reply with neither
                            // key succeeds.
                            boolean isError = (jres == null || jres.has("error") || (jres.has("code") && jres.opt("code") != null && !jres.opt("code").toString().equalsIgnoreCase("200"))) ? true: false;
                            if(!isError){
                                // Both blocks get the reply in the first and second positions; on
                                // the failure path it may be null.
                                success.onCallback(jres, jres, true);
                            }
                            else{
                                failure.onCallback(jres, jres, false);
                            }
                        }
                        else{
                            onError(responseObject, dataType, url);
                        }
                    }

                    @Override
                    public void onError(ResponseObject responseObject, Class<?> dataType, String url) {
                        // Transport failures give the failure block no reply, so callers see null
                        // for both objects.
                        failure.onCallback(null, null, false);
                    }
                });
            }
        });
    }

    /**
     * perform an API call to the MIA APIs
     *
     * @param method request method GET or POST
     * @param endpoint endpoint to hit
     * @param data data to add as parameters
     * @param onDownloadListener listener to capture response and errors
     *
     */
    private void performApiCallWithMethod(String method, String endpoint, JSONObject data, HttpBackgroundThread.OnDownloadListener onDownloadListener){
        // The endpoint, with any query built below, is appended to this base, so the endpoint
        // supplies its own leading slash, as the channel paths "/v2/ecommerce/..." do.
        String stringURL = "https://api.shopservice.example";
        // The method name is kept as the request tag, replies are read as JSON, and no progress
        // dialog is shown.
        httpBackgroundThread = new HttpBackgroundThread(MIAShopCartManager.getService(), "", onDownloadListener);
        httpBackgroundThread.setTag(method);
        httpBackgroundThread.setResp_type(HttpBackgroundThread.RESP_TYPE_JSON);
        httpBackgroundThread.setShowDialog(false);
        // Method matching ignores case; any method other than GET or POST sets no request mode and
        // no parameters, only the URL.
        if(method.equalsIgnoreCase("GET")){
            httpBackgroundThread.setReq_mode("GET_HTTPS");
            if(endpoint != null){
                // Ensuring a "?" lets the loop append pairs directly; for example "/cart.php"
                // becomes "/cart.php?" before the first key.
                if(!endpoint.contains("?")) {
                    endpoint = endpoint+"?";
                }
                int added = 0;
                // if data
                if(data != null) {
                    Iterator<String> keys = data.keys();
                    while (keys != null && keys.hasNext()) {
                        String key = keys.next();
                        // Missing values, empty values and the text "null" in any case all become
                        // an empty value; e.g. {"a":null} yields "a=".
                        String val = data.opt(key) != null ? data.opt(key).toString(): "";
                        if(val == null || val.equalsIgnoreCase("null") || val.length() == 0){
                            val = "";
                        }
                        // The first parameter gets a leading "&" only if the endpoint already has
                        // a query; e.g. "/a?x=1" becomes "/a?x=1&k=v", while "/a?" becomes
                        // "/a?k=v".
                        if(added == 0 && endpoint.contains("?") && !endpoint.endsWith("?")){
                            endpoint = endpoint + "&";
                            // append to url first time around only if necessary
                        }
                        else if(added > 0){
                            endpoint = endpoint + "&";
                            // separate subsequent parameters
                        }
                        // Keys are appended as given; values are URL encoded.
                        endpoint = endpoint + key+"="+Uri.encode(val);
                        added++;
                    }
                }

                // add user id
                if(!endpoint.contains("userid")){
                    if(endpoint.contains("?") && !endpoint.endsWith("?")){
                        endpoint = endpoint + "&userid="+MIAShopCartManager.getService().getResources().getString(R.string.user_id);
                    }
                    else if(endpoint.contains("?") && endpoint.endsWith("?")){
                        endpoint = endpoint + "userid="+MIAShopCartManager.getService().getResources().getString(R.string.user_id);
                    }
                    else if(!endpoint.contains("?")){
                        endpoint = endpoint + "?userid="+MIAShopCartManager.getService().getResources().getString(R.string.user_id);
                    }
                }
            }
        }
        else if(method.equalsIgnoreCase("POST")){
            httpBackgroundThread.setReq_mode("POST_HTTPS");
            // POST sends the resource userid first and then every payload key as text, so a
            // payload userid is sent as a second pair rather than replacing it.
            ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("userid", MIAShopCartManager.getService().getResources().getString(R.string.user_id)));
            if(data != null){
                Iterator<String> it = data.keys();
                while(it.hasNext()) {
                    String key = it.next();
                    Object val = data.opt(key);
                    nvps.add(new BasicNameValuePair(key, val != null?val.toString():""));
                }
            }
            httpBackgroundThread.setPostParams(nvps);
        }
        // For POST the endpoint is appended unchanged and all parameters travel in the body.
        stringURL = stringURL + endpoint;
        httpBackgroundThread.setUrl(stringURL);
        httpBackgroundThread.run();
    }

    /**
     * helper method to extract args from JSON arguments for API call
     *
     * @param args API call arguments
     * @param shopAPICallPayloadEndBlock block to return decoded endpoint, method and payload
     *
     */
    private void decodeArgs(JSONObject args, ShopAPICallPayloadEndBlock shopAPICallPayloadEndBlock){
        // A missing endpoint or method stays null and is passed on as null.
        String endpoint = null;
        String method = null;
        JSONObject jpayload = null;
        if(args.has("endpoint")){
            endpoint = args.optString("endpoint");
        }
        if(args.has("method")){
            method = args.optString("method");
        }
        if(args.has("params")){
            // optJSONObject returns the nested object itself, so the fields put below also change
            // the caller's params object.
            jpayload = args.optJSONObject("params");
        }
        if(jpayload == null){
            jpayload = new JSONObject();
        }
        try{
            // Every request built here carries force_qty_increase set to "1", whether or not
            // params was given.
            jpayload.put("force_qty_increase", "1");
        }catch (JSONException je){
            je.printStackTrace();
        }
        // A top-level session_id is copied into the payload, overwriting any session_id given
        // inside params.
        if(args.has("session_id")){
            try{
                jpayload.put("session_id", args.optString("session_id"));
            }catch (JSONException je){
                je.printStackTrace();
            }
        }
        // With a null block nothing is sent.
        if(shopAPICallPayloadEndBlock != null){
            shopAPICallPayloadEndBlock.onCallback(jpayload, endpoint, method);
        }
    }

}
