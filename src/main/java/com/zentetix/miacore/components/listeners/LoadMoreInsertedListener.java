package com.zentetix.miacore.components.listeners;

import org.json.JSONObject;

/**
 * Listener that gives the item the recycler appends at the bottom of its data for the load more cell.
 */
public interface LoadMoreInsertedListener {

    /**
     * Called when the bottom view is inserted; returns the data item of the load more cell.
     */
    JSONObject notifyBottomViewInserted();
}
