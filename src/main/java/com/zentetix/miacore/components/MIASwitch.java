/*
 * Routes a value to a signal named after it. The args' "cases" list is used twice: it registers
 * one runtime signal per case when junctions are built, and it is searched on each "eval". onEval
 * compares the value's string form with each case, ignoring case, and fires the first match, using
 * that string as both signal name and payload. With no match, a null value, or a failure reading
 * the cases, it fires "default".
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONArray;

@Receptors(
        @Receptor({"eval", "onEval"}))
@Signals(
        @Signal({"default", "default"}))
public class MIASwitch extends MIABaseComponent {

    @Override
    public boolean hasUI(){
        return false;
    }

    @Override
    public void makeJunctionableAtRuntime(Object objectInstance) {
        super.makeJunctionableAtRuntime(objectInstance);

        try {
            JSONArray cases = getComponent().optJSONObject("args").optJSONArray("cases");
            for (int i = 0; i < cases.length(); i++) {
                // Both signal name and target use the case text, so firing that text by name
                // reaches it.
                runtimeSignals.add(new Signal.Runtime(cases.optString(i), cases.optString(i)));
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    @Override
    public Object onMessageReceived(String targetUid, String trigger_event, Object message){
        return null;
    }

    private void onEval(Object object){
        boolean done = false;
        try {
            JSONArray cases = getComponent().optJSONObject("args").optJSONArray("cases");
            for (int i = 0; i < cases.length(); i++) {
                if((object != null) && (object.toString().equalsIgnoreCase(cases.optString(i)))){
                    done = true;
                    // Fires the incoming text, not the case as spelled: case "Open" with input
                    // "OPEN" fires "OPEN" with payload "OPEN".
                    fireSignal(object.toString(), object.toString());
                    break;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // A null input reaches "default" with a null payload.
        if(!done) fireSignal("default", object != null? object.toString() : null );
    }


}
