package com.zentetix.miacore.components.form.data;

import android.app.Activity;
import android.widget.LinearLayout;

import org.json.JSONObject;

/**
 * A form drawn from a data model into parentView, chosen by {@link FormManager}.
 */
public abstract class BaseFormData {

    protected Activity activity;
    protected LinearLayout parentView;
    protected JSONObject dataModel;
    protected JSONObject component;

    /**
     * All four are kept as given, without copies or null checks; subclasses read them in
     * updateView.
     */
    public BaseFormData(Activity activity, LinearLayout parentView, JSONObject dataModel, JSONObject component) {
        this.activity = activity;
        this.parentView = parentView;
        this.dataModel = dataModel;
        this.component = component;
    }

    /**
     * Draws the form from the data model into parentView.
     */
    public abstract void updateView();
}
