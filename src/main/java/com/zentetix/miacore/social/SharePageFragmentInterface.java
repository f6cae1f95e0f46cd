package com.zentetix.miacore.social;

import android.content.pm.ResolveInfo;

/**
 * Told by a share page when it has loaded its apps and when one of them is clicked.
 */
public interface SharePageFragmentInterface
{
    void onFragmentLoaded();

    /**
     * Gives the clicked app's ResolveInfo, which is what a Sharer is built from.
     */
    void onIntentClicked(ResolveInfo resolveInfo);
}
