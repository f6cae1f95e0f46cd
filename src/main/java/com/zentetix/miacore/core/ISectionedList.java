package com.zentetix.miacore.core;

import android.view.View;

/**
 * A list shown in sections, each under a header row.
 */
public interface ISectionedList {
    int getHeaderRowLayout();

    View getSectionHeaderView(String gravity);
}
