/*
 * Shows or hides the priceBox container based on two labels. The box is visible, with small-margin
 * padding on all sides, only when both points_value_lbl and points_desc have text. If either label
 * is missing, priceBox is not touched.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;
import android.widget.TextView;

import com.zentetix.miacore.R;

public class CollectionTmplV2 extends BaseTransformer{

    @Override
    public void transform(View v) {
        TextView priceLbl=(TextView)v.findViewById(R.id.points_value_lbl);
        TextView captionLbl=(TextView)v.findViewById(R.id.points_desc);
        View priceBox = (View)v.findViewById(R.id.priceBox);
        if(priceLbl != null && captionLbl != null){
            String priceBind= priceLbl.getText().toString();
            String captionBind=captionLbl.getText().toString();
            // Comparing with the empty literal is an emptiness test. For example, a price of 10
            // with no caption hides the whole box.
            if(priceBind.equalsIgnoreCase("") || captionBind.equalsIgnoreCase("")){
                priceBox.setVisibility(View.GONE);
            }else{
                priceBox.setVisibility(View.VISIBLE);
                // Padding is set only on the visible branch; hiding keeps whatever padding the box
                // already had.
                priceBox.setPadding(v.getResources().getDimensionPixelOffset(R.dimen.default_margin_small),
                        v.getResources().getDimensionPixelOffset(R.dimen.default_margin_small),
                        v.getResources().getDimensionPixelOffset(R.dimen.default_margin_small),
                        v.getResources().getDimensionPixelOffset(R.dimen.default_margin_small));
            }
        }
    }

}
