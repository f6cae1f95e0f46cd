/*
 * Lays out the recycler as a grid whose span sizes come from the JSON list model the adapter
 * renders. With more than one column, entries in the model's "data" array whose "uniqueid" matches
 * the header or load-more component id take the whole row, and every other entry takes one span.
 * With one column, each entry fills the row. A flag set from outside can block scrolling in both
 * directions.
 */
package com.zentetix.miacore.components.recycler;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import org.json.JSONObject;

public class MIARecyclerViewLayoutManager extends GridLayoutManager {

    private JSONObject dataModel;
    private int spanCount;
    private boolean canScroll = true;
    /**
     * Reads dataModel at the adapter position on every layout pass, so setDataModel has to be
     * called whenever the adapter's list is replaced, or positions will point into the old "data"
     * array.
     */
    private SpanSizeLookup spanSizeLookup = new SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {

            // items take a span of 1, while header and footer take the full width

            if (position == RecyclerView.NO_POSITION || position < 0) {
                // RecyclerView.NO_POSITION is -1, so this guard returns a span of 0 for it and for
                // any other negative position.
                return 0;
            }


            // caso > 1 colonne
            if (spanCount > 1) {

                // se e header or footer
                if (dataModel.optJSONArray("data").optJSONObject(position).optString("uniqueid").equalsIgnoreCase(MIARecyclerViewHeaderComponent.unique_id)) {
                    Logger.onChannel(Channel.DEBUG, "# FOUND HEADER IN LAYOUT MANAGER : RETURNING SPAN : " + spanCount);
                    return spanCount;
                } else if (dataModel.optJSONArray("data").optJSONObject(position).optString("uniqueid").equalsIgnoreCase(MIALoadMoreComponent.unique_id)) {
                    Logger.onChannel(Channel.DEBUG, "# FOUND FOOTER IN LAYOUT MANAGER : RETURNING SPAN : " + spanCount);
                    return spanCount;
                } else {
                    return 1;
                }

            }
            // caso 1 colonna
            else {
                return spanCount;
            }
        }
    };

    public MIARecyclerViewLayoutManager(Context context, JSONObject data, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
        this.dataModel = data;
        this.spanCount = spanCount;
        // The lookup reads this class's own spanCount copy, not the grid's, so the two have to be
        // kept equal.
        this.setSpanSizeLookup(spanSizeLookup);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps the lookup's copy in step with the grid; for example, switching from 2 columns to
        // 1 makes every entry, headers included, fill the row.
        this.spanCount = spanCount;
    }

    public void setDataModel(JSONObject data) {
        dataModel = data;
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {

        return false;
    }

    @Override
    public boolean canScrollHorizontally() {
        // Returns false whenever canScroll is false, whatever the orientation supports; the
        // vertical override below does the same.
        return super.canScrollHorizontally() && canScroll;
    }

    @Override
    public boolean canScrollVertically() {
        return super.canScrollVertically() && canScroll;
    }
}
