/*
 * Runnable that marks one button of a MIAPagerIndicatorComponent as selected, taking the position
 * from the Integer message. It first resets all buttons, then styles only the button at that
 * position. Because it changes views, it must run on the main thread.
 */
package com.zentetix.miacore.components;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.utils.Utils;

class MIAPagerIndicatorSelectionUpdater implements Runnable {
    final MIAPagerIndicatorComponent indicator;
    final Object message;

    MIAPagerIndicatorSelectionUpdater(MIAPagerIndicatorComponent indicator, Object message) {
        this.indicator = indicator;
        this.message = message;
    }

    public void run() {
        Integer position = (Integer) this.message;
        this.indicator.resetButtons();
        for (int i = 0; i < this.indicator.container.getChildCount(); i++) {
            // Each child of the container is a LinearLayout whose first child is the TextView
            // button.
            TextView button = (TextView) ((LinearLayout) this.indicator.container.getChildAt(i)).getChildAt(0);
            if (position.intValue() == i) {
                int int_tabs_color;
                try {
                    // The highlight colour comes from the app_std_title_event_tabs_color key, and
                    // the drawable is filled and bordered with it. A failure is logged and leaves
                    // the button without the new background, though its text still turns white.
                    String tabs_color = IPConstants.getKeySafely("app_std_title_event_tabs_color");
                    int_tabs_color = ColorParser.parseColor(tabs_color);
                    float float_padding = 6.0f * this.indicator.getActivity().getResources().getDisplayMetrics().density;
                    int paddingPx = (int) float_padding;
                    Drawable drawable = Utils.getCustomDrawable(this.indicator.getContext(), int_tabs_color, int_tabs_color, int_tabs_color, 0.0f, 6.0f, 0.0f);
                    button.setBackgroundDrawable(drawable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                int text_color;
                if (i == position.intValue()) {
                    text_color = Color.WHITE;
                } else {
                    text_color = Color.rgb(60, 60, 59);
                }
                button.setTextColor(text_color);
            }
        }
    }
}
