/*
 * Builds a JSON object from key and value messages. "key" selects the current key, "value" stores
 * under it, "emit" fires "structure" with the whole object, and "value_emit" stores and then
 * emits. The object belongs to the instance, so values pile up across emits and are never cleared
 * here. The retained instance keeps it across configuration changes.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The opposite of {@link MIADemux}: stores each value it gets under the current key and emits the
 * whole structure.
 */
@Receptors({@Receptor({"key", "setKey"}), @Receptor({"value", "setValue"}), @Receptor({"emit", "muxEmit"}), @Receptor({"value_emit", "setValueAndEmit"})})
@Signals({@Signal({"structure", "onStructure"})})
public class MIAMux extends MIABaseComponent {

    // Empty means no key yet, and setValue drops values until one is set.
    private String key = "";
    private JSONObject map = new JSONObject();

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        try {
            // Missing args makes this throw, leaving the empty key; a missing "key" yields "" from
            // optString.
            key = getComponent().optJSONObject("args").optString("key");
        } catch (Exception e) {
        }
        componentIsReady();
    }

    @Override
    public Object onMessageReceived(String uid, String name, Object object) {
        return null;
    }

    private void setKey(Object object) {
        if (object != null) key = object.toString();
    }

    private void setValue(Object object) {
        // Values that arrive before any key is set are discarded without notice.
        if (key == null || key.length() == 0) return;
        try {
            // A null value is stored as JSONObject.NULL so the key stays in the output, whereas
            // putting null would remove the key.
            map.put(key, object == null ? JSONObject.NULL : object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void muxEmit(Object object) {
        // The argument is ignored, and the whole object gathered so far is emitted.
        fireSignal("onStructure", map);
    }

    private void setValueAndEmit(Object object) {
        setValue(object);
        muxEmit(null);
    }
}
