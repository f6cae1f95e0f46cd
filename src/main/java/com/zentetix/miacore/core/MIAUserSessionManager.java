package com.zentetix.miacore.core;

import android.content.Context;

import com.zentetix.miacore.components.listeners.SessionChangeListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class implements lightweight input/ output channel for receive/ fire events/ callbacks etc.
 * related to user session..
 */
public class MIAUserSessionManager {

    /**
     * Collection of listeners.
     */
    private ArrayList<SessionChangeListener> listeners = new ArrayList<>();

    /**
     * Application context.
     */
    private Context context;

    /**
     * Singleton instance of the class.
     */
    private static MIAUserSessionManager instance;

    private MIAUserSessionManager(Context context) {
        // The singleton lives for the process, so it keeps the application context rather than the
        // one passed in.
        this.context = context.getApplicationContext();
    }

    /**
     * Callback fires "onUserLogin()" event into all registered listeners.
     */
    public void login() {
        // Session data is read once per login, and every listener receives the same map.
        HashMap<String, String> hashMap = SessionProvider.sessionManager(context);

        if (listeners != null && listeners.size() > 0) {
            SessionChangeListener onSessionChangeListener;
            // size() is re-read on each pass, so a listener added during dispatch is also
            // notified. Removing one during dispatch can skip the next listener.
            for (int i = 0; i < listeners.size(); i++) {
                onSessionChangeListener = listeners.get(i);
                onSessionChangeListener.onUserLogin(hashMap);
            }
        }
    }

    /**
     * Callback fires "onUserLogout()" event into all registered listeners.
     */
    public void logout() {
        if (listeners != null && listeners.size() > 0) {
            SessionChangeListener onSessionChangeListener;
            for (int i = 0; i < listeners.size(); i++) {
                onSessionChangeListener = listeners.get(i);
                onSessionChangeListener.onUserLogout();
            }
        }
    }

    /**
     * Add a listener that will fire login/ logout events.
     * Note: you should register listeners as early as possible in order to get data with minimum delay.
     *
     * @param onSessionChangeListener -listener object.
     */
    public void addListener(SessionChangeListener onSessionChangeListener) {
        // Duplicates are allowed: a listener added twice is notified twice, and remove drops one
        // occurrence.
        listeners.add(onSessionChangeListener);
    }

    /**
     * Remove a previously added listener so it no longer receives login/ logout events.
     *
     * @param onSessionChangeListener -listener object.
     */
    public void removeListener(SessionChangeListener onSessionChangeListener) {
        listeners.remove(onSessionChangeListener);
    }

    /**
     * Returns an instance of the current object.
     *
     * @param context - current context.
     * @return instance of the object.
     */
    public static MIAUserSessionManager getInstance(Context context) {
        // Not synchronized. Contexts passed to later calls are ignored once the instance exists.
        if(instance == null) {
            instance = new MIAUserSessionManager(context);
        }
        return instance;
    }
}
