package com.zentetix.miacore.logger.channels;

import android.content.Context;

/**
 * One log destination; Logger hands every message of its channel to log.
 */
public abstract class BaseChannel {
    /**
     * The context comes with each call, so a channel need not hold one.
     */
    public abstract void log(Context context, String message);
}
