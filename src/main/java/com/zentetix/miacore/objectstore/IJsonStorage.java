/*
 * Holds JSON text by identifier; ObjectStore calls contains before getJson, so a read only happens
 * for an identifier known to exist.
 */
package com.zentetix.miacore.objectstore;

import java.io.IOException;

/**
 * Keeps JSON text under an identifier.
 */
public interface IJsonStorage {
    boolean remove(String identifier);

    boolean contains(String identifier);

    void storeJson(String identifier, String json) throws IOException;

    String getJson(String identifier) throws IOException;
}
