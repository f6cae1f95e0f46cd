package com.zentetix.miacore.core;

import android.app.ActivityGroup;

/**
 * A tab's activity group: screens opened inside a tab with the extra "fromParent" = "yes" run as
 * its children and use it (their getParent()) as their activity for dialogs, adapters and tasks.
 */
@SuppressWarnings("deprecation")
public class TabGroupActivity extends ActivityGroup {
}
