/*
 * A text view that shows an icon glyph, styled from the style map stored under
 * soft_back_button_style. Every constructor funnels into the three-argument one, which runs init.
 * init sets single-line, centered 22sp text, loads the map through StyleJSONParser and calls
 * setStyles. When the map has entries, setStyles applies the glyph, colors, font and a
 * pressed/normal background. Otherwise, or when any step throws, it falls back to setButtonStyle,
 * which draws on app-wide IPConstants settings instead. setIcon can later replace the glyph.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ParseException;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;

public class CustomNavButton extends AppCompatTextView implements IStyleKey, IWidget {
    private final Context mContext;

    private String STYLE_KEY = "soft_back_button_style";
    private HashMap<String, String> styleMap = new HashMap<String, String>();

    private String icon_char;

    public CustomNavButton(Context context, AttributeSet attrs,
                           int defStyle) {
        super(context, attrs, defStyle);

        // Must be set before init, because the styling code looks up fonts through FontManager
        // with this context.
        mContext = context;
        init();
    }

    public CustomNavButton(Context context) {
        this(context, null, 0);
    }

    public CustomNavButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void init() {
        this.setSingleLine(true);
        this.setGravity(Gravity.CENTER);
        this.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        // Replaces the field's initial empty map; the result may be null, which setStyles treats
        // the same as an empty map.
        styleMap = StyleJSONParser.getStyleMap(STYLE_KEY);
        setStyles();
    }

    private void setStyles() {
        try {
            if (styleMap != null && styleMap.size() > 0) {
                Typeface font = FontManager.getInstance(mContext).getFont("webFont.ttf");

                // Index 0 is the normal color and index 1 the pressed color, used by the two
                // drawables built below.
                int color = ColorParser.parseColor(styleMap.get("bg_color"));
                int[] state_colors = new int[]{
                        color, ColorParser.parseColor(styleMap.get("bg_color_onpressed"))};

                // Six density-independent pixels converted to screen pixels; for example, 12 px at
                // a display density of 2.
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());

                // A non-empty icon_text is shown as plain text; otherwise icon_code is passed
                // through Html.fromHtml, so any HTML markup or entities in it are decoded.
                if (Utils.isNotEmpty(styleMap.get("icon_text"))) {
                    this.setText(styleMap.get("icon_text"));
                    this.setPadding(padding, padding, padding, padding);
                } else {
                    this.setText(Html.fromHtml(styleMap.get("icon_code")));
                    this.setPadding(padding, padding, padding, padding);
                }

                boolean useStyleIconColor = false;
                // The app-wide navbar icon color wins when that setting exists and is non-empty; a
                // missing or empty setting falls back to the style's icon_color.
                if (IPConstants.app_settings.containsKey("app_navbar_icons_color")) {
                    String str = IPConstants.getKeySafely("app_navbar_icons_color");
                    if (Utils.isNotEmpty(str)) {
                        int tintColor = ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));
                        this.setTextColor(tintColor);
                    } else {
                        useStyleIconColor = true;
                    }
                } else {
                    useStyleIconColor = true;
                }

                if (useStyleIconColor) {
                    this.setTextColor(ColorParser.parseColor(styleMap.get("icon_color")));
                }

                if (font != null) {
                    this.setTypeface(font);
                }

                // Only the pressed drawable gets the border and corner radius; the normal state is
                // a plain filled rectangle.
                GradientDrawable gdDefault = new GradientDrawable();
                gdDefault.setColor(state_colors[0]);

                GradientDrawable gdPressed = new GradientDrawable();
                gdPressed.setStroke(Integer.valueOf(styleMap.get("border_width")), ColorParser.parseColor(styleMap.get("border_color")));
                gdPressed.setColor(state_colors[1]);
                final float cornerRadius = Float.valueOf(styleMap.get("corner_radius"));
                gdPressed.setCornerRadius(cornerRadius);

                StateListDrawable stateList = new StateListDrawable();

                // The pressed entry must come first, because StateListDrawable uses the first
                // matching entry and the empty state set matches every state.
                stateList.addState(new int[]{android.R.attr.state_pressed}, gdPressed);
                stateList.addState(new int[]{}, gdDefault);

                setBackgroundDrawable(stateList);
                // Returning here skips the fallback. A null or empty map, or an exception part-way
                // through, leads to setButtonStyle, possibly after some properties were already
                // applied.
                return;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        setButtonStyle();
    }

    /**
     * Shows the character that Utils.getIconCharacter gives for the value, in webFont.ttf, and
     * keeps the raw value for getIcon.
     */
    public void setIcon(String icon_char) {

        this.icon_char = icon_char;

        Typeface font = FontManager.getInstance(mContext).getFont("webFont.ttf");

        this.setTypeface(font);

        this.setText(Html.fromHtml(Utils.getIconCharacter(icon_char)));
    }

    public String getIcon() {
        return this.icon_char;
    }

    // Fallback style when the style map is missing or could not be applied
    private void setButtonStyle() {

        try {
            this.setText("");

            float size = 22f;
            try {
                // If styleMap is null, or icon_size is missing or not a number, this throws and
                // the size stays 22.
                size = Float.parseFloat(styleMap.get("icon_size"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);


            this.setSingleLine(true);
            this.setGravity(Gravity.CENTER);

            this.setBackgroundColor(Color.TRANSPARENT);

            // The font and text color come from app settings only when their keys exist; otherwise
            // the values set earlier stay in place.
            if (IPConstants.app_settings.containsKey("app_std_soft_back_font_android")) {
                Typeface font = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_soft_back_font_android"));
                this.setTypeface(font);
            }

            if (IPConstants.app_settings.containsKey("app_std_back_btn_text_color")) {
                int backBtnText = ColorParser.parseColor(IPConstants.getKeySafely("app_std_back_btn_text_color"));
                this.setTextColor(backBtnText);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
