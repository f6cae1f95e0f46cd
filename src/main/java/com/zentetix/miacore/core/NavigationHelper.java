/*
 * Answers navigation questions from two sources: the shared IPConstants settings map, whose
 * NAVIGATION_TYPE value picks sidemenu, tabbar, tileboard or dashboard navigation, and the extras
 * of an Activity's intent, which flag a screen as a child, push, tab, login or dashboard-main
 * container. getNavActivity combines the settings predicates to choose the root activity class.
 * getLeftAction and getLeftIcon also read the intent flags and the ActivityUtils stack size to
 * decide what the left nav-bar button does and which glyph it shows. Every method is static and
 * keeps no state of its own, so results follow the current settings and intent.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Intent;

import com.zentetix.miacore.components.MIANavBarComponent.NavbarActions;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.ActivityUtils;

import org.apache.commons.lang3.StringUtils;

public class NavigationHelper {

    /**
     * Settings key whose value is matched, ignoring case, against the type strings below; both
     * sidemenu values count as menu navigation.
     */
    public static String NAVIGATION_TYPE = "app_std_root_controller_type";  // key
    public static String LEFT_DRAWER_MENU = "sidemenu";             // sliding menu 1
    public static String LEFT_DRAWER_MENU_TMPL1 = "sidemenu_tmpl1"; // sliding menu 2
    public static String TABBAR = "tabbar";
    public static String TILEBOARD = "tileboard";
    public static String DASH_BOARD = "dashboard";

    public static String YES = "yes";

    /**
     * True only when the settings hold grouped_navigation_item with the value "yes" in any case,
     * so "YES" passes, while "true", an empty value, an absent key or null or empty settings give
     * false.
     */
    public static boolean isGrouped() {
        if (IPConstants.app_settings != null && IPConstants.app_settings.size() > 0 && IPConstants.app_settings.containsKey("grouped_navigation_item")) {
            String groupedNavigationItem = IPConstants.getKeySafely("grouped_navigation_item");
            if (StringUtils.isNotEmpty(groupedNavigationItem)) {
                if (groupedNavigationItem.equalsIgnoreCase(YES)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same case-insensitive "yes" test as isGrouped, applied to paged_dashboard.
     */
    public static boolean isPaginatedDashBoard() {
        if (IPConstants.app_settings.containsKey("paged_dashboard")) {
            String pagedDashboard = IPConstants.getKeySafely("paged_dashboard");
            if (StringUtils.isNotEmpty(pagedDashboard)) {
                if (pagedDashboard.equalsIgnoreCase(YES)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The type strings differ even ignoring case, so at most one of the four navigation predicates
     * is true for a given setting.
     */
    public static boolean isMenuNavigation() {
        if(IPConstants.app_settings != null && IPConstants.app_settings.size() > 0 && IPConstants.app_settings.containsKey(NAVIGATION_TYPE)) {
            String navigationType = IPConstants.getKeySafely(NAVIGATION_TYPE);
            if (StringUtils.isNotEmpty(navigationType)) {
                if (navigationType.equalsIgnoreCase(LEFT_DRAWER_MENU) ||
                        navigationType.equalsIgnoreCase(LEFT_DRAWER_MENU_TMPL1)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isTabBarNavigation() {
        if(IPConstants.app_settings != null && IPConstants.app_settings.size() > 0 && IPConstants.app_settings.containsKey(NAVIGATION_TYPE)) {
            String navigationType = IPConstants.getKeySafely(NAVIGATION_TYPE);
            if (StringUtils.isNotEmpty(navigationType)) {
                if (navigationType.equalsIgnoreCase(TABBAR)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isDashBoardNavigation() {
        if(IPConstants.app_settings != null && IPConstants.app_settings.size() > 0 && IPConstants.app_settings.containsKey(NAVIGATION_TYPE)) {
            String navigationType = IPConstants.getKeySafely(NAVIGATION_TYPE);
            if (StringUtils.isNotEmpty(navigationType)) {
                if (navigationType.equalsIgnoreCase(DASH_BOARD)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isTileBoardNavigation() {
        if(IPConstants.app_settings != null && IPConstants.app_settings.size() > 0 && IPConstants.app_settings.containsKey(NAVIGATION_TYPE)) {
            String navigationType = IPConstants.getKeySafely(NAVIGATION_TYPE);
            if (StringUtils.isNotEmpty(navigationType)) {
                if (navigationType.equalsIgnoreCase(TILEBOARD)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null activity counts as not a child; otherwise the answer comes from its launching intent.
     */
    public static boolean isChildContainer(Activity activity) {
        if (activity != null)
            return isChildContainer(activity.getIntent());
        else
            return false;
    }

    /**
     * Accepts the isChild extra stored either as a string or as a boolean, keeping the first
     * non-null value in order; each step swallows its exception, so a null intent or null extras
     * end in false.
     */
    public static boolean isChildContainer(Intent intent) {
        String isChild = null;
        boolean retVal = false;
        try {
            // Bundle.getString yields null when the extra is absent or holds a boolean, so a
            // boolean flag falls through to the later steps.
            isChild = intent.getExtras().getString("isChild");
        } catch(Exception e) {

        }

        if (isChild == null) {
            try {
                isChild = intent.getStringExtra("isChild");
            } catch(Exception e) {

            }
        }

        // With extras present this step always yields "true" or "false", because String.valueOf
        // never returns null, so the last lookup runs only when getExtras() was null and this line
        // threw. Example: extras holding boolean true skip the first two steps and give "true"
        // here.
        if (isChild == null) {
            try {
                isChild = String.valueOf(intent.getExtras().getBoolean("isChild", false));
            } catch(Exception e) {

            }
        }

        if (isChild == null) {
            try {
                isChild = String.valueOf(intent.getBooleanExtra("isChild", false));
            } catch(Exception e) {

            }
        }

        if (isChild == null) {
            isChild = "false";
        }

        try {
            // parseBoolean accepts "true" in any case and maps anything else, such as "yes" or
            // "1", to false.
            retVal =  Boolean.parseBoolean(isChild);
        } catch(Exception e) {

        }


        return retVal;
    }

    public static boolean isPushContainer(Activity activity) {
        if (activity != null)
            return isPushContainer(activity.getIntent());
        else
            return false;
    }

    /**
     * Same lookup chain as isChildContainer, applied to the isPush extra.
     */
    public static boolean isPushContainer(Intent intent) {
        String isPush = null;
        boolean retVal = false;
        try {
            isPush = intent.getExtras().getString("isPush");
        } catch(Exception e) {

        }

        if (isPush == null) {
            try {
                isPush = intent.getStringExtra("isPush");
            } catch(Exception e) {

            }
        }

        if (isPush == null) {
            try {
                isPush = String.valueOf(intent.getExtras().getBoolean("isPush", false));
            } catch(Exception e) {

            }
        }

        if (isPush == null) {
            try {
                isPush = String.valueOf(intent.getBooleanExtra("isPush", false));
            } catch(Exception e) {

            }
        }

        if (isPush == null) {
            isPush = "false";
        }

        try {
            retVal =  Boolean.parseBoolean(isPush);
        } catch(Exception e) {

        }


        return retVal;
    }

    public static boolean isTabContainer(Activity activity) {
        return isTabContainer(activity.getIntent());
    }

    /**
     * Same lookup chain, applied to the isTab extra.
     */
    public static boolean isTabContainer(Intent intent) {
        String isTabContainer = null;
        boolean retVal = false;
        try {
            isTabContainer = intent.getExtras().getString("isTab");
        } catch(Exception e) {

        }

        if (isTabContainer == null) {
            try {
                isTabContainer = intent.getStringExtra("isTab");
            } catch(Exception e) {

            }
        }

        if (isTabContainer == null) {
            try {
                isTabContainer = String.valueOf(intent.getExtras().getBoolean("isTab", false));
            } catch(Exception e) {

            }
        }

        if (isTabContainer == null) {
            try {
                isTabContainer = String.valueOf(intent.getBooleanExtra("isTab", false));
            } catch(Exception e) {

            }
        }

        if (isTabContainer == null) {
            isTabContainer = "false";
        }

        try {
            retVal =  Boolean.parseBoolean(isTabContainer);
        } catch(Exception e) {

        }


        return retVal;
    }

    public static boolean isLoginContainer(Activity activity) {
        return isLoginContainer(activity.getIntent());
    }

    /**
     * Unlike the boolean flags, has_login must equal "YES" ignoring case, so a boolean true extra
     * or the string "true" give false.
     */
    public static boolean isLoginContainer(Intent intent) {
        String hasLogin = null;
        try {
            hasLogin = intent.getExtras().getString("has_login");
        } catch(Exception e) {

        }

        if (hasLogin == null) {
            try {
                hasLogin = intent.getStringExtra("has_login");
            } catch(Exception e) {

            }
        }

        // With extras present this returns "NO" for an absent or non-string extra, so the next
        // step runs only when the extras are null; there a missing extra becomes the text "null",
        // which also fails the "YES" test.
        if (hasLogin == null) {
            try {
                hasLogin = String.valueOf(intent.getExtras().getString("has_login", "NO"));
            } catch(Exception e) {

            }
        }

        if (hasLogin == null) {
            try {
                hasLogin = String.valueOf(intent.getStringExtra("has_login"));
            } catch(Exception e) {

            }
        }

        if (hasLogin == null) {
            hasLogin = "NO";
        }

        try {
            return hasLogin.equalsIgnoreCase("YES");
        } catch(Exception e) {

        }

        return false;
    }

    public static boolean isDashboardMainContainer(Activity activity) {
        return isDashboardMainContainer(activity.getIntent());
    }

    /**
     * Same lookup chain, applied to the isDashboardMain extra.
     */
    public static boolean isDashboardMainContainer(Intent intent) {
        String isDashboardContainer = null;
        boolean retVal = false;
        try {
            isDashboardContainer = intent.getExtras().getString("isDashboardMain");
        } catch(Exception e) {

        }

        if (isDashboardContainer == null) {
            try {
                isDashboardContainer = intent.getStringExtra("isDashboardMain");
            } catch(Exception e) {

            }
        }

        if (isDashboardContainer == null) {
            try {
                isDashboardContainer = String.valueOf(intent.getExtras().getBoolean("isDashboardMain", false));
            } catch(Exception e) {

            }
        }

        if (isDashboardContainer == null) {
            try {
                isDashboardContainer = String.valueOf(intent.getBooleanExtra("isDashboardMain", false));
            } catch(Exception e) {

            }
        }

        if (isDashboardContainer == null) {
            isDashboardContainer = "false";
        }

        try {
            retVal =  Boolean.parseBoolean(isDashboardContainer);
        } catch(Exception e) {

        }


        return retVal;
    }

    /**
     * Checks the types in a fixed order with the tab bar activity as fallback, so tabbar, an
     * unknown value or no setting at all lead to AppTabBarActivity.
     */
    public static Class getNavActivity() {
        return isDashBoardNavigation() ? DashBoardActivity.class :
                isMenuNavigation() ? SlidingNavigationActivity.class :
                        isTileBoardNavigation() ? TileBoardActivity.class : AppTabBarActivity.class;
    }

    /**
     * Starts from the back glyph and changes it only in the tileboard/dashboard and menu branches;
     * tab bar navigation and an unknown type both return back.
     */
    public static String getLeftIcon(Activity activity) {
        NavbarActions navbarAction = getLeftAction(activity);
        String icon = "f053";
        if (isTabBarNavigation()) {
            if (navbarAction == NavbarActions.LEFT_BUTTON_ACTION_BACK) {
                icon = "f053"; // back
            } else {
                icon = "f053"; // back
            }
        } else if (isTileBoardNavigation() || isDashBoardNavigation()) {

            Logger.onChannel(Channel.DEBUG, "# main container ? " + isDashboardMainContainer(activity));
            // Because && binds tighter than || and the first clause already needs a non-child,
            // this picks home whenever the screen is not a child or the stack is empty. Example: a
            // child screen with stack size 2 gets back; the same screen with stack size 0 gets
            // home.
            if (isDashboardMainContainer(activity) && !isPushContainer(activity) && !isChildContainer(activity) || ActivityUtils.getStackSize() < 1 || !isChildContainer(activity)) {
                icon = "f00a"; // home
            } else {
                icon = "f053"; // back
            }
        } else if (isMenuNavigation()) {
            if (navbarAction == NavbarActions.LEFT_BUTTON_ACTION_BACK) {
                icon = "f053"; // back
            } else if (navbarAction == NavbarActions.LEFT_BUTTON_ACTION_MENU) {
                icon = "f036"; // hamburger
            }
        }
        return icon;
    }

    /**
     * Returns NONE when no navigation type matches, and also for a tab bar screen that is not a
     * child, since that case falls through the remaining type checks.
     */
    public static NavbarActions getLeftAction(Activity activity) {
        NavbarActions navbarAction = NavbarActions.NONE;
        boolean isChildContainer = false;
        try {
            isChildContainer = isChildContainer(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isTabBarNavigation() && isChildContainer) {
            navbarAction = NavbarActions.LEFT_BUTTON_ACTION_BACK;
        } else if (isTileBoardNavigation() || isDashBoardNavigation()) {
            // Tileboard and dashboard screens always report back here, even when getLeftIcon shows
            // the home glyph for them.
            navbarAction = NavbarActions.LEFT_BUTTON_ACTION_BACK;
        } else if (isMenuNavigation()) {
            // A non-empty stack counts as a child here, so the menu action appears only when the
            // stack is empty and the intent has no isChild flag. Example: stack size 1 gives back;
            // size 0 with no flag gives menu.
            if (ActivityUtils.getStackSize() > 0) {
                isChildContainer = true;
            }

            if (isChildContainer) {
                navbarAction = NavbarActions.LEFT_BUTTON_ACTION_BACK;
            } else {
                navbarAction = NavbarActions.LEFT_BUTTON_ACTION_MENU;
            }
        }
        return navbarAction;
    }
}
