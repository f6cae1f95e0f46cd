/*
 * Sets label1 and label2 to GONE when their text is empty and to VISIBLE otherwise, so a view
 * transformed again after new text is bound shows the label again. A null view or a missing label
 * is skipped.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;
import android.widget.TextView;

import com.zentetix.miacore.R;

public class CollectionTmplV10 extends BaseTransformer {

    @Override
    public void transform(View v) {
        if (v != null) {
            // The casts assume these ids belong to TextViews.
            TextView label1 = (TextView) v.findViewById(R.id.label1);
            TextView label2 = (TextView) v.findViewById(R.id.label2);

            // Empty means zero characters, so a label holding only spaces stays visible.
            if (label1 != null && label1.getText().length() == 0) {
                label1.setVisibility(View.GONE);
            } else if(label1 != null){
                label1.setVisibility(View.VISIBLE);
            }

            if (label2 != null && label2.getText().length() == 0) {
                label2.setVisibility(View.GONE);
            } else if(label2 != null){
                label2.setVisibility(View.VISIBLE);
            }
        }
    }

}
