/*
 * Holds one port's definition, read from a JSON object with the keys field, type, format and
 * parse_arguments, together with the value computed for it. MIAModelAction reads the definition
 * and writes the converted value through setCachedData; reset clears only that value, so the same
 * definition can be resolved again.
 */
package com.zentetix.miacore.components.model;

import org.json.JSONObject;

public class MIAModelPort {

    private String field; // the dot-separated json key path, like shop.item.category_name
    private String type; // like string, text, date, image or geo_location
    private String format;
    private JSONObject parseArguments;
    /**
     * Null until an action stores a result; while it is non-null, MIAModelAction reports the port
     * without starting a new task.
     */
    private Object cachedData;

    /**
     * A null definition or a missing key leaves the matching member null, and a parse_arguments
     * entry that isn't a JSON object also gives null.
     */
    public MIAModelPort(JSONObject definition) {
        if (definition != null) {
            if (definition.has(Fields.FIELD)) {
                field = definition.optString(Fields.FIELD);
            }
            if (definition.has(Fields.TYPE)) {
                type = definition.optString(Fields.TYPE);
            }
            if (definition.has(Fields.FORMAT)) {
                format = definition.optString(Fields.FORMAT);
            }
            if (definition.has(Fields.PARSE_ARGUMENTS)) {
                parseArguments = definition.optJSONObject(Fields.PARSE_ARGUMENTS);
            }
        }
    }

    public void reset() {
        cachedData = null;
    }

    public String getField() {
        return field;
    }

    public String getType() {
        return type;
    }

    public String getFormat() {
        return format;
    }

    public JSONObject getParseArguments() {
        return parseArguments;
    }

    public Object getCachedData() {
        return cachedData;
    }

    public void setCachedData(Object cachedData) {
        this.cachedData = cachedData;
    }

    private class Fields {
        public static final String FIELD = "field";
        public static final String TYPE = "type";
        public static final String FORMAT = "format";
        public static final String PARSE_ARGUMENTS = "parse_arguments";
    }
}
