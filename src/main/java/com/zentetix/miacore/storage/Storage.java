package com.zentetix.miacore.storage;

import com.zentetix.miacore.storage.helpers.OrderType;

import java.io.File;
import java.util.List;

/**
 * Files and directories below one storage root; every name is relative to that root.
 */
public interface Storage {
    SimpleStorage.StorageType getStorageType();

    String getAbsolutePath();

    boolean createDirectory(String name);

    /**
     * With override true an existing directory is deleted first, so it comes back empty.
     */
    boolean createDirectory(String name, boolean override);

    boolean deleteDirectory(String name);

    boolean createFile(String directoryName, String fileName, byte[] content);

    boolean createFile(String directoryName, String fileName, String content);

    boolean deleteFile(String directoryName, String fileName);

    boolean isFileExist(String directoryName, String fileName);

    byte[] readFile(String directoryName, String fileName);

    String readTextFile(String directoryName, String fileName);

    File getFile(String directoryName, String fileName);

    List<File> getFiles(String directoryName, OrderType orderType);

    /**
     * The destination directory and file name are relative to the root, like every name here; the
     * source is any File.
     */
    void move(File file, String destinationDirectoryName, String destinationFileName);
}
