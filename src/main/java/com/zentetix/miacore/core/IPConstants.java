package com.zentetix.miacore.core;

import java.util.HashMap;

/**
 * Holds the app's settings as loaded from the backend: key to value.
 */
public class IPConstants {
    public static HashMap<String, String> app_settings = new HashMap<String, String>();
    public static HashMap<String, Object>[] ibeacons_settings;
    /**
     * Keys the backend reported as deleted, key to type.
     */
    public static HashMap<String, String> app_settings_deleted = new HashMap<String, String>();

    /**
     * The setting's value, or "" when the key or its value is missing.
     */
    public static String getKeySafely(String key) {
        if (app_settings == null || key == null) return "";
        String value = app_settings.get(key);
        return value != null ? value : "";
    }

    public static boolean hasKeySafely(String key) {
        return app_settings != null && key != null && app_settings.containsKey(key);
    }
}
