/*
 * Builds and drives a list or grid screen element backed by a JSON model whose "data" array holds
 * one row per item. onCreateView reads the component's "args" (type, direction, columns, rows,
 * spacing, insets, editing, selection), turns them into pixel sizes, and wires a RecyclerView,
 * layout manager, adapter and optional swipe editing inside a SwipeRefreshLayout. New data arrives
 * through receptors such as set_data or through dispatcher messages such as dataChanged. It is
 * normalised, given header and load-more rows, reshaped by the section wrapper in changeDataModel,
 * and pushed to the layout manager and adapter by notifyDataChanged. Click, selection, paging and
 * removal handlers all read the shared dataModel field, and child components found by name are
 * reached through the dispatcher.
 */
package com.zentetix.miacore.components.recycler;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataProvider;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.listeners.LoadMoreInsertedListener;
import com.zentetix.miacore.components.listeners.LoadMoreListener;
import com.zentetix.miacore.components.listeners.MIARecyclerEventListener;
import com.zentetix.miacore.components.listeners.RecyclerViewHeaderListener;
import com.zentetix.miacore.components.listeners.SelectionListener;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.components.recycler.sections.MIAListDataExtractor;
import com.zentetix.miacore.components.recycler.sections.MIAListSectionWrapper;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.core.JSONParser;
import com.zentetix.miacore.core.NavigationHelper;
import com.zentetix.miacore.core.SettingsManager;
import com.zentetix.miacore.core.pulltorefresh.PullToRefreshListener;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.utils.ComponentUtils;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.TaskBuilder;
import com.zentetix.miacore.utils.Utils;
import com.yqritc.recyclerviewflexibledivider.FlexibleDividerDecoration;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;
import com.yqritc.recyclerviewflexibledivider.VerticalDividerItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections4.Predicate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recycler view class to render tables and collection views.
 *
 */
@Receptors({
        // Each pair links an incoming action name to the private method, named second, that
        // handles it; setData, selectItem, setSelectedItems and removeItems further down carry
        // those names.
        @Receptor({"set_data", "setData"}),
        @Receptor({"select_item", "selectItem"}),
        @Receptor({"selected_items", "setSelectedItems"}),
        @Receptor({"remove_items", "removeItems"}),
})
@Signals({
        // Each pair links an outgoing signal name to the key this class passes to fireSignal; for
        // example, clicks fire onSelectCellAtIndex and a refresh fires onAskReload.
        @Signal({"list_view.press_button_in_cell", "onPressButtonInCell"}),
        @Signal({"list_view.select_cell_at_index", "onSelectCellAtIndex"}),
        @Signal({"list_view.deselect_cell_at_index", "onDeselectCellAtIndex"}),
        @Signal({"list_view.editing_at_index", "onEditCellAtIndex"}),
        @Signal({"item_data", "onItemData"}),
        @Signal({"edited_item_data", "onEditedItemData"}),
        @Signal({"button_content", "onButtonContent"}),
        @Signal({"list_view.ask_reload", "onAskReload"})
})
public class MIARecyclerViewComponent extends MIABaseComponent {

    // Custom RecyclerView exposing setHorizontal and setFlingSpeed for setup; onDestroyView sets
    // it to null, so the event handlers check it before use.
    private MIARecyclerView recyclerView;
    // Swipe-wrapped form of miaRecyclerViewAdapter, created only when editing_enabled is 1; in
    // that case it is the adapter actually attached to the list.
    private RecyclerView.Adapter wrappedAdapter;
    // Selections requested through selectItem while no data array existed;
    // notifyDataAfterSelection drains them after the next data push.
    private ArrayList<JSONObject> itemsToSelect;
    // Selected rows keyed by their index in the data array, each holding the item found at that
    // index when it was selected.
    private HashMap<Integer, JSONObject> selectedItems;
    private MIARecyclerViewLayoutManager miaRecyclerViewLayoutManager;
    private MIARecyclerViewAdapter miaRecyclerViewAdapter;
    private MIAListSectionWrapper miaListSectionWrapper;
    private RecyclerViewTouchActionGuardManager mRecyclerViewTouchActionGuardManager;
    private RecyclerViewSwipeManager mRecyclerViewSwipeManager;
    // Current model: its "data" array lists the rows in display order, including any inserted
    // header or load-more row, and optional "next" and "flag_next" keys drive paging.
    private JSONObject dataModel;
    private SwipeRefreshLayout recyclerContainer;
    private SwipeDismissItemAnimator itemAnimator;
    private ItemAnimatorListenerEvent itemAnimatorListenerEvent;
    private RecyclerViewHeaderListener recyclerViewHeaderListener;
    private LoadMoreInsertedListener loadMoreInsertedListener;
    private RecyclerView.ItemAnimator.ItemAnimatorFinishedListener itemAnimatorFinishedListener;

    // A value of 1 turns clicks into select and deselect signals instead of navigation; args are
    // parsed as a float and truncated, so "1.0" also counts.
    private int allow_multiple_selection = 0;
    private String dataSourceStringData;

    // Both values are forwarded to the detail screen by navigateToDetail whenever they are not
    // null.
    private String legacy_args;
    private String controller_args;
    // Item key used to match rows for selection and to hold generated ids in checkItemID; it stays
    // empty when args give none.
    private String comparison_key = "";
    // Value of args "type": "collection_view" enables grid sizing, and "table_view" is required
    // for a rule-based separator colour.
    private String listType;

    private boolean isHorizontal = false;
    private int inter_line_spacing = 0;
    private int inter_item_spacing = 0;
    // Pixel insets from args; setPadding below reads index 0 as top, 1 as left, 2 as bottom and 3
    // as right, with the sides along the scroll axis replaced by grid_item_margin.
    private int edge_insets[] = {0, 0, 0, 0};
    private int editing_enabled = 0;

    // Uids of the named child components, looked up lazily and cached by the getChild...UID
    // helpers; null means the child was not found yet.
    private String pullToRefreshUid = null;
    private String headerUid = null;
    private String loadMoreUid = null;
    // Counter for generated item ids; it is static, so every instance of this component draws from
    // one shared sequence.
    private static int integerUniqueId = 0;

    // Optional "cell_size" object from args, passed unchanged to the adapter.
    private JSONObject cell_size = null;
    // Reused during setup as a scratch margin for the width and height sums; its final value is
    // the list padding along the scroll axis and also the divider size.
    private float grid_item_margin = 0.f;
    // Divider thickness in pixels (the args value times screen density); the divider size provider
    // uses it only when grid_item_margin is zero.
    private float divider_size = 0.f;


    @Override
    public boolean hasUI() {
        return true;
    }

    // Builds the view tree and returns the refresh container that wraps the list. Each args value
    // is read in its own try, so one bad entry falls back to a default without stopping the
    // others.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vcontainer, Bundle savedInstanceState) {
        super.onCreateView(inflater, vcontainer, savedInstanceState);

        recyclerContainer = new SwipeRefreshLayout(getContext());
        final RelativeLayout.LayoutParams refreshLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        recyclerContainer.setLayoutParams(refreshLayoutParams);
        // Starts disabled; onComponentsReady later hands this container to the pull-to-refresh
        // child.
        recyclerContainer.setEnabled(false);

        try {
            // controller_args comes first from the settings entry for this container's instance
            // id; any failure leaves the field unchanged.
            ConcurrentHashMap<String, String> controller = SettingsManager.getInstance().getControllerByInstance(getMiaBaseComponentContainer().getInstance_id());
            controller_args = controller.get("controller_args");
        } catch (Exception e) {
            // The failure is only logged, and the intent fallback below still runs.
            e.printStackTrace();
        }


        try {
            // Falls back to the launching intent's extras; a missing value makes toString throw
            // and the field is set to null.
            if (controller_args == null || controller_args.length() == 0) {
                Object controllerArgsObj = Utils.getBundleValue(getActivity().getIntent(), "controller_args");
                controller_args = controllerArgsObj.toString();
            }
        } catch (Exception e) {
            controller_args = null;
        }

        try {
            // legacy_args has only the intent as its source; when it is absent the catch sets the
            // field to null.
            Object legacyArgsObj = Utils.getBundleValue(getActivity().getIntent(), "legacy_args");
            legacy_args = legacyArgsObj.toString();
        } catch (Exception e) {
            legacy_args = null;
        }

