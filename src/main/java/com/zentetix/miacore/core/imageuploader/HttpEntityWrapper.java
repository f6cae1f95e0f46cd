/*
 * Decorates an HTTP entity so that writing its body goes through a ProgressOutputStream, which
 * reports the running byte count to the given listener. Everything else about the entity comes
 * from the library wrapper.
 */
package com.zentetix.miacore.core.imageuploader;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;

public class HttpEntityWrapper extends org.apache.http.entity.HttpEntityWrapper {
    private OnTransferredListener onTransferredListener;

    public HttpEntityWrapper(HttpEntity wrapped, OnTransferredListener onTransferredListener) {
        super(wrapped);
        this.onTransferredListener = onTransferredListener;
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException {
        // Wrap the stream once so written bytes are reported to the listener
        wrappedEntity.writeTo((outputStream instanceof ProgressOutputStream) ? outputStream : new ProgressOutputStream(outputStream, onTransferredListener));
    }
}
