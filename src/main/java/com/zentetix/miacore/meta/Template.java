package com.zentetix.miacore.meta;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Source-only annotation carrying template metadata.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface Template {

    /**
     * Retained only in source, so these values are gone after compilation and cannot be read by
     * reflection.
     */
    String authorName();
    String dateTime();
    String copyRight();

}
