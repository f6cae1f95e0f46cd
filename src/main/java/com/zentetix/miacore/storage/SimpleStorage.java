/*
 * Hands out storages: one external storage made on first use and shared afterwards, and a new
 * internal storage per call for the given context.
 */
package com.zentetix.miacore.storage;

import android.content.Context;

/**
 * Entry point to the external and internal storages.
 */
public class SimpleStorage {
    private static ExternalStorage externalStorage;

    public enum StorageType {
        INTERNAL,
        EXTERNAL
    }

    public static Storage getExternalStorage() {
        if (externalStorage == null) externalStorage = new ExternalStorage();
        return externalStorage;
    }

    public static Storage getInternalStorage(Context context) {
        return new InternalStorage(context);
    }

    public static boolean isExternalStorageWritable() {
        // The cast holds because getExternalStorage returns only the cached ExternalStorage.
        return ((ExternalStorage) getExternalStorage()).isWritable();
    }
}
