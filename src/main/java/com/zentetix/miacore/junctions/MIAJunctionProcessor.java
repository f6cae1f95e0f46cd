/*
 * Wires component signals to receptors from a JSON list of junctions. linkJunctions checks its
 * inputs and hands each entry to linkJunction. linkJunction looks up the sender and receiver
 * components by uid, fetches the named signal and receptor runtimes, and adds the receptor to the
 * signal's list.
 */
package com.zentetix.miacore.junctions;

import com.zentetix.miacore.components.base.MIABaseComponent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * a processor for junctions
 */

public class MIAJunctionProcessor {

    public void linkJunctions(JSONArray junctions, ArrayList<MIABaseComponent> mComponentsToBind) {

        if( junctions == null || mComponentsToBind == null ) return;
        if (junctions.length() == 0 || mComponentsToBind.size() == 0) return;

        for(int i = 0; i < junctions.length(); i++) {
            // optJSONObject yields null for entries that are not objects, and linkJunction skips
            // those.
            linkJunction(junctions.optJSONObject(i), mComponentsToBind);
        }
    }

    private void linkJunction(JSONObject junction, ArrayList<MIABaseComponent> mComponentsToBind) {

        if (junction == null ||
                !junction.has("sender") ||
                !junction.has("signal") ||
                !junction.has("receiver") ||
                !junction.has("receptor"))
            return;

        // search for sender and receiver components
        MIABaseComponent sender = null;
        MIABaseComponent receiver = null;
        // Uids are compared ignoring case and the loop never stops early, so if two components
        // share a uid the later one wins. One component may be both sender and receiver.
        for (MIABaseComponent component : mComponentsToBind) {

            if (component != null && component.onUidRequested().equalsIgnoreCase(junction.optString("sender"))) {
                sender = component;
            }

            if (component != null && component.onUidRequested().equalsIgnoreCase(junction.optString("receiver"))) {
                receiver = component;
            }
        }

        if( sender == null || receiver == null ) return;

        // connect the signal and the receptor
        Signal.Runtime sgl = sender.getSignalExplById(junction.optString("signal"));
        Receptor.Runtime rctr = receiver.getReceptorExplById(junction.optString("receptor"));

        if (sgl == null || rctr == null) return;

        sgl.addReceptorExpl(rctr);
    }


}
