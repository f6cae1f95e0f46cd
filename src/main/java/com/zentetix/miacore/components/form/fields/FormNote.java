/*
 * Multi-line note field on an ElevationEditText template. getView sets wrapping and multi-line
 * input and seeds the text with the localized label. It fires an initial signal, then attaches a
 * watcher that reports every change to the form component. The visible line count comes from
 * max_chars at 25 characters per line. Validation checks emptiness for required or mandatory
 * fields and checks the address when data_type is email.
 */
package com.zentetix.miacore.components.form.fields;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.zentetix.miacore.components.MIAFormComponent;
import com.zentetix.miacore.core.ElevationEditText;
import com.zentetix.miacore.utils.EmailUtils;
import com.zentetix.miacore.utils.StringUtils;

import org.json.JSONObject;

public class FormNote extends FormField
{
    private ElevationEditText editText;

    public FormNote(MIAFormComponent miaFormComponent, Context context, ViewGroup container, JSONObject field, boolean hidden)
    {
        super(miaFormComponent, context, container, field, hidden);
    }

    @Override
    public View getView()
    {
        super.getView();

        if(this.view instanceof ElevationEditText)
        {
            editText = (ElevationEditText)this.view;
        }

        if(editText != null)
        {
            // 4dp of elevation in pixels; at density 2.0 this is 8px.
            editText.setElevation(context.getResources().getDisplayMetrics().density * 4);
            // Text wraps instead of scrolling sideways; IME_NULL with the multi-line input type
            // lets Enter insert a newline rather than trigger an editor action.
            editText.setHorizontallyScrolling(false);
            editText.setImeOptions(EditorInfo.IME_NULL);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

            if(field.has("placeholder") && field.optString("placeholder").length() > 0)
            {
                editText.setHint(StringUtils.localize(context, field.optString("placeholder")));
            }

            if(field.has("label") && field.optString("label").length() > 1)
            {
                // The label is placed in the editable text rather than the hint, so it counts as
                // the field's value and toward emptiness checks.
                editText.setText(StringUtils.localize(context, field.optString("label")));
            }

            // Fired before the watcher is attached, so the seeded text triggers no onUpdate.
            fireSignal(editText.getText().toString());

            // Every change, including those from onSetValueRequested and clearField, calls
            // onUpdate and onFieldInteraction.
            editText.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    miaFormComponent.onUpdate();
                    miaFormComponent.onFieldInteraction(FormNote.this);
                }

                @Override
                public void afterTextChanged(Editable s)
                {

                }
            });

            // The value is parsed as a float and then truncated, so "120.0" works; a missing key
            // gives "" from optString, parsing throws, and 300 is kept.
            int maxcharacters = 300;
            try {
                maxcharacters = (int)Float.parseFloat(field.optString("max_chars"));
            } catch(Exception e) {
                e.printStackTrace();
            }
            // Allows 25 characters per line: 300 gives 12 lines, 40 gives 1, and 10 gives max(1,
            // 0) = 1.
            int numberOfLines = Math.max(1, maxcharacters / 25);
            editText.setMaxLines(numberOfLines);
        }

        return this.view;
    }

    @Override
    public void styleView() {
    }

    @Override
    public boolean checkFieldValidity() {
        boolean retVal = true;

        boolean isRequired = false;
        if (getJSONObject().has("isRequired")) {
            isRequired = getJSONObject().optBoolean("isRequired");
        }

        boolean isMandatory = false;
        if (getJSONObject().has("mandatory")) {
            isMandatory = getJSONObject().optString("mandatory").equalsIgnoreCase("1");
        }

        // A field is required if isRequired is true or mandatory is the string "1".
        if (isRequired || isMandatory) {
            if (editText.getText().toString().length() == 0) {
                return false;
            }
        }

        // Addresses are checked only when text is present, so an empty optional email field stays
        // valid.
        if (field.optString("data_type").equalsIgnoreCase("email") &&
                editText.getText().toString().length() > 0) {
            retVal = EmailUtils.isValidAddress(editText.getEditableText().toString());
        }

        return retVal;
    }

    @Override
    public String onGetValueRequested() {
        return editText.getText().toString();
    }

    @Override
    public void onSetValueRequested(Object newValue) {
        editText.setText(newValue.toString());
        fireSignal(newValue);
    }

    @Override
    public void clearField()
    {
        editText.setText("");
        fireSignal("");
    }

    @Override
    public EditText getFocusableView()
    {
        // Null when the template wasn't an ElevationEditText.
        if(editText != null)
        {
            return editText;
        }
        return null;
    }
}
