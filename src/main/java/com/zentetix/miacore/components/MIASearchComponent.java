/*
 * Keeps a set of search filters for a component with no UI, hands them out or updates them in
 * reply to dispatcher messages, and can start a new search. onCreate reads three things from the
 * component args: the filter parameter name, a copy of the configured default_filters and the data
 * source uid. It then registers with the dispatcher under that uid and only after that reports
 * itself ready. onMessageReceived answers "getFilters", "setFilter" and "clearFilters" against the
 * shared default_filters object. beginSearchWithEvent replaces the filters with one value,
 * announces them through the onFilter signal and asks the linked data source to reload.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.JSONParser;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

@Receptors(
        @Receptor({"search.begin_with_event", "beginSearchWithEvent"}))
@Signals(
        {@Signal({"search.storage_did_change", "onStorageDidChange"}),
                @Signal({"search.filters",
                        "onFilter"})})
public class MIASearchComponent extends MIABaseComponent {

    // Holds the current filter values, which each message handler and beginSearchWithEvent reads
    // or replaces; every path in onCreate assigns it, so it is never null afterwards.
    private JSONObject default_filters;
    private String datasource_uid = null;
    private String datasourceFilterParamName = null;

    @Override
    public boolean hasUI() {
        return false;
    }

    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);


        // Keeps this fragment instance, and with it the filters held here, across activity
        // recreation such as a rotation.
        setRetainInstance(true);

        // optJSONObject gives null when args is absent, so the chained call throws and the catch
        // stores null; with args present but the key missing, optString yields an empty string
        // instead.
        try {
            datasourceFilterParamName = getComponent().optJSONObject("args").optString("datasource_filter_param_name");
        }catch (Exception e){
            datasourceFilterParamName = null;
        }

        try {
            // getJSONObject throws for a missing key too, so settings without default_filters
            // start with an empty filter object. A copy is kept, so setFilter leaves args as set.
            default_filters = new JSONObject(getComponent().optJSONObject("args").getJSONObject("default_filters").toString());
        }catch (Exception e){
            default_filters = new JSONObject();
        }

        try {
            datasource_uid = getComponent().optJSONObject("args").optString("datasource_uid");
        }catch (Exception e){
            datasource_uid = null;
        }


        // Registration uses the data source uid read above, so the reads must come first; the uid
        // may be null or empty when args lacks it.
        getMiaBaseComponentContainer().getDispatcher().registerComponent(onUidRequested(), onNameRequested(), datasource_uid, this);

        componentIsReady();
    }

    public Object onMessageReceived(String sourceComponentUID, String sourceComponentName, Object data) {

        MessageModel request = new MessageModel();

        JSONObject response = null;

        if(data instanceof MessageModel)
            request = (MessageModel)data;

        String trigger_event = request.getTrigger_event();


        if (trigger_event.equalsIgnoreCase("getFilters")) {

            response = new JSONObject();

            // The reply is keyed by the configured parameter name, so a component whose
            // datasource_filter_param_name is "q" gets back an object keyed "q".
            String key = datasourceFilterParamName;

            String value = "";

            // The stored value is returned only when the filters hold exactly one key and it
            // matches the parameter name ignoring case; e.g. filters {"q":"shoes"} with name "q"
            // give {"q":"shoes"}, while {"q":"shoes","page":"2"} give the encoded empty string.
            if(default_filters.length()==1
                    && (default_filters.keys().next()).equalsIgnoreCase(key))
            {
                // opt matches case exactly, so a stored key "Q" checked against name "q" passes
                // the test above but reads null here and yields an empty value.
                if(default_filters.opt(key)!=null && default_filters.optString(key).length()>0)
                    value = default_filters.optString(default_filters.keys().next());
                else value = "";
            }
            else
                value = JSONParser.getInstance().encode(value);


            try {
                response.put(key, value);
            } catch (JSONException je) {
                je.printStackTrace();
            }

        } else if (trigger_event.equalsIgnoreCase("setFilter")) {


            java.lang.Object received_filter = request.getMessage();

            if(received_filter!=null && received_filter instanceof JSONObject) {


                JSONObject jsonObject = (JSONObject)received_filter;

                Iterator<String> iter = jsonObject.keys();

                while (iter.hasNext()) {
                    String filter_key = iter.next();
                    java.lang.Object filter_value = jsonObject.opt(filter_key);

                    // Only keys already present in the filters and only String values are taken;
                    // with filters {"q":""} an incoming {"q":"abc","page":2} sets q to "abc" and
                    // drops page.
                    if(default_filters.has(filter_key) && filter_value!=null && filter_value instanceof String) {

                        String uri_value = filter_value.toString();

                        Logger.onChannel(Channel.DEBUG, "# Component MIASEARCHCOMPONENT RECEIVED ::: " + filter_key + ", " + uri_value);

                        try {
                            default_filters.put(filter_key, uri_value);
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }
                    }


                }


                String extra_info = "";

                if(request.getExtra_info()!=null)
                    extra_info = request.getExtra_info().toString();

                // An extra info of "dontRequestData", in any case, ends handling here with a null
                // reply.
                if(extra_info.equalsIgnoreCase("dontRequestData"))
                    return null;

                MessageModel dataRequested = new MessageModel();

                dataRequested.setTrigger_event("dataRequested");

                dataRequested.setExtra_info(Boolean.toString(false));

            }

        }
        else if (trigger_event.equalsIgnoreCase("clearFilters")) {

            try {
                // Resets to a copy of the configured filters, so later setFilter writes leave the
                // component args unchanged.
                default_filters = new JSONObject(getComponent().optJSONObject("args").getJSONObject("default_filters").toString());
            } catch (Exception e) {
                default_filters = new JSONObject();
            }

        }


        // Only "getFilters" produces a non-null reply; the other events return null.
        return response;
    }

    private void beginSearchWithEvent(java.lang.Object object) {
        if(object!=null && object instanceof JSONObject) {

            // The filters are rebuilt unless the event object is the very same instance already
            // held.
            if(default_filters==null || default_filters!=object) {

                try {

                    default_filters = new JSONObject();

                    // The filters are replaced, not merged: an event {"q":"tea","page":"3"} with
                    // parameter name "q" leaves {"q":"tea"}, and the same value is also added to
                    // the container's context manager.
                    default_filters.put(datasourceFilterParamName, ((JSONObject) object).opt(datasourceFilterParamName));

                    getMiaBaseComponentContainer().getContextManager().add(datasourceFilterParamName, ((JSONObject) object).opt(datasourceFilterParamName));

                } catch (JSONException je) {
                    je.printStackTrace();
                }

                // The onFilter signal carries the new filters and is fired before the data source
                // reload starts.
                fireSignal("onFilter", default_filters);

                reloadDataSource();
            }

        }
    }

    private void reloadDataSource() {

        // The data source is looked up by the configured uid; when the container returns null for
        // it, nothing reloads.
        MIADataSource datasource = (MIADataSource) getMiaBaseComponentContainer().getComponentById(datasource_uid);


        if(datasource!=null)
            datasource.reloadDSExternally();

    }


    public void onComponentsReady() {

    }

    // Relays a storage change as the onStorageDidChange signal with no payload.
    public void onStorageDidChange() {
        fireSignal("onStorageDidChange", null);
    }
}
