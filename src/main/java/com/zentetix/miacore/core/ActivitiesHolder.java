/*
 * Holds app-wide static lists of activities and can finish all but the last two entries of the
 * child list.
 */
package com.zentetix.miacore.core;

import android.app.Activity;

import java.util.ArrayList;

public class ActivitiesHolder {
    public static ArrayList<Activity> iPops = new ArrayList<Activity>();
    public static ArrayList<Activity> iActivities = new ArrayList<Activity>();
    public static ArrayList<Activity> iChildActivities = new ArrayList<Activity>();

    public static void clearChildActivities() {
        try {
            if (iChildActivities != null) {
                int count = iChildActivities.size();
                // With 5 entries, indices 0 to 2 are finished; two or fewer entries finish
                // nothing. Finished activities remain in the list.
                for (int i = 0; i < count - 2; i++) {
                    Activity activity = iChildActivities.get(i);
                    if (activity != null)
                        activity.finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
