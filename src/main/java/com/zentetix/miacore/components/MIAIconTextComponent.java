/*
 * Builds a row holding an icon glyph and a text label. Both are filled from the component's args
 * when the view is created, and later "set_text" input replaces only the label. The label is kept
 * in a field so setText can reach it, and setText does nothing until onCreateView has set that
 * field.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;

/**
 * An icon-font glyph (args.icon, tag "icon") beside a text (args.text, tag "text"); "set_text"
 * changes the text.
 */
@Receptors({@Receptor({"set_text", "setText"})})
public class MIAIconTextComponent extends MIABaseComponent {

    // Null until onCreateView runs; setText checks it for that reason.
    private TextView text;

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);

        TextView icon = new TextView(getActivity());
        icon.setTag("icon");
        // The args.icon string shows as an icon only when drawn with this icon font; in the
        // default typeface it would render as ordinary characters.
        icon.setTypeface(FontManager.getInstance(getActivity()).getFont("FontAwesome.otf"));
        text = new TextView(getActivity());
        text.setTag("text");
        // Left padding of 8 dp converted to pixels, separating the label from the icon; on a
        // display with density 2.0 this is 16 px.
        text.setPadding((int) (8 * getActivity().getResources().getDisplayMetrics().density), 0, 0, 0);
        // If args is missing, optJSONObject returns null and the next call throws. The catch keeps
        // view creation going, so both views stay empty but are still added to the row.
        try {
            icon.setText(getComponent().optJSONObject("args").optString("icon"));
            text.setText(MIASquid.get(getActivity(), getComponent().optJSONObject("args").optString("text")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        layout.addView(icon);
        layout.addView(text);

        setRootView(layout);
        styleComponent(layout);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        componentIsReady();
    }

    @Override
    public Object onMessageReceived(String uid, String name, Object object) {
        return null;
    }

    private void setText(final Object object) {
        // Input that arrives before the view exists, or after the fragment has detached, is
        // dropped rather than queued.
        if (object == null || text == null || getActivity() == null) return;
        // View changes must happen on the main thread, so the update is posted there and this
        // method can be called from any thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any object is shown through toString, so the number 5 shows as "5". Unlike the
                // initial text, this value is not passed through MIASquid.get.
                text.setText(object.toString());
            }
        });
    }
}
