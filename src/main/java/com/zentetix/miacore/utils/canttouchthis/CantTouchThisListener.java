package com.zentetix.miacore.utils.canttouchthis;

/**
 * Listener of the touch this event of the CantTouchThis layouts
 */
public interface CantTouchThisListener {

    /**
     * Called when a touch is released on the guarded area of the layout
     */
    void onTouchThis();
}
