/*
 * Holds the app's custom permission names as string constants inside a nested permission class.
 */
package com.zentetix.pantarei;

public final class Manifest {

  public static final class permission {

    public static final String MAPS_RECEIVE = "com.zentetix.pantarei.permission.MAPS_RECEIVE";

    public static final String C2D_MESSAGE = "com.zentetix.pantarei.permission.C2D_MESSAGE";
  }
}
