/*
 * Applies a JSON style dictionary of CSS-like keys to one Android view, changing colours, fonts,
 * alignment, padding, margins, corner radius, elevation and background drawables. The public
 * bindStyle method walks the keys one by one and, for each key, branches on the concrete view
 * type. Private helpers turn alignment strings into Gravity flags, RelativeLayout rules or
 * ImageView scale types. After the key loop, a second pass builds a combined background and border
 * drawable when border-radius, or border-width together with border-color, is present. That pass
 * runs last, so its background and padding replace what the loop set for the same view.
 */
package com.zentetix.miacore.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.CircularImageView;
import com.zentetix.miacore.core.AwesomeImageView;
import com.zentetix.miacore.core.AwesomeTextView;
import com.zentetix.miacore.core.BitmapLoader;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.MIAImageView;
import com.zentetix.miacore.core.MemCacheableImageView;
import com.zentetix.miacore.core.RoundedImageView;
import com.zentetix.miacore.utils.Utils;
import com.zentetix.miacore.widgets.MIACircularImageView;
import com.zentetix.miacore.widgets.RatingControl;
import com.zentetix.miacore.widgets.SeparatorView;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so separate calls share nothing except the views and
 * context passed in. Android requires view changes on the thread that owns the view, so callers
 * must invoke bindStyle there.
 */
public class MIAStyler
{

    // style keys understood by bindStyle
    private static class StyleAttributes
    {
        /**
         * The loop in bindStyle matches these keys with equalsIgnoreCase, so "Background-Color" is
         * accepted there. The has and optString lookups in the border pass and in content-align
         * pairing are case-sensitive, so those features only see the exact lowercase spelling.
         * border-width and border-color have no branch in the loop and are read only by the border
         * pass.
         */
        static final String STYLE_ATTRIBUTE_BACKGROUND_COLOR = "background-color";
        static final String STYLE_ATTRIBUTE_BACKGROUND_COLOR_PRESSED = "hover-background-color";
        static final String STYLE_ATTRIBUTE_LINEAR_GRADIENT = "linear-gradient";
        static final String STYLE_ATTRIBUTE_BACKGROUND_IMAGE = "background-image";
        static final String STYLE_ATTRIBUTE_TEXT_FONT_FAMILY = "font-family";
        static final String STYLE_ATTRIBUTE_TEXT_FONT_SIZE = "font-size";
        static final String STYLE_ATTRIBUTE_SHADOW_COLOR = "shadow-color";
        static final String STYLE_ATTRIBUTE_SHADOW_RADIUS = "shadow-radius";
        static final String STYLE_ATTRIBUTE_SHADOW_OFFSET = "shadow-offset";
        static final String STYLE_ATTRIBUTE_GRAVITY = "gravity";
        static final String STYLE_ATTRIBUTE_COLOR = "color";
        static final String STYLE_ATTRIBUTE_TINT_COLOR = "tint-color";
        static final String STYLE_ATTRIBUTE_NUMBER_LINES = "number-lines";
        static final String STYLE_ATTRIBUTE_TEXT_ALIGN = "text-align";
        static final String STYLE_ATTRIBUTE_TEXT_DECORATION = "text-decoration";
        static final String STYLE_ATTRIBUTE_BORDER_COLOR = "border-color";
        static final String STYLE_ATTRIBUTE_BORDER_WIDTH = "border-width";
        static final String STYLE_ATTRIBUTE_BORDER_RADIUS = "border-radius";
        static final String STYLE_ATTRIBUTE_TABLE_SEPARATOR = "table-separator";
        static final String STYLE_ATTRIBUTE_PADDING_LEFT = "padding-left";
        static final String STYLE_ATTRIBUTE_PADDING_RIGHT = "padding-right";
        static final String STYLE_ATTRIBUTE_PADDING_TOP = "padding-top";
        static final String STYLE_ATTRIBUTE_PADDING_BOTTOM = "padding-bottom";
        static final String STYLE_ATTRIBUTE_MARGIN_LEFT = "margin-left";
        static final String STYLE_ATTRIBUTE_MARGIN_RIGHT = "margin-right";
        static final String STYLE_ATTRIBUTE_MARGIN_TOP = "margin-top";
        static final String STYLE_ATTRIBUTE_MARGIN_BOTTOM = "margin-bottom";
        static final String STYLE_ATTRIBUTE_CONTENT_HOR_ALIGN = "content-horizontal-align";
        static final String STYLE_ATTRIBUTE_CONTENT_VER_ALIGN = "content-vertical-align";
    }
    
