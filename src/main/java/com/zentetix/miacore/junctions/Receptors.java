package com.zentetix.miacore.junctions;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The Principal Use for this annotations is to
 * Exploratory manages multiple receptors by its ids
 *
 */

@Retention(RetentionPolicy.RUNTIME)
public @interface Receptors {
    /**
     * Container so several Receptor annotations can be placed on one element.
     */
    Receptor[] value();
}
