package com.zentetix.miacore.components.form.fields;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIAFormComponent;
import com.zentetix.miacore.utils.StringUtils;

import org.json.JSONObject;

/**
 * Checkbox form field reporting "1" or "0"; clicking its label opens another controller.
 */
public class FormToggle extends FormField {

    private TextView label;
    private CheckBox toggle;

    /**
     * Constructor, set up the fields core config and appearance
     *
     * @param miaFormComponent {MIAFormComponent} The MIAFormComponent that originated the request
     * @param context          {Context} The current context
     * @param field            {JSONObject} The definition of the field to load from the controller's data array
     */
    public FormToggle(MIAFormComponent miaFormComponent, Context context, ViewGroup container, JSONObject field, boolean hidden) {
        super(miaFormComponent, context, container, field, hidden);
    }

    /**
     * Called when the system wants to fetch the view for this control
     *
     * @return {View} The view to be rendered
     */
    public View getView() {
        super.getView();

        label = (TextView) this.view.findViewById(R.id.label);
        toggle = (CheckBox) this.view.findViewById(R.id.toggle);
        label.setText(StringUtils.localize(context, field.optString("placeholder")));

        // Checked only when default is exactly 1; missing defaults to unchecked.
        toggle.setChecked(field.optInt("default") == 1);
        fireSignal(toggle.isChecked() ? 1 : 0);
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                miaFormComponent.onUpdate();
                miaFormComponent.onFieldInteraction(FormToggle.this);
            }
        });

        this.view.findViewById(R.id.label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without an args object in the field definition, the click does nothing.
                JSONObject args = field.optJSONObject("args");
                if (args == null) {
                    return;
                }
                String instance_id = args.optString("ctrl_instance_id");
                miaFormComponent.loadControllerByInstanceId(instance_id);
            }
        });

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
        return true;
    }

    /**
     * Used to query particular text field information on the specific implementation of the field
     *
     * @return A string with the field data
     */
    public String onGetValueRequested() {
        return toggle.isChecked() ? "1" : "0";
    }

    /**
     * Used to set particular text field information on the specific implementation of the field
     *
     * @param data String value to set into the field
     */
    public void onSetValueRequested(Object data) {
        if (data != null) {
            // Parsed as a float so "1.0" counts as checked; non-numeric data throws.
            int value = (int) Float.parseFloat(data.toString());
            toggle.setChecked(value == 1);
            fireSignal(toggle.isChecked() ? 1 : 0);
        }
    }

    /**
     * Clears the field
     */
    public void clearField() {
        // Clearing goes back to the configured default rather than to unchecked.
        toggle.setChecked(field.optInt("default") == 1);
        fireSignal(toggle.isChecked() ? 1 : 0);
    }

    @Override
    public EditText getFocusableView() {
        return null;
    }
}
