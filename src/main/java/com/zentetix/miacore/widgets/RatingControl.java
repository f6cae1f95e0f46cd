/*
 * Shows a rating as a row of text glyphs next to a message line. The constructors add an empty
 * message TextView and an empty horizontal row. createRatingControls(info) fills that row with one
 * TextView per symbol, sized and spaced from numeric style keys. bindRatingControl(info, data)
 * then writes a full, half or empty glyph into each existing symbol, so createRatingControls must
 * run first for anything to show. setColor recolors the same symbols afterwards.
 */
package com.zentetix.miacore.widgets;

import static android.util.TypedValue.COMPLEX_UNIT_SP;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.FontManager;

import org.json.JSONObject;

public class RatingControl extends LinearLayout {

    /**
     * Rating message view
     */
    private TextView ratingMessageView;
    /**
     * Star container view, where rating symbols will be placed
     */
    private LinearLayout starContainer;

    public RatingControl(Context context) {
        super(context);
        init();
    }

    public RatingControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RatingControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs from every constructor, so both child views exist before any create or bind call; the
     * message view is added first, ahead of the symbol row.
     */
    private void init() {
        //Text view that will show rating message
        ratingMessageView = new TextView(getContext());
        LinearLayout.LayoutParams ratingMessageViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ratingMessageViewParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        ratingMessageView.setLayoutParams(ratingMessageViewParams);
        ratingMessageView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        addView(ratingMessageView);

        starContainer = new LinearLayout(getContext());
        starContainer.setOrientation(HORIZONTAL);
        LinearLayout.LayoutParams starContainerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        starContainerParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        starContainer.setLayoutParams(starContainerParams);
        starContainer.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        addView(starContainer);
    }

    /**
     * Creates RatingControl with passed style
     *
     * @param info style of control
     */
    public void createRatingControls(JSONObject info) {
        // A null info changes nothing. Numeric values are read as strings, parsed as floats and
        // truncated to int, so "2.7" becomes 2. A key that is present but not numeric throws
        // NumberFormatException out of this method.
        if (info != null) {

            int rating_message_view_on_top = 0;
            if (info.has("rating_message_view_on_top")) {
                rating_message_view_on_top = (int) Float.parseFloat(info.optString("rating_message_view_on_top"));
            }

            int rating_symbols_count = 0;
            if (info.has("rating_symbols_count")) {
                rating_symbols_count = (int) Float.parseFloat(info.optString("rating_symbols_count"));
            }

            int rating_symbol_spacing = 0;
            if (info.has("rating_symbol_spacing")) {
                rating_symbol_spacing = (int) Float.parseFloat(info.optString("rating_symbol_spacing"));
            }


            int rating_symbol_width = 0;
            if (info.has("rating_symbol_width")) {
                rating_symbol_width = (int) Float.parseFloat(info.optString("rating_symbol_width"));
            }

            int rating_symbol_height = 0;
            if (info.has("rating_symbol_height")) {
                rating_symbol_height = (int) Float.parseFloat(info.optString("rating_symbol_height"));
            }

            // Without a tint the color stays 0, which is fully transparent, so the symbols are
            // invisible until a tint or setColor supplies one.
            int rating_symbol_tint_color = 0;
            if (info.has("rating_symbol_tint_color")) {
                rating_symbol_tint_color = ColorParser.parseColor(info.optString("rating_symbol_tint_color"));
            }

            // Insets are in left, top, right, bottom order, as the padding call below shows. When
            // the key is present it must map to an array of at least four entries, because indices
            // 0 to 3 are read for every symbol.
            int[] rate_symbols_insets = new int[info.has("rate_symbols_insets") ? info.optJSONArray("rate_symbols_insets").length() : 4];
            if (info.has("rate_symbols_insets")) {
                for (int i = 0; i < rate_symbols_insets.length; i++) {
                    rate_symbols_insets[i] = (int) Float.parseFloat(info.optJSONArray("rate_symbols_insets").optString(i));
                }
            } else {
                for (int i = 0; i < rate_symbols_insets.length; i++) {
                    rate_symbols_insets[i] = 0;
                }
            }


            Typeface rating_symbol_font = FontManager.getInstance(getContext()).getFont(info.optString("rating_symbol_font"));

            // Clearing first makes a repeated call replace the symbol row instead of appending to
            // it. A count of zero or less leaves the row empty.
            starContainer.removeAllViews();
            if (rating_symbols_count > 0) {
                for (int i = 0; i < rating_symbols_count; i++) {
                    TextView ratingStar = new TextView(getContext());
                    // Each box is the symbol size plus both insets on that axis, in dp, converted
                    // to pixels. Width 20 with left and right insets of 2 at density 2 gives (20 +
                    // 2 + 2) * 2 = 48 pixels.
                    LinearLayout.LayoutParams ratingStarParams =
                            new LinearLayout.LayoutParams
                                    ((int) ((rating_symbol_width
                                            * getResources().getDisplayMetrics().density) +
                                            (rate_symbols_insets[0] * getResources().getDisplayMetrics().density) +
                                            (rate_symbols_insets[2] * getResources().getDisplayMetrics().density)),
                                            (int) ((rating_symbol_height
                                                    * getResources().getDisplayMetrics().density) +
                                                    (rate_symbols_insets[1] * getResources().getDisplayMetrics().density) +
                                                    (rate_symbols_insets[3] * getResources().getDisplayMetrics().density)));

                    ratingStarParams.gravity = Gravity.CENTER;
                    // Interior symbols get spacing on both sides and the row's ends get none, so
                    // neighbours sit two spacings apart. With spacing 4 at density 1, three
                    // symbols have 8-pixel gaps.
                    if (i > 0) {
                        ratingStarParams.leftMargin = (int) (rating_symbol_spacing * getResources().getDisplayMetrics().density);
                    }
                    if (i < rating_symbols_count - 1) {
                        ratingStarParams.rightMargin = (int) (rating_symbol_spacing * getResources().getDisplayMetrics().density);
                    }
                    ratingStar.setLayoutParams(ratingStarParams);
                    ratingStar.setGravity(Gravity.CENTER);
                    // The glyph's text size, in sp, reuses the symbol width value.
                    ratingStar.setTextSize(COMPLEX_UNIT_SP, rating_symbol_width);
                    ratingStar.setTextColor(rating_symbol_tint_color);
                    ratingStar.setTypeface(rating_symbol_font);
                    ratingStar.setPadding(rate_symbols_insets[0], rate_symbols_insets[1], rate_symbols_insets[2], rate_symbols_insets[3]);
                    starContainer.addView(ratingStar);
                }
            }

        }
    }

