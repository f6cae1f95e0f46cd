/*
 * A tappable row that carries a data payload. It builds a horizontal LinearLayout in code, with a
 * title TextView that stretches to fill the row and a disclosure TextView sized to its text, and
 * reads both texts from the component's "args" JSON. Data that arrives through the "r_data"
 * receptor is stored, and every click fires "s_touched_up" with the last stored value.
 * setMIAUIKitState styles the root through Styler and remembers the last state that was not
 * highlighted, so a highlight has a state to fall back to. componentIsReady is called only after
 * the view exists.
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
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.style.Styler;
import com.zentetix.miauikit.MIAUIKitViewState;

import org.json.JSONObject;

/**
 * The receptor routes incoming "r_data" payloads to the private onData method, which only stores
 * them.
 */
@Receptors({
        @Receptor({"r_data", "onData"})
})

@Signals({
        // The click payload is whatever onData stored last, or null if no data has arrived yet.
        @Signal({"s_touched_up", "onTouchedUp"})
})
public class MIAButtonComponent extends MIABaseComponent {

    private LinearLayout root;
    private TextView title_text_view;
    private TextView disclosure_text_view;

    private String title_text = "";
    private String disclosure_text = "";


    // Holds the last state that was not HIGHLIGHTED; it is passed to Styler as the fallback
    // whenever a highlight is applied.
    private MIAUIKitViewState state = MIAUIKitViewState.NORMAL;

    // Written by onData and read at click time, so a tap always sends the most recent value
    // received before it.
    private Object data = null;

    @Override
    public boolean hasUI() {
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // Each read has its own try, so a failure reading one text leaves that field at its ""
        // default without losing the other; optString itself returns "" for a missing key.
        try{
            title_text = getComponent().optJSONObject("args").optString("title_text");
        }catch (Exception e){
            e.printStackTrace();
        }

        try{
            disclosure_text = getComponent().optJSONObject("args").optString("disclosure_text");
        }catch (Exception e){
            e.printStackTrace();
        }

        root = new LinearLayout(getContext());
        // Filling the parent on both axes makes the ripple foreground and the click area cover the
        // whole space the host gives the row.
        ViewGroup.LayoutParams root_params  = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root.setLayoutParams(root_params);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL| Gravity.LEFT);
        root.setForeground(getResources().getDrawable(R.drawable.default_ripple));
        root.setClickable(true);
        root.setFocusable(true);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The signal is fired by its method name, which the @Signals entry maps to the
                // external "s_touched_up" name.
                fireSignal("onTouchedUp", data);
            }
        });

        title_text_view = new TextView(getContext());

        // A width of 0 with weight 1 gives the title all the space left after the disclosure view
        // measures itself. For example, a 360px row with a 40px disclosure leaves 320px for the
        // title; setLines(1) keeps the row one line tall.
        LinearLayout.LayoutParams title_text_params = new
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        title_text_params.gravity = Gravity.CENTER_VERTICAL|Gravity.LEFT;
        title_text_params.weight = 1;


        title_text_view.setTag("title");
        title_text_view.setLayoutParams(title_text_params);
        title_text_view.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
        title_text_view.setTextColor(Color.BLACK);
        title_text_view.setTextSize(16);
        title_text_view.setLines(1);
        title_text_view.setTypeface(FontManager.getInstance(getContext()).getFont(""));
        title_text_view.setText(title_text);
        title_text_view.setPadding(
                getResources().getDimensionPixelOffset( R.dimen.default_margin_small),
                getResources().getDimensionPixelOffset( R.dimen.default_margin_tiny),
                getResources().getDimensionPixelOffset( R.dimen.default_margin_small),
                getResources().getDimensionPixelOffset( R.dimen.default_margin_tiny)
        );
        root.addView(title_text_view);

        disclosure_text_view = new TextView(getContext());
        disclosure_text_view.setTag("disclosure");
        LinearLayout.LayoutParams disclosure_text_params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        disclosure_text_params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        disclosure_text_view.setLayoutParams(disclosure_text_params);
        disclosure_text_view.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
        disclosure_text_view.setTextColor(Color.BLACK);
        disclosure_text_view.setTextSize(16);
        disclosure_text_view.setLines(1);
        // The disclosure view uses the FontAwesome typeface, so the characters in disclosure_text
        // are drawn with that font's glyphs.
        disclosure_text_view.setTypeface(FontManager.getInstance(getContext()).getFont("FontAwesome"));
        disclosure_text_view.setText(disclosure_text);
        disclosure_text_view.setPadding(
                getResources().getDimensionPixelOffset( R.dimen.default_margin_small),
                getResources().getDimensionPixelOffset( R.dimen.default_margin_tiny),
                getResources().getDimensionPixelOffset( R.dimen.default_margin_small),
                getResources().getDimensionPixelOffset( R.dimen.default_margin_tiny)
        );
        root.addView(disclosure_text_view);



        // The initial style is applied only here, because Styler works on root, which has to exist
        // first.
        setMIAUIKitState(MIAUIKitViewState.NORMAL, getRules());

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        componentIsReady();
    }

    @Override
    public void onComponentsReady(){
        super.onComponentsReady();
    }

    // Incoming messages are ignored; this component is driven only through its receptor and by
    // clicks.
    @Override
    public Object onMessageReceived(String componentId, String componentName, Object message) {
        return null;
    }

    @Override
    public void setMIAUIKitState(MIAUIKitViewState state, Object rules) {
        super.setMIAUIKitState(state, rules);
        // Null rules, or rules that are not a JSONObject, skip styling, but the base class has
        // already received the new state.
        if(rules != null) {
            if (rules instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) rules;
                // HIGHLIGHTED is never stored. For example, DISABLED then HIGHLIGHTED keeps
                // this.state at DISABLED, and Styler gets DISABLED as the fallback; for any other
                // state the fallback passed is NORMAL.
                if(state != MIAUIKitViewState.HIGHLIGHTED)
                    this.state = state;
                Styler.applyStyleFromState(getContext(),
                        root,
                        jsonObject,
                        state, (state == MIAUIKitViewState.HIGHLIGHTED)?this.state:MIAUIKitViewState.NORMAL);
            }
        }
    }





    // Replaces any earlier payload and redraws nothing; the value only matters to the next click.
    private void onData(final Object object){
        data = object;
    }

}
