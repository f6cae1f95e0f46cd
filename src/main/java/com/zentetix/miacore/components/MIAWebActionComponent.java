/*
 * Turns "js-call:" requests that arrive through the "web_action_component.handle_request" receptor
 * into actions. handleRequest strips the prefix and passes the rest to jsCall. jsCall cuts out the
 * outermost JSON object and reads the class and the controller fields under "args". It then copies
 * them into a fresh args object and passes that to MIAActionsManager together with the host
 * activity and the dispatcher. Direct messages get no reply, and the component reports ready as
 * soon as it is created.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.actions.MIAActionsManager;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

@Receptors({
    @Receptor(value = {"web_action_component.handle_request", "handleRequest"})
})
public class MIAWebActionComponent extends MIABaseComponent {

    // Marks a request as a JSON action call; its 8 characters are the amount handleRequest cuts
    // off.
    private final String jsCall = "js-call:";

    public MIAWebActionComponent() {

    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        componentIsReady();
    }

    @Override
    public Object onMessageReceived(String communicating_component_uid, String communicating_component_type, Object message) {
        // Every direct message is answered with null; work arrives only through the receptor.
        return null;
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    private void handleRequest(Object request) {
        // Requests that are null or not a String are ignored without any output.
        if( request != null && request instanceof String) {
            String url = request.toString();

            if( url.contains(jsCall) ) {
                // Removes the first 8 characters, which are the prefix when the URL starts with
                // it; jsCall then trims to the braces, so any text left before the JSON is dropped
                // there.
                url = url.substring(jsCall.length());
                jsCall(url);
            }
        }
    }

    /*
    js-call:{
        "class":"MIAUserController",
        "args": {
            "controller_class":"MIASportsController",
            "controller_instance_id":"{8DD299A2-94A1-4DA2-A107-538DA90009E3}",
            "controller_args":{
                 "team_id":1234,
                 "user_id":5678
            },
            "controller_context": {
                 "property_1":"value_1",
                 "property_2":"value_2"
            }
        }
    }
    */
    private void jsCall(String stringArgs) {
        try {
            Logger.onChannel(Channel.DEBUG, "# URL BECOMES (1) : " + stringArgs);

            // Keeps everything from the first "{" to the last "}", so "x{"a":1}y" becomes
            // "{"a":1}" and a bare object is kept whole.
            int start = stringArgs.indexOf("{");
            int end = stringArgs.lastIndexOf("}");
            // With no opening brace, or with the last closing brace before the first opening one,
            // there is no object to parse, so the call is dropped.
            if( start < 0 || end < start ) return;
            stringArgs = stringArgs.substring(start, end + 1);
            // Invalid JSON throws JSONException, which is caught below and abandons the call
            // before any action runs.
            JSONObject jsonObject = new JSONObject(stringArgs);

            Logger.onChannel(Channel.DEBUG, "# URL BECOMES (2) : " + stringArgs);

            String classObj = null;
            JSONObject argsObj = null;
            String controller_classObj = null;
            String controller_instance_idObj = null;
            JSONObject controller_argsObj = null;
            JSONObject controller_contextObj = null;
            // Each field is read only if present, so absent ones stay null; an "args",
            // "controller_args" or "controller_context" that is not an object throws and ends the
            // call.
            if( jsonObject.has("class") ) classObj = jsonObject.getString("class");
            if( jsonObject.has("args") ) {
                argsObj = jsonObject.getJSONObject("args");
                if( argsObj.has("controller_class")) controller_classObj = argsObj.getString("controller_class");
                if( argsObj.has("controller_instance_id")) controller_instance_idObj = argsObj.getString("controller_instance_id");
                if( argsObj.has("controller_args")) controller_argsObj = argsObj.getJSONObject("controller_args");
                if( argsObj.has("controller_context")) controller_contextObj = argsObj.getJSONObject("controller_context");
            }

            Logger.onChannel(Channel.DEBUG, "# class : " + classObj);
            Logger.onChannel(Channel.DEBUG, "# args : " + argsObj);
            Logger.onChannel(Channel.DEBUG, "# controller_class : " + controller_classObj);
            Logger.onChannel(Channel.DEBUG, "# controller_instance_id : " + controller_instance_idObj);
            Logger.onChannel(Channel.DEBUG, "# controller_args : " + controller_argsObj);
            Logger.onChannel(Channel.DEBUG, "# controller_context : " + controller_contextObj);

            JSONObject payloadMap = new JSONObject();
            JSONObject argsMap = new JSONObject();
            JSONObject controller_argsMap = new JSONObject();
            JSONObject controller_contextMap = new JSONObject();
            // Copies entries one level deep into a new object; nested objects and arrays are
            // carried over as the same values.
            if( controller_argsObj != null ) {
                Iterator<String> iter = controller_argsObj.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    Object value = controller_argsObj.get(key);
                    controller_argsMap.put(key, value);
                }
            }
            if( controller_contextObj != null ) {
                Iterator<String> iter = controller_contextObj.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    Object value = controller_contextObj.get(key);
                    controller_contextMap.put(key, value);
                }
            }
            // Class and instance id are added only when given, but controller_args and
            // controller_context are always set, as empty objects when the request lacked them.
            if( controller_classObj != null ) argsMap.put("controller_class", controller_classObj);
            if( controller_instance_idObj != null ) argsMap.put("controller_instance_id", controller_instance_idObj);
            argsMap.put("controller_args", controller_argsMap);
            argsMap.put("controller_context", controller_contextMap);
            payloadMap.put("class", classObj);
            payloadMap.put("args", argsMap);

            // Only the args object reaches the action manager; the top-level "class" is not part
            // of it.
            callAction(argsMap);
        }catch(JSONException je) {
            je.printStackTrace();
        }
    }

    private void callAction(JSONObject map) {
        // The action manager receives the host activity, null as its third argument and this
        // component's dispatcher.
        MIAActionsManager.executeAction(getActivity(), map, null, getDispatcher());
    }

}
