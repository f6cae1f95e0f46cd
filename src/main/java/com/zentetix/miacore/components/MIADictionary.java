/*
 * Builds a JSON object from values that arrive on per-key runtime receptors, and emits it on
 * request. Key names come from args.keys. makeJunctionableAtRuntime adds an "r_<key>" receptor for
 * each key, which stores the received value under that key. The r_emit receptor fires s_out with
 * the collected object.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Receptors({@Receptor({"r_emit", "onEmit"})})
@Signals({@Signal({"s_out", "out"})})
public class MIADictionary extends MIABaseComponent {

    // Null until a keyed receptor first fires, so an emit before any value sends null.
    private JSONObject dictionary;
    // Key names from args; an empty array when args or keys are missing.
    private JSONArray keys;

    @Override
    public void makeJunctionableAtRuntime(Object object) {
        super.makeJunctionableAtRuntime(object);

        // create receptors
        storeKeys();
        for (int i = 0; i < keys.length(); i++) {

            final String key = keys.optString(i);

            // Receptors are appended at the end of runtimeReceptors; e.g. keys ["name","age"] give
            // r_name and r_age.
            runtimeReceptors.add(runtimeReceptors.size(), new Receptor.Runtime("r_" + key, "r_" + key, onUidRequested(), new Receptor.Runtime.Impl() {
                @Override
                public void call(Object object) {

                    if (dictionary == null) {
                        dictionary = new JSONObject();
                    }

                    try {
                        // A repeated value overwrites the earlier one, and in org.json putting
                        // null removes the key.
                        dictionary.put(key, object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }));
        }

    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        storeKeys();
        setRetainInstance(true);
        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    @Override
    public Object onMessageReceived(String from_component_id, String from_component_name, Object object) {
        return null;
    }

    private void storeKeys() {
        try {
            // Missing args make this throw; the catch substitutes an empty array.
            keys = getComponent().optJSONObject("args").optJSONArray("keys");
        } catch (Exception e) {
            keys = new JSONArray();
        }
        if (keys == null) {
            keys = new JSONArray();
        }
    }

    private void onEmit(Object object) {
        // The held object is passed without being copied here, so later keyed receptors keep
        // changing that same object.
        fireSignal("out", dictionary);
    }
}
