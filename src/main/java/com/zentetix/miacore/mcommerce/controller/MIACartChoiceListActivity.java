/*
 * Shows a one-column list of size or color choices passed in through the launching intent, and
 * returns the tapped choice by writing it to the ObjectStore key "cart_saved_choice_change" before
 * closing. onCreateContentView clears that key and builds the views. It then turns the intent's
 * "values" entry into a uniform JSON array of {type, value, name, uniqueid} objects and hands that
 * array to the adapter. The inner adapter and layout manager read the activity's "type" string and
 * share its data array. A row tap goes from the adapter's click listener to onItemViewClicked,
 * which finds the model by adapter position. Switching between the list and the empty-state
 * container is always posted to a main-thread handler.
 */
package com.zentetix.miacore.mcommerce.controller;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.recycler.MIARecyclerView;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.CustomSwipeRefreshLayout;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.core.ZenteTixActivity;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.utils.Utils;
import com.yqritc.recyclerviewflexibledivider.FlexibleDividerDecoration;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import org.json.JSONArray;
import org.json.JSONObject;

public class MIACartChoiceListActivity extends ZenteTixActivity implements MIACartRecyclerEventListener {
    private ImageView navBarImage;
    private TextView navBarTitle;
    private View root;

    private CustomSwipeRefreshLayout pullToRefresh;
    private MIARecyclerView recyclerView;
    private RelativeLayout no_data_container;
    private TextView no_data_icon;
    private TextView no_data_description;
    private TextView no_data_button;

    private MIACartControllerAdapter adapter;
    private MIARecyclerViewLayoutManager layoutManager;

    /**
     * Built once in onCreateContentView; onItemViewClicked indexes it by adapter position, so it
     * must stay in the same order as the adapter's copy.
     */
    private JSONArray data;
    /**
     * Either "sizes" or "colors" (compared case-insensitively); it picks both how the intent
     * values are converted and how each row is laid out and bound.
     */
    private String type;

    private Handler handler = null;
    private int defaultImageWidth = 0;

