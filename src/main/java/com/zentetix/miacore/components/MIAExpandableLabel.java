/*
 * Displays a title above a collapsible text view, configured from args, with the body text
 * arriving later through the r_body_text receptor. onCreateView inflates the layout, reads the
 * settings and applies them to the views. Readiness is reported in onViewCreated, only after
 * expandableTextView has been assigned.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.widgets.MIAExpandableTextView;

@Receptors({
   @Receptor({"r_body_text", "onBodyText"})
})
public class MIAExpandableLabel extends MIABaseComponent {

    // These empty defaults stay in place when args are missing, because each read below then
    // throws and is caught.
    private String title_text = "";
    private String body_text = "";
    private String expand_text = "";
    private String compress_text = "";

    // The default of 100 gives 5 collapsed lines through the division by 20 below.
    private int compact_height = 100;

    private MIAExpandableTextView expandableTextView;

    private LinearLayout root;
    private TextView title;



    @Override
    public boolean hasUI() {
        return true;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
       // attachToRoot is false because the fragment framework attaches the returned view itself.
       root = (LinearLayout)LayoutInflater.from(getContext()).inflate(R.layout.mia_expandable_label, container, false);

       title = (TextView)root.findViewById(R.id.title_text);
       expandableTextView = (MIAExpandableTextView)root.findViewById(R.id.expand_text_view);

        try {
            title_text = getComponent().optJSONObject("args").optString("title_text");
        } catch(Exception e){
            e.printStackTrace();
        }
        try {
            expand_text = getComponent().optJSONObject("args").optString("expand_text");
        } catch(Exception e){
            e.printStackTrace();
        }
        try {
            compress_text = getComponent().optJSONObject("args").optString("compress_text");
        } catch(Exception e){
            e.printStackTrace();
        }
        try {
            // The value is parsed as a float and truncated, so "150.7" becomes 150. A missing
            // value gives "", which fails to parse and keeps the previous value.
            compact_height = (int)Float.parseFloat(getComponent().optJSONObject("args").optString("compact_height"));
        } catch(Exception e){
            e.printStackTrace();
        }
        
        title.setText(title_text);
        // Integer division: 100 gives 5 lines, 150 gives 7, and values under 20 give 0.
        expandableTextView.setMaxCollapsedLines(compact_height / 20);
        expandableTextView.setCollapseActionText(compress_text);
        expandableTextView.setExpandActionText(expand_text);

        styleComponent(root);

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Readiness is reported after the view exists, so receptors find the text view in place.
        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    @Override
    public Object onMessageReceived(String componentId, String targetComponentId, Object message) {
        return null;
    }


    private void onBodyText(Object message){
        // Null or non-String messages clear the body text.
        if(message != null && message instanceof String){
            this.expandableTextView.setText(message.toString());
        } else {
            this.expandableTextView.setText("");
        }
        // Runs after every text change, including when the text is cleared.
        this.expandableTextView.updateButtonState();
    }


}
