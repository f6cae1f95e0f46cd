/*
 * Holds three shared string constants so callers spell each value once.
 */
package com.zentetix.miacore.core;

public class Strings {

    public static final String DATA = "data";
    public static final String UNIQUEID = "uniqueid";
    public static final String UNIQID = "uniqid";
}
