/*
 * Runs an MIAHttpClient request off the UI thread and reports to a listener. onPreExecute calls
 * onHttpRequestStart, doInBackground runs the client, and onPostExecute hands the result to
 * onHttpRequestFinish. Both the listener and the client must be set, through the constructor or
 * the setters, before execute is called, because each is used without a null check.
 */
package com.zentetix.miacore.core.http.client;

import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

public class HttpBackgroundTask extends AsyncTask<Void, Void, MIAHttpResponse> {

    private OnHttpRequestListener onHttpRequestListener;
    private MIAHttpClient client;

    public HttpBackgroundTask() {
    }

    public HttpBackgroundTask(OnHttpRequestListener onHttpRequestListener, MIAHttpClient client) {
        this.onHttpRequestListener = onHttpRequestListener;
        this.client = client;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        onHttpRequestListener.onHttpRequestStart();
    }

    @Override
    protected MIAHttpResponse doInBackground(Void... params) {
        // This is the fallback result: on a protocol or I/O failure the stack trace is printed,
        // and this empty response reaches the listener instead of an error.
        MIAHttpResponse response = new MIAHttpResponse();
        try {
            response = client.execute();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    @Override
    protected void onPostExecute(MIAHttpResponse result) {
        onHttpRequestListener.onHttpRequestFinish(result);
        super.onPostExecute(result);
    }

    public void execute() {
        // Uses the shared thread pool, so several tasks can run in parallel rather than one after
        // another.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public OnHttpRequestListener getOnHttpRequestListener() {
        return onHttpRequestListener;
    }

    public void setOnHttpRequestListener(OnHttpRequestListener onHttpRequestListener) {
        this.onHttpRequestListener = onHttpRequestListener;
    }

    public MIAHttpClient getClient() {
        return client;
    }

    public void setClient(MIAHttpClient client) {
        this.client = client;
    }

    public interface OnHttpRequestListener {

        void onHttpRequestStart();
        void onHttpRequestFinish(MIAHttpResponse response);
    }


}
