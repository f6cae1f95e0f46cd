package com.zentetix.miacore.logger;

/**
 * The log channels that Logger.onChannel routes a message to.
 */
public enum Channel {
    DEBUG,
    BEACON
}
