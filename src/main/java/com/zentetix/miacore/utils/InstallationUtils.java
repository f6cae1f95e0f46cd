package com.zentetix.miacore.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * An id made once per installation and kept in the app's preferences, and an id made once per
 * launch (initialize).
 */
public class InstallationUtils {
    private static final String PREFERENCES = "installation";
    private static final String INSTALLATION_ID = "installation_id";

    /**
     * Null until initialize runs; each call replaces it with a new random id.
     */
    private static String sessionId;

    public static void initialize() {
        sessionId = UUID.randomUUID().toString();
    }

    public static String getSessionId() {
        return sessionId;
    }

    /**
     * Synchronized so two first calls cannot each make and store a different id.
     */
    public static synchronized String getInstallationId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String id = preferences.getString(INSTALLATION_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is stored before it is handed out.
            preferences.edit().putString(INSTALLATION_ID, id).commit();
        }
        return id;
    }
}
