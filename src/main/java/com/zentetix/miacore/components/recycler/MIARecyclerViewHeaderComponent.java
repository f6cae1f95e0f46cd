/*
 * Builds a one-item header data model with no UI of its own and hands it to its parent component.
 * The header item carries fixed "uniqueid" and "title" values, which MIARecyclerViewAdapter
 * compares against to give the row header sizing, plus text and image taken from "args.data".
 * onCreate wraps that item with "args.bindings" in a MIADataProvider before signalling readiness,
 * and onComponentsReady then dispatches that provider to the parent uid, so it relies on onCreate
 * having run first. Incoming messages return the component itself or its raw header text.
 */
package com.zentetix.miacore.components.recycler;

import android.os.Bundle;

import com.zentetix.miacore.components.MIADataProvider;
import com.zentetix.miacore.components.MIASquid;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.listeners.RecyclerViewHeaderListener;
import com.zentetix.miacore.components.models.MessageModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MIARecyclerViewHeaderComponent extends MIABaseComponent {

    private MIADataProvider dataProvider;

    /**
     * These constants are written into the header item; MIARecyclerViewAdapter matches unique_id
     * to recognise header rows.
     */
    public static final String title = "recycler_header_item";
    public static final String unique_id = "456123";

    public RecyclerViewHeaderListener getRecyclerViewHeaderListener() {
        return recyclerViewHeaderListener;
    }

    private RecyclerViewHeaderListener recyclerViewHeaderListener = new RecyclerViewHeaderListener() {
        @Override
        public JSONObject onRecyclerViewHeaderTargetRequested() {
            JSONObject targetObject = new JSONObject();
            try {
                targetObject.put("uniqueid", unique_id);
                targetObject.put("title", title);
            } catch (JSONException je) {
                je.printStackTrace();
            }
            try {
                // A missing "args" or "data" throws inside this try, so the item is returned
                // without "text".
                String text = getComponent().optJSONObject("args")
                        .optJSONObject("data").optString("text");
                // A squid reference is resolved first against the activity; if that returns the
                // text unchanged, the container is tried, and its result is used only when it is
                // non-empty and differs from the text.
                if (text != null && MIASquid.isSquid(text)) {
                    String out = MIASquid.get(getActivity(), text);
                    if ((text).equalsIgnoreCase(out)) {
                        out = MIASquid.getContext(getMiaBaseComponentContainer(), text);
                        if (out != null && out.length() > 0 && !(text).equalsIgnoreCase(out)) {
                            text = out;
                        }
                    } else {
                        text = out;
                    }
                }
                targetObject.put("text", text);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                targetObject.put("image", getComponent().optJSONObject("args")
                        .optJSONObject("data")
                        .optString("image"));
            } catch (Exception e){
                e.printStackTrace();
            }
            return targetObject;
        }
    };

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRetainInstance(true);

        // onCreate requires an "args" object; when "bindings" is absent, putting the null value
        // leaves the "bindings" key out of dataModel.
        JSONArray bindings = getComponent().optJSONObject("args").optJSONArray("bindings");
        JSONArray data_ = new JSONArray();
        JSONObject dataModel = new JSONObject();
        data_.put(recyclerViewHeaderListener.onRecyclerViewHeaderTargetRequested());
        try {
            dataModel.put("data", data_);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        try {
            dataModel.put("bindings", bindings);
        } catch (JSONException je) {
            je.printStackTrace();
        }

        dataProvider = new MIADataProvider(getActivity(), dataModel, bindings, getComponent(), getRules(), true);
        this.componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        MessageModel messageModel = new MessageModel();
        messageModel.setTrigger_event("listHeaderDataProvider");
        messageModel.setExtra_info(dataProvider);
        String parentUID = onParentUidRequested();
        // The provider travels as the extra info of a "listHeaderDataProvider" message sent to the
        // uid returned by onParentUidRequested.
        getDispatcher().dispatchMessage(parentUID, messageModel, "FORCE_ARRIVAL");
    }

    @Override
    public Object onMessageReceived(String sender_uid, String channel, Object message) {
        String trigger_event = "";
        MessageModel messageModel = new MessageModel();
        if (message instanceof MessageModel) {
            messageModel = (MessageModel) message;
        }
        Object obj = null;
        trigger_event = messageModel.getTrigger_event();

        // Any trigger other than these two makes the method return null.
        if (trigger_event.equalsIgnoreCase("buildRecyclerViewHeader")) {
            messageModel = new MessageModel();
            messageModel.setExtra_info(this);
            obj = messageModel;
        } else if (trigger_event.equalsIgnoreCase("onRequestArgsDataText")) {
            String text = getComponent().optJSONObject("args").optJSONObject("data").optString("text");
            obj = text;
        }
        return obj;
    }
}
