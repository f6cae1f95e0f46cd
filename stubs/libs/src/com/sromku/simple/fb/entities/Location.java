// Stand-in for com.sromku.simple.fb.entities.Location (Simple Facebook library, not served here).
package com.sromku.simple.fb.entities;

/** A place named on a profile. */
public class Location {

    private final String name;

    Location(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return String.valueOf(name);
    }
}
