package com.zentetix.miacore.core.policies;

/**
 * Callbacks of the {@link BasePolicy} operations.
 */
public class BasePolicyCallbacks {

    /**
     * Receives the data read by {@link BasePolicy#read(String, Reader)}.
     */
    public interface Reader {

        /**
         * Implementers must keep this exact name, spelling included, or they do not override it.
         */
        void onDataReaded(byte[] data);
    }
}
