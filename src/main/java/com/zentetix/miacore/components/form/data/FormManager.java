/*
 * Picks the form data implementation for a component. The name "MIAAwardSummaryFormData", in any
 * letter case, yields the award summary form, and every other name gets the default form.
 */
package com.zentetix.miacore.components.form.data;

import android.app.Activity;
import android.widget.LinearLayout;

import org.json.JSONObject;

public class FormManager {

    public static BaseFormData getFormView(String modelProviderClass, Activity activity, LinearLayout parentView, JSONObject dataModel, JSONObject component) {
        try {
            if ( modelProviderClass.equalsIgnoreCase("MIAAwardSummaryFormData")) {
                return new MIAAwardSummaryFormData(activity, parentView, dataModel, component);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Also reached when modelProviderClass is null, because the NullPointerException from
        // equalsIgnoreCase is caught above.
        return new MIADefaultFormData(activity, parentView, dataModel, component);
    }

}
