package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.context.ContextManager;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.JSONUtils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Each receptor pairs an event name with the private method it invokes; renaming a method here
 * without renaming the method itself leaves the event unhandled.
 */
@Receptors({
        @Receptor(value = {"emit", "contextEmit"} ),
        @Receptor(value = {"add_item_context", "addToContext"} ),
        @Receptor(value = {"set_context_key", "setContextKey"} ),
        @Receptor(value = {"object_from_key", "objectFromKey"} ),
})
@Signals({
        @Signal(value = {"context", "onContext"} ),
        @Signal(value = {"value", "onValue"} )
})
public class MIAContextComponent extends MIABaseComponent{

    // Stays empty when args lack "context_key", so objectFromKey then looks up the empty key
    // rather than skipping.
    private String context_key="";
    private ContextManager context_manager = null;

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        try{
            // A missing "args" object makes optJSONObject return null; the catch swallows the
            // resulting exception and the key keeps its previous value.
            context_key = getComponent().optJSONObject("args").optString("context_key");
        }catch (Exception e){
            e.printStackTrace();
        }

        try{
            // If this fails, context_manager stays null and contextEmit and objectFromKey will
            // throw when called.
            context_manager = getMiaBaseComponentContainer().getContextManager();
        }catch (Exception e){
            e.printStackTrace();
        }

        componentIsReady();

    }

    @Override
    public void onComponentsReady() {

    }


    @Override
    public Object onMessageReceived(String sender_component_id, String trigger_event, Object extra_info) {
        return null;
    }


    /**
     * Handles the emit event.
     *
     * @param param The parameter to be processed.
     */
    private void contextEmit(Object param){
        if (context_manager.get()!=null)
            fireSignal("onContext", context_manager.get());
    }

    /**
     * Handles the context addition event.
     *
     * @param param The parameter to be processed.
     */
    private void addToContext(Object param){
        // This is the container's shared manager, so adding to it changes the context seen by
        // every component in that container.
        ContextManager container_context = getMiaBaseComponentContainer().getContextManager();

        // Inputs other than JSONObject or HashMap are ignored, but the container is still reset
        // and the local copy refreshed.
        if (param instanceof JSONObject)
            container_context.addAll((JSONObject)param);
        else if (param instanceof HashMap<?,?>)
            container_context.addAll(JSONUtils.HashMapToJSONObject((HashMap<String, Object>) param));

        getMiaBaseComponentContainer().setContextManager(container_context); //the context is set globally

        // A separate manager is built from the updated data, so later changes to the shared
        // manager are not seen here until the next addToContext.
        context_manager = new ContextManager(container_context.get()); //get the updated context here (only for this component)
    }

    /**
     * Handles the set context key event.
     *
     * @param param The parameter to be processed.
     */
    private void setContextKey(Object param){
        // A null parameter disables objectFromKey until a non-null key is set again.
        context_key = (param == null)? null: param.toString();
    }

    /**
     * Handles the object retrieval from key event.
     *
     * @param param The parameter to be processed.
     */
    private void objectFromKey(Object param){
        // An absent key makes opt return null, so onValue can fire with null.
        if (context_key!=null)
            fireSignal("onValue", context_manager.get().opt(context_key));
    }


}
