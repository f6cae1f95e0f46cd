package com.zentetix.miacore.components;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In charge to process the json recursively in order to report
 * every component found.
 */
public class ComponentMapper {

    /**
     * The separator is appended after each parent uid, so a child's path ends with "."; only the
     * direct parent's uid is used, not the full chain.
     */
    private static final String UID_PATH_SEPARATOR = ".";
    private static final String UID_BASE_PATH      = "";

    /**
     * Returns a new mapper on every call; the class keeps no state, so instances are
     * interchangeable.
     */
    public static ComponentMapper getInstance() {
        return new ComponentMapper();
    }

    /**
     * Start json processing.
     * @param configuration {@link JSONObject}
     * @param mapperCallbacks {@link MapperCallbacks}
     */
    public void mapComponentWrapper(JSONObject configuration, MapperCallbacks mapperCallbacks) {
        // A null configuration or a missing or empty "components" array maps nothing and fires no
        // callback.
        if (configuration != null && configuration.optJSONArray("components") != null &&
                configuration.optJSONArray("components").length() != 0) {
            for (int i = 0; i < configuration.optJSONArray("components").length(); i++) {
                map(configuration.optJSONArray("components").optJSONObject(i), 0, UID_BASE_PATH, mapperCallbacks);
            }
        }
    }

    /**
     * Processes component recursively, tagging each child with its parent uid.
     *
     * @param component {@link JSONObject} the component to examine.
     * @param depth int the current depth of the search.
     * @param uid {@link String} the current uid path from the root component
     *            to the child component being processed.
     * @param mapperCallbacks To be invoked after mapping.
     */
    private void map(JSONObject component, int depth, String uid, MapperCallbacks mapperCallbacks) {
        if (component == null) {
            return;
        }

        if (mapperCallbacks != null) {
            // The callback gets depth + 1, so root components are reported at depth 1 and their
            // children at depth 2.
            mapperCallbacks.onComponentFound(component, depth + 1, component.optString("uid"));
        }

        if (component.optJSONArray("components") == null || component.optJSONArray("components").length() == 0) {
            return;
        }

        for (int i = 0; i < component.optJSONArray("components").length(); i++) {
            try {
                // Writes "parent_uid" into the child before recursing, so the child already
                // carries it when its own callback fires.
                component.optJSONArray("components").optJSONObject(i).put("parent_uid", component.optString("uid"));
            } catch(JSONException je) {
                je.printStackTrace();
            }
            // Null entries in the array are passed on and ignored by the null check at the top of
            // this method.
            map(component.optJSONArray("components").optJSONObject(i), depth + 1,
                    component.optString("uid") + UID_PATH_SEPARATOR, mapperCallbacks);
        }
    }

    public interface MapperCallbacks {
        /**
         * Triggered after found a valid component and before evaluate its
         * children components.
         *
         * @param component The component found.
         * @param depth int representing the hierarchy depth.
         * @param uid {@link String} the uid of the given component.
         */
        void onComponentFound(JSONObject component, int depth, String uid);
    }

}
