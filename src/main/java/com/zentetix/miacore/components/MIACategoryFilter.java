/*
 * Turns a selected category into filter values for an adapter. Two parameter names come from args:
 * see_all_param and category_param. When "adapter.perform" delivers {"category": {...}}, a
 * non-empty uniqueid sets the category parameter to that id and the see-all parameter to "".
 * Otherwise, if parent_id is present, the category parameter is "" and the see-all parameter is
 * the parent_id. The filter map is fired as "adapter.did_perform_adaptions" only when both names
 * are configured, and then "adapter.did_perform" carries the chosen id.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.objectstore.ObjectStore;

import org.json.JSONException;
import org.json.JSONObject;

@Receptors({
        @Receptor({"adapter.perform", "adapterPerform"})
})
@Signals({
        @Signal({"adapter.did_perform","onDidPerform"}),
        @Signal({"adapter.did_perform_adaptions","onDidPerformAdaptions"})
})
public class MIACategoryFilter extends MIABaseComponent {

    private String seeAllKey;
    private String categoryIdKey;
    private ObjectStore objectStore;

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        // A missing args object or key yields "", which disables the filter map below;
        // onDidPerform still fires.
        seeAllKey = getComponent().has("args")
                && getComponent().optJSONObject("args") != null
                && getComponent().optJSONObject("args").has("see_all_param")
                ? getComponent().optJSONObject("args").optString("see_all_param") : "";
        categoryIdKey = getComponent().has("args") && getComponent().optJSONObject("args") != null
                && getComponent().optJSONObject("args").has("category_param")
                ? getComponent().optJSONObject("args").optString("category_param") : "";

        objectStore = new ObjectStore(getContext());

        componentIsReady();
    }

    @Override
    public void onComponentsReady() {

    }

    @Override
    public Object onMessageReceived(String componentId, String componentName, Object message) {
        return null;
    }



    // Example with category_param "cat" and see_all_param "see_all":
    // {"category":{"parent_id":"7"}} fires {"cat":"","see_all":"7"} and then "7";
    // {"category":{"uniqueid":"42"}} fires {"cat":"42","see_all":""} and then "42".
    private void adapterPerform(Object object) {
        if(object != null && object instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject)object;
            if(jsonObject.has("category") && jsonObject.opt("category") != null ) {
                JSONObject category = jsonObject.optJSONObject("category");
                // uniqueid takes priority; parent_id is used only when uniqueid is absent or
                // empty.
                if(category.has("uniqueid") && category.opt("uniqueid")!= null && category.optString("uniqueid").length()>0) {
                    if (seeAllKey.length() > 0 && categoryIdKey.length() > 0) {
                        JSONObject filters = new JSONObject();
                        try {
                            filters.put(categoryIdKey, category.optString("uniqueid"));
                            filters.put(seeAllKey, "");
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }
                        fireSignal("onDidPerformAdaptions", filters);
                    }
                    // This fires whether or not the parameter names are configured.
                    fireSignal("onDidPerform", category.optString("uniqueid"));
                }else if(category.has("parent_id") && category.opt("parent_id") != null) {
                    if (seeAllKey.length() > 0 && categoryIdKey.length() > 0) {
                        JSONObject filters = new JSONObject();
                        try {
                            filters.put(categoryIdKey, "");
                            filters.put(seeAllKey, category.optString("parent_id"));
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }
                        fireSignal("onDidPerformAdaptions", filters);
                    }
                    fireSignal("onDidPerform", category.optString("parent_id"));
                }
            }
        }
    }

}
