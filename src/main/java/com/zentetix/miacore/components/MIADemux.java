/*
 * Holds a JSON structure and a key, and emits the value found under that key. The structure and
 * key receptors set state. emit fires onValue with the keyed value when present, or else the whole
 * structure; structure_emit does both in order. When components are ready it asks its target for
 * data. A later dataChanged message is reduced to its keyed value and broadcast as setValue to
 * every component targeting this one. container.on_resume sends the keyed value of the saved
 * "dismissSegueData" object to the target.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.objectstore.ObjectStore;

import org.json.JSONObject;

@Receptors({@Receptor({"structure", "setStructure"}), @Receptor({"key", "setKey"}), @Receptor({"emit", "demuxEmit"}), @Receptor({"structure_emit", "setStructureAndEmit"})})
@Signals({@Signal({"value", "onValue"})})
public class MIADemux extends MIABaseComponent {

    // Starts empty; it is overwritten from args in onCreate and by the key receptor.
    private String key = "";
    // Null until setStructure receives a JSONObject.
    private JSONObject map = null;
    // Created in onCreate and read on container.on_resume, so onCreate must come first.
    private ObjectStore objectStore;

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        // Init object store..
        objectStore = new ObjectStore(getContext());

        // Load args
        try {
            // When args are missing, optJSONObject gives null and the call throws; the catch keeps
            // key as "".
            key = getComponent().optJSONObject("args").optString("key");
        } catch (Exception e) {
            e.printStackTrace();
        }

        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        MessageModel messageModel = new MessageModel();
        messageModel.setTrigger_event("dataRequested");
        // The extra info is the string "false", not a Boolean.
        messageModel.setExtra_info(Boolean.toString(false));
        getDispatcher().dispatchMessage(onTargetUidRequested(), messageModel);
    }

    @Override
    public Object onMessageReceived(String from_component_id, String from_component_name, Object object) {
        MessageModel messageModel = new MessageModel();
        if (object instanceof MessageModel)
            messageModel = (MessageModel) object;

        String trigger_event = messageModel.getTrigger_event();

        if (trigger_event.equalsIgnoreCase("getValue")) {
            MessageModel mdl = new MessageModel();
            mdl.setTrigger_event("getValueOfKey");
            mdl.setExtra_info(key);
        } else if (trigger_event.compareToIgnoreCase("container.on_resume") == 0) {
            // Nothing is sent unless the object store already holds "dismissSegueData".
            if (objectStore.contains("dismissSegueData") && key != null) {
                MessageModel mm = new MessageModel(null, null, "onResumed");
                // opt yields null for an absent key, so the target can receive a null message.
                mm.setMessage(objectStore.get("dismissSegueData", JSONObject.class).opt(key));
                getDispatcher().dispatchMessage(onTargetUidRequested(), mm);
            }
        } else if (trigger_event.equalsIgnoreCase("dataChanged")) {
            if (messageModel.getMessage() instanceof JSONObject) {
                JSONObject _data = (JSONObject) messageModel.getMessage();
                if (_data != null) {
                    // With key "price", data {"price":3} sends setValue 3, while data {} sends
                    // setValue null, so targets still get an explicit null.
                    MessageModel container_message = new MessageModel(_data.has(key) ? _data.opt(key) : null, null, "setValue");
                    // Unlike the other branches, this goes to every component targeting this uid
                    // rather than to one target.
                    getDispatcher().dispatchMessageToAllTargeting(getComponent().optString("uid"), container_message);
                }
            }
        }

        // Every branch returns null to the sender.
        return null;
    }

    private void setStructure(Object object) {
        // Non-JSONObject input keeps the previous map.
        if (object instanceof JSONObject) {
            map = (JSONObject) object;
        }
    }

    private void setKey(Object object) {
        if (object != null) {
            // Any object is stored as its string form, e.g. Integer 7 becomes "7".
            key = object.toString();
        }
    }

    private void demuxEmit(Object object) {
        // With map {"a":1}, key "a" emits 1, while key "b" (absent) emits the whole map {"a":1}.
        if (map != null && key != null && map.opt(key) != null) {
            fireSignal("onValue", map.opt(key));
        } else {
            fireSignal("onValue", map);
        }
    }

    private void setStructureAndEmit(Object object) {
        // The structure is set first so the emit sees it; a non-JSONObject argument leaves the old
        // map, which is then emitted.
        setStructure(object);
        demuxEmit(null);
    }
}
