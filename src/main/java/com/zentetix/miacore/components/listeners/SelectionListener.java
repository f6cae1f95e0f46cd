package com.zentetix.miacore.components.listeners;

import android.view.View;

import org.json.JSONObject;

/**
 * Listener that lets the recycler mark the view of an item as selected or not.
 */
public interface SelectionListener {

    /**
     * Called when the view of item is bound, to show its selection state.
     */
    void setItemChecked(View view, JSONObject item);
}
