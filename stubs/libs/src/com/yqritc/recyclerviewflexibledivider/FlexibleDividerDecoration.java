// Stand-in for com.yqritc.recyclerviewflexibledivider.FlexibleDividerDecoration (RecyclerView
// Flexible Divider, not served here).
package com.yqritc.recyclerviewflexibledivider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves a gap after every item but the last and fills it with a solid divider of one color.
 * Subclasses say where the gap goes (below the item or to its right).
 */
public abstract class FlexibleDividerDecoration extends RecyclerView.ItemDecoration {

    /** The divider's thickness in pixels for the item at a position. */
    public interface SizeProvider {
        int dividerSize(int position, RecyclerView parent);
    }

    protected final Paint paint;
    protected final SizeProvider sizeProvider;

    protected FlexibleDividerDecoration(Builder builder) {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(builder.color);
        sizeProvider = builder.sizeProvider;
    }

    /** The rectangle the divider fills, next to the child's edge. */
    protected abstract Rect getDividerBound(View child, int size);

    /** Sets the gap for the divider into outRect. */
    protected abstract void setItemOffsets(Rect outRect, int size);

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (hasDivider(position, parent))
            setItemOffsets(outRect, sizeProvider.dividerSize(position, parent));
        else
            outRect.set(0, 0, 0, 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (hasDivider(position, parent))
                c.drawRect(getDividerBound(child, sizeProvider.dividerSize(position, parent)), paint);
        }
    }

    private boolean hasDivider(int position, RecyclerView parent) {
        RecyclerView.Adapter adapter = parent.getAdapter();
        return position != RecyclerView.NO_POSITION && adapter != null && position < adapter.getItemCount() - 1;
    }

    public abstract static class Builder<T extends Builder> {

        /**
         * This stub defaults to opaque black and ignores the context, while the library, given no
         * color, draws the theme's list divider drawable.
         */
        private int color = 0xFF000000;
        private SizeProvider sizeProvider = new SizeProvider() {
            @Override
            public int dividerSize(int position, RecyclerView parent) {
                return 2;
            }
        };

        protected Builder(Context context) {
        }

        @SuppressWarnings("unchecked")
        public T color(int color) {
            this.color = color;
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T sizeProvider(SizeProvider provider) {
            this.sizeProvider = provider;
            return (T) this;
        }
    }
}
