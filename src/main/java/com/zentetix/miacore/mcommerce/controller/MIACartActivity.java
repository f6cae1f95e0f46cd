/*
 * Shows the shopping cart of the channel with id "testChannel" as a swipeable list, with a product
 * count, a grand total and a checkout button. onRefresh asks MIAShopCartManager for the cart, and
 * updateDataFromCart turns its items into a JSONArray that changeData hands to both the adapter
 * and the layout manager. Swiping a row pins it open so its delete and unpin controls show. The
 * adapter reports swipes and clicks back through MIACartRecyclerEventListener, and the activity
 * waits for the item animator to finish before it edits the rows and calls the cart service. View
 * changes are posted to one main-looper Handler, and a single shared ItemAnimatorListenerEvent
 * carries the pending pin, unpin or removal to the animator's finished listener.
 */
package com.zentetix.miacore.mcommerce.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionDefault;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionMoveToSwipedDirection;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.recycler.MIARecyclerView;
import com.zentetix.miacore.core.CustomSwipeRefreshLayout;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.ZenteTixActivity;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.core.SessionProvider;
import com.zentetix.miacore.mcommerce.MIAShopCart;
import com.zentetix.miacore.mcommerce.MIAShopCartChannel;
import com.zentetix.miacore.mcommerce.MIAShopCartManager;
import com.zentetix.miacore.mcommerce.MIAShopItem;
import com.zentetix.miacore.mcommerce.interfaces.ShopAPICallEndBlock;
import com.zentetix.miacore.mcommerce.interfaces.ShopCartBlock;
import com.zentetix.miacore.mcommerce.interfaces.ShopDataBlock;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.TaskBuilder;
import com.zentetix.miacore.utils.Utils;
import com.yqritc.recyclerviewflexibledivider.FlexibleDividerDecoration;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android Cart Activity
 *
 */
public class MIACartActivity extends ZenteTixActivity implements SwipeRefreshLayout.OnRefreshListener, MIACartRecyclerEventListener {

    private View root;

    /**
     * Runs every view update on the main looper, so service callbacks can arrive on any thread. It
     * must exist before onRefresh runs, because updateVisibilityState and changeData post to it.
     */
    private Handler handler = null;

    /**
     * Holds one JSONObject per cart row, and adapter positions index straight into it. changeData
     * replaces it and passes the same array to the adapter and the layout manager, so all three
     * share one instance.
     */
    private JSONArray data;

    private CustomSwipeRefreshLayout pullToRefresh;

    private MIARecyclerView recyclerView;
    private MIACartControllerAdapter adapter;
    private MIARecyclerViewLayoutManager layoutManager;

    private RecyclerViewSwipeManager mRecyclerViewSwipeManager;
    private RecyclerViewTouchActionGuardManager mRecyclerViewTouchActionGuardManager;

    private RecyclerView.Adapter mWrappedAdapter;

    private SwipeDismissItemAnimator swipeDismissItemAnimator;

    /**
     * Holds one pending animation event that every pin, unpin and removal overwrites. The finished
     * listener reads whatever it holds when it fires, so a second event posted before the first
     * fires replaces the first.
     */
    private ItemAnimatorListenerEvent itemAnimatorListenerEvent;

    /**
     * Receives the callback from swipeDismissItemAnimator.isRunning and routes it by the event
     * type to finishPinItem, finishUnpinItem or finishRemoveItem. NONE does nothing.
     */
    private RecyclerView.ItemAnimator.ItemAnimatorFinishedListener itemAnimatorFinishedListener;

    private TextView no_data_icon;
    private TextView no_data_description;
    private TextView no_data_button;
    private RelativeLayout no_data_container;

    private TextView products_count_key;
    private TextView products_count_val;
    private TextView grand_total_key;
    private TextView grand_total_val;
    private TextView checkout_button;
    private LinearLayout checkout_container;

    /**
     * Holds the cart from the last update. onBindViewHolder reads its currency, so it has to be
     * set before any row is bound.
     */
    private MIAShopCart miaShopCart;

    /**
     * The image width in pixels that goes into every image URL. It is 76 dp times the screen
     * density, for example 152 at density 2.0.
     */
    private int defaultImageWidth = 0;

    /**
     * Gives access to the swipe constants
     */
    interface Swipey extends SwipeableItemConstants {
    }

    /**
     * Enumerates all the visibility views states
     */
    enum VisibilityState {
        /**
         * NONE hides every view while a load runs, NO_DATA shows only the empty-cart panel, and
         * LIST shows the list together with the checkout bar.
         */
        NONE,
        LIST,
        NO_DATA
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The whole screen is built in onCreateContentView, which also starts the first cart load.
        onCreateContentView();
    }

