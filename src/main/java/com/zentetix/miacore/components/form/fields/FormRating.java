/*
 * Renders a row of glyph-based rating symbols and lets the user set a rating in half steps by
 * touching or dragging across the row. The symbol count, size, spacing, glyphs, font and color all
 * come from the field's JSON definition. getView first calls loadData to fill the configuration
 * fields, then builds one TextView per symbol and picks the top or bottom label for the message.
 * The touch listener turns the touch position into currentAverage, and setControlIcons redraws
 * every glyph from it before updateRatingText shows the matching message. The reported value is
 * the rating truncated to a whole number.
 */
package com.zentetix.miacore.components.form.fields;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIAFormComponent;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.utils.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FormRating extends FormField {

    private LinearLayout inner;
    private View root;
    private TextView label;
    /**
     * Symbol views in left-to-right order, rebuilt on each getView call; spacer views are not in
     * this list, so index i is always the i-th symbol.
     */
    private ArrayList<TextView> controls;
    private String rating_symbol_font = "";
    private String rating_symbol_full_glyph = "";
    private String rating_symbol_half_glyph = "";
    private String rating_symbol_empty_glyph = "";
    private int rating_symbols_count = 0;
    private int rating_message_view_on_top = 0;
    private int rating_symbol_spacing = 0;
    private int rating_symbol_width = 0;
    private int rating_symbol_height = 0;
    private int rating_symbol_color = 0;
    private String no_rating_text = "";
    private JSONArray rating_messages = null;
    /**
     * Current rating in steps of 0.5; it is 0 until the first touch and never below 1 after one.
     */
    private float currentAverage = 0f;

    /**
     * Constructor, set up the fields core config and appearance
     *
     * @param miaFormComponent {MIAFormComponent} The MIAFormComponent that originated the request
     * @param context          {Context} The current context
     * @param field            {JSONObject} The definition of the field to load from the controller's data array
     */
    public FormRating(MIAFormComponent miaFormComponent, Context context, ViewGroup container, JSONObject field, boolean hidden) {
        super(miaFormComponent, context, container, field, hidden);
    }

    /**
     * Called when the system wants to fetch the view for this control
     *
     * @return {View} The view to be rendered
     */
    public View getView() {
        // Keeps the inflated view so the label lookups below and the returned view refer to the
        // same tree.
        this.root = super.getView();
        inner = (LinearLayout) root.findViewById(R.id.inner);

        controls = new ArrayList<>();

        // loadData must run before the loop, which reads the symbol count, sizes and glyphs it
        // fills in; with a count of 0 no symbols are built.
        loadData();
        // Clearing first keeps repeated getView calls from stacking a second row of symbols in the
        // same container.
        inner.removeAllViews();

        for (int cont = 0; cont < rating_symbols_count; cont++) {
            TextView control = new TextView(context);
            // Sizes are in dp and converted to pixels with the screen density, e.g. a configured
            // width of 30 becomes 36 after loadData's 1.2 scaling, then 72 px at density 2.
            LinearLayout.LayoutParams controlParams = new LinearLayout.LayoutParams(
                    (int) (rating_symbol_width * context.getResources().getDisplayMetrics().density),
                    (int) (rating_symbol_height * context.getResources().getDisplayMetrics().density));
            controlParams.gravity = Gravity.CENTER;
            control.setLayoutParams(controlParams);
            control.setGravity(Gravity.CENTER);
            // Glyph text size follows the box width at 90% of it in sp, so a 36-wide symbol gets
            // 32.4 sp text.
            control.setTextSize(TypedValue.COMPLEX_UNIT_SP, rating_symbol_width * 0.9f);
            control.setTextColor(rating_symbol_color);
            control.setTypeface(FontManager.getInstance(context).getFont(rating_symbol_font));
            // Every symbol starts empty; only setControlIcons changes glyphs after that.
            control.setText(rating_symbol_empty_glyph);
            control.setMaxLines(1);
            control.setLines(1);
            controls.add(control);
            inner.addView(control);

            // Spacers go only between symbols, never after the last one, and only when spacing is
            // positive.
            if (cont < rating_symbols_count - 1 && rating_symbol_spacing > 0) {
                View spacer = new View(context);
                LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(
                        (int) (rating_symbol_spacing * context.getResources().getDisplayMetrics().density),
                        (int) (rating_symbol_spacing * context.getResources().getDisplayMetrics().density));
                spacerParams.gravity = Gravity.CENTER;
                spacer.setLayoutParams(spacerParams);
                inner.addView(spacer);
            }
        }

        // Only the value 1 puts the message above the symbols; any other value, including the
        // default 0, puts it below, and the unused label is hidden.
        if (rating_message_view_on_top == 1) {
            root.findViewById(R.id.top_label).setVisibility(View.VISIBLE);
            root.findViewById(R.id.bottom_label).setVisibility(View.GONE);
            label = (TextView) root.findViewById(R.id.top_label);
        } else {
            root.findViewById(R.id.top_label).setVisibility(View.GONE);
            root.findViewById(R.id.bottom_label).setVisibility(View.VISIBLE);
            label = (TextView) root.findViewById(R.id.bottom_label);
        }

        // Before any touch the label shows the no-rating text rather than one of the rating
        // messages.
        label.setText(StringUtils.localizeRaw(context, no_rating_text));

        inner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean ret = false;
                // Returning true for ACTION_DOWN lets the listener keep receiving ACTION_MOVE
                // events for the same gesture, so dragging updates the rating; other actions
                // return false.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    // The touch x is clamped to the row's measured width, so a drag past either
                    // edge gives the minimum or maximum rating.
                    float x = Math.max(0, Math.min(motionEvent.getX(), inner.getMeasuredWidth()));
                    float maxToCount = inner.getMeasuredWidth();
                    // With spacing, the total spacer width is removed both from the width used for
                    // scaling and from x.
                    if (rating_symbol_spacing > 0) {
                        maxToCount = maxToCount - (int) (rating_symbol_spacing * context.getResources().getDisplayMetrics().density) * Math.max(0, rating_symbols_count - 1);
                        int space = (int) (rating_symbol_spacing * context.getResources().getDisplayMetrics().density);
                        x = x - (Math.max(0, rating_symbols_count - 1) * space);
                    }
                    // Maps x linearly onto 0..count and rounds down to a half step, e.g. 5
                    // symbols, width 500 px, no spacing, x = 230: 5 / 500 * 230 = 2.3, minus 2.3 %
                    // 0.5 = 0.3, gives 2.0.
                    float newAverage = rating_symbols_count / maxToCount * x;
                    newAverage = newAverage - newAverage % 0.5f;
                    // Any touch yields at least one symbol, so a touch at the far left still rates
                    // 1.
                    if (newAverage < 1.0f) {
                        newAverage = 1f;
                    }
                    // Glyphs and message are redrawn only when the half-step value changes, not on
                    // every move event.
                    if (newAverage != currentAverage) {
                        currentAverage = newAverage;
                        setControlIcons();
                    }
                    ret = true;
                }
                return ret;
            }
        });

        return root;
    }

    /**
     * Allows the Form to style specific view nodes at field level
     */
    public void styleView() {
    }

    /**
     * Checks the validity of the fields, return true if validation is ok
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
        // The cast truncates the half step, so 3.5 is reported as "3"; before any touch the value
        // is "0".
        return (int) currentAverage + "";
    }

    /**
     * Used to set particular text field information on the specific implementation of the field
     *
     * @param data String value to set into the field
     */
    public void onSetValueRequested(Object data) {

    }

    /**
     * Clears the field
     */
    public void clearField() {
    }

    /**
     * Loads the rating control parameters and the symbol color from the field definition
     */
    private void loadData() {
        // Each setting is read in its own try, so a missing rating_control_build_params object
        // (optJSONObject then returns null) or an unparsable number falls back to a default only
        // for that setting.
        try {
            this.rating_symbol_font = field.optJSONObject("rating_control_build_params").optString("rating_symbol_font");
        } catch (Exception ex) {
            this.rating_symbol_font = "";
        }
        try {
            this.rating_symbol_full_glyph = field.optJSONObject("rating_control_build_params").optString("rating_symbol_full_glyph");
        } catch (Exception ex) {
            this.rating_symbol_full_glyph = "";
        }
        try {
            this.rating_symbol_half_glyph = field.optJSONObject("rating_control_build_params").optString("rating_symbol_half_glyph");
        } catch (Exception ex) {
            this.rating_symbol_half_glyph = "";
        }
        try {
            this.rating_symbol_empty_glyph = field.optJSONObject("rating_control_build_params").optString("rating_symbol_empty_glyph");
        } catch (Exception ex) {
            this.rating_symbol_empty_glyph = "";
        }
        try {
            // optString returns an empty string for a missing key, which Float.parseFloat rejects,
            // so absent numbers become 0; parsing as float first also accepts values such as
            // "5.0".
            this.rating_symbols_count = (int) Float.parseFloat(field.optJSONObject("rating_control_build_params").optString("rating_symbols_count"));
        } catch (Exception ex) {
            this.rating_symbols_count = 0;
        }
        try {
            this.rating_message_view_on_top = (int) Float.parseFloat(field.optJSONObject("rating_control_build_params").optString("rating_message_view_on_top"));
        } catch (Exception ex) {
            this.rating_message_view_on_top = 0;
        }
        try {
            this.rating_symbol_spacing = (int) Float.parseFloat(field.optJSONObject("rating_control_build_params").optString("rating_symbol_spacing"));
        } catch (Exception ex) {
            this.rating_symbol_spacing = 0;
        }
        try {
            // Width and height are enlarged by 1.2 before truncation, e.g. 30 becomes 36.
            this.rating_symbol_width = (int) (Float.parseFloat(field.optJSONObject("rating_control_build_params").optString("rating_symbol_width")) * 1.2f);
        } catch (Exception ex) {
            this.rating_symbol_width = 0;
        }
        try {
            this.rating_symbol_height = (int) (Float.parseFloat(field.optJSONObject("rating_control_build_params").optString("rating_symbol_height")) * 1.2f);
        } catch (Exception ex) {
            this.rating_symbol_height = 0;
        }
        try {
            this.no_rating_text = field.optJSONObject("rating_control_build_params").optString("no_rating_text");
        } catch (Exception ex) {
            this.no_rating_text = "";
        }
        try {
            // optJSONArray returns null when the key is absent or not an array, which
            // updateRatingText treats as having no messages.
            this.rating_messages = field.optJSONObject("rating_control_build_params").optJSONArray("rating_messages");
        } catch (Exception ex) {
            this.rating_messages = new JSONArray();
        }
        try {
            // Symbol color comes from style.ratingControl.color; when the style objects are
            // missing, black is used.
            this.rating_symbol_color = ColorParser.parseColor(field.optJSONObject("style").optJSONObject("ratingControl").optString("color"));
        } catch (Exception ex) {
            this.rating_symbol_color = Color.BLACK;
        }
    }

    /**
     * Checks what kind of star should be shown on each control
     */
    private void setControlIcons() {
        int currentStarIndex = 0;

        float fractionalAverage = currentAverage;
        // Walks the symbols left to right, spending one unit per full glyph and half a unit per
        // half glyph, e.g. 3.5 over 5 symbols gives full, full, full, half, empty.
        while (currentStarIndex < controls.size()) {
            if (fractionalAverage >= 1f) {
                controls.get(currentStarIndex).setText(rating_symbol_full_glyph);
                fractionalAverage -= 1f;
            } else if (fractionalAverage >= 0.5f) {
                controls.get(currentStarIndex).setText(rating_symbol_half_glyph);
                fractionalAverage -= 0.5f;
            } else {
                controls.get(currentStarIndex).setText(rating_symbol_empty_glyph);
            }
            currentStarIndex++;
        }

        // A half step is rounded up to pick the message, so 3.5 becomes 4 and 3.0 stays 3;
        // subtracting 1 turns this into a zero-based index, giving 3 and 2.
        float privateRating = currentAverage;

        if ((privateRating - (int) currentAverage) > 0) {
            privateRating = privateRating + 0.5f;
        }

        this.updateRatingText((int) (privateRating - 1));
    }

    /**
     * Shows the rating message for the given index, clamped to the available messages
     */
    private void updateRatingText(int index) {
        // Indexes below 0 are raised to the first message, and indexes past the end are lowered to
        // the last one.
        if (index < 0) {
            index = 0;
        }
        if (rating_messages == null) {
            label.setText(StringUtils.localizeRaw(context, no_rating_text));
        } else {
            if (index > rating_messages.length() - 1) {
                index = rating_messages.length() - 1;
            }
            label.setText(StringUtils.localizeRaw(context, rating_messages.optString(index)));
        }
    }

    @Override
    public EditText getFocusableView() {
        return null;
    }

}
