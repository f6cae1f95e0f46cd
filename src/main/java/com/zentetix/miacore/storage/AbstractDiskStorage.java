/*
 * Carries out the Storage file operations with java.io.File, building every path through the
 * subclass's buildPath methods, so a subclass only has to choose the root. Writes create missing
 * parent directories, reads load whole files into memory, and directories are deleted recursively.
 * Failures come back as false, null or an empty list, and move throws IllegalStateException.
 */
package com.zentetix.miacore.storage;

import com.zentetix.miacore.storage.helpers.OrderType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * File operations common to the disk storages; a subclass says where its root is.
 */
public abstract class AbstractDiskStorage implements Storage {

    /**
     * Package-private, so only subclasses in this package can call it.
     */
    AbstractDiskStorage() {
    }

    public abstract String buildAbsolutePath();

    public abstract String buildPath(String name);

    public abstract String buildPath(String directoryName, String fileName);

    public abstract String getPath(String directoryName);

    public abstract String getPath(String directoryName, String fileName);

    @Override
    public boolean createDirectory(String name) {
        File directory = new File(buildPath(name));
        // isDirectory is checked first because mkdirs returns false for a directory that already
        // exists, which would otherwise look like a failure.
        return directory.isDirectory() || directory.mkdirs();
    }

    @Override
    public boolean createDirectory(String name, boolean override) {
        // With override, the old directory and everything in it is removed first. Its result is
        // ignored, so a missing directory is still created.
        if (override) deleteDirectory(name);
        return createDirectory(name);
    }

    @Override
    public boolean deleteDirectory(String name) {
        return deleteRecursively(new File(buildPath(name)));
    }

    @Override
    public boolean createFile(String directoryName, String fileName, byte[] content) {
        File file = new File(buildPath(directoryName, fileName));
        // The parent is created so that the stream can open. mkdirs returning false for an
        // existing directory is harmless here.
        file.getParentFile().mkdirs();
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(content);
            out.flush();
            // The finally block still closes the stream after this return, and on the error path
            // too.
            return true;
        }
        catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        finally {
            close(out);
        }
    }

    @Override
    public boolean createFile(String directoryName, String fileName, String content) {
        try {
            // The checked UnsupportedEncodingException is an IOException, so this catch covers it,
            // although UTF-8 is always available.
            return createFile(directoryName, fileName, content.getBytes("UTF-8"));
        }
        catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean deleteFile(String directoryName, String fileName) {
        // File.delete returns false for a missing file and for a directory that isn't empty.
        return new File(buildPath(directoryName, fileName)).delete();
    }

    @Override
    public boolean isFileExist(String directoryName, String fileName) {
        // isFile is false for a directory with that name, so only regular files count.
        return new File(buildPath(directoryName, fileName)).isFile();
    }

    /**
     * Null when the file can't be read.
     */
    @Override
    public byte[] readFile(String directoryName, String fileName) {
        InputStream in = null;
        try {
            in = new FileInputStream(new File(buildPath(directoryName, fileName)));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
            return out.toByteArray();
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        finally {
            close(in);
        }
    }

    @Override
    public String readTextFile(String directoryName, String fileName) {
        byte[] content = readFile(directoryName, fileName);
        // An unreadable file gives null, not an empty string.
        if (content == null) return null;
        try {
            return new String(content, "UTF-8");
        }
        catch (IOException e) {
            return null;
        }
    }

    @Override
    public File getFile(String directoryName, String fileName) {
        // Only builds the File object and doesn't check that it exists.
        return new File(buildPath(directoryName, fileName));
    }

    /**
     * The files and directories directly inside the directory; empty when it does not exist.
     */
    @Override
    public List<File> getFiles(String directoryName, OrderType orderType) {
        File[] files = new File(buildPath(directoryName)).listFiles();
        // listFiles returns null when the path is missing or isn't a directory. The list is a
        // mutable copy so that it can be sorted.
        List<File> list = files != null ? new ArrayList<File>(Arrays.asList(files)) : new ArrayList<File>();
        // A null orderType keeps the order from listFiles, which File doesn't define.
        if (orderType != null) Collections.sort(list, orderType.getComparator());
        return list;
    }

    /**
     * Renames the file into the directory (made when missing), replacing a file of that name.
     */
    @Override
    public void move(File file, String destinationDirectoryName, String destinationFileName) {
        // The destination directory is made before the source is checked, so a missing source
        // still leaves that directory behind.
        createDirectory(destinationDirectoryName);
        File destination = new File(buildPath(destinationDirectoryName, destinationFileName));
        if (!file.exists()) throw new IllegalStateException("Source does not exist: " + file);
        // Clears any file or directory already at the destination before renameTo.
        deleteRecursively(destination);
        if (!file.renameTo(destination)) {
            throw new IllegalStateException("Could not move " + file + " to " + destination);
        }
    }

    private static boolean deleteRecursively(File file) {
        // listFiles is null for a plain file, so the recursion stops there and only the file
        // itself is deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursively(child);
        }
        // Only the top entry's result is returned. A child that couldn't be deleted leaves the
        // directory non-empty, which makes this false.
        return file.delete();
    }

    private static void close(java.io.Closeable closeable) {
        // The stream may be null when opening it threw, so null is skipped.
        if (closeable == null) return;
        try {
            closeable.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
}
