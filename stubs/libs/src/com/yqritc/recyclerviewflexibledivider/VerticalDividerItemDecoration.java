// Stand-in for com.yqritc.recyclerviewflexibledivider.VerticalDividerItemDecoration (RecyclerView
// Flexible Divider, not served here).
package com.yqritc.recyclerviewflexibledivider;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

/** A vertical line to the right of each item of a horizontal list, but the last. */
public class VerticalDividerItemDecoration extends FlexibleDividerDecoration {

    protected VerticalDividerItemDecoration(Builder builder) {
        super(builder);
    }

    @Override
    protected Rect getDividerBound(View child, int size) {
        int left = child.getRight() + (int) child.getTranslationX();
        return new Rect(left, child.getTop(), left + size, child.getBottom());
    }

    @Override
    protected void setItemOffsets(Rect outRect, int size) {
        outRect.set(0, 0, size, 0);
    }

    public static class Builder extends FlexibleDividerDecoration.Builder<Builder> {

        public Builder(Context context) {
            super(context);
        }

        public VerticalDividerItemDecoration build() {
            return new VerticalDividerItemDecoration(this);
        }
    }
}
