/*
 * Builds the same group-keyed JSON as BaseFormSerializationPolicy. Group names are gathered once
 * each in first-seen order. Then every field whose group matches ignoring case adds its name and
 * value to that group's object, which is stored under the group name.
 */
package com.zentetix.miacore.components.form.serialization.policies;

import com.zentetix.miacore.components.form.fields.FormSerializationListener;
import com.zentetix.miacore.utils.JSONUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultFormSerializationPolicy extends FormSerializationPolicy {

    public DefaultFormSerializationPolicy(ArrayList<FormSerializationListener> formSerializationListeners) {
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
        // Each group scans the whole field list again, so the work grows with groups times fields;
        // a field name repeated in a group keeps its last value, and a put that throws
        // JSONException is printed and skipped without affecting the others.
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
