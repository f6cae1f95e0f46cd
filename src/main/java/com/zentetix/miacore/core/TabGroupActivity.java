package com.zentetix.miacore.core;

import android.app.ActivityGroup;

/**
 * The activity group of a tab that hosts the tab's screens as children; a child started with
 * "fromParent" YES uses it as its activity.
 */
@SuppressWarnings("deprecation")
public class TabGroupActivity extends ActivityGroup {
}
