package com.zentetix.miacore.components.policies;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Load policy of a {@link com.zentetix.miacore.components.MIADataSource}: it can change the url and
 * the connection type of the load, and turns content that is not JSON into the data model.
 */
public abstract class MIADataSourceLoadBasePolicy {

    /**
     * Returns the url to load instead of url; null when the policy does not override urls.
     */
    public String ovverrideUrl(String url) {
        // null means the original url is kept.
        return null;
    }

    /**
     * Returns the connection type to use instead of connectionType.
     */
    public String ovverrideConnectionType(String connectionType) {
        // Returns the given type unchanged by default.
        return connectionType;
    }

    /**
     * Returns the http headers of the load (they replace the configured headers); none by default.
     */
    public HashMap<String, String> getHttpHeaders() {
        // A new empty map on every call, so callers can fill it without affecting other loads.
        return new HashMap<String, String>();
    }

    /**
     * Turns the loaded content into a data model ("data" array, optional "next"); null when it cannot.
     */
    public abstract JSONObject getData(Context context, String content);
}
