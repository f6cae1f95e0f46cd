/*
 * A vertical LinearLayout that stacks an inflated header row above a collapsible block of
 * label/value rows. The block starts hidden. A tap on the header's container, or on the view
 * itself, shows or hides it, swaps the header icon and calls the optional listener. addFieldsViews
 * builds one row per map in the list. The setters recolour the dividers and the header background,
 * and set the title and its font.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The header is always child 0 and fieldsContainer is child 1, so the rows render under the
 * header.
 */
public class MIAViewContainer extends LinearLayout {

    protected ArrayList<HashMap<String,String>> fields = new ArrayList<HashMap<String, String>>();
    protected LayoutInflater inflater;
    protected RelativeLayout container;
    protected TextView textHeader;
    protected View divider1,divider2;
    protected LinearLayout fieldsContainer;
    protected AwesomeTextView icon;
    protected OnUserInteractionListener onUserInteractionListener;

    public MIAViewContainer(Context context) {
        super(context);
        init(context);
    }

    public MIAViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MIAViewContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Called by every constructor, so header lookups and click handling exist however the view is
     * created.
     */
    protected void init(Context context){
        this.setOrientation(LinearLayout.VERTICAL);
        inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The header is inflated with attachToRoot false and then added explicitly, so it is added
        // exactly once, at the top.
        View header = inflater.inflate(R.layout.mia_view_container_header,MIAViewContainer.this,false);
        this.addView(header);
        divider1 = header.findViewById(R.id.divider1);
        divider2 = header.findViewById(R.id.divider2);
        icon = (AwesomeTextView) header.findViewById(R.id.icon);
        textHeader = (TextView) header.findViewById(R.id.headerText);
        // This lookup goes through the view's own hierarchy, so it only finds the container
        // because the header was added on the line above.
        container = (RelativeLayout) findViewById(R.id.container);
        fieldsContainer = new LinearLayout(context);
        fieldsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        // The rows start as GONE and take no space, so the first tap opens them.
        fieldsContainer.setVisibility(View.GONE);
        fieldsContainer.setOrientation(VERTICAL);
        addView(fieldsContainer);
        container.setClickable(true);
        container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The visibility state is the only open/closed flag. GONE means open it now, and
                // anything else means close it. The listener is optional, so it is called only
                // when set, after the visibility change.
                if (fieldsContainer.getVisibility() == View.GONE) {
                    fieldsContainer.setVisibility(View.VISIBLE);
                    icon.setIcon("f077");
                    if (onUserInteractionListener != null) {
                        onUserInteractionListener.onOpened();
                    }
                } else {
                    fieldsContainer.setVisibility(View.GONE);
                    icon.setIcon("f078");
                    if (onUserInteractionListener != null) {
                        onUserInteractionListener.onClosed();
                    }
                }
            }
        });

        // Same toggle as above, but for taps on the whole view rather than the header container.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fieldsContainer.getVisibility() == View.GONE) {
                    fieldsContainer.setVisibility(View.VISIBLE);
                    icon.setIcon("f077");
                    if (onUserInteractionListener != null) {
                        onUserInteractionListener.onOpened();
                    }
                } else {
                    fieldsContainer.setVisibility(View.GONE);
                    icon.setIcon("f078");
                    if (onUserInteractionListener != null) {
                        onUserInteractionListener.onClosed();
                    }
                }
            }
        });

    }

    public void setDividersColor(int color){
        divider1.setBackgroundColor(color);
        divider2.setBackgroundColor(color);
    }

    public void setHeaderTitle(String title){
        textHeader.setText(title);
        textHeader.setTypeface(FontManager.getInstance(getContext()).getFont("MuseoSans-500"));
    }

    public void setHeaderBackgroundColor(int color){
        container.setBackgroundColor(color);
    }

    /**
     * A null or empty list changes nothing. Rows are appended and never cleared, so a second call
     * adds more rows below the first ones.
     */
    public void addFieldsViews(ArrayList<HashMap<String,String>> fields){
        if(fields == null || fields.size() == 0)
            return;

        // Converts 10 dp to pixels, truncated by the int cast. At density 2.0 this is 20 px, used
        // on all four sides of each row.
        int margin10dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());

        for(int i=0; i < fields.size(); i++){
            LinearLayout fieldContainer = new LinearLayout(getContext());
            fieldContainer.setOrientation(LinearLayout.HORIZONTAL);
            fieldContainer.setPadding(margin10dp,margin10dp,margin10dp,margin10dp);
            // Ids come from the index within this call. For i = 2 the row gets 203, the label 25
            // and the value 50. Because i restarts at 0 each call, repeated calls reuse the same
            // ids.
            fieldContainer.setId(i*100 + 3);

            TextView labelView = new TextView(getContext());
            // Width 0 with weight 1 on both text views gives the label and the value equal halves
            // of the row.
            labelView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            labelView.setTextColor(ColorParser.parseColor("#666666"));
            labelView.setId(i*10 + 5);
            labelView.setTypeface(FontManager.getInstance(getContext()).getFont("MuseoSans-300"));

            TextView valueView = new TextView(getContext());
            valueView.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1.0f));
            valueView.setTextColor(ColorParser.parseColor("#333333"));
            // The value is right-aligned within its half, so values line up on the right edge.
            valueView.setGravity(Gravity.RIGHT);
            valueView.setId(i*10 + 30);

            fieldContainer.addView(labelView);
            fieldContainer.addView(valueView);

            // Each map is read only by the keys "label" and "value". Other keys are ignored.
            HashMap<String,String> hashMap = fields.get(i);
            String label = hashMap.get("label");
            String value = hashMap.get("value");

            labelView.setText(label);
            valueView.setText(value);

            // New rows go into the shared fields block, so they stay hidden until it is opened.
            fieldsContainer.addView(fieldContainer);

        }
    }

    public OnUserInteractionListener getOnUserInteractionListener() {
        return onUserInteractionListener;
    }

    public void setOnUserInteractionListener(OnUserInteractionListener onUserInteractionListener) {
        this.onUserInteractionListener = onUserInteractionListener;
    }

    /**
     * onOpened fires after the rows are shown, and onClosed fires after they are hidden, from
     * either tap target.
     */
    public static interface OnUserInteractionListener{
        void onOpened();
        void onClosed();
    }

}
