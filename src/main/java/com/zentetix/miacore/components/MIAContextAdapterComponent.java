/*
 * Wraps each object received on "adapt" in a JSON object under the key configured in "args" and
 * emits it on onEmit, then starts a new dictionary for the next call; it has no UI.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONException;
import org.json.JSONObject;

@Receptors({
        @Receptor({"adapt", "adaptContext"}),
})
@Signals({
        @Signal({"emit", "onEmit"}),
})
public class MIAContextAdapterComponent extends MIABaseComponent {

    private JSONObject dictionary;
    private String key;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        this.dictionary = new JSONObject();

        try {
            key = this.getComponent().optJSONObject("args").optString("key");
        } catch(Exception e) {
            // A null key, like the "" that optString returns for a missing key, makes every emit
            // an empty object.
            key = null;
        }

        this.componentIsReady();
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public Object onMessageReceived(String childComponentId, String childComponentReceptorName, Object parameters) {
        return null;
    }

    @SuppressWarnings("unused")
    private void adaptContext(Object object) {
        // For example, key "user" and object "x" emit {"user":"x"}. A null object makes org.json
        // remove the key, so {} is emitted instead.
        if(key != null && key.length() > 0 && this.dictionary.opt(key) == null) {
            try {
                this.dictionary.put(key, object);
            } catch(JSONException je) {
                je.printStackTrace();
            }
        }

        if(this.dictionary != null) {
            this.fireSignal("onEmit", this.dictionary);
            // A new dictionary after each emit keeps later calls from changing the object that
            // listeners already received.
            this.dictionary = new JSONObject();
        }
    }
}
