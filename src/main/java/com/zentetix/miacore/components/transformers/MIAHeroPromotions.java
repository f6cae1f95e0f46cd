/*
 * Toggles seven parts of a promotion hero view between GONE and VISIBLE, depending on whether
 * their label text is empty. Six labels control their own visibility. badgeLabel instead controls
 * its enclosing badgeView, so the whole badge disappears together. None of these lookups are
 * null-checked, so each id is expected to exist as a TextView in the view.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;
import android.widget.TextView;

import com.zentetix.miacore.R;

public class MIAHeroPromotions extends BaseTransformer{


    public void transform(View v) {
        if(v != null){
            // The badge text decides the visibility of badgeView rather than of the label itself,
            // so an empty badgeLabel hides badgeView and everything inside it.
            if(((TextView)v.findViewById(R.id.badgeLabel)).getText().length() == 0){
                v.findViewById(R.id.badgeView).setVisibility(View.GONE);
            }else{
                v.findViewById(R.id.badgeView).setVisibility(View.VISIBLE);
            }

            if(((TextView)v.findViewById(R.id.headlineLabel)).getText().length() == 0){
                v.findViewById(R.id.headlineLabel).setVisibility(View.GONE);
            }else{
                v.findViewById(R.id.headlineLabel).setVisibility(View.VISIBLE);
            }

            if(((TextView)v.findViewById(R.id.subheadLabel)).getText().length() == 0){
                v.findViewById(R.id.subheadLabel).setVisibility(View.GONE);
            }else{
                v.findViewById(R.id.subheadLabel).setVisibility(View.VISIBLE);
            }

            if(((TextView)v.findViewById(R.id.bodyLabel)).getText().length() == 0){
                v.findViewById(R.id.bodyLabel).setVisibility(View.GONE);
            }else{
                v.findViewById(R.id.bodyLabel).setVisibility(View.VISIBLE);
            }

            if(((TextView)v.findViewById(R.id.captionLabel)).getText().length() == 0){
                v.findViewById(R.id.captionLabel).setVisibility(View.GONE);
            }else{
                v.findViewById(R.id.captionLabel).setVisibility(View.VISIBLE);
            }

            // originalPriceLabel and priceLabel are judged separately, so a price can show without
            // an original price.
            if(((TextView)v.findViewById(R.id.originalPriceLabel)).getText().length() == 0){
                v.findViewById(R.id.originalPriceLabel).setVisibility(View.GONE);
            }else{
                v.findViewById(R.id.originalPriceLabel).setVisibility(View.VISIBLE);
            }

            if(((TextView)v.findViewById(R.id.priceLabel)).getText().length() == 0){
                v.findViewById(R.id.priceLabel).setVisibility(View.GONE);
            }else{
                v.findViewById(R.id.priceLabel).setVisibility(View.VISIBLE);
            }
        }
    }

}
