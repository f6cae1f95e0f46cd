/*
 * Opens an external maps app at a location received on "open_location". It fires "will_open" with
 * the same object just before starting the view intent.
 */
package com.zentetix.miacore.components;

import android.content.Intent;
import android.net.Uri;
import com.zentetix.miacore.components.base.MIAHeadlessComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONObject;

/**
 * Opens the maps app at the location (or address) it receives.
 */
@Receptors({@Receptor({"open_location", "openLocation"})})
@Signals({@Signal({"will_open", "onWillOpen"})})
public class MIAMapsApp extends MIAHeadlessComponent {

    private void openLocation(Object object) {
        if (object == null || getActivity() == null) return;
        // an object carries "lat" and "lng" (or "latitude" and "longitude"); a string is an address
        String uri;
        if (object instanceof JSONObject) {
            JSONObject location = (JSONObject) object;
            // "lat" wins over "latitude" when both are present. A missing key gives an empty
            // string, so the uri can come out as "geo:,?q=,".
            String lat = location.has("lat") ? location.optString("lat") : location.optString("latitude");
            String lng = location.has("lng") ? location.optString("lng") : location.optString("longitude");
            // For example, lat 45.1 and lng 7.6 give "geo:45.1,7.6?q=45.1,7.6".
            uri = "geo:" + lat + "," + lng + "?q=" + lat + "," + lng;
        } else {
            // Any other input, including a number or array, goes through toString and is encoded
            // as a search query, so "Main St" becomes "geo:0,0?q=Main%20St".
            uri = "geo:0,0?q=" + Uri.encode(object.toString());
        }
        fireSignal("onWillOpen", object);
        try {
            // Failures such as no app handling the uri are printed and swallowed; by this point
            // the signal has already fired.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
