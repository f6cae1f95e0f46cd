/*
 * An output stream filter that counts every byte written through it and gives the running total to
 * a listener after each write. An entity wrapper uses it to report upload progress.
 */
package com.zentetix.miacore.core.imageuploader;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ProgressOutputStream extends FilterOutputStream {
    private OnTransferredListener onTransferredListener;
    private long transferred;

    public ProgressOutputStream(OutputStream outputstream, OnTransferredListener onTransferredListener) {
        super(outputstream);
        this.onTransferredListener = onTransferredListener;
        transferred = 0;
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        out.write(buffer, offset, length);
        transferred = transferred + length;
        if (onTransferredListener != null) {
            onTransferredListener.onBytesTransferred(transferred);
        }
    }

    @Override
    public void write(int oneByte) throws IOException {
        out.write(oneByte);
        transferred++;
        if (onTransferredListener != null) {
            onTransferredListener.onBytesTransferred(transferred);
        }
    }
}
