/*
 * Holds at most one CartFragment in a host activity. The first load creates the fragment in a
 * container view, later loads pass new data to the same fragment, and close and the state queries
 * delegate to it, treating a never-loaded panel as closed.
 */
package com.zentetix.miacore.mcommerce;

import android.support.v4.app.FragmentActivity;

import com.zentetix.miacore.R;

import org.json.JSONObject;

public class CartPanel {
    private FragmentActivity fragmentActivity;
    private CartFragment cartFragment;

    public CartPanel(FragmentActivity fragmentActivity) {
        this.fragmentActivity = fragmentActivity;
    }

    public void load(JSONObject cartComponent, JSONObject theme, Object interactionCallbacks, boolean pushAround, int... alternative_layout_resources) {
        if (cartFragment == null) {
            int layout_res = R.id.custom_cart_panel_container;

            // Only the first extra id is used; for example, passing R.id.x places the fragment in
            // R.id.x instead of the default container.
            if (alternative_layout_resources != null && alternative_layout_resources.length > 0) layout_res = alternative_layout_resources[0];

            fragmentActivity.findViewById(layout_res).bringToFront(); // Ensures the layout resource is in front
            cartFragment = CartFragment.newInstance(cartComponent, theme, interactionCallbacks, pushAround);

            fragmentActivity.getSupportFragmentManager().beginTransaction().add(layout_res, cartFragment, CartFragment.class.getSimpleName()).commit();
        }
        else cartFragment.load(cartComponent, theme, interactionCallbacks);
    }

    public void close() {
        if (!isClosed() && cartFragment != null) cartFragment.close();
    }

    public boolean isOpened() {
        return cartFragment != null && cartFragment.isOpened();
    }

    public boolean isClosed() {
        return (cartFragment == null || cartFragment.isClosed());
    }
}
