/*
 * A component without a UI that resolves "$mia" expressions on request. Values arriving through
 * mutateData are resolved one string at a time through MIASquid: those containing ".context" are
 * resolved against this component's context object and the rest against the activity. The result
 * goes out on the signal that matches the input's shape: string, array or dictionary. setContext
 * replaces the context object used by later calls.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.JSONUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Receptors({
        @Receptor(value = {"mutate_data", "mutateData"}),
        @Receptor(value = {"set_context", "setContext"}),
})
@Signals({
        @Signal(value = {"value_dict", "onDictionaryValue"}),
        @Signal(value = {"value_string", "onStringValue"}),
        @Signal(value = {"value_array", "onArrayValue"}),
        @Signal(value = {"error", "onError"})
})
public class MIASquidComponent extends MIABaseComponent {

    // Starts null; onCreate fills it, and setContext can replace it.
    private JSONObject context;

    public MIASquidComponent() {
        this.context = null;
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The args context is read first, then replaced by the container's context manager value
        // whenever that call succeeds; the args value is kept only if that call throws.
        this.context = new JSONObject();
        try {
            this.context = this.getComponent().optJSONObject("args").optJSONObject("context");
        } catch (Exception e) {
            this.context = new JSONObject();
        }

        try {
            this.context = this.getMiaBaseComponentContainer().getContextManager().get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Retaining the instance keeps the context object across configuration changes.
        this.setRetainInstance(true);
        this.componentIsReady();
    }

    @Override
    public Object onMessageReceived(String emitter_id, String emitter_tag, Object object) {
        return null;
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    // Each string is resolved on its own, and null results are dropped. An array or object with no
    // results fires no signal. Since an unresolvable expression usually comes back unchanged,
    // plain text passes through as it is.
    private void mutateData(Object object) {
        if (object != null) {
            if (object instanceof String) {
                String in = object.toString();
                String ret;
                // A plain substring test: "$mia.app_settings.context_mode" also contains
                // ".context" and goes to getContext.
                if (in.contains(".context")) {
                    ret = MIASquid.getContext(JSONUtils.JSONObjectToHashMap(this.context), in);
                } else {
                    ret = MIASquid.get(this.getActivity(), in);
                }

                if (ret != null) {
                    this.fireSignal("onStringValue", ret);
                }
            } else if (object instanceof JSONArray) {
                JSONArray in = (JSONArray) object;
                JSONArray ret = new JSONArray();
                for (int i = 0; i < in.length(); i++) {
                    // optString gives the text form of non-string entries, so 5 becomes "5".
                    String val = in.optString(i);
                    if (val != null) {
                        if (val.contains(".context")) {
                            val = MIASquid.getContext(JSONUtils.JSONObjectToHashMap(this.context), val);
                        } else {
                            val = MIASquid.get(this.getActivity(), val);
                        }
                        if (val != null) {
                            ret.put(val);
                        }
                    }
                }
                if (ret.length() > 0) {
                    this.fireSignal("onArrayValue", ret);
                }
            } else if (object instanceof JSONObject) {
                JSONObject in = (JSONObject) object;
                JSONObject ret = new JSONObject();
                // Keys keep their names; only the values are resolved.
                Iterator<String> keys = in.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String val = in.optString(key);
                    if (val != null) {
                        if (val.contains(".context")) {
                            val = MIASquid.getContext(JSONUtils.JSONObjectToHashMap(this.context), val);
                        } else {
                            val = MIASquid.get(this.getActivity(), val);
                        }
                        if (val != null) {
                            try {
                                ret.put(key, val);
                            } catch (JSONException je) {
                                je.printStackTrace();
                            }
                        }
                    }
                }
                if (ret.length() > 0) {
                    this.fireSignal("onDictionaryValue", ret);
                }
            }
        }
    }

    // Null or non-JSONObject input is ignored; a JSONObject replaces the whole context rather than
    // merging into it.
    private void setContext(Object object) {
        if (object != null && object instanceof JSONObject) {
            this.context = (JSONObject) object;
        }
    }
}
