/*
 * Fallback field the factory returns for an unrecognised control type. Instead of inflating a
 * template, it builds a single-line text view in code with fixed colours and the text "FIELD
 * MISSING". It always counts as valid, gives null as its value, and ignores set and clear
 * requests.
 */
package com.zentetix.miacore.components.form.fields;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIAFormComponent;

import org.json.JSONObject;

public class BaseFormField extends FormField
{
    public BaseFormField(MIAFormComponent miaFormComponent, Context context, ViewGroup container, JSONObject field, boolean hidden)
    {
        super(miaFormComponent, context, container, field, hidden);
    }

    @Override
    public View getView()
    {
        // build text view
        TextView view = new TextView(context);
        LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(viewParams);

        view.setBackgroundColor(0xFFF442F1);
        view.setTextColor(0xFFFFFFFF);
        view.setText("FIELD MISSING");
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        // The same default_margin resource is applied to all four sides.
        view.setPadding(context.getResources().getDimensionPixelOffset(R.dimen.default_margin),
                        context.getResources().getDimensionPixelOffset(R.dimen.default_margin),
                        context.getResources().getDimensionPixelOffset(R.dimen.default_margin),
                        context.getResources().getDimensionPixelOffset(R.dimen.default_margin));
        // Both line limits are set so the warning stays on exactly one line.
        view.setLines(1);
        view.setMaxLines(1);
        return view;
    }

    @Override
    public EditText getFocusableView() {
        return null;
    }

    @Override
    public void styleView()
    {
    }

    @Override
    public boolean checkFieldValidity() {
        return true;
    }

    @Override
    public String onGetValueRequested() {
        // This field adds no value to the form.
        return null;
    }

    @Override
    public void onSetValueRequested(Object newValue) {
    }

    @Override
    public void clearField() {
    }
}
