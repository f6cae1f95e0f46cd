/*
 * Defines ten named user status values with no fields or behavior.
 */
package com.zentetix.miacore.core;

public enum UserStatusPolicy {
    CHECKEDIN,
    CHECKABLE,
    ENQUEUED,
    BOOKABLE,
    QABLE,
    BOOKED,
    UNDEFINED,
    CANCELED,
    EXPIRED,
    AVAILABLE
    }
