/*
 * Receives a list, sorts a copy of it by one field and emits the result, keeping a data-model
 * wrapper around it when one was given. The key and direction are read from args at creation. The
 * key can be changed later through sort_key, which takes effect on the next list.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sorts a list of objects by the field args.sort_key (numbers by value, others as text, ignoring
 * case), ascending unless args.ascending is 0, and emits the sorted list. A data model
 * ({"data": [...]}) is emitted as a data model.
 */
@Receptors({@Receptor({"list", "sortList"}), @Receptor({"sort_key", "setSortKey"})})
@Signals({@Signal({"sorted_list", "onSortedList"})})
public class MIAListSorter extends MIABaseComponent {

    // Field compared between items; empty until args or setSortKey provides one.
    private String sort_key = "";
    private boolean ascending = true;

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps a key set through setSortKey across configuration changes.
        setRetainInstance(true);
        try {
            sort_key = getComponent().optJSONObject("args").optString("sort_key");
            // No value or any nonzero value means ascending; only 0 gives descending.
            ascending = getComponent().optJSONObject("args").optInt("ascending", 1) != 0;
        } catch (Exception e) {
        }
        componentIsReady();
    }

    @Override
    public Object onMessageReceived(String uid, String name, Object object) {
        return null;
    }

    private void setSortKey(Object object) {
        // Converted with toString, so a numeric key 3 becomes "3".
        if (object != null) sort_key = object.toString();
    }

    private void sortList(Object object) {
        JSONObject model = null;
        JSONArray list = null;
        if (object instanceof JSONArray) list = (JSONArray) object;
        else if (object instanceof JSONObject) {
            model = (JSONObject) object;
            list = model.optJSONArray("data");
        }
        // Other input, and a model without a "data" array, are ignored and nothing is emitted.
        if (list == null) return;

        ArrayList<Object> items = new ArrayList<>();
        // Items are copied into a Java list so Collections.sort can order them, which leaves the
        // received array unchanged.
        for (int i = 0; i < list.length(); i++) items.add(list.opt(i));

        Collections.sort(items, new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                // Items that are not objects are compared as they are, so a plain array of numbers
                // or strings also sorts.
                Object va = a instanceof JSONObject ? ((JSONObject) a).opt(sort_key) : a;
                Object vb = b instanceof JSONObject ? ((JSONObject) b).opt(sort_key) : b;
                int ret;
                // Comparison is numeric only when both sides are numbers; anything else compares
                // as text. For example, 10 sorts after 9, but "10" against 9 compares "10" with
                // "9" and puts "10" first. A missing field compares as the text "null".
                if (va instanceof Number && vb instanceof Number) {
                    ret = Double.compare(((Number) va).doubleValue(), ((Number) vb).doubleValue());
                } else {
                    ret = String.valueOf(va).compareToIgnoreCase(String.valueOf(vb));
                }
                // Negating the result reverses the order when ascending is false.
                return ascending ? ret : -ret;
            }
        });

        JSONArray sorted = new JSONArray(items);
        if (model != null) {
            try {
                // Copying the model through its JSON text leaves the received object untouched;
                // only "data" is replaced in the emitted copy, and its other keys carry over.
                JSONObject out = new JSONObject(model.toString());
                out.put("data", sorted);
                fireSignal("onSortedList", out);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            fireSignal("onSortedList", sorted);
        }
    }
}
