/*
 * Creates a child MIABaseComponentContainer and offers it to other components; it has no UI. At
 * creation it reads controller_class, instance_id, build_args and context from its "args" and
 * builds the child once. It builds from build_args when controller_class names a component
 * container, or else from the configuration of the Intent that NavigationFactory finds for the
 * instance id. When the components are ready, it sends a "present" message carrying the child to
 * the target uid. Receptors can replace the instance id or context, trigger a load that signals
 * onDidLoad, and emit, which copies the context into the activity's Intent and signals
 * onContainer.
 */
package com.zentetix.miacore.components;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.base.MIABaseComponentContainer;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.ConfigurationUtils;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import org.json.JSONObject;

@Receptors({
        @Receptor({"container_loader.instance", "loaderInstance"}),
        @Receptor({"container_loader.context", "loaderContext"}),
        @Receptor({"container_loader.load", "loaderLoad"}),
        @Receptor({"container_loader.emit", "loaderEmit"}),
})
@Signals({
        @Signal({"container_loader.did_load", "onDidLoad"}),
        @Signal({"container_loader.container", "onContainer"})
})
public class MIAContainerLoader extends MIABaseComponent {

    // Context values that loaderEmit copies into the hosting activity's Intent extras.
    private JSONObject context;
    private JSONObject buildArgs;
    private String controllerClass;
    private String instanceId;
    private MIABaseComponentContainer controller;

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The catch fallbacks apply only when "args" itself is absent. A missing key gives "" from
        // optString but null from optJSONObject.
        try {
            this.controllerClass = this.getComponent().optJSONObject("args").optString("controller_class");
        } catch(Exception e) {
            this.controllerClass = "";
        }

        try {
            this.instanceId = this.getComponent().optJSONObject("args").optString("instance_id");
        } catch(Exception e) {
            this.instanceId = "";
        }

        try {
            this.buildArgs = this.getComponent().optJSONObject("args").optJSONObject("build_args");
        } catch(Exception e) {
            this.buildArgs = new JSONObject();
        }

        try {
            this.context = this.getComponent().optJSONObject("args").optJSONObject("context");
        } catch(Exception e) {
            this.context = new JSONObject();
        }

        loadContainer();

        this.componentIsReady();
    }

    @Override
    public Object onMessageReceived(String childComponentId, String childComponentReceptorName, Object parameters) {
        MessageModel requestMessageModel = new MessageModel();
        if (parameters instanceof MessageModel) {
            requestMessageModel = (MessageModel) parameters;
        }

        if (requestMessageModel.getTrigger_event().equalsIgnoreCase("emit")) {
            MessageModel presentRequest = new MessageModel();
            presentRequest.setTrigger_event("present");
            presentRequest.setMessage(this.controller);
            presentRequest.setSender_component_id(this.getComponent().optString("uid"));
        }

        return null;
    }

    @Override
    public void onComponentsReady() {
        // The child is presented as soon as the junctions are ready, and it may still be null if
        // nothing was built.
        MessageModel presentRequest = new MessageModel();
        presentRequest.setTrigger_event("present");
        presentRequest.setMessage(this.controller);
        presentRequest.setSender_component_id(this.getComponent().optString("uid"));
        this.getDispatcher().dispatchMessage(this.onTargetUidRequested(), presentRequest);
    }

    private void loadContainer() {
        // The child is built at most once, so changing the instance id after a successful build
        // does not replace it.
        if (this.controller == null) {
            // The class name is compared case-insensitively, and this branch takes priority over
            // instance_id.
            if (controllerClass.equalsIgnoreCase("MIAComponentContainer") || controllerClass.equalsIgnoreCase("ComponentContainer")) {
                this.controller = MIABaseComponentContainer.newInstance();
                this.controller.childOf(this.getMiaBaseComponentContainer());

                this.controller.setConfiguration(this.buildArgs);
                // The child's id is derived from the parent's id. For example, parent instance
                // "home" and uid "c1" give "home_childof_c1".
                this.controller.setInstance_id(this.getMiaBaseComponentContainer().getInstance_id() + "_childof_" + this.getComponent().optString("uid"));
            } else if (!this.instanceId.equalsIgnoreCase("")) {
                Intent intent = NavigationFactory.getInstance().getIntentByInstance(this.getContext(), this.instanceId);
                // When NavigationFactory finds no Intent for the id, nothing is built and a later
                // load can try again.
                if (intent != null) {
                    this.controller = MIABaseComponentContainer.newInstance();
                    this.controller.childOf(this.getMiaBaseComponentContainer());
                    this.controller.setConfiguration(ConfigurationUtils.getConfiguration(intent, this.getContext()));
                    this.controller.setInstance_id(this.instanceId);
                }
            }
        }
    }

    private void loaderInstance(Object object) {
        if(object != null) {
            // Any non-null object is converted to text, for example an Integer 5 becomes "5".
            this.instanceId = "" + object;
        }
    }

    private void loaderContext(Object object) {
        // Only a JSONObject replaces the context; anything else keeps the previous one.
        if(object != null && object instanceof JSONObject) {
            this.context = (JSONObject) object;
        }
    }

    private void loaderLoad(Object object) {
        this.loadContainer();
        // onDidLoad fires even when loading left the controller null.
        this.fireSignal("onDidLoad", this.controller);
    }

    private void loaderEmit(Object object) {
        // The context is merged into the hosting activity's Intent before the container signal
        // fires.
        Utils.copyBundleValues(JSONUtils.JSONObjectToHashMap(this.context), this.getActivity().getIntent());
        this.fireSignal("onContainer", this.controller);
    }
}
