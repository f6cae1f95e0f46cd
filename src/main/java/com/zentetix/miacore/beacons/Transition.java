package com.zentetix.miacore.beacons;

import java.util.ArrayList;

/**
 * Carries the active regions of a space over to the space that replaces it.
 */
public class Transition {

    /**
     * The list is held as given, not copied, so changes made through either reference show in
     * both.
     */
    private ArrayList<Region> activeRegions;

    public Transition(ArrayList<Region> activeRegions) {
        this.activeRegions = activeRegions;
    }

    public ArrayList<Region> getActiveRegions() {
        return activeRegions;
    }

    public void setActiveRegions(ArrayList<Region> activeRegions) {
        this.activeRegions = activeRegions;
    }
}
