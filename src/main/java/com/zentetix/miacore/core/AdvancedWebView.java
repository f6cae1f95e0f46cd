package com.zentetix.miacore.core;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView base of {@link MIAWebView}: the three view constructors and back navigation.
 */
public class AdvancedWebView extends WebView{

    public AdvancedWebView(Context context){
        super(context);
    }

    public AdvancedWebView(Context context,AttributeSet attrs){
        super(context,attrs);
    }

    public AdvancedWebView(Context context,AttributeSet attrs,int defStyle){
        super(context,attrs,defStyle);
    }

    /**
     * Goes back one page when the history allows it.
     *
     * @return true when there was no page to go back to.
     */
    public boolean onBackPressed(){
        // false means it navigated back and the press is consumed. true lets the caller handle the
        // back press.
        if(canGoBack()){
            goBack();
            return false;
        }
        return true;
    }
}
