/*
 * Builds a text-entry form field that adapts to whichever views its base layout provides: a single
 * edit text, an edit text with a label or an action button, or a numeric stepper made of an edit
 * text and two buttons. getView locates the present views, configures them from the field's JSON
 * definition and wires listeners that report value changes through fireSignal and the form
 * component. Every later method checks each view for null, because which views exist depends on
 * the layout. Value reads, validation and focus prefer the main edit text over the stepper's edit
 * text.
 */
package com.zentetix.miacore.components.form.fields;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIAFormComponent;
import com.zentetix.miacore.core.ElevationEditText;
import com.zentetix.miacore.utils.EmailUtils;
import com.zentetix.miacore.utils.StringUtils;

import org.json.JSONObject;

public class FormTextField extends FormField {

    /**
     * Main input; null when the layout has neither an ElevationEditText root nor an R.id.text
     * child.
     */
    private AppCompatEditText text;
    private AppCompatTextView button;
    /**
     * Stepper input driven by button0 and button1; it is configured only when all three views
     * exist.
     */
    private AppCompatEditText textField;
    private AppCompatTextView button0;
    private AppCompatTextView button1;

    /**
     * Constructor, set up the fields core config and appearance
     *
     * @param miaFormComponent {MIAFormComponent} The MIAFormComponent that originated the request
     * @param context          {Context} The current context
     * @param field            {JSONObject} The definition of the field to load from the controller's data array
     */
    public FormTextField(MIAFormComponent miaFormComponent, Context context, ViewGroup container, JSONObject field, boolean hidden) {
        super(miaFormComponent, context, container, field, hidden);
    }

