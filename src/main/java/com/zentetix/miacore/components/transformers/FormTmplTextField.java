/*
 * Sets the view's background to a drawable from Utils.getCustomDrawable, built from the view's
 * context and fixed arguments.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;

import com.zentetix.miacore.utils.Utils;

public class FormTmplTextField extends BaseTransformer {

    @Override
    public void transform(View v) {
        v.setBackgroundDrawable(Utils.getCustomDrawable(v.getContext(), -1, -1, -1, 0, 2, 0));
    }

}
