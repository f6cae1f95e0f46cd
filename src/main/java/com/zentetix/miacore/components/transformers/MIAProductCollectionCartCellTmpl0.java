package com.zentetix.miacore.components.transformers;

import android.view.View;
import android.widget.TextView;

import com.zentetix.miacore.R;

/**
 * Hides empty title, subtitle and price labels and shows them again once they have text.
 */
public class MIAProductCollectionCartCellTmpl0 extends BaseTransformer {

    @Override
    public void transform(View v) {
        // check for title label
        if(v.findViewById(R.id.title) != null && ((TextView)v.findViewById(R.id.title)).getText().length() < 1){
            v.findViewById(R.id.title).setVisibility(View.GONE);
        } else if(v.findViewById(R.id.title) != null){
            v.findViewById(R.id.title).setVisibility(View.VISIBLE);
        }
        // check for subtitle label
        if(v.findViewById(R.id.subtitle) != null && ((TextView)v.findViewById(R.id.subtitle)).getText().length() < 1){
            v.findViewById(R.id.subtitle).setVisibility(View.GONE);
        } else if(v.findViewById(R.id.subtitle) != null){
            v.findViewById(R.id.subtitle).setVisibility(View.VISIBLE);
        }
        // check for price label
        if(v.findViewById(R.id.priceLabel) != null && ((TextView)v.findViewById(R.id.priceLabel)).getText().length() < 1){
            v.findViewById(R.id.priceLabel).setVisibility(View.GONE);
        } else if(v.findViewById(R.id.priceLabel) != null){
            v.findViewById(R.id.priceLabel).setVisibility(View.VISIBLE);
        }
    }

}
