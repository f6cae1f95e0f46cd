/*
 * Closes the hosting activity, optionally leaving a JSON result in ObjectStore under
 * "dismissSegueData". Data from dispatch_segue or dispatch_category messages collects in
 * dispatchData, and each data-carrying dismissal merges it into the payload before storing. Every
 * dismissal path removes the stored entry first, so dismissing without data leaves no entry
 * behind. Dismissal comes through the two receptors or through a performDismissFromContainer
 * message.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.objectstore.ObjectStore;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Receptors({

   // The first receptor stores data before closing; the second only clears and closes.
   @Receptor({"dismiss_segue.dismiss_with_data", "dismissSegueWithData"}),
   @Receptor({"dismiss_segue.dismiss", "dismissSegue"}),

})
public class MIADismissSegue extends MIABaseComponent {


    // Collects entries across messages, with later keys overwriting earlier ones. Dismissal does
    // not reset it.
    JSONObject dispatchData;

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        componentIsReady();
        this.dispatchData = new JSONObject();
    }

    @Override
    public void onComponentsReady() {
    }

    @Override
    public Object onMessageReceived(String componentId, String targetComponentId, Object message) {


        // Any message that is not a MessageModel is replaced by a blank model, so the trigger
        // checks below run against that blank model.
        MessageModel request = new MessageModel();
        if(message instanceof MessageModel) {
            request = (MessageModel) message;
        }
        String trigger_event = request.getTrigger_event();


        if(trigger_event.equalsIgnoreCase("dispatch_segue") || trigger_event.equalsIgnoreCase("dispatch_category")) {
            try {

                // A payload that is not a JSONObject fails the cast; the exception is caught and
                // logged, and nothing is merged.
                JSONObject toAdd = (JSONObject) request.getMessage();
                Iterator<String> keys = toAdd.keys();
                while (keys.hasNext()) {
                    String key   = keys.next();
                    Object value = toAdd.opt(key);
                    this.dispatchData.put(key, value);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        if(trigger_event.equalsIgnoreCase("performDismissFromContainer")) {
            // The stored entry is cleared before saving, so a payload type that save ignores
            // leaves no stale entry. finish runs last, after the data is written.
            clear();
            save(request.getMessage());
            dismiss();
        }
        return null;
    }

    private void clear(){
        ObjectStore objectStore = new ObjectStore(getContext());
        objectStore.remove("dismissSegueData");
    }

    private void save(Object obj){
        // Only JSONObject and JSONArray payloads are stored; anything else stores nothing.
        if(obj != null && obj instanceof JSONObject){
            JSONObject dataMap = (JSONObject)obj;
            try {
                Iterator<String> keys = this.dispatchData.keys();
                while (keys.hasNext()) {
                    String key   = keys.next();
                    Object value = this.dispatchData.opt(key);
                    // dispatchData entries overwrite same-named keys in the caller's object, which
                    // is modified in place.
                    dataMap.put(key, value);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
            ObjectStore objectStore = new ObjectStore(getContext());
            objectStore.store("dismissSegueData", dataMap.toString());
        }else if(obj != null && obj instanceof JSONArray){
            JSONArray set = (JSONArray)obj;
            // An array is wrapped under "set". For example, [1,2] with dispatchData {"a":1} is
            // stored as {"a":1,"set":[1,2]}.
            JSONObject dataMap = new JSONObject();
            try {
                Iterator<String> keys = this.dispatchData.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = this.dispatchData.opt(key);
                    dataMap.put(key, value);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
            try {
                dataMap.put("set", set);
            }catch (JSONException je){
                je.printStackTrace();
            }
            ObjectStore objectStore = new ObjectStore(getContext());
            objectStore.store("dismissSegueData", dataMap.toString());
        }
    }

    private void dismiss(){
        // Finishing the activity is the dismissal itself.
        getActivity().finish();
    }

    private void dismissSegueWithData(Object message){
        clear();
        save(message);
        dismiss();
    }

    private void dismissSegue(Object message){
        clear();
        dismiss();
    }


}
