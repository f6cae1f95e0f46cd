package com.zentetix.miacore.utils;

import android.app.Activity;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.AppSplashActivity;
import com.zentetix.miacore.core.DashBoardActivity;
import com.zentetix.miacore.core.FacebookRegistrationActivity;
import com.zentetix.miacore.core.LoginViewActivity;
import com.zentetix.miacore.core.LoginViewActivityNew;
import com.zentetix.miacore.core.NavigationHelper;
import com.zentetix.miacore.core.RegistrationViewActivity;
import com.zentetix.miacore.core.RegistrationViewActivityNew;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

/**
 * Offers (static) utility functions for controlling activities.
 */
public class ActivityUtils {

    // Stack size of hierarchy opened activities.
    private static int activityStackSize = 0;

    /**
     * Increments the activity stack counter by 1.
     */
	public static void incrementStackSize () {
		activityStackSize++;
	}

    /**
     * Decrements the activity stack counter by 1.
     */
	public static void decrementStackSize () {
		activityStackSize--;
		// An exit that has no matching enter would drive the count below zero, so it is held at
		// zero.
		if(activityStackSize < 0)
			activityStackSize= 0;
	}

    /**
     * Returns the current size of the activity stack.
     * @return The stack size.
     */
	public static int getStackSize() {
		return activityStackSize;
	}

    /**
     * Overrides the enter transition for the given activity.
     * @param activity The activity for which the enter transition should be overridden.
     */
    public static void overrideEnterTransition(Activity activity) {
        // skip transition on break or unsupported stuff
        if(activity == null ||
                activity instanceof AppSplashActivity ||
                activity instanceof DashBoardActivity) return;

        // Login and registration screens always open without animation and leave the stack count
        // unchanged.
        if(activity instanceof LoginViewActivity ||
                activity instanceof LoginViewActivityNew ||
                activity instanceof RegistrationViewActivity ||
                activity instanceof RegistrationViewActivityNew ||
                activity instanceof FacebookRegistrationActivity) {
            activity.overridePendingTransition(0, 0);
            return;
        }

        if(NavigationHelper.isDashBoardNavigation()) {

            // handles animation if inside the DASHBOARD

            final boolean isChildContainer = NavigationHelper.isChildContainer(activity);
            final boolean isTabContainer = NavigationHelper.isTabContainer(activity);
            final boolean isPushContainer = NavigationHelper.isPushContainer(activity);

            // Tab containers neither count toward the stack nor animate, because they swap content
            // in place instead of pushing a screen.
            if (!isTabContainer) {
                incrementStackSize();
            }

            // Inside dashboard navigation the first pushed screen counts as 1, which is the
            // dashboard level, so it only animates above 1; a child container animates from 1 on.
            if(((activityStackSize > 1 && !isChildContainer)||(activityStackSize > 0 && isChildContainer)) && (!isTabContainer)){
                if (!isPushContainer) {
                    activity.overridePendingTransition(R.anim.activity_push_enter, 0);
                } else {
                    activity.overridePendingTransition(0, 0);
                }
            } else {
                activity.overridePendingTransition(0, 0);
            }

        } else if(NavigationHelper.isMenuNavigation()) {

            // handles animation if inside the MENU

            final boolean isChildContainer = NavigationHelper.isChildContainer(activity);
            final boolean isTabContainer = NavigationHelper.isTabContainer(activity);
            final boolean isSplashActivity =  activity instanceof AppSplashActivity;
            final boolean isPushContainer = NavigationHelper.isPushContainer(activity);

            // In menu navigation only child containers are counted and animated, because top-level
            // screens are reached from the menu and are not pushed.
            if (isChildContainer && !isTabContainer && !isSplashActivity) {
                incrementStackSize();
            }

            if (isChildContainer && !isTabContainer && !isSplashActivity) {
                if (!isPushContainer) {
                    activity.overridePendingTransition(R.anim.activity_push_enter, 0);
                } else {
                    activity.overridePendingTransition(0, 0);
                }
            } else {
                activity.overridePendingTransition(0, 0);
            }

        } else {
            activity.overridePendingTransition(0, 0);
        }

        printStackSize(activity);

    }

    /**
     * Overrides the exit transition for the given activity.
     * @param activity The activity for which the exit transition should be overridden.
     */
    public static void overrideExitTransition(Activity activity) {
        // skip transition on break or unsupported stuff
        if(activity == null ||
                activity instanceof AppSplashActivity ||
                activity instanceof DashBoardActivity) return;

        if(activity instanceof LoginViewActivity ||
                activity instanceof LoginViewActivityNew ||
                activity instanceof RegistrationViewActivity ||
                activity instanceof RegistrationViewActivityNew ||
                activity instanceof FacebookRegistrationActivity) {
            activity.overridePendingTransition(0, 0);
            return;
        }

        final boolean isTabContainer = NavigationHelper.isTabContainer(activity);

        // The pop animation runs only while something is counted, and it is chosen before the
        // decrement, so a count of 1 still animates its exit.
        if (activityStackSize > 0 && !isTabContainer) {
            activity.overridePendingTransition(0, R.anim.activity_pop_exit);
        }

        if(!isTabContainer) {
            decrementStackSize();
        }

        printStackSize(activity);

    }

    /**
     * Prints the size of the stack and some additional information.
     * @param activity The activity to attach the print.
     */
    private static void printStackSize(Activity activity) {
        // logs the stack size for debugging
        final boolean isChildContainer = NavigationHelper.isChildContainer(activity);
        final boolean isTabContainer = NavigationHelper.isTabContainer(activity);
        final boolean isLoginContainer = NavigationHelper.isLoginContainer(activity);
        Logger.onChannel(Channel.DEBUG, "# ACTIVITY STACK("+activityStackSize+") : child="+isChildContainer+", tab="+isTabContainer+", login="+isLoginContainer);
    }

}
