/*
 * Gives AbstractDiskStorage its root, the context's private files directory. Every path joins that
 * root and the given names with File.separator, and getPath and getAbsolutePath return the same
 * built strings.
 */
package com.zentetix.miacore.storage;

import android.content.Context;

import java.io.File;

/**
 * Disk storage rooted at the app's private files directory.
 */
public class InternalStorage extends AbstractDiskStorage {
    private Context context;

    /**
     * Package-private, so instances are created only from within this package.
     */
    InternalStorage(Context context) {
        super();
        this.context = context;
    }

    @Override
    public SimpleStorage.StorageType getStorageType() {
        return SimpleStorage.StorageType.INTERNAL;
    }

    @Override
    public String buildAbsolutePath() {
        return context.getFilesDir().getAbsolutePath();
    }

    @Override
    public String buildPath(final String name) {
        return buildAbsolutePath() + File.separator + name;
    }

    @Override
    public String buildPath(final String directoryName, final String fileName) {
        // For example, "cache" and "a.txt" give <filesDir>/cache/a.txt. The names are joined
        // exactly as given, separators included.
        return buildAbsolutePath() + File.separator + directoryName + File.separator + fileName;
    }

    @Override
    public String getAbsolutePath() {
        return buildAbsolutePath();
    }

    @Override
    public String getPath(final String directoryName) {
        return buildPath(directoryName);
    }

    @Override
    public String getPath(final String directoryName, final String fileName) {
        return buildPath(directoryName, fileName);
    }
}
