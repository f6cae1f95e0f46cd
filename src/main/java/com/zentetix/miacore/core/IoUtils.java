package com.zentetix.miacore.core;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {

    /**
     * Closes a stream, if any, ignoring a failure to close.
     */
    public static void closeStream(Closeable stream) {
        if (stream == null) return;
        try {
            stream.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
}
