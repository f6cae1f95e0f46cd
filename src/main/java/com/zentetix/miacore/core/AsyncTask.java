/*
 * Base for network tasks on Android's AsyncTask that fetch JSON text over HTTP and report failures
 * on an error view. A task builds its url with getBaseUrl or getOldBaseUrl from the app's user id
 * and the current language, and run passes that url to doInBackground on the thread pool. The
 * query methods block, return the body as a String, and return "" on any failure. The GET variants
 * accept only urls with the known API prefixes and call handleFailOver on a rejected url or
 * missing connection. The POST variant form-encodes a map and has no such checks.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.Utils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public abstract class AsyncTask extends android.os.AsyncTask<String, Integer, Void> implements IAsyncTask {

    private Context mContext;
    protected ProgressDialog mProgressDialog;
    /**
     * Both are set only by the constructors; progressMsgId defaults to the standard loading text.
     */
    private boolean showProgressDialog = false;
    private int progressMsgId = R.string.std_loading_text;

    public AsyncTask(Context context, boolean showPreloader) {
        this.mContext = context;
        showProgressDialog = showPreloader;
    }

    public AsyncTask(Context context, boolean showPreloader, int progressMsgId) {
        this.mContext = context;
        showProgressDialog = showPreloader;
        this.progressMsgId = progressMsgId;
    }

    /**
     * Takes a dialog the caller already owns and turns the task's own preloader off.
     */
    public AsyncTask(Context context, ProgressDialog progressDialog) {
        this.mContext = context;
        showProgressDialog = false;
        this.mProgressDialog = progressDialog;
    }


    /**
     * Does nothing by default; run hands the url from setupRequest in as strings[0], so a subclass
     * overrides this to do its query.
     */
    @Override
    protected Void doInBackground(String... strings) {

        return null;
    }

    @Override
    public String queryRESTurl(Activity activity, String url, View eView, ProgressDialog pBar) {
        Logger.onChannel(Channel.DEBUG, "# URL : " + url);
        String result = "";

        if (Utils.isNotEmpty(url) && Utils.haveNetConnection(mContext)) {
            // A url from getBaseUrl("news") ends in "/v2/news.php?userid=…&ccode=en", so it has
            // the v2 prefix and "php" and is sent. A url without "php" is rejected.
            if ((url.contains("http://api.builder.example/v2/") || url.contains("http://api.builder.example/")) && url.contains("php")) {
                DefaultHttpClient httpclient = new DefaultHttpClient();
                HttpParams httpParams = httpclient.getParams();
                // 30000 ms applies only to opening the connection; no socket read timeout is set
                // here.
                int timeoutConnection = 30000;
                HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
                HttpGet httpget = new HttpGet(url);

                try {
                    HttpResponse response = httpclient.execute(httpget);
                    if (response != null) {
                        HttpEntity entity = response.getEntity();
                        if (entity != null) {
                            try {
                                // If decoding throws, result stays "", so callers cannot tell an
                                // empty body from a failed read.
                                result = EntityUtils.toString(entity, "UTF-8");
                                if (result != null) {
                                    Log.i(getClass().getSimpleName(), "JSON SIZE : " + result.length());
                                    Log.i(getClass().getSimpleName(), "JSON Result of Conversion : {" + result.length() + "}");
                                    Log.i(getClass().getSimpleName(), "JSON DATA : \n" + result);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // Both rejection paths pass "nodata", even when the real cause is a missing
                // connection.
                handleFailOver(activity, eView, pBar, "nodata");
            }
        } else {
            handleFailOver(activity, eView, pBar, "nodata");
        }

        return result;
    }

    /**
     * Same flow as queryRESTurl, but it accepts only the https v2 prefix and uses
     * getNewHttpClient, with no timeout set here. Urls built by getBaseUrl start with http, so
     * they fall into the else branch.
     */
    public String queryRESTurlHttpsGet(Activity activity, String url, View eView, ProgressDialog pBar) {
        String result = "";

        if (Utils.isNotEmpty(url) && Utils.haveNetConnection(mContext)) {
            if (url.contains("https://api.builder.example/v2/") && url.contains("php")) {
                DefaultHttpClient httpclient = getNewHttpClient();
                HttpGet httpget = new HttpGet(url);
                try {
                    HttpResponse response = httpclient.execute(httpget);
                    if (response != null) {
                        HttpEntity entity = response.getEntity();
                        if (entity != null) {
                            try {
                                result = EntityUtils.toString(entity, "UTF-8");
                                if (result != null) {
                                    Logger.onChannel(Channel.DEBUG, "JSON SIZE " + result.length());
                                    Logger.onChannel(Channel.DEBUG, "Result of converstion: [" + result + "]");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                handleFailOver(activity, eView, pBar, "nodata");
            }
        } else {
            handleFailOver(activity, eView, pBar, "nodata");
        }

        return result;
    }

    /**
     * Unlike the GET methods, it checks neither the url nor the connection and never shows the
     * error view. Every exception, including a null postMap, is caught and "" is returned.
     */
    public String queryRESTurlPost(Activity activity, String url, HashMap<String, String> postMap, View eView, ProgressDialog pBar) {
        String result = "";
        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(url);

        try {
            // only the keys are logged, the values may hold a password
            Log.e("", "HASH MAP KEYS: " + postMap.keySet().toString());
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(postMap.size());

            for (Map.Entry<String, String> entry : postMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // When the login helper's check is true, all values go out unchanged; otherwise a
                // "pwd" key in any letter case has its value replaced by MIAMd5.encode(value).
                if (InforYouLoginHelper.hasInForYouLogin()) {
                    nameValuePairs.add(new BasicNameValuePair(key, value));
                } else {
                    if (key.equalsIgnoreCase("pwd")) {
                        nameValuePairs.add(new BasicNameValuePair(key, com.zentetix.miacore.utils.MIAMd5.encode(value)));
                    } else {
                        nameValuePairs.add(new BasicNameValuePair(key, value));
                    }
                }

            }

            // Pairs follow HashMap iteration order, so the field order in the body is not fixed.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();

            if (entity != null) {
                try {
                    // No charset is passed here, unlike the GET methods, so the entity's own
                    // charset or the library default decides the decoding.
                    result = EntityUtils.toString(response.getEntity());

                    Logger.onChannel(Channel.DEBUG, "# JSON SIZE " + result.length());
                    Logger.onChannel(Channel.DEBUG, "# Result of converstion: [" + result + "]");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (ClientProtocolException e) {
        	e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
        } catch (IllegalStateException e) {
        	e.printStackTrace();
        } catch (Exception e) {
        	e.printStackTrace();
		}
        return result;
    }

    /**
     * Does nothing, not even dismissing pBar, when activity or eView is null. Otherwise it
     * switches the error image, shows eView and dismisses pBar.
     */
    protected void handleFailOver(Activity activity, final View eView, final Dialog pBar, final String errorType) {
        if (activity == null || eView == null) {
            return;
        }
        // Callers run on the background thread, and views and dialogs may only be touched on the
        // main thread.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (eView != null) {
                    if (eView instanceof ErrorView) {
                        ErrorView errorView = (ErrorView) eView;
                        // Matched ignoring case; any other errorType leaves the ErrorView's image
                        // as it is and only makes the view visible.
                        if (errorType.equalsIgnoreCase("nodata")) {
                            errorView.setSymbolicImage("nodata");
                        }

                        if (errorType.equalsIgnoreCase("nonet")) {
                            errorView.setSymbolicImage("nonet");
                        }

                    }
                    eView.setVisibility(View.VISIBLE);
                }
                if (pBar != null) {
                    pBar.dismiss();
                }
            }
        });
    }

    /**
     * Builds the unversioned url
     * "<host>/<phpClass>.php?userid=<R.string.user_id>&ccode=<language>", which queryRESTurl
     * accepts but the https variant rejects.
     */
    public String getOldBaseUrl(String phpClass) {

        return ("http://api.builder.example/" + phpClass + ".php?userid=" + mContext.getResources().getString(R.string.user_id) + "&ccode=" + LocaleUtils.getInstance().getLocale(mContext).getLanguage());

    }

    /**
     * Same query as getOldBaseUrl under the v2 path, e.g. phpClass "list" gives
     * ".../v2/list.php?userid=…&ccode=de" for a German locale.
     */
    public String getBaseUrl(String phpClass) {

        return ("http://api.builder.example/v2/" + phpClass + ".php?" + "userid=" + mContext.getResources().getString(R.string.user_id) + "&ccode=" + LocaleUtils.getInstance().getLocale(mContext).getLanguage());
    }

    /**
     * Used only by queryRESTurlHttpsGet; a subclass can override it to supply a client with its
     * own settings.
     */
    public DefaultHttpClient getNewHttpClient() {
        return new DefaultHttpClient();
    }

    /**
     * The url that run is given; a screen's task builds it from its state on the main thread.
     */
    public String setupRequest() {
        return null;
    }

    /**
     * Gets the parsed rows back on the main thread, where a screen's task fills its list.
     */
    public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
    }

    /**
     * Callers pass setupRequest() here. The thread pool lets several tasks run at once instead of
     * queueing on the serial executor.
     */
    public void run(String setupRequest) {
        this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, setupRequest);
    }
}