    @Override
    public void onCreateContentView() {
        // setContentView returns the inflated root, and every later view lookup searches inside
        // it.
        root = setContentView(R.layout.mia_cart_controller, R.id.cart_container);

        pullToRefresh = (CustomSwipeRefreshLayout) root.findViewById(R.id.pull_to_refresh);

        recyclerView = (MIARecyclerView) root.findViewById(R.id.recycler);

        no_data_container = (RelativeLayout) root.findViewById(R.id.no_data_container);
        no_data_icon = (TextView) root.findViewById(R.id.no_data_icon);
        no_data_description = (TextView) root.findViewById(R.id.no_data_description);
        no_data_button = (TextView) root.findViewById(R.id.no_data_button);

        checkout_container = (LinearLayout) root.findViewById(R.id.checkout_container);
        products_count_key = (TextView) root.findViewById(R.id.products_count_key);
        products_count_val = (TextView) root.findViewById(R.id.products_count_val);
        grand_total_key = (TextView) root.findViewById(R.id.grand_total_key);
        grand_total_val = (TextView) root.findViewById(R.id.grand_total_val);
        checkout_button = (TextView) root.findViewById(R.id.checkout_button);

        // The empty-state icon label uses the FontAwesome face, so its text is drawn as a glyph.
        no_data_icon.setTypeface(FontManager.getInstance(getContext()).getFont("FontAwesome"));

        // The integer argument is 2 dp converted to pixels, for example 4 at density 2.0. The
        // no_data_button below is built the same way with a different colour set.
        checkout_button.setBackgroundDrawable(Utils.getCustomDrawable(getContext(), 0xfffda400, 0xffec9300, 0x00000000, 1.0f, (int) (2 * getResources().getDisplayMetrics().density), 0.0f));
        no_data_button.setBackgroundDrawable(Utils.getCustomDrawable(getContext(), 0xff51da56, 0xff51da56, 0xff51da56, 1.0f, (int) (2 * getResources().getDisplayMetrics().density), 0.0f));

        pullToRefresh.setEnabled(true);
        pullToRefresh.setColorSchemeColors(getContext().getResources().getColor(R.color.zentetix_color_primary), getContext().getResources().getColor(R.color.zentetix_color_accent));
        pullToRefresh.setOnRefreshListener(this);

        // The rows can change height and the list scrolls vertically. With clipToPadding off, rows
        // still draw inside the recycler's padding.
        recyclerView.setHasFixedSize(false);
        recyclerView.setLongClickable(false);
        recyclerView.setHorizontal(false);
        recyclerView.setClipToPadding(false);

        // data is still null at this point. getItemCount turns that into zero rows until
        // changeData supplies an array.
        adapter = new MIACartControllerAdapter(getContext(), data);
        adapter.setMiaCartRecyclerEventListener(this);

        // Uses a span count of 1, so the grid lays out as a single column.
        layoutManager = new MIARecyclerViewLayoutManager(getContext(), data, 1, GridLayoutManager.VERTICAL, false);

        mRecyclerViewTouchActionGuardManager = new RecyclerViewTouchActionGuardManager();
        // While animations run, vertical scrolling is intercepted, so the list can't move under a
        // row that is sliding.
        mRecyclerViewTouchActionGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        mRecyclerViewTouchActionGuardManager.setEnabled(true);

        mRecyclerViewSwipeManager = new RecyclerViewSwipeManager();
        // The swipe manager wraps the adapter, and the recycler receives that wrapper rather than
        // the raw adapter.
        mWrappedAdapter = mRecyclerViewSwipeManager.createWrappedAdapter(adapter);

        swipeDismissItemAnimator = new SwipeDismissItemAnimator();

        // Change animations are turned off, so notifyDataSetChanged redraws rows in place instead
        // of cross-fading them.
        swipeDismissItemAnimator.setSupportsChangeAnimations(false);

        // Starts as NONE at position -1, so a finished-animation callback that fires before any
        // swipe does nothing.
        itemAnimatorListenerEvent = new ItemAnimatorListenerEvent(ItemAnimatorListenerEvent.Type.NONE, -1, false);

        itemAnimatorFinishedListener = new RecyclerView.ItemAnimator.ItemAnimatorFinishedListener() {

            @Override
            public void onAnimationsFinished() {
                // The type, position and side are read when the animator finishes, not when the
                // event was recorded.
                if (itemAnimatorListenerEvent.getType() == ItemAnimatorListenerEvent.Type.PINNED) {
                    finishPinItem(itemAnimatorListenerEvent.getPosition(), itemAnimatorListenerEvent.isLeft());
                } else if (itemAnimatorListenerEvent.getType() == ItemAnimatorListenerEvent.Type.UNPINNED) {
                    finishUnpinItem(itemAnimatorListenerEvent.getPosition());
                } else if (itemAnimatorListenerEvent.getType() == ItemAnimatorListenerEvent.Type.REMOVED) {
                    finishRemoveItem(itemAnimatorListenerEvent.getPosition());
                }
            }
        };

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(swipeDismissItemAnimator);
        // The wrapped adapter must go to the recycler, because the swipe manager hooks swipe
        // handling through it.
        recyclerView.setAdapter(mWrappedAdapter);

        recyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(recyclerView.getContext())
                .color(0xffaaaaaa)
                .sizeProvider(new FlexibleDividerDecoration.SizeProvider() {
                    @Override
                    public int dividerSize(int position, RecyclerView parent) {
                        // Every row gets a divider one pixel thick, whatever its position.
                        return 1;
                    }
                }).build());

        // The touch guard is attached before the swipe manager, on the same recycler.
        mRecyclerViewTouchActionGuardManager.attachRecyclerView(recyclerView);
        mRecyclerViewSwipeManager.attachRecyclerView(recyclerView);

