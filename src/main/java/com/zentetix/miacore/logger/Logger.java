/*
 * Static logging entry point: initialize stores one Context, and onChannel routes each message to
 * the beacon or debug channel singleton with that context. Any other channel value is ignored.
 */
package com.zentetix.miacore.logger;

import android.content.Context;

import com.zentetix.miacore.logger.channels.BeaconChannel;
import com.zentetix.miacore.logger.channels.DebugChannel;

public class Logger {
    private static Context loggerContext;

    public static void initialize(Context context) {
        loggerContext = context;
    }

    public static void onChannel(Channel channel, String message) {
        if (channel == Channel.BEACON)
            BeaconChannel.getInstance().log(loggerContext, message);
        else
        if (channel == Channel.DEBUG)
            DebugChannel.getInstance().log(loggerContext, message);
    }
}
