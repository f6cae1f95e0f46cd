/*
 * Raises an edit text's shadow while it has focus and lowers it when focus leaves. The view is its
 * own focus listener: it records the new focus state and posts one shared runnable to the main
 * thread, and that runnable plays the matching translationZ animation.
 */
package com.zentetix.miacore.core;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.View;

public class ElevationEditText extends AppCompatEditText implements View.OnFocusChangeListener{

    private Handler handler;
    private Runnable runnable;
    private ObjectAnimator elevationUp;
    private ObjectAnimator elevationDown;
    private boolean hasFocus = false;

    public ElevationEditText(Context context) {
        super(context);
        init();
    }

    public ElevationEditText(Context context, AttributeSet attrs){
        super(context, attrs);
        init();
    }

    public ElevationEditText(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init();
    }


    private void init(){
        // The resting depth is 2 dp converted to pixels. On a screen density of 3 that is 6 px,
        // and the raised depth of 8 dp below is 24 px.
        setTranslationZ(2 * getContext().getResources().getDisplayMetrics().density);
        setElevation(2 * getContext().getResources().getDisplayMetrics().density);
        elevationUp = ObjectAnimator.ofFloat(this, "translationZ", 2 * getContext().getResources().getDisplayMetrics().density, 8 * getContext().getResources().getDisplayMetrics().density);
        elevationUp.setDuration(200);

        elevationDown = ObjectAnimator.ofFloat(this, "translationZ", 8 * getContext().getResources().getDisplayMetrics().density, 2 * getContext().getResources().getDisplayMetrics().density);
        elevationDown.setDuration(200);

        handler = new Handler(Looper.getMainLooper());
        runnable = new Runnable(){
            public void run(){

                // Both animators drive the same translationZ property, so both are cancelled
                // before one starts. A quick focus change then cannot leave two animators running
                // at once.
                elevationUp.cancel();
                elevationDown.cancel();

                if (hasFocus){
                    elevationUp.start();
                } else{
                    elevationDown.start();
                }

            }
        };

        // A view keeps only one focus listener, so a later outside call to
        // setOnFocusChangeListener replaces this one and ends the animation.
        setOnFocusChangeListener(this);
    }


    @Override
    public void onFocusChange(View view, boolean b){
        // Repeated callbacks that carry an unchanged focus state post nothing.
        if (b != hasFocus){
            hasFocus = b;
            handler.post(runnable);
        }
    }

}
