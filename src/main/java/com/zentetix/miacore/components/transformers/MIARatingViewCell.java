/*
 * Adjusts a rating cell after binding. The reply container shows if either the reply title or the
 * reply content has text. reviewLabel and locationLabel each show only when non-empty. Apart from
 * the null check on v, all these views are expected to exist as TextViews or views.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;
import android.widget.TextView;

import com.zentetix.miacore.R;

public class MIARatingViewCell extends BaseTransformer{



    public void transform(View v){

        if(v != null){
            boolean isReplyTitleLabelEmpty = ((TextView) v.findViewById(R.id.replyTitleLabel)).getText().length() == 0;
            boolean isReplyContentLabelEmpty = ((TextView) v.findViewById(R.id.replyContentLabel)).getText().length() == 0;
            // The container hides only when both reply labels are empty, so a title with no
            // content still shows the reply.
            if(isReplyTitleLabelEmpty && isReplyContentLabelEmpty){
                v.findViewById(R.id.replyContainer).setVisibility(View.GONE);
            }else{
                v.findViewById(R.id.replyContainer).setVisibility(View.VISIBLE);
            }

            if(((TextView) v.findViewById(R.id.reviewLabel)).getText().length() == 0){
                v.findViewById(R.id.reviewLabel).setVisibility(View.GONE);
            }else{
                v.findViewById(R.id.reviewLabel).setVisibility(View.VISIBLE);
            }

            if(((TextView)v.findViewById(R.id.locationLabel)).getText().length() == 0){
                v.findViewById(R.id.locationLabel).setVisibility(View.GONE);
            }else{
                v.findViewById(R.id.locationLabel).setVisibility(View.VISIBLE);
            }
        }

    }


}
