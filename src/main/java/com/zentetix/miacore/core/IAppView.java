package com.zentetix.miacore.core;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An app screen (BaseAppActivity): its alerts, network check, data parsing and content view;
 * SCALE_CENTER_CROP is how its background images are scaled.
 */
public interface IAppView {
    ImageView.ScaleType SCALE_CENTER_CROP = ImageView.ScaleType.CENTER_CROP;

    void showAlertDialog();
    void showAlertDialog2();
    void showAlertBoxForWIFI();
    void showOfflineToast();
    void showOfflineToast3();
    boolean haveNetConnection();
    CopyOnWriteArrayList<ConcurrentHashMap<String, String>> converter(Cursor cursor);
    CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(String json);
    CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseDetailJSON(String json);
    View setContentView(int resource, int resid);
    void Log(String message);
    void onCreateContentView();
}
