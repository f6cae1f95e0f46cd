/*
 * Builds a row of equal-width title buttons from args.titles and keeps one of them highlighted. A
 * click sends the page index to the target component, then feeds the same index back through
 * onMessageReceived. This way the selection updates just as it does when the pager reports its
 * page. Each Integer message is applied by a MIAPagerIndicatorSelectionUpdater posted to the UI
 * thread, and the first button is selected at once when the row is built.
 */
package com.zentetix.miacore.components;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;

import org.json.JSONArray;

/**
 * Segmented navigator of a {@link MIAPagerComponent}: one button per title of args.titles. A click
 * sends the page index to the target pager; an Integer message (the page shown) selects its
 * button.
 */
public class MIAPagerIndicatorComponent extends MIABaseComponent {

    /**
     * Holds one cell LinearLayout per title, each wrapping a single TextView; resetButtons relies
     * on that nesting.
     */
    LinearLayout container;

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        container = new LinearLayout(getActivity());
        container.setId(R.id.mia_pager_indicator);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        JSONArray titles = null;
        try {
            // Missing args throws here; the trace is printed and titles stays null, so no buttons
            // are built.
            titles = getComponent().optJSONObject("args").optJSONArray("titles");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Converts dp to pixels: at density 2 the 12 and 6 dp paddings become 24 and 12 px.
        float density = getActivity().getResources().getDisplayMetrics().density;
        for (int i = 0; titles != null && i < titles.length(); i++) {
            // Copied to a final local so that each click listener keeps its own index.
            final int position = i;
            LinearLayout cell = new LinearLayout(getActivity());
            cell.setGravity(Gravity.CENTER);
            // Width 0 with weight 1 splits the row equally, so with three titles each cell gets a
            // third.
            cell.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TextView button = new TextView(getActivity());
            button.setGravity(Gravity.CENTER);
            button.setPadding((int) (12 * density), (int) (6 * density), (int) (12 * density), (int) (6 * density));
            button.setText(titles.optString(i));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDispatcher().dispatchMessage(onTargetUidRequested(), Integer.valueOf(position));
                    // Local echo, so the highlight moves right away instead of waiting for the
                    // pager to send the index back.
                    onMessageReceived(onUidRequested(), onNameRequested(), Integer.valueOf(position));
                }
            });
            cell.addView(button);
            container.addView(cell);
        }

        setRootView(container);
        styleComponent(container);
        // Run directly because onCreateView is on the UI thread. It is skipped with no titles,
        // since there is then no button to select.
        if (container.getChildCount() > 0) new MIAPagerIndicatorSelectionUpdater(this, Integer.valueOf(0)).run();
        return container;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        componentIsReady();
    }

    /**
     * Puts every button back to its unselected look.
     */
    void resetButtons() {
        // The casts assume each child is a LinearLayout whose first child is a TextView, as built
        // in onCreateView; any other child would throw ClassCastException.
        for (int i = 0; i < container.getChildCount(); i++) {
            TextView button = (TextView) ((LinearLayout) container.getChildAt(i)).getChildAt(0);
            button.setBackgroundColor(Color.TRANSPARENT);
            // The unselected look is dark grey text rgb(60, 60, 59) on a transparent background.
            button.setTextColor(Color.rgb(60, 60, 59));
        }
    }

    @Override
    public Object onMessageReceived(String uid, String name, Object message) {
        // Only Integer messages are handled. Any other message, or one arriving before the view
        // exists or after detaching, is ignored, and the sender always gets null.
        if (message instanceof Integer && container != null && getActivity() != null) {
            getActivity().runOnUiThread(new MIAPagerIndicatorSelectionUpdater(this, message));
        }
        return null;
    }
}