    /**
     * Called when the system wants to fetch the view for this control
     *
     * @return {View} The view to be rendered
     */
    public View getView() {
        // The base call sets this.view, which every lookup below depends on.
        super.getView();

        // get the fields
        if (this.view instanceof ElevationEditText) {
            text = (ElevationEditText)this.view;
        } else {
            text = (AppCompatEditText) this.view.findViewById(R.id.text);
            button = (AppCompatTextView) this.view.findViewById(R.id.button);
            textField = (AppCompatEditText) this.view.findViewById(R.id.textField);
            button0 = (AppCompatTextView) this.view.findViewById(R.id.button0);
            button1 = (AppCompatTextView) this.view.findViewById(R.id.button1);
        }

        // setup them
        if (text != null) {
            // The data_type comparison ignores case. email selects the email-address variation,
            // number the phone keypad class and password the hidden-text variation; anything else,
            // including a missing type, gets plain text with auto-complete.
            text.setInputType(field.optString("data_type").equalsIgnoreCase("email") ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS :
                    (field.optString("data_type").equalsIgnoreCase("number") ? InputType.TYPE_CLASS_PHONE :
                            (field.optString("data_type").equalsIgnoreCase("password") ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE)));
            if (field.has("placeholder") && field.optString("placeholder").length() > 0) {
                text.setHint(StringUtils.localize(context, field.optString("placeholder")));
            }
            // A label needs at least two characters. It goes into a separate label view when one
            // exists and otherwise becomes the edit text's initial content; either way the edit
            // text's current text is signalled.
            if (field.has("label") && field.optString("label").length() > 1) {
                if (this.view.findViewById(R.id.label) != null && this.view.findViewById(R.id.label) instanceof TextView) {
                    ((TextView) this.view.findViewById(R.id.label)).setText(StringUtils.localize(context, field.optString("label")));
                } else {
                    text.setText(StringUtils.localize(context, field.optString("label")));
                }
                fireSignal(text.getText().toString());
            }
            text.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // Every edit signals the new text and asks the form to update. With no button,
                    // each edit also counts as a field interaction, since there is no click to
                    // report it.
                    fireSignal(text.getText().toString());
                    miaFormComponent.onUpdate();

                    if (button == null) {
                        miaFormComponent.onFieldInteraction(FormTextField.this);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
        }

        if (button != null) {
            // The button title is shown and signalled as given, without localization.
            button.setText(field.optString("button_title"));
            fireSignal(field.optString("button_title"));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    miaFormComponent.onFieldInteraction(FormTextField.this);
                }
            });
        } else {
            // With no button id, the label view is filled in but does not take the button field.
            AppCompatTextView label = (AppCompatTextView) this.view.findViewById(R.id.label);
            // The localized label is displayed, but the raw label string is what gets signalled.
            if (label != null) {
                label.setText(StringUtils.localize(context, field.optString("label")));
                fireSignal(field.optString("label"));
            }
        }

        // The stepper is set up only when the layout provides all three of its views.
        if (textField != null && button0 != null && button1!= null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            // content_height is in dp and converted with the screen density, e.g. 48 at density 2
            // gives a 96 px row; the cast on the line above requires the view to sit in a
            // LinearLayout.
            params.height = (int) (Float.parseFloat(field.optString("content_height")) * view.getContext().getResources().getDisplayMetrics().density);
            view.setLayoutParams(params);
            textField.setLines(1);
            textField.setMaxLines(1);
            // The stepper starts from the field's default, or empty when none is given.
            textField.setText(field.optString("default"));
            button0.setText(field.optJSONObject("data_buttons").optString("title0"));
            button1.setText(field.optJSONObject("data_buttons").optString("title1"));
            button0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Increments the current whole number, e.g. "4" becomes "5"; empty or
                        // non-numeric text resets to "1".
                        int number = Integer.parseInt(textField.getText().toString());
                        number++;
                        textField.setText("" + number);
                    } catch (Exception ex) {
                        textField.setText("1");
                    }
                }
            });
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Decrements but never below 1, so "3" becomes "2" and "1" stays "1";
                        // unparsable text also resets to "1".
                        int number = Integer.parseInt(textField.getText().toString());
                        number--;
                        textField.setText("" + Math.max(1, number));
                    } catch (Exception ex) {
                        textField.setText("1");
                    }
                }
            });
        }

        // Styling runs after all views are configured.
        styleView();

        return this.view;
    }

    /**
     * Allows the Form to style specific view nodes at field level
     */
    public void styleView() {
        super.styleView();
    }

    /**
     * Checks the validity of the fields, return true if validation is ok
     *
     * @return {Boolean} True if the field is valid
     */
    public boolean checkFieldValidity() {
        boolean ret = false;
        // The field is required when isRequired is boolean true or mandatory is the string "1";
        // absent keys count as not required.
        boolean isRequired = getJSONObject().has("isRequired") && getJSONObject().optBoolean("isRequired");
        boolean mandatory = getJSONObject().has("mandatory") && getJSONObject().optString("mandatory").equalsIgnoreCase("1");
        // An optional field skips the emptiness check, while a required field passes it only when
        // every present edit text is non-empty.
        if ((!isRequired && !mandatory) || ((text == null || text.getText().toString().length() != 0) &&
                (textField == null || textField.getText().toString().length() != 0))) {
            boolean isValid = true;
            // The email format is checked only on non-empty main text, so an empty optional email
            // field is valid.
            if (field.optString("data_type").equalsIgnoreCase("email")) {
                if (text != null && text.getText().toString().length() > 0) {
                    isValid = EmailUtils.isValidAddress(text.getEditableText().toString());
                }
            }
            // For number fields only the stepper text is parsed, and it must fit an int, so "12"
            // passes and "1.5" fails.
            if (field.optString("data_type").equalsIgnoreCase("number")) {
                if (textField != null && textField.getText().toString().length() > 0) {
                    try {
                        Integer.parseInt(textField.getEditableText().toString());
                        isValid = true;
                    } catch (Exception ex) {
                        isValid = false;
                    }
                }
            }
            ret = isValid;
        }
        return ret;
    }

    /**
     * Used to query particular text field information on the specific implementation of the field
     *
     * @return A string with the field data
     */
    public String onGetValueRequested() {
        String ret = null;
        // The main edit text wins when both exist; null is returned when neither does.
        if (text != null) {
            ret = text.getText().toString();
        } else {
            if (textField != null) {
                ret = textField.getText().toString();
            }
        }
        return ret;
    }

    /**
     * Used to set particular text field information on the specific implementation of the field
     *
     * @param data String value to set into the field
     */
    public void onSetValueRequested(Object data) {
        // Both present inputs receive the value, then the original object, not its string form, is
        // signalled.
        if (text != null) {
            text.setText(data.toString());
        }
        if (textField != null) {
            textField.setText(data.toString());
        }
        fireSignal(data);
    }

    /**
     * Clears the field
     */
    public void clearField() {
        if (text != null) {
            text.setText("");
        }
        if (textField != null) {
            textField.setText("");
        }
        // Clearing signals an empty string so listeners see the cleared value.
        fireSignal("");
    }

    @Override
    public EditText getFocusableView() {
        // Focus prefers the main edit text, then the stepper input, and is null when neither
        // exists.
        EditText ret = null;
        if (text != null) {
            ret = text;
        } else {
            if (textField != null) {
                ret = textField;
            }
        }
        return ret;
    }
}
