/*
 * Callbacks for item clicks and long clicks, given by view, and for pins, unpins, actions and
 * removals, given by position.
 */
package com.zentetix.miacore.components.listeners;

import android.view.View;

public interface MIARecyclerEventListener {

    void onItemViewClicked(View v);

    void onItemPinned(int position, boolean toLeft);

    void onItemUnpinned(int position);

    void onItemViewLongClicked(View v);

    void onActionItem(int position);

    void onItemRemoved(int position);
}
