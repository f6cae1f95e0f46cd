/*
 * Builds a speech-bubble view. initialize() creates a rounded, shadowed container and an arrow
 * image under it, both centered horizontally, and adds them as children. The constructors create
 * no children, so getContainerView() returns null until initialize() has run. After that, callers
 * place their content inside the returned container.
 */
package com.zentetix.miacore.widgets;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

public class Bubble extends RelativeLayout {

    /**
     * Container view of bubble
     */
    private RelativeLayout container;

    /**
     * Arrow view of bubble
     */
    private ImageView arrow;

    /**
     * Constructor with context
     *
     * @param context context
     */
    public Bubble(Context context) {
        super(context);
    }

    /**
     * Constructor with context and attrs
     *
     * @param context context
     * @param attrs   attrs
     */
    public Bubble(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor with context, attrs and default style attribute
     *
     * @param context         context
     * @param attrs           attrs
     * @param defStyleAttr default style attribute
     */
    public Bubble(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Initializes views and LayoutParams of bubble
     */
    public void initialize() {

        // Both calls center the children horizontally, which keeps the container and the arrow on
        // one vertical axis.
        setGravity(Gravity.CENTER_HORIZONTAL);
        setHorizontalGravity(CENTER_HORIZONTAL);

        container = new RelativeLayout(getContext());
        // The id is required because the arrow's BELOW rule refers to the container by this id.
        container.setId(R.id.bubble_view_container);
        RelativeLayout.LayoutParams containerLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // The arrow tint below uses the same ARGB value, so the container and the arrow share one
        // fill color.
        LayerDrawable containerLayerDrawable = Utils
                .getCustomDrawable(getContext(), 0xefffffff, 0xefffffff, 0, 0f, 4f, 0f,
                        0f, 0f, 0f);
        container.setBackgroundDrawable(containerLayerDrawable);
        // Elevation and translationZ exist only from Lollipop on. Values are given in dp and
        // converted, so 4 at density 2 gives 8 pixels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            container.setElevation(4f * getContext().getResources().getDisplayMetrics().density);
            container.setTranslationZ(4f * getContext().getResources().getDisplayMetrics().density);
        }

        arrow = new ImageView(getContext());
        arrow.setId(R.id.bubble_view_arrow);
        // The arrow is 56 dp wide, for example 168 pixels at density 3, and as tall as its scaled
        // image.
        RelativeLayout.LayoutParams arrowLayoutParams = new RelativeLayout.LayoutParams(
                (int) (56f * getContext().getResources().getDisplayMetrics().density),
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        arrowLayoutParams.addRule(RelativeLayout.BELOW, R.id.bubble_view_container);
        arrowLayoutParams
                .addRule(RelativeLayout.CENTER_HORIZONTAL, 1);

        arrow.setImageResource(R.drawable.bubble_arrow);
        // SRC_IN keeps the arrow image's shape but paints it entirely in the tint color.
        arrow.setColorFilter(new PorterDuffColorFilter(0xefffffff, PorterDuff.Mode.SRC_IN));
        arrow.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            arrow.setElevation(4f * getContext().getResources().getDisplayMetrics().density);
            arrow.setTranslationZ(4f * getContext().getResources().getDisplayMetrics().density);
        }

        // The container is added first, and the arrow is positioned relative to it through the
        // BELOW rule.
        addView(container, containerLayoutParams);
        addView(arrow, arrowLayoutParams);


        postInvalidate();
    }

    /**
     * Returns bubble views container view
     *
     * @return bubble views container view
     */
    public RelativeLayout getContainerView() {
        return container;
    }
}
