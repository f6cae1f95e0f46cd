package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;

public interface IAsyncTask {
    String queryRESTurl(Activity activity, String url, View eView, ProgressDialog pBar);
}
