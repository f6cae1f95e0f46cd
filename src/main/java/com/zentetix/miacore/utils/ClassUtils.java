package com.zentetix.miacore.utils;

import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;

/**
 * Used for storing all kind of helper tools for classes
 *
 */
public class ClassUtils {

    /**
     * Maps activity name to section info
     * @param activityName Activity name as String
     * @return {"newsdetailviewcontroller" = "news"};
     * {"eventdetailviewcontroller" = "events"};
     * {"poidetailviewcontroller" = "pois"};
     * {"locationdetailadvancedviewcontroller" = "locations"};
     * {"servicedetailviewcontroller" = "services"};
     * {"staffdetailviewcontroller" = "staff"};
     * {"productdetailviewcontroller" = "product"};
     * {"coursedetailviewcontroller" = "courses"};
     * {"productdetailadvancedviewcontroller" = "ecommerce_product"};
     * {"videodetailviewcontroller" = "videogallery"};
     */
    public static String getSectionFromActivity(String activityName) {
        // Each check below calls Factory.of and getControllerClass again; if a key has no
        // controller class, getSimpleName fails on null.
        if (activityName == null) return "";

        // The comparison is against the simple class name that the factory registered for the key,
        // not against the key string itself.
        if(activityName.equalsIgnoreCase(Factory.of(Controller.class).getControllerClass("newsdetailviewcontroller").getSimpleName())) {
            return "news";
        }
        if(activityName.equalsIgnoreCase(Factory.of(Controller.class).getControllerClass("eventdetailviewcontroller").getSimpleName())) {
            return "events";
        }
        if(activityName.equalsIgnoreCase(Factory.of(Controller.class).getControllerClass("poidetailviewcontroller").getSimpleName())) {
            return "pois";
        }
        if(activityName.equalsIgnoreCase(Factory.of(Controller.class).getControllerClass("locationdetailadvancedviewcontroller").getSimpleName())) {
            return "locations";
        }
        if(activityName.equalsIgnoreCase(Factory.of(Controller.class).getControllerClass("servicedetailviewcontroller").getSimpleName())) {
            return "services";
        }
        if(activityName.equalsIgnoreCase(Factory.of(Controller.class).getControllerClass("staffdetailviewcontroller").getSimpleName())) {
            return "staff";
        }
        // The forward map returns "product" and "ecommerce_product", while the reverse map also
        // accepts the plural forms.
        if(activityName.equalsIgnoreCase(Factory.of(Controller.class).getControllerClass("productdetailviewcontroller").getSimpleName())) {
            return "product";
        }
        if(activityName.equalsIgnoreCase(Factory.of(Controller.class).getControllerClass("coursedetailviewcontroller").getSimpleName())) {
            return "courses";
        }
        if(activityName.equalsIgnoreCase(Factory.of(Controller.class).getControllerClass("productdetailadvancedviewcontroller").getSimpleName())) {
            return "ecommerce_product";
        }
        if(activityName.equalsIgnoreCase(Factory.of(Controller.class).getControllerClass("videodetailviewcontroller").getSimpleName())) {
            return "videogallery";
        }
        return "";
    }

    /**
     * Reverse maps section name to activity
     * @param sectionName String with section name, e.g. "news"
     * @return {"news" = "newsdetailviewcontroller"};
     * {"events" = "eventdetailviewcontroller"};
     * {"pois" = "poidetailviewcontroller"};
     * {"locations" = "locationdetailadvancedviewcontroller"};
     * {"services" = "servicedetailviewcontroller"};
     * {"staff" = "staffdetailviewcontroller"};
     * {"products" = "productdetailviewcontroller"};
     * {"courses" = "coursedetailviewcontroller"};
     * {"ecommerce_products" = "productdetailadvancedviewcontroller"};
     * {"videogallery" = "videodetailviewcontroller"};
     */
    public static String getActivityFromSection(String sectionName) {
        if (sectionName == null) return "";

        // The plural names are mapped to their singular forms so that both spellings reach the
        // same controller key.
        if(sectionName.equalsIgnoreCase("ecommerce_products")) {
            sectionName = "ecommerce_product";
        }
        if(sectionName.equalsIgnoreCase("products")) {
            sectionName = "product";
        }
        if(sectionName.equalsIgnoreCase("news")) {
            return "newsdetailviewcontroller";
        }
        if(sectionName.equalsIgnoreCase("events")) {
            return "eventdetailviewcontroller";
        }
        if(sectionName.equalsIgnoreCase("pois")) {
            return "poidetailviewcontroller";
        }
        if(sectionName.equalsIgnoreCase("locations")) {
            return "locationdetailadvancedviewcontroller";
        }
        if(sectionName.equalsIgnoreCase("services")) {
            return "servicedetailviewcontroller";
        }
        if(sectionName.equalsIgnoreCase("staff")) {
            return "staffdetailviewcontroller";
        }
        if(sectionName.equalsIgnoreCase("product")) {
            return "productdetailviewcontroller";
        }
        if(sectionName.equalsIgnoreCase("courses")) {
            return "coursedetailviewcontroller";
        }
        if(sectionName.equalsIgnoreCase("ecommerce_product")) {
            return "productdetailadvancedviewcontroller";
        }
        if(sectionName.equalsIgnoreCase("videogallery")) {
            return "videodetailviewcontroller";
        }

        return "";
    }

    /**
     * Takes an activity name as input and returns to the controller name class
     * @param nameFromServer Name to check
     * @return Name of controller, or the given name if not found
     */
    public static String getActivity(String nameFromServer) {
        // A class name that maps to a section is turned into the controller key of that section;
        // anything else, null included, comes back unchanged.
        if (nameFromServer == null) return nameFromServer;

        String section = getSectionFromActivity(nameFromServer);
        if (!section.equalsIgnoreCase("")) {
            String nameFromSection = getActivityFromSection(section);
            if (!nameFromSection.equalsIgnoreCase("")) {
                nameFromServer = nameFromSection;
            }
        }
        return nameFromServer;
    }

    /**
     * Returns the given section name unchanged.
     * @param nameFromServer Name to check
     * @return The given section name
     */
    public static String getSection(String nameFromServer) {
        return nameFromServer;
    }

    /**
     * Toggles a legacy class name to the current class name.
     * @param legacyName The legacy name, as String.
     * @return The converted controller name.
     */
    public static String convertFromLegacyName(String legacyName) {
        // Null or empty input is returned as given; names that match are compared ignoring case.
        if(legacyName == null || legacyName.equalsIgnoreCase("")) return legacyName;

        if (legacyName.equalsIgnoreCase("loyaltycodeactivity")) {
            return "miacodeviewcontroller";
        } else if (legacyName.equalsIgnoreCase("videodetailactivity")) {
            return "videodetailviewcontroller";
        }

        return legacyName;
    }

}
