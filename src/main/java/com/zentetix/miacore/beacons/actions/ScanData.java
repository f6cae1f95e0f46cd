/*
 * Holds the signal readings of one ranged beacon and the action type derived from them, which
 * Space compares with the types of its proximity actions.
 */
package com.zentetix.miacore.beacons.actions;

import com.zentetix.miacore.utils.BeaconUtils;

import org.altbeacon.beacon.Beacon;

public class ScanData {

    /* Properties ---------------------------------------------------------------------------------------------------*/

    private int rssi       = -1;
    /**
     * -1 for the numbers and NONE for the type mark values not yet set; they remain when the
     * beacon is null or a step fails.
     */
    private int power      = -1;
    private double accuracy = -1;
    private double distance = -1;

    Action.Type actionType = Action.Type.NONE;

    /* Bindable methods ---------------------------------------------------------------------------------------------*/

    public void setRssi(int rssi) { this.rssi = rssi; }
    public void setPower(int power) { this.power = power; }
    public void setAccuracy(double accuracy) { this.accuracy = accuracy; }
    public void setDistance(double distance) { this.distance = distance; }
    public void setActionType(Action.Type actionType) { this.actionType = actionType; }

    public int getRssi() { return rssi; }
    public int getPower() { return power; }
    public double getAccuracy() { return accuracy; }
    public double getDistance() { return distance; }
    public Action.Type getActionType() { return actionType; }

    /* Class methods ------------------------------------------------------------------------------------------------*/

    public static ScanData createFromBeacon(Beacon b) {

        ScanData s = new ScanData();

        // Each step has its own try, so a failure is printed and leaves that field at its default
        // while later steps still run. Order matters: accuracy is computed from the power and rssi
        // set just before, and the action type from that accuracy, so a failed rssi read feeds -1
        // into both.
        if (b!=null) {

            try { s.setRssi(b.getRssi()); } catch (Exception e) { e.printStackTrace(); }
            try { s.setPower(b.getTxPower()); } catch (Exception e) { e.printStackTrace(); }
            try { s.setAccuracy(BeaconUtils.calculateAccuracy(s.getPower(), s.getRssi())); } catch (Exception e) { e.printStackTrace(); }
            try { s.setDistance(BeaconUtils.calculateAccuracy(s.getPower(), s.getRssi())); } catch (Exception e) { e.printStackTrace(); }
            try { s.setActionType(BeaconUtils.calculateProximity(s.getAccuracy())); } catch (Exception e) { e.printStackTrace(); }

        }

        return s;
    }
}
