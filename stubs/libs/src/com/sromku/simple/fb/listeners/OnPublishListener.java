// Stand-in for com.sromku.simple.fb.listeners.OnPublishListener (Simple Facebook library, not served here).
package com.sromku.simple.fb.listeners;

/** Told the outcome of a publish request; every step does nothing unless overridden. */
public abstract class OnPublishListener {

    public void onThinking() {
    }

    /** @param postId the id of the new post */
    public void onComplete(String postId) {
    }

    public void onFail(String reason) {
    }

    public void onException(Throwable throwable) {
    }
}
