/*
 * Connects a container's event factory to the junction signals; it has no UI. When a container
 * arrives on the "container" receptor, three executables move from the previous container's
 * factory to the new one. After that, the container's SEND_DATA, SEND_OUTPUT_DATA and WILL_APPEAR
 * events fire the onData, onOutputData and onWillAppear signals. The send_data receptor runs the
 * container's SEND_DATA events, which includes this component's own executable once it is
 * registered. Once components are ready, each resume sends a dataRequested message, and that
 * message is answered by broadcasting dataChanged to every component targeting this uid.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.base.MIABaseComponentContainer;
import com.zentetix.miacore.components.events.Executable;
import com.zentetix.miacore.components.events.Type;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.ReceptorNotImplementedException;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Handles data from container.
 *
 */
@Receptors({
        @Receptor({"send_data", "onSendData"}),
        @Receptor({"container", "onContainer"}),
        @Receptor({"on_will_appear", "onWillAppear"}),
        @Receptor({"unwind", "onUnwind"}),
})
@Signals({
        @Signal({"on_ending", "onEnding"}),
        @Signal({"data", "onData"}),
        @Signal({"on_will_appear", "onWillAppear"}),
        @Signal({"output_data", "onOutputData"}),
})
public class MIAContainerEvents extends MIABaseComponent {

    // Stays false from creation until onComponentsReady, so the resume request is never sent
    // before the junctions exist.
    private boolean componentsReady = false;
    private MIABaseComponentContainer miaBaseComponentContainer = null;

    // The executables are final fields, so the exact instance that was registered can later be
    // passed to unregisterEvent.
    private final Executable sendDataExecutable = new Executable() {
        @Override
        public void onExecute(Object object) {
            MIAContainerEvents.this.fireSignal("onData", object);
        }
    };

    private final Executable sendOutputDataExecutable = new Executable() {
        @Override
        public void onExecute(Object object) {
            MIAContainerEvents.this.fireSignal("onOutputData", object);
        }
    };

    private final Executable sendWillAppearExecutable = new Executable() {
        @Override
        public void onExecute(Object object) {
            MIAContainerEvents.this.fireSignal("onWillAppear", object);
        }
    };

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        componentsReady = false;
        this.componentIsReady();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume after creation usually comes before the components are ready and sends
        // nothing.
        if (componentsReady) {
            MessageModel message = new MessageModel();
            message.setTrigger_event("dataRequested");

            this.getDispatcher().dispatchMessage(this.onUidRequested(), message);
        }
    }

    @Override
    public Object onMessageReceived(String componentUid, String componentReceptorName, Object parameters) {
        MessageModel messageModelReceived = new MessageModel();
        if (parameters instanceof MessageModel) {
            messageModelReceived = (MessageModel) parameters;
        }

        if (messageModelReceived.getTrigger_event().equalsIgnoreCase("dataRequested")) {
            MessageModel localMessageModel = new MessageModel();
            localMessageModel.setTrigger_event("getData");

            JSONObject ret = new JSONObject();
            try {
                // Boolean.valueOf gives true only for the text "true" in any case. For example,
                // extra info "TRUE" gives next:true and "yes" gives next:false.
                ret.put("next", Boolean.valueOf(messageModelReceived.getExtra_info().toString()));
            } catch(JSONException je) {
                je.printStackTrace();
            }
            // The dataChanged message carries the JSON as its payload and the same boolean as its
            // second argument.
            MessageModel message = new MessageModel(ret, Boolean.valueOf(messageModelReceived.getExtra_info().toString()), "dataChanged");

            this.getDispatcher().dispatchMessageToAllTargeting(this.getComponent().optString("uid"), message);
            // The same JSON is returned to the caller as well as broadcast.
            return ret;
        }

        return null;
    }

    @Override
    public void onComponentsReady() {
        componentsReady = true;
    }

    @SuppressWarnings("unused")
    private void onSendData(Object object) {
        if (this.miaBaseComponentContainer != null) {
            this.miaBaseComponentContainer.getEventFactory().executeEventsOfType(Type.SEND_DATA, object);
        }
    }

    @SuppressWarnings("unused")
    private void onContainer(Object object) {
        // Objects that are not containers are ignored, and the current container stays registered.
        if (object != null && (object instanceof MIABaseComponentContainer)) {
            // Unregistering first keeps the old container from firing this component's signals
            // after a switch.
            if (this.miaBaseComponentContainer != null) {
                // remove old container's events.
                this.miaBaseComponentContainer.getEventFactory().unregisterEvent(Type.SEND_DATA, sendDataExecutable);
                this.miaBaseComponentContainer.getEventFactory().unregisterEvent(Type.SEND_OUTPUT_DATA, sendOutputDataExecutable);
                this.miaBaseComponentContainer.getEventFactory().unregisterEvent(Type.WILL_APPEAR, sendWillAppearExecutable);
            }

            // registers new container's events.
            this.miaBaseComponentContainer = (MIABaseComponentContainer) object;
            this.miaBaseComponentContainer.getEventFactory().registerEvent(Type.SEND_DATA, sendDataExecutable);
            this.miaBaseComponentContainer.getEventFactory().registerEvent(Type.SEND_OUTPUT_DATA, sendOutputDataExecutable);
            this.miaBaseComponentContainer.getEventFactory().registerEvent(Type.WILL_APPEAR, sendWillAppearExecutable);
        }
    }

    @SuppressWarnings("unused")
    private void onWillAppear(Object object) {
        throw new ReceptorNotImplementedException(getClass().getSimpleName(), "onWillAppear");
    }

    @SuppressWarnings("unused")
    private void onUnwind(Object object) {
        throw new ReceptorNotImplementedException(getClass().getSimpleName(), "onUnwind");
    }
}
