/*
 * A form field with no view, no focusable input, no styling and no validation failure, whose only
 * job is to report a value from its field JSON; setting and clearing do nothing, so that value
 * never changes at runtime.
 */
package com.zentetix.miacore.components.form.fields;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zentetix.miacore.components.MIAFormComponent;
import com.zentetix.miacore.components.MIASquid;

import org.json.JSONObject;

/**
 * This is a hidden field
 */

public class HiddenField extends FormField {

    public HiddenField(MIAFormComponent listener, Context context,ViewGroup container, JSONObject field, boolean hidden) {
        super(listener, context, container, field, hidden);
    }

    @Override
    public View getView() {
        return null;
    }

    @Override
    public void styleView() {

    }

    @Override
    public boolean checkFieldValidity() {
        return true;
    }

    @Override
    public String onGetValueRequested() {
        // The raw "value" goes through MIASquid.get only when it is a squid; if the lookup yields
        // null, is still a squid, reads "null" in any case, or is empty, the raw string is
        // returned instead.
        String value = field.optString("value");
        if (MIASquid.isSquid(value))
            value = MIASquid.get(context, value);
        if (value != null) {
            if (MIASquid.isSquid(value) == true || value.equalsIgnoreCase("null") || value.length() == 0)
                value = field.optString("value");
        } else
            value = field.optString("value");
        return value;
    }

    @Override
    public void onSetValueRequested(Object object) {

    }

    @Override
    public void clearField() {

    }

    @Override
    public EditText getFocusableView() {
        return null;
    }
}
