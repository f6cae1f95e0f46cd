/*
 * Forwards soft-keyboard show/hide events for one activity to the listener of the focused view.
 * start registers with the keyboard visibility library and keeps the unregistrar that stop uses;
 * addListener fills the view-to-listener map that each event reads.
 */
package com.zentetix.miacore.input;

import android.app.Activity;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar;

public class MIAInputManager {

    private Activity activity;
    private Unregistrar unregistrar;
    /**
     * Keyed by view, so a second listener for the same view replaces the first. Entries added
     * after start still get events.
     */
    private HashMap<View, MIAInputListener> listeners = new HashMap<>();

    public MIAInputManager(Activity activity) {
        this.activity = activity;
    }

    public void start() {

        unregistrar = KeyboardVisibilityEvent.registerEventListener(activity, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                for(Map.Entry<View, MIAInputListener> entry : listeners.entrySet()) {
                    // If several mapped views report focus, only the one reached first in
                    // HashMap's unspecified order is notified.
                    if(entry.getKey().hasFocus()) {
                        entry.getValue().onKeyboardVisibilityChanged(isOpen);
                        break;
                    }
                }
            }
        });

    }

    public void stop() {
        unregistrar.unregister();
    }

    public void addListener(View view, MIAInputListener listener) {
        listeners.put(view, listener);
    }

    public interface MIAInputListener {
        void onKeyboardVisibilityChanged(boolean isOpen);
    }

}
