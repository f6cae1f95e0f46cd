/*
 * Non-visual component that opens the host activity's share panel for a JSON object. onCreate
 * reads a content type and three key names from args. showActivity uses those key names to pick
 * the URL, title and image out of the object, then updates and opens the panel. The @Receptors
 * declaration lists show_activity and showActivity as receptor names.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.core.NFCBaseActivity;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.social.SharePanel;

import java.util.HashMap;

import org.json.JSONObject;

@Receptors(
        @Receptor({"show_activity", "showActivity"})
)
public class MIAActivityComponent extends MIABaseComponent {

    private String content_type = "";
    private String kShareNameKey = "";
    private String kShareImageKey = "";
    private String kShareUrlKey = "";

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance, and so the fields read below, across configuration
        // changes.
        setRetainInstance(true);

        // Each field is read in its own try, so a missing args or content_conf object leaves only
        // that field empty.
        try { content_type = getComponent().optJSONObject("args").optString("content_type"); } catch(Exception e) { e.printStackTrace(); }
        try { kShareNameKey = getComponent().optJSONObject("args").optJSONObject("content_conf").optString("kShareNameKey"); } catch(Exception e) { e.printStackTrace(); }
        try { kShareImageKey = getComponent().optJSONObject("args").optJSONObject("content_conf").optString("kShareImageKey"); } catch(Exception e) { e.printStackTrace(); }
        try { kShareUrlKey = getComponent().optJSONObject("args").optJSONObject("content_conf").optString("kShareUrlKey"); } catch(Exception e) { e.printStackTrace(); }

        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    @Override
    public Object onMessageReceived(String uid, String name, Object message) {
        return null;
    }

    private void showActivity(Object object) {
        // Null or non-JSONObject input is ignored.
        if(object != null && object instanceof JSONObject){
            JSONObject jsonObject = (JSONObject) object;
            HashMap<String, Object> contents = new HashMap<>();

            contents.put("Id", jsonObject.optString("uniqueid"));
            // Values come from the keys configured in content_conf; e.g. a kShareUrlKey of "link"
            // reads the object's "link" value, and a missing key yields an empty string.
            contents.put("Url", jsonObject.optString(kShareUrlKey));
            contents.put("Title", jsonObject.optString(kShareNameKey));
            contents.put("Image", jsonObject.optString(kShareImageKey));
            contents.put("sectionId", "events");
            contents.put("contentId", content_type);

            // The host activity must be an NFCBaseActivity, or this cast throws.
            SharePanel sharePanel = ((NFCBaseActivity)getActivity()).getSharePanel();

            sharePanel.updateContents(contents);
            sharePanel.open();
        }
    }

}
