package com.zentetix.miacore.core;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A screen that lists rows loaded online or from the offline database, and that can be opened
 * by a push.
 */
public interface IList {
    void resetParams();

    void setVariablesForDataSets();

    CopyOnWriteArrayList<SectionListItem> getSectionedHeaderListData(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> resultSet, String sectionKey);

    void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet);

    int getRowLayout();

    void offlineListView();

    int getDeviceHeight();

    void Log(String message);

    void removePushExtras();

    void startActivityByPush(Class activityClass);

    String getUniqueId(int position) throws ItemNotFoundException;
}
