package com.zentetix.miacore.core.imageuploader;

/**
 * Told the running total of bytes written while a request body is sent.
 */
public interface OnTransferredListener {

    /**
     * The total since the body started, not the size of the last write.
     */
    void onBytesTransferred(long bytesTransferred);
}
