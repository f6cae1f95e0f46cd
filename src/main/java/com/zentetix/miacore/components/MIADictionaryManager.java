/*
 * Holds one JSON dictionary in a retained component with no UI, and exposes it through receptors
 * that read, replace, merge and remove entries. Read requests are answered by firing signals
 * rather than by return values. The component's "args" supply three settings: a fixed key that
 * setObject writes under, a flag that makes setDictionary resolve each value through MIASquid, and
 * an initial dictionary. Every handler shares the single dictionary field, which can be null until
 * args or a setter fill it, and most handlers do nothing while it is null.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each pair links a receptor id to the handler method of that name below. Note that r_add_objects
 * maps to setObjects, which merges entries rather than replacing the dictionary.
 */
@Receptors({
        @Receptor({"r_get_objects", "getObjects"}),
        @Receptor({"r_get_keys", "getKeys"}),
        @Receptor({"r_get_dictionary", "getDictionary"}),
        @Receptor({"r_get_count", "getCount"}),
        @Receptor({"r_get_object", "getObject"}),
        @Receptor({"r_set_dictionary", "setDictionary"}),
        @Receptor({"r_set_object", "setObject"}),
        @Receptor({"r_add_objects", "setObjects"}),
        @Receptor({"r_remove_all_objects", "removeAllObjects"}),
        @Receptor({"r_remove_object", "removeObject"})
})
@Signals({
        // The second string of each pair is the name the handlers pass to fireSignal; for example,
        // getCount fires onCount.
        @Signal({"s_dictionary", "onDictionary"}),
        @Signal({"s_all_keys", "onAllKeys"}),
        @Signal({"s_all_objects", "onAllObjects"}),
        @Signal({"s_count", "onCount"}),
        @Signal({"s_object", "onObject"})
})
public class MIADictionaryManager extends MIABaseComponent{

    // When true, setDictionary replaces every value with its MIASquid-resolved string.
    private boolean squid;
    // setObject always writes under this one key, so each call overwrites the same entry.
    private String key;
    private JSONObject dictionary;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the fragment instance keeps the dictionary across configuration changes.
        setRetainInstance(true);
        try{
            // A missing "args" object makes this chain throw, so key becomes null. If args exist
            // but have no "key", optString yields "" and setObject then writes under the empty
            // key.
            key = getComponent().optJSONObject("args").optString("key");
        }catch (Exception e){
            key = null;
        }
        try{
            squid = getComponent().optJSONObject("args").optBoolean("enable_squid");
        }catch (Exception e){
            squid = false;
        }
        try{
            dictionary = getComponent().optJSONObject("args").optJSONObject("dictionary");
        }catch (Exception e){
            dictionary = null;
        }
        // Readiness is reported only after all three settings have been read.
        componentIsReady();
    }



    @Override
    public Object onMessageReceived(String uid, String name, Object message) {
        // Direct messages are ignored; all work arrives through the receptors.
        return null;
    }

    // Falls back to the raw value when the squid cannot be resolved
    private String resolveSquid(Object obj){
        String ret;
        if(obj == null)
            ret = null;
        else
            ret = obj.toString();
        if(MIASquid.isSquid(ret)){
            ret = MIASquid.get(getContext(), ret);
            // A lookup counts as unresolved if it gives null, another squid, the literal "null"
            // (in any case) or an empty string.
            if(ret == null || MIASquid.isSquid(ret) || ret.equalsIgnoreCase("null") || ret.length() == 0){
                if(obj == null)
                    ret = null;
                else
                    ret = obj.toString();
            }
        }
        return ret;
    }

    // Values come out in the dictionary's key-iteration order. Nothing is fired while the
    // dictionary is null.
    private void getObjects(Object message){
        if(dictionary != null){
            JSONArray array = new JSONArray();
            Iterator<String> it = dictionary.keys();
            while(it.hasNext()){
                array.put(dictionary.opt(it.next()));
            }
            fireSignal("onAllObjects", array);
        }
    }

    // Keys use the same iteration order as getObjects, so index i matches across the two arrays
    // while the dictionary is unchanged.
    private void getKeys(Object message){
        if(dictionary != null){
            JSONArray array = new JSONArray();
            Iterator<String> it = dictionary.keys();
            while(it.hasNext()){
                array.put(it.next());
            }
            fireSignal("onAllKeys", array);
        }
    }

    private void getDictionary(Object message){
        // Fires even when the dictionary is null.
        fireSignal("onDictionary", dictionary);
    }

    private void getCount(Object message){
        // Reports 0 for a null dictionary, and for one emptied by removeAllObjects.
        fireSignal("onCount", dictionary == null ? 0 : dictionary.length());
    }

    private void getObject(Object message){
        if(dictionary != null && message != null){
            // The message is turned into its string form to use as the key. A missing key makes
            // opt return null, so no signal fires.
            Object obj = dictionary.opt(message.toString());
            if(obj != null)
                fireSignal("onObject", obj);
        }
    }

    private void setDictionary(Object message){
        if(message != null && message instanceof JSONObject) {
            // The caller's object is stored by reference; with squid enabled it is then replaced
            // by a new object.
            dictionary = (JSONObject)message;
            if(squid) {
                JSONObject json = new JSONObject();
                Iterator<String> it = dictionary.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    String resolved = resolveSquid(dictionary.opt(key));
                    try {
                        // Every value becomes a string here: the number 5 is stored as "5", and
                        // nested objects become their JSON text.
                        json.put(key, resolved);
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }
                dictionary = json;
            }

        }
    }

    private void deserialize(Object message){
        String string = message.toString();
    }

    private void setObject(Object message){
        // Does nothing until some dictionary exists.
        if(key != null && message != null && dictionary != null) {
            try {
                dictionary.put(key, message);
            }catch (JSONException je){
                je.printStackTrace();
            }
        }
    }

    private void setObjects(Object message){
        if(message != null && message instanceof JSONObject) {
            JSONObject json = (JSONObject)message;
            // The first merge adopts the incoming object itself instead of copying it.
            if(dictionary == null)
                dictionary = json;
            else {
                Iterator<String> it = json.keys();
                while (it.hasNext()){
                    String key = it.next();
                    Object obj = json.opt(key);
                    try {
                        // Incoming keys overwrite existing entries that have the same name.
                        dictionary.put(key, obj);
                    }catch (JSONException je){
                        je.printStackTrace();
                    }
                }
            }
        }
    }

    private void removeAllObjects(Object message){
        // An empty object rather than null, so getKeys and getObjects still fire, with empty
        // arrays.
        dictionary = new JSONObject();
    }

    private void removeObject(Object message){
        if(message != null && dictionary != null) {
            String key  = message.toString();
            // Removing an absent key changes nothing.
            dictionary.remove(key);
        }
    }

    @Override
    public boolean hasUI() {
        return false;
    }
}
