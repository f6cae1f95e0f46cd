/*
 * Read-only text field that shows the localized label on an AppCompatTextView template. Its value
 * is the displayed text, it always counts as valid, and setting or clearing it updates the text
 * and fires the field's signal.
 */
package com.zentetix.miacore.components.form.fields;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zentetix.miacore.components.MIAFormComponent;
import com.zentetix.miacore.utils.StringUtils;

import org.json.JSONObject;

public class FormLabel extends FormField
{
    private AppCompatTextView label;

    public FormLabel(MIAFormComponent miaFormComponent, Context context, ViewGroup container, JSONObject field, boolean hidden)
    {
        super(miaFormComponent, context, container, field, hidden);
    }

    @Override
    public View getView()
    {
        View view = super.getView();

        // If the template isn't an AppCompatTextView, label keeps any earlier value or stays null,
        // but the view is still returned.
        if(view instanceof AppCompatTextView)
        {
            label = (AppCompatTextView)view;
        }

        if(label != null)
        {
            // Only labels longer than one character replace the template text.
            if(field.has("label") && field.optString("label").length() > 1)
            {
                label.setText(StringUtils.localize(context, field.optString("label")));
            }
        }

        return view;
    }

    @Override
    public void styleView()
    {
        // Only the generic JSON style entries apply.
        super.styleView();
    }

    @Override
    public boolean checkFieldValidity() {
        return true;
    }

    @Override
    public String onGetValueRequested() {
        // Requires getView to have found an AppCompatTextView; otherwise label is null.
        return label.getText().toString();
    }

    @Override
    public void onSetValueRequested(Object newValue) {
        label.setText(newValue.toString());
        fireSignal(newValue);
    }

    @Override
    public void clearField()
    {
        label.setText("");
        fireSignal("");
    }

    @Override
    public EditText getFocusableView()
    {
        return null;
    }
}