        checkout_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkout();
            }
        });

        no_data_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty-state button just goes back, leaving the cart screen.
                onBackPressed();
            }
        });

        // Created here, before onRefresh on the next lines, because that call posts to it at once.
        handler = new Handler(Looper.getMainLooper());

        // Converts 76 dp to pixels. The cast truncates, so 76 × 1.5 = 114 and 76 × 2.625 = 199.5
        // becomes 199.
        defaultImageWidth = (int) (76 * getResources().getDisplayMetrics().density);

        // Starts the first load straight away; the pull-to-refresh gesture calls the same method
        // later.
        onRefresh();
    }

    @Override
    public void onRefresh() {

        // Hides the list, the checkout bar and the empty panel until the load below picks LIST or
        // NO_DATA.
        updateVisibilityState(VisibilityState.NONE);

        String userid = getResources().getString(R.string.user_id);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userid", userid);
            jsonObject.put("method", "POST");
        } catch (JSONException je) {
            je.printStackTrace();
        }

        // If no channel with id "testChannel" exists, there is no cart to fetch. An empty array is
        // shown, which leads to NO_DATA, and both loading indicators are stopped.
        if (MIAShopCartManager.getService().getChannelWithId("testChannel") == null) {
            data = new JSONArray();

            changeData(data);

            hideProgressDialog();
            pullToRefresh.setRefreshing(false);

        } else {
            // A channel exists, so the cart is fetched and the indicators stop in
            // updateDataFromCart.
            updateCart();
        }
    }

    /**
     * Updates the cart information
     */
    private void updateCart() {
        // Fetches the current cart of the channel and passes it on whatever the outcome. The error
        // and success flags are ignored, so a null cart simply shows as empty.
        MIAShopCartManager.getService().updateCartForChannel(MIAShopCartManager.getService().getChannelWithId("testChannel"), new ShopCartBlock() {
            @Override
            public void onCallback(MIAShopCart miaShopCart, Object error, boolean success) {
                updateDataFromCart(miaShopCart);
            }
        });
    }

    /**
     * Formats the grand total with at least two decimal places. For example, 12.0 becomes "12.00",
     * 12.5 becomes "12.50", and 3.456 stays "3.456". A null cart leaves the labels unchanged.
     */
    private void updateTotalStrings(MIAShopCart miaShopCart) {
        if (miaShopCart != null) {
            products_count_val.setText("" + miaShopCart.getCount());

            String grandTotalString = "" + miaShopCart.getTotal();

            // A whole-number total prints as "x.0". It is rebuilt from the integer part with
            // ".00", so 7.0 becomes "7.00".
            if (grandTotalString.endsWith(".0")) {
                grandTotalString = (int) miaShopCart.getTotal() + ".00";
            }

            // The first token is the integer part and is skipped. If the part after the dot has
            // one digit, a zero is appended, so "4.5" becomes "4.50".
            if (grandTotalString.contains(".")) {
                StringTokenizer st = new StringTokenizer(grandTotalString, ".");

                st.nextToken();

                String decimal = st.nextToken();

                if (decimal != null && decimal.length() == 1) {
                    grandTotalString += "0";
                }
            }

            // The currency code comes first, then a space, then the amount, for example "EUR
            // 12.50" if getCurrency returns "EUR".
            grand_total_val.setText(miaShopCart.getCurrency() + " " + grandTotalString);
        }
    }

    /**
     * Update the info taking the cart as data source
     *
     * @param miaShopCart
     */
    private void updateDataFromCart(final MIAShopCart miaShopCart) {
        // A non-null cart rebuilds the rows from its items. A null cart, as sent after checkout,
        // shows the list as empty.
        if (miaShopCart != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The cart is stored before changeData so that onBindViewHolder can read its
                    // currency for the new rows.
                    MIACartActivity.this.miaShopCart = miaShopCart;

                    products_count_val.setText("" + miaShopCart.getCount());

                    updateTotalStrings(miaShopCart);

                    data = new JSONArray();

                    // Null items are skipped, and an item with a null JSON adds nothing to data
                    // through put. An empty or null item list leaves data empty, which shows
                    // NO_DATA.
                    if (miaShopCart.getItems() != null && miaShopCart.getItems().size() > 0) {
                        for (MIAShopItem item : miaShopCart.getItems()) {
                            if (item != null) {
                                if (item.getItem() != null && item.getItem().has("image")) {
                                    try {
                                        // Replaces the image name with a full URL made of
                                        // base_cdn, the user id, "/", the width, "x0/" and the
                                        // original value. With width 152 and image "p.jpg" the URL
                                        // ends in "/152x0/p.jpg". The item's own JSON is changed
                                        // in place.
                                        item.getItem().put("image", IPConstants.getKeySafely("base_cdn") + IPConstants.getKeySafely("userid") + "/" + defaultImageWidth + "x0/" + item.getItem().optString("image"));
                                    } catch (JSONException je) {
                                        je.printStackTrace();
                                    }
                                }

                                data.put(item.getItem());
                            }
                        }
                    }

                    // Publishes the new rows and then stops both the progress dialog and the
                    // pull-to-refresh spinner.
                    changeData(data);

                    hideProgressDialog();
                    pullToRefresh.setRefreshing(false);
                }
            });

        } else {
            // Clears the rows on the main looper and stops both indicators, which leaves the
            // NO_DATA view.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    data = new JSONArray();

                    changeData(data);

                    hideProgressDialog();

                    pullToRefresh.setRefreshing(false);
                }
            });
        }
    }

    @Override
    public void onActionItem(int position) {

    }

    @Override
    public void onItemViewClicked(View v) {

    }

    @Override
    public void onItemViewLongClicked(View v) {

    }

    @Override
    public void onItemRemoved(int position) {
        // A position of -1 comes from getChildAdapterPosition when the row view is no longer in
        // the adapter, so such clicks are dropped.
        if (recyclerView != null && position != -1) {
            itemAnimatorListenerEvent.setType(ItemAnimatorListenerEvent.Type.REMOVED);
            itemAnimatorListenerEvent.setPosition(position);
            itemAnimatorListenerEvent.setLeft(false);

            // ItemAnimator.isRunning with a listener calls it at once if nothing is animating, or
            // else when the running animations end. finishRemoveItem therefore runs after any
            // pending slide has settled.
            swipeDismissItemAnimator.isRunning(itemAnimatorFinishedListener);
        }
    }

    @Override
    public void onItemPinned(int position, boolean toLeft) {
        if (recyclerView != null && position != -1) {
            // Records which row was pinned and to which side, and then waits for the animator as
            // in onItemRemoved.
            itemAnimatorListenerEvent.setType(ItemAnimatorListenerEvent.Type.PINNED);
            itemAnimatorListenerEvent.setPosition(position);
            itemAnimatorListenerEvent.setLeft(toLeft);

            swipeDismissItemAnimator.isRunning(itemAnimatorFinishedListener);
        }
    }

    @Override
    public void onItemUnpinned(int position) {
        if (recyclerView != null && position != -1) {
            itemAnimatorListenerEvent.setType(ItemAnimatorListenerEvent.Type.UNPINNED);
            itemAnimatorListenerEvent.setPosition(position);
            itemAnimatorListenerEvent.setLeft(false);

            // The side is reset because unpinning uses only the position.
            swipeDismissItemAnimator.isRunning(itemAnimatorFinishedListener);
        }
    }

    /**
     * Raises the quantity by one in the local row. It then asks the service to store the new
     * quantity and refetches the cart when a cart comes back, so the visible count changes only
     * after that refetch rebuilds data.
     */
    @Override
    public void onItemIncrement(int position) {
        if (recyclerView != null && position != -1) {
            JSONObject item = data.optJSONObject(position);

            String qtyStr = item.optString("qty");

            // optString gives "" for a missing key, and that is treated as a quantity of 1.
            if (qtyStr == null || qtyStr.length() == 0) {
                qtyStr = "1";
            }

            // Parses as a float and truncates, so "2.0" and "2" both give 2, and 3 is stored as
            // the string "3". A value that isn't numeric throws NumberFormatException here.
            int qty = (int) Float.parseFloat(qtyStr);
            qty++;

            try {
                item.put("qty", "" + qty);
            } catch (JSONException je) {
                je.printStackTrace();
            }

            try {
                // Writes the same object back at its index. Since the object was already changed
                // in place, the array only changes if the slot held something else.
                data.put(position, item);
            } catch (JSONException je) {
                je.printStackTrace();
            }

            // The service call uses the row's uniqueid and the new quantity. Only a non-null cart
            // in the callback triggers the refetch, which is posted to the main looper.
            MIAShopCartManager.getService().updateItemWithId(item.optString("uniqueid"), qty, MIAShopCartManager.getService().getChannelWithId("testChannel"), new ShopDataBlock() {
                @Override
                public void onCallback(Object error, boolean success, MIAShopItem miaShopItem, MIAShopCart miaShopCart) {
                    if (miaShopCart != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateCart();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Mirrors onItemIncrement with a step of -1 and a floor of one.
     */
    @Override
    public void onItemDecrement(int position) {
        if (recyclerView != null && position != -1) {
            JSONObject item = data.optJSONObject(position);

            String qtyStr = item.optString("qty");

            if (qtyStr == null || qtyStr.length() == 0) {
                qtyStr = "1";
            }

            int qty = (int) Float.parseFloat(qtyStr);
            qty--;

            // The quantity never drops below 1 here, so "1" stays 1 and a row is never removed by
            // decrementing. Removal goes through the delete control.
            if (qty < 1) {
                qty = 1;
            }

            try {
                item.put("qty", "" + qty);
            } catch (JSONException je) {
                je.printStackTrace();
            }

            try {
                data.put(position, item);
            } catch (JSONException je) {
                je.printStackTrace();
            }

            // The quantity sent is the clamped value, even when it didn't change, for example 1
            // stays 1.
            MIAShopCartManager.getService().updateItemWithId(item.optString("uniqueid"), qty, MIAShopCartManager.getService().getChannelWithId("testChannel"), new ShopDataBlock() {
                @Override
                public void onCallback(Object error, boolean success, MIAShopItem miaShopItem, MIAShopCart miaShopCart) {
                    if (miaShopCart != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateCart();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * When an item is removed from the list
     *
     * @param position Position of removed item
     */
    private void finishRemoveItem(final int position) {
        // The row is captured before the work step removes it. After the removal,
        // optJSONObject(position) would return the next row or null.
        final JSONObject item = data != null && data.optJSONObject(position) != null ? data.optJSONObject(position) : null;
        new TaskBuilder().addWorkOperation(new TaskBuilder.WorkOperation() {

            @Override
            public void doWork() {
                try {
                    String uniqueId = data.optJSONObject(position).optString("uniqueid");

                    // Rebuilds data without the entry at position. Any exception is printed and
                    // data is left as it was.
                    data = JSONUtils.removeFromJSONArray(data, position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).addPostOperation(new TaskBuilder.PostOperation() {
            @Override
            public void doWork() {
                // Shows the shortened list first. The service removal and refetch follow.
                changeData(data);

                // Removes the item by the captured row's uniqueid and refetches the cart only if
                // the call succeeded and returned a cart.
                MIAShopCartManager.getService().removeItemWithId(item.optString("uniqueid"), MIAShopCartManager.getService().getChannelWithId("testChannel"), new ShopDataBlock() {
                    @Override
                    public void onCallback(Object error, boolean success, MIAShopItem miaShopItem, MIAShopCart miaShopCart) {
                        if (success && miaShopCart != null) {
                            updateCart();
                        }
                    }
                });
            }
        }).build().run();

    }

    /**
     * When a item is pinned to the left or to the right
     *
     * @param position Position of pinned item
     * @param toLeft   Set is true if item is pinned to the left
     */
    private void finishPinItem(final int position, final boolean toLeft) {
        // Marks the row as pinned and records the side, then republishes data so onBindViewHolder
        // redraws it slid open.
        new TaskBuilder().addWorkOperation(new TaskBuilder.WorkOperation() {

            @Override
            public void doWork() {
                try {
                    // "pinned" = "yes" and "pinnedTo" = "left" or "right" are the markers that
                    // isItemPinned and isItemPinnedToLeft test for.
                    data.optJSONObject(position).put("pinned", "yes");
                    data.optJSONObject(position).put("pinnedTo", toLeft ? "left" : "right");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).addPostOperation(new TaskBuilder.PostOperation() {
            @Override
            public void doWork() {
                changeData(data);
            }
        }).build().run();
    }

    /**
     * When a item is unpinned from the left or from the right
     *
     * @param position Position of unpinned item
     */
    private void finishUnpinItem(final int position) {
        // Removes both pin markers so the row binds as a normal, swipeable row again. If there is
        // no row at that position, the exception is printed and data only gets republished.
        new TaskBuilder().addWorkOperation(new TaskBuilder.WorkOperation() {

            @Override
            public void doWork() {
                try {
                    data.optJSONObject(position).remove("pinned");
                    data.optJSONObject(position).remove("pinnedTo");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).addPostOperation(new TaskBuilder.PostOperation() {
            @Override
            public void doWork() {
                changeData(data);
            }
        }).build().run();
    }

    /**
     * When a item is incremented
     *
     * @param position Position of incremented item
     */
    private void finishIncrementItem(int position) {

    }

    /**
     * When a item is decremented
     *
     * @param position Position of decremented item
     */
    private void finishDecrementItem(int position) {

    }

    /**
     * Performs the checkout for the current cart
     */
    private void checkout() {
        // A checkout needs a login token. Without one, the login screen opens and the cart is not
        // touched.
        if (SessionProvider.haveLoginToken(this)) {
            MIAShopCartChannel channel = MIAShopCartManager.getService().getChannelWithId("testChannel");

            // The session token is set on the cart id of the channel before the checkout call, so
            // the call carries the logged-in user.
            channel.getCart().getCartId().setUserToken(SessionProvider.getSessionToken(this));

            MIAShopCartManager.getService().checkoutCartOfChannel(channel, new ShopAPICallEndBlock() {
                @Override
                public void onCallback(Object error, final JSONObject data, boolean success) {
                    // On a redirect, the web view opens at that URL. The stored cart session id is
                    // cleared, then the channel is emptied and removed, and the list is shown as
                    // empty. An answer without a redirect (unpaid) leaves the cart as it is.
                    if (data != null && Utils.isNotEmpty(data.optString("redirect"))) {
                        String redirectUrl = data.optString("redirect");

                        // The target class is looked up through the Controller factory by the key
                        // "makeitappwebviewactivity". The redirect URL goes in the "url" extra and
                        // true goes in "isChild".
                        Intent intent = new Intent(MIACartActivity.this, Factory.of(Controller.class).getControllerClass("makeitappwebviewactivity"));

                        Utils.copyBundleValue("url", redirectUrl, intent);
                        Utils.copyBundleValue("isChild", true, intent);

                        NavigationFactory.getInstance().startActivityAfterPermissionRequests(MIACartActivity.this, intent);

                        new ObjectStore(MIACartActivity.this).remove("cart_session_id");

                        MIAShopCartChannel channel = MIAShopCartManager.getService().getChannelWithId("testChannel");

                        MIAShopCartManager.getService().emptyCartForChannel(channel, new ShopDataBlock() {
                            @Override
                            public void onCallback(Object error, boolean success, MIAShopItem miaShopItem, MIAShopCart miaShopCart) {
                                MIAShopCartManager.getService().removeChannelWithId("testChannel");

                                updateDataFromCart(null);
                            }
                        });
                    }
                }
            });
        } else {
            // uiservice comes from ZenteTixActivity. The argument false is passed as it is.
            uiservice.launchLoginActivity(false);
        }
    }

    /**
     * A mutable record of the last swipe result: what happened, which row and which side. One
     * instance is reused for every event.
     */
    private static class ItemAnimatorListenerEvent {
        enum Type {
            NONE, PINNED, UNPINNED, REMOVED
        }

        Type type;

        int position;

        boolean left;

        /**
         * Creates a new event for a animation
         *
         * @param type     Type of animation
         * @param position Position of item animated
         * @param left     Whether the item goes to the left
         */
        public ItemAnimatorListenerEvent(Type type, int position, boolean left) {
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
    }

    /**
     * Check if the item is pinned or not
     *
     * @param item
     * @return
     */
    public static boolean isItemPinned(JSONObject item) {
        // optString returns "" for a missing key, so a row without "pinned" counts as unpinned.
        // The check ignores case, so "YES" also counts.
        return item != null && item.optString("pinned") != null && item.optString("pinned").equalsIgnoreCase("yes");
    }

    /**
     * Check if the item pinned is to the left
     *
     * @param item
     * @return
     */
    public static boolean isItemPinnedToLeft(JSONObject item) {
        // Only "left" in any case counts. A row with no "pinnedTo" or with "right" gives false.
        return item != null && item.optString("pinnedTo") != null && item.optString("pinnedTo").equalsIgnoreCase("left");
    }

    /**
     * Changes the data source
     *
     * @param data
     */
    private void changeData(JSONArray data) {
        // Points the activity, the layout manager and the adapter at the same array and posts a
        // full redraw. An empty or null array then selects NO_DATA.
        try {
            this.data = data;

            layoutManager.setData(this.data);
            adapter.setData(this.data);

            // The redraw is posted rather than run here, so callers on any thread can use
            // changeData.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MIACartActivity.this.adapter.notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This post comes after the redraw post on the same handler, so the visibility switch runs
        // after notifyDataSetChanged.
        updateVisibilityState(this.data != null && this.data.length() > 0 ? VisibilityState.LIST : VisibilityState.NO_DATA);
    }

    /**
     * Changes the visibility state of the elements views
     *
     * @param visibilityState
     */
    private void updateVisibilityState(final VisibilityState visibilityState) {
        // All branches only change visibility. Posting keeps the call usable from the worker
        // callbacks.
        handler.post(new Runnable() {
            @Override
            public void run() {
                switch (visibilityState) {
                    case NONE: {
                        pullToRefresh.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);

                        checkout_container.setVisibility(View.GONE);

                        no_data_container.setVisibility(View.GONE);
                    }
                    break;

                    // The pull-to-refresh view is hidden too, so an empty cart can't be pulled to
                    // reload. The empty panel's button leads back instead.
                    case NO_DATA: {
                        pullToRefresh.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);

                        checkout_container.setVisibility(View.GONE);

                        no_data_container.setVisibility(View.VISIBLE);
                    }
                    break;

                    case LIST: {
                        pullToRefresh.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.VISIBLE);

                        checkout_container.setVisibility(View.VISIBLE);

                        no_data_container.setVisibility(View.GONE);
                    }
                    break;

                    default:
                        break;
                }
            }
        });
    }

    /**
     * Controller for recycler view
     */
    class MIACartControllerAdapter extends RecyclerView.Adapter<MIACartControllerAdapter.MIAViewHolder> implements SwipeableItemAdapter<MIACartControllerAdapter.MIAViewHolder> {

        private Context context;

        private MIACartRecyclerEventListener miaRecyclerEventListener;

        private PinResultAction pinResultAction;

        private UnpinResultAction unpinResultAction;

        private JSONArray data;

        private Drawable incDecDrawable = null;

        /**
         * Creates a new adapter for the recycler view
         *
         * @param data
         */
        public MIACartControllerAdapter(Context context, JSONArray data) {
            // Stable ids come from getItemId, which derives them from each row's uniqueid.
            setHasStableIds(true);

            this.context = context;
            this.data = data;

            // One pin action and one unpin action are created here and reused for every swipe.
            // onSwipeItem sets their holder and position before returning them.
            pinResultAction = new PinResultAction(this, null, -1);

            unpinResultAction = new UnpinResultAction(this, null, -1);

            // One outlined drawable is shared by the increment and decrement labels of every row.
            incDecDrawable = Utils.getCustomDrawable(getContext(), 0x00000000, 0x00000000, 0xffaaaaaa, 1.0f, 0.0f, 0.0f);
        }

        @Override
        public int getItemCount() {
            int size = 0;

            try {
                // A null data array throws here, and the catch turns that into zero rows.
                size = data.length();
            } catch (Exception e) {

            }

            return size;
        }

        @Override
        public long getItemId(int position) {
            // Derives a numeric id from uniqueid. For "ab:cd", the colons are removed to give
            // "abcd", which parses in base 16 as 43981. A row without a uniqueid, or whose id
            // isn't hexadecimal, gives -1.
            long ret = -1;

            try {
                JSONObject item = data.optJSONObject(position);

                String uniqueId = null;

                if (item.has("uniqueid")) {
                    uniqueId = item.get("uniqueid").toString();
                }

                try {
                    if (uniqueId.contains(":")) {
                        uniqueId = uniqueId.replace(":", "");
                    }

                    // An id longer than 18 characters keeps only its last 12. Twelve hex digits
                    // fit in a long, so the parse does not overflow.
                    if (uniqueId.length() > 18) {
                        uniqueId = uniqueId.substring(uniqueId.length() - 12);
                    }

                    ret = Long.parseLong(uniqueId, 16);
                } catch (Exception e) {
                    e.printStackTrace();

                    ret = -1;
                }
            } catch (Exception e) {

            }

            return ret;
        }

        @Override
        public int getItemViewType(int position) {
            // There is only one row kind, and the layout id itself is the view type that
            // onCreateViewHolder inflates.
            return R.layout.mia_cart_controller_item;
        }

        @Override
        public MIAViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = null;

            try {
                view = LayoutInflater.from(context).inflate(viewType, viewGroup, false);
            } catch (Exception e) {
                view = new View(context);
            }

            final MIAViewHolder miaViewHolder = new MIAViewHolder(view);

            ((TextView) miaViewHolder.delete.findViewById(R.id.delete_lbl)).setTypeface(FontManager.getInstance(getContext()).getFont("FontAwesome"));
            // The increment and decrement labels use the FontAwesome face, as the delete label
            // does on the line above.
            miaViewHolder.increment.setTypeface(FontManager.getInstance(getContext()).getFont("FontAwesome"));
            miaViewHolder.decrement.setTypeface(FontManager.getInstance(getContext()).getFont("FontAwesome"));

            // The same drawable instance is set on both labels of every holder.
            miaViewHolder.increment.setBackgroundDrawable(incDecDrawable);
            miaViewHolder.decrement.setBackgroundDrawable(incDecDrawable);

            return miaViewHolder;
        }

        @Override
        public void onBindViewHolder(MIAViewHolder holder, int position) {
            JSONObject item = data.optJSONObject(position);

            // A pinned row enables its delete and unpin controls and disables increment and
            // decrement. An unpinned row gets the reverse. Setting all four on every bind matters
            // because recycled holders keep their listeners.
            if (isItemPinned(item)) {
                setRemovable(holder, true);
                setIncrementable(holder, false);
                setDecrementable(holder, false);

                // -1.01 slides the row just over one full width to the left, and 1.01 to the
                // right. 0 puts an unpinned row back in place.
                holder.setSwipeItemHorizontalSlideAmount(isItemPinnedToLeft(item) ? -1.01f : 1.01f);
            } else {
                setRemovable(holder, false);
                setIncrementable(holder, true);
                setDecrementable(holder, true);
                holder.setSwipeItemHorizontalSlideAmount(0.0f);
            }

            holder.title.setText(item.optString("title"));
            // The label is built from the price appendix string, the price and the currency of
            // miaShopCart.
            holder.price.setText(getResources().getString(R.string.cart_item_price_appendix) + " " + item.optString("price") + " " + miaShopCart.getCurrency());
            holder.count.setText(item.optString("qty"));
            holder.size.setText(getResources().getString(R.string.cart_item_size_appendix) + " " + item.optString("size"));

            // The Glide load is posted to the main looper, not started inside the bind.
            handler.post(new ImageRunnable(holder.image, item.optString("image")));
        }

        @Override
        public void onSwipeItemStarted(MIAViewHolder holder, int position) {
            // advrecyclerview 0.11 asks for a refresh when a swipe starts
            notifyDataSetChanged();
        }

        @Override
        public void onSetSwipeBackground(MIAViewHolder holder, int position, int type) {

        }

        @Override
        public int onGetSwipeReactionType(MIAViewHolder holder, int position, int x, int y) {
            // Pinned rows refuse horizontal swipes, so they can only close through the unpin
            // control.
            JSONObject item = data.optJSONObject(position);

            // pinned items can't be swiped, the others can be swiped to both sides
            return isItemPinned(item) ? SwipeableItemConstants.REACTION_CAN_NOT_SWIPE_BOTH_H : SwipeableItemConstants.REACTION_CAN_SWIPE_BOTH_H;
        }

        @Override
        public SwipeResultAction onSwipeItem(MIAViewHolder holder, int position, int result) {
            JSONObject item = data.optJSONObject(position);

            // A left or right result returns the shared pin action, after recording the side on
            // the holder for onItemPinned. Any other result returns the shared unpin action.
            switch (result) {
                case SwipeableItemConstants.RESULT_SWIPED_LEFT:
                    holder.toLeft = true;

                    pinResultAction.setViewHolder(holder);
                    pinResultAction.setPosition(position);

                    return pinResultAction;
                case SwipeableItemConstants.RESULT_SWIPED_RIGHT:
                    holder.toLeft = false;

                    pinResultAction.setViewHolder(holder);
                    pinResultAction.setPosition(position);

                    return pinResultAction;
                // unpin
                default:
                    unpinResultAction.setViewHolder(holder);
                    unpinResultAction.setPosition(position);

                    return unpinResultAction;
            }
        }

        public MIACartRecyclerEventListener getMiaCartRecyclerEventListener() {
            return miaRecyclerEventListener;
        }

        public void setMiaCartRecyclerEventListener(MIACartRecyclerEventListener miaRecyclerEventListener) {
            this.miaRecyclerEventListener = miaRecyclerEventListener;
        }

        /**
         * The ViewHolder for the recycler view
         */
        class MIAViewHolder extends AbstractSwipeableItemViewHolder {
            /**
             * The row's root view. getSwipeableContainerView searches inside it.
             */
            public View view;

            /* Background Container Views */
            public View delete;
            public View unpin;

            /* Product Views */
            public ImageView image;
            public TextView title;
            public TextView size;
            public TextView price;
            public TextView increment;
            public TextView count;
            public TextView decrement;

            /* Helpers */
            public boolean toLeft; // helps to know to which side the item is pinned

            public MIAViewHolder(View view) {
                super(view);

                this.view = view;

                image = (ImageView) this.view.findViewById(R.id.image);
                title = (TextView) this.view.findViewById(R.id.title);
                size = (TextView) this.view.findViewById(R.id.size);
                price = (TextView) this.view.findViewById(R.id.price);
                increment = (TextView) this.view.findViewById(R.id.increment);
                count = (TextView) this.view.findViewById(R.id.count);
                decrement = (TextView) this.view.findViewById(R.id.decrement);

                delete = this.view.findViewById(R.id.delete);
                unpin = this.view.findViewById(R.id.unpin);

                toLeft = false;

                // Limits the swipe to one container width in each direction, negative for left.
                setMaxLeftSwipeAmount(-1);
                setMaxRightSwipeAmount(1);
            }

            @Override
            public View getSwipeableContainerView() {
                // Only the child with id boxView slides. The row's other children, such as delete
                // and unpin, stay where they are.
                return view.findViewById(R.id.boxView);
            }
        }

        /**
         * The on click listener for remove image
         */
        private View.OnClickListener removeViewOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (miaRecyclerEventListener != null) {
                    // The delete control sits two levels below the row view, and
                    // getChildAdapterPosition needs that row view. If the layout nesting changes,
                    // this parent chain has to change with it.
                    miaRecyclerEventListener.onItemRemoved(recyclerView.getChildAdapterPosition((View) v.getParent().getParent()));
                }
            }
        };

        /**
         * The on click listener for unpin action
         */
        private View.OnClickListener unpinViewOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (miaRecyclerEventListener != null) {
                    miaRecyclerEventListener.onItemUnpinned(recyclerView.getChildAdapterPosition((View) v.getParent().getParent()));
                }
            }
        };

        /**
         * The on click listener for increment action
         */
        private View.OnClickListener incrementViewOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (miaRecyclerEventListener != null) {
                    // The increment and decrement labels sit three levels below the row view, one
                    // level deeper than delete and unpin.
                    miaRecyclerEventListener.onItemIncrement(recyclerView.getChildAdapterPosition((View) v.getParent().getParent().getParent()));
                }
            }
        };

        /**
         * The on click listener for decrement action
         */
        private View.OnClickListener decrementViewOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (miaRecyclerEventListener != null) {
                    miaRecyclerEventListener.onItemDecrement(recyclerView.getChildAdapterPosition((View) v.getParent().getParent().getParent()));
                }
            }
        };

        /**
         * Adds or removes a remove image action to the item
         *
         * @param holder
         * @param removable
         */
        private void setRemovable(MIAViewHolder holder, boolean removable) {
            // Turns the delete and unpin controls of a holder on or off. Any Throwable from
            // setting the ripple foreground is printed, and binding goes on without it.
            if (removable) {
                try {
                    holder.delete.setForeground(getResources().getDrawable(R.drawable.default_ripple));
                    holder.unpin.setForeground(getResources().getDrawable(R.drawable.default_ripple));
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                holder.delete.setFocusable(true);
                // setOnClickListener makes a view clickable again, so setting clickable to false
                // before it still leaves the control clickable.
                holder.delete.setClickable(false);
                holder.delete.setOnClickListener(removeViewOnClickListener);

                holder.unpin.setFocusable(true);
                holder.unpin.setClickable(false);
                holder.unpin.setOnClickListener(unpinViewOnClickListener);
            } else {
                try {
                    holder.delete.setForeground(null);
                    holder.unpin.setForeground(null);
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                // Clearing the listener first and then setting clickable to false leaves the
                // control inert.
                holder.delete.setOnClickListener(null);
                holder.delete.setClickable(false);
                holder.delete.setFocusable(false);

                holder.unpin.setOnClickListener(null);
                holder.unpin.setClickable(false);
                holder.unpin.setFocusable(false);
            }
        }

        /**
         * Adds or removes a increment action to the item
         *
         * @param holder
         * @param incrementable
         */
        private void setIncrementable(MIAViewHolder holder, boolean incrementable) {
            // Follows the same rules as setRemovable, for the increment label only.
            if (incrementable) {
                try {
                    holder.increment.setForeground(getResources().getDrawable(R.drawable.default_ripple));
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                holder.increment.setFocusable(true);
                holder.increment.setClickable(false);
                holder.increment.setOnClickListener(incrementViewOnClickListener);
            } else {
                try {
                    holder.increment.setForeground(null);
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                holder.increment.setFocusable(false);
                holder.increment.setClickable(false);
                holder.increment.setOnClickListener(null);
            }
        }

        /**
         * Adds or removes a decrement action to the item
         *
         * @param holder
         * @param decrementable
         */
        private void setDecrementable(MIAViewHolder holder, boolean decrementable) {
            // Follows the same rules as setRemovable, for the decrement label only.
            if (decrementable) {
                try {
                    holder.decrement.setForeground(getResources().getDrawable(R.drawable.default_ripple));
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                holder.decrement.setFocusable(true);
                holder.decrement.setClickable(false);
                holder.decrement.setOnClickListener(decrementViewOnClickListener);
            } else {
                try {
                    holder.decrement.setForeground(null);
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                holder.decrement.setOnClickListener(null);
                holder.decrement.setClickable(false);
                holder.decrement.setFocusable(false);
            }
        }

        /**
         * Changes the data source
         *
         * @param data
         */
        public void setData(JSONArray data) {
            // Replaces the array reference only. The caller has to request the redraw, as
            // changeData does.
            this.data = data;
        }
    }

    /**
     * Loads one image URL into one ImageView with Glide when run, and is posted from
     * onBindViewHolder.
     */
    private class ImageRunnable implements Runnable {
        private ImageView image;

        private String url;

        public ImageRunnable(ImageView image, String url) {
            this.image = image;
            this.url = url;
        }

        @Override
        public void run() {
            // Glide is bound to the activity context, and centerCrop fills the view and cuts off
            // any overflow.
            Glide
                    .with(getContext())
                    .load(url)
                    .centerCrop()
                    .into(image);
        }
    }

    /**
     * Layout manager for the controller recycler view
     */
    class MIARecyclerViewLayoutManager extends GridLayoutManager {

        /**
         * Gives every valid position the full span count, so each row takes a whole grid line.
         * Negative positions get 0.
         */
        private SpanSizeLookup spanSizeLookup = new SpanSizeLookup() {

            @Override
            public int getSpanSize(int itemPosition) {
                // With span count 1, position 0 gives 1 and position -1 gives 0. The check
                // itemPosition != -1 is already covered by itemPosition >= 0.
                return itemPosition != -1 && itemPosition >= 0 ? spanCount : 0;
            }
        };

        private int spanCount;

        private JSONArray data;

        /**
         * When false, scrolling is off in both directions whatever the orientation allows.
         */
        private boolean canScroll = true;

        public MIARecyclerViewLayoutManager(Context context, JSONArray data, int spanCount, int orientation, boolean reverseLayout) {
            super(context, spanCount, orientation, reverseLayout);

            this.data = data;
            this.spanCount = spanCount;

            setSpanSizeLookup(spanSizeLookup);
        }

        @Override
        public void setSpanCount(int spanCount) {
            // Keeps the local copy in step with the grid, because the span lookup reads spanCount.
            super.setSpanCount(spanCount);

            this.spanCount = spanCount;
        }

        public void setData(JSONArray data) {
            this.data = data;
        }

        public void setCanScroll(boolean canScroll) {
            this.canScroll = canScroll;
        }

        @Override
        public boolean supportsPredictiveItemAnimations() {
            // Predictive item animations are turned off for this list.
            return false;
        }

        @Override
        public boolean canScrollHorizontally() {
            // Both conditions must hold, so a vertical grid still never scrolls horizontally.
            return super.canScrollHorizontally() && canScroll;
        }

        @Override
        public boolean canScrollVertically() {
            return super.canScrollVertically() && canScroll;
        }
    }

    /**
     * When an item is pinned to the left or to the right
     */
    static class PinResultAction extends SwipeResultActionMoveToSwipedDirection {

        /**
         * The adapter gives access to the event listener when the slide ends.
         */
        private MIACartControllerAdapter adapter;

        private MIACartControllerAdapter.MIAViewHolder viewHolder;

        private int position;

        PinResultAction(MIACartControllerAdapter adapter, MIACartControllerAdapter.MIAViewHolder viewHolder, int position) {
            this.adapter = adapter;
            this.viewHolder = viewHolder;
            this.position = position;
        }

        @Override
        protected void onSlideAnimationEnd() {
            // The library's slide-end handling runs first. Then the activity learns the position
            // and side through onItemPinned, which schedules finishPinItem.
            super.onSlideAnimationEnd();

            if (adapter.getMiaCartRecyclerEventListener() != null) {
                // toLeft is read from the holder when the slide ends, after onSwipeItem set it for
                // this swipe.
                adapter.getMiaCartRecyclerEventListener().onItemPinned(position, viewHolder.toLeft);
            }
        }

        public void setAdapter(MIACartControllerAdapter adapter) {
            this.adapter = adapter;
        }

        public void setViewHolder(MIACartControllerAdapter.MIAViewHolder viewHolder) {
            this.viewHolder = viewHolder;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }

    /**
     * When an item is unpinned
     */
    static class UnpinResultAction extends SwipeResultActionDefault {

        /**
         * Returned for every swipe result other than left or right. Its default action lets the
         * row slide back.
         */
        private MIACartControllerAdapter adapter;

        private MIACartControllerAdapter.MIAViewHolder viewHolder;

        private int position;

        UnpinResultAction(MIACartControllerAdapter adapter, MIACartControllerAdapter.MIAViewHolder viewHolder, int position) {
            this.adapter = adapter;
            this.viewHolder = viewHolder;
            this.position = position;
        }

        @Override
        protected void onSlideAnimationEnd() {
            super.onSlideAnimationEnd();

            // Reports the position to onItemUnpinned, which clears the pin markers once the
            // animator is idle.
            if (adapter.getMiaCartRecyclerEventListener() != null) {
                adapter.getMiaCartRecyclerEventListener().onItemUnpinned(position);
            }
        }

        public void setAdapter(MIACartControllerAdapter adapter) {
            this.adapter = adapter;
        }

        public void setViewHolder(MIACartControllerAdapter.MIAViewHolder viewHolder) {
            this.viewHolder = viewHolder;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }
}
