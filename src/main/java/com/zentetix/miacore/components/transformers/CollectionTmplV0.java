/*
 * Runs two independent passes over a bound collection cell: a visibility pass over the two points
 * labels, then a layout pass over points_bg. The label checks repeat findViewById each time and
 * never assume a label exists, while the layout pass expects points_bg to be present.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;

/**
 * Hides empty points labels (showing them again once they have text) and turns points_bg into a square with top-left margins.
 */
public class CollectionTmplV0 extends BaseTransformer {

    @Override
    public void transform(View v) {
        // instanceof is false for null, so a missing label skips the hide branch, and the else-if
        // null check then skips the show branch.
        if(v.findViewById(R.id.points_value_lbl) instanceof TextView && ((TextView)v.findViewById(R.id.points_value_lbl)).getText().length() == 0){
            v.findViewById(R.id.points_value_lbl).setVisibility(View.GONE);
        } else if(v.findViewById(R.id.points_value_lbl) != null){
            v.findViewById(R.id.points_value_lbl).setVisibility(View.VISIBLE);
        }
        if(v.findViewById(R.id.points_key_lbl) instanceof TextView && ((TextView)v.findViewById(R.id.points_key_lbl)).getText().length() == 0){
            v.findViewById(R.id.points_key_lbl).setVisibility(View.GONE);
        } else if(v.findViewById(R.id.points_key_lbl) != null){
            v.findViewById(R.id.points_key_lbl).setVisibility(View.VISIBLE);
        }

        // Width and height are read from the current layout params before those params are
        // replaced.
        int w = v.findViewById(R.id.points_bg).getLayoutParams().width;
        int h = v.findViewById(R.id.points_bg).getLayoutParams().height;
        int m = v.getResources().getDimensionPixelOffset(R.dimen.default_margin);
        // Both sides take the larger of the old width and height, so 80 by 120 px becomes 120 by
        // 120 px. The new RelativeLayout params carry no rules or margins from the old ones.
        RelativeLayout.LayoutParams lpv = new RelativeLayout.LayoutParams(Math.max(w, h), Math.max(w, h));
        lpv.leftMargin = m;
        lpv.topMargin = m;
        v.findViewById(R.id.points_bg).setLayoutParams(lpv);
}
}
