/*
 * Holds one beacon's identity and its proximity-triggered actions, built from a Gson-parsed
 * LinkedTreeMap. createFromMap reads the identity fields with defaults for missing keys, logs
 * them, then turns the immediate, near and far lists under proximityActions into ProximityAction
 * entries of the matching type.
 */
package com.zentetix.miacore.beacons;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.beacons.actions.Action;
import com.zentetix.miacore.beacons.actions.ProximityAction;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.ArrayList;

public class Beacon {
    //region Properties
    private String proximityUUID;
    private int major;
    private int minor;
    private int txpower;
    private String fancyName;
    /**
     * Null only when the beacon came from createFromMap with a null map; otherwise it is a list,
     * possibly empty.
     */
    private ArrayList<Action> actions;
    //endregion

    //region Constructors
    public Beacon(String proximityUUID, int major, int minor, int txpower, String fancyName, ArrayList<Action> actions){
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
        this.txpower = txpower;
        this.fancyName = fancyName;
        this.actions = actions;
    }
    //endregion

    //region Property Setters/Getters
    public String getProximityUUID(){ return this.proximityUUID; }
    public int getMajor(){ return this.major; }
    public int getMinor() { return this.minor; }
    public int getTxpower() { return this.txpower; }
    public String getFancyName() { return this.fancyName; }
    public ArrayList<Action> getActions() { return this.actions; }

    public void setProximityUUID(String proximityUUID){ this.proximityUUID = proximityUUID; }
    public void setMajor(int major){ this.major = major; }
    public void setMinor(int minor) { this.minor = minor; }
    public void setTxpower(int txpower) { this.txpower = txpower; }
    public void setFancyName(String fancyName) { this.fancyName = fancyName; }
    public void setActions(ArrayList<Action> actions) { this.actions = actions; }
    //endregion

    //region Static Creators
    public static Beacon createFromMap(LinkedTreeMap<String, Object> map) {
        // With a null map this placeholder is returned as is: null UUID and name, zero numbers and
        // null actions.
        Beacon retValue = new Beacon(null, 0, 0, 0, null, null);

        if (map != null){
            // Missing string keys become "" rather than null, so callers can print or compare them
            // without a null check.
            retValue.setProximityUUID(map.get("proximityUUID")!=null?map.get("proximityUUID").toString():"");
            // Numbers go through Float because Gson stores JSON numbers as Double in a
            // LinkedTreeMap, so 12 arrives as "12.0", which Integer.parseInt would reject;
            // Float.parseFloat gives 12.0 and the cast truncates it to 12. A non-numeric string
            // throws NumberFormatException.
            retValue.setMajor((int)Float.parseFloat(map.get("major")!=null?map.get("major").toString():"0"));
            retValue.setMinor((int)Float.parseFloat(map.get("minor")!=null?map.get("minor").toString():"0"));
            retValue.setTxpower((int) Float.parseFloat(map.get("txpower") != null ? map.get("txpower").toString() : "0"));
            retValue.setFancyName(map.get("fancyName")!=null?map.get("fancyName").toString():"");
            Logger.onChannel(Channel.DEBUG, "BCN [I]     Beacon " +
                    "{proximityUUID:" + retValue.getProximityUUID() + ", " +
                    "major:" + retValue.getMajor() + ", " +
                    "minor:" + retValue.getMinor() + ", " +
                    "txPower:" + retValue.getTxpower() + ", " +
                    "fancyName:" + retValue.getFancyName() + "}");

            // Created even when proximityActions is absent, so a non-null map always yields a
            // non-null, possibly empty, list.
            ArrayList<Action> actions = new ArrayList<Action>();
            // The unchecked cast throws ClassCastException if proximityActions is present but not
            // a JSON object.
            LinkedTreeMap<String, Object> proximityActions = (LinkedTreeMap<String, Object>)map.get("proximityActions");
            if (proximityActions != null) {
                //region IMMEDIATE
                ArrayList<LinkedTreeMap<String, Object>> immediate = (ArrayList<LinkedTreeMap<String, Object>>)proximityActions.get("immediate");
                if (immediate!=null && immediate.size()>0){
                    for (LinkedTreeMap<String, Object> map_i : immediate) {
                        actions.add(ProximityAction.createFromMap(Action.Type.IMMEDIATE, map_i));
                    }
                }
                //endregion

                //region NEAR
                ArrayList<LinkedTreeMap<String, Object>> near = (ArrayList<LinkedTreeMap<String, Object>>)proximityActions.get("near");
                if (near!=null && near.size()>0){
                    for (LinkedTreeMap<String, Object> map_i : near) {
                        actions.add(ProximityAction.createFromMap(Action.Type.NEAR, map_i));
                    }
                }
                //endregion

                //region FAR
                ArrayList<LinkedTreeMap<String, Object>> far = (ArrayList<LinkedTreeMap<String, Object>>)proximityActions.get("far");
                if (far!=null && far.size()>0){
                    for (LinkedTreeMap<String, Object> map_i : far) {
                        actions.add(ProximityAction.createFromMap(Action.Type.FAR, map_i));
                    }
                }
                //endregion
            }
            retValue.setActions(actions);
        }

        return retValue;
    }
    //endregion
}
