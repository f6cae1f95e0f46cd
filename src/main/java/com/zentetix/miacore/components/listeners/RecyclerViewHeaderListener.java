package com.zentetix.miacore.components.listeners;

import org.json.JSONObject;

/**
 * Listener that gives the item the recycler inserts at the top of its data for the header cell.
 */
public interface RecyclerViewHeaderListener {

    /**
     * Called when the recycler requests the data item of its header.
     */
    JSONObject onRecyclerViewHeaderTargetRequested();
}
