package com.zentetix.miacore.junctions;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The Principal Use for this annotations is to
 * Exploratory manages multiple signals by its ids
 *
 */

@Retention(RetentionPolicy.RUNTIME)
public @interface Signals {
    /**
     * Container so several Signal annotations can be placed on one element.
     */
    Signal[] value();
}
