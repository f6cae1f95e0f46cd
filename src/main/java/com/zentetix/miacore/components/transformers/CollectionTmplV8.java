/*
 * Sizes a collection cell from the screen width and shows or hides its date box. The cell gets
 * full width and a height of three quarters of the display width. Its image0 fills the cell and
 * crops to fit. label2Box is shown only when both dd_label and mm_label have text.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.MIAImageView;

public class CollectionTmplV8 extends BaseTransformer {

    @Override
    public void transform(View v) {
        //resize
        float screenWidth = (1 * v.getResources().getDisplayMetrics().widthPixels);
        // Height is 0.75 of the display width in pixels, truncated to int, so a 1080 px wide
        // screen gives 810 px.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (0.75f * (screenWidth)));;
        v.setLayoutParams(params);

        if(v.findViewById(R.id.image0) != null){
            MIAImageView image0 = (MIAImageView)v.findViewById(R.id.image0);
            image0.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The new RelativeLayout params make image0 match its parent in both directions,
            // replacing any earlier size or rules.
            image0.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        TextView dd_label=(TextView)v.findViewById(R.id.dd_label);
        TextView mm_label=(TextView)v.findViewById(R.id.mm_label);
        View label2Box=(View)v.findViewById(R.id.label2Box);
        // If either date label is missing, label2Box keeps its current visibility.
        if(dd_label != null && mm_label != null){
            String dd_string= dd_label.getText().toString();
            String mm_string=mm_label.getText().toString();
            if(dd_string.length()==0 || mm_string.length()==0){
                label2Box.setVisibility(View.GONE);
            }else{
                label2Box.setVisibility(View.VISIBLE);
            }
        }
    }

}
