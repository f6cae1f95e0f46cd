/*
 * Shows an alert bar that starts hidden and inflates R.layout.alert_view into itself. Its
 * background colour comes from the "app_std_in4u_bar_bg_color" setting. Both constructors run
 * init, which inflates the layout, finds the child views, loads the "alert_message_layout_style"
 * style map and styles the icon. setAlertMessage renders HTML into the scrolling message view,
 * applies the message styles and shows the bar. An empty message changes nothing.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;

public class AlertView extends RelativeLayout implements IStyleKey, IWidget {

    private MarqueeTextView tvAlertMsg;
    private CustomButton btn;
    private AwesomeTextView tvAlertIcon;
    private String STYLE_KEY = "alert_message_layout_style";
    private HashMap<String, String> styleMap = new HashMap<>();
    private final Context mContext;

    public AlertView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public AlertView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public void setAlertMessage(String message){
        try {
            if (Utils.isNotEmpty(message)) {
                tvAlertMsg.setText(Html.fromHtml(message));
                setMessageStyles();
                setVisibility(VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * These setters override the style map values and need the views that init found.
     */
    public void setMessageColor(int color){
        tvAlertMsg.setTextColor(color);
    }

    public void setMessageSize(float size){
        tvAlertMsg.setTextSize(size);
    }

    public void setIconColor(int color){
        tvAlertIcon.setIconColor(color);
    }

    public void setIconSize(int size){
        tvAlertIcon.setIconSize(size);
    }

    private void setLayoutBg() {
        setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_in4u_bar_bg_color")));
    }

    @Override
    public void init() {
        try {
            // Inflation must come before findViews, which looks up the inflated children. An
            // exception anywhere here is printed, and the rest of init is skipped.
            LayoutInflater.from(mContext).inflate(R.layout.alert_view, this, true);
            setLayoutBg();
            setVisibility(GONE);
            findViews();
            styleMap = StyleJSONParser.getStyleMap(STYLE_KEY);
            setIconStyles();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setMessageStyles(){
        try {
            // A single-line, selected view is what a TextView marquee needs to scroll.
            tvAlertMsg.setSingleLine(true);
            tvAlertMsg.setSelected(true);
            if (styleMap != null && styleMap.size() > 0) {
                if (styleMap != null && styleMap.size() > 0) {
                    // Colour and size apply only when both keys exist. A non-numeric size throws
                    // NumberFormatException, which is caught after the colour has already been
                    // set.
                    if (styleMap.containsKey("text_color") && styleMap.containsKey("text_size")) {
                        tvAlertMsg.setTextColor(ColorParser.parseColor(styleMap.get("text_color")));
                        tvAlertMsg.setTextSize(Integer.valueOf(styleMap.get("text_size")));
                    }
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    private void setIconStyles() {
        try {
            if (styleMap != null && styleMap.size() > 0) {
                if (styleMap != null && styleMap.size() > 0) {
                    // icon_code is read only when the colour and size keys are both present.
                    if (styleMap.containsKey("icon_color") && styleMap.containsKey("icon_size")) {
                        tvAlertIcon.setTextColor(ColorParser.parseColor(styleMap.get("icon_color")));
                        tvAlertIcon.setTextSize(Integer.valueOf(styleMap.get("icon_size")));
                        tvAlertIcon.setIcon(styleMap.get("icon_code"));
                    }
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * component drives setBackgroundStateColors, and idres is a string resource id for the label.
     * Without the button view or with an empty component, nothing changes.
     */
    public void setButton(String component, int idres) {
        if (btn != null && !TextUtils.isEmpty(component)){
            btn.setVisibility(VISIBLE);
            btn.setBackgroundStateColors(component,true,false);
            btn.setPadding(0,0,0,0);
            btn.setGravity(Gravity.CENTER);
            btn.setText(mContext.getString(idres));
        }
    }

    public void hideIcon(){
        if (tvAlertIcon != null){
            tvAlertIcon.setVisibility(GONE);
        }
    }

    private void findViews() {
        try {
            tvAlertIcon = (AwesomeTextView) findViewById(R.id.tvAlertIcon);
            tvAlertMsg = (MarqueeTextView) findViewById(R.id.tvAlertMsg);
            btn = (CustomButton) findViewById(R.id.btn);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
