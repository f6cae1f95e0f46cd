package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public interface IAsyncTask {
    String queryRESTurl(Activity activity, String url, View eView, ProgressDialog pBar);

    /** the address that run() loads */
    String setupRequest();

    /** hands the loaded rows to the screen */
    void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result);
}
