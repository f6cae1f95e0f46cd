/*
 * A read-only record of a component's uid, name, target uid and listener. All four fields are set
 * by the only constructor and exposed through getters, with no setters.
 */
package com.zentetix.miacore.components;

import com.zentetix.miacore.components.listeners.ComponentListener;

public class MIAComponentInfo {

    private String uid = "";
    private String name = "";
    private String targetUid = "";
    /**
     * Stored as given, so it can be null if the caller passes null.
     */
    private ComponentListener componentListener;

    public MIAComponentInfo(String uid, String name, String targetUid, ComponentListener componentListener){
        this.uid = uid;
        this.name = name;
        this.targetUid = targetUid;
        this.componentListener = componentListener;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getTargetUid() {
        return targetUid;
    }

    public ComponentListener getComponentListener() {
        return componentListener;
    }
}
