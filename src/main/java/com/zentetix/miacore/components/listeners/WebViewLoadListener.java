package com.zentetix.miacore.components.listeners;

/**
 * Listener for the page loads of a {@link com.zentetix.miacore.core.MIAWebView}.
 */
public interface WebViewLoadListener {

    /**
     * Called when a page starts loading.
     */
    void onPageLoadStart();

    /**
     * Called when the page is loaded, with the last navigation action ("back", "forward") or null.
     */
    void onPageLoadEnd(String lastAction);

    /**
     * Called when a page fails to load, with a description of the failure.
     */
    void onPageLoadFail(String error);
}
