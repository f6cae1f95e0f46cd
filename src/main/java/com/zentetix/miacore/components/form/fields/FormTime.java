package com.zentetix.miacore.components.form.fields;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIAFormComponent;
import com.zentetix.miacore.utils.StringUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONObject;

/**
 * Time-only form field; shows the current time at first and opens a dialog with the date picker
 * hidden to choose a new one.
 */
public class FormTime extends FormField {

    private TextView label;
    private TextView value;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private DateFormat timeFormat;
    private AlertDialog alertDialog;
    private View dialogView;
    private Calendar calendar;
    private long time;

    /**
     * Constructor, set up the fields core config and appearance
     *
     * @param miaFormComponent {MIAFormComponent} The MIAFormComponent that originated the request
     * @param context          {Context} The current context
     * @param field            {JSONObject} The definition of the field to load from the controller's data array
     */
    public FormTime(MIAFormComponent miaFormComponent, Context context, ViewGroup container, JSONObject field, boolean hidden) {
        super(miaFormComponent, context, container, field, hidden);
    }

    /**
     * Called when the system wants to fetch the view for this control
     *
     * @return {View} The view to be rendered
     */
    public View getView() {
        super.getView();

        label = (TextView) this.view.findViewById(R.id.label1);
        value = (TextView) this.view.findViewById(R.id.value1);
        // Both the display and validation use this pattern; a missing formatter_options object
        // throws here.
        timeFormat = new SimpleDateFormat(field.optJSONObject("formatter_options").optString("format"));
        dialogView = View.inflate(this.context, R.layout.formdatetimedialog, null);
        dialogView.findViewById(R.id.date_picker).setVisibility(View.GONE);
        datePicker = (DatePicker) dialogView.findViewById(R.id.date_picker);
        timePicker = (TimePicker) dialogView.findViewById(R.id.time_picker);
        dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The hidden date picker still gives year, month and day, so the stored time is
                // the picker's date at the chosen hour and minute.
                calendar = new GregorianCalendar(datePicker.getYear(),
                        datePicker.getMonth(),
                        datePicker.getDayOfMonth(),
                        timePicker.getCurrentHour(),
                        timePicker.getCurrentMinute());
                time = calendar.getTimeInMillis();
                String formattedTime = timeFormat.format(time);
                value.setText(formattedTime);
                fireSignal(formattedTime);
                alertDialog.dismiss();
                miaFormComponent.onUpdate();
                miaFormComponent.onFieldInteraction(FormTime.this);
            }
            });

        if (field.has("placeholder") && field.optString("placeholder").length() > 0) {
            label.setHint(StringUtils.localize(context, field.optString("placeholder")));
        }
        if (field.has("label") && field.optString("label").length() > 1) {
            label.setText(StringUtils.localize(context, field.optString("label")));
            fireSignal(label.getText().toString());
        }
        value.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.show();
            }
        });

        // Built after the click listeners but before any click can happen, so those listeners find
        // it set.
        alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setView(dialogView);

        time = System.currentTimeMillis();
        String formattedTime = timeFormat.format(time);
        value.setText(formattedTime);
        fireSignal(formattedTime);

        return this.view;
    }

    /**
     * Allows the Form to style specific view nodes at field level
     */
    public void styleView() {
        super.styleView();
        value.setTextColor(-13330213);
    }

    /**
     * Checks the validity of the fields, return true if validation is ok
     *
     * @return {Boolean} True if the field is valid
     */
    public boolean checkFieldValidity() {
        boolean ret = true;
        boolean isRequired = getJSONObject().has("isRequired") && getJSONObject().optBoolean("isRequired");
        boolean mandatory = getJSONObject().has("mandatory") && getJSONObject().optString("mandatory").equalsIgnoreCase("1");
        // Even an optional empty value fails, since parsing an empty string throws ParseException.
        boolean isValid = ((!isRequired && !mandatory) || (value.getText().toString().length() != 0));
            try {
                timeFormat.parse(value.getText().toString());
            } catch (ParseException ex) {
                isValid = false;
            }
        ret = isValid;
        return ret;
    }

    /**
     * Used to query particular text field information on the specific implementation of the field
     *
     * @return A string with the field data
     */
    public String onGetValueRequested() {
        return value.getText().toString();
    }

    /**
     * Used to set particular text field information on the specific implementation of the field
     *
     * @param data String value to set into the field
     */
    public void onSetValueRequested(Object data) {
        value.setText(data.toString());
        fireSignal(data);
    }

    /**
     * Clears the field
     */
    public void clearField() {
        // Clearing resets to the current time, not to empty, so the field always holds a formatted
        // value.
        time = System.currentTimeMillis();
        String formattedTime = timeFormat.format(time);
        value.setText(formattedTime);
        fireSignal(formattedTime);
    }

    @Override
    public EditText getFocusableView() {
        return null;
    }
}
