/*
 * Chooses a FormField subclass from the JSON control_type, matching it without regard to case. A
 * null field or a missing control_type gives null. Any other unmatched value, including an empty
 * one, gives the BaseFormField placeholder, so callers get a visible "FIELD MISSING" view instead
 * of nothing.
 */
package com.zentetix.miacore.components.form.fields;

import android.content.Context;
import android.view.ViewGroup;

import com.zentetix.miacore.components.MIAFormComponent;

import org.json.JSONObject;

public class FormFieldFactory
{
    public static FormField createFormField(MIAFormComponent miaFormComponent, Context context, ViewGroup container, JSONObject field, boolean hidden)
    {
        // The two null-producing cases are a null field and a field without a control_type key; a
        // present but empty key falls through to the placeholder.
        if(field == null || !field.has("control_type"))
        {
            return null;
        }

        // equalsIgnoreCase lets "TextField" and "textfield" match the same branch; the names are
        // distinct, so branch order doesn't change the result.
        if(field.optString("control_type").equalsIgnoreCase("label")) {
            return new FormLabel(miaFormComponent, context, container, field, hidden);
        } else if(field.optString("control_type").equalsIgnoreCase("textfield")) {
            return new FormTextField(miaFormComponent, context, container, field, hidden);
        } else if(field.optString("control_type").equalsIgnoreCase("note")) {
            return new FormNote(miaFormComponent, context, container, field, hidden);
        } else if(field.optString("control_type").equalsIgnoreCase("toggle")) {
            return new FormToggle(miaFormComponent, context, container, field, hidden);
        }
        else if(field.optString("control_type").equalsIgnoreCase("button")) {
            return new FormButton(miaFormComponent, context, container, field, hidden);
        }
        else if(field.optString("control_type").equalsIgnoreCase("datepicker")) {
            return new FormDate(miaFormComponent, context, container, field, hidden);
        }
        else if(field.optString("control_type").equalsIgnoreCase("timepicker")) {
            return new FormTime(miaFormComponent, context, container, field, hidden);
        }
        else if(field.optString("control_type").equalsIgnoreCase("photopicker")) {
            return new FormPhotoPicker(miaFormComponent, context, container, field, hidden);
        }
        else if(field.optString("control_type").equalsIgnoreCase("rating")) {
            return new FormRating(miaFormComponent, context, container, field, hidden);
        }
        // Any unmatched control_type lands here.
        return new BaseFormField(miaFormComponent, context, container, field, hidden);
    }
}
