/*
 * Shows one line of centred white text whose content comes from the args, the target component or
 * incoming messages. onCreateView builds a vertical LinearLayout holding a TextView and fills it
 * from the localized "text" and "format" args through formatString. Once every component is ready,
 * the target is asked for a value, and a String reply replaces the shown text. Receptors let other
 * components read the text as the onText signal or set it, and a setValue message also overwrites
 * the display.
 */
package com.zentetix.miacore.components;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.StringUtils;

@Receptors ({
        @Receptor( {"read_text","getText"} ),
        @Receptor( {"set_text","setText"} )

})
@Signals ({
        @Signal( {"text","onText"} )
})
public class MIAUILabelComponent extends MIABaseComponent {

    private LinearLayout inner;
    private TextView textView;

    // Localized "text" arg; it is empty when missing and takes precedence over format when
    // non-empty.
    private String text;
    private String format;

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        inner = new LinearLayout(getContext());
        inner.setOrientation(LinearLayout.VERTICAL);
        inner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        textView = new TextView(getContext());
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Only top padding, taken from the default_margin dimension, separates the text from what
        // sits above it.
        textView.setPadding(0, getContext().getResources().getDimensionPixelOffset(R.dimen.default_margin), 0, 0);

        try {
            text = getComponent().optJSONObject("args").optString("text");
            text = StringUtils.localizeRaw(getContext(), text);
        }
        catch (Exception e) {
            text = "";
        }

        try {
            format = getComponent().optJSONObject("args").optString("format");
            format = StringUtils.localizeRaw(getContext(), format);
        }
        catch (Exception e) {
            format = "";
        }

        textView.setText(formatString());
        inner.addView(textView);

        return (inner!=null)? inner : new View(getContext());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Styling targets the TextView, not the wrapping layout.
        styleComponent(textView);
        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        MessageModel message = new MessageModel();
        message.setTrigger_event("getValue");

        // The target replies synchronously through dispatchMessage; a String reply is shown as is
        // and does not update the text field, so a later setText still uses the text and format
        // rules.
        Object response = getDispatcher().dispatchMessage(onTargetUidRequested(), message);
        if (response != null && response instanceof String) {
            textView.setText(response.toString());
        }
    }

    @Override
    public Object onMessageReceived(String component_id, String component_class, Object object) {
        MessageModel message = new MessageModel();
        if (object instanceof MessageModel) {
            message = (MessageModel)object;
        }
        if (message.getTrigger_event().equalsIgnoreCase("setValue") && message.getMessage() != null && message.getMessage() instanceof String) {
            textView.setText(message.getMessage().toString());
        }
        return null;
    }

    // Picks the first non-empty value of text and format, else the placeholder "<no-text>". For
    // example, text "Hi" with format "%s" shows "Hi", while empty text with that format shows
    // "%s".
    private String formatString() {
        String valueString = null;
        try {
            valueString = (text.length() > 0) ? text : (format.length() > 0) ? format : "<no-text>";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return valueString;
    }

    private void getText(Object object) {
        fireSignal("onText", textView.getText().toString());
    }

    // Non-String values are ignored; a String replaces text and the display is recomputed, so an
    // empty String falls back to format.
    private void setText(Object object) {
        if (object != null && object instanceof String) {
            text = object.toString();
            textView.setText(formatString());
        }
    }
}
