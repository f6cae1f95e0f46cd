package com.zentetix.miacore.components.listeners;

import com.zentetix.miacore.components.base.MIABaseComponentContainer;

/**
 * Listener for controller IoC.
 * Controller components listen to their nested children components and wait them to be ready.
 */
public interface ControllerListener {
    /**
     * Method invoked when the child components are all ready.
     */
    void onComponentsReady();

    /**
     * Method invoked when all children of the specific child are ready (the child will notify to this component that is ready)
     */
    void onChildComponentsReady(MIABaseComponentContainer container);

    /**
     * Checks that childs require that this is a parent controller to let them raise the onComponentsReady event.
     */
    boolean isChildController();
}
