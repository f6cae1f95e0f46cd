package com.zentetix.miacore.components.listeners;

/**
 * Listener for component IoC.
 * Components answer the dispatcher's messages and tell who they are and where they stand.
 */
public interface ComponentListener {

    /**
     * Method invoked when the dispatcher delivers a message to the component; the return value goes back to the sender.
     */
    Object onMessageReceived(String uid, String name, Object object);

    String onNameRequested();

    String onUidRequested();

    String onParentUidRequested();

    /**
     * Uid of the component this one sends its messages to, as in the pager indicator's clicks.
     */
    String onTargetUidRequested();

    /**
     * Method invoked to tell the child components that this component is their parent.
     */
    void onFetchChildComponents();

    /**
     * Stores the uid of the component that is this one's parent.
     */
    void onSetParentComponentUID(String anUID);
}
