// Stand-in for com.sromku.simple.fb.utils.Attributes (Simple Facebook library, not served here).
package com.sromku.simple.fb.utils;

import java.util.HashMap;
import java.util.Map;

/** Parameters of one requested profile property, as Graph API name/value pairs. */
public class Attributes {

    protected final Map<String, String> attributes = new HashMap<String, String>();

    Attributes() {
    }

    public static PictureAttributes createPictureAttributes() {
        return new PictureAttributes();
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}
