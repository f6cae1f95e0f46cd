/*
 * Routes messages between components registered by uid. It also tracks which registered components
 * have not yet reported ready, and tells the controller when that list empties. Each
 * MIAComponentInfo keeps a uid, a name, the uid it targets and a listener. Dispatching calls the
 * matching listener's onMessageReceived and passes back its result. Dispatching needs the
 * container to be enabled, except that dispatchMessage also goes through when FORCE_ARRIVAL is
 * given. Readiness is tracked by the same uids that registration adds.
 */
package com.zentetix.miacore.components;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.base.MIABaseComponentContainer;
import com.zentetix.miacore.components.listeners.ComponentListener;
import com.zentetix.miacore.components.listeners.ControllerListener;
import com.zentetix.miacore.components.listeners.DispatcherListener;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class MIADispatcher implements DispatcherListener {

    /**
     * Keyed by the uid exactly as given, while dispatch lookups compare uids case-insensitively.
     */
    private HashMap<String, MIAComponentInfo>   items;
    private ControllerListener controllerListener;
    private MIABaseComponentContainer miaBaseComponentContainer;
    /**
     * Can hold the same uid more than once if a component registers twice.
     */
    private ArrayList<String> componentsNotReady;


    public MIADispatcher(MIABaseComponentContainer miaBaseComponentContainer, ControllerListener controllerListener){
        this.miaBaseComponentContainer = miaBaseComponentContainer;
        this.controllerListener = controllerListener;
        this.items = new HashMap<>();
        this.componentsNotReady = new ArrayList<>();
    }

    public void registerComponent(String uid, String name, String targetUid, ComponentListener componentListener){
        // A registration with a null uid, name or listener is ignored. Registering the same uid
        // again replaces its info and adds the uid to the not-ready list once more.
        if(uid != null && name != null && componentListener != null) {
            MIAComponentInfo componentInfo = new MIAComponentInfo(uid, name, targetUid, componentListener);
            this.items.put(uid, componentInfo);

            this.componentsNotReady.add(uid);
        }
    }

    public void unregisterComponent(String uid){
        // The match is case-insensitive. The method returns straight after the removal, so the
        // iterator is never advanced after the map changes. The uid is not removed from
        // componentsNotReady.
        if(uid != null && items != null) {
            Iterator it = items.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry item = (Map.Entry) it.next();
                if (item.getKey().toString().equalsIgnoreCase(uid)) {
                    items.remove(item.getKey());
                    return;
                }
            }
        }
    }

    public void onComponentReady(String uid) {
        if(uid != null && componentsNotReady != null){

            // ArrayList.remove drops only the first copy, so the loop removes every copy.
            while (componentsNotReady.contains(uid)){
                componentsNotReady.remove(uid);
            }

            Logger.onChannel(Channel.DEBUG, "#############################");
            for(String string : componentsNotReady)
                Logger.onChannel(Channel.DEBUG, "# NOT READY YET : " + string);
            Logger.onChannel(Channel.DEBUG, "####################### SIZE: " + componentsNotReady.size());

            // Every call that leaves the list empty notifies the controller, so a repeated ready
            // call notifies again.
            if(componentsNotReady.size() == 0 && this.controllerListener != null)
                this.controllerListener.onComponentsReady();

        }
    }


    @Override
    public Object dispatchMessage(String uidOfTarget, Object object, String... options) {
        // Null option entries are dropped.
        ArrayList<String> arr = getOptions(options);

        if(miaBaseComponentContainer.isEnabled() || arr.contains(Options.FORCE_ARRIVAL)) {
            // A null message is never delivered, and null is returned.
            if (items != null && items.size() != 0 && uidOfTarget != null && object != null) {
                for (MIAComponentInfo item : items.values()) {
                    if (item != null && item.getUid().equalsIgnoreCase(uidOfTarget)) {
                        // Only the first uid match, in HashMap order, receives the message.
                        return item.getComponentListener().onMessageReceived(item.getUid(), item.getName(), object);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public Object dispatchMessageToAllTargeting(String targetUid, Object object, String... options) {
        // FORCE_ARRIVAL has no effect here, and a null message is still delivered.
        if(miaBaseComponentContainer.isEnabled()) {
            if (items != null && items.size() != 0 && targetUid != null) {
                ArrayList aList = new ArrayList();
                for (MIAComponentInfo item : items.values()) {
                    if (item != null && targetUid.equalsIgnoreCase(item.getTargetUid())) {
                        Object objectReturned = item.getComponentListener().onMessageReceived(item.getUid(), item.getName(), object);
                        if (objectReturned != null)
                            aList.add(objectReturned);
                    }
                }
                // Holds only the non-null results, and is empty when nothing targets targetUid.
                // Null comes back only when the container is disabled, the registry is empty or
                // targetUid is null.
                return aList;
            }
        }
        return null;
    }


    /**
     * Ignores the enabled state and returns an empty list for a null uid.
     */
    public ArrayList<String> getAllTargetingComponents(String uidOfTarget) {
        ArrayList<String> aList=new ArrayList<>();
        if(uidOfTarget!=null){
            for(MIAComponentInfo item : items.values()){
                if(item != null && uidOfTarget.equalsIgnoreCase(item.getTargetUid()) && item.getUid() !=null ){
                    aList.add(item.getUid());
                }
            }
        }
        return aList;
    }

    @Override
    public Object dispatchMessageToAllChilds(JSONObject parentComponent, Object object, String... options) {
        if(miaBaseComponentContainer.isEnabled()) {
            // An empty "components" array means the loop body never runs, and null is returned.
            if (parentComponent != null && parentComponent.optJSONArray("components") != null) {
                MIABaseComponent parent = miaBaseComponentContainer.getComponentById(parentComponent.optString("uid"));
                if (parent != null) {
                    for (int i = 0; i < parentComponent.optJSONArray("components").length(); i++) {
                        ArrayList aList = new ArrayList();
                        for (MIAComponentInfo item : items.values()) {
                            MIABaseComponent child = miaBaseComponentContainer.getComponentById(item.getUid());
                            // A child is matched by comparing the parent uid it reports with the
                            // parent component's own uid, ignoring case.
                            if (child != null && child.onParentUidRequested().equalsIgnoreCase(parent.onUidRequested())) {
                                Object objectReturned = item.getComponentListener().onMessageReceived(item.getUid(), item.getName(), object);
                                if (objectReturned != null)
                                    aList.add(objectReturned);
                            }
                        }
                        return aList;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Option strings recognized by dispatchMessage.
     */
    public static class Options{
        public static final String FORCE_ARRIVAL   = "FORCE_ARRIVAL";
    }

    /**
     * A null array gives an empty list.
     */
    public ArrayList<String> getOptions(String... options){
        ArrayList<String> arr = new ArrayList<>();
        if(options != null && options.length > 0){
            for(int i = 0; i < options.length; i++){
                if(options[i] != null && options.length > 0)
                    arr.add(options[i]);
            }
        }
        return arr;
    }


}
