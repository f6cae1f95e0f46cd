/*
 * Tab host whose setCurrentTab never switches tabs. It only reports the requested index to an
 * optional listener, and setCurrentTabForced is the one call that really changes the tab, so the
 * listener decides whether to make it.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

/**
 * TabHost that reports tab changes to a listener instead of switching tabs itself.
 */
public class MIATabHost extends TabHost {
    interface OnBeforeTabChangedListener {
        void onBeforeTabChanged(int newPosition);
    }

    private OnBeforeTabChangedListener onBeforeTabChangedListener;

    public MIATabHost(Context context){
        this(context, null);
    }

    public MIATabHost(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
    }

    /**
     * With no listener set, requests to change the tab are simply ignored.
     */
    @Override
    public void setCurrentTab(int newPosition){
        if (onBeforeTabChangedListener != null){
            onBeforeTabChangedListener.onBeforeTabChanged(newPosition);
        }
    }

    /**
     * Calls the TabHost switch directly and skips the listener.
     */
    public void setCurrentTabForced(int newPosition){
        super.setCurrentTab(newPosition);
    }

    public void setOnBeforeTabChangedListener(OnBeforeTabChangedListener onBeforeTabChangedListener){
        this.onBeforeTabChangedListener = onBeforeTabChangedListener;
    }

    public OnBeforeTabChangedListener getOnBeforeTabChangedListener(){
        return onBeforeTabChangedListener;
    }
}
