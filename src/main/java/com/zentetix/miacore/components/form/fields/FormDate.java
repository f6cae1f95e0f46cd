/*
 * Date field that shows the chosen date as text; tapping the text opens a dialog with a date
 * picker and a hidden time picker. Accept builds a calendar from both pickers and formats it with
 * the JSON pattern formatter_options.format. It then displays and signals that string and notifies
 * the form through onUpdate and onFieldInteraction. Reading the value parses the displayed text
 * with that pattern and reformats it as yyyy-MM-dd. getView must run before every other method,
 * because it creates the views, formats and dialog they use.
 */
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
import java.util.Locale;

import org.json.JSONObject;

public class FormDate extends FormField
{
    private TextView label;
    private TextView value;

    /**
     * Display format built from the field's JSON pattern, using the default locale.
     */
    private DateFormat dateFormat;

    /**
     * Output format for the stored value; Locale.US keeps the digits and layout independent of the
     * device locale.
     */
    private DateFormat valueRetrievementFormat;

    private View dialogView;
    private AlertDialog alertDialog;

    private DatePicker datePicker;
    private TimePicker timePicker;

    /**
     * Milliseconds of the date last shown, set on creation, on accept and on clear.
     */
    private long time;
    private Calendar calendar;

    public FormDate(MIAFormComponent miaFormComponent, Context context, ViewGroup container, JSONObject field, boolean hidden)
    {
        super(miaFormComponent, context, container, field, hidden);
    }

    @Override
    public View getView()
    {
        super.getView();

        label = (TextView)view.findViewById(R.id.label1);
        value = (TextView)view.findViewById(R.id.value1);

        // optJSONObject gives null when formatter_options is missing, so getView throws in that
        // case; an invalid pattern makes SimpleDateFormat throw IllegalArgumentException.
        dateFormat = new SimpleDateFormat(field.optJSONObject("formatter_options").optString("format"));
        valueRetrievementFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        dialogView = View.inflate(context, R.layout.formdatetimedialog, null);
        // The time picker is hidden but not removed, so accept still reads its current hour and
        // minute.
        dialogView.findViewById(R.id.time_picker).setVisibility(View.GONE);
        datePicker = (DatePicker) dialogView.findViewById(R.id.date_picker);
        timePicker = (TimePicker) dialogView.findViewById(R.id.time_picker);

        dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                alertDialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.accept).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // DatePicker months are zero-based, like GregorianCalendar's, so the month passes
                // through unchanged.
                calendar = new GregorianCalendar(datePicker.getYear(),
                        datePicker.getMonth(),
                        datePicker.getDayOfMonth(),
                        timePicker.getCurrentHour(),
                        timePicker.getCurrentMinute());

                time = calendar.getTimeInMillis();

                // DateFormat.format accepts a Number and treats it as epoch milliseconds.
                String valueStr = dateFormat.format(time);

                value.setText(valueStr);

                // The signal carries the display-formatted string, not the yyyy-MM-dd value.
                fireSignal(valueStr);

                alertDialog.dismiss();

                miaFormComponent.onUpdate();
                miaFormComponent.onFieldInteraction(FormDate.this);
            }
        });

        // The placeholder becomes the label's hint if it is non-empty, while the label text needs
        // more than one character.
        if(field.has("placeholder") && field.optString("placeholder").length() > 0)
        {
            label.setHint(StringUtils.localize(context, field.optString("placeholder")));
        }

        if(field.has("label") && field.optString("label").length() > 1)
        {
            label.setText(StringUtils.localize(context, field.optString("label")));
        }

        value.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                alertDialog.show();
            }
        });

        // The listeners above read alertDialog only when clicked, so creating the dialog after
        // wiring them is fine.
        alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setView(dialogView);

        // The field starts at the current moment, so it is never empty after getView.
        time = System.currentTimeMillis();
        String valueStr = dateFormat.format(time);
        value.setText(valueStr);

        return view;
    }

    @Override
    public void styleView()
    {
        super.styleView();

        // Runs after the generic styling, so this blue always overrides any text colour that the
        // style gives the value view.
        value.setTextColor(0xFF3498DB);
    }

    @Override
    public boolean checkFieldValidity()
    {
        boolean retVal = true;

        boolean isRequired = false;
        if(getJSONObject().has("isRequired")) {
            isRequired = getJSONObject().optBoolean("isRequired");
        }

        boolean isMandatory = false;
        if(getJSONObject().has("mandatory")) {
            isMandatory = getJSONObject().optString("mandatory").equalsIgnoreCase("1");
        }

        // A field is required if isRequired is true or mandatory is the string "1".
        if(isRequired || isMandatory)
        {
            if(value.getText().toString().length() == 0)
            {
                return false;
            }
        }

        try
        {
            // The result is discarded; this only checks that the shown text parses with the
            // display pattern. Unparseable text fails even on an optional field, for example text
            // set through onSetValueRequested in another layout.
            valueRetrievementFormat.format(dateFormat.parse(value.getText().toString()));
        }
        catch (ParseException e)
        {
            return false;
        }

        return retVal;
    }

    @Override
    public String onGetValueRequested()
    {
        String result = null;
        try
        {
            // With a pattern of dd.MM.yyyy, text DD.MM.YYYY comes back as YYYY-MM-DD; text that
            // won't parse yields null.
            result = valueRetrievementFormat.format(dateFormat.parse(value.getText().toString()));
        }
        catch(ParseException ignored) {
        }
        return result;
    }

    @Override
    public void onSetValueRequested(Object newValue) {
        // The text is stored as given, without reformatting, so later validation passes only if it
        // matches the display pattern.
        value.setText(newValue.toString());
        fireSignal(newValue);
    }

    @Override
    public void clearField()
    {
        // Clearing resets to the current moment rather than to empty, and does not call onUpdate.
        time = System.currentTimeMillis();
        String valueStr = dateFormat.format(time);
        value.setText(valueStr);

        fireSignal(valueStr);
    }

    @Override
    public EditText getFocusableView()
    {
        return null;
    }
}
