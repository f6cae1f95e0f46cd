/*
 * Button field. It uses the template-inflated view when that view is an AppCompatTextView and
 * shows the localized placeholder as its text. A click reports the field to the form component
 * through onFieldInteraction. The button's text is the field's value, and setting or clearing it
 * also fires the field's signal. Styling applies the generic style entries first, then the
 * style.button object to the root view.
 */
package com.zentetix.miacore.components.form.fields;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zentetix.miacore.components.MIAFormComponent;
import com.zentetix.miacore.components.MIAStyler;
import com.zentetix.miacore.utils.StringUtils;

import org.json.JSONObject;

public class FormButton extends FormField
{
    private AppCompatTextView button;

    public FormButton(MIAFormComponent miaFormComponent, Context context, ViewGroup container, JSONObject field, boolean hidden)
    {
        super(miaFormComponent, context, container, field, hidden);
    }

    @Override
    public View getView()
    {
        // While button is null, super.getView() runs twice here, and each call inflates a fresh
        // template; button and the inherited view both end up holding the second one.
        if(button == null && super.getView() instanceof AppCompatTextView)
        {
            button = (AppCompatTextView)super.getView();
        }

        if(button != null)
        {
            // The placeholder must be longer than one character, so a single-character placeholder
            // leaves the template text unchanged.
            if(field.has("placeholder") && field.optString("placeholder").length() > 1)
            {
                button.setText(StringUtils.localize(context, field.optString("placeholder")));
            }

            // The listener is set again on every getView call, replacing the earlier one.
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    miaFormComponent.onFieldInteraction(FormButton.this);
                }
            });

            return button;
        }

        return null;
    }

    @Override
    public void styleView()
    {
        super.styleView();

        try
        {
            // optJSONObject returns null when "style" is absent, so the chained call throws; the
            // catch below absorbs that. Both getView() calls reuse the cached button but reapply
            // its text and listener.
            JSONObject buttonStyle = field.optJSONObject("style").optJSONObject("button");

            MIAStyler.bindStyle(getView().getContext(), getView(), buttonStyle);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean checkFieldValidity() {
        return true;
    }

    @Override
    public String onGetValueRequested() {
        // Requires getView to have found an AppCompatTextView first, since button is otherwise
        // null.
        return button.getText().toString();
    }

    @Override
    public void onSetValueRequested(Object newValue) {
        button.setText(newValue.toString());
        // The signal is sent under "s_" plus the field name, carrying the raw new value.
        fireSignal(newValue);
    }

    @Override
    public void clearField() {
        button.setText("");
        fireSignal("");
    }

    @Override
    public EditText getFocusableView()
    {
        return null;
    }
}
