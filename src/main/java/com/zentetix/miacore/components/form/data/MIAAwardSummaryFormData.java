/*
 * Renders an award summary into the parent layout: a header cell bound through MIADataProvider,
 * followed by labelled detail rows with thin separators between them. updateView does everything
 * in a fixed order. It builds the form and header once and keeps them in fields, merges
 * launch-intent values with the award fields of dataModel into one data row, and writes a binding
 * descriptor into dataModel. It then binds and styles the header, reattaches the form and rebuilds
 * the detail rows. Each call overwrites the "data" and "bindings" keys of the shared dataModel.
 */
package com.zentetix.miacore.components.form.data;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataProvider;
import com.zentetix.miacore.components.MIAStyler;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MIAAwardSummaryFormData extends BaseFormData {

    /**
     * Vertical container whose first child is always topCell and whose remaining children are the
     * detail rows and separators; it is kept across calls, so only the rows are rebuilt.
     */
    private LinearLayout form;
    /**
     * Header cell inflated from headertmpl1 once and filled by MIADataProvider on every update.
     */
    private FrameLayout topCell;

    public MIAAwardSummaryFormData(Activity activity, LinearLayout parentView, JSONObject dataModel, JSONObject component) {
        super(activity,parentView,dataModel,component);
    }

    @Override
    public void updateView() {

        // Clears the parent first; form is added back further down, so the parent ends up holding
        // only form.
        if (parentView != null) {
            parentView.removeAllViews();
        }

        if (form == null) {
            form = new LinearLayout(activity);
            form.setOrientation(LinearLayout.VERTICAL);
            form.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            form.setGravity(Gravity.TOP | Gravity.LEFT);
            form.setBackgroundColor(Color.WHITE);
        }

        if (topCell == null) {
            // Inflated with parentView only as the source of layout params (attach is false); it
            // is then added to form, not to the parent.
            topCell = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.headertmpl1, parentView, false);
            topCell.setPadding(0, 0, 0, 0);
            topCell.findViewById(R.id.bg_view).setPadding(activity.getResources().getDimensionPixelOffset(R.dimen.default_margin), activity.getResources().getDimensionPixelOffset(R.dimen.default_margin), activity.getResources().getDimensionPixelOffset(R.dimen.default_margin),  activity.getResources().getDimensionPixelOffset(R.dimen.default_margin));
            form.addView(topCell);
        }

        try {
            // Starts from the values that Utils.getBundleValues extracts from the launching
            // intent, converted to a JSON object.
            JSONObject data = JSONUtils.HashMapToJSONObject(Utils.getBundleValues(activity.getIntent()));

            // optString yields "" for a missing key, so every one of these keys is present in
            // entries even when dataModel lacks it.
            JSONObject entries = new JSONObject();
            try {
                entries.put("uniqueid", dataModel.optString("uniqueid"));
                entries.put("award_name", dataModel.optString("award_name"));
                entries.put("award_image", dataModel.optString("award_image"));
                entries.put("award_points", dataModel.optString("award_points"));
                entries.put("award_id", dataModel.optString("award_id"));
                entries.put("bar_code_type", dataModel.optString("bar_code_type"));
                entries.put("status", dataModel.optString("status"));
                entries.put("creation_date", dataModel.optString("creation_date"));
                entries.put("redeem_place", dataModel.optString("redeem_place"));
                entries.put("redeem_time", dataModel.optString("redeem_time"));
                entries.put("other_infos", dataModel.optString("other_infos"));
                entries.put("date", dataModel.optString("date"));
                entries.put("expiration_date", dataModel.optString("expiration_date"));
            } catch (JSONException je) {
                je.printStackTrace();
            }

            // Copies each award field onto the intent data, so on a shared key the dataModel value
            // replaces the intent value.
            Iterator<String> keys = entries.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = entries.opt(key);
                data.put(key, value);
            }

            // Carries the same name as the binder model built below, linking this row to that
            // binder.
            data.put("binder_name", "headertmpl1");

            // Replaces any earlier data array with a one-element array, so row index 0, bound
            // below, is always this merged object.
            dataModel.put("data", new JSONArray());
            dataModel.optJSONArray("data").put(data);


        } catch (Exception e) {
            e.printStackTrace();
        }


        try {

            // Describes how the header is filled: award_image goes to imageView, award_points to
            // label2 as a localised number, and award_name to label1. The disclosure target gets
            // only a default text.
            JSONArray binderModels = new JSONArray();
            JSONObject binderModel = new JSONObject();
            binderModel.put("name", "headertmpl1");
            binderModel.put("template", "headertmpl1");

            JSONArray descriptor = new JSONArray();

            JSONObject image = new JSONObject();
            image.put("field", "award_image");
            image.put("target", "imageView");
            image.put("type", "image_cdn");
            image.put("format", "");
            image.put("args", new JSONObject());

            descriptor.put(image);

            JSONObject points = new JSONObject();
            points.put("field", "award_points");
            points.put("target", "label2");
            points.put("type", "number");
            points.put("format", "loyalty_points_used_format");
            JSONObject pointsArgs = new JSONObject();
            pointsArgs.put("localize", 1);
            points.put("args", pointsArgs);

            descriptor.put(points);

            JSONObject title = new JSONObject();
            title.put("field", "award_name");
            title.put("target", "label1");
            title.put("type", "string");
            title.put("format", "");
            title.put("args", new JSONObject());
            descriptor.put(title);

            JSONObject disclosure = new JSONObject();
            disclosure.put("field", "");
            disclosure.put("target", "disclosure");
            disclosure.put("type", "string");
            disclosure.put("format", "");
            JSONObject disclosureArgs = new JSONObject();
            disclosureArgs.put("default", "\uF054");
            disclosure.put("args", disclosureArgs);

            descriptor.put(disclosure);

            binderModel.put("descriptor", descriptor);

            binderModels.put(binderModel);

            // Stored in dataModel and read back from there when the data provider is created.
            dataModel.put("bindings", binderModels);


        } catch (JSONException je) {
            je.printStackTrace();
        }

        // Needs both "data" and "bindings" written above; if either try block failed, the provider
        // sees whatever those keys held before.
        MIADataProvider miaDataProvider = new MIADataProvider(activity, dataModel, dataModel.optJSONArray("bindings"), component, null, false);

        // Fills topCell from data row 0 using the descriptor; the styling that follows runs after
        // binding, so these fonts, sizes and colours win over anything the binder sets.
        miaDataProvider.bindViewHolder(topCell, 0);

        topCell.setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("loyalty_award_summary_header_bg_color"), 0xFF333333));
        ((TextView) topCell.findViewById(R.id.label1)).setTypeface(FontManager.getInstance(activity).getFont("Default"), Typeface.BOLD);
        ((TextView) topCell.findViewById(R.id.label2)).setTypeface(FontManager.getInstance(activity).getFont("Default"), Typeface.ITALIC);
        ((TextView) topCell.findViewById(R.id.label3)).setTypeface(FontManager.getInstance(activity).getFont("Default"), Typeface.ITALIC);
        ((TextView) topCell.findViewById(R.id.label1)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        ((TextView) topCell.findViewById(R.id.label2)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        ((TextView) topCell.findViewById(R.id.label3)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        ((TextView) topCell.findViewById(R.id.label1)).setTextColor(Color.WHITE);
        ((TextView) topCell.findViewById(R.id.label2)).setTextColor(Color.WHITE);
        ((TextView) topCell.findViewById(R.id.label3)).setTextColor(Color.WHITE);
        // The disclosure view is hidden, so its default text from the descriptor never shows in
        // this header.
        topCell.findViewById(R.id.disclosure).setVisibility(View.GONE);

        // Removing before adding keeps form attached exactly once; removeView does nothing when
        // form is not a child, and a failed add is caught so the rows are still rebuilt.
        try {
            parentView.removeView(form);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            parentView.addView(form);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Rebuilds the award field snapshot from dataModel for the detail rows; again each key is
        // present, with "" for missing values.
        JSONObject entries = new JSONObject();
        try {
            entries.put("uniqueid", dataModel.optString("uniqueid"));
            entries.put("award_name", dataModel.optString("award_name"));
            entries.put("award_image", dataModel.optString("award_image"));
            entries.put("award_points", dataModel.optString("award_points"));
            entries.put("award_id", dataModel.optString("award_id"));
            entries.put("bar_code_type", dataModel.optString("bar_code_type"));
            entries.put("status", dataModel.optString("status"));
            entries.put("creation_date", dataModel.optString("creation_date"));
            entries.put("redeem_place", dataModel.optString("redeem_place"));
            entries.put("redeem_time", dataModel.optString("redeem_time"));
            entries.put("other_infos", dataModel.optString("other_infos"));
            entries.put("date", dataModel.optString("date"));
            entries.put("expiration_date", dataModel.optString("expiration_date"));
        } catch (JSONException je) {
            je.printStackTrace();
        }

        // Because entries always holds every key, getDataNeeded returns all six rows, with "" for
        // missing values.
        // Drops the detail rows and separators of an earlier call; topCell stays at index 0.
        form.removeViews(1, form.getChildCount() - 1);
        ArrayList<Pair> loyalty_data = getDataNeeded(entries);
        for (int i = 0; i < loyalty_data.size(); i++) {
            Pair entry = loyalty_data.get(i);
            // oneLine rows put label and value side by side; every other row stacks the value
            // under the label.
            boolean oneLine = false;

            JSONObject keyStyle = new JSONObject();
            JSONObject valueStyle = new JSONObject();

            if (entry.getKey().equalsIgnoreCase("status")) {
                oneLine = true;
                // An empty or null status counts as "0". For example "1" parses to 1.0 and becomes
                // "redeemable" in green, while "" or "2" becomes "not_redeemable" in grey.
                float status = Float.parseFloat(entry.getValue() != null && !entry.getValue().toString().isEmpty() ? entry.getValue().toString() : "0");
                entry.setValue(status == 1 ? "redeemable" : "not_redeemable");
                try {
                    valueStyle.put("color", status == 1 ? "4fcf44" : "9a9a9a");
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            } else if (entry.getKey().equalsIgnoreCase("creation_date")) {
                oneLine = true;
            } else if (entry.getKey().equalsIgnoreCase("expiration_date")) {
                oneLine  = true;
            }
            // Both label and value pass through string-resource lookup, so keys like "status" and
            // values like "redeemable" show localised text when such resources exist, and raw text
            // otherwise.
            form.addView(buildFormEntry(transformKeyToLabelString(entry.getKey()), transformValueToLabelString(entry.getValue() != null ? entry.getValue().toString() : ""), keyStyle, valueStyle, oneLine));

            // Separators go only between rows: six rows give five separators and no trailing line.
            if (i < loyalty_data.size()-1) {
                form.addView(buildSeparator());
            }
        }

    }

    /**
     * Builds one detail row: a grey label and a dark value, each padded by default_margin. The
     * optional style objects are applied after these defaults, so any property they set replaces
     * the default.
     */
    private View buildFormEntry(String key, String value, JSONObject keyStyle, JSONObject valueStyle, boolean oneLine) {

        LinearLayout view = new LinearLayout(activity);
        view.setOrientation(oneLine ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        view.setGravity(Gravity.TOP | Gravity.LEFT);
        view.setLayoutParams(viewParams);

        TextView keyText = new TextView(activity);
        LinearLayout.LayoutParams keyTextParams = new LinearLayout.LayoutParams(oneLine ? LinearLayout.LayoutParams.WRAP_CONTENT : LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        keyText.setLayoutParams(keyTextParams);
        keyText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        keyText.setSingleLine(true);
        keyText.setMaxLines(1);
        keyText.setPadding(activity.getResources().getDimensionPixelOffset(R.dimen.default_margin), activity.getResources().getDimensionPixelOffset(R.dimen.default_margin), activity.getResources().getDimensionPixelOffset(R.dimen.default_margin),  activity.getResources().getDimensionPixelOffset(R.dimen.default_margin));
        keyText.setTypeface(FontManager.getInstance(activity).getFont("Default"), Typeface.NORMAL);
        keyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        keyText.setTextColor(0xFF9A9A9A);
        if (keyStyle != null) {
            MIAStyler.bindStyle(activity, keyText, keyStyle);
        }
        keyText.setText(key);

        TextView valueText = new TextView(activity);
        // On one line the value has zero width and weight 1, so it fills the space the label
        // leaves and sits right-aligned. Stacked, it spans the full width and may wrap to five
        // lines.
        LinearLayout.LayoutParams valueTextParams = new LinearLayout.LayoutParams(oneLine ? 0 : LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        valueTextParams.weight = 1;
        valueText.setLayoutParams(valueTextParams);
        valueText.setGravity((oneLine ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
        valueText.setSingleLine(oneLine);
        valueText.setMaxLines(oneLine ? 1 : 5);
        valueText.setPadding(activity.getResources().getDimensionPixelOffset(R.dimen.default_margin), activity.getResources().getDimensionPixelOffset(R.dimen.default_margin), activity.getResources().getDimensionPixelOffset(R.dimen.default_margin),  activity.getResources().getDimensionPixelOffset(R.dimen.default_margin));
        valueText.setTypeface(FontManager.getInstance(activity).getFont("Default"), Typeface.NORMAL);
        valueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        valueText.setTextColor(0xFF333333);
        if (valueStyle != null) {
            MIAStyler.bindStyle(activity, valueText, valueStyle);
        }
        valueText.setText(value);

        view.addView(keyText);

        view.addView(valueText);

        return view;
    }

    private View buildSeparator() {

        LinearLayout view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(1 * activity.getResources().getDisplayMetrics().density));
        viewParams.leftMargin = activity.getResources().getDimensionPixelOffset(R.dimen.default_margin);
        viewParams.rightMargin = activity.getResources().getDimensionPixelOffset(R.dimen.default_margin);
        view.setLayoutParams(viewParams);
        view.setBackgroundColor(0xFF9A9A9A);

        return view;
    }

    /**
     * Returns rows in a fixed display order and skips any key that data does not contain; a null
     * data gives an empty list.
     */
    private ArrayList<Pair> getDataNeeded(JSONObject data) {

        ArrayList<Pair> ret = new ArrayList<>();
        if (data != null) {
            if (data.has("status")) {
                ret.add(new Pair("status", data.optString("status")));
            }
            if (data.has("creation_date")) {
                ret.add(new Pair("creation_date", data.optString("creation_date")));
            }
            if (data.has("expiration_date")) {
                ret.add(new Pair("expiration_date", data.optString("expiration_date")));
            }
            if (data.has("redeem_place")) {
                ret.add(new Pair("redeem_place", data.optString("redeem_place")));
            }
            if (data.has("redeem_time")) {
                ret.add(new Pair("redeem_time", data.optString("redeem_time")));
            }
            if (data.has("other_infos")) {
                ret.add(new Pair("other_infos", data.optString("other_infos")));
            }


        }

        return ret;

    }

    /**
     * Uses the lowercased key as a string-resource name in the app package. When no such resource
     * exists, getIdentifier returns 0, getString throws, and the key is returned unchanged.
     */
    private String transformKeyToLabelString(String key) {
        try {
            key = activity.getResources().getString(activity.getApplicationContext().getResources().getIdentifier(key.toLowerCase(), "string", activity.getPackageName()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return key;
    }

    /**
     * Same lookup as for keys. A value such as "redeemable" becomes its resource text, while free
     * text with no matching resource name, or an empty value, comes back as given.
     */
    private String transformValueToLabelString(String value) {
        try {
            value = activity.getResources().getString(activity.getApplicationContext().getResources().getIdentifier(value.toLowerCase(), "string", activity.getPackageName()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Mutable key and value holder; setValue lets the status row replace its numeric value with a
     * label key before display.
     */
    class Pair {
        private String key;
        private Object value;
        public Pair(String key, Object value) {
            this.key = key;
            this.value = value;
        }
        public void setKey(String key) {
            this.key = key;
        }
        public void setValue(Object value) {
            this.value = value;
        }
        public String getKey() { return key; }
        public Object getValue() { return value; }
    }


}
