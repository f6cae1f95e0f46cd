package com.zentetix.miacore.components.listeners;

/**
 * Listener for the scrolling of a {@link com.zentetix.miacore.core.MIAWebView}.
 */
public interface WebViewScrollListener {

    /**
     * l and t are the new scroll offsets, oldl and oldt the previous ones.
     */
    void onScrolled(int l, int t, int oldl, int oldt);

    void onScrollStateChanged(int state);
}
