/*
 * Default form data that only clears the parent layout on each update and leaves it empty.
 * FormManager returns it for every provider name other than the award summary.
 */
package com.zentetix.miacore.components.form.data;

import android.app.Activity;
import android.widget.LinearLayout;

import org.json.JSONObject;

public class MIADefaultFormData extends BaseFormData {

    public MIADefaultFormData(Activity activity, LinearLayout parentView, JSONObject dataModel, JSONObject component) {
        super(activity,parentView,dataModel,component);
    }

    @Override
    public void updateView() {

        if (parentView != null) {
            parentView.removeAllViews();
        }

    }
}
