/*
 * Resolves the rendering settings for one list item: its template name, bindings, styles and
 * layout params. Each getter looks first in the item's own "attributeset". For all but layout
 * params it then falls back to the first entry of the matching array under the configuration's
 * "args". The getters share only the configuration passed to the constructor and can be called in
 * any order.
 */
package com.zentetix.miacore.components.recycler.sections;

import org.json.JSONArray;
import org.json.JSONObject;

public class MIAListDataExtractor {

    private JSONObject configuration;

    public MIAListDataExtractor(JSONObject configuration) {
        this.configuration = configuration;
    }

    public String getTemplateName(JSONObject data) {

        String templateName;

        // A present "attributeset" wins only when it carries a "template" key; otherwise the
        // configured default is used.
        if (data != null && data.optJSONObject("attributeset") != null && data.optJSONObject("attributeset").has("template")) {
            templateName = data.optJSONObject("attributeset").optString("template");
        } else {
            // Starts as an empty string so a broken fallback path still yields "" and not null:
            // the chained opt calls throw NullPointerException on the first missing link, and that
            // exception is caught below.
            templateName = "";
            try {
                templateName = configuration.optJSONObject("args").optJSONArray("bindings").optJSONObject(0).optString("template");
            } catch (Exception e) {
            }
        }
        return templateName;
    }

    public JSONArray getBindings(JSONObject data) {
        JSONArray bindings;

        if (data != null && data.optJSONObject("attributeset") != null && data.optJSONObject("attributeset").optJSONArray("bindings") != null) {
            bindings = data.optJSONObject("attributeset").optJSONArray("bindings");
        } else {
            try {
                // Falls back to the "descriptor" array of the first binding in the configuration;
                // any missing link in the chain throws and is caught, which gives an empty array.
                bindings = configuration.optJSONObject("args").optJSONArray("bindings").optJSONObject(0).optJSONArray("descriptor");
            } catch (Exception e) {
                bindings = new JSONArray();
            }
        }
        return bindings;
    }

    public JSONObject getStyles(JSONObject data) {
        JSONObject style;

        if (data != null && data.optJSONObject("attributeset") != null && data.optJSONObject("attributeset").optJSONObject("styles") != null) {
            style = data.optJSONObject("attributeset").optJSONObject("styles");
        } else {
            try {
                // The fallback style is the "rules" object of the first item of the first style
                // entry; when that path breaks, an empty object is returned.
                style = configuration.optJSONObject("args").optJSONArray("styles").optJSONObject(0).optJSONArray("items").optJSONObject(0).optJSONObject("rules");
            } catch (Exception e) {
                style = new JSONObject();
            }
        }
        return style;
    }

    /**
     * Has no configuration fallback and returns null when the item has no "layout_params" object,
     * so callers must handle null.
     */
    public JSONObject getLayoutParams(JSONObject data) {
        JSONObject params = null;

        if (data != null && data.optJSONObject("attributeset") != null && data.optJSONObject("attributeset").optJSONObject("layout_params") != null) {
            params = data.optJSONObject("attributeset").optJSONObject("layout_params");
        }

        return params;
    }
}
