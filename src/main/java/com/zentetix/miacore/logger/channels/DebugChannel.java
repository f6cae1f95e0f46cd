/*
 * Writes messages to the Android debug log, tagged with the app_name resource, only when the
 * is_debug resource equals "true" ignoring case. A null message or null context is dropped.
 */
package com.zentetix.miacore.logger.channels;

import android.content.Context;
import android.util.Log;

import com.zentetix.miacore.R;

public class DebugChannel extends BaseChannel {
    private static DebugChannel instance;

    public static DebugChannel getInstance() {
        if (instance == null) instance = new DebugChannel();

        return instance;
    }

    @Override
    public void log(Context context, String message) {
        if (message != null && context != null && context.getResources().getString(R.string.is_debug).equalsIgnoreCase("true"))
            Log.d(context.getResources().getString(R.string.app_name), message);
    }
}
