// Stand-in for com.sromku.simple.fb.entities.Privacy (Simple Facebook library, not served here).
package com.sromku.simple.fb.entities;

/** Who may see a post. */
public class Privacy {

    /**
     * Only EVERYONE here; Simple Facebook also offers ALL_FRIENDS, FRIENDS_OF_FRIENDS, SELF and
     * CUSTOM.
     */
    public enum PrivacySettings {
        EVERYONE
    }

    private final PrivacySettings privacySettings;

    private Privacy(PrivacySettings privacySettings) {
        this.privacySettings = privacySettings;
    }

    public PrivacySettings getPrivacySettings() {
        return privacySettings;
    }

    public static class Builder {

        private PrivacySettings privacySettings;

        public Builder() {
        }

        public Builder setPrivacySettings(PrivacySettings privacySettings) {
            this.privacySettings = privacySettings;
            return this;
        }

        public Privacy build() {
            return new Privacy(privacySettings);
        }
    }
}
