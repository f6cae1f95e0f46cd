package com.zentetix.miacore.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Text that shows at most a given number of lines while collapsed, with an action label under it
 * that expands it to its full length and collapses it again. The action shows only when the text
 * has more lines than the collapsed view holds.
 */
public class MIAExpandableTextView extends LinearLayout {

    /**
     * View that shows the text
     */
    private TextView textView;
    /**
     * Action label that expands or collapses the text
     */
    private TextView actionView;

    /**
     * Eight lines are shown collapsed unless set otherwise.
     */
    private int maxCollapsedLines = 8;
    private String expandActionText = "";
    private String collapseActionText = "";
    private boolean collapsed = true;

    public MIAExpandableTextView(Context context) {
        super(context);
        init();
    }

    public MIAExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MIAExpandableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);

        textView = new TextView(getContext());
        addView(textView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        actionView = new TextView(getContext());
        actionView.setGravity(Gravity.RIGHT);
        // Hidden until a layout shows the text is longer than the collapsed view.
        actionView.setVisibility(GONE);
        actionView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling reapplies the line limit and the label.
                collapsed = !collapsed;
                updateButtonState();
            }
        });
        addView(actionView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * @param maxCollapsedLines number of lines shown while collapsed
     */
    public void setMaxCollapsedLines(int maxCollapsedLines) {
        this.maxCollapsedLines = maxCollapsedLines;
        // Each setter reapplies the state so the change shows immediately.
        updateButtonState();
    }

    /**
     * @param collapseActionText label of the action while the text is expanded
     */
    public void setCollapseActionText(String collapseActionText) {
        this.collapseActionText = collapseActionText;
        updateButtonState();
    }

    /**
     * @param expandActionText label of the action while the text is collapsed
     */
    public void setExpandActionText(String expandActionText) {
        this.expandActionText = expandActionText;
        updateButtonState();
    }

    /**
     * Sets the text; it starts collapsed
     */
    public void setText(String text) {
        // New text always starts collapsed, whatever state the previous text was in.
        collapsed = true;
        textView.setText(text);
        updateButtonState();
    }

    /**
     * Applies the collapsed or expanded state to the text, and shows the action with its label
     * only when the text is longer than the collapsed view. The line count is known once the text
     * is laid out, so the action is settled after the next layout pass as well.
     */
    public void updateButtonState() {
        // Integer.MAX_VALUE removes the line limit while expanded.
        textView.setMaxLines(collapsed ? maxCollapsedLines : Integer.MAX_VALUE);
        actionView.setText(collapsed ? expandActionText : collapseActionText);
        // Posted so it runs after the pending layout. Before any layout getLineCount is 0, so the
        // action would stay hidden.
        post(new Runnable() {
            @Override
            public void run() {
                actionView.setVisibility(textView.getLineCount() > maxCollapsedLines ? VISIBLE : GONE);
            }
        });
    }
}
