/*
 * Turns values into JSON text with Gson and hands it to an IJsonStorage set up over an
 * "objectstore" subdirectory of the files directory, and reads go back the same way. Every store
 * method goes through write, and every getter goes through read and then Gson. I/O errors and
 * parse errors are printed and swallowed. A failed write is silent, and a failed read gives null.
 */
package com.zentetix.miacore.objectstore;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps objects across launches as JSON files (Gson) in the app's private files directory, one
 * file per key. A missing key, or one whose stored JSON can't be read as the asked type, gives
 * null.
 */
public class ObjectStore {
    private static final String DIRECTORY = "objectstore";

    private IJsonStorage storage;
    private Gson gson = new Gson();

    public ObjectStore(Context context) {
        File baseDir = new File(context.getFilesDir(), DIRECTORY);
        // The result is ignored because mkdirs returns false when the directory already exists,
        // which is the usual case on every launch after the first.
        baseDir.mkdirs();
        storage = new FilesystemStorage(baseDir) {};
    }

    public boolean contains(String key) {
        return storage.contains(key);
    }

    public boolean remove(String key) {
        return storage.remove(key);
    }

    public void store(String key, Object value) {
        // Gson writes a null value as the text null, which get later reads back as null.
        write(key, gson.toJson(value));
    }

    public <K, V> void storeMap(String key, Map<K, V> map) {
        write(key, gson.toJson(map));
    }

    public <T> void storeList(String key, List<T> list) {
        write(key, gson.toJson(list));
    }

    /**
     * A value stored as a string can be read back as a JSONObject or JSONArray, which is then
     * parsed from that string.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key, Class<T> type) {
        String json = read(key);
        if (json == null) return null;
        try {
            // Gson can't build org.json types, so the text is parsed again. A stored JSON string
            // such as "{\"a\":1}" is unwrapped to {"a":1}, while a stored object or array is
            // written out again unchanged.
            if (type == JSONObject.class || type == JSONArray.class) {
                JsonElement element = new JsonParser().parse(json);
                String text = element.isJsonPrimitive() ? element.getAsString() : element.toString();
                return (T) (type == JSONObject.class ? new JSONObject(text) : new JSONArray(text));
            }
            return gson.fromJson(json, type);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public <K, V> HashMap<K, V> getMap(String key, Class<K> keyType, Class<V> valueType) {
        String json = read(key);
        if (json == null) return null;
        try {
            // The parameterized TypeToken keeps the key and value types that erasure would drop,
            // so values come back as V and not as Gson's default LinkedTreeMap or Double.
            return gson.fromJson(json, TypeToken.getParameterized(HashMap.class, keyType, valueType).getType());
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public <T> ArrayList<T> getList(String key, Class<T> type) {
        String json = read(key);
        if (json == null) return null;
        try {
            // The same as getMap: without the element type, Gson would give its default map and
            // number types for the elements.
            return gson.fromJson(json, TypeToken.getParameterized(ArrayList.class, type).getType());
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void write(String key, String json) {
        try {
            storage.storeJson(key, json);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String read(String key) {
        // Checking contains first lets a missing key give null without relying on what getJson
        // does with an unknown identifier.
        if (!storage.contains(key)) return null;
        try {
            return storage.getJson(key);
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