    /**
     * Binds RatingControl with passed data with passed style
     *
     * @param info style of control
     * @param data data of control
     */
    public void bindRatingControl(JSONObject info, JSONObject data) {
        // Both arguments must be non-null or nothing changes. Any glyph key that is missing leaves
        // empty text in the symbols that use it.
        if (info != null && data != null) {
            String rating_symbol_full_glyph = "";
            if (info.has("rating_symbol_full_glyph")) {
                rating_symbol_full_glyph = info.optString("rating_symbol_full_glyph");
            }

            String rating_symbol_half_glyph = "";
            if (info.has("rating_symbol_half_glyph")) {
                rating_symbol_half_glyph = info.optString("rating_symbol_half_glyph");
            }

            String rating_symbol_empty_glyph = "";
            if (info.has("rating_symbol_empty_glyph")) {
                rating_symbol_empty_glyph = info.optString("rating_symbol_empty_glyph");
            }

            // The rating comes from data.rating.average. If that object or value is missing or not
            // numeric, the exception is swallowed and rate stays -1, which triggers the fallback
            // to data.value.
            float rate = -1f;
            try {
                rate = Float.parseFloat(data.optJSONObject("rating").optString("average"));
            } catch (Exception e) {
            }

            if (rate == -1f) {
                rate = -1f;
                try {
                    rate = Float.parseFloat(data.optString("value"));
                } catch (Exception e) {
                }
            }

            // Each symbol takes a whole unit as a full glyph, then a half unit as a half glyph,
            // otherwise an empty glyph. Across five symbols, 3.7 gives full, full, full, half,
            // empty, and 2.4 gives full, full, empty, empty, empty. A rate left at -1 empties
            // every symbol.
            for (int i = 0; i < starContainer.getChildCount(); i++) {
                if (rate >= 1) {
                    ((TextView) starContainer.getChildAt(i)).setText(rating_symbol_full_glyph);
                    rate -= 1;
                } else if (rate >= 0.5) {
                    ((TextView) starContainer.getChildAt(i)).setText(rating_symbol_half_glyph);
                    rate -= 0.5;
                } else {
                    ((TextView) starContainer.getChildAt(i)).setText(rating_symbol_empty_glyph);
                }
            }

            // The message line is hidden while its text is empty and shown otherwise, so it takes
            // no space in the row when it has no text.
            if (ratingMessageView != null && ratingMessageView.getText().toString().length() == 0) {
                ratingMessageView.setVisibility(View.GONE);
            } else if (ratingMessageView != null) {
                ratingMessageView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Recolors each existing symbol; the cast relies on createRatingControls adding only TextViews
     * to the row.
     */
    public void setColor(int color) {
        if (starContainer != null) {
            for (int i = 0; i < starContainer.getChildCount(); i++) {
                if (starContainer.getChildAt(i) != null) {
                    ((TextView) starContainer.getChildAt(i)).setTextColor(color);
                }
            }
        }
    }
}
