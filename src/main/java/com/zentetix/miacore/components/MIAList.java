package com.zentetix.miacore.components;

import com.zentetix.miacore.components.base.MIAHeadlessComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds a list (a JSON array, or the "data" of a data model), emits its size when set and the item
 * at an index on request.
 */
@Receptors({@Receptor({"list", "setList"}), @Receptor({"index", "emitItemAt"})})
@Signals({@Signal({"count", "onCount"}), @Signal({"item", "onItem"})})
public class MIAList extends MIAHeadlessComponent {

    private JSONArray list = new JSONArray();

    private void setList(Object object) {
        // Other input leaves the current list and fires no count.
        if (object instanceof JSONArray) list = (JSONArray) object;
        else if (object instanceof JSONObject && ((JSONObject) object).optJSONArray("data") != null) list = ((JSONObject) object).optJSONArray("data");
        else return;
        fireSignal("onCount", list.length());
    }

    private void emitItemAt(Object object) {
        int index;
        try {
            // Accepts numbers and numeric strings; decimals are cut toward zero, so "2.7" gives
            // index 2. Unparseable input is ignored.
            index = (int) Double.parseDouble(String.valueOf(object));
        } catch (Exception e) {
            return;
        }
        // An out-of-range index emits nothing.
        if (index >= 0 && index < list.length()) fireSignal("onItem", list.opt(index));
    }
}
