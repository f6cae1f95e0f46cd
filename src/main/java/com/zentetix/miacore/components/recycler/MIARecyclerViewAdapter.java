/*
 * Drives a RecyclerView from a JSON data model held by MIADataProvider, and lets unpinned rows be
 * swiped left or right to "pin" them, which shows remove and cancel controls under the row. The
 * constructor stores the layout settings, builds shared click listeners, the data provider and two
 * reusable swipe result actions, and collects the uids of child components named "view_model".
 * onCreateViewHolder inflates the view type as a layout id, passes it through each view model,
 * sizes it and shows or removes its under view. onBindViewHolder reads the item JSON, sets the
 * pinned controls and slide offset, then binds data, view models, template transform, selection
 * and image size. Pin state lives only in each item's "pinned" and "pinnedTo" keys:
 * PinResultAction writes them, UnpinResultAction removes them, and isItemPinned reads them back
 * when binding and when a swipe starts.
 */
package com.zentetix.miacore.components.recycler;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionMoveToOrigin;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionMoveToSwipedDirection;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataProvider;
import com.zentetix.miacore.components.MIADispatcher;
import com.zentetix.miacore.components.listeners.MIARecyclerEventListener;
import com.zentetix.miacore.components.listeners.SelectionListener;
import com.zentetix.miacore.components.recycler.sections.MIAListDataExtractor;
import com.zentetix.miacore.components.transformers.OptimusPrime;
import com.zentetix.miacore.core.MIAImageView;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.ArrayList;

import org.json.JSONObject;

