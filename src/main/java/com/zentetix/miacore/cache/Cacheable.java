package com.zentetix.miacore.cache;

/**
 * Callback of the offline cache: the outcome of warming a cache up, and the bytes read for one
 * entry (null when there are none).
 */
public interface Cacheable {

    /**
     * CORRECTLY_EXTERNALLY: contents downloaded from the backend; CORRECTLY_INTERNALLY: contents
     * copied from the app's assets; ERROR: the download failed.
     */
    enum Result {
        /**
         * Both CORRECTLY values mean usable contents. They differ only in where the contents came
         * from.
         */
        CORRECTLY_EXTERNALLY,
        CORRECTLY_INTERNALLY,
        ERROR
    }

    void onWarmed(Result result);

    void onDataRetrieved(byte[] data);
}
