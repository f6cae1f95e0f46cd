/*
 * A two-button dialog whose title, message, button labels, click listeners and optional styles are
 * only stored by the setters and applied when show() runs build(). Each show sets the layout
 * again, looks up the four text views and copies the current field values into them. Setter calls
 * made after a show therefore take effect only at the next show.
 */
package com.zentetix.miacore.components.lccard;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIAStyler;

import org.json.JSONObject;

public class LCDialog extends Dialog{

    private String title;
    private String message;
    private String button0;
    private String button1;

    private JSONObject styles;

    private View.OnClickListener button0Listener;
    private View.OnClickListener button1Listener;

    private TextView titleTextView;
    private TextView messageTextView;
    private TextView button0TextView;
    private TextView button1TextView;

    public LCDialog(Context context, int theme) {
        super(context, theme);
    }

    public void setTitle(String title){
        this.title = title;
    }
    public void setMessage(String message){
        this.message = message;
    }
    public void setButton0(String button0){
        this.button0 = button0;
    }
    public void setButton1(String button1){
        this.button1 = button1;
    }
    public void setStyles(JSONObject styles){
        this.styles = styles;
    }
    public void setButton0Listener(View.OnClickListener listener){
        this.button0Listener = listener;
    }
    public void setButton1Listener(View.OnClickListener listener){
        this.button1Listener = listener;
    }

    private void build(){
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // requestWindowFeature must come before content is set; titleTextView is null only before
        // the first build, so the feature is requested once and later shows skip it.
        if(titleTextView==null) requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.lcdialog);

        WindowManager.LayoutParams windowAttributes = getWindow().getAttributes();
        windowAttributes.windowAnimations = android.R.anim.fade_in;
        getWindow().setAttributes(windowAttributes);


        titleTextView = (TextView)findViewById(R.id.title);
        messageTextView = (TextView)findViewById(R.id.message);
        button0TextView = (TextView)findViewById(R.id.button0);
        button1TextView = (TextView)findViewById(R.id.button1);

        titleTextView.setText(title);
        messageTextView.setText(message);
        button0TextView.setText(button0);
        button1TextView.setText(button1);
        button0TextView.setOnClickListener(button0Listener);
        button1TextView.setOnClickListener(button1Listener);

        // Styles come from the "style" object: "#" styles the root view, label0 the title, label1
        // the message, and button0 and button1 the buttons; without a "style" object the layout
        // keeps its own look.
        if(styles!=null && styles.optJSONObject("style")!=null){
            MIAStyler.bindStyle(getContext(), findViewById(R.id.root),styles.optJSONObject("style").optJSONObject("#"));
            MIAStyler.bindStyle(getContext(), titleTextView,styles.optJSONObject("style").optJSONObject("label0"));
            MIAStyler.bindStyle(getContext(), messageTextView,styles.optJSONObject("style").optJSONObject("label1"));
            MIAStyler.bindStyle(getContext(), button0TextView,styles.optJSONObject("style").optJSONObject("button0"));
            MIAStyler.bindStyle(getContext(), button1TextView,styles.optJSONObject("style").optJSONObject("button1"));
        }

    }

    @Override
    public void show() {
        // build runs before super.show so the content exists and is filled in when the dialog
        // appears.
        build();
        super.show();
    }

}
