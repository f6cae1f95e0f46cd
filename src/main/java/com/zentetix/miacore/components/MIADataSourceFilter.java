/*
 * Keeps a filter object for one data source and makes that source reload or fetch filtered data.
 * The three receptors store a filter (a raw value wrapped under output_filter_name, or a whole
 * JSONObject). The first two also fire onEmitData. All three then look up the component at
 * datasource_uid and reload it. Messages read the stored filter or the filter name, and forward a
 * name/value pair to the data source. onCreate must run first, because it reads datasource_uid and
 * output_filter_name from args and registers the component with the dispatcher.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each receptor pairs an inbound junction name with the private method named beside it; those
 * methods have no other callers in this class.
 */
@Receptors({@Receptor({"filter.perform", "filterPerform"}), @Receptor({"filter.perform_filters", "filterPerformFilters"}), @Receptor({"filter.perform_from_event", "filterPerformFromEvent"})})
@Signals(@Signal({"filter.emitData", "onEmitData"}))
public class MIADataSourceFilter extends MIABaseComponent {
    // Uid of the data source component, used as the dispatch target and as the lookup key in
    // reloadDataSource; empty when args lack it.
    String datasource_uid;
    // Null until a filter receptor runs; getFilters returns whatever is held here, including null.
    JSONObject filters;
    // Key under which filterPerform stores its value and under which setValue names its outgoing
    // pair.
    String output_filter_name;

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Fragment is retained across configuration changes, so the stored filters survive a
        // rotation.
        setRetainInstance(true);
        // optJSONObject returns null when "args" is missing, so an empty object stands in and both
        // values fall back to empty strings.
        JSONObject componentArgs = getComponent().optJSONObject("args");
        if (componentArgs == null) {
            componentArgs = new JSONObject();
        }
        datasource_uid = componentArgs.optString("datasource_uid");
        output_filter_name = componentArgs.optString("output_filter_name");
        // Registration happens before componentIsReady, so the dispatcher knows the datasource_uid
        // link before other components are told this one is ready.
        getMiaBaseComponentContainer().getDispatcher().registerComponent(onUidRequested(), onNameRequested(), datasource_uid, this);
        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
    }

    @Override
    public Object onMessageReceived(String from_component_id, String from_component_name, Object object) {

        // Stays null for trigger events not handled below and for the two forwarding branches.
        Object result = null;
        MessageModel messageModel = new MessageModel();
        if (object instanceof MessageModel) {
            messageModel = (MessageModel) object;
        }

        String trigger_event = messageModel.getTrigger_event();

        // Trigger names are matched case-insensitively, so "GETFILTERS" also returns the filter
        // object.
        if (trigger_event.equalsIgnoreCase("getFilters")) {
            result = filters;

        } else if (trigger_event.equalsIgnoreCase("adapter.get_filter_name")) {
            result = output_filter_name;
        } else if (trigger_event.equalsIgnoreCase("adapter.did_perform")) {
            // receiving the selection from the Adapter
            Logger.onChannel(Channel.DEBUG, "# CATEGORY FILTERED. MIADataSourceFilter, with id : " + getComponent().optString("uid") + ", " +
                    "will filter this request (instanceid=" + getMiaBaseComponentContainer().getInstance_id() + ")");

            // Only a BasicNameValuePair is forwarded; any other message type is ignored without a
            // reply.
            if (messageModel.getMessage() != null && messageModel.getMessage() instanceof BasicNameValuePair) {
                BasicNameValuePair filterArg = (BasicNameValuePair) messageModel.getMessage();
                ArrayList<BasicNameValuePair> args = new ArrayList<BasicNameValuePair>();
                args.add(filterArg);
                // The pair goes to the data source as a one-element list, e.g. ("category", "5")
                // becomes [("category", "5")] with trigger "filterDataWithArgs".
                MessageModel fireFilteredDataRequest = new MessageModel(args, null, "filterDataWithArgs");
                getDispatcher().dispatchMessage(datasource_uid, fireFilteredDataRequest);
            }
        } else if (trigger_event.equalsIgnoreCase("setValue")) {
            if (messageModel.getMessage() != null) {
                ArrayList<BasicNameValuePair> args = new ArrayList<BasicNameValuePair>();
                Logger.onChannel(Channel.DEBUG, "# ENCODED STRING WILL BE : " + messageModel.getMessage().toString());
                // The message is stringified and named with output_filter_name, e.g. name "city"
                // and message 42 give [("city", "42")], sent with trigger
                // "performDismissFromContainer".
                args.add(new BasicNameValuePair(output_filter_name, messageModel.getMessage().toString()));
                MessageModel fireFilteredDataRequest = new MessageModel(args, null, "performDismissFromContainer");
                getDispatcher().dispatchMessage(datasource_uid, fireFilteredDataRequest);
            }
        }

        return result;
    }

    private void filterPerform(Object object) {
        if (object != null) {
            try {
                // A new object replaces the previous one, so earlier filter keys are dropped and
                // only one key remains.
                filters = new JSONObject();
                // If put throws, for example on a non-finite Double, the catch leaves filters as
                // an empty object, and that empty object is still emitted.
                filters.put(output_filter_name, object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (filters != null) {
                fireSignal("onEmitData", filters);
            }
            // The reload runs even when put failed, so the data source reloads with an empty
            // filter.
            reloadDataSource();
        }
    }

    private void filterPerformFilters(Object object) {
        // Non-JSONObject input is ignored and leaves the previous filters in place.
        if (object != null && object instanceof JSONObject) {
            filters = (JSONObject) object;
            // The signal is fired before the reload, so listeners get the new filters first.
            fireSignal("onEmitData", filters);
            reloadDataSource();
        }
    }

    private void filterPerformFromEvent(Object object) {
        if (object != null && object instanceof JSONObject) {
            // Same as filterPerformFilters, but it fires no onEmitData, so signal listeners are
            // not told about the change.
            filters = (JSONObject) object;
            reloadDataSource();
        }
    }

    private void reloadDataSource() {
        // The component at datasource_uid must be an MIADataSource, or the cast throws
        // ClassCastException; a missing component means no reload.
        MIADataSource dataSource = (MIADataSource) getMiaBaseComponentContainer().getComponentById(datasource_uid);
        if (dataSource != null) {
            dataSource.reloadDSExternally();
        }
    }
}
