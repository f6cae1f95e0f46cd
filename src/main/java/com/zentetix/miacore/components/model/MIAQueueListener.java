package com.zentetix.miacore.components.model;

import java.util.ArrayList;

/**
 * Listener told when a {@link MIAModelQueue} has resolved all its actions.
 */
public interface MIAQueueListener {

    /**
     * Called once, after every action of the queue has resolved.
     */
    void onQueueResolved(ArrayList<MIAModelPort> resolved);
}
