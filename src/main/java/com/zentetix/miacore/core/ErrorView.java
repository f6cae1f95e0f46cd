/*
 * Shows a placeholder for empty or failed screens, made of an icon, a message and a retry button
 * inflated from error_view_layout. Construction inflates the layout, hides the view and finds the
 * three child views. When the style registry has a non-empty entry for error_view_style, it also
 * applies the background, text and button styling. Callers choose an error type through
 * setSymbolicImage, which sets the icon, message and button. Making the view visible again is left
 * to the caller.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;

import java.util.HashMap;

public class ErrorView extends LinearLayout implements IStyleKey, IWidget, IErrorView {
    private Button btnRetry;
    private TextView tvErrorMessage;
    private ImageView ivIcon;
    private final Context mContext;
    private static final String STYLE_KEY = "error_view_style";
    /**
     * init replaces this with the parsed style map, which may be null.
     */
    private HashMap<String, String> styleMap = new HashMap<>();

    public ErrorView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    //Initialize the style view
    @Override
    public void init() {
        // Any exception is caught and printed here, including a non-numeric or missing size in the
        // style map. The view can therefore end up with only part of its styling applied.
        try {
            LayoutInflater.from(mContext).inflate(R.layout.error_view_layout, this, true);
            setVisibility(GONE);
            findViews();
            styleMap = StyleJSONParser.getStyleMap(STYLE_KEY);

            if(styleMap != null && styleMap.size() > 0){
                setLayoutBg();
                setStyles();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Types are matched ignoring case. A type not in this chain leaves the icon, text and button
     * as they were, and a null type throws NullPointerException. No branch makes the icon visible
     * again once the noevents case hides it, so a view reused across types keeps the icon hidden.
     */
    public void setSymbolicImage(String error_type) {
        if (error_type.equalsIgnoreCase("nodata")) {
            btnRetry.setVisibility(VISIBLE);
            btnRetry.setText(getContext().getApplicationContext().getResources().getString(R.string.offline_refresh));
            ivIcon.setImageDrawable( getDrawableByKey("nodata_icon"));
            tvErrorMessage.setText(mContext.getString(R.string.nodata));
        } else if (error_type.equalsIgnoreCase("nonet")) {
            btnRetry.setVisibility(VISIBLE);
            btnRetry.setText(getContext().getApplicationContext().getResources().getString(R.string.offline_refresh));
            ivIcon.setImageDrawable( getDrawableByKey("nonet_icon"));
            tvErrorMessage.setText(mContext.getString(R.string.nonet));
        } else if (error_type.equalsIgnoreCase("nofavorite")) {
            ivIcon.setImageDrawable(getDrawableByKey("nofavorite_icon"));
            tvErrorMessage.setText(mContext.getString(R.string.nofavorites));
            btnRetry.setVisibility(GONE);
        } else if (error_type.equalsIgnoreCase("noevents")) {
            ivIcon.setVisibility(GONE);
            btnRetry.setVisibility(GONE);
            tvErrorMessage.setText(mContext.getString(R.string.noevents));
            // The cast requires the message view's layout params to be LinearLayout params. The
            // margins of 5 are raw pixels.
            LinearLayout.LayoutParams eMsgParas = (LayoutParams) tvErrorMessage.getLayoutParams();
            eMsgParas.setMargins(5, 5, 5, 5);
            tvErrorMessage.setLayoutParams(eMsgParas);
            tvErrorMessage.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        } else if (error_type.equalsIgnoreCase("notloggedin")) {
            ivIcon.setImageDrawable(getDrawableByKey("not_loggedin_icon"));
            tvErrorMessage.setText(mContext.getString(R.string.notloggedin));
            btnRetry.setText(getContext().getApplicationContext().getResources().getString(R.string.login_label));
            btnRetry.setVisibility(VISIBLE);
        }else if (error_type.equalsIgnoreCase("notloggedin_in4u")) {
            ivIcon.setImageDrawable(getDrawableByKey("not_loggedin_icon"));
            tvErrorMessage.setText(mContext.getString(R.string.notloggedin));
            btnRetry.setText(getContext().getApplicationContext().getResources().getString(R.string.login_label));
            btnRetry.setVisibility(GONE);
        } else if (error_type.equalsIgnoreCase("nolocationdata")) {
            ivIcon.setImageDrawable(getDrawableByKey("nodata_icon"));
            tvErrorMessage.setText(mContext.getString(R.string.nolocationdata));
            btnRetry.setVisibility(GONE);
        } else if (error_type.equalsIgnoreCase("disableduser")) {
            btnRetry.setVisibility(VISIBLE);
            btnRetry.setText(getContext().getApplicationContext().getResources().getString(R.string.offline_refresh));
            ivIcon.setImageDrawable( getDrawableByKey("disabled_user_icon"));
            tvErrorMessage.setText(mContext.getString(R.string.userdisabled));
        }
    }



    private Drawable getDrawableByKey(String icon_key){
        Drawable bd = null;

        if(IPConstants.app_settings.containsKey(icon_key)){
            // The key is checked on app_settings directly but read through getKeySafely. Without
            // the key, every type falls back to the bundled icon_error_view drawable.
            bd =  BitmapLoader.getImage(IPConstants.getKeySafely(icon_key), mContext);
        }else{
            bd = mContext.getApplicationContext().getResources().getDrawable(R.drawable.icon_error_view);
        }

        return bd;
    }

    //set styling to the particular view elements
    private void setStyles() {
        // Every style value is read without a presence check. A missing size reaches Float.valueOf
        // and throws, and init's catch then skips the remaining styling.
        tvErrorMessage.setTextColor(getIntColor(styleMap.get("text_color")));
        tvErrorMessage.setTextSize(getFloatSize(styleMap.get("text_size")));
        btnRetry.setTextColor(getIntColor(styleMap.get("btn_text_color")));
        btnRetry.setTextSize(getFloatSize(styleMap.get("btn_text_size")));
        // text_font is the only optional key here; without it the inflated typeface stays.
        if (styleMap.containsKey("text_font")) {
            Typeface mFont = FontManager.getInstance(mContext).getFont(styleMap.get("text_font"));
            tvErrorMessage.setTypeface(mFont);
        }

        //creating background of Retry button
        int stroke = getIntColor("66000000");

        GradientDrawable gdDefault = CustomGradientDrawable.getShapedDrawable(null, 6.0f, getIntColor(styleMap.get("btn_bg_start_color")),
                getIntColor(styleMap.get("btn_bg_end_color")), stroke, 1, null);

        GradientDrawable gdPressed = CustomGradientDrawable.getShapedDrawable(6.0f, getIntColor(styleMap.get("btn_bg_pressed_color")),
                stroke, 1, null);

        StateListDrawable stateList = new StateListDrawable();

        // The pressed state must be added before the empty state set. A StateListDrawable uses the
        // first entry that matches, and an empty set matches every state.
        stateList.addState(new int[]
                {android.R.attr.state_pressed}, gdPressed);
        stateList.addState(new int[]
                {}, gdDefault);
        btnRetry.setBackgroundDrawable(stateList);

    }

    //setting the background of the error view layout
    private void setLayoutBg(){
        int bgColor = getIntColor(styleMap.get("bg_color"));
        GradientDrawable gd = CustomGradientDrawable.getShapedDrawable(0.0f, bgColor, bgColor, 0, null);
        setBackgroundDrawable(gd);

    }

    //converting the color string to parsed integer
    private int getIntColor(String color) {
        return ColorParser.parseColor(color);
    }

    //getting float size
    private float getFloatSize(String size) {
        // Throws NumberFormatException for non-numeric text and NullPointerException for null.
        return Float.valueOf(size);
    }

    //find views and assign them to the class
    private void findViews() {
        // A missing id just yields null. A view of the wrong type throws ClassCastException, which
        // is printed here and leaves the remaining fields unassigned.
        try {
            ivIcon = (ImageView) findViewById(R.id.ivIcon);
            tvErrorMessage = (TextView) findViewById(R.id.tvErrorMessage);
            btnRetry = (Button) findViewById(R.id.tvButtonRetry);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
