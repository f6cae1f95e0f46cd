/*
 * Sends loyalty tracking posts to one fixed endpoint and does not wait for their result.
 * loyaltyCall adds the user id resource, the session token and the locale language code to the
 * caller's parameters, then routes to dailyAccessCall or shareContentCall according to the call
 * type. Both methods turn the map into name-value pairs, append task and channel, and hand the
 * pairs to prepareHttpBackgroundThread for a JSON POST with no dialog. Replies go through
 * parseResponse only to be logged on the debug channel; the error and image callbacks do nothing.
 */
package com.zentetix.miacore.utils;

import android.app.Activity;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.HttpBackgroundThread;
import com.zentetix.miacore.core.JSONParser;
import com.zentetix.miacore.core.ResponseObject;
import com.zentetix.miacore.core.SessionProvider;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoyaltyManager {

    /**
     * Every call type posts to this one URL; the kind of event travels only in the task and
     * channel parameters.
     */
    private static final String BASE_URL    = "https://api.vendor.example/v2/loyalty/loyaltymanager.php";

    /**
     * Each constant maps to a posted channel value: DAILY_ACCESS to daily_access, and the four
     * SHARE_ constants to facebook, twitter, email and whatsapp.
     */
    public enum CallType {
        DAILY_ACCESS,
        SHARE_FACEBOOK,
        SHARE_TWITTER,
        SHARE_EMAIL,
        SHARE_WHATSAPP
    }

    //PUBLIC - CALL : LOYALTY

    public static void loyaltyCall(   Activity activity,
                                      final HashMap<String,String> params,
                                      final CallType callType   ) {

        // A non-null map is filled in place, so the caller's own map gains userid, token and
        // ccode, and any same-named keys already in it are overwritten.
        HashMap<String,String> postParams = params;

        if(postParams == null) postParams = new HashMap<>();

        // Each of the three values is guarded on its own, so a failure to read one only prints a
        // trace and the post is still sent without that key.
        try { postParams.put("userid",  activity.getResources().getString(R.string.user_id));   } catch (Exception e){e.printStackTrace();}

        try { postParams.put("token",   SessionProvider.getSessionToken(activity) );    } catch (Exception e) {e.printStackTrace();}

        // ccode holds only the language part of the current locale, e.g. "it" for an Italian
        // locale that also has a country.
        try { postParams.put("ccode",   LocaleUtils.getInstance().getLocale(activity).getLanguage());    }catch (Exception e) {e.printStackTrace();}

        // Every type other than DAILY_ACCESS goes to shareContentCall, which picks the channel
        // from the type.
        if(callType == CallType.DAILY_ACCESS) {

            LoyaltyManager.dailyAccessCall(activity, postParams);

        } else { LoyaltyManager.shareContentCall(activity, postParams, callType); }

    }

    //PRIVATE - UTILS

    /**
     * Prepare the background POST request to the loyalty endpoint for the current call
     * */
    private static HttpBackgroundThread prepareHttpBackgroundThread( Activity activity,
                                                                     ArrayList<NameValuePair> params,
                                                                     HttpBackgroundThread.OnDownloadListener onDownload) {

        HttpBackgroundThread httpBackgroundThread = new HttpBackgroundThread(   activity,
                                                                                BASE_URL,
                                                                                onDownload);

        httpBackgroundThread.setTag("POST");
        httpBackgroundThread.setReq_mode("POST");
        httpBackgroundThread.setResp_type(HttpBackgroundThread.RESP_TYPE_JSON);
        httpBackgroundThread.setShowDialog(false);
        // The pairs built by the caller become the POST parameters; the response type is set to
        // JSON and no progress dialog is shown.
        httpBackgroundThread.setPostParams(params);

        return httpBackgroundThread;
    }

    //ENDPOINT CALL FOR THE TYPE OF LOYALTY : DAILY_ACCESS
    private static void dailyAccessCall( Activity activity, HashMap<String,String> postParams ) {

        ArrayList<NameValuePair> params = new ArrayList<>();

        // HashMap iteration order is unspecified, so the caller's pairs are posted in no fixed
        // order; task and channel are appended after them and would appear twice if the map
        // already held those keys.
        for(Map.Entry<String,String> p : postParams.entrySet()) { params.add(new BasicNameValuePair(p.getKey(),p.getValue())); }

        params.add(new BasicNameValuePair("task", "trackshare"));

        params.add(new BasicNameValuePair("channel", "daily_access"));

        HttpBackgroundThread.OnDownloadListener onDownload = new HttpBackgroundThread.OnDownloadListener() {
            @Override
            public void onImageDownloadComplete(ResponseObject responseObject, int array_size, int actual_pos, Class<?> jsonClass, String url, String tag) { }

            @Override
            public void onJSONDownloadListener(ResponseObject responseObject, Class<?> jsonClass, String url, String tag) {

                // The parsed reply is only logged; nothing else changes when the call succeeds.
                String response = parseResponse(responseObject,jsonClass);

                Logger.onChannel(Channel.DEBUG, "@ LOYALTY DAILY ACCESS CALL RESPONSE : " + response );

            }

            @Override
            public void onError(ResponseObject responseObject, Class<?> jsonClass, String url) {  }
        };

        HttpBackgroundThread httpBackgroundThread = prepareHttpBackgroundThread(activity, params, onDownload);

        //----DEBUG (session token masked)
        for(NameValuePair p : params) { Logger.onChannel(Channel.DEBUG, "@ LOYALTY CALL PARAM : " +p.getName() + "=" + ("token".equals(p.getName()) ? "***" : p.getValue()) ); }

        // The parameters have already been logged with only the token's value replaced by ***;
        // run() then sends the request.
        httpBackgroundThread.run();

    }

    //ENDPOINT CALL FOR THE TYPE OF LOYALTY : SHARE_CONTENT (FACEBOOK,TWITTER,EMAIL,WHATSAP)
    private static void shareContentCall(  Activity activity,
                                                   HashMap<String,String> postParams,
                                                   final CallType callType ) {

        ArrayList<NameValuePair> params = new ArrayList<>();

        for(Map.Entry<String,String> p : postParams.entrySet()) { params.add(new BasicNameValuePair(p.getKey(),p.getValue())); }

        params.add(new BasicNameValuePair("task", "trackshare"));

        // DAILY_ACCESS adds no channel here, so a call reaching this method with it would post
        // trackshare without a channel; loyaltyCall never routes that type here.
        switch (callType) {
            case DAILY_ACCESS:
                break;
            case SHARE_FACEBOOK:
                params.add(new BasicNameValuePair("channel", "facebook"));
                break;
            case SHARE_TWITTER:
                params.add(new BasicNameValuePair("channel", "twitter"));
                break;
            case SHARE_EMAIL:
                params.add(new BasicNameValuePair("channel", "email"));
                break;
            case SHARE_WHATSAPP:
                params.add(new BasicNameValuePair("channel", "whatsapp"));
                break;
        }

        HttpBackgroundThread.OnDownloadListener onDownload = new HttpBackgroundThread.OnDownloadListener() {
            @Override
            public void onImageDownloadComplete(ResponseObject responseObject, int array_size, int actual_pos, Class<?> jsonClass, String url, String tag) { }

            @Override
            public void onJSONDownloadListener(ResponseObject responseObject, Class<?> jsonClass, String url, String tag) {

                String response = parseResponse(responseObject,jsonClass);

                Logger.onChannel(Channel.DEBUG, "@ LOYALTY SHARE CONTENT CALL RESPONSE : " + response );

                switch (callType) {
                    case DAILY_ACCESS:
                        break;
                    case SHARE_FACEBOOK:
                        break;
                    case SHARE_TWITTER:
                        break;
                    case SHARE_EMAIL:
                        break;
                    case SHARE_WHATSAPP:
                        break;
                }

            }

            @Override
            public void onError(ResponseObject responseObject, Class<?> jsonClass, String url) {  }
        };

        HttpBackgroundThread httpBackgroundThread = prepareHttpBackgroundThread(activity, params, onDownload);

        //----DEBUG (session token masked)
        for(NameValuePair p : params) { Logger.onChannel(Channel.DEBUG, "@ LOYALTY CALL PARAM : " +p.getName() + "=" + ("token".equals(p.getName()) ? "***" : p.getValue()) ); }

        httpBackgroundThread.run();

    }

    /**
     * Copies the response stream into a byte array, parses it with JSONParser into jsonClass and
     * returns its toString(); any failure, such as a null stream or bad JSON, prints a trace and
     * returns null, which the callers then log as "null".
     */
    private static String parseResponse(ResponseObject responseObject, Class<?> jsonClass) {

        String response = null;

        try {

            byte[] bytes = Utils.wrapToByteArray(responseObject.getInputStream());

            ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);

            response = JSONParser.getInstance().parse(inputStream,jsonClass).toString();

        } catch (Exception e) { e.printStackTrace(); }

        return response;

    }
}
