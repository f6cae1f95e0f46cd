/*
 * Describes a monitored beacon region by proximity UUID and major, together with the background
 * actions that fire on entering or leaving it and the beacons observed inside it. createFromMap
 * builds one from a Gson-parsed map, turning each action list entry into a BackgroundAction typed
 * by its list and each beacon entry into a Beacon; getBeacon then finds a beacon by minor. Getters
 * return the stored lists themselves, so changes made by callers affect the region.
 */
package com.zentetix.miacore.beacons;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.beacons.actions.Action;
import com.zentetix.miacore.beacons.actions.BackgroundAction;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class Region {
    private String proximityUUID;
    private int major;
    private String regionIdentifier;
    private ArrayList<Action> actions;
    private ArrayList<Beacon> beacons;

    public Region(String proximityUUID, int major, String regionIdentifier, ArrayList<Action> actions, ArrayList<Beacon> beacons){
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.regionIdentifier = regionIdentifier;
        this.actions = actions;
        this.beacons = beacons;
    }

    public String getProximityUUID() {
        return proximityUUID;
    }

    public int getMajor() {
        return major;
    }

    public String getRegionIdentifier() {
        return regionIdentifier;
    }

    public ArrayList<Action> getActions() {
        return actions;
    }

    public ArrayList<Beacon> getBeacons() {
        return beacons;
    }

    public void setProximityUUID(String proximityUUID) {
        this.proximityUUID = proximityUUID;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public void setRegionIdentifier(String regionIdentifier) {
        this.regionIdentifier = regionIdentifier;
    }

    public void setActions(ArrayList<Action> actions) {
        this.actions = actions;
    }

    public void setBeacons(ArrayList<Beacon> beacons) {
        this.beacons = beacons;
    }

    /**
     * Linear search returning the first beacon with the given minor, or null if none matches; a
     * null list is first replaced with an empty one, so after the call the region holds an empty
     * list rather than null.
     */
    public Beacon getBeacon(final int minor){
        if(this.beacons == null)
            this.beacons = new ArrayList<>();
        for(Beacon beacon : this.beacons){
            if(beacon.getMinor() == minor){
                return beacon;
            }
        }
        return null;
    }

    /**
     * A null map gives a region whose fields are all null or zero; otherwise missing keys become
     * empty strings, 0 and empty lists, never null.
     */
    public static Region createFromMap(HashMap<String, Object> region){
        Region theRegion = new Region(null, 0, null, null, null);
        if(region == null)
            return theRegion;
        theRegion.setProximityUUID(region.get("proximityUUID") != null ? region.get("proximityUUID").toString() : "");
        // Gson reads numbers as doubles, so the text may be 12.0; parsing it as a float and
        // casting drops the fraction to give 12.
        theRegion.setMajor((int)Float.parseFloat(region.get("major") != null ? region.get("major").toString() : "0"));
        theRegion.setRegionIdentifier(region.get("regionIdentifier") != null ? region.get("regionIdentifier").toString() : "");

        ArrayList<Action> theActions = new ArrayList<Action>();
        Logger.onChannel(Channel.DEBUG, "BCN [I] Region {proximityUUID:"+
                theRegion.getProximityUUID()+", major:"+theRegion.getMajor()+", regionIdentifier:"+theRegion.getRegionIdentifier()+"}");
        // backgroundActions must be a map and each list entry a map; other shapes make these casts
        // fail.
        LinkedTreeMap<String, Object> actions = (LinkedTreeMap<String,Object>)region.get("backgroundActions");
        if(actions != null){
            // Entering actions are added before leaving ones, each list kept in its own order.
            ArrayList<LinkedTreeMap<String,Object>> regionEntering = (ArrayList)actions.get("regionEntering");
            if(regionEntering != null && regionEntering.size() > 0){
                for(LinkedTreeMap<String,Object> action : regionEntering){
                    theActions.add(BackgroundAction.createFromMap(Action.Type.REGION_ENTERING, action));
                }
            }
            ArrayList<LinkedTreeMap<String,Object>> regionLeaving = (ArrayList)actions.get("regionLeaving");
            if(regionLeaving != null && regionLeaving.size() > 0){
                for(LinkedTreeMap<String,Object> action : regionLeaving){
                    theActions.add(BackgroundAction.createFromMap(Action.Type.REGION_LEAVING, action));
                }
            }
        }
        theRegion.setActions(theActions);

        ArrayList<Beacon> theBeacons = new ArrayList<Beacon>();
        // Each observableBeacons entry is built by Beacon.createFromMap in list order.
        ArrayList<LinkedTreeMap<String,Object>> beacons = (ArrayList)region.get("observableBeacons");
        if(beacons != null && beacons.size() > 0){
            for(LinkedTreeMap<String,Object> beacon : beacons){
                theBeacons.add(Beacon.createFromMap(beacon));
            }
        }
        theRegion.setBeacons(theBeacons);
        return theRegion;
    }
}
