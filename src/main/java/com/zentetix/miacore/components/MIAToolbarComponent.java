/*
 * Builds a horizontal row of tappable text buttons from the component's args, and tracks a page
 * stack to dim or light the back and forward buttons. onCreateView reads "align" and "buttons",
 * wraps each button entry in a ToolbarButton, and creates one TextView per button, tagged with its
 * sender_id. A tap fires a signal under that same id, which makeJunctionableAtRuntime registers
 * beforehand. Other components drive the stack through "updateStack" messages, and updateStack
 * finds the back and forward views by their tag, so onCreateView must have run first. A "getView"
 * message hands back the root layout.
 */
package com.zentetix.miacore.components;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MIAToolbarComponent extends MIABaseComponent  {
    /**
     * Root layout returned to the fragment and handed out in reply to a getView message.
     */
    private RelativeLayout view;
    private ArrayList<ToolbarButton> toolbarButtons;
    /**
     * Number of pages in the stack; it changes only when a new page is pushed, so back and forward
     * moves keep it.
     */
    private int stackSize = 0;
    /**
     * Zero-based position of the current page, starting at -1 so the first push lands on 0.
     */
    private int stackIndex = -1;

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public void makeJunctionableAtRuntime(Object objectInstance) {
        // Register a runtime signal for each button's sender_id
        if (getComponent() == null || getComponent().optJSONObject("args") == null || getComponent().optJSONObject("args").optJSONArray("buttons") == null) {
            return;
        }

        JSONArray buttonsSettings = getComponent().optJSONObject("args").optJSONArray("buttons");
        for (int i=0; i<buttonsSettings.length();i++) {
            Object sender_id =  buttonsSettings.optJSONObject(i).opt("sender_id");
            if  (sender_id != null) {
                // Both names of the runtime signal are the sender_id, the same string the click
                // listener passes to fireSignal, so a tap is routed under that id.
                runtimeSignals.add(new Signal.Runtime(sender_id.toString(), sender_id.toString()));
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        view = new RelativeLayout(getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout inner = new LinearLayout(getContext());
        inner.setOrientation(LinearLayout.HORIZONTAL);

        RelativeLayout.LayoutParams innerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Defaults to centred; a value other than center, left or right adds no rules, so
        // RelativeLayout places the row at its top-left.
        String align = "center";
        if (getComponent().has("args") && getComponent().optJSONObject("args") != null) {
            if (getComponent().optJSONObject("args").has("align")) {
                if (getComponent().optJSONObject("args").optString("align") != null)
                    align = getComponent().optJSONObject("args").optString("align");
            }
        }

        if (align.equalsIgnoreCase("center")) {
            innerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        }
        else if (align.equalsIgnoreCase("left")) {
            // Left and right alignment still centre the row vertically within the toolbar's
            // height.
            innerParams.addRule(RelativeLayout.CENTER_VERTICAL);
            innerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }
        else if (align.equalsIgnoreCase("right")) {
            innerParams.addRule(RelativeLayout.CENTER_VERTICAL);
            innerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        inner.setLayoutParams(innerParams);
        view.addView(inner);

        // Entries of the buttons array that are not JSON objects are skipped.
        toolbarButtons = new ArrayList<>();
        if (getComponent().has("args") && getComponent().optJSONObject("args") != null) {
            if (getComponent().optJSONObject("args").has("buttons") && getComponent().optJSONObject("args").optJSONArray("buttons") != null) {
                JSONArray buttonsSettings = getComponent().optJSONObject("args").optJSONArray("buttons");
                for (int i=0; i < buttonsSettings.length(); i++) {
                    JSONObject button = buttonsSettings.optJSONObject(i);
                    if (button != null) {
                        toolbarButtons.add(new ToolbarButton(button));
                    }
                }
            }
        }

        for (final ToolbarButton toolbarButton : toolbarButtons) {
            TextView textView = new TextView(getContext());
            // The sender_id tag is how updateStack later picks out the back and forward views.
            textView.setTag(toolbarButton.getSender_id());
            // A fixed cell of 80 by 56 dp is converted to pixels by screen density, so at density
            // 2.0 it is 160 by 112 px.
            LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams((int)(80*getContext().getResources().getDisplayMetrics().density), (int)(56*getContext().getResources().getDisplayMetrics().density));
            textView.setLayoutParams(textViewParams);
            textView.setGravity(Gravity.CENTER);
            textView.setText(toolbarButton.getTitle());
            textView.setTypeface(FontManager.getInstance(getContext()).getFont(toolbarButton.getFontFamily()));
            // setTextSize with a plain number is in scaled pixels (sp).
            textView.setTextSize(toolbarButton.getFontSize());
            textView.setTextColor(toolbarButton.getColor());
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fireSignal(toolbarButton.getSender_id(), toolbarButton.getSender_id());
                }
            });
            // Back and forward start dimmed to 0.4 alpha, which matches the empty stack where
            // neither move is possible.
            if (toolbarButton.getSender_id().equalsIgnoreCase("back") || toolbarButton.getSender_id().equalsIgnoreCase("forward")) {
                textView.setAlpha(0.4f);
            }
            inner.addView(textView);
            toolbarButton.setView(textView);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        styleComponent(view);
        componentIsReady();
    }

    @Override
    public Object onMessageReceived(String component_id, String component_class, Object message) {
        // This local variable shadows the field and stays null unless the message asks for the
        // view.
        RelativeLayout view = null;

        MessageModel messageModel = new MessageModel();
        if (message instanceof MessageModel) {
            messageModel = (MessageModel)message;
        }

        String trigger_event = messageModel.getTrigger_event();
        if (trigger_event.equalsIgnoreCase("getView")) {
            view = this.view;
        }
        else if (trigger_event.equalsIgnoreCase("updateStack")) {
            // A payload that is not a String reaches updateStack as null and counts as pushing a
            // new page.
            updateStack((messageModel.getMessage()!=null && messageModel.getMessage() instanceof String)?messageModel.getMessage().toString():null);
        }

        return view;
    }

    @Override
    public void onComponentsReady() {

    }

    /**
     * Moves the stack position and then resets button alpha. Null means a new page: the index
     * steps forward and the size is cut to index + 1, which drops any forward history. Traced from
     * the start: a push gives index 0 and size 1, with both buttons dimmed; a second push gives
     * index 1 and size 2, with back lit and forward dimmed; back then gives index 0, with back
     * dimmed and forward lit because 0 < 1.
     */
    private void updateStack(String sender_id){
        if (sender_id == null) {
            stackIndex++;
            stackSize = stackIndex+1;
        }
        else if (sender_id.equalsIgnoreCase("back")) {
            stackIndex--;
        }
        else if (sender_id.equalsIgnoreCase("forward")) {
            stackIndex++;
        }

        Logger.onChannel(Channel.DEBUG, "# WEB STACK : SIZE=" + stackSize+", INDEX="+stackIndex);

        // Alpha is reapplied to every back and forward button on each call, so several buttons
        // with the same id stay in step.
        for (ToolbarButton toolbarButton : toolbarButtons) {
            if (toolbarButton.getView().getTag().toString().equalsIgnoreCase("back"))
                toolbarButton.getView().setAlpha(stackIndex > 0 && stackSize > 1 ? 1f : 0.4f);

            if (toolbarButton.getView().getTag().toString().equalsIgnoreCase("forward"))
                toolbarButton.getView().setAlpha(stackIndex < (stackSize-1) && stackSize > 1 ? 1f : 0.4f);
        }
    }

    /**
     * Holds the settings parsed from one entry of the buttons array, with defaults for anything
     * absent, plus the TextView created for that entry.
     */
    class ToolbarButton {
        private String title="";
        private String sender_id="";
        private int fontSize=14;
        private String fontFamily="FontAwesome";
        private int color=Color.WHITE;
        private View view=null;

        ToolbarButton(JSONObject button){
            if (button != null) {
                if (button.has("title") && button.optString("title") != null)
                    title = button.optString("title");
                if (button.has("sender_id") && button.optString("sender_id") != null)
                    sender_id = button.optString("sender_id");
                // The font-size string is parsed as a float and truncated, so "14.7" gives 14;
                // Float.parseFloat throws NumberFormatException for a non-numeric value, and the
                // constructor does not catch it.
                if (button.has("styler") && button.optJSONObject("styler") != null && button.optJSONObject("styler").has("font-size") && button.optJSONObject("styler").optString("font-size") != null)
                    fontSize = (int)Float.parseFloat(button.optJSONObject("styler").optString("font-size"));
                if (button.has("styler") && button.optJSONObject("styler") != null && button.optJSONObject("styler").has("font-family") && button.optJSONObject("styler").optString("font-family") != null)
                    fontFamily = button.optJSONObject("styler").optString("font-family");
                // The color string goes through ColorParser; without one the text stays white.
                if (button.has("styler") && button.optJSONObject("styler") != null && button.optJSONObject("styler").has("color") && button.optJSONObject("styler").optString("color") != null)
                    color = ColorParser.parseColor(button.optJSONObject("styler").optString("color"));
            }
        }

        public String getTitle() {
            return title;
        }
        public String getSender_id() {
            return sender_id;
        }
        public int getFontSize() {
            return fontSize;
        }
        public String getFontFamily() {
            return fontFamily;
        }
        public int getColor() {
            return color;
        }
        public void setView(View view) {
            this.view = view;
        }
        public View getView() {
            return view;
        }
    }
}
