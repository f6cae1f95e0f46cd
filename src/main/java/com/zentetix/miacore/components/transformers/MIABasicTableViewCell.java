/*
 * Styles and trims a table cell after binding. It first assigns fonts from the shared FontManager
 * to the remove and cancel labels. It then treats the first and second property icon and caption
 * as pairs that are shown or hidden together. Finally it shows supportLabel only when it has text.
 * Every lookup is null-checked, so a layout lacking any of these views is still handled; a pair
 * changes only when both of its views are found.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

public class MIABasicTableViewCell extends BaseTransformer{

    public void transform(View v) {
        Logger.onChannel(Channel.DEBUG, "# MIABasicTableViewCell is transforming...");
        TextView remove_icon = (TextView)v.findViewById(R.id.remove_lbl);
        if(remove_icon != null){
            // FontManager is fetched for the view's own context, and the font is requested by file
            // name.
            remove_icon.setTypeface(FontManager.getInstance(v.getContext()).getFont("webfont.ttf"));
        }

        TextView cancel_label = (TextView)v.findViewById(R.id.cancel_lbl);
        if(cancel_label != null){
            cancel_label.setTypeface(FontManager.getInstance(v.getContext()).getFont("Roboto-Regular.ttf"));
        }

        TextView firstPropertyIconLabel=(TextView)v.findViewById(R.id.firstPropertyIconLabel);
        TextView firstPropertyCaptionLabel=(TextView)v.findViewById(R.id.firstPropertyCaptionLabel);
        // Both views of the pair must be found; if either is missing, the pair's visibility is
        // left as it was.
        if(firstPropertyIconLabel != null && firstPropertyCaptionLabel != null){
            String firstPropertyIconLabelBind= firstPropertyIconLabel.getText().toString();
            String firstPropertyCaptionLabelBind=firstPropertyCaptionLabel.getText().toString();
            // One empty side hides both, so an icon with no caption text hides the icon too and
            // the pair never shows half.
            if(firstPropertyIconLabelBind.length()==0 || firstPropertyCaptionLabelBind.length()==0){
                firstPropertyIconLabel.setVisibility(View.GONE);
                firstPropertyCaptionLabel.setVisibility(View.GONE);
            }else{
                firstPropertyIconLabel.setVisibility(View.VISIBLE);
                firstPropertyCaptionLabel.setVisibility(View.VISIBLE);
            }
        }
        TextView secondPropertyIconLabel=(TextView)v.findViewById(R.id.secondPropertyIconLabel);
        TextView secondPropertyCaptionLabel=(TextView)v.findViewById(R.id.secondPropertyCaptionLabel);
        // The second pair follows the same rule as the first but is checked independently, so one
        // pair can be hidden while the other shows.
        if(secondPropertyIconLabel != null && secondPropertyCaptionLabel != null){
            String secondPropertyIconLabelBind= secondPropertyIconLabel.getText().toString();
            String secondPropertyCaptionLabelBind=secondPropertyCaptionLabel.getText().toString();
            if(secondPropertyIconLabelBind.length()==0 || secondPropertyCaptionLabelBind.length()==0){
                secondPropertyIconLabel.setVisibility(View.GONE);
                secondPropertyCaptionLabel.setVisibility(View.GONE);
            }else{
                secondPropertyIconLabel.setVisibility(View.VISIBLE);
                secondPropertyCaptionLabel.setVisibility(View.VISIBLE);
            }
        }

        TextView supportLabel = (TextView)v.findViewById(R.id.supportLabel);
        // Empty means zero characters; the else-if null check keeps a missing supportLabel from
        // being touched.
        if(supportLabel != null && supportLabel.getText().toString().length() == 0){
            supportLabel.setVisibility(View.GONE);
        }else if(supportLabel != null){
            supportLabel.setVisibility(View.VISIBLE);
        }



    }

}
