/*
 * Shows one product's image, name, points and description in a vertical stack. A single bind
 * method fills the views from args.data at creation and from any JSON object later sent to
 * set_data. All four views are fields built in onCreateView, so bind and setData rely on creation
 * having happened first.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.core.MIAImageView;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;

import org.json.JSONObject;

/**
 * Detail of a loyalty product: image (tag "imageView"), name ("label1"), points ("label2") and
 * description ("label3"), from args.data or from the object "set_data" receives.
 */
@Receptors({@Receptor({"set_data", "setData"})})
public class MIALoyaltyDetailProductComponent extends MIABaseComponent {

    private MIAImageView image;
    private TextView name;
    private TextView points;
    private TextView description;

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        image = new MIAImageView(getActivity());
        image.setTag("imageView");
        name = new TextView(getActivity());
        name.setTag("label1");
        points = new TextView(getActivity());
        points.setTag("label2");
        description = new TextView(getActivity());
        description.setTag("label3");
        layout.addView(image);
        layout.addView(name);
        layout.addView(points);
        layout.addView(description);
        try {
            // A missing args throws and is swallowed; a missing data reaches bind as null. Either
            // way the views stay empty.
            bind(getComponent().optJSONObject("args").optJSONObject("data"));
        } catch (Exception e) {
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

    private void bind(JSONObject data) {
        // Nothing changes for null, so the earlier values stay on screen.
        if (data == null) return;
        // Each missing key sets its text to "", so a partial object clears the fields it omits.
        // Points is shown as text whatever its JSON type, so 150 shows as "150".
        name.setText(data.optString("name"));
        points.setText(data.optString("points"));
        description.setText(data.optString("description"));
        // The image is replaced only when a url is given, so an object without "image" keeps the
        // previous picture while the texts are cleared.
        if (data.optString("image").length() > 0) image.loadImage(data.optString("image"), true);
    }

    private void setData(final Object object) {
        // name serves as the check that onCreateView has run; non-object input is ignored.
        if (!(object instanceof JSONObject) || name == null || getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // bind changes views, so it runs on the UI thread.
                bind((JSONObject) object);
            }
        });
    }
}
