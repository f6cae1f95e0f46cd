/*
 * Turns an error JSON into a display string using the "mia.errordomain.http_request" map found
 * under args.decoding_map. It fires onDidDecode with the entry for the error's code, or with the
 * "default" entry when the code is not in the map. If the map is absent, decoding fires nothing.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONObject;

@Receptors(
        @Receptor({"error.decode", "onDecode"})
)
@Signals(
        @Signal({"error.did_decode", "onDidDecode"})
)
public class MIAErrorDecoder extends MIABaseComponent {

    // Null when any level of the args path is missing, because the chained call throws and the
    // exception is caught.
    private JSONObject mia_errordomain_http_request;

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        try{
            mia_errordomain_http_request = getComponent().optJSONObject("args").optJSONObject("decoding_map").optJSONObject("mia.errordomain.http_request");
        }catch (Exception e){
            e.printStackTrace();
        }

        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }



    @Override
    public Object onMessageReceived(String uid, String name, Object object) {
        return null;
    }

    private void onDecode(Object message){
       if(message != null && message instanceof JSONObject){
           JSONObject json = (JSONObject)message;
           String key = "default";

           // optString never returns null, so a missing or empty code keeps the key "default".
           if(json.optString("code") != null && json.optString("code").length() > 0)
               key = json.optString("code");
           // Numeric codes may arrive as floats, e.g. "404.0"
           if (key.endsWith(".0")) {
               // Only a ".0" suffix is normalized; "404.5" stays as written.
               key = "" + ((int) Float.parseFloat(key));
           }

           if(mia_errordomain_http_request != null && mia_errordomain_http_request.has(key)){
               fireSignal("onDidDecode",  mia_errordomain_http_request.optString(key));
           }else if(mia_errordomain_http_request != null){
               // If the map has no "default" entry, optString gives "" and an empty string is
               // fired.
               fireSignal("onDidDecode",  mia_errordomain_http_request.optString("default"));
           }
       }
    }
}
