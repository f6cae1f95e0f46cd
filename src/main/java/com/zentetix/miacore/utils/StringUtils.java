package com.zentetix.miacore.utils;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Localization of texts that come from the settings: a text may name a string resource.
 */
public class StringUtils {

    /**
     * Turns a text into the name its string resource would have: lower case, every run of
     * characters other than letters and digits becomes one underscore, no leading or trailing
     * underscore.
     */
    public static String normalizeForLocalization(String text) {
        if (text == null) return null;
        // Locale.ENGLISH keeps "I" lowering to "i" in every device locale. Example: "  Sign In!  "
        // becomes "sign_in_", then "sign_in". Non-ASCII letters turn into underscores.
        String name = text.trim().toLowerCase(Locale.ENGLISH).replaceAll("[^a-z0-9]+", "_");
        return name.replaceAll("^_+|_+$", "");
    }

    /**
     * The string resource named exactly as the key, or the key itself when there is none.
     */
    public static String localizeRaw(Context context, String key) {
        return lookup(context, key, key);
    }

    /**
     * The string resource named as the normalized text, or the text itself when there is none.
     */
    public static String localize(Context context, String text) {
        return lookup(context, normalizeForLocalization(text), text);
    }

    /**
     * URL-encodes a text as UTF-8.
     */
    public static String encodeUTF8(String text) {
        if (text == null) return null;
        try {
            return URLEncoder.encode(text, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this fallback is not expected to run.
            return text;
        }
    }

    private static String lookup(Context context, String name, String fallback) {
        // A text of symbols only normalizes to "", which is never looked up; the fallback is
        // returned unchanged.
        if (context == null || name == null || name.length() == 0) return fallback;
        // getIdentifier returns 0 when the package has no string of that name.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id != 0 ? context.getResources().getString(id) : fallback;
    }
}
