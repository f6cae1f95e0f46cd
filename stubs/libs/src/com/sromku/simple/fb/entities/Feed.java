// Stand-in for com.sromku.simple.fb.entities.Feed (Simple Facebook library, not served here).
package com.sromku.simple.fb.entities;

/** A post for the user's feed. */
public class Feed {

    private final String name;
    private final String caption;
    private final String description;
    private final String link;
    private final String picture;
    private final Privacy privacy;

    private Feed(Builder builder) {
        name = builder.name;
        caption = builder.caption;
        description = builder.description;
        link = builder.link;
        picture = builder.picture;
        privacy = builder.privacy;
    }

    public String getName() {
        return name;
    }

    public String getCaption() {
        return caption;
    }

    public String getDescription() {
        return description;
    }

    public String getLink() {
        return link;
    }

    public String getPicture() {
        return picture;
    }

    public Privacy getPrivacy() {
        return privacy;
    }

    public static class Builder {

        private String name;
        private String caption;
        private String description;
        private String link;
        private String picture;
        private Privacy privacy;

        public Builder() {
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setCaption(String caption) {
            this.caption = caption;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setLink(String link) {
            this.link = link;
            return this;
        }

        public Builder setPicture(String picture) {
            this.picture = picture;
            return this;
        }

        public Builder setPrivacy(Privacy privacy) {
            this.privacy = privacy;
            return this;
        }

        public Feed build() {
            return new Feed(this);
        }
    }
}
