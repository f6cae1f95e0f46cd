/*
 * Holds one beacon happening: the action to run and, as the case needs, the scan data, beacon and
 * region it arose from. The static schedule and the with, of, in and to methods form a chain such
 * as Event.schedule(action).with(scan).of(beacon).in(region).to(scheduler), where each
 * setter-style method returns this and to hands the finished event to the scheduler.
 */
package com.zentetix.miacore.beacons;

import com.zentetix.miacore.beacons.actions.Action;
import com.zentetix.miacore.beacons.actions.ScanData;

public class Event {

    private Action action;
    private ScanData scanData;
    private Beacon beacon;
    private Region region;

    public Event(){
        this.action = null;
        this.scanData = null;
        this.beacon = null;
        this.region = null;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public void setScanData(ScanData scanData) {
        this.scanData = scanData;
    }

    public void setBeacon(Beacon beacon) {
        this.beacon = beacon;
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    public Action getAction() {
        return action;
    }

    public ScanData getScanData() {
        return scanData;
    }

    public Beacon getBeacon() {
        return beacon;
    }

    public Region getRegion() {
        return region;
    }

    /**
     * Starts a chain with only the action set; the other parts stay null until filled.
     */
    public static Event schedule(Action action){
        Event event = new Event();
        event.setAction(action);
        return event;
    }

    public Event with(ScanData scanData){
        this.setScanData(scanData);
        return this;
    }

    public Event of(Beacon beacon){
        this.setBeacon(beacon);
        return this;
    }

    public Event in(Region region){
        this.setRegion(region);
        return this;
    }

    /**
     * Scheduler.schedule ignores the event unless both action and region are set, and a null
     * beacon makes it a region event rather than a proximity event.
     */
    public void to(Scheduler scheduler){
        scheduler.schedule(this);
        return;
    }
}
