/*
 * Builds the region-level actions that Space schedules when a region is entered or left, from a
 * Gson-parsed map.
 */
package com.zentetix.miacore.beacons.actions;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

public class BackgroundAction extends Action {

    /* Class methods ------------------------------------------------------------------------------------------------*/

    public BackgroundAction(Action.Type actionType, String actionClass, LinkedTreeMap<String, Object> actionArgs) {
        super(actionType, actionClass, actionArgs);
    }

    public static BackgroundAction createFromMap(Action.Type actionType, LinkedTreeMap<String, Object> data) {

        // With null data the class and args stay null; otherwise a missing "class" becomes an
        // empty string and a missing "args" an empty map. A present "args" must be a
        // LinkedTreeMap, as Gson produces for JSON objects, or the cast throws.
        BackgroundAction a = new BackgroundAction(actionType, null, null);

        if (data!=null) {

            a.setActionClass(data.get("class")!=null ? data.get("class").toString() : "");
            a.setActionArgs((LinkedTreeMap<String, Object>) (data.get("args")!=null ? data.get("args") : new LinkedTreeMap<String, Object>()));
        }

        Logger.onChannel(Channel.DEBUG, "BCN [I]     BackgroundAction {actionType:" + a.getActionType().toString() + ", actionClass:" + a.getActionClass() + ", actionArgs:" + a.getActionArgs() + "}");

        return a;
    }
}
