// Stand-in for com.sromku.simple.fb.listeners.OnProfileListener (Simple Facebook library, not served here).
package com.sromku.simple.fb.listeners;

import com.sromku.simple.fb.entities.Profile;

/** Told the outcome of a profile request; every step does nothing unless overridden. */
public abstract class OnProfileListener {

    public void onThinking() {
    }

    public void onComplete(Profile response) {
    }

    public void onFail(String reason) {
    }

    public void onException(Throwable throwable) {
    }
}
