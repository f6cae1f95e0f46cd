/*
 * Hides headlineLabel and subheadLabel when they hold no text and shows them otherwise, finding
 * both by view tag rather than by id.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;
import android.widget.TextView;

public class MIADefaultTableViewCell extends BaseTransformer{

    public void transform(View v){
        // The null check on v is repeated for each label, so a null view skips both.
        if(v != null && v.findViewWithTag("headlineLabel") != null){
            // Each findViewWithTag call searches the tree again, and the view found under the tag
            // is cast to TextView.
            if(((TextView)v.findViewWithTag("headlineLabel")).getText().length() == 0){
                v.findViewWithTag("headlineLabel").setVisibility(View.GONE);
            }else{
                v.findViewWithTag("headlineLabel").setVisibility(View.VISIBLE);
            }
        }
        if(v != null && v.findViewWithTag("subheadLabel") != null){
            if(((TextView)v.findViewWithTag("subheadLabel")).getText().length() == 0){
                v.findViewWithTag("subheadLabel").setVisibility(View.GONE);
            }else{
                v.findViewWithTag("subheadLabel").setVisibility(View.VISIBLE);
            }
        }
    }

}
