/*
 * Turns each place in a list into a map annotation, using the default location binder for
 * coordinates, title, subtitle and image, and emits the whole array once. Places without a
 * location are left out, so the output can be shorter than the input and its indexes may not match
 * the input's.
 */
package com.zentetix.miacore.components;

import com.google.android.gms.maps.model.LatLng;
import com.zentetix.miacore.components.base.MIAHeadlessComponent;
import com.zentetix.miacore.components.policies.MIADefaultLocationBinder;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns a list of places (a JSON array or a data model) into map annotations
 * {"lat", "lng", "title", "subtitle", "image", "data"}, skipping places without a location, and
 * emits them on "annotations".
 */
@Receptors({@Receptor({"data", "setData"})})
@Signals({@Signal({"annotations", "onAnnotations"})})
public class MIAMapAnnotationsManager extends MIAHeadlessComponent {

    private void setData(Object object) {
        JSONArray data = null;
        if (object instanceof JSONArray) data = (JSONArray) object;
        else if (object instanceof JSONObject) data = ((JSONObject) object).optJSONArray("data");
        // Other input, or a model without a "data" array, emits nothing.
        if (data == null) return;

        // The binder reads the same array, addressed by the same index i.
        MIADefaultLocationBinder binder = new MIADefaultLocationBinder(data);
        JSONArray annotations = new JSONArray();
        for (int i = 0; i < data.length(); i++) {
            LatLng location = binder.getLocation(i);
            // Given three places where the second has no location, two annotations come out.
            if (location == null) continue;
            try {
                JSONObject annotation = new JSONObject();
                annotation.put("lat", location.latitude);
                annotation.put("lng", location.longitude);
                annotation.put("title", binder.getTitle(i));
                annotation.put("subtitle", binder.getSubtitle(i));
                annotation.put("image", binder.getImage(i));
                // The original place object is carried under "data" so receivers get the full
                // record.
                annotation.put("data", data.opt(i));
                annotations.put(annotation);
            } catch (Exception e) {
                // A failing put drops only this annotation; the loop goes on to the next place.
                e.printStackTrace();
            }
        }
        // Fires even when every place was skipped, in that case with an empty array.
        fireSignal("onAnnotations", annotations);
    }
}
