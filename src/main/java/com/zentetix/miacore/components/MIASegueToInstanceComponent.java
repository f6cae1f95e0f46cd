/*
 * Launches the controller instance named by instance_id, passing it the current context and
 * message data, and reports dismiss data found in storage. Each segue receptor and a
 * "dispatch_segue" message all go through dispatch. dispatch seeds detailData from the instance
 * intent's extras, merges the message into the context manager and saves it with the intent. It
 * then fills missing values from the current activity's intent, writes detailData back as extras,
 * fires onPerformed and starts the activity. onResume fires onDismiss when the stored
 * dismissSegueData string changes.
 */
package com.zentetix.miacore.components;

import android.content.Intent;
import android.os.Bundle;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.context.ContextManager;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Receptors(
        {
                @Receptor({"segue.perform_with_data", "seguePerformWithData"}),
                @Receptor({"segue.perform", "seguePerform"}),
                @Receptor({"segue.perform_with_event", "seguePerformWithEvent"}),
                @Receptor({"segue.set_instance_id", "setInstanceId"})
        }
)
@Signals(
        {
                @Signal({"segue.performed", "onPerformed"}),
                @Signal({"s_on_dismiss", "onDismiss"})
        }
)
public class MIASegueToInstanceComponent extends MIABaseComponent {


    // Stays empty when args or its ctrl_instance_id key is missing; messages and the setInstanceId
    // receptor can replace it later.
    private String instance_id="";
    private JSONObject detailData = new JSONObject();
    // Last dismissSegueData string seen, so a stored value fires onDismiss once per change rather
    // than on every resume.
    String lastDataDismissed = null;

    @Override
    public boolean hasUI() {
        return false;
    }

    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        setRetainInstance(true);

        try {
            instance_id = getComponent().optJSONObject("args").optString("ctrl_instance_id");
        } catch (Exception e) {
            e.printStackTrace();
        }

