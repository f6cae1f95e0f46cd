package com.zentetix.miacore.components;

import com.zentetix.miacore.components.base.MIAHeadlessComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONObject;

/**
 * Picks the "loyalty_center" object out of the data it receives and emits it on "loyalty_data"
 * and its "points" on "points".
 */
@Receptors({@Receptor({"data", "setData"})})
@Signals({@Signal({"loyalty_data", "onLoyaltyData"}), @Signal({"points", "onPoints"})})
public class MIALoyaltyDataComponent extends MIAHeadlessComponent {

    private void setData(Object object) {
        if (!(object instanceof JSONObject)) return;
        JSONObject loyalty_center = ((JSONObject) object).optJSONObject("loyalty_center");
        if (loyalty_center == null) return;
        // The whole object is emitted first, then points.
        fireSignal("onLoyaltyData", loyalty_center);
        // Points are sent as a string, so a number 120 arrives as "120". Without the key, no
        // points signal is fired.
        if (loyalty_center.has("points")) fireSignal("onPoints", loyalty_center.optString("points"));
    }
}
