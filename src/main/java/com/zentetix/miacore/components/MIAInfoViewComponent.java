/*
 * Stacks a title above a message. Both are filled from args when the view is created, and both are
 * replaced together by a JSON object sent to set_data. Both text views are fields built in
 * onCreateView, so setData works only after creation.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;

import org.json.JSONObject;

/**
 * A title (tag "title") over a message (tag "message"), from args.title and args.message or from
 * the {"title", "message"} object that "set_data" receives.
 */
@Receptors({@Receptor({"set_data", "setData"})})
public class MIAInfoViewComponent extends MIABaseComponent {

    private TextView title;
    private TextView message;

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        title = new TextView(getActivity());
        title.setTag("title");
        message = new TextView(getActivity());
        message.setTag("message");
        layout.addView(title);
        layout.addView(message);
        try {
            // A null args makes the next line throw, and the catch leaves both texts empty.
            JSONObject args = getComponent().optJSONObject("args");
            // Initial texts go through MIASquid.get; texts from setData are set exactly as
            // received.
            title.setText(MIASquid.get(getActivity(), args.optString("title")));
            message.setText(MIASquid.get(getActivity(), args.optString("message")));
        } catch (Exception e) {
            e.printStackTrace();
        }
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

    private void setData(final Object object) {
        // Only title is checked, because message is assigned in the same method before it returns,
        // so it is non-null whenever title is. Non-object input is ignored.
        if (!(object instanceof JSONObject) || title == null || getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A missing key gives "", so sending {"title": "Hi"} clears the message.
                title.setText(((JSONObject) object).optString("title"));
                message.setText(((JSONObject) object).optString("message"));
            }
        });
    }
}