        try {
            // The header listener is reset on every view creation, so the next dataChanged asks
            // the header child for it again.
            recyclerViewHeaderListener = null;
            listType = "";
            // columns and rows default to 1 and stay at 1 when args lack them or hold non-numeric
            // text.
            float columns = 1.f;
            float rows = 1.f;

            boolean paging_enable = false;

            try {
                // Only a value that parses to exactly 1 enables paging; a missing key makes
                // parseFloat("") throw and paging stays off.
                final float paging_enable_ = Float.parseFloat(getComponent().optJSONObject("args").optString("paging_enable"));
                if (paging_enable_ == 1.f)
                    paging_enable = true;
            } catch (Exception e) {

            }

            try {
                // optString yields "" when "type" is absent; the catch covers a missing "args"
                // object.
                listType = getComponent().optJSONObject("args").optString("type");
            } catch (Exception e) {
                listType = "";
            }

            String direction = "";

            try {
                direction = getComponent().optJSONObject("args").optString("direction");
            } catch (Exception e) {
            }


            try {
                if (getComponent().optJSONObject("args").has("columns")){
                    columns = Float.parseFloat(getComponent().optJSONObject("args").optString("columns"));
                }
            } catch (Exception e) {
                columns = 1.f;
            }

            try {
                if (getComponent().optJSONObject("args").has("rows")){
                    rows = Float.parseFloat(getComponent().optJSONObject("args").optString("rows"));
                }
            } catch (Exception e) {
                rows = 1.f;
            }

            try {
                // The cast truncates, so "1.9" gives 1; an absent key makes parseFloat("") throw
                // and the field keeps 0.
                allow_multiple_selection = (int) Float.parseFloat(getComponent().optJSONObject("args").optString("allow_multiple_selection"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                comparison_key = getComponent().optJSONObject("args").optString("comparison_key");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // An editing_enabled value of 1 switches on swipe editing below; any other value
                // keeps the plain adapter.
                editing_enabled = (int) Float.parseFloat(getComponent().optJSONObject("args").optString("editing_enabled"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                direction = getComponent().optJSONObject("args").optString("direction");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                cell_size = getComponent().optJSONObject("args").optJSONObject("cell_size");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Converted from dp to pixels, for example "1.5" at density 2.0 gives 3.0 px.
                divider_size = Float.parseFloat(getComponent().optJSONObject("args").optString("divider_size"));
                divider_size *= getContext().getResources().getDisplayMetrics().density;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Any direction other than "horizontal", ignoring case, keeps the list vertical.
            isHorizontal = direction != null && direction.equalsIgnoreCase("horizontal");

            // Only type "collection_view" uses the configured column count; every other type is
            // laid out as a single column.
            boolean isGridMode = listType != null && listType.equalsIgnoreCase("collection_view");

            final float columnsCount = !isGridMode ? 1.f : columns;
            final float rowsCount = rows;

            // Spacing values are dp in args and become whole pixels by truncation, for example "4"
            // at density 2.625 gives 10.
            if (getComponent().optJSONObject("args").has("inter_line_spacing")) {
                inter_line_spacing = (int) (getResources().getDisplayMetrics().density * Float.parseFloat(getComponent().optJSONObject("args").optString("inter_line_spacing")));
            }

            // Without an explicit non-zero inter_line_spacing, divider_size serves as the row
            // spacing.
            if (inter_line_spacing == 0) {
                if (getComponent().optJSONObject("args").has("divider_size")) {
                    inter_line_spacing = (int) (getResources().getDisplayMetrics().density * Float.parseFloat(getComponent().optJSONObject("args").optString("divider_size")));
                }
            }

            if (getComponent().optJSONObject("args").has("inter_item_spacing")) {
                inter_item_spacing = (int) (getResources().getDisplayMetrics().density * Float.parseFloat(getComponent().optJSONObject("args").optString("inter_item_spacing")));
            }

            // Item spacing applies only between columns, so it is zeroed when columns is missing
            // or at most 1.
            if (getComponent().optJSONObject("args").has("columns")) {
                if (Float.parseFloat(getComponent().optJSONObject("args").optString("columns")) <= 1.f) {
                    inter_item_spacing = 0;
                }
            } else {
                inter_item_spacing = 0;
            }

            edge_insets = new int[]{0, 0, 0, 0};
            if (getComponent().optJSONObject("args").has("edge_insets")) {
                try {
                    JSONArray edge_insets_array = getComponent().optJSONObject("args").optJSONArray("edge_insets");
                    // Each entry is converted from dp; an entry past the fourth throws inside the
                    // loop, the catch ends it, and the values already set are kept.
                    for (int i = 0; i < edge_insets_array.length(); i++) {
                        edge_insets[i] = (int) (getResources().getDisplayMetrics().density * Float.parseFloat(edge_insets_array.optString(i)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            /**
             * --------- General Note for grid mode ---------
             * - in collection view, the cell size has to be known in advance, so the column width and
             *   row height are calculated here and sent to the adapter
             *
             **/

            float _grid_item_width = 0.f;
            float _grid_item_height = 0.f;

            // The width sum counts one margin per gap, columns plus one: a 1080 px screen, left
            // inset 16 and spacing 8 give a margin of 16 + 4 = 20, and 3 columns give (1080 -
            // 20*4) / 3 = 333.3 px per cell.
            grid_item_margin = edge_insets[1] + inter_line_spacing * 0.5f;
            _grid_item_width = getContext().getResources().getDisplayMetrics().widthPixels;

            _grid_item_width = (_grid_item_width - grid_item_margin * (1 + columnsCount)) / columnsCount;

            // Height repeats the sum with the top inset over the rows: 1920 px minus both 56 dp
            // bars at density 2 (2 * 112) leaves 1696, and a margin of 20 with 2 rows gives (1696
            // - 60) / 2 = 818 px.
            grid_item_margin = edge_insets[0] + inter_line_spacing * 0.5f;
            _grid_item_height = getContext().getResources().getDisplayMetrics().heightPixels;
            //if navbar exists, remove the scaled 56dp from the screen, this value is for toolbar
            if (getMiaBaseComponentContainer().getNavbarUid() != null) {
                _grid_item_height -= (56.f * getResources().getDisplayMetrics().density);
            }

            //if tabbar exists, remove the scaled 56dp from the screen, this value is for tabbar
            if (NavigationHelper.isTabBarNavigation()) {
                // The tab bar height is subtracted in the same way as the toolbar height, so with
                // both bars present 112 dp is removed in total.
                _grid_item_height -= (56.f * getResources().getDisplayMetrics().density);
            }

            _grid_item_height = (_grid_item_height - grid_item_margin * (1 + rowsCount)) / rowsCount;

            // After the sums, the margin becomes the leading inset plus one full spacing; this
            // value pads both ends of the scroll axis and sizes the dividers.
            if (isHorizontal) {
                grid_item_margin = edge_insets[1] + inter_line_spacing * 1.f;
            } else {
                grid_item_margin = edge_insets[0] + inter_line_spacing * 1.f;
            }

            final float grid_item_width = _grid_item_width;
            final float grid_item_height = _grid_item_height;

            recyclerView = new MIARecyclerView(getActivity());
            // Variable size and padding clipping off let the padding set at the end scroll with
            // the content.
            recyclerView.setHasFixedSize(false);
            recyclerView.setLongClickable(false);
            recyclerView.setHorizontal(isHorizontal);
            recyclerView.setClipToPadding(false);

            // The extractor and the section wrapper both read the same component JSON; the wrapper
            // later reshapes every incoming model in changeDataModel.
            MIAListDataExtractor miaListDataExtractor = new MIAListDataExtractor(getComponent());

            miaListSectionWrapper = new MIAListSectionWrapper(getComponent());

            // Span count is the column count for vertical lists and 1 for horizontal ones; the
            // model passed here is replaced later through setDataModel.
            miaRecyclerViewLayoutManager = new MIARecyclerViewLayoutManager(getActivity(), dataModel, (!isHorizontal) ? (int) columnsCount : 1, isHorizontal ? RecyclerView.HORIZONTAL : RecyclerView.VERTICAL, false);

            // Scrolling is turned off only for direction "none", and the same test is passed to
            // the adapter as its own flag.
            final boolean canScroll = (direction == null || !direction.equalsIgnoreCase("none"));

            // The adapter gets the precomputed cell width and height so grid cells are sized
            // before layout, plus the click, selection and dispatcher hooks; those listener fields
            // are initialised with the instance, so they are already set here.
            miaRecyclerViewAdapter = new MIARecyclerViewAdapter(
                    getActivity(),
                    recyclerView,
                    dataModel,
                    getComponent(),
                    miaListDataExtractor,
                    miaRecyclerEventListener,
                    getDispatcher(),
                    selectionListener,
                    inter_item_spacing, columnsCount, rowsCount, grid_item_width, grid_item_height,
                    direction != null && direction.equalsIgnoreCase("none"), editing_enabled == 1, isHorizontal, cell_size

            );

            final LinearLayout.LayoutParams recyclerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            recyclerView.setLayoutParams(recyclerParams);

            recyclerView.setLayoutManager(miaRecyclerViewLayoutManager);

            if (editing_enabled == 0) {
                recyclerView.setAdapter(miaRecyclerViewAdapter);
            } else {

                // Editing path: create the touch guard and the swipe manager, let the swipe
                // manager wrap the adapter, and show the wrapped adapter in the list.
                mRecyclerViewTouchActionGuardManager = new RecyclerViewTouchActionGuardManager();
                // Vertical scrolling is held back while a swipe animation runs.
                mRecyclerViewTouchActionGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);

                mRecyclerViewTouchActionGuardManager.setEnabled(true);

                mRecyclerViewSwipeManager = new RecyclerViewSwipeManager();

                //Wrap for swiping
                wrappedAdapter = mRecyclerViewSwipeManager.createWrappedAdapter(miaRecyclerViewAdapter);

                itemAnimator = new SwipeDismissItemAnimator();
                // One reusable event record starts as NONE at position -1; the editing callbacks
                // overwrite it before each check on the animator.
                itemAnimatorListenerEvent = new ItemAnimatorListenerEvent(ItemAnimatorListenerEvent.Type.NONE, -1, false);
                itemAnimatorFinishedListener = new RecyclerView.ItemAnimator.ItemAnimatorFinishedListener() {
                    @Override
                    public void onAnimationsFinished() {
                        // Only a recorded removal does work once animations end; pin and unpin
                        // events are recorded but change nothing here.
                        if (itemAnimatorListenerEvent.getType() == ItemAnimatorListenerEvent.Type.REMOVED) {
                            finishRemoveItem(itemAnimatorListenerEvent.getPosition());
                        }
                    }
                };

                // The swipe-dismiss animator is set before the wrapped adapter is attached, so the
                // first swipe already uses it.
                recyclerView.setItemAnimator(itemAnimator);
                recyclerView.setAdapter(wrappedAdapter);

                mRecyclerViewTouchActionGuardManager.attachRecyclerView(recyclerView);
                mRecyclerViewSwipeManager.attachRecyclerView(recyclerView);

            }

            // Horizontal lists draw vertical dividers between columns and vertical lists draw
            // horizontal ones; both take the rule-derived separator colour.
            if (isHorizontal) {
                recyclerView.addItemDecoration(new VerticalDividerItemDecoration.Builder(recyclerView.getContext())
                        .color(getSeparatorColor())
                        .sizeProvider(new FlexibleDividerDecoration.SizeProvider() {
                            @Override
                            public int dividerSize(int position, RecyclerView parent) {
                                // Read at draw time, so it uses the final grid_item_margin and
                                // falls back to divider_size only when that margin is 0.
                                return grid_item_margin > 0 ? (int) grid_item_margin : (int) divider_size;
                            }
                        })
                        .build());

            } else {
                recyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(recyclerView.getContext())
                        .color(getSeparatorColor())
                        .sizeProvider(new FlexibleDividerDecoration.SizeProvider() {
                            @Override
                            public int dividerSize(int position, RecyclerView parent) {
                                return grid_item_margin > 0 ? (int) grid_item_margin : (int) divider_size;
                            }
                        })
                        .build());
            }

            // Paging cuts fling speed to a third and gives the scroll listener a step of screen
            // width over columns plus one, for example 1080 / (3 + 1) = 270 px.
            if (paging_enable) {
                recyclerView.setFlingSpeed(0.333f);
                recyclerView.addOnScrollListener(new MIARecyclerViewPagedScrollListener(getResources().getDisplayMetrics().widthPixels / ((int) columnsCount + 1)));
            }

            miaRecyclerViewLayoutManager.setCanScroll(canScroll);

        } catch (Exception e) {

            e.printStackTrace();
        }

        recyclerContainer.addView(recyclerView);
        recyclerContainer.setClipToPadding(false);

        recyclerView.setBackgroundColor(Color.TRANSPARENT);
        recyclerView.setClipToPadding(false);

        // styleComponent runs before the padding call that follows, so the inset padding set next
        // is applied last.
        styleComponent(recyclerView);

        // edge insets and item margin applied as padding around the list
        recyclerView.setPadding(
                isHorizontal ? (int) grid_item_margin : edge_insets[1],
                !isHorizontal ? (int) grid_item_margin : edge_insets[0],
                isHorizontal ? (int) grid_item_margin : edge_insets[3],
                !isHorizontal ? (int) grid_item_margin : edge_insets[2]
        );
        return recyclerContainer == null ? new View(getActivity()) : recyclerContainer;
    }

    // Creates the selection stores, pushes any model already held through the section wrapper and
    // into the adapter, and then reports the component ready.
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // selectItem and notifyDataAfterSelection read these collections directly, so they are
        // created before the first data push below.
        itemsToSelect = new ArrayList<>();
        selectedItems = new HashMap<>();


        // The work step adapts the model and the post step pushes it to the list; the same pair
        // follows every data change in this class.
        new TaskBuilder().addWorkOperation(new TaskBuilder.WorkOperation() {
            @Override
            public void doWork() {
                changeDataModel(dataModel);
            }
        }).addPostOperation(new TaskBuilder.PostOperation() {
            @Override
            public void doWork() {
                notifyDataChanged();
            }
        }).build().run();

        componentIsReady();
    }

    // Releases the swipe and touch managers, detaches the animator and adapter from the list, and
    // releases the wrapper chain before the base class tears down.
    @Override
    public void onDestroyView() {
        if (mRecyclerViewSwipeManager != null) {
            mRecyclerViewSwipeManager.release();
            mRecyclerViewSwipeManager = null;
        }

        if (mRecyclerViewTouchActionGuardManager != null) {
            mRecyclerViewTouchActionGuardManager.release();
            mRecyclerViewTouchActionGuardManager = null;
        }

        // The adapter is detached from the list before the wrapped adapter is released, so the
        // list no longer holds the wrapper.
        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }

        if (wrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(wrappedAdapter);
            wrappedAdapter = null;
        }

        super.onDestroyView();
    }

    // Hands the SwipeRefreshLayout to the child named list_pull_refresh and then starts the first
    // load through the refresh listener.
    @Override
    public void onComponentsReady() {

        // SETUP pull to refresh layout
        {
            // The container travels as extra_info, and the sender uid and name let the child
            // identify which list it serves.
            final MessageModel buildPullToRefresh = new MessageModel();
            buildPullToRefresh.setTrigger_event("buildPullToRefresh");
            buildPullToRefresh.setExtra_info(recyclerContainer);
            buildPullToRefresh.setSender_component_id(getComponent().optString("uid"));
            buildPullToRefresh.setSender_component_name(getComponent().optString("name"));
            getDispatcher().dispatchMessage(getChildPullToRefreshUID(), buildPullToRefresh, "FORCE_ARRIVAL");
        }

        // The first data request goes out here through the same steps a user pull takes.
        pullToRefreshListener.onRefresh();
    }

    // Routes dispatcher messages by trigger_event, compared without case; a message that is not a
    // MessageModel is replaced by an empty one. The data-source object is returned for
    // dataSourceDataRequested and null for everything else.
    @Override
    public Object onMessageReceived(String componentId, String componentName, Object message) {

        MessageModel request = new MessageModel();
        if (message instanceof MessageModel) {
            request = (MessageModel) message;
        }

        final String trigger_event = request.getTrigger_event();

        /*
            list data control
          */
        if (trigger_event.equalsIgnoreCase("reloadList")) {

            // reloadList only re-renders the current model; no data is requested.
            if (miaRecyclerViewAdapter != null)
                miaRecyclerViewAdapter.notifyDataSetChanged();

        } else if (trigger_event.equalsIgnoreCase("loadMoreCallbackRequest")) {

            // Answers the load-more child with this component's LoadMoreListener, so the child can
            // ask for pages and check whether the bottom is reached.
            final MessageModel response = new MessageModel();
            response.setTrigger_event("loadMoreCallbackResponse");
            response.setExtra_info(loadMoreListener);
            getDispatcher().dispatchMessage(getChildLoadMoreUID(), response);

        } else if (trigger_event.equalsIgnoreCase("errorCodeReceived")) {

            // An error empties the list: an empty object passes through the section wrapper and is
            // pushed to the adapter.
            new TaskBuilder().addWorkOperation(new TaskBuilder.WorkOperation() {
                @Override
                public void doWork() {
                    changeDataModel(new JSONObject());
                }
            }).addPostOperation(new TaskBuilder.PostOperation() {
                @Override
                public void doWork() {
                    notifyDataChanged();
                }
            }).build().run();

        } else if (trigger_event.equalsIgnoreCase("listHeaderDataProvider")) {

            // Header and load-more data providers are installed on the adapter's data provider,
            // and both messages are ignored until the adapter exists.
            if (miaRecyclerViewAdapter == null) {
                return null;
            }
            final Object extraInfo = request.getExtra_info();
            if (extraInfo instanceof MIADataProvider) {
                final MIADataProvider dataProvider = (MIADataProvider) extraInfo;
                miaRecyclerViewAdapter.getDataProvider().setListHeaderDataProvider(dataProvider);
            }

        } else if (trigger_event.equalsIgnoreCase("loadMoreDataProvider")) {
            if (miaRecyclerViewAdapter == null) {
                return null;
            }
            final Object extraInfo = request.getExtra_info();
            if (extraInfo instanceof MIADataProvider) {
                final MIADataProvider dataProvider = (MIADataProvider) extraInfo;
                miaRecyclerViewAdapter.getDataProvider().setLoadMoreDataProvider(dataProvider);
            }
        } else if (trigger_event.equalsIgnoreCase("dataSourceDataRequested")) {
            // The only branch that returns a value: the current rows wrapped under ds_data.
            return getDataSourceData();

        } else if (trigger_event.equalsIgnoreCase("dataChanged")) {
            //DATA CHANGED
            Logger.onChannel(Channel.DEBUG, "#REC : dataChanged");
            // message carries the new model; extra_info, when present, is parsed as a boolean that
            // marks a next-page load.
            final JSONObject data = (JSONObject) request.getMessage();
            final boolean next = request.getExtra_info() == null ? false : Boolean.valueOf(request.getExtra_info().toString());

            new TaskBuilder().addWorkOperation(new TaskBuilder.WorkOperation() {
                @Override
                public void doWork() {
                    try {
                        // A non-empty data array or a next-page flag goes through mergeDataModels,
                        // which takes the incoming object as the model, fixes ids and records
                        // paging. Otherwise the incoming object, or an empty one when it is null
                        // or has no keys, replaces the model as it is.
                        if (data != null && data.optJSONArray("data") != null && data.optJSONArray("data").length() != 0 || next) {
                            mergeDataModels(data, next);
                        } else {
                            if (data != null && data.length() > 0) {
                                dataModel = data;
                            } else {
                                dataModel = new JSONObject();
                            }
                        }

                        // Row decoration only happens when there are rows.
                        if (dataModel.optJSONArray("data") != null && dataModel.optJSONArray("data").length() > 0) {

                            //HIDE LOADMORE
                            for (int i = dataModel.optJSONArray("data").length() - 1; i >= 0; i--) {
                                if (dataModel.optJSONArray("data").optJSONObject(i) == null || dataModel.optJSONArray("data").optJSONObject(i).optString("uniqueid") == null || !dataModel.optJSONArray("data").optJSONObject(i).optString("uniqueid").equalsIgnoreCase(MIALoadMoreComponent.unique_id)) {
                                    continue;
                                }
                                try {
                                    dataModel.put("data", JSONUtils.removeFromJSONArray(dataModel.optJSONArray("data"), i));
                                    break;
                                } catch (JSONException je) {
                                    je.printStackTrace();
                                }
                            }

                            // Header and load-more listeners are fetched once, from the children
                            // named list_header and list_continuous_load, and then cached; each
                            // child returns its component in the reply's extra_info.
                            if (recyclerViewHeaderListener == null) {
                                final MessageModel buildRecyclerViewHeader = new MessageModel();
                                buildRecyclerViewHeader.setTrigger_event("buildRecyclerViewHeader");
                                Object object = getDispatcher().dispatchMessage(getChildHeaderUID(), buildRecyclerViewHeader);
                                if (object != null && object instanceof MessageModel) {
                                    Object inner = ((MessageModel) object).getExtra_info();
                                    if (inner != null && inner instanceof MIARecyclerViewHeaderComponent) {
                                        recyclerViewHeaderListener = ((MIARecyclerViewHeaderComponent) inner).getRecyclerViewHeaderListener();
                                    }
                                }
                            }

                            if (loadMoreInsertedListener == null) {
                                final MessageModel buildLoadMoreItem = new MessageModel();
                                buildLoadMoreItem.setTrigger_event("buildLoadMoreItem");
                                Object object = getDispatcher().dispatchMessage(getChildLoadMoreUID(), buildLoadMoreItem);
                                if (object != null && object instanceof MessageModel) {
                                    Object inner = ((MessageModel) object).getExtra_info();
                                    if (inner != null && inner instanceof MIALoadMoreComponent) {
                                        loadMoreInsertedListener = ((MIALoadMoreComponent) inner).getLoadMoreInsertedListener();
                                    }
                                }
                            }

                            // Worked case: rows [a, b] with next "p2" become [header, a, b] here,
                            // and [header, a, b, load-more] after the next step.
                            if (recyclerViewHeaderListener != null) {
                                // if header exists, insert it to the top
                                dataModel.put("data", JSONUtils.insertIntoJSONArrayAt(0, dataModel.optJSONArray("data"), recyclerViewHeaderListener.onRecyclerViewHeaderTargetRequested()));
                            }

                            // The load-more row is appended only when needsLoadMore sees a list
                            // view and a non-empty "next" that is not EOF.
                            if (loadMoreInsertedListener != null && loadMoreListener.needsLoadMore()) {
                                dataModel.optJSONArray("data").put(loadMoreInsertedListener.notifyBottomViewInserted());
                            }

                            // The encoded rows are kept; a non-null value is what makes
                            // navigateToDetail store the full row list.
                            dataSourceStringData = JSONParser.getInstance().encode(dataModel.optJSONArray("data"));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Runs even after an exception above, so the model still goes through the
                    // section wrapper.
                    changeDataModel(dataModel);
                }
            }).addPostOperation(new TaskBuilder.PostOperation() {
                @Override
                public void doWork() {
                    notifyDataChanged();
                }
            }).build().run();

        } else if (trigger_event.equalsIgnoreCase("startRefreshing")) {

            // startRefreshing runs the same steps as a user pull.
            pullToRefreshListener.onRefresh();

        } else if (trigger_event.equalsIgnoreCase("hideUselessLoadMore")) {
            // Removes the last load-more row and animates only that removal instead of a full
            // reload; nothing happens when no load-more row is found.
            if (dataModel.optJSONArray("data") != null && dataModel.optJSONArray("data").length() > 0) {
                int position = -1;
                //HIDE LOADMORE
                for (int i = dataModel.optJSONArray("data").length() - 1; i >= 0; i--) {
                    if (!dataModel.optJSONArray("data").optJSONObject(i).optString("uniqueid").equalsIgnoreCase(MIALoadMoreComponent.unique_id)) {
                        continue;
                    }
                    position = i;
                    try {
                        dataModel.put("data", JSONUtils.removeFromJSONArray(dataModel.optJSONArray("data"), i));
                        break;
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }
                final int toRemove = position;
                if (toRemove != -1) {

                    new TaskBuilder().addWorkOperation(new TaskBuilder.WorkOperation() {
                        @Override
                        public void doWork() {
                            try {
                                // Both the layout manager and the adapter receive the shortened
                                // model before notifyItemRemoved, so their item counts match the
                                // removed index.
                                miaRecyclerViewLayoutManager.setDataModel(dataModel);
                                miaRecyclerViewAdapter.setDataModel(dataModel);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).addPostOperation(new TaskBuilder.PostOperation() {
                        @Override
                        public void doWork() {
                            // Only the removed index is notified, so the other rows keep their
                            // views.
                            miaRecyclerViewAdapter.notifyItemRemoved(toRemove);
                        }
                    }).build().run();
                }
            }
        } else if (trigger_event.equalsIgnoreCase("pullToRefreshStopRefresh")) {

            // Forwards the stop request to every child of this component.
            try {
                final MessageModel pullToRefreshStopRefresh = new MessageModel();
                pullToRefreshStopRefresh.setTrigger_event("pullToRefreshStopRefresh");
                getDispatcher().dispatchMessageToAllChilds(getComponent(), pullToRefreshStopRefresh);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * compute and set new data model
     *
     * @param toMerge messageModel data object
     */
    private void mergeDataModels(final JSONObject toMerge, final boolean next) {

        // An incoming object with a "data" array replaces the model outright; the old rows are not
        // concatenated with the new ones.
        Logger.onChannel(Channel.DEBUG, "#REC : mergeDataModels");
        if (dataModel == null) {
            dataModel = new JSONObject();
        }

        // A missing "data" array is created so later steps can read it; if that put fails, the
        // model is dropped to null and nothing more happens.
        if (dataModel.optJSONArray("data") == null) {
            try {
                dataModel.put("data", new JSONArray());
            } catch (JSONException e) {
                dataModel = null;
                return;
            }
        }

        if (toMerge != null && toMerge.optJSONArray("data") != null) {
            dataModel = toMerge;
        }

        // Copies or clears "next" from the incoming object onto the model; when toMerge has just
        // become the model, this writes onto that same object.
        mergeNextObject(toMerge);

        // Ids are fixed after the swap, so they are applied to the incoming rows in place.
        checkItemID.evaluate(dataModel);

        // flag_next is set or cleared last, and notifyDataChanged reads it to decide whether the
        // adapter is re-attached.
        setNexted(next);
    }

    // The value "concat_data" under flag_next tells notifyDataChanged to keep the current adapter
    // attached instead of re-attaching it; false removes the key.
    private void setNexted(boolean nexted) {
        if (dataModel != null) {
            if (nexted) {
                try {
                    dataModel.put("flag_next", "concat_data");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    dataModel.remove("flag_next");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private boolean hasNexted() {
        // True only when flag_next exists and equals concat_data, ignoring case.
        return dataModel != null && (dataModel.has("flag_next") && dataModel.optString("flag_next").equalsIgnoreCase("concat_data"));
    }

    /**
     * set/unset next key of the data object
     *
     * @param toMerge the JSONObject which want to be merged into the dataModel
     */
    private void mergeNextObject(final JSONObject toMerge) {
        if (toMerge != null) {
            if (dataModel == null) {
                dataModel = new JSONObject();
            }
            try {
                // An empty value or "EOF" ends paging by removing "next"; for example, next "EOF"
                // leaves no key, and needsLoadMore then returns false. Any other text is copied
                // over.
                if (toMerge.optString("next") == null || toMerge.optString("next").equalsIgnoreCase("") || toMerge.optString("next").equalsIgnoreCase("EOF")) {
                    // remove previous value
                    dataModel.remove("next");
                } else {
                    dataModel.put("next", toMerge.optString("next"));
                }
            } catch (JSONException e) {
                // A failed put also clears "next", so a stale cursor never survives.
                dataModel.remove("next");
            }
        }
    }

    // The parameter shares the field's name: this.dataModel receives the wrapper's result, and the
    // parameter only supplies the input and its "next" value.
    private void changeDataModel(final JSONObject dataModel) {

        Logger.onChannel(Channel.DEBUG, "#REC : changeDataModel");

        try {
            // Each child gets pullToRefreshStopRefresh before the new model is set, so a running
            // refresh ends together with the data change.
            final MessageModel pullToRefreshStopRefresh = new MessageModel();
            pullToRefreshStopRefresh.setTrigger_event("pullToRefreshStopRefresh");
            getDispatcher().dispatchMessageToAllChilds(getComponent(), pullToRefreshStopRefresh);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The section wrapper reshapes the model, and "next" is then copied from the input
            // onto the adapted object.
            this.dataModel = miaListSectionWrapper.getAdaptedData(dataModel);
            mergeNextObject(dataModel);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    // Pushes the current model into the layout manager and adapter, then refreshes the attached
    // adapter: the swipe wrapper first, else the plain adapter, else whatever the list currently
    // holds.
    private void notifyDataChanged() {

        int size = 0;

        if (dataModel != null && dataModel.has("data") && dataModel.optJSONArray("data") != null) {
            // The size is only used in the debug log.
            size = dataModel.optJSONArray("data").length();
        }

        Logger.onChannel(Channel.DEBUG, "#REC : notifyDataChanged : data size : " + size);

        if (miaRecyclerViewLayoutManager != null) {
            miaRecyclerViewLayoutManager.setDataModel(dataModel);
        }

        if (miaRecyclerViewAdapter != null) {
            miaRecyclerViewAdapter.setDataModel(dataModel);
        }

        if (recyclerView != null && wrappedAdapter != null) {
            finalizeNotify(wrappedAdapter, hasNexted());
        } else if (recyclerView != null && miaRecyclerViewAdapter != null) {
            finalizeNotify(miaRecyclerViewAdapter, hasNexted());
        } else if (recyclerView != null && recyclerView.getAdapter() != null) {
            finalizeNotify(recyclerView.getAdapter(), hasNexted());
        }
    }

    // Unless this is a next-page load, the adapter is set again on the list so it rebinds from
    // scratch; a next-page load only notifies and leaves the adapter in place. Queued selections
    // are applied afterwards.
    private void finalizeNotify(RecyclerView.Adapter adapter, boolean nexted) {

        if (!nexted) {
            recyclerView.setAdapter(adapter);
        }

        adapter.notifyDataSetChanged();
        notifyDataAfterSelection();
    }

    @Override
    public boolean shouldDisableJunctions() {
        return false;
    }

    // Fires the select and item signals, then builds the segue payload from the row. The same two
    // messages go to the target here and to the parent container's dispatcher when one exists.
    private void navigateToDetail(final int position, JSONObject data) {

        fireSignal("onSelectCellAtIndex", position);
        fireSignal("onItemData", data);

        JSONObject detailData = new JSONObject();
        if (data != null && data.length() > 0) {

            // Values are copied by reference, so nested objects stay shared with the row.
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                Object val = data.opt(key);
                try {
                    detailData.put(key, val);
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        }

        // Arg keys carried by the row are dropped, so only this screen's controller and legacy
        // args, when present, reach the next screen.
        detailData.remove("controller_args");
        detailData.remove("legacy_args");
        detailData.remove("context_args");

        if (controller_args != null) {
            try {
                detailData.put("controller_args", controller_args);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }

        if (legacy_args != null) {
            try {
                detailData.put("legacy_args", legacy_args);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }

        // store data source ...
        if (dataSourceStringData != null) {
            // The whole current row list is stored under ds_data for the next screen.
            ObjectStore objectStore = new ObjectStore(getContext());
            objectStore.store("ds_data", JSONUtils.JSONArrayToArrayList(dataModel.optJSONArray("data")));
        }

        try {
            // context_args holds the original row object, not the copy.
            detailData.put("context_args", data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // segue_route defaults to "#" when it is missing or empty.
            if (!detailData.has("segue_route") || detailData.opt("segue_route") == null || detailData.optString("segue_route").length() == 0) {
                detailData.put("segue_route", "#");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both messages carry the payload and the clicked row index and differ only in their
        // trigger event.
        final MessageModel dispatchSegue = new MessageModel(detailData, position, "dispatch_segue");
        final MessageModel dispatchCategory = new MessageModel(detailData, position, "dispatch_category");

        getDispatcher().dispatchMessage(onTargetUidRequested(), dispatchSegue);
        getDispatcher().dispatchMessage(onTargetUidRequested(), dispatchCategory);

        if (getMiaBaseComponentContainer().getParent() != null && getMiaBaseComponentContainer().getParent().getDispatcher() != null) {
            getMiaBaseComponentContainer().getParent().getDispatcher().dispatchMessage(onTargetUidRequested(), dispatchSegue);
            getMiaBaseComponentContainer().getParent().getDispatcher().dispatchMessage(onTargetUidRequested(), dispatchCategory);
        }

    }

    // Selection is tracked by row index, so an index counts as selected only while selectedItems
    // has that key.
    private boolean hasViewSelection(final int position) {
        return !(selectedItems == null || selectedItems.size() == 0) && selectedItems.containsKey(position);
    }


    private final Predicate<JSONObject> checkItemID = new Predicate<JSONObject>() {
        /**
         * Assigns missing ids to the items and drops header, load more and (unless allowed) empty-id items.
         *
         * @param datamodel the object to evaluate, its "data" array is changed in place
         * @return {@code true} if the input object has a data array,
         * {@code false} otherwise
         */
        @Override
        public boolean evaluate(final JSONObject datamodel) {

            // The dispatcher's reply is cast to Boolean; when it is true, rows without any id get
            // a generated one and rows with an empty id are kept.
            boolean emptyIDsAllowed = (Boolean) getDispatcher().dispatchMessage(onTargetUidRequested(), new MessageModel(null, null, "isForceViewAllEnabled"));

            boolean hasData = false;

            if (datamodel != null && datamodel.optJSONArray("data") != null) {

                hasData = true;

                for (int i = 0; i < datamodel.optJSONArray("data").length(); i++) {

                    JSONObject item = datamodel.optJSONArray("data").optJSONObject(i);

                    if (item == null) {
                        continue;
                    }

                    // Worked case with comparison_key "id" and empty ids not allowed: {uniqid:"7"}
                    // gets id "7", {} is kept without an id, and {id:""} or a row whose id is the
                    // header or load-more id is removed.
                    if (!item.has(comparison_key)) {
                        if (item.has("uniqid")) {
                            try {
                                item.put(comparison_key, item.optString("uniqid"));
                            } catch (JSONException e) {
                                try {
                                    // Falls back to the shared counter if copying uniqid fails.
                                    item.put(comparison_key, "" + integerUniqueId);
                                    integerUniqueId++;
                                } catch (JSONException je) {
                                    je.printStackTrace();
                                }
                            }
                        } else {
                            if (emptyIDsAllowed) {
                                try {
                                    item.put(comparison_key, "" + MIARecyclerViewComponent.integerUniqueId);
                                    MIARecyclerViewComponent.integerUniqueId++;
                                } catch (JSONException je) {
                                    je.printStackTrace();
                                }
                            }
                        }
                    } else {
                        // Header and load-more ids are matched without case.
                        if (MIARecyclerViewHeaderComponent.unique_id.equalsIgnoreCase(item.optString(comparison_key)) || MIALoadMoreComponent.unique_id.equalsIgnoreCase(item.optString(comparison_key)) || (!emptyIDsAllowed && (item.optString(comparison_key) == null || item.optString(comparison_key).equalsIgnoreCase("")))) {
                            try {
                                datamodel.put("data", JSONUtils.removeFromJSONArray(datamodel.optJSONArray("data"), i));
                                // the next item has moved to index i
                                i--;
                            } catch (JSONException je) {
                                je.printStackTrace();
                            }
                        }
                    }
                }
            }
            // True whenever a data array existed, even if every row was removed.
            return hasData;
        }
    };


    // Adapter callbacks for clicks and swipe editing; each one works on a position in the current
    // dataModel rows.
    private MIARecyclerEventListener miaRecyclerEventListener = new MIARecyclerEventListener() {

        /**
         * Handles a click on an item, ignoring header and load more items
         *
         * @param v the view of parent, clicked
         */
        @Override
        public void onItemViewClicked(View v) {
            // Ignored after onDestroyView or for a null view.
            if (recyclerView == null || v == null) {
                return;
            }

            // Maps the clicked view to its adapter index; a view that has no position is ignored.
            int position = recyclerView.getChildAdapterPosition(v);
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // Rows are told apart by the data provider's numeric id; the header and load-more ids
            // go through the same string-to-id transform, so those two rows never navigate or
            // select.
            long itemId = miaRecyclerViewAdapter.getDataProvider().getItemId(position);
            long headerItemId = miaRecyclerViewAdapter.getDataProvider().transformStringId(MIARecyclerViewHeaderComponent.unique_id);
            long loadMoreItemId = miaRecyclerViewAdapter.getDataProvider().transformStringId(MIALoadMoreComponent.unique_id);

            if (itemId == headerItemId || itemId == loadMoreItemId) {
                return;
            }

            // Single-selection mode opens the detail route. Multi-selection only fires select or
            // deselect by current state; selectedItems itself changes through selectItem.
            if (allow_multiple_selection == 0) {
                navigateToDetail(position, dataModel.optJSONArray("data").optJSONObject(position));
            } else {
                if (hasViewSelection(position)) {
                    fireSignal("onDeselectCellAtIndex", position);
                } else {
                    fireSignal("onSelectCellAtIndex", position);
                }
            }
        }

        // Long clicks are accepted and ignored.
        @Override
        public void onItemViewLongClicked(View view) {
        }

        /**
         * Allows to remove item from dataset
         *
         * @param position the position of item at list
         */
        @Override
        public void onItemRemoved(int position) {
            if (recyclerView == null || position == RecyclerView.NO_POSITION) {
                return;
            }

            // The shared event is filled before the animator is asked; isRunning calls the
            // finished listener at once when nothing animates, or when the running animations end.
            itemAnimatorListenerEvent.setType(ItemAnimatorListenerEvent.Type.REMOVED);
            itemAnimatorListenerEvent.setPosition(position);
            itemAnimatorListenerEvent.setLeft(false);

            itemAnimator.isRunning(itemAnimatorFinishedListener);
        }

        @Override
        public void onItemPinned(int position, boolean isLeft) {
            if (recyclerView == null || position == RecyclerView.NO_POSITION) {
                return;
            }
            // Pins are recorded with their side but lead to no data change.
            itemAnimatorListenerEvent.setType(ItemAnimatorListenerEvent.Type.PINNED);
            itemAnimatorListenerEvent.setPosition(position);
            itemAnimatorListenerEvent.setLeft(isLeft);

            itemAnimator.isRunning(itemAnimatorFinishedListener);
        }

        /**
         * Records that a pinned item was released
         *
         * @param position of the unpinned item
         */
        @Override
        public void onItemUnpinned(int position) {
            if (recyclerView == null || position == RecyclerView.NO_POSITION) {
                return;
            }
            // Unpins only overwrite the shared event, which replaces any pending removal record.
            itemAnimatorListenerEvent.setType(ItemAnimatorListenerEvent.Type.UNPINNED);
            itemAnimatorListenerEvent.setPosition(position);
            itemAnimatorListenerEvent.setLeft(false);

            itemAnimator.isRunning(itemAnimatorFinishedListener);
        }

        /**
         * Allows to route click on specified item
         *
         * @param position the position of item to route
         */
        @Override
        public void onActionItem(int position) {
            if (recyclerView == null || position == RecyclerView.NO_POSITION) {
                return;
            }

            // The position indexes the current rows directly, including any header at index 0.
            final JSONObject item = dataModel.optJSONArray("data").optJSONObject(position);

            fireSignal("onPressButtonInCell", item);

            final MessageModel onPressButtonInCell = new MessageModel(item, null, "onPressButtonInCell");
            // Sent to every component targeting this one's uid, in addition to the signal.
            getDispatcher().dispatchMessageToAllTargeting(onUidRequested(), onPressButtonInCell);
        }
    };

    // Called by the adapter while binding a row, to show or hide its check mark.
    private SelectionListener selectionListener = new SelectionListener() {
        @Override
        public void setItemChecked(final View view, final JSONObject item) {

            // Only in multi-selection mode, and only for a row with a key and a view, is the check
            // mark updated.
            if (allow_multiple_selection == 0 || item == null || item.optString(comparison_key) == null || view == null) {
                return;
            }

            // Rows whose layout has no check view are skipped.
            final TextView checkView = (TextView) view.findViewById(R.id.check);

            if (checkView == null) {
                return;
            }

            boolean isActive = false;

            // Matching is by comparison_key value, ignoring case, not by index; for example, a
            // selected {id:"A"} marks a row {id:"a"} wherever it sits.
            for (final Map.Entry<Integer, JSONObject> entry : selectedItems.entrySet()) {

                if (entry == null) {
                    continue;
                }

                if (entry.getKey() != null && entry.getValue() != null) {
                    if (entry.getValue().optString(comparison_key) != null && entry.getValue().optString(comparison_key).equalsIgnoreCase(item.optString(comparison_key))) {
                        isActive = true;
                        break;
                    }
                }
            }

            checkView.setVisibility(isActive ? View.VISIBLE : View.GONE);
            // The check glyph comes from a string resource drawn with the FontAwesome font from
            // FontManager.
            checkView.setText(getResources().getString(R.string.icon_check));
            checkView.setTypeface(FontManager.getInstance(getContext()).getFont("FontAwesome.otf"));
        }
    };

    // Handed to the load-more child: it supplies the list view, asks for the next page, and
    // answers the bottom and more-pages checks.
    private LoadMoreListener loadMoreListener = new LoadMoreListener() {
        @Override
        public View onLoadMoreTargetRequested() {
            return recyclerView;
        }

        @Override
        public void onLoadMore() {
            // lock load more
            final MessageModel lockLoadMore = new MessageModel();
            // The child is locked before the request goes out; pullToRefreshListener sends the
            // matching unlock.
            lockLoadMore.setTrigger_event("lockLoadMore");
            getDispatcher().dispatchMessage(getChildLoadMoreUID(), lockLoadMore);

            final MessageModel dataRequested = new MessageModel();
            dataRequested.setTrigger_event("dataRequested");
            // extra_info says whether more pages remain, and message carries the "next" cursor;
            // the same request goes to the target and to the parent container.
            dataRequested.setExtra_info(Boolean.toString(needsLoadMore()));

            if (dataModel != null) {
                dataRequested.setMessage(dataModel.optString("next"));
            }

            try {
                getDispatcher().dispatchMessage(onTargetUidRequested(), dataRequested);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                getMiaBaseComponentContainer().getParent().getDispatcher().dispatchMessage(onTargetUidRequested(), dataRequested);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // With "next" removed, needsLoadMore returns false until a dataChanged brings a new
            // cursor.
            if (dataModel != null) {
                dataModel.remove("next");
            }

        }

        @Override
        public boolean hasReachedBottom() {

            // True only when the last row is both visible and the load-more row; for example, with
            // 21 rows, last visible index 20 and row 20 holding the load-more uniqueid.
            if (miaRecyclerViewLayoutManager == null || dataModel == null || dataModel.optJSONArray("data") == null || dataModel.optJSONArray("data").length() <= 0 || miaRecyclerViewLayoutManager.findLastVisibleItemPosition() != dataModel.optJSONArray("data").length() - 1 || !dataModel.optJSONArray("data").optJSONObject(dataModel.optJSONArray("data").length() - 1).optString("uniqueid").equalsIgnoreCase(MIALoadMoreComponent.unique_id)) {
                return false;
            }
            return true;
        }

        @Override
        public boolean needsLoadMore() {
            try {
                boolean isNotNull = recyclerView != null;
                // A null anywhere along the way, such as no model or no data array, throws and
                // yields false.
                boolean thereAreItems = recyclerView != null && (recyclerView.getChildCount() > 0 || dataModel.optJSONArray("data").length() > 0);
                boolean nextIsNotNull = dataModel.optString("next") != null;
                boolean nextIsNotEmpty = !dataModel.optString("next").equalsIgnoreCase("");
                boolean nextIsNotEOF = !dataModel.optString("next").equalsIgnoreCase("EOF");
                return isNotNull && thereAreItems && nextIsNotNull && nextIsNotEmpty && nextIsNotEOF;
            } catch (Exception e) {
                return false;
            }
        }
    };

    // Public entry for other code, with the same handling as the set_data receptor.
    @SuppressWarnings("unused") // setData code
    public void setDataExternally(Object object) {
        setData(object);
    }

    // A JSONObject becomes the model as given; a JSONArray is wrapped as {"data": array} and has
    // its ids fixed first; null and other types are ignored.
    @SuppressWarnings("unused") // setData code
    private void setData(final Object object) {
        if (object == null) {
            return;
        }
        if (object instanceof JSONObject) {
            // Object input skips checkItemID, so its rows keep their ids as given.
            dataModel = (JSONObject) object;
            new TaskBuilder().addWorkOperation(new TaskBuilder.WorkOperation() {
                @Override
                public void doWork() {
                    changeDataModel(dataModel);
                }
            }).addPostOperation(new TaskBuilder.PostOperation() {
                @Override
                public void doWork() {
                    notifyDataChanged();
                }
            }).build().run();

        } else if (object instanceof JSONArray) {
            dataModel = new JSONObject();
            try {
                dataModel.put("data", object);
            } catch (JSONException je) {
                je.printStackTrace();
            }

            checkItemID.evaluate(dataModel);

            new TaskBuilder().addWorkOperation(new TaskBuilder.WorkOperation() {
                @Override
                public void doWork() {
                    changeDataModel(dataModel);
                }
            }).addPostOperation(new TaskBuilder.PostOperation() {
                @Override
                public void doWork() {
                    notifyDataChanged();
                }
            }).build().run();
        }
    }

    // Toggles selection of every row whose comparison_key matches the item's, ignoring case;
    // calling it twice with the same item deselects.
    @SuppressWarnings("unused") // selectItem code
    private void selectItem(final Object itemObject) {

        if (itemObject == null || !(itemObject instanceof JSONObject)) {
            return;
        }

        final JSONObject itemObj = (JSONObject) itemObject;

        // Items without the key cannot be matched and are dropped.
        if (!itemObj.has(comparison_key) || itemObj.optString(comparison_key) == null) {
            return;
        }

        // Before any rows exist, the request is queued and applied after the next data push.
        if (dataModel == null || dataModel.optJSONArray("data") == null) {
            itemsToSelect.add(itemObj);
            return;
        }

        for (int i = 0; i < dataModel.optJSONArray("data").length(); i++) {

            final JSONObject item = dataModel.optJSONArray("data").optJSONObject(i);

            if (item == null || !item.has(comparison_key) || item.optString(comparison_key) == null) {
                continue;
            }

            if (itemObj.optString(comparison_key).equalsIgnoreCase(item.optString(comparison_key))) {
                // Rows with duplicate keys are each toggled.
                if (selectedItems.containsKey(i)) {
                    selectedItems.remove(i);
                } else {
                    selectedItems.put(i, item);
                }
            }
        }

        notifyDataAfterSelection();
    }

    // Replaces the whole selection: both stores are cleared, then each entry goes through
    // selectItem. Because selectItem toggles, an item listed twice ends up unselected.
    @SuppressWarnings("unused") // setSelectedItems code
    private void setSelectedItems(final Object object) {

        itemsToSelect.clear();
        selectedItems.clear();

        if (object == null || !(object instanceof JSONArray)) {
            return;
        }

        final JSONArray selectedItemArray = (JSONArray) object;

        if (selectedItemArray.length() == 0) {
            return;
        }

        for (int i = 0; i < selectedItemArray.length(); i++) {

            if (selectedItemArray.opt(i) == null || selectedItemArray.optJSONObject(i).optString(comparison_key) == null) {
                continue;
            }

            Object obj = selectedItemArray.opt(i);
            selectItem(obj);
        }
    }

    // Accepts a model object with "data", a bare array, or anything else treated as an empty list;
    // null does nothing. A row is dropped only if it is the very same object as an entry in the
    // list, so equal copies stay.
    @SuppressWarnings("unused") // setData code
    private void removeItems(final Object object) {

        // should be null or JSONObject or JSONArray

        JSONArray removedDatamodel = null;

        if (object != null) {
            if (object instanceof JSONObject && ((JSONObject) object).has("data") && ((JSONObject) object).optJSONArray("data") != null) {
                removedDatamodel = ((JSONObject) object).optJSONArray("data");
            } else if (object instanceof JSONArray) {
                removedDatamodel = (JSONArray) object;
            } else {
                removedDatamodel = new JSONArray();
            }
        }

        if (removedDatamodel == null) {
            return;
        }

        JSONArray data = null;
        if (dataModel != null) {
            data = dataModel.optJSONArray("data");
        }

        if (data == null) {
            return;
        }

        // Kept rows are collected into a new array in their original order, then pushed through
        // the usual wrapper and notify steps.
        final JSONArray newData = new JSONArray();

        for (int i = 0; i < data.length(); i++) {

            final JSONObject item = data.optJSONObject(i);
            boolean found = false;

            for (int j = 0; j < removedDatamodel.length(); j++) {
                final JSONObject jsonObject = removedDatamodel.optJSONObject(j);
                if (item == jsonObject) {
                    found = true;
                }
            }

            if (!found) {
                newData.put(item);
            }
        }

        try {
            dataModel.put("data", newData);

            new TaskBuilder().addWorkOperation(new TaskBuilder.WorkOperation() {
                @Override
                public void doWork() {
                    changeDataModel(dataModel);
                }
            }).addPostOperation(new TaskBuilder.PostOperation() {
                @Override
                public void doWork() {
                    notifyDataChanged();
                }
            }).build().run();
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    // Drains queued selections one per call, newest first; when rows exist, selectItem ends by
    // calling this method again, so the chain runs until the queue is empty and then both adapters
    // are notified.
    private void notifyDataAfterSelection() {
        if (itemsToSelect.size() > 0) {
            selectItem(itemsToSelect.remove(itemsToSelect.size() - 1));
        } else {
            if (miaRecyclerViewAdapter != null) {
                miaRecyclerViewAdapter.notifyDataSetChanged();
            }
            if (wrappedAdapter != null) {
                wrappedAdapter.notifyDataSetChanged();
            }
        }
    }

    // Wraps the current row array under ds_data; with a null model the catch leaves the object
    // empty.
    private JSONObject getDataSourceData() {

        JSONObject detailData = new JSONObject();

        try {
            detailData.put("ds_data", dataModel.optJSONArray("data"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return detailData;
    }

    // A refresh clears selections in multi-select mode, unlocks the load-more child, requests
    // first-page data (extra_info "false") from the target and the parent container, and fires
    // onAskReload.
    private PullToRefreshListener pullToRefreshListener = new PullToRefreshListener() {
        @Override
        public void onRefresh() {

            if (allow_multiple_selection == 1) {
                selectedItems = new HashMap<>();
            }

            // unlock load more
            final MessageModel unlockLoadMore = new MessageModel();
            unlockLoadMore.setTrigger_event("unlockLoadMore");
            getDispatcher().dispatchMessage(getChildLoadMoreUID(), unlockLoadMore);

            final MessageModel dataRequested = new MessageModel();
            dataRequested.setTrigger_event("dataRequested");
            dataRequested.setExtra_info(Boolean.toString(false));

            try {
                getDispatcher().dispatchMessage(onTargetUidRequested(), dataRequested);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                getMiaBaseComponentContainer().getParent().getDispatcher().dispatchMessage(onTargetUidRequested(), dataRequested);
            } catch (Exception e) {
                e.printStackTrace();
            }

            fireSignal("onAskReload", null);
        }
    };

    // 0 means no separator colour, and only a non-zero rule colour replaces it.
    private int getSeparatorColor() {
        int color = 0;
        int rulesColor = getSeparatorColorFromRules(getRules());
        if (rulesColor != 0)
            color = rulesColor;
        return color;
    }

    // Only the tableView, collectionView and listView rule keys count. A separator of "none", or
    // any such rule lacking "single", a colour or a table_view list type, returns 0 at once;
    // otherwise the last matching rule's parsed colour wins, with transparent (0) for unparsable
    // text.
    private int getSeparatorColorFromRules(JSONObject rules) {
        int result = 0;
        int color = 0;
        if (rules != null) {
            Iterator<String> keys = rules.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                Object val = rules.opt(key);

                if (!(key.equalsIgnoreCase("tableView") || key.equalsIgnoreCase("collectionView")
                        || key.equalsIgnoreCase("listView")))
                    continue;

                JSONObject rule = (JSONObject) val;

                if (rule.has("table-separator") && rule.opt("table-separator") != null && rule.optString("table-separator").equalsIgnoreCase("none")) {
                    return result;
                }

                if (!rule.has("table-separator") || rule.opt("table-separator") == null || !rule.optString("table-separator").equalsIgnoreCase("single") || !listType.equalsIgnoreCase("table_view") || !rule.has("color") || rule.opt("color") == null) {
                    return result;
                }

                color = ColorParser.parseColor(rule.optString("color"), Color.TRANSPARENT);
            }
            return color;
        } else {
            result = color;
        }
        return result;
    }

    // Looked up once by child name and cached; a failed lookup leaves null, so the next call tries
    // again.
    private String getChildHeaderUID() {
        if (headerUid == null) {
            try {
                headerUid = ComponentUtils.getChildComponentByName(getComponent(), "list_header").optString("uid");
            } catch (Exception e) {
                headerUid = null;
            }
        }
        return headerUid;
    }

    // Same lazy lookup for the child named list_pull_refresh.
    private String getChildPullToRefreshUID() {
        if (pullToRefreshUid == null) {
            try {
                pullToRefreshUid = ComponentUtils.getChildComponentByName(getComponent(), "list_pull_refresh").optString("uid");
            } catch (Exception e) {
                pullToRefreshUid = null;
            }
        }
        return pullToRefreshUid;
    }

    // Same lazy lookup for the child named list_continuous_load.
    private String getChildLoadMoreUID() {
        if (loadMoreUid == null) {
            try {
                loadMoreUid = ComponentUtils.getChildComponentByName(getComponent(), "list_continuous_load").optString("uid");
            } catch (Exception e) {
                loadMoreUid = null;
            }
        }
        return loadMoreUid;
    }

    // Runs once removal animations end: the row is captured first so the signal can report it,
    // then it is removed from the array and the new model is set on the layout manager and
    // adapter. Only that row's removal is then notified, and the edit signals fire.
    private void finishRemoveItem(final int position) {
        final JSONObject item = (dataModel.optJSONArray("data") != null && dataModel.optJSONArray("data").optJSONObject(position) != null) ? dataModel.optJSONArray("data").optJSONObject(position) : null;

        new TaskBuilder().addWorkOperation(new TaskBuilder.WorkOperation() {
            @Override
            public void doWork() {
                try {
                    dataModel.put("data", JSONUtils.removeFromJSONArray(dataModel.optJSONArray("data"), position));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                miaRecyclerViewLayoutManager.setDataModel(dataModel);
                miaRecyclerViewAdapter.setDataModel(dataModel);
            }
        }).addPostOperation(new TaskBuilder.PostOperation() {
            @Override
            public void doWork() {
                miaRecyclerViewAdapter.notifyItemRemoved(position);
                fireSignal("onEditCellAtIndex", position);
                fireSignal("onEditedItemData", item);
            }
        }).build().run();
    }

    // Mutable record of the last swipe action: its type, row index and, for pins, the side; one
    // instance is reused for every event.
    private static class ItemAnimatorListenerEvent {
        Type type;
        int position;
        boolean left;

        private ItemAnimatorListenerEvent(Type type, int position, boolean left) {
            this.position = position;
            this.type = type;
            this.left = left;
        }

        public Type getType() {
            return type;
        }

        public int getPosition() {
            return position;
        }

        public boolean isLeft() {
            return left;
        }

        public void setType(Type type) {
            this.type = type;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public void setLeft(boolean left) {
            this.left = left;
        }

        /**
         * NONE is the starting state, and only REMOVED leads to a data change.
         */
        enum Type {
            NONE, PINNED, UNPINNED, REMOVED
        }
    }
}
