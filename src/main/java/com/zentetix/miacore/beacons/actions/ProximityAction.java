/*
 * Builds beacon-level actions from a Gson-parsed map; Space schedules one when its action type
 * equals the type computed in ScanData.
 */
package com.zentetix.miacore.beacons.actions;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

public class ProximityAction extends Action {

    /* Class methods ------------------------------------------------------------------------------------------------*/

    public ProximityAction(Action.Type actionType, String actionClass, LinkedTreeMap<String, Object> actionArgs) {
        super(actionType, actionClass, actionArgs);
    }

    public static ProximityAction createFromMap(Action.Type actionType, LinkedTreeMap<String, Object> data) {

        // Null data leaves class and args null; a missing "class" becomes an empty string and a
        // missing "args" an empty map, while an "args" value of another type fails the cast.
        ProximityAction a = new ProximityAction(actionType, null, null);

        if (data!=null) {

            a.setActionClass(data.get("class")!=null ? data.get("class").toString() : "");
            a.setActionArgs((LinkedTreeMap<String, Object>) (data.get("args")!=null ? data.get("args") : new LinkedTreeMap<String, Object>()));
        }

        Logger.onChannel(Channel.DEBUG, "BCN [I]         ProximityAction {actionType:" + a.getActionType().toString() + ", actionClass:" + a.getActionClass() + ", actionArgs:" + a.getActionArgs() + "}");

        return a;
    }
}