public class MIARecyclerViewAdapter extends RecyclerView.Adapter<MIARecyclerViewAdapter.MIAViewHolder>
        implements SwipeableItemAdapter<MIARecyclerViewAdapter.MIAViewHolder> {
    /**
     * Source of item JSON, ids, view types and templates; every adapter query delegates to it, so
     * it is built inside the constructor before the RecyclerView can ask for items.
     */
    private MIADataProvider dataProvider;
    private MIARecyclerEventListener miaRecyclerEventListener;
    private MIADispatcher messageDispatcher;
    private SelectionListener selectionListener;
    private RecyclerView recyclerView;
    /**
     * Margin applied on both sides across the scroll axis; zero or a negative value leaves the
     * margins untouched.
     */
    private int inter_item_spacing;
    /**
     * Grid geometry read by setLayoutParams for "dynamic" cell sizes and by resizeImage; a columns
     * value of exactly 1 makes a dynamic width fall back to MATCH_PARENT.
     */
    private float columns;
    private float rows;
    private float grid_item_width;
    private float grid_item_height;
    private boolean expandCellsToMatchParent;
    private boolean editingEnabled;
    private boolean horizontal;
    /**
     * Holds "width" and "height" rules ("dynamic", "wrap_content" or "match_parent"); when null,
     * no size rule is applied and only spacing and expansion can change the params.
     */
    private JSONObject cell_size;
    /**
     * Built once and shared by all holders; each handler finds its row from the clicked view
     * rather than from a captured position, so recycled holders report the right row.
     */
    private View.OnClickListener itemViewOnClickListener;
    private View.OnClickListener removeViewOnClickListener;
    private View.OnClickListener actionViewOnClickListener;
    private View.OnClickListener unpinViewOnClickListener;
    /**
     * Single shared instances reused for every swipe; onSwipeItem overwrites their holder,
     * position and side each time, so they always describe the latest swipe.
     */
    private PinResultAction pinResultAction;
    private UnpinResultAction unpinResultAction;
    /**
     * Uids, in the order they appear in the component's "components" array, of children named
     * "view_model"; each one takes part in building every cell and is bound again on every bind.
     */
    private ArrayList<String> viewModelUids;

    MIARecyclerViewAdapter(Activity activity, RecyclerView recyclerView, JSONObject dataModel, JSONObject component,
                           MIAListDataExtractor dataExtractor, MIARecyclerEventListener listener,
                           MIADispatcher messageDispatcher, SelectionListener selectionListener,
                           int inter_item_spacing, float col, float rows,
                           float grid_item_width, float grid_item_height, boolean expandCellsToMatchParent,
                           boolean editingEnabled, boolean horizontal, JSONObject cell_size) {
        // Ids come from dataProvider.getItemId, so every item must have a distinct id for
        // RecyclerView to follow rows across notifyItemChanged and notifyDataSetChanged.
        setHasStableIds(true);
        this.recyclerView = recyclerView;
        this.miaRecyclerEventListener = listener;
        this.messageDispatcher = messageDispatcher;
        this.selectionListener = selectionListener;
        this.inter_item_spacing = inter_item_spacing;
        this.columns = col;
        this.rows = rows;
        this.grid_item_width = grid_item_width;
        this.grid_item_height = grid_item_height;
        this.expandCellsToMatchParent = expandCellsToMatchParent;
        this.editingEnabled = editingEnabled;
        this.horizontal = horizontal;
        this.cell_size = cell_size;

        itemViewOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (miaRecyclerEventListener != null) {
                    miaRecyclerEventListener.onItemViewClicked(v);
                }
            }
        };

        removeViewOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (miaRecyclerEventListener != null) {
                    // The remove button's grandparent is taken as the row root, the direct
                    // RecyclerView child that getChildAdapterPosition resolves, so the button has
                    // to sit exactly two levels below the holder's item view.
                    miaRecyclerEventListener.onItemRemoved(
                            MIARecyclerViewAdapter.this.recyclerView.getChildAdapterPosition(
                                    (View) v.getParent().getParent()));
                }
            }
        };

        actionViewOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (miaRecyclerEventListener != null) {
                    // Here the action button's parent is taken as the row root, so the button has
                    // to be a direct child of the holder's item view.
                    miaRecyclerEventListener.onActionItem(
                            MIARecyclerViewAdapter.this.recyclerView.getChildAdapterPosition(
                                    (View) v.getParent()));
                }
            }
        };

        unpinViewOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unpinning from the cancel button bypasses the swipe flow: the shared unpin
                // action is re-pointed at this adapter and the row, run at once to clear the pin
                // keys and refresh the row, and the listener is then told of the position.
                View holderView = (View) v.getParent().getParent();
                int position = recyclerView.getChildAdapterPosition(holderView);
                unpinResultAction.setAdapter(MIARecyclerViewAdapter.this);
                unpinResultAction.setPosition(position);
                unpinResultAction.onPerformAction();
                if (miaRecyclerEventListener != null) {
                    miaRecyclerEventListener.onItemUnpinned(position);
                }
            }
        };

        buildDataProvider(activity, dataModel, component, dataExtractor);

        // Placeholder holder (null) and position (-1) until the first finished swipe fills them in
        // onSwipeItem.
        pinResultAction = new PinResultAction(this, null, -1, false);
        unpinResultAction = new UnpinResultAction(this, -1);

        viewModelUids = new ArrayList<>();
        // Names are matched case-insensitively against "view_model"; a child with no "uid" still
        // adds an entry, because "" + null gives the string "null".
        if (component.optJSONArray("components") != null && component.optJSONArray("components").length() > 0) {
            for (int i = 0; i < component.optJSONArray("components").length(); i++) {
                JSONObject viewModel = component.optJSONArray("components").optJSONObject(i);
                if (viewModel != null && viewModel.has("name") && viewModel.optString("name") != null &&
                        viewModel.optString("name").equalsIgnoreCase("view_model")) {
                    try {
                        viewModelUids.add("" + viewModel.opt("uid"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    ///// START CELL BUILDER
    void buildDataProvider(Activity activity, JSONObject dataModel, JSONObject component, MIAListDataExtractor dataExtractor) {
        dataProvider = new MIADataProvider(activity, dataModel, component, dataExtractor, false);
    }
    ///// CELL BUILDER END

    @Override
    public int getItemCount() {
        // Count is the length of the provider model's "data" array; a missing model or array
        // throws inside the try, so a malformed model shows as an empty list instead of crashing.
        int size = 0;
        try {
            size = dataProvider.getModel().optJSONArray("data").length();
        } catch (Exception ignored) {
        }
        return size;
    }

    @Override
    public long getItemId(int position) {
        return dataProvider.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        // The view type doubles as a layout resource id, which onCreateViewHolder inflates
        // directly.
        return dataProvider.getItemViewType(position);
    }

    @Override
    public MIAViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Logger.onChannel(Channel.DEBUG, "RecyclerView Adapter : onCreateViewHolder");
        View view;
        // When the view type cannot be inflated as a layout, R.layout.cellnotfound is used so that
        // the row still appears.
        try {
            view = LayoutInflater.from(dataProvider.getContext())
                    .inflate(viewType, parent, false);
        } catch (Exception e) {
            view = LayoutInflater.from(dataProvider.getContext())
                    .inflate(R.layout.cellnotfound, parent, false);
        }

        View modelView = null;
        // Each view model receives the view returned by the previous one, starting from the
        // inflated view; with uids A then B, B gets A's result. If a call returns null, the next
        // one starts again from the inflated view.
        for (String uid : viewModelUids) {
            if (modelView != null) {
                modelView = dataProvider.createViewModel(modelView, messageDispatcher, uid);
            } else {
                modelView = dataProvider.createViewModel(view, messageDispatcher, uid);
            }
        }

        if (modelView != null)
            view = modelView;

        // Click handling and sizing go on the outermost view, which is the last view model's
        // result when there is one.
        view.setOnClickListener(itemViewOnClickListener);
        setLayoutParams(view, false, false);
        // setup editing view if we are in edit mode
        setupUnderViewByLayoutId(R.layout.miabasictableviewcell, viewType, view, modelView);
        // Same editing treatment for the compact notification layout; only the call whose layout
        // id equals viewType has any effect.
        setupUnderViewByLayoutId(R.layout.miacompactnotification, viewType, view, modelView);
        // When modelView exists, view already refers to it, so both branches wrap the same view.
        return modelView != null ? new MIAViewHolder(modelView) : new MIAViewHolder(view);
    }

    private void setLayoutParams(View view, boolean isHeaderView, boolean isFooterView) {
        // The cast expects params generated by a GridLayoutManager; null params skip every rule,
        // and null is set back unchanged.
        GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) view.getLayoutParams();

        // table grid
        if (cell_size != null && layoutParams != null) {
            // Later checks override earlier ones. For example, with width "dynamic", columns 2 and
            // grid_item_width 180.7, a normal cell gets width 180 (truncated by the int cast),
            // while a header, footer or single-column list fills the width.
            if (cell_size.optString("width") != null && cell_size.optString("width").equalsIgnoreCase("dynamic")) {
                if (this.columns != 1 && !isHeaderView && !isFooterView) {
                    layoutParams.width = (int) this.grid_item_width;
                } else {
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                }
            }
            if (cell_size.optString("height") != null && cell_size.optString("height").equalsIgnoreCase("dynamic")) {
                if (isHeaderView || isFooterView) {
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    // A single row fills the height; otherwise grid_item_height is truncated to
                    // int, and headers and footers wrap their content.
                    if (this.rows == 1) {
                        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    } else {
                        layoutParams.height = (int) this.grid_item_height;
                    }
                }
            }
            if (cell_size.optString("width") != null && cell_size.optString("width").equalsIgnoreCase("wrap_content")) {
                // Wrapped width applies only to normal cells in horizontal lists; vertical lists
                // and header or footer rows fill the width.
                if (horizontal && !isHeaderView && !isFooterView) {
                    layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                }
            }
            if (cell_size.optString("height") != null && cell_size.optString("height").equalsIgnoreCase("wrap_content")) {
                // In horizontal lists a "wrap_content" height still fills the parent, so every
                // cell spans the list's full height.
                if (horizontal) {
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                } else {
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }

            }
            if (cell_size.optString("width") != null && cell_size.optString("width").equalsIgnoreCase("match_parent")) {
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            if (cell_size.optString("height") != null && cell_size.optString("height").equalsIgnoreCase("match_parent")) {
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        }
        // Spacing goes across the scroll axis only: top and bottom in horizontal lists, left and
        // right in vertical ones; nothing here adds space along the axis.
        if (layoutParams != null && inter_item_spacing > 0) {
            if (horizontal) {
                layoutParams.topMargin = inter_item_spacing;
                layoutParams.bottomMargin = inter_item_spacing;
            } else {
                layoutParams.leftMargin = inter_item_spacing;
                layoutParams.rightMargin = inter_item_spacing;
            }
        }
        // Expansion overrides every earlier size and margin and zeroes the vertical padding, but
        // it leaves CardView roots alone so they keep their size and margins.
        if (layoutParams != null && expandCellsToMatchParent && ! (view instanceof CardView)) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.leftMargin = 0;
            layoutParams.topMargin = 0;
            layoutParams.rightMargin = 0;
            layoutParams.bottomMargin = 0;
            view.setPadding(view.getPaddingLeft(), 0, view.getPaddingRight(), 0);
        }
        view.setLayoutParams(layoutParams);
    }

    @Override
    public void onBindViewHolder(MIAViewHolder holder, int position) {
        Logger.onChannel(Channel.DEBUG, "RecyclerView Adapter : onBindViewHolder");

        JSONObject item = dataProvider.getDataByPosition(position);

        // optString gives "" for a missing key, so only rows whose "uniqueid" equals the header or
        // load-more constant get the header/footer sizing; other rows keep the sizing set at
        // creation.
        if (item.optString("uniqueid") != null) {
            if (item.optString("uniqueid").equalsIgnoreCase(MIARecyclerViewHeaderComponent.unique_id)) {
                setLayoutParams(holder.view, true, false);
            } else if (item.optString("uniqueid").equalsIgnoreCase(MIALoadMoreComponent.unique_id)) {
                setLayoutParams(holder.view, false, true);
            }
        }

        // The listener is re-attached on every bind because holders are recycled between
        // positions.
        if (holder.action != null) {
            holder.action.setFocusable(true);
            holder.action.setClickable(false);
            holder.action.setOnClickListener(actionViewOnClickListener);
        }

        // Only pinned rows get working remove and cancel handlers; unpinned rows have them
        // detached and made non-focusable, so hidden controls beneath a closed row cannot react.
        if (isItemPinned(item)) {
            if (holder.remove != null) {
                holder.remove.setFocusable(true);
                holder.remove.setClickable(false);
                holder.remove.setOnClickListener(removeViewOnClickListener);
            }
            if (holder.cancel != null) {
                holder.cancel.setFocusable(true);
                holder.cancel.setClickable(false);
                holder.cancel.setOnClickListener(unpinViewOnClickListener);
            }
            // The sign picks the side: an item pinned to the left gets -65536, and any other
            // pinned item gets +65536.
            float translate = isItemPinnedToLeft(item) ? (float) -256 * 256 : (float) 256 * 256;
            holder.setSwipeItemHorizontalSlideAmount(translate);
        } else {
            if (holder.remove != null) {
                holder.remove.setOnClickListener(null);
                holder.remove.setClickable(false);
                holder.remove.setFocusable(false);
            }
            if (holder.cancel != null) {
                holder.cancel.setOnClickListener(null);
                holder.cancel.setClickable(false);
                holder.cancel.setFocusable(false);
            }
            // A zero offset puts a recycled holder's container back at rest for an unpinned item.
            holder.setSwipeItemHorizontalSlideAmount(0);
        }

        // Binding order is data first, then each view model in uid order, then the template
        // transform, selection state and image size; selectionListener is called unconditionally
        // and so must not be null.
        dataProvider.bindViewHolder(holder.view, position);
        for (String uid : viewModelUids) {
            dataProvider.bindViewModel(position, holder.view, messageDispatcher, uid);
        }
        // crunch cell with OptimusPrime library
        OptimusPrime.getInstance().transform(dataProvider.getItemViewTemplate(position), holder.view);
        // setItemChecked for the current selection listener
        selectionListener.setItemChecked(holder.view, item);

        // resize images for templates that need it
        resizeImage(holder.view, position, grid_item_width, grid_item_height, columns, rows);
    }

    @Override
    public void onSetSwipeBackground(MIAViewHolder holder, int position, int type) {
    }

    @Override
    public void onSwipeItemStarted(MIAViewHolder holder, int position) {
        // advrecyclerview 0.11 asks for a refresh when a swipe starts
        notifyDataSetChanged();
    }

    /**
     * This method being called when user moving finger.
     * The return value indicates swiping reaction type.
     * Pinned items cannot be swiped; other items can be swiped left or right.
     */
    @Override
    public int onGetSwipeReactionType(MIAViewHolder holder, int position, int x, int y) {
        // Because a pinned row refuses swipes, it can only be released through the cancel button
        // handled by unpinViewOnClickListener.
        JSONObject item = dataProvider.getDataByPosition(position);
        if (isItemPinned(item)) {
            // pinned item cannot moved.
            return SwipeableItemConstants.REACTION_CAN_NOT_SWIPE_BOTH_H;
        } else {
            return SwipeableItemConstants.REACTION_CAN_SWIPE_LEFT | SwipeableItemConstants.REACTION_CAN_SWIPE_RIGHT;
        }
    }

    /**
     * This method being called when the swiping finished.
     * The return value means, swiping direction and amount.
     */
    @Override
    public SwipeResultAction onSwipeItem(MIAViewHolder holder, int position, int result) {
        SwipeResultAction ret;
        // Both swipe directions return the same shared pinResultAction and differ only in the
        // side; any other result returns unpinResultAction for that position, which clears the pin
        // keys of the item.
        switch (result) {
            // swipe to left
            case SwipeableItemConstants.RESULT_SWIPED_LEFT:
                // The side is also stored on the holder, because PinResultAction reports
                // viewHolder.toLeft to the listener when the slide animation ends.
                holder.toLeft = true;
                ret = pinResultAction;
                pinResultAction.setViewHolder(holder);
                pinResultAction.setPosition(position);
                pinResultAction.setLeft(holder.toLeft);
                break;
            // swipe to right
            case SwipeableItemConstants.RESULT_SWIPED_RIGHT:
                holder.toLeft = false;
                ret = pinResultAction;
                pinResultAction.setViewHolder(holder);
                pinResultAction.setPosition(position);
                pinResultAction.setLeft(holder.toLeft);
                break;
            default:
                ret = unpinResultAction;
                unpinResultAction.setPosition(position);
                break;
        }
        return ret;
    }

    public void setActivity(Activity activity) {
        // These setters replace the provider's context, component or model without notifying the
        // adapter, so the caller must refresh the list afterwards.
        dataProvider.setContext(activity);
    }

    public void setComponent(JSONObject component) {
        dataProvider.setComponent(component);
    }

    public void setDataModel(JSONObject datamodel) {
        dataProvider.setModel(datamodel);
    }

    public MIADataProvider getDataProvider() {
        return dataProvider;
    }

    public MIARecyclerEventListener getMiaRecyclerEventListener() {
        return miaRecyclerEventListener;
    }

    /**
     * Null items and items without a "pinned" key count as unpinned, because optString returns ""
     * for a missing key; the match on "yes" ignores case.
     */
    public static boolean isItemPinned(JSONObject item) {
        return item != null && item.optString("pinned") != null &&
                item.optString("pinned").equalsIgnoreCase("yes");
    }

    public static boolean isItemPinnedToLeft(JSONObject item) {
        // Any pinned item whose "pinnedTo" is not "left", including a missing key, is treated as
        // pinned to the right when binding.
        return item != null && isItemPinned(item) &&
                item.optString("pinnedTo") != null &&
                item.optString("pinnedTo").equalsIgnoreCase("left");
    }

    /**
     * Looks up the optional remove, cancel and action views once per holder; layouts without those
     * ids leave the fields null, and bind checks for that.
     */
    class MIAViewHolder extends AbstractSwipeableItemViewHolder {
        public View view;
        public View remove;
        public View cancel;
        public View action;
        boolean toLeft;

        MIAViewHolder(View itemView) {
            super(itemView);

            this.view = itemView;
            this.remove = itemView.findViewById(R.id.remove);
            this.cancel = itemView.findViewById(R.id.cancel);
            this.action = itemView.findViewById(R.id.actionButton);

            toLeft = false;

            // allow a full swipe in both directions
            setMaxLeftSwipeAmount(-1);
            setMaxRightSwipeAmount(1);
        }

        @Override
        public View getSwipeableContainerView() {
            // The swipe moves only the child with id boxView, leaving the under view visible
            // behind it; a layout without boxView returns null here.
            return view.findViewById(R.id.boxView);
        }
    }

    private interface Swipey extends SwipeableItemConstants {
    }

    /**
     * Pins a row after a swipe: onPerformAction writes "pinned"="yes" and the side into the item
     * and refreshes the row, whose bind then slides it aside; onSlideAnimationEnd then reports the
     * position and side to the listener.
     */
    private static class PinResultAction extends SwipeResultActionMoveToSwipedDirection {
        private MIARecyclerViewAdapter adapter;
        private MIAViewHolder viewHolder;
        private int position;
        private boolean left;

        PinResultAction(MIARecyclerViewAdapter adapter, MIAViewHolder viewHolder, int position, boolean left) {
            this.adapter = adapter;
            this.viewHolder = viewHolder;
            this.position = position;
            this.left = left;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();
            Logger.onChannel(Channel.DEBUG, "### onPerformAction");

            try {
                // A failure, such as no item at the position, is only printed, and the row is
                // refreshed anyway.
                adapter.getDataProvider().getDataByPosition(position).put("pinned", "yes");
                adapter.getDataProvider().getDataByPosition(position).put("pinnedTo",
                        left ? "left" : "right");
            } catch (Exception e) {
                e.printStackTrace();
            }

            adapter.notifyItemChanged(position);
        }

        @Override
        protected void onSlideAnimationEnd() {
            Logger.onChannel(Channel.DEBUG, "### onSlideAnimationEnd");
            super.onSlideAnimationEnd();
            if (adapter.getMiaRecyclerEventListener() != null) {
                adapter.getMiaRecyclerEventListener().onItemPinned(position, viewHolder.toLeft);
            }
        }

        public void setAdapter(MIARecyclerViewAdapter adapter) {
            this.adapter = adapter;
        }

        public void setViewHolder(MIAViewHolder viewHolder) {
            this.viewHolder = viewHolder;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public void setLeft(boolean left) {
            this.left = left;
        }
    }

    /**
     * Clears an item's pin keys and refreshes the row; it is used both for swipe results that are
     * not left or right and directly by the cancel button.
     */
    private static class UnpinResultAction extends SwipeResultActionMoveToOrigin {
        private MIARecyclerViewAdapter adapter;
        private int position;

        UnpinResultAction(MIARecyclerViewAdapter adapter, int position) {
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();
            Logger.onChannel(Channel.DEBUG, "### onPerformAction");
            try {
                adapter.getDataProvider().getDataByPosition(position).remove("pinned");
                adapter.getDataProvider().getDataByPosition(position).remove("pinnedTo");
            } catch (Exception e) {
                e.printStackTrace();
            }
            adapter.notifyItemChanged(position);
        }

        @Override
        protected void onSlideAnimationEnd() {
            Logger.onChannel(Channel.DEBUG, "### onSlideAnimationEnd");
            super.onSlideAnimationEnd();
            if (adapter.getMiaRecyclerEventListener() != null) {
                // The position reported here is the one stored by the last setPosition call on
                // this shared instance.
                adapter.getMiaRecyclerEventListener().onItemUnpinned(position);
            }
        }

        public void setAdapter(MIARecyclerViewAdapter adapter) {
            this.adapter = adapter;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }

    private void setupUnderViewByLayoutId(int underviewLayoutId,int viewType,View view,View modelView){
        // Only acts when viewType equals the given layout id: with editing off, the underView
        // child is removed from both views; with editing on, it is made visible. modelView may be
        // null, so each step has its own try and any failure simply skips that step.
        if(viewType == underviewLayoutId && !editingEnabled){

            try {
                ((ViewGroup) modelView).removeView(modelView.findViewById(R.id.underView));
            }catch (Exception e){}

            try {
                ((ViewGroup) view).removeView(view.findViewById(R.id.underView));
            }catch (Exception e){}

        }else if(viewType == underviewLayoutId){

            try {
                modelView.findViewById(R.id.underView).setVisibility(View.VISIBLE);
            }catch (Exception e){}

            try {
                view.findViewById(R.id.underView).setVisibility(View.VISIBLE);
            }catch (Exception e){}
        }
    }

    private void resizeImage(View contentView, int position, float itemWidth, float itemHeight, float numberOfColumns, float numberOfRows) {

        // Only the "miaheropromotions" template is resized; the image view is expected to have id
        // imageView and RelativeLayout params.
        if (contentView != null && position != -1) {
            String template = dataProvider.getItemViewTemplate(position);
            if (template != null && template.length() != 0 && !template.equalsIgnoreCase("")) {
                if (template.equalsIgnoreCase("miaheropromotions")) {

                    MIAImageView miaImageView = (MIAImageView) contentView.findViewById(R.id.imageView);

                    RelativeLayout.LayoutParams newLayoutParams = (RelativeLayout.LayoutParams) miaImageView.getLayoutParams();

                    // keep a 4:3 aspect ratio
                    int newHeight = (int) ((itemWidth / 8) * 6);
                    // For an itemWidth of 400 the image becomes 400 wide and (400 / 8) * 6 = 300
                    // high, both truncated to int; itemWidth is grid_item_width regardless of the
                    // column count.
                    newLayoutParams.width = (int) itemWidth;
                    newLayoutParams.height = newHeight;
                    miaImageView.setLayoutParams(newLayoutParams);
                }
            }
        }
    }

}
