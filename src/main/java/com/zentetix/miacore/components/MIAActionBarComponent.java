/*
 * Builds a horizontal bar of equally weighted, tappable items from the component's args.items
 * array, each showing an icon text and a title text. makeJunctionableAtRuntime registers one click
 * signal per item id, plus receptors that set the item's payload or switch it into the success,
 * warning, error, selected or disabled state. Those receptors find items through
 * getActionBarItemById, so they only take effect once onCreateView has built the items list. Each
 * item keeps a stored state, shows a highlighted look only while touched, and picks per-state
 * texts from its own JSON.
 */
package com.zentetix.miacore.components;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.style.Styler;
import com.zentetix.miauikit.MIAUIKitViewState;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MIAActionBarComponent extends MIABaseComponent {

    /**
     * Joins an item id to a state suffix in receptor names, e.g. "cart:error_on".
     */
    private static final String separator = ":";
    private LinearLayout root;
    /**
     * Built in onCreateView in args order; null until then, which getActionBarItemById tolerates.
     */
    private ArrayList<ActionBarItem> items;
    private boolean enable_separators = false;
    /**
     * Falls back to "top" when args give no value or an empty string.
     */
    private String icon_position = "top";
    /**
     * Only "hide" changes behaviour: it hides items whose payload is null.
     */
    private String on_missing_item_data = "";

    @Override
    public void makeJunctionableAtRuntime(Object objectInstance) {
        super.makeJunctionableAtRuntime(objectInstance);
        try {
            // Any exception, such as missing args or items, stops the loop and keeps only the
            // signals and receptors already added.
            final JSONArray items = getComponent().optJSONObject("args").optJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                final JSONObject item = items.optJSONObject(i);
                if(item == null) continue;
                final String id = item.optString("id");
                if(id == null) continue;
                // The item id names both the outgoing click signal and the receptor below that
                // sets the item's payload.
                runtimeSignals.add(new Signal.Runtime(id, id));
                runtimeReceptors.add(new Receptor.Runtime(id, id, onUidRequested(), new Receptor.Runtime.Impl() {
                    @Override
                    public void call(Object object) {
                        ActionBarItem actionBarItem = MIAActionBarComponent.this.getActionBarItemById(id);
                        if(actionBarItem != null){
                            actionBarItem.setContext(object);
                        }
                    }
                }));
                // Each state receptor applies its state for a non-null payload and reverts the
                // item to NORMAL for null; e.g. "cart:success_on" with any object turns item cart
                // to SUCCESS.
                runtimeReceptors.add(new Receptor.Runtime(id + separator + "success_on", id
                        + separator + "success_on", onUidRequested(), new Receptor.Runtime.Impl() {
                    @Override
                    public void call(Object object) {
                        ActionBarItem actionBarItem = MIAActionBarComponent.this.getActionBarItemById(id);
                        if(actionBarItem != null) actionBarItem.setMIAUIKitState(object != null ? MIAUIKitViewState.SUCCESS : MIAUIKitViewState.NORMAL, item);
                    }
                }));
                runtimeReceptors.add(new Receptor.Runtime(id + separator + "warning_on", id
                        + separator + "warning_on", onUidRequested(), new Receptor.Runtime.Impl() {
                    @Override
                    public void call(Object object) {
                        ActionBarItem actionBarItem = MIAActionBarComponent.this.getActionBarItemById(id);
                        if(actionBarItem != null) actionBarItem.setMIAUIKitState(object != null ? MIAUIKitViewState.WARNING : MIAUIKitViewState.NORMAL, item);
                    }
                }));
                runtimeReceptors.add(new Receptor.Runtime(id + separator + "error_on", id
                        + separator + "error_on", onUidRequested(), new Receptor.Runtime.Impl() {
                    @Override
                    public void call(Object object) {
                        ActionBarItem actionBarItem = MIAActionBarComponent.this.getActionBarItemById(id);
                        if(actionBarItem != null) actionBarItem.setMIAUIKitState(object != null ? MIAUIKitViewState.ERROR : MIAUIKitViewState.NORMAL, item);
                    }
                }));
                runtimeReceptors.add(new Receptor.Runtime(id + separator + "selected_on", id
                        + separator + "selected_on", onUidRequested(), new Receptor.Runtime.Impl() {
                    @Override
                    public void call(Object object) {
                        ActionBarItem actionBarItem = MIAActionBarComponent.this.getActionBarItemById(id);
                        if(actionBarItem != null) actionBarItem.setMIAUIKitState(object != null ? MIAUIKitViewState.SELECTED : MIAUIKitViewState.NORMAL, item);
                    }
                }));
                runtimeReceptors.add(new Receptor.Runtime(id + separator + "disabled_on", id
                        + separator + "disabled_on", onUidRequested(), new Receptor.Runtime.Impl() {
                    @Override
                    public void call(Object object) {
                        ActionBarItem actionBarItem = MIAActionBarComponent.this.getActionBarItemById(id);
                        if(actionBarItem != null) actionBarItem.setMIAUIKitState(object != null ? MIAUIKitViewState.DISABLED : MIAUIKitViewState.NORMAL, item);
                    }
                }));
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean hasUI() {
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER);
        ViewGroup.LayoutParams rootParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        root.setLayoutParams(rootParams);

        try {
            // Each arg is read in its own try, so a missing args object only drops that setting
            // back to its default.
            enable_separators = getComponent().optJSONObject("args").optBoolean("enable_separators");
        } catch(Exception e) { enable_separators = false; }

        try {
            icon_position = getComponent().optJSONObject("args").optString("icon_position");
            if(icon_position == null || icon_position.equalsIgnoreCase("")) icon_position = "top";
        } catch(Exception e) { icon_position = "top"; }

        try {
            on_missing_item_data = getComponent().optJSONObject("args").optString("on_missing_item_data");
        } catch(Exception e) { on_missing_item_data = ""; }

        // If args or items is missing, the list is reset to empty and the bar shows no items.
        try {
            items = new ArrayList<>();
            JSONArray array = getComponent().optJSONObject("args").optJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                items.add(new ActionBarItem(array.optJSONObject(i)));
            }
        } catch(Exception e) { items = new ArrayList<>(); }

        // The weight sum equals the item count and each item has weight 1, so items share the
        // width equally; separators take a fixed width outside this sum.
        root.setWeightSum(items.size());
        for (int i = 0; i < items.size(); i++) {
            root.addView(items.get(i).getView());
            // Separators go only between items, so 3 items get 2 separators.
            if(i < items.size() - 1 && enable_separators) root.addView(getSeparatorView());
            // Applying NORMAL at start fills each item's texts from its JSON and styles it.
            items.get(i).setMIAUIKitState(MIAUIKitViewState.NORMAL, items.get(i).item);
        }

        // Styles the bar itself as NORMAL for both the current and the secondary state.
        Styler.applyStyleFromState(getContext(), root, getRules(), MIAUIKitViewState.NORMAL, MIAUIKitViewState.NORMAL);

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    @Override
    public Object onMessageReceived(String uid, String name, Object message) {
        return null;
    }

    @Override
    public void setMIAUIKitState(MIAUIKitViewState state, Object data) {
        super.setMIAUIKitState(state, data);
    }

    private View getSeparatorView() {
        View separator = new View(getContext());
        // Width is the display density truncated to whole pixels, with a minimum of 1: a density
        // of 2.625 gives 2, and 0.75 gives 1.
        LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams((int) Math.max(getResources().getDisplayMetrics().density, 1), ViewGroup.LayoutParams.MATCH_PARENT);
        separatorParams.gravity = Gravity.CENTER;
        separatorParams.topMargin = getResources().getDimensionPixelOffset(R.dimen.default_margin);
        separatorParams.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.default_margin);
        separator.setLayoutParams(separatorParams);
        return separator;
    }

    /**
     * Matches ids case-insensitively and returns the first match; returns null if the items are
     * not built yet or none match.
     */
    private ActionBarItem getActionBarItemById(String id){
        if(items != null) {
            for (ActionBarItem item : items) {
                if (item != null && item.getId() != null && item.getId().equalsIgnoreCase(id)) {
                    return item;
                }
            }
        }
        return null;
    }

    class ActionBarItem {
        View view;
        String id;
        JSONObject item;
        /**
         * Payload set by the id receptor and sent with the click signal; null until a receptor
         * sets it.
         */
        Object context;
        /**
         * Stored state; HIGHLIGHTED is never kept here, so the touch handler can restore the state
         * afterwards.
         */
        MIAUIKitViewState state;
        TextView title;
        TextView icon;
        private boolean isTouching;

        ActionBarItem(final JSONObject _item) {
            id = _item.optString("id");
            item = _item;
            isTouching = false;
            context = null;
            state = MIAUIKitViewState.NORMAL;

            final RelativeLayout container = new RelativeLayout(MIAActionBarComponent.this.getContext());
            container.setTag(_item.optString("id"));
            LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            containerParams.weight = 1.0f;
            containerParams.gravity = Gravity.CENTER;
            container.setLayoutParams(containerParams);
            container.setGravity(Gravity.CENTER);
            container.setForeground(getResources().getDrawable(R.drawable.default_ripple));
            // The listener returns false, so the click listener still runs after the touch
            // sequence.
            container.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        isTouching = true;
                        // Down shows HIGHLIGHTED without storing it.
                        setMIAUIKitState(MIAUIKitViewState.HIGHLIGHTED, _item);
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE && isTouching) {
                        isTouching = true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        isTouching = false;
                        // Up, cancel or outside restores the look of the stored state.
                        setMIAUIKitState(state, _item);
                    }
                    return false;
                }
            });
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isTouching = false;
                    setMIAUIKitState(state, _item);
                    // Fires a signal named by the item id, carrying the current payload, which may
                    // be null.
                    fireSignal(_item.optString("id"), context);
                }
            });

            LinearLayout inner = new LinearLayout(MIAActionBarComponent.this.getContext());
            // "top" and "bottom" stack icon and title vertically; any other value places them side
            // by side.
            inner.setOrientation(icon_position.equalsIgnoreCase("top") || icon_position.equalsIgnoreCase("bottom") ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            inner.setGravity(Gravity.CENTER);
            RelativeLayout.LayoutParams innerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            innerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            inner.setLayoutParams(innerParams);
            inner.setPadding(0, getResources().getDimensionPixelOffset(R.dimen.default_margin), 0, getResources().getDimensionPixelOffset(R.dimen.default_margin));
            container.addView(inner);

            title = new TextView(MIAActionBarComponent.this.getContext());
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            titleParams.gravity = Gravity.CENTER;
            title.setLayoutParams(titleParams);
            title.setGravity(Gravity.CENTER);
            title.setLines(1);
            title.setMaxLines(1);
            title.setTextColor(Color.RED);
            title.setBackgroundColor(Color.TRANSPARENT);
            title.setText(_item.optString("title_text"));
            title.setTag("title_text");
            // With "left" the title gets left padding to gap it from the icon placed before it;
            // with "right" it gets right padding before the icon that follows.
            title.setPadding(icon_position.equalsIgnoreCase("left") ? getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny) : 0, 0, icon_position.equalsIgnoreCase("right") ? getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny) : 0, 0);

            icon = new TextView(MIAActionBarComponent.this.getContext());
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            iconParams.gravity = Gravity.CENTER;
            icon.setLayoutParams(iconParams);
            icon.setGravity(Gravity.CENTER);
            icon.setLines(1);
            icon.setMaxLines(1);
            icon.setTextColor(Color.RED);
            icon.setBackgroundColor(Color.TRANSPARENT);
            icon.setText(_item.optString("icon_text"));
            icon.setTag("icon_text");

            // The icon comes first for "left" or "top", and the title comes first otherwise.
            inner.addView(icon_position.equalsIgnoreCase("left") || icon_position.equalsIgnoreCase("top") ? icon : title);
            inner.addView(icon_position.equalsIgnoreCase("left") || icon_position.equalsIgnoreCase("top") ? title : icon);

            view = container;
        }

        public View getView() {
            return view;
        }

        public void setContext(Object _context) {
            context = _context;

            // Only a null payload combined with "hide" hides the item; every other case makes it
            // visible.
            if(context == null && on_missing_item_data != null && on_missing_item_data.equalsIgnoreCase("hide")){
                view.setVisibility(View.GONE);
            } else if(context == null && on_missing_item_data != null && on_missing_item_data.equalsIgnoreCase("show")){
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.VISIBLE);
            }
        }

        public Object getContext() {
            return context;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        private void setMIAUIKitState(MIAUIKitViewState _state, JSONObject _item) {
            // HIGHLIGHTED only changes the look, so the texts below still come from the stored
            // state.
            if(_state != MIAUIKitViewState.HIGHLIGHTED) state = _state;

            title.setText(getDataForState(_item, "title_text", state, MIAUIKitViewState.NORMAL));
            icon.setText(getDataForState(_item, "icon_text", state, MIAUIKitViewState.NORMAL));

            // When highlighted, the stored state is passed as the secondary state; otherwise
            // NORMAL is passed.
            Styler.applyStyleFromState(view.getContext(), view, getRules(), _state, _state == MIAUIKitViewState.HIGHLIGHTED ? state : MIAUIKitViewState.NORMAL);
        }

        /**
         * Tries the key with the lowercased state, then the key with the default state, then the
         * bare key. For a state whose string form is SUCCESS, "title_text" reads
         * "title_text_success", else "title_text_normal", else "title_text"; an absent key yields
         * an empty string.
         */
        private String getDataForState(JSONObject item, String key, MIAUIKitViewState state, MIAUIKitViewState defaultState) {
            String ret;
            if (item.has(key + "_" + state.toString().toLowerCase())) {
                ret = item.optString(key + "_" + state.toString().toLowerCase());
            } else if (item.has(key + "_" + defaultState.toString().toLowerCase())) {
                ret = item.optString(key + "_" + defaultState.toString().toLowerCase());
            } else {
                ret = item.optString(key);
            }
            return ret;
        }

    }

}
