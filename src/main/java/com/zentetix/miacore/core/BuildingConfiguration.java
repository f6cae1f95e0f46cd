package com.zentetix.miacore.core;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Configuration that a container builder merges into its base one before building a container:
 * the parent configuration, and the components, junctions, styles and layout to add.
 */
public class BuildingConfiguration {

    private JSONObject configuration;
    private JSONArray components;
    private JSONArray junctions;
    private JSONArray styles;
    private JSONObject layout;

    public BuildingConfiguration(JSONObject configuration, JSONArray components, JSONArray junctions, JSONArray styles, JSONObject layout) {
        // All five objects are kept as passed, not copied. Later changes by the caller show
        // through the getters, and any of them may be null.
        this.configuration = configuration;
        this.components = components;
        this.junctions = junctions;
        this.styles = styles;
        this.layout = layout;
    }

    public JSONObject getConfiguration() {
        return configuration;
    }

    public JSONArray getComponents() {
        return components;
    }

    public JSONArray getJunctions() {
        return junctions;
    }

    public JSONArray getStyles() {
        return styles;
    }

    public JSONObject getLayout() {
        return layout;
    }
}
