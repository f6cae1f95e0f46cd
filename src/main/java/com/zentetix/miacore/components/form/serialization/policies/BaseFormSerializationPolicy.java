/*
 * Turns a list of form fields into a JSON object keyed by group, where each group holds field name
 * to value pairs. A first pass collects group names in first-seen order using
 * JSONUtils.JSONArrayContains. A second pass, for each group, puts every field whose group matches
 * ignoring case.
 */
package com.zentetix.miacore.components.form.serialization.policies;

import com.zentetix.miacore.components.form.fields.FormSerializationListener;
import com.zentetix.miacore.utils.JSONUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serialize a form
 */

public class BaseFormSerializationPolicy extends FormSerializationPolicy {

    public BaseFormSerializationPolicy(ArrayList<FormSerializationListener> formSerializationListeners) {
        super(formSerializationListeners);
    }

    @Override
    public Object serializeForm(){
        JSONArray fieldGroups = new JSONArray();
        for(FormSerializationListener formSerializationListener:formSerializationListeners){
            if(!JSONUtils.JSONArrayContains(fieldGroups,formSerializationListener.onGroupRequested())){
                fieldGroups.put(formSerializationListener.onGroupRequested());
            }
        }
        //and now create a json with the string
        JSONObject response = new JSONObject();
        // Example: fields (g1,a,1), (g2,b,2), (g1,c,3) give {"g1":{"a":1,"c":3},"g2":{"b":2}}; a
        // field name repeated in one group keeps the last value, and a JSONException drops only
        // that entry.
        for(int i=0;i<fieldGroups.length();i++){
            String group = fieldGroups.optString(i);
            JSONObject jsonForGroup = new JSONObject();
            for(FormSerializationListener formSerializationListener:formSerializationListeners){
                if(formSerializationListener.onGroupRequested().equalsIgnoreCase(group)){
                    try {
                        jsonForGroup.put(formSerializationListener.onFieldRequested(), formSerializationListener.onGetValueRequested());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                response.put(group,jsonForGroup);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return response;
    }

}
