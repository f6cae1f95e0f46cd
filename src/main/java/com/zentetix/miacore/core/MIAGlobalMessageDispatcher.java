package com.zentetix.miacore.core;

import com.zentetix.miacore.components.listeners.ComponentListener;

import java.util.HashMap;

/**
 * App-wide message routing for screens that live outside a component container (the option list
 * and table): a message is handed to the listener registered under the given name, which answers
 * it like a dispatcher message.
 */
public class MIAGlobalMessageDispatcher {

    private static MIAGlobalMessageDispatcher instance;

    private HashMap<String, ComponentListener> listeners = new HashMap<String, ComponentListener>();

    public static synchronized MIAGlobalMessageDispatcher getInstance() {
        if (instance == null) {
            instance = new MIAGlobalMessageDispatcher();
        }
        return instance;
    }

    public void register(String name, ComponentListener listener) {
        listeners.put(name, listener);
    }

    public void unregister(String name) {
        listeners.remove(name);
    }

    /**
     * Delivers message to the listener registered under name and returns its reply; null when no
     * one listens under that name.
     */
    public Object dispatch(String name, Object message) {
        ComponentListener listener = listeners.get(name);
        if (listener != null) {
            return listener.onMessageReceived(listener.onUidRequested(), name, message);
        }
        return null;
    }
}
