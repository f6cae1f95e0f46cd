package com.zentetix.miacore.storage;

import android.os.Environment;

import java.io.File;

/**
 * Disk storage rooted at the primary external storage directory.
 */
public class ExternalStorage extends AbstractDiskStorage {

    ExternalStorage() {
        super();
    }

    @Override
    public SimpleStorage.StorageType getStorageType() {
        return SimpleStorage.StorageType.EXTERNAL;
    }

    /**
     * This method return true if and only if the external
     * storage is writable.
     * <p/>
     *
     * @return true if and only if the external
     *         storage is writable; false otherwise.
     */
    public boolean isWritable() {

        // Only MEDIA_MOUNTED counts as writable; read-only and every other state give false.
        boolean result;

        final String state = Environment.getExternalStorageState();

        // We can read and write the media
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            result = true;
        }
        // we can only read the media
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            result = false;
        }
        // something else is wrong. it may be one of many other states, but all we need
        //  to know is we can neither read nor write
        else {
            result = false;
        }

        return result;
    }

    @Override
    public String buildAbsolutePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    @Override
    public String buildPath(final String name) {
        // Joins the external root and name with File.separator; name is not checked, so a null
        // adds "null" and a leading separator doubles it.
        return buildAbsolutePath() + File.separator + name;
    }

    @Override
    public String buildPath(final String directoryName, final String fileName) {
        String absolutePath = buildAbsolutePath();
        // Gives root/directoryName/fileName; the root is read again on each call, so a change in
        // the storage location shows up at once.
        return absolutePath + File.separator + directoryName + File.separator + fileName;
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
