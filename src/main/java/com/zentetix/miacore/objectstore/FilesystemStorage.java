/*
 * Keeps JSON text in files under one base directory, each file named by its identifier, so every
 * operation resolves the same path from that directory and the identifier.
 */
package com.zentetix.miacore.objectstore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Implementation of {@link IJsonStorage} which stores that info on a base directory.
 */
public abstract class FilesystemStorage implements IJsonStorage {
    private File mBaseDir;

    public FilesystemStorage(File baseDir) {
        mBaseDir = baseDir;
    }

    @Override
    public boolean remove(String identifier) {
        // File.delete reports a missing or undeletable file as false rather than throwing.
        return new File(mBaseDir, identifier).delete();
    }

    @Override
    public boolean contains(String identifier) {
        return (new File(mBaseDir, identifier).exists());
    }

    @Override
    public void storeJson(String identifier, String json) throws IOException {
        // Creates the file or truncates an existing one, replacing any earlier JSON for the
        // identifier.
        FileWriter fw = new FileWriter(new File(mBaseDir, identifier));
        fw.write(json);
        fw.flush();
        fw.close();
    }

    @Override
    public String getJson(String identifier) throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(new File(mBaseDir, identifier)));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while((line = br.readLine()) != null) {
            // readLine strips line endings, so a newline is put back after each line; a non-empty
            // file always reads back ending in one.
            sb.append(line).append("\n");
        }
        br.close();
        return sb.toString();
    }
}
