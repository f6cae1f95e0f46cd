// Stand-in for com.sromku.simple.fb.entities.Profile (Simple Facebook library, not served here).
// The stand-in never signs in, so no profile is ever made; the getters are what the app reads.
package com.sromku.simple.fb.entities;

import com.sromku.simple.fb.utils.Attributes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A Facebook user profile; a property not requested or not shared is null. */
public class Profile {

    private String id;
    private String name;
    private String email;
    private String gender;
    private List<String> languages;
    private String firstName;
    private String middleName;
    private String lastName;
    private String locale;
    private Location location;
    private String birthday;
    private String picture;

    Profile() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getGender() {
        return gender;
    }

    public List<String> getLanguages() {
        return languages;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getLocale() {
        return locale;
    }

    public Location getLocation() {
        return location;
    }

    public String getBirthday() {
        return birthday;
    }

    /** @return the picture's URL */
    public String getPicture() {
        return picture;
    }

    /** The profile properties to request, by Graph API field name, each with its attributes. */
    public static class Properties {

        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String EMAIL = "email";
        public static final String GENDER = "gender";
        public static final String LANGUAGES = "languages";
        public static final String FIRST_NAME = "first_name";
        public static final String MIDDLE_NAME = "middle_name";
        public static final String LAST_NAME = "last_name";
        public static final String LOCALE = "locale";
        public static final String LOCATION = "location";
        public static final String BIRTHDAY = "birthday";
        public static final String PICTURE = "picture";

        private final Map<String, Attributes> properties;

        private Properties(Map<String, Attributes> properties) {
            this.properties = properties;
        }

        public List<String> getProperties() {
            return new ArrayList<String>(properties.keySet());
        }

        public static class Builder {

            private final Map<String, Attributes> properties = new LinkedHashMap<String, Attributes>();

            public Builder() {
            }

            public Builder add(String property) {
                properties.put(property, null);
                return this;
            }

            public Builder add(String property, Attributes attributes) {
                properties.put(property, attributes);
                return this;
            }

            public Properties build() {
                return new Properties(properties);
            }
        }
    }
}
