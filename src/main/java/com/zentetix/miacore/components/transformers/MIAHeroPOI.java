/*
 * Shows promoLabel only while it has text and hides it with GONE when empty. A null view is
 * ignored, but a non-null view is expected to contain a promoLabel TextView.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;
import android.widget.TextView;

import com.zentetix.miacore.R;

public class MIAHeroPOI extends BaseTransformer {


    public void transform(View v) {
        if(v != null){
            View promoLabel = v.findViewById(R.id.promoLabel);
            if(((TextView)v.findViewById(R.id.promoLabel)).getText().length() == 0){
                promoLabel.setVisibility(View.GONE);
            }else{
                promoLabel.setVisibility(View.VISIBLE);
            }
        }
    }


}
