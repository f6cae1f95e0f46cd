package com.zentetix.miacore.components.model;

/**
 * Listener told when a {@link MIAModelAction} has resolved its port.
 */
public interface MIAActionListener {

    /**
     * port is the result the action resolved to.
     */
    void onActionResolved(MIAModelPort port);
}