    private ObjectStore objectStore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreateContentView();
    }

    @Override
    public void onCreateContentView() {
        root = setContentView(R.layout.mia_cart_choice_list_activity, R.id.cart_container);
        objectStore = new ObjectStore(getContext());
        // Clearing the key first means that, once this screen closes, the key holds a value only
        // if a row was tapped during this visit.
        objectStore.remove("cart_saved_choice_change");

        pullToRefresh = (CustomSwipeRefreshLayout) root.findViewById(R.id.pull_to_refresh);
        recyclerView = (MIARecyclerView) root.findViewById(R.id.recycler);
        no_data_container = (RelativeLayout) root.findViewById(R.id.no_data_container);


        no_data_icon = (TextView) root.findViewById(R.id.no_data_icon);
        no_data_description = (TextView) root.findViewById(R.id.no_data_description);
        no_data_button = (TextView) root.findViewById(R.id.no_data_button);
        no_data_icon.setTypeface(FontManager.getInstance(getContext()).getFont("FontAwesome"));
        no_data_button.setBackgroundDrawable(Utils.getCustomDrawable(getContext(), 0xFF51DA56, 0xFF51DA56, 0xFF51DA56, 1, (int) (2 * getResources().getDisplayMetrics().density), 0));

        // Refresh by pulling is switched off; the layout only serves as a container whose
        // visibility follows the data.
        pullToRefresh.setEnabled(false);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLongClickable(false);
        recyclerView.setHorizontal(false);
        recyclerView.setClipToPadding(false);
        // At this point data is still null, so getItemCount returns 0 until setData is called
        // below with the built array.
        adapter = new MIACartControllerAdapter(getContext(), data);
        adapter.setMiaCartRecyclerEventListener(this);
        layoutManager = new MIARecyclerViewLayoutManager(getContext(), data, 1, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Draws a 1-pixel grey divider between rows, because the size provider returns 1 for every
        // position.
        recyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(recyclerView.getContext()).color(0xFFAAAAAA).sizeProvider(new FlexibleDividerDecoration.SizeProvider() {
            @Override
            public int dividerSize(int position, RecyclerView parent) {
                return 1;
            }
        }).build());

        // The empty-state button simply closes the screen, leaving the choice key empty.
        no_data_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Visibility and refresh updates are posted to this main-looper handler, so they run on
        // the UI thread after the current call returns.
        handler = new Handler(Looper.getMainLooper());
        defaultImageWidth = (int) (76 * getResources().getDisplayMetrics().density);

        Utils.getBundleValues(this);
        type = Utils.getBundleValue(getIntent(), "type").toString();

        try {
            data = new JSONArray();
            JSONArray tempData = new JSONArray(Utils.getBundleValue(getIntent(), "values").toString());
            // Sizes arrive as plain strings, and each row gets its index as a decimal string id;
            // for example, the eleventh size gets "10", which getItemId later reads as hex 16.
            if (type.equalsIgnoreCase("sizes")) {

                for (int i = 0; i < tempData.length(); i++) {
                    JSONObject newData = new JSONObject();
                    newData.put("type", "size");
                    newData.put("value", tempData.optString(i));
                    // With org.json, putting a null value removes the key, so size rows have no
                    // "name" and optString("name") gives "" when bound.
                    newData.put("name", null);
                    newData.put("uniqueid", i + "");
                    data.put(newData);
                }
            } else if (type.equalsIgnoreCase("colors")) {
                for (int i = 0; i < tempData.length(); i++) {
                    JSONObject colorsData = tempData.optJSONObject(i);
                    JSONObject newData = new JSONObject();
                    newData.put("type", "color");
                    newData.put("value", colorsData.optString("color_code"));
                    newData.put("name", colorsData.optString("color_name"));
                    newData.put("productid", colorsData.optString("productid"));
                    newData.put("uniqueid", colorsData.optString("uniqid"));
                    data.put(newData);
                }
            }
        } catch (Throwable e) {
            data = new JSONArray();
        }

        updateVisibilityState(data != null && data.length() > 0);

        // Only a non-empty result is pushed to the adapter; otherwise the adapter keeps its null
        // array and reports zero items.
        if (data != null && data.length() > 0) {
            adapter.setData(data);
            adapter.notifyDataSetChanged();
        }


        hideProgressDialog();
    }

    @Override
    public void onItemViewClicked(View v) {
        // getChildAdapterPosition returns NO_POSITION for a view that is no longer bound, and such
        // taps are ignored.
        if (recyclerView != null && v != null) {
            int pos = recyclerView.getChildAdapterPosition(v);
            if (pos != RecyclerView.NO_POSITION) {
                JSONObject model = data.optJSONObject(pos);
                // The whole row object is stored as a JSON string, for example
                // {"type":"size","value":"m","uniqueid":"1"}, and the screen closes right away.
                objectStore.store("cart_saved_choice_change", model.toString());
                onBackPressed();
            }
        }
    }

    /**
     * Only plain taps do anything here; this and the remaining listener callbacks have no effect
     * on this screen.
     */
    @Override
    public void onItemViewLongClicked(View v) {

    }

    @Override
    public void onItemRemoved(int position) {
    }

    @Override
    public void onItemPinned(int position, boolean isLeft) {

    }

    @Override
    public void onItemUnpinned(int position) {

    }

    @Override
    public void onItemIncrement(int position) {

    }

    @Override
    public void onItemDecrement(int position) {

    }

    @Override
    public void onActionItem(int position) {

    }

    /**
     * Swaps the array into the activity, the layout manager and the adapter together so that
     * position lookups stay aligned; the refresh itself is posted, so it runs on the main thread.
     */
    private void changeData(JSONArray data) {
        try {
            this.data = data;
            layoutManager.setData(this.data);
            adapter.setData(this.data);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        updateVisibilityState(this.data != null && this.data.length() > 0);
    }

    /**
     * The parameter is final because the posted Runnable captures it, and the visibility is
     * applied only when the handler runs it.
     */
    private void updateVisibilityState(final boolean hasItems) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (hasItems) {
                    pullToRefresh.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.VISIBLE);
                    no_data_container.setVisibility(View.GONE);
                } else {
                    pullToRefresh.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    no_data_container.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * A single column: every valid position takes the full span count, so with spanCount 1 each
     * row fills the width.
     */
    class MIARecyclerViewLayoutManager extends GridLayoutManager {
        private JSONArray data;
        private int spanCount;
        private boolean canScroll = true;
        private GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Both checks reject negative positions, and 0 is returned for them.
                if (position != RecyclerView.NO_POSITION && position >= 0) {
                    return spanCount;
                }
                return 0;
            }
        };

        public MIARecyclerViewLayoutManager(Context context, JSONArray data, int spanCount, int orientation, boolean reverseLayout) {
            super(context, spanCount, orientation, reverseLayout);
            this.data = data;
            this.spanCount = spanCount;
            setSpanSizeLookup(spanSizeLookup);
        }

        @Override
        public void setSpanCount(int spanCount) {
            super.setSpanCount(spanCount);
            this.spanCount = spanCount;
        }

        public void setData(JSONArray data) {
            this.data = data;
        }

        /**
         * When false, the next two methods report no scrolling in either direction, whatever the
         * orientation.
         */
        public void setCanScroll(boolean canScroll) {
            this.canScroll = canScroll;
        }

        @Override
        public boolean supportsPredictiveItemAnimations() {
            return false;
        }

        @Override
        public boolean canScrollHorizontally() {
            return super.canScrollHorizontally() && canScroll;
        }

        @Override
        public boolean canScrollVertically() {
            return super.canScrollVertically() && canScroll;
        }
    }


    /**
     * Binds the choice objects to rows and forwards each row click to the listener, which here is
     * the activity.
     */
    class MIACartControllerAdapter extends RecyclerView.Adapter<MIACartControllerAdapter.MIAViewHolder> {
        private Context context;
        private JSONArray data;
        private View.OnClickListener itemViewOnClickListener;
        private MIACartRecyclerEventListener miaCartRecyclerEventListener;

        class MIAViewHolder extends RecyclerView.ViewHolder {
            public View view;
            public TextView value;
            public TextView name;

            public MIAViewHolder(View v) {
                super(v);
                this.view = v;
                this.value = (TextView) view.findViewById(R.id.value);
                this.name = (TextView) view.findViewById(R.id.name);
            }
        }

        public MIACartControllerAdapter(Context context, JSONArray data) {
            this.context = context;
            this.data = data;
            itemViewOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (miaCartRecyclerEventListener != null) {
                        miaCartRecyclerEventListener.onItemViewClicked(v);
                    }
                }
            };

            // Stable ids come from getItemId, so they depend on each row's uniqueid.
            setHasStableIds(true);
        }

        @Override
        public int getItemCount() {
            // A null array throws inside the try, so the count stays 0 instead of failing.
            int size = 0;

            try {
                size = data.length();
            } catch (Exception e) {
            }

            return size;
        }

        // Stable id parsed as hex from the unique id; long ids keep only their last 12 digits
        @Override
        public long getItemId(int position) {
            // For example, the color id "aa:bb:cc" loses its colons to become "aabbcc" and parses
            // to 0xAABBCC = 11189196; a missing uniqueid leaves uid null, and like any non-hex
            // text it ends as -1.
            long ret = -1;

            try {
                JSONObject model = data.optJSONObject(position);
                String uid = null;
                if (model.has("uniqueid")) {
                    uid = model.get("uniqueid").toString();
                }

                try {
                    if (uid.contains(":")) {
                        uid = uid.replace(":", "");
                    }
                    if (uid.length() > 18) {
                        uid = uid.substring(uid.length() - 12);
                    }
                    ret = Long.parseLong(uid, 16);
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
            // Every row uses one layout, so the layout resource id itself serves as the view type,
            // and onCreateViewHolder inflates it directly.
            return R.layout.mia_cart_choice_controller_item;
        }


        @Override
        public MIAViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;
            try {
                v = LayoutInflater.from(context).inflate(viewType, parent, false);
            } catch (Exception e) {
                v = new View(context);
            }

            // One shared listener serves all rows, and the activity finds the row from the clicked
            // view.
            v.setOnClickListener(itemViewOnClickListener);

            MIAViewHolder vh = new MIAViewHolder(v);

            // Size rows wrap the label's width at a height of 56dp, while color swatches are 56dp
            // squares; at density 3 that is 168px, and both get default_margin on all four sides.
            if (type.equalsIgnoreCase("sizes")) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) (56 * getResources().getDisplayMetrics().density));
                params.leftMargin = getResources().getDimensionPixelOffset(R.dimen.default_margin);
                params.topMargin = getResources().getDimensionPixelOffset(R.dimen.default_margin);
                params.rightMargin = getResources().getDimensionPixelOffset(R.dimen.default_margin);
                params.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.default_margin);


                vh.value.setLayoutParams(params);
            } else {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (56 * getResources().getDisplayMetrics().density), (int) (56 * getResources().getDisplayMetrics().density));
                params.leftMargin = getResources().getDimensionPixelOffset(R.dimen.default_margin);
                params.topMargin = getResources().getDimensionPixelOffset(R.dimen.default_margin);
                params.rightMargin = getResources().getDimensionPixelOffset(R.dimen.default_margin);
                params.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.default_margin);

                vh.value.setLayoutParams(params);
            }

            return vh;
        }

        @Override
        public void onBindViewHolder(MIAViewHolder holder, final int position) {
            JSONObject model = data.optJSONObject(position);
            if (type.equalsIgnoreCase("sizes")) {
                // Size labels are shown in upper case, and the name text is "" because size rows
                // have no name key.
                holder.value.setText(model.optString("value").toUpperCase());
                holder.name.setText(model.optString("name"));
            } else {
                int color = ColorParser.parseColor(model.optString("value"));
                // The corner value of 28dp is half of the 56dp swatch side set in
                // onCreateViewHolder.
                Drawable colorDrawable = Utils.getCustomDrawable(getContext(), color, color, 0xFFEFEFEF, 1, (int) (28 * getResources().getDisplayMetrics().density), 0);
                holder.value.setBackgroundDrawable(colorDrawable);
                holder.name.setText(model.optString("name"));
            }
        }

        public MIACartRecyclerEventListener getMiaCartRecyclerEventListener() {
            return miaCartRecyclerEventListener;
        }

        public void setMiaCartRecyclerEventListener(MIACartRecyclerEventListener miaCartRecyclerEventListener) {
            this.miaCartRecyclerEventListener = miaCartRecyclerEventListener;
        }

        public void setData(JSONArray data) {
            this.data = data;
        }
    }

    /**
     * A mutable holder for a row event: its kind, the adapter position and a left/right flag.
     */
    private static class ItemAnimatorListenerEvent {
        enum Type {
            NONE, PINNED, UNPINNED, REMOVED
        }

        Type type;
        int position;
        boolean left;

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
     * When run, loads the URL into the given view with Glide, center-cropped; being a Runnable, it
     * can be posted to the main-thread handler.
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
            Glide
                    .with(getContext())
                    .load(url)
                    .centerCrop()
                    .into(image);

        }
    }
}
