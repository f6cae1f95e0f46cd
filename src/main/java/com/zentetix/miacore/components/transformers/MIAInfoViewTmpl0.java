/*
 * Passes ten labels of an info view, label0 to label7 and the two right-side labels, through
 * hideIfEmpty, so each is visible only when it has text. Empty labels become INVISIBLE and keep
 * their space in the layout, so neighbouring views stay where they would be if the text were
 * there.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;
import android.widget.TextView;

import com.zentetix.miacore.R;

public class MIAInfoViewTmpl0 extends BaseTransformer{


    public void transform(View v){
        if(v != null){
            // A missing id gives null, which hideIfEmpty skips.
            hideIfEmpty((TextView)v.findViewById(R.id.label0));
            hideIfEmpty((TextView)v.findViewById(R.id.label1));
            hideIfEmpty((TextView)v.findViewById(R.id.label2));
            hideIfEmpty((TextView)v.findViewById(R.id.label3));
            hideIfEmpty((TextView)v.findViewById(R.id.label4));
            hideIfEmpty((TextView)v.findViewById(R.id.label5));
            hideIfEmpty((TextView)v.findViewById(R.id.label6));
            hideIfEmpty((TextView)v.findViewById(R.id.label7));
            hideIfEmpty((TextView)v.findViewById(R.id.label_top_right));
            hideIfEmpty((TextView)v.findViewById(R.id.label_bottom_right));
        }
    }

    /**
     * Uses INVISIBLE, not GONE, and restores VISIBLE when the label has text.
     */
    private void hideIfEmpty(TextView textView){
        if(textView != null){
            // A length is never negative, so this test is true only for empty text.
            if(textView.getText().toString().length() <= 0){
                textView.setVisibility(View.INVISIBLE);
            } else {
                textView.setVisibility(View.VISIBLE);
            }
        }
    }

}