    /****
     * Applies the given style dictionary to the view.
     * @param context
     * @param view
     * @param style
     */
    public static void bindStyle(Context context, View view, JSONObject style)
    {

        // A null or empty style makes the method return before the view is touched. The exception
        // built here is caught at once, so the caller sees only a plain return and no error.
        if (style == null || style.length() == 0)
        {
            try
            {
                throw new Exception("style item is null or empty , check your configuration");
            }
            catch (Exception ex)
            {

            }
            return;
        }

        // A null view also ends the call quietly. The message carries the style JSON only inside
        // the caught exception, so nothing is logged or raised.
        if (view == null)
        {
            try
            {
                throw new Exception("view is null , check your configuration : "+style.toString());
            }
            catch (Exception ex)
            {

            }
            return;
        }

        // The context is needed for dp-to-pixel conversion, for FontManager and for BitmapLoader.
        // Without it the method returns before any key is applied.
        if (context == null)
        {
            try
            {
                throw new Exception("activity is null , check your configuration : "+style.toString());
            }
            catch (Exception ex)
            {

            }
            return;
        }
        
        // Keys are handled in whatever order JSONObject.keys yields. Some branches depend on
        // earlier ones: background-image only sets a background on a non-image view when none
        // exists yet.
        Iterator<String> keys = style.keys();

        String style_key; String style_value;
        
        while (keys.hasNext())
        {
            style_key = keys.next();
            
            // The raw value may be a String, Integer, Double or another JSON type. Most branches
            // act only on String values and skip anything else. The padding, margin, font-size,
            // border-radius, number-lines and shadow branches also accept numbers.
            Object style_value_obj = style.opt(style_key);
            
            if (style_key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_BACKGROUND_COLOR))
            {
           
                // get color
                if (style_value_obj instanceof String)
                {
                   
                    style_value = (String) style_value_obj;
                    
                    // getColor falls back to black when ColorParser throws, so a malformed
                    // background-color paints the view black instead of ending the whole style
                    // pass.
                    int color = getColor(style_value);

                    // A RoundedImageView that already has a background keeps it. One without a
                    // background still receives the flat colour like any other view.
                    if (view instanceof RoundedImageView && view.getBackground()!=null)
                    {
                        // keep the existing background
                    }
                    else
                    {
                        view.setBackgroundColor(color);
                    }
                    
                }
                
            }
            else if (style_key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_BACKGROUND_IMAGE))
            {
               // get image
                
                if (style_value_obj instanceof String)
                {
                    style_value = (String) style_value_obj;
                    
                    // For AwesomeTextView the value is handed to setIcon as-is instead of being
                    // loaded as a bitmap.
                    if (view instanceof AwesomeTextView)
                    {
                        AwesomeTextView awesome = (AwesomeTextView) view;
                        
                        awesome.setIcon(style_value);
                    }
                    else
                    {
                        // The value is passed through IPConstants.getKeySafely before BitmapLoader
                        // looks up the drawable for this context. A null result leaves the view
                        // unchanged.
                        Drawable drawable = BitmapLoader.getImage(IPConstants.getKeySafely(style_value), context);
                        
                        if (drawable != null)
                        {
                            // An ImageView gets the drawable as its content, so any background it
                            // already has stays in place.
                            if (view instanceof ImageView)
                            {
                                ((ImageView) view).setImageDrawable(drawable);
                            }
                            else
                            {
                                // Other views take the image as background only when they have
                                // none yet. A background-color key processed earlier in the same
                                // loop therefore wins over the image.
                                if (view.getBackground() == null)
                                {
                                    // setBackgroundDrawable is the older name of setBackground and
                                    // is available at every API level.
                                    view.setBackgroundDrawable(drawable);
                                }
                            }
                        }
                    }
                    
                }
            }
            else if (style_key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_COLOR))
            {
                if (style_value_obj instanceof String)
                {
                    style_value = (String) style_value_obj;
                    
                    // Text views take this as text colour, SeparatorView paints its background
                    // with it, and RatingControl receives it through setColor. Any other view type
                    // ignores the key. Unlike background-color, no black fallback wraps
                    // ColorParser here.
                    if (view instanceof TextView)
                    {
                        ( (TextView) view).setTextColor(ColorParser.parseColor(style_value));
                    }
                    else if (view instanceof EditText)
                    {
                        ( (EditText) view).setTextColor(ColorParser.parseColor(style_value));
                    }
                    else if (view instanceof AwesomeTextView)
                    {
                        ( (AwesomeTextView) view).setIconColor(ColorParser.parseColor(style_value));
                    }
                    else if (view instanceof Button)
                    {
                        ((Button) view).setTextColor(ColorParser.parseColor(style_value));
                    }
                    else if (view instanceof SeparatorView)
                    {
                        view.setBackgroundColor(ColorParser.parseColor(style_value));
                    }
                    else if (view instanceof RatingControl)
                    {
                        ( (RatingControl) view).setColor(ColorParser.parseColor(style_value));
                    }
                }
            }
            else if (style_key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_TINT_COLOR))
            {
                if (style_value_obj instanceof String)
                {
                    style_value = (String) style_value_obj;
                    
                    // The tint is parsed once and reused by whichever branch matches the view
                    // type.
                    int color = ColorParser.parseColor(style_value);
                    
                    
                    // Text views take the tint as text colour. Image views get a PorterDuff SRC_IN
                    // filter, which keeps the drawable's alpha and replaces its colours. For
                    // example, a grey icon tinted "#FF0000" draws solid red wherever it is opaque.
                    if (view instanceof TextView)
                    {
                        ((TextView) view).setTextColor(color);
                    }
                    else if (view instanceof Button)
                    {
                        ((Button) view).setTextColor(color);
                    }
                    else if (view instanceof EditText)
                    {
                        ( (EditText) view).setTextColor(color);
                    }
                    else if (view instanceof AwesomeTextView)
                    {
                        ( (AwesomeTextView) view).setIconColor(color);
                    }
                    else if (view instanceof ImageView)
                    {
                        ((ImageView)view).setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
                    }
                    else if (view instanceof AwesomeImageView)
                    {
                        ((AwesomeImageView)view).setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
                    }
                    else if (view instanceof MIAImageView)
                    {
                        ((MIAImageView)view).setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
                    }
                }
            }
            else if (style_key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_TEXT_FONT_FAMILY))
            {
                if (style_value_obj instanceof String)
                {
                    style_value = (String) style_value_obj;
                    
                    // On an AwesomeTextView, font-family is treated as an icon name and goes to
                    // setIcon, the same as background-image.
                    if (view instanceof AwesomeTextView)
                    {
                        ((AwesomeTextView) view).setIcon(style_value);
                    }
                    else
                    {
                        // The typeface comes from the FontManager instance for this context. Views
                        // that are not TextViews ignore the key.
                        if (view instanceof TextView)
                        {
                            ((TextView) view).setTypeface(FontManager.getInstance(context).getFont(style_value));
                        }
                    }
                }
            }
            // A gravity key on a view inside a relative layout is left to the alignment rules
            // further down.
            else if (style_key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_TEXT_ALIGN)
                     || (style_key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_GRAVITY)
                         && !(view.getLayoutParams() instanceof RelativeLayout.LayoutParams)))
            {
                // text-align and most gravity keys share this branch. Text views get Gravity flags
                // from getGravity, image views get a scale type from getImageGravity, and a
                // LinearLayout gets gravity for the children it arranges.
                if (style_value_obj instanceof String)
                {
                    style_value = (String) style_value_obj;
                    
                    if (view instanceof TextView)
                    {
                        ((TextView) view).setGravity(getGravity(style_value));
                    }
                    else if (view instanceof EditText)
                    {
                        ((EditText) view).setGravity(getGravity(style_value));
                    }
                    else if (view instanceof AwesomeTextView)
                    {
                        ((AwesomeTextView) view).setGravity(getGravity(style_value));
                    }
                    else if (view instanceof Button)
                    {
                        ((Button) view).setGravity(getGravity(style_value));
                    }
                    else if (view instanceof MIAImageView
                             || view instanceof ImageView
                             || view instanceof RoundedImageView
                             || view instanceof MemCacheableImageView)
                    {
                        // The scale type is computed once, e.g. "aspect-fit" gives FIT_CENTER. A
                        // word such as "left" is not an image alignment and falls to the
                        // CENTER_CROP default.
                        ImageView.ScaleType scaleType = getImageGravity(style_value);
                        
                        // These are independent ifs rather than an else chain. A view matching
                        // several of the types receives the same scale type once per matching
                        // type.
                        if (view instanceof MIAImageView)
                        {
                            ((MIAImageView) view).setScaleType(scaleType);
                        }
                        if (view instanceof ImageView)
                        {
                            ((ImageView) view).setScaleType(scaleType);
                        }
                        if (view instanceof RoundedImageView)
                        {
                            ((RoundedImageView) view).setScaleType(scaleType);
                        }
                        if (view instanceof MemCacheableImageView)
                        {
                            ((MemCacheableImageView) view).setScaleType(scaleType);
                        }
                    }
                    else if (view instanceof LinearLayout)
                    {
                        ((LinearLayout) view).setGravity(getGravity(style_value));
                    }
                    
                }
            }
            else if (style_key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_CONTENT_HOR_ALIGN))
            {
                if (style_value_obj instanceof String)
                {
                    String hvalue = (String) style_value_obj;
                    
                    // When both content keys are present, the values are joined as "h|v" and
                    // parsed together; e.g. "right" and "bottom" make "right|bottom", which
                    // getGravity turns into END|BOTTOM. The vertical key's own branch builds the
                    // same string, so the view simply gets the same gravity twice.
                    if (style.has(StyleAttributes.STYLE_ATTRIBUTE_CONTENT_VER_ALIGN))
                    {
                        String vvalue = style.optString(StyleAttributes.STYLE_ATTRIBUTE_CONTENT_VER_ALIGN);
                        
                        if (view instanceof TextView)
                        {
                            ((TextView) view).setGravity(getGravity(hvalue + "|" + vvalue));
                        }
                        else if (view instanceof EditText)
                        {
                            ((EditText) view).setGravity(getGravity(hvalue + "|" + vvalue));
                        }
                        else if (view instanceof AwesomeTextView)
                        {
                            ((AwesomeTextView) view).setGravity(getGravity(hvalue + "|" + vvalue));
                        }
                        else if (view instanceof Button)
                        {
                            ((Button) view).setGravity(getGravity(hvalue + "|" + vvalue));
                        }
                    }
                    else
                    {
                        // With only the horizontal key, the single word is used. "right" gives
                        // END|CENTER_VERTICAL and "left" gives START|CENTER_VERTICAL, so vertical
                        // centring is implied.
                        if (view instanceof TextView)
                        {
                            ((TextView) view).setGravity(getGravity(hvalue));
                        }
                        else if (view instanceof EditText)
                        {
                            ((EditText) view).setGravity(getGravity(hvalue));
                        }
                        else if (view instanceof AwesomeTextView)
                        {
                            ((AwesomeTextView) view).setGravity(getGravity(hvalue));
                        }
                        else if (view instanceof Button)
                        {
                            ((Button) view).setGravity(getGravity(hvalue));
                        }
                    }
                }
            }
            else if (style_key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_CONTENT_VER_ALIGN))
            {
                if (style_value_obj instanceof String)
                {
                    String vvalue = (String) style_value_obj;
                    
                    // The mirror of the horizontal pairing. "center" with "top" builds
                    // "center|top", which maps to CENTER_HORIZONTAL|TOP.
                    if (style.has(StyleAttributes.STYLE_ATTRIBUTE_CONTENT_HOR_ALIGN))
                    {
                        String hvalue = style.optString(StyleAttributes.STYLE_ATTRIBUTE_CONTENT_HOR_ALIGN);
                        
                        if (view instanceof TextView)
                        {
                            ((TextView) view).setGravity(getGravity(hvalue + "|" + vvalue));
                        }
                        else if (view instanceof EditText)
                        {
                            ((EditText) view).setGravity(getGravity(hvalue + "|" + vvalue));
                        }
                        else if (view instanceof AwesomeTextView)
                        {
                            ((AwesomeTextView) view).setGravity(getGravity(hvalue + "|" + vvalue));
                        }
                        else if (view instanceof Button)
                        {
                            ((Button) view).setGravity(getGravity(hvalue + "|" + vvalue));
                        }
                    }
                    else
                    {
                        // With only the vertical key, "top" gives CENTER_HORIZONTAL|TOP, "bottom"
                        // gives CENTER_HORIZONTAL|BOTTOM and "center" gives CENTER. That means a
                        // single vertical word also centres the content horizontally.
                        if (view instanceof TextView)
                        {
                            ((TextView) view).setGravity(getGravity(vvalue));
                        }
                        else if (view instanceof EditText)
                        {
                            ((EditText) view).setGravity(getGravity(vvalue));
                        }
                        else if (view instanceof AwesomeTextView)
                        {
                            ((AwesomeTextView) view).setGravity(getGravity(vvalue));
                        }
                        else if (view instanceof Button)
                        {
                            ((Button) view).setGravity(getGravity(vvalue));
                        }
                    }
                }
            }
            else if (style_key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_PADDING_LEFT))
            {
                // The number from Utils.parseValueToInt is treated as dp and converted to pixels
                // with the screen density, then truncated by the int cast. For example, 5 dp at
                // density 1.5 is 7.5 and becomes 7 px.
                int padding_left = Utils.parseValueToInt(style_value_obj);
                
                padding_left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding_left,
                                                               context.getResources().getDisplayMetrics());
                
                // The other three sides are read back from the view so that only the left padding
                // changes. The view is only written when the pixel value differs. The border pass
                // after the loop can still overwrite all four sides.
                if (view.getPaddingLeft() != padding_left)
                {
                    view.setPadding(padding_left, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
                }
            }
            else if (style_key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_PADDING_TOP))
            {
                // Same dp-to-pixel conversion and truncation as the left padding, applied to the
                // top side only.
                int padding_top = Utils.parseValueToInt(style_value_obj);
                
                padding_top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding_top,
                                                              context.getResources().getDisplayMetrics());
                
                if (view.getPaddingTop() != padding_top)
                {
                    view.setPadding(view.getPaddingLeft(), padding_top, view.getPaddingRight(), view.getPaddingBottom());
                }
            }
            else if (style_key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_PADDING_RIGHT))
            {
                // Right padding follows the same rule. For example, 3 dp at density 2.0 gives 6
                // px.
                int padding_right = Utils.parseValueToInt(style_value_obj);
                
                padding_right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding_right,
                                                                context.getResources().getDisplayMetrics());
                
                if (view.getPaddingRight() != padding_right)
                {
                    view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), padding_right, view.getPaddingBottom());
                }
            }
            else if (style_key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_PADDING_BOTTOM))
            {
                // Bottom padding follows the same rule. For example, 1 dp at density 0.75 gives
                // 0.75, which truncates to 0 px.
                int padding_bottom = Utils.parseValueToInt(style_value_obj);
                
                padding_bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding_bottom,
                                                                 context.getResources().getDisplayMetrics());
                
                if (view.getPaddingBottom() != padding_bottom)
                {
                    view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), padding_bottom);
                }
            }
            else if (style_key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_MARGIN_LEFT))
            {
                // Margins use the same dp-to-pixel conversion as padding. Only LinearLayout,
                // RelativeLayout and FrameLayout params are handled. Any other params type, or
                // null params on a view not yet added to a parent, fails every instanceof check,
                // so the margin is left unchanged.
                int margin_left = Utils.parseValueToInt(style_value_obj);
    
                margin_left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin_left,
                                                              context.getResources().getDisplayMetrics());
    
                if (view.getLayoutParams() instanceof LinearLayout.LayoutParams)
                {
                    // only change if value is different 
                    if (((LinearLayout.LayoutParams) view.getLayoutParams()).leftMargin != margin_left)
                    {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                        layoutParams.leftMargin = margin_left;
                        // The edited params object is set back on the view so that the parent
                        // measures it again with the new margin.
                        view.setLayoutParams(layoutParams);
                    }
                }
                else if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams)
                {
                    // only change if value is different 
                    if (((RelativeLayout.LayoutParams) view.getLayoutParams()).leftMargin != margin_left)
                    {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        layoutParams.leftMargin = margin_left;
                        view.setLayoutParams(layoutParams);
                    }
                }
                else if (view.getLayoutParams() instanceof FrameLayout.LayoutParams)
                {
                    // only change if value is different 
                    if (((FrameLayout.LayoutParams) view.getLayoutParams()).leftMargin != margin_left)
                    {
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                        layoutParams.leftMargin = margin_left;
                        view.setLayoutParams(layoutParams);
                    }
                }
                
            }
            else if (style_key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_MARGIN_TOP))
            {
                // Top margin follows the same three layout-param cases as the left margin, writing
                // topMargin only when it differs.
                int margin_top = Utils.parseValueToInt(style_value_obj);
    
                margin_top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin_top,
                                                              context.getResources().getDisplayMetrics());
                
                if (view.getLayoutParams() instanceof LinearLayout.LayoutParams)
                {
                    // only change if value is different 
                    if (((LinearLayout.LayoutParams) view.getLayoutParams()).topMargin != margin_top)
                    {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                        layoutParams.topMargin = margin_top;
                        view.setLayoutParams(layoutParams);
                    }
                }
                else if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams)
                {
                    // only change if value is different 
                    if (((RelativeLayout.LayoutParams) view.getLayoutParams()).topMargin != margin_top)
                    {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        layoutParams.topMargin = margin_top;
                        view.setLayoutParams(layoutParams);
                    }
                }
                else if (view.getLayoutParams() instanceof FrameLayout.LayoutParams)
                {
                    // only change if value is different 
                    if (((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin != margin_top)
                    {
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                        layoutParams.topMargin = margin_top;
                        view.setLayoutParams(layoutParams);
                    }
                }
                
            }
            else if (style_key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_MARGIN_RIGHT))
            {
                // Right margin follows the same pattern. For example, 12 dp at density 3.0 gives a
                // rightMargin of 36 px.
                int margin_right = Utils.parseValueToInt(style_value_obj);
    
                margin_right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin_right,
                                                              context.getResources().getDisplayMetrics());
                
                if (view.getLayoutParams() instanceof LinearLayout.LayoutParams)
                {
                    // only change if value is different 
                    if (((LinearLayout.LayoutParams) view.getLayoutParams()).rightMargin != margin_right)
                    {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                        layoutParams.rightMargin = margin_right;
                        view.setLayoutParams(layoutParams);
                    }
                }
                else if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams)
                {
                    // only change if value is different 
                    if (((RelativeLayout.LayoutParams) view.getLayoutParams()).rightMargin != margin_right)
                    {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        layoutParams.rightMargin = margin_right;
                        view.setLayoutParams(layoutParams);
                    }
                }
                else if (view.getLayoutParams() instanceof FrameLayout.LayoutParams)
                {
                    // only change if value is different 
                    if (((FrameLayout.LayoutParams) view.getLayoutParams()).rightMargin != margin_right)
                    {
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                        layoutParams.rightMargin = margin_right;
                        view.setLayoutParams(layoutParams);
                    }
                }
            }
            else if (style_key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_MARGIN_BOTTOM))
            {
                // Bottom margin follows the same pattern. Params of an unlisted type leave
                // bottomMargin as it was.
                int margin_bottom = Utils.parseValueToInt(style_value_obj);
    
                margin_bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin_bottom,
                                                              context.getResources().getDisplayMetrics());
    
                if (view.getLayoutParams() instanceof LinearLayout.LayoutParams)
                {
                    // only change if value is different 
                    if (((LinearLayout.LayoutParams) view.getLayoutParams()).bottomMargin != margin_bottom)
                    {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                        layoutParams.bottomMargin = margin_bottom;
                        view.setLayoutParams(layoutParams);
                    }
                }
                else if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams)
                {
                    // only change if value is different 
                    if (((RelativeLayout.LayoutParams) view.getLayoutParams()).bottomMargin != margin_bottom)
                    {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        layoutParams.bottomMargin = margin_bottom;
                        view.setLayoutParams(layoutParams);
                    }
                }
                else if (view.getLayoutParams() instanceof FrameLayout.LayoutParams)
                {
                    // only change if value is different 
                    if (((FrameLayout.LayoutParams) view.getLayoutParams()).bottomMargin != margin_bottom)
                    {
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                        layoutParams.bottomMargin = margin_bottom;
                        view.setLayoutParams(layoutParams);
                    }
                }
            }
            else if (style_key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_TABLE_SEPARATOR))
            {
                if (style_value_obj instanceof String)
                {
                    style_value = (String) style_value_obj;
                    
                    // Only ListView is handled, and only the value "none", which removes the
                    // divider. Any other value leaves the existing divider in place.
                    if (view instanceof ListView)
                    {
                        if (style_value.equalsIgnoreCase("none"))
                        {
                            ((ListView) view).setDivider(null);
                        }
                    }
                }
            }
            else if (style_key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_TEXT_DECORATION))
            {
                if (style_value_obj instanceof String)
                {
                    style_value = (String) style_value_obj;
                    
                    // "underlined" replaces the paint flags with just the underline flag.
                    // "line-through" adds the strike flag to the flags already set. Other values
                    // are ignored.
                    if (view instanceof TextView && style_value.equalsIgnoreCase("underlined"))
                    {
                        ( (TextView) view).setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
                    }
                    else if (view instanceof EditText && style_value.equalsIgnoreCase("underlined"))
                    {
                        ( (EditText) view).setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
                    }
                    else if (view instanceof Button && style_value.equalsIgnoreCase("underlined"))
                    {
                        ( (Button) view).setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
                    }
                    else if (view instanceof TextView && style_value.equalsIgnoreCase("line-through"))
                    {
                        ( (TextView) view).setPaintFlags(((TextView) view).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                    else if (view instanceof EditText && style_value.equalsIgnoreCase("line-through"))
                    {
                        ( (EditText) view).setPaintFlags(((EditText) view).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                    else if (view instanceof Button && style_value.equalsIgnoreCase("line-through"))
                    {
                        ( (Button) view).setPaintFlags(((Button) view).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                }
            }
            else if (style_key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_TEXT_FONT_SIZE))
            {
                // The size stays 14 sp when the value is none of Integer, String, Float or Double,
                // for example a Long. A non-numeric string throws NumberFormatException out of
                // bindStyle, and the remaining keys are not applied.
                float text_size = 14;
                
                if (style_value_obj instanceof Integer)
                {
                    text_size = (Float.parseFloat(String.valueOf(style_value_obj)));
                }
                else if (style_value_obj instanceof String)
                {
                    style_value = (String) style_value_obj;
                    
                    text_size = (Float.parseFloat(style_value));
                }
                else if (style_value_obj instanceof Float)
                {
                    text_size = (float) style_value_obj;
                }
                else if (style_value_obj instanceof Double)
                {
                    text_size = (Float.parseFloat(String.valueOf(style_value_obj)));
                }
                
                // Text sizes are set in sp, so the user's font-scale setting enlarges them.
                // AwesomeTextView instead receives an int icon size, so 15.9 becomes 15.
                if (view instanceof TextView)
                {
                    ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_SP, text_size);
                }
                else if (view instanceof EditText)
                {
                    ((EditText) view).setTextSize(TypedValue.COMPLEX_UNIT_SP, text_size);
                }
                else if (view instanceof Button)
                {
                    ((Button) view).setTextSize(TypedValue.COMPLEX_UNIT_SP, text_size);
                }
                else if (view instanceof AwesomeTextView)
                {
                    ((AwesomeTextView) view).setIconSize((int) text_size);
                }
            }
            else if (style_key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_BORDER_RADIUS))
            {
                float val;

                // half_width and half_height both become 999 instead of being computed from the
                // view's measured size.
                if ((style_value_obj!=null && style_value_obj.toString().equalsIgnoreCase("half_width"))
                         || (style_value_obj!=null && style_value_obj.toString().equalsIgnoreCase("half_height")))
                {
                    val = 999;
                }
                else
                {
                    // Any other value is parsed from its string form, so 8, 8.0 and "8" all give
                    // 8. A non-numeric value throws out of bindStyle.
                    val = Float.parseFloat(style_value_obj.toString());
                }
                    
                // A CardView, or a descendant CardView tagged "containerView", gets the radius
                // scaled by density. For example, 8 at density 2.5 is a 20 px radius.
                // findViewWithTag also checks the view itself.
                if (view instanceof android.support.v7.widget.CardView)
                {
                    ((android.support.v7.widget.CardView) view).setRadius(view.getResources().getDisplayMetrics().density * val);
                }
                else if (view.findViewWithTag("containerView")!=null
                         && view.findViewWithTag("containerView") instanceof android.support.v7.widget.CardView)
                {
                    ((android.support.v7.widget.CardView) view.findViewWithTag("containerView")).setRadius(view.getResources().getDisplayMetrics().density * val);
                }
                else if (view instanceof MIACircularImageView)
                {
                    ((MIACircularImageView) view).setShadowRadius(view.getResources().getDisplayMetrics().density * val);
                }
                else if (view instanceof RoundedImageView)
                {
                    // this shape needs set radius and set border depending on
                    // other values
                }
                else
                {
                    // The drawable from getBackgroundRadius has the unscaled radius and no fill
                    // colour. It is only set when the view has no background yet. The border pass
                    // after the loop runs whenever border-radius is present and replaces the
                    // background on non-circular views anyway.
                    Drawable backgroundRadius = getBackgroundRadius(val);
                    
                    if (view.getBackground() == null)
                    {
                        // setBackground exists from API 16. Older devices use
                        // setBackgroundDrawable.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        {
                            view.setBackground(backgroundRadius);
                        }
                        else
                        {
                            view.setBackgroundDrawable(backgroundRadius);
                        }
                    }
                }
                
            }
            else if (style_key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_GRAVITY))
            {
                // this only works with relative layout params
                
                if (style_value_obj instanceof String)
                {
                    // Here gravity becomes RelativeLayout rules instead of content gravity. This
                    // branch is only reached when the params are RelativeLayout params, because
                    // the text-align branch above takes gravity in every other case.
                    if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams)
                    {
                        style_value = (String) style_value_obj;
                        
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        
                        // addRule sets each verb without clearing earlier ones. Styling the same
                        // view twice with "left" and then "right" leaves both ALIGN_PARENT_LEFT
                        // and ALIGN_PARENT_RIGHT set.
                        int[] rules = getRelativeRules(style_value);
                        
                        for (int rule : rules)
                        {
                            params.addRule(rule);
                        }
                        
                        // Only image views get setLayoutParams. For other views the params object
                        // returned by getLayoutParams is changed in place, and the parent reads it
                        // on its next layout pass.
                        if (view instanceof ImageView || view instanceof AwesomeImageView || view instanceof MIAImageView)
                        {
                            view.setLayoutParams(params);
                        }
                    }
                }
            }
            else if (style_key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_NUMBER_LINES))
            {
                // Parsing through Float accepts 3, 3.0 and "3"; 2.9 truncates to 2. Any value
                // below 1, including negatives, becomes 999 lines.
                int numberLines = (int) Float.parseFloat(style_value_obj.toString());

                if (numberLines < 1) // is sent as 0 for limitless
                {
                    numberLines = 999;
                }

                if (view instanceof TextView)
                {
                    ((TextView) view).setMaxLines(numberLines);
                }
                else if (view instanceof EditText)
                {
                    ((EditText) view).setMaxLines(numberLines);
                }
                else if (view instanceof AwesomeTextView)
                {
                    ((AwesomeTextView) view).setMaxLines(numberLines);
                }
                else if(view instanceof Button)
                {
                    ((Button)view).setMaxLines(numberLines);
                }
            }
            else if (style_key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_SHADOW_COLOR))
            {
                // Only MIACircularImageView takes a shadow colour, parsed from the value's string
                // form. Other views ignore this key.
                if (view instanceof MIACircularImageView)
                {
                    ((MIACircularImageView)view).setShadowColor(ColorParser.parseColor(style_value_obj.toString()));
                }
            }
            else if (style_key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_SHADOW_RADIUS))
            {
                // The elevation in pixels is density times the value. For example, 4 at density 2
                // is 8. The last two branches also truncate to int, so 3 at density 1.5 gives 4
                // instead of 4.5.
                float val = Float.parseFloat(style_value_obj.toString());
                
                // set elevation
                if (view instanceof android.support.v7.widget.CardView)
                {
                    ((android.support.v7.widget.CardView) view).setCardElevation(view.getContext().getResources().getDisplayMetrics().density * val);
                }
                else if (view.findViewWithTag("containerView")!=null
                         && view.findViewWithTag("containerView") instanceof android.support.v7.widget.CardView)
                {
                    ((android.support.v7.widget.CardView) view.findViewWithTag("containerView")).setCardElevation(view.getContext().getResources().getDisplayMetrics().density * val);
                }
                else if (view instanceof MIACircularImageView)
                {
                    ((MIACircularImageView) view).setShadowRadius(view.getContext().getResources().getDisplayMetrics().density * val);
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    // View.setElevation exists from API 21. Earlier levels go through ViewCompat.
                    view.setElevation((int) (view.getContext().getResources().getDisplayMetrics().density * val));
                }
                else
                {
                    ViewCompat.setElevation(view, (int) (view.getContext().getResources().getDisplayMetrics().density * val));
                }
            }
            else if (style_key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_SHADOW_OFFSET))
            {
                // ignored
            }
            else if (style_key.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_LINEAR_GRADIENT))
            {
                JSONObject linearGradient;

                try
                {
                    // The value's string form is parsed again, so both a nested JSON object and a
                    // JSON string holding an object work. Anything unparsable becomes an empty
                    // object, which yields no colours.
                    linearGradient = new JSONObject(style_value_obj.toString());
                }
                catch (JSONException ex)
                {
                    // ignore
                    linearGradient = new JSONObject();
                }

                int[] colors;

                try
                {
                    // optJSONArray returns null when "colors" is missing or not an array. Calling
                    // length on it throws, the catch below leaves an empty colour list, and no
                    // gradient is drawn.
                    JSONArray colorsArr = linearGradient.optJSONArray("colors");

                    colors = new int[colorsArr.length()];

                    for (int i = 0; i < colors.length; i++)
                    {
                        // Each entry is read as a string and parsed. If any single entry fails to
                        // parse, the catch discards all colours, not just that one.
                        colors[i] = ColorParser.parseColor(colorsArr.optString(i));
                    }
                }
                catch (Exception ex)
                {
                    // ignore
                    colors = new int[0];
                }

                float degrees = 0f;

                try
                {
                    // A missing or non-numeric degrees keeps 0, which selects RIGHT_LEFT below.
                    degrees = Float.parseFloat(linearGradient.optString("degrees"));
                }
                catch (Exception ex)
                {
                    // ignore
                }

                if (colors.length > 0)
                {
                    GradientDrawable.Orientation orientation;

                    // Only exact angles match: 90 is TOP_BOTTOM, 180 LEFT_RIGHT, 270 BOTTOM_TOP,
                    // and 0 or 360 RIGHT_LEFT. Any other angle, such as 45 or 90.5, falls back to
                    // TOP_BOTTOM.
                    if (degrees == 90)
                    {
                        orientation =  GradientDrawable.Orientation.TOP_BOTTOM;
                    }
                    else if (degrees == 180)
                    {
                        orientation =  GradientDrawable.Orientation.LEFT_RIGHT;
                    }
                    else if (degrees == 270)
                    {
                        orientation =  GradientDrawable.Orientation.BOTTOM_TOP;
                    }
                    else if (degrees == 0 || degrees == 360)
                    {
                        orientation =  GradientDrawable.Orientation.RIGHT_LEFT;
                    }
                    else
                    {
                        // default 
                        orientation =  GradientDrawable.Orientation.TOP_BOTTOM;
                    }

                    // The gradient replaces any background set earlier in the loop. The border
                    // pass below can still replace it when its own keys are present.
                    view.setBackgroundDrawable(new GradientDrawable(orientation , colors));
                }
            }

        }
        
        // This runs once after the loop, so its background and padding take precedence over
        // anything the loop set. It needs border-radius alone, or border-width and border-color
        // together; either border key on its own does nothing here.
        if ((style.has(StyleAttributes.STYLE_ATTRIBUTE_BORDER_RADIUS))
            || ((style.has(StyleAttributes.STYLE_ATTRIBUTE_BORDER_WIDTH) && style.has(StyleAttributes.STYLE_ATTRIBUTE_BORDER_COLOR))))
        {
            String borderRadius = "0";
            // half_height and half_width become "999", the same value the loop uses. Any other
            // radius string is used as-is and parsed later.
            if (style.optString(StyleAttributes.STYLE_ATTRIBUTE_BORDER_RADIUS) != null
                && (style.optString(StyleAttributes.STYLE_ATTRIBUTE_BORDER_RADIUS).equalsIgnoreCase("half_height")
                    || style.optString(StyleAttributes.STYLE_ATTRIBUTE_BORDER_RADIUS).equalsIgnoreCase("half_width")))
            {
                borderRadius = "999";
            }
            else if (style.optString(StyleAttributes.STYLE_ATTRIBUTE_BORDER_RADIUS) != null)
            {
                borderRadius = style.optString(StyleAttributes.STYLE_ATTRIBUTE_BORDER_RADIUS);
            }

            // CircularImageView uses its own border setters instead of a background drawable. The
            // width is truncated to int, so "2.6" gives 2. The colour is border-color if present,
            // else background-color, else 0, which is fully transparent.
            if (view instanceof CircularImageView)
            {
                ((CircularImageView) view).setBorderRadius(Float.parseFloat(borderRadius));
                ((CircularImageView) view).setBorderWidth((style.has(StyleAttributes.STYLE_ATTRIBUTE_BORDER_WIDTH) ? (int) Float.parseFloat(style.optString(StyleAttributes.STYLE_ATTRIBUTE_BORDER_WIDTH)) : 0));
                ((CircularImageView) view).setBorderColor((style.has(StyleAttributes.STYLE_ATTRIBUTE_BORDER_COLOR) ? ColorParser.parseColor(style.optString(
                                                                          StyleAttributes.STYLE_ATTRIBUTE_BORDER_COLOR))
                                                                                    : (style.has(StyleAttributes.STYLE_ATTRIBUTE_BORDER_COLOR) ? ColorParser.parseColor(style.optString(
                                                                          StyleAttributes.STYLE_ATTRIBUTE_BORDER_COLOR)) : (style.has(StyleAttributes.STYLE_ATTRIBUTE_BACKGROUND_COLOR) ?
                                                                           ColorParser.parseColor(style.optString(
                                                                          StyleAttributes.STYLE_ATTRIBUTE_BACKGROUND_COLOR)) : 0))));
            }
            else
            {
                // Looks for the card whose radius and elevation must survive the background swap:
                // the view itself, or a descendant CardView tagged "containerView".
                CardView cardView = null;

                // keep the card's radius and elevation across the background change
                if (view instanceof CardView)
                {
                    cardView = (CardView) view;
                }
                else if (view.findViewWithTag("containerView") != null
                         && view.findViewWithTag("containerView") instanceof CardView)
                {
                    cardView = (CardView) view.findViewWithTag("containerView");
                }

                float savedRadius = 0f;
                float savedElevation = 0f;

                if (cardView != null)
                {
                    savedRadius = cardView.getRadius();
                    savedElevation = cardView.getCardElevation();
                }

                try
                {
                    int background_color;
    
                    // The fill is background-color when given, otherwise transparent, so a
                    // border-only style leaves the inside see-through.
                    if (style.has(StyleAttributes.STYLE_ATTRIBUTE_BACKGROUND_COLOR))
                    {
                        background_color = ColorParser.parseColor(
                        style.optString(StyleAttributes.STYLE_ATTRIBUTE_BACKGROUND_COLOR));
                    }
                    else
                    {
                        background_color = Color.TRANSPARENT;
                    }
                    
                    // The border colour defaults to the fill colour. A style with only
                    // border-radius therefore produces a rounded fill with no visible ring.
                    int border_color = background_color;
                    
                    if (style.has(StyleAttributes.STYLE_ATTRIBUTE_BORDER_COLOR))
                    {
                        border_color = ColorParser.parseColor(
                        style.optString(StyleAttributes.STYLE_ATTRIBUTE_BORDER_COLOR));
                    }
                    
                    float border_size = 0;
                    
                    if (style.has(StyleAttributes.STYLE_ATTRIBUTE_BORDER_WIDTH))
                    {
                        String border_size_str = style.optString(StyleAttributes.STYLE_ATTRIBUTE_BORDER_WIDTH);
                        
                        border_size = Float.parseFloat(border_size_str);
                    }
                    
                    float border_radius = Float.parseFloat(borderRadius);
                    
                    // The drawable is built by Utils.getCustomDrawable from the fill colour
                    // (passed twice), the border colour, the border width, the radius and four
                    // zeros. A parse failure earlier in this try skips it, and the view keeps its
                    // previous background.
                    Drawable innerDrawable = Utils.getCustomDrawable(view.getContext(),
                                                                     background_color,
                                                                     background_color,
                                                                     border_color,
                                                                     border_size,
                                                                     border_radius,
                                                                     0,
                                                                     0,
                                                                     0,
                                                                     0);
                    
                    // This replaces whatever background the loop set, including a gradient or a
                    // plain background-color.
                    view.setBackgroundDrawable(innerDrawable);
                    
                    // All four paddings are set to the border width in pixels, overriding any
                    // padding-* keys. For example, a width of 2 at density 3 gives 6 px on every
                    // side. With no border width, every padding becomes 0.
                    view.setPadding((int)(border_size*view.getContext().getResources().getDisplayMetrics().density),
                                    (int)(border_size*view.getContext().getResources().getDisplayMetrics().density),
                                    (int)(border_size*view.getContext().getResources().getDisplayMetrics().density),
                                    (int)(border_size*view.getContext().getResources().getDisplayMetrics().density));
                    
                }
                catch (Exception ex)
                {
                    // A bad border width or radius only prints a stack trace. The card values
                    // below are still restored.
                    ex.printStackTrace();
                }

                if (cardView != null)
                {
                    // The card's radius and elevation are written back whether or not the drawable
                    // step succeeded, so values set by border-radius or shadow-radius in the loop
                    // survive.
                    cardView.setRadius(savedRadius);
                    cardView.setCardElevation(savedElevation);
                }
            }
        }
    }

    /**
     * Builds a GradientDrawable with only a corner radius and no fill or stroke. The radius is
     * used in pixels exactly as passed.
     */
    private static Drawable getBackgroundRadius(float radius)
    {
        GradientDrawable ret = new GradientDrawable();

        ret.setCornerRadius(radius);

        return ret;
    }

    /**
     * Maps an alignment word or pair to the RelativeLayout verbs to add. A single side word
     * centres on the other axis, e.g. "top" gives CENTER_HORIZONTAL and ALIGN_PARENT_TOP. A pair
     * such as "right_bottom" gives ALIGN_PARENT_RIGHT and ALIGN_PARENT_BOTTOM. Null, empty and
     * unknown input all give left plus vertical centre.
     */
    private static int[] getRelativeRules(String alignment)
    {
        int[] rules;
                    
        if (alignment == null || alignment.length() == 0)
        {
            rules = new int[] {RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.CENTER_VERTICAL};
        }
        else
        {
            if (alignment.equalsIgnoreCase("left"))
            {
                rules = new int[] {RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.CENTER_VERTICAL};
            }
            else if (alignment.equalsIgnoreCase("right"))
            {
                rules = new int[] {RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.CENTER_VERTICAL};
            }
            else if (alignment.equalsIgnoreCase("top"))
            {
                rules = new int[] {RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_TOP};
            }
            else if (alignment.equalsIgnoreCase("bottom"))
            {
                rules = new int[] {RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_BOTTOM};
            }
            else if (alignment.equalsIgnoreCase("center")
                     || isGravityMatching(alignment, "center", "center")
                     || isGravityMatching(alignment, "center_horizontal", "center_vertical"))
            {
                rules = new int[] {RelativeLayout.CENTER_IN_PARENT};
            }
            else if (isGravityMatching(alignment, "left", "center")
                    || isGravityMatching(alignment, "left", "center_vertical"))
            {
                rules = new int[] {RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.CENTER_VERTICAL};
            }
            else if (isGravityMatching(alignment, "right", "center")
                    || isGravityMatching(alignment, "right", "center_vertical"))
            {
                rules = new int[] {RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.CENTER_VERTICAL};
            }
            else if (isGravityMatching(alignment, "left", "top"))
            {
                rules = new int[] {RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_TOP};
            }
            else if (isGravityMatching(alignment, "right", "top"))
            {
                rules = new int[] {RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_TOP};
            }
            else if (isGravityMatching(alignment, "left", "bottom"))
            {
                rules = new int[] {RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_BOTTOM};
            }
            else if (isGravityMatching(alignment, "right", "bottom"))
            {
                rules = new int[] {RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_BOTTOM};
            }
            else if (isGravityMatching(alignment, "center", "top")
                     || isGravityMatching(alignment, "center_horizontal", "top"))
            {
                rules = new int[] {RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_TOP};
            }
            else if (isGravityMatching(alignment, "center", "bottom")
                     || isGravityMatching(alignment, "center_horizontal", "bottom"))
            {
                rules = new int[] {RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_BOTTOM};
            }
            else
            {
                // default
                rules = new int[] {RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.CENTER_VERTICAL};
            }
                                
        }
        
        return rules;
    }
    
    /**
     * Mirrors getRelativeRules but returns Gravity flags for a view's own content. It uses START
     * and END rather than LEFT and RIGHT, so "left" and "right" swap in right-to-left layouts. The
     * result drives setGravity in the text-align, gravity and content-align branches.
     */
    private static int getGravity(String alignment)
    {
        // Every branch below assigns value again, so this initial value is the same
        // START|CENTER_VERTICAL default that unknown input gets.
        int value = Gravity.START|Gravity.CENTER_VERTICAL;
            
        if (alignment == null || alignment.length() == 0)
        {
            value = Gravity.START|Gravity.CENTER_VERTICAL;
        }
        else
        {
            if (alignment.equalsIgnoreCase("left"))
            {
                value = Gravity.START|Gravity.CENTER_VERTICAL;
            }
            else if (alignment.equalsIgnoreCase("right"))
            {
                value = Gravity.END|Gravity.CENTER_VERTICAL;
            }
            else if (alignment.equalsIgnoreCase("top"))
            {
                value = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
            }
            else if (alignment.equalsIgnoreCase("bottom"))
            {
                value = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
            }
            else if (alignment.equalsIgnoreCase("center")
                     || isGravityMatching(alignment, "center", "center")
                     || isGravityMatching(alignment, "center_horizontal", "center_vertical"))
            {
                // "center" alone, or any spelling of a centre pair, gives Gravity.CENTER. For
                // example, "center|center" built from the two content-align keys lands here.
                value = Gravity.CENTER;
            }
            else if (isGravityMatching(alignment, "left", "center")
                    || isGravityMatching(alignment, "left", "center_vertical"))
            {
                value = Gravity.START|Gravity.CENTER_VERTICAL;
            }
            else if (isGravityMatching(alignment, "right", "center")
                    || isGravityMatching(alignment, "right", "center_vertical"))
            {
                value = Gravity.END|Gravity.CENTER_VERTICAL;
            }
            else if (isGravityMatching(alignment, "left", "top"))
            {
                value = Gravity.START|Gravity.TOP;
            }
            else if (isGravityMatching(alignment, "right", "top"))
            {
                value = Gravity.END|Gravity.TOP;
            }
            else if (isGravityMatching(alignment, "left", "bottom"))
            {
                value = Gravity.START|Gravity.BOTTOM;
            }
            else if (isGravityMatching(alignment, "right", "bottom"))
            {
                value = Gravity.END|Gravity.BOTTOM;
            }
            else if (isGravityMatching(alignment, "center", "top")
                     || isGravityMatching(alignment, "center_horizontal", "top"))
            {
                value = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
            }
            else if (isGravityMatching(alignment, "center", "bottom")
                     || isGravityMatching(alignment, "center_horizontal", "bottom"))
            {
                value = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
            }
            else
            {
                // default
                value = Gravity.START|Gravity.CENTER_VERTICAL;
            }
                                
        }
        
        return value;
    }
    
    /**
     * Converts an alignment string into an ImageView scale type. "aspect-fit" gives FIT_CENTER,
     * "fill" gives FIT_XY, and "aspect-fill", null or any other word, such as the text value
     * "left", gives CENTER_CROP.
     */
    private static ImageView.ScaleType getImageGravity(String alignment)
    {
        ImageView.ScaleType value;
        
        if (alignment == null)
        {
            value = ImageView.ScaleType.CENTER_CROP;
        }
        else
        {
            if (alignment.equalsIgnoreCase("aspect-fit"))
            {
                value = ImageView.ScaleType.FIT_CENTER;
            }
            else if (alignment.equalsIgnoreCase("aspect-fill"))
            {
                value = ImageView.ScaleType.CENTER_CROP;
            }
            else if (alignment.equalsIgnoreCase("fill"))
            {
                value = ImageView.ScaleType.FIT_XY;
            }
            else
            {
                // default
                value = ImageView.ScaleType.CENTER_CROP;
            }
        }
        
        return value;
    }

    /**
     * Accepts a pair in either order with an underscore, hyphen or pipe between, ignoring case.
     * For "left" and "top" it matches "left_top", "LEFT-TOP", "left|top", "top_left", "top-left"
     * and "top|left". A space as separator, as in "left top", matches none of these.
     */
    private static boolean isGravityMatching(String alignment, String grH, String grV)
    {
        return (alignment.equalsIgnoreCase(grH + "_" + grV)
                || alignment.equalsIgnoreCase(grH + "-" + grV)
                || alignment.equalsIgnoreCase(grH + "|" + grV)
                || alignment.equalsIgnoreCase(grV + "_" + grH)
                || alignment.equalsIgnoreCase(grV + "-" + grH)
                || alignment.equalsIgnoreCase(grV + "|" + grH));
    }

    /**
     * Wraps ColorParser so that any exception yields opaque black. Only the background-color
     * branch uses this fallback; the other colour keys call ColorParser directly.
     */
    private static int getColor(String value)
    {
        int result = Color.BLACK;
        
        try
        {
            result = ColorParser.parseColor(value);
        }
        catch (Exception ex)
        {

        }
        
        return result;
    }
}
