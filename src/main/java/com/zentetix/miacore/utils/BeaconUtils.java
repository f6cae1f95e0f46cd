package com.zentetix.miacore.utils;

import com.zentetix.miacore.beacons.Beacon;
import com.zentetix.miacore.beacons.Event;
import com.zentetix.miacore.beacons.Region;
import com.zentetix.miacore.beacons.actions.Action;
import com.zentetix.miacore.beacons.actions.ScanData;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import org.json.JSONObject;

public class BeaconUtils {

    /**
     * Helper method to calculate the distance to a region / beacon with the given measured TX power and RSSI.
     * @param measuredPower The TX power of the beacon.
     * @param rssi The signal strength of the beacon.
     * @return The estimated distance to this beacon.
     */
    public static double calculateAccuracy (int measuredPower, double rssi) {
        // An RSSI of 0 means no reading, and -1 marks an unknown distance.
        if (rssi == 0)
            return -1.0; // if we cannot determine distance, return -1.

        // The ratio of RSSI to measured power is a plain dimensionless ratio; both values are
        // usually negative dBm, so rssi -59 with power -59 gives 1.0 and a fitted distance of
        // about 1.01.
        double ratio = rssi*1.0/measuredPower;
        if (ratio < 1.0) {
            // A signal stronger than the reference power gives a ratio below 1; for example a
            // ratio of 0.9 gives 0.9^10, which is about 0.35.
            return Math.pow(ratio,10);
        }
        else {
            // This is an empirical curve; a ratio of 2, meaning twice the reference dBm, gives
            // about 0.9*2^7.71+0.11, which is about 188.
            return (0.89976)*Math.pow(ratio,7.7095) + 0.111;
        }
    }

    public static Action.Type calculateProximity (double distance) {
        // Distances above 70 fall through to NONE; the -1
        // for unknown counts as IMMEDIATE.
        if (distance <= 0.5)
            return Action.Type.IMMEDIATE;
        if (distance > 0.5 && distance < 20.0)
            return Action.Type.NEAR;
        if (distance >= 20.0 && distance <= 70.0)
            return Action.Type.FAR;
        return Action.Type.NONE;
    }

    /**
     *  Helper method printing a specific BCN event.
     * @param event The event to print, containing the details.
     */
    public static void printActionExecution(Event event) {
        if(event == null) return;

        if(event.getAction() != null && event.getBeacon() != null && event.getScanData() != null) {
            printBeaconActionExecution(event.getAction(), event.getBeacon(), event.getScanData());
        } else if(event.getAction() != null && event.getRegion() != null) {
            printRegionActionExecution(event.getAction(), event.getRegion());
        }
    }

    /**
     * Prints the RANGE action event.
     * @param action The action that has just been executed.
     * @param beacon The beacon that triggered the execution.
     * @param data The scan data for the beacon.
     */
    public static void printBeaconActionExecution(final Action action, final Beacon beacon, final ScanData data) {
        final JSONObject beaconInfo = new JSONObject();
        try {
            if(beacon != null) {
                beaconInfo.put("uuid", beacon.getProximityUUID());
                beaconInfo.put("major", beacon.getMajor());
                beaconInfo.put("minor", beacon.getMinor());
                beaconInfo.put("fancy_name", beacon.getFancyName());
            }
            if(data != null) {
                beaconInfo.put("accuracy", data.getAccuracy());
                beaconInfo.put("action_type", data.getActionType());
                beaconInfo.put("distance", data.getDistance());
                beaconInfo.put("power", data.getPower());
                beaconInfo.put("rssi", data.getRssi());
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        // The action must not be null here even though the beacon and the data may be.
        Logger.onChannel(Channel.DEBUG, "BCN didRangeBeacon() ["+action.getActionType().toString()+"] : "+beaconInfo.toString());
    }

    /**
     * Prints the MONITOR action event.
     * @param action The action that has just been executed.
     * @param region The region that triggered the execution.
     */
    public static void printRegionActionExecution(final Action action, final Region region) {
        final JSONObject regionInfo = new JSONObject();
        try {
            if(region != null) {
                regionInfo.put("uuid", region.getProximityUUID());
                regionInfo.put("major", region.getMajor());
                regionInfo.put("region_identifier", region.getRegionIdentifier());
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        // The action must not be null here even though the region may be.
        Logger.onChannel(Channel.DEBUG, "BCN didMonitorRegion() ["+action.getActionType().toString()+"] : "+regionInfo.toString());
    }

}
