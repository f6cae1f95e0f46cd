/*
 * Gives a template's image0 view equal padding on all four sides, using the default_margin
 * dimension converted to whole pixels; a view without image0 is left unchanged.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.MIAImageView;

public class CellTmplHr9 extends BaseTransformer {

    @Override
    public void transform(View v) {
        if(v.findViewById(R.id.image0) != null){
            // The cast assumes the view with id image0 is an MIAImageView.
            MIAImageView image0 = (MIAImageView)v.findViewById(R.id.image0);
            image0.setPadding(image0.getResources().getDimensionPixelOffset(R.dimen.default_margin),
                    image0.getResources().getDimensionPixelOffset(R.dimen.default_margin),
                    image0.getResources().getDimensionPixelOffset(R.dimen.default_margin),
                    image0.getResources().getDimensionPixelOffset(R.dimen.default_margin));
        }
    }

}
