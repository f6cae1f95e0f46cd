/*
 * Text view that draws icons as glyphs of an icon font, with size, color and an optional
 * pressed-state background set from code, XML attributes or app settings keys. Constructors apply
 * "webfont.ttf" and init sets defaults and loads the style map for STYLE_KEY. XML attributes are
 * then applied on top, so XML values win. Key-based setters look the key up in
 * IPConstants.app_settings and do nothing when it is absent. setIcon turns a code string into the
 * glyph text by its length.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;

public class AwesomeTextView extends ClickableTextView implements IStyleKey, IWidget {


    /**
     * Names the style whose border_width, border_color and corner_radius entries setBgStateColors
     * reads.
     */
    private String STYLE_KEY = "soft_back_button_style";
    private HashMap<String, String> styleMap = new HashMap<String, String>();
    private final Context mContext;

    public AwesomeTextView(Context context) {
        super(context);
        mContext = context;
        setTypeface(FontManager.getInstance(getContext()).getFont("webfont.ttf"));
        init();

    }

    /**
     * init runs before the XML attributes are read, so an XML font size or font name replaces
     * init's 16sp and the default icon font.
     */
    public AwesomeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setTypeface(FontManager.getInstance(getContext()).getFont("webfont.ttf"));
        init();

        setImageFromAttribute(context, attrs);
    }

    /**
     * Text color is always set, to white when the attribute is absent, and size to 16 when no size
     * is given. A font name is loaded through FontManager and replaces the icon font.
     */
    private void setImageFromAttribute(Context context, AttributeSet attrs) {
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.IconifyView, 0, 0);
        try {
            String unicode = attributes.getString(R.styleable.IconifyView_setAwesomeFontCode);
            if (unicode != null && unicode.length() > 0) {
                setIcon(unicode);
            }

            String fontName = attributes.getString(R.styleable.IconifyView_setAwesomeFontName);
            if (fontName != null && fontName.length() > 0) {

                Typeface font = FontManager.getInstance(mContext).getFont(fontName);
                setTypeface(font);
            }

            int icon_size = attributes.getInt(R.styleable.IconifyView_setAwesomeFontSize, 16);
            setIconSize(icon_size);

            int color = attributes.getColor(R.styleable.IconifyView_setAwesomeFontColor, android.graphics.Color.WHITE);
            setTextColor(color);

        } finally {
            attributes.recycle();
        }
    }

    /**
     * A failure in loading the style map is caught, so styleMap may stay the empty map set at its
     * declaration.
     */
    @Override
    public void init() {
        try {
            setSingleLine(true);
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
            styleMap = StyleJSONParser.getStyleMap(STYLE_KEY);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * setTextSize(float) also uses sp, so both branches set sp; zero or a negative size falls back
     * to 16sp.
     */
    public void setIconSize(int size) {
        if (size > 0) {
            setTextSize(size);
        } else {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
        }
    }

    public void setIconColorByKey(String iconColorKey) {
        if (Utils.isNotEmpty(iconColorKey)) {
            if (IPConstants.app_settings.containsKey(iconColorKey)) {
                setIconColor(IPConstants.getKeySafely(iconColorKey));
            }
        }
    }

    public void setIconColorByKey(String iconColorKey, boolean hasState) {
        if (hasState) {
            setStateColorsByKey(iconColorKey);
        } else {
            setIconColorByKey(iconColorKey);
        }
    }

    /**
     * hasBgState adds the pressed background in both branches; hasState only chooses between state
     * colors and a plain color.
     */
    public void setIconColorByKey(String iconColorKey, boolean hasState, boolean hasBgState) {
        if (hasState) {
            setStateColorsByKey(iconColorKey);
            if (hasBgState) {
                setBgStateColors();
            }
        } else {
            setIconColorByKey(iconColorKey);
            if (hasBgState) {
                setBgStateColors();
            }
        }
    }

    public void setIconColorWithBgState(int iconColor, boolean hasState) {
        setIconColor(iconColor);
        if (hasState) {
            setBgStateColors();
        }
    }

    /**
     * The pressed state is added first because StateListDrawable uses the first matching entry,
     * and the empty state set matches every state; in the other order the pressed look would never
     * show. Only the pressed shape gets the style's border and corner radius.
     */
    private void setBgStateColors() {
        GradientDrawable gdDefault = new GradientDrawable();
        gdDefault.setColor(ColorParser.parseColor("333")); // <-- color


        GradientDrawable gdPressed = new GradientDrawable();

        gdPressed.setStroke(Integer.valueOf(styleMap.get("border_width")), ColorParser.parseColor(styleMap.get("border_color")));
        gdPressed.setColor(ColorParser.parseColor("666")); //<-- selected state color
        float radius = Float.valueOf(styleMap.get("corner_radius"));
        gdPressed.setCornerRadius(radius);// <-- round corners


        StateListDrawable statesPB = new StateListDrawable();
        statesPB.addState(new int[]{android.R.attr.state_pressed}, gdPressed);
        statesPB.addState(new int[]{}, gdDefault);

        setBackgroundDrawable(statesPB);
    }

    public void setIconByKey(String iconKey) {
        if (Utils.isNotEmpty(iconKey)) {
            if (IPConstants.app_settings.containsKey(iconKey)) {
                setIcon(IPConstants.getKeySafely(iconKey));
            }
        }
    }

    public void setIconColor(String color) {
        try {
            if (Utils.isNotEmpty(color)) {
                int colorParsed = ColorParser.parseColor(color);
                setIconColor(colorParsed);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setIconColor(int color) {
        setTextColor(color);
    }


    /**
     * Chooses the conversion by code length: 3 uses getIconChars, 4 uses getIconCharacter, 5 drops
     * the first character and then uses getIconCharacter, and 6 uses getIconChar. Other lengths
     * leave the text unchanged. Exceptions are caught and printed.
     */
    public void setIcon(String iconText) {
        try {
            if (Utils.isNotEmpty(iconText)) {
                if (mContext != null) {
                    Typeface font = FontManager.getInstance(mContext).getFont("webfont.ttf");
                    if (font != null) {
                        setTypeface(font);
                    }
                }
                if (iconText.length() == 3) {
                    setText(Html.fromHtml(Utils.getIconChars(iconText)));
                } else if (iconText.length() == 4) {
                    setText(Html.fromHtml(Utils.getIconCharacter(iconText)));
                } else if (iconText.length() == 5) {
                    setText(Html.fromHtml(Utils.getIconCharacter(iconText.substring(1))));
                } else if (iconText.length() == 6) {
                    setText(Html.fromHtml(Utils.getIconChar(iconText)));
                }
            } else {
                // A null or empty code falls back to this 4-character default, which takes the
                // length-4 branch.
                setIcon("f02c"); //<-- default icon
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
