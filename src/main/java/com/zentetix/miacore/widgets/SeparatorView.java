package com.zentetix.miacore.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Separator line; its color is its background color (MIAStyler sets it from the style)
 */
public class SeparatorView extends View {

    public SeparatorView(Context context) {
        super(context);
        init();
    }

    public SeparatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SeparatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * A separator is at least one pixel high, also when it wraps its (empty) content
     */
    private void init() {
        // The minimum is 1 pixel, not 1 dp, so on dense screens the line is very thin.
        setMinimumHeight(1);
    }
}