        componentIsReady();


    }

    @Override
    public void onResume() {
        super.onResume();
        ObjectStore objectStore  = new ObjectStore(getContext());
        String dismissSegueData = objectStore.get("dismissSegueData",String.class);
        // A stored value that becomes null is recorded here but fires nothing.
        if (lastDataDismissed == null || !lastDataDismissed.equals(dismissSegueData)) {
            lastDataDismissed = dismissSegueData;
            if (lastDataDismissed != null){
                try {
                    // The data is tried as a JSON object first, then as a JSON array; text that is
                    // neither is printed and dropped.
                    fireSignal("onDismiss", new JSONObject(lastDataDismissed));
                }catch (Exception e){
                    try {
                        fireSignal("onDismiss", new JSONArray(lastDataDismissed));
                    }catch (Exception f){
                        f.printStackTrace();
                    }
                }

            }
        }
    }

    @Override
    public Object onMessageReceived(String sourceComponentUID, String sourceComponentName, Object data) {

        if (data instanceof MessageModel) {
            MessageModel request = (MessageModel) data;

            String trigger_event = request.getTrigger_event();
            java.lang.Object message = request.getMessage();

            if (trigger_event.compareToIgnoreCase("dispatch_segue") == 0) {
                Logger.onChannel(Channel.DEBUG,"# SegueToInstance RECEIVED DISPATCH");

                return dispatch(message);
            }
            else if (trigger_event.equalsIgnoreCase("dispatchInstance") && request.getMessage() != null && request.getMessage() instanceof String) {
                instance_id = request.getMessage().toString();
            }

        }

        return null;
    }

    public void onComponentsReady() {

    }



    private void copyParameter(JSONObject detailData, String parameter) {
        try {

            java.lang.Object obj = Utils.getBundleValue(getActivity().getIntent(), parameter);

            // A value is copied only when detailData has none for that key, and it keeps its
            // original type rather than becoming a string.
            if(detailData.opt(parameter)==null && obj!=null) {

                detailData.put(parameter, obj);


            }


        } catch (Exception e) {

            e.printStackTrace();

        }
    }



    private boolean dispatch(java.lang.Object message) {
        try {

            detailData = new JSONObject();

            Intent intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), instance_id);

            // detailData starts from the extras of the instance's intent, read before the context
            // is saved with it.
            addHashMap(Utils.getBundleValues(intent));


            // Only a JSONObject or a Gson LinkedTreeMap message is merged into the context
            // manager; any other message adds nothing.
            if (message != null && message instanceof JSONObject) {
                getMiaBaseComponentContainer().getContextManager().addAll((JSONObject) message);
            } else if (message != null && message instanceof LinkedTreeMap) {
                getMiaBaseComponentContainer().getContextManager().addAll(JSONUtils.LinkedTreeMapToJSONObject((LinkedTreeMap)message));
            }


            ContextManager.saveToIntent(getMiaBaseComponentContainer(), intent);


            copyParameter(detailData, "legacy_args");
            copyParameter(detailData, "lat");
            copyParameter(detailData, "lng");
            copyParameter(detailData, "context_args");
            copyParameter(detailData, "request_type");

            JSONObject intentValues = JSONUtils.HashMapToJSONObject(Utils.getBundleValues(intent));

            try {
                // controller_args is parsed as JSON text, and its legacy_args fills detailData
                // only when the copies above found none; a missing or unparseable controller_args
                // is printed and skipped.
                java.lang.Object controller_args = intentValues.opt("controller_args");

                java.lang.Object legacy_args = new JSONObject(controller_args.toString()).opt("legacy_args");
                if (legacy_args != null && detailData.opt("legacy_args") == null) {
                    detailData.put("legacy_args", legacy_args);
                }

            } catch (Exception e) {

                e.printStackTrace();
            }

            // When both sides carry controller_args, the detailData copy is dropped so the
            // write-back below leaves the intent's own value in place.
            if (intentValues != null && intentValues.has("controller_args")
                    && detailData != null &&detailData.has("controller_args")) {
                    detailData.remove("controller_args");

            }


            try{
                // optString gives an empty string for a missing key, so gid is set only for a
                // non-empty uniqueid; e.g. uniqueid "A12" adds gid "A12".
                java.lang.Object uniqueid = detailData.optString("uniqueid");
                if (uniqueid != null && uniqueid.toString().length()>0 && !uniqueid.equals("")){
                    detailData.put("gid",uniqueid.toString() );
                }
            } catch (Exception e){
                e.printStackTrace();
            }



            Utils.copyBundleValues(JSONUtils.JSONObjectToHashMap(detailData), intent);

            Utils.copyBundleValue("isChild", true, intent);


            // The signal carries all of the intent's extras after every copy, not only the values
            // gathered in detailData.
            detailData = JSONUtils.HashMapToJSONObject(Utils.getBundleValues(intent));
            fireSignal("onPerformed", detailData);



            NavigationFactory.getInstance().startActivityAfterPermissionRequests(this, intent);

            return true;
        } catch (Exception ie) {
            ie.printStackTrace();
            // Any exception is printed and reported to the caller as false.
            return false;
        }

    }

    private void seguePerformWithData(java.lang.Object message) {

        dispatch(message);
    }

    // Both this receptor and seguePerformWithEvent ignore their payload and dispatch with no
    // message, so no new data is merged into the context.
    private void seguePerform(java.lang.Object message) {

        dispatch(null);
    }

    private void seguePerformWithEvent(java.lang.Object message) {
        dispatch(null);
    }

    private void setInstanceId(java.lang.Object message) {
        if (message!=null) {
            instance_id = ""+message;
        }
    }

    private void addJSONObject(JSONObject jsonObject) {

        if( jsonObject != null) {

            Iterator<String> iter = jsonObject.keys();

            while (iter.hasNext()) {

                String key = iter.next();

                java.lang.Object val = jsonObject.opt(key);

                try {
                    detailData.put(key, val);
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }

        }
    }

    // Entries overwrite keys already present in detailData; a null map adds nothing.
    private void addHashMap(HashMap<String, java.lang.Object> hashMap) {

        if(hashMap!=null) {
            for (Map.Entry<String, java.lang.Object> entry : hashMap.entrySet()) {

                try {
                    detailData.put(entry.getKey(), entry.getValue());
                } catch (JSONException je) {
                    je.printStackTrace();
                }

            }

        }
    }

}
