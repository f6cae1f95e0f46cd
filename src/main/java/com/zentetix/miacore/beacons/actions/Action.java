package com.zentetix.miacore.beacons.actions;

import com.google.gson.internal.LinkedTreeMap;

/**
 * A configured beacon action: its type (the proximity or region event that triggers it), the class
 * of execution to run ("LocalNotification", "ShowController", "ExternalURL") and its arguments.
 */
public class Action {

    /**
     * IMMEDIATE, NEAR and FAR are proximity types (NONE when the proximity is unknown);
     * REGION_ENTERING and REGION_LEAVING are region events.
     */
    public enum Type {
        NONE,
        IMMEDIATE,
        NEAR,
        FAR,
        REGION_ENTERING,
        REGION_LEAVING
    }

    /* Properties ---------------------------------------------------------------------------------------------------*/

    private Type actionType;
    private String actionClass;
    /**
     * This is Gson's map for JSON objects read as Object. Keys keep their JSON order, and plain
     * numbers arrive as Double.
     */
    private LinkedTreeMap<String, Object> actionArgs;

    /* Class methods ------------------------------------------------------------------------------------------------*/

    public Action(Type actionType, String actionClass, LinkedTreeMap<String, Object> actionArgs) {
        // No argument is checked, so any field may be null.
        this.actionType = actionType;
        this.actionClass = actionClass;
        this.actionArgs = actionArgs;
    }

    /* Bindable methods ---------------------------------------------------------------------------------------------*/

    public void setActionType(Type actionType) { this.actionType = actionType; }
    /**
     * Setters let an Action be filled by binding after construction, as well as through the
     * constructor.
     */
    public void setActionClass(String actionClass) { this.actionClass = actionClass; }
    public void setActionArgs(LinkedTreeMap<String, Object> actionArgs) { this.actionArgs = actionArgs; }

    public Type getActionType() { return actionType; }
    public String getActionClass() { return actionClass; }
    public LinkedTreeMap<String, Object> getActionArgs() { return actionArgs; }
}
