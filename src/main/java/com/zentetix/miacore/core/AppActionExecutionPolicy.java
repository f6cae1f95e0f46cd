/*
 * Allows an action only when the app_id in the policy's app_rule map matches this app's user_id
 * string resource, ignoring case.
 */
package com.zentetix.miacore.core;

import android.content.Context;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;

public class AppActionExecutionPolicy extends ActionExecutionPolicy {
    private String user_id = "";

    public AppActionExecutionPolicy(Context context, LinkedTreeMap<String, Object> app_policy) {
        super(context);

        try {
            // A missing app_rule or a non-string value throws and is caught, leaving user_id at
            // its default; a missing app_id sets it to null, which canExecute rejects.
            user_id = app_policy != null ? ((LinkedTreeMap<String, String>) app_policy.get("app_rule")).get("app_id") : "";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean canExecute() {
        return user_id != null && user_id.compareToIgnoreCase(context.getResources().getString(R.string.user_id)) == 0;
    }
}
