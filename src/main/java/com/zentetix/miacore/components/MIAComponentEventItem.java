/*
 * A mutable holder that ties a component id, a UI view id and a listener id together. All three
 * start as empty strings, so a no-argument instance returns non-null values until a setter stores
 * null.
 */
package com.zentetix.miacore.components;

public class MIAComponentEventItem{

    private String componentId = "";
    private String uiViewId = "";

    private String componentListenerId = "";

    public MIAComponentEventItem(){

    }

    /**
     * Stores the three values as given, null included; no check or copy is made.
     */
    public MIAComponentEventItem(String componentId, String uiViewId, String componentListenerId) {
        this.componentId = componentId;
        this.uiViewId = uiViewId;
        this.componentListenerId = componentListenerId;
    }

    public String getComponentId() {
        return componentId;
    }

    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }

    public String getUiViewId() {
        return uiViewId;
    }

    public void setUiViewId(String uiViewId) {
        this.uiViewId = uiViewId;
    }

    public String getComponentListenerId() {
        return componentListenerId;
    }

    public void setComponentListenerId(String componentListenerId) {
        this.componentListenerId = componentListenerId;
    }
}
