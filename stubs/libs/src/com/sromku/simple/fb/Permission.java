// Stand-in for com.sromku.simple.fb.Permission (Simple Facebook library, not served here).
package com.sromku.simple.fb;

/** A Facebook permission and its Graph API name. */
public enum Permission {

    PUBLIC_PROFILE("public_profile"),
    EMAIL("email"),
    PUBLISH_ACTION("publish_actions");

    private final String value;

    Permission(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
