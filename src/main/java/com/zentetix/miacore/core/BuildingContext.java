package com.zentetix.miacore.core;

import org.json.JSONObject;

/**
 * Context data that a container builder passes to the container it builds.
 */
public class BuildingContext {

    private JSONObject data;

    public BuildingContext(JSONObject data) {
        // Kept as passed, so later changes to data show through getData.
        this.data = data;
    }

    public JSONObject getData() {
        return data;
    }
}
