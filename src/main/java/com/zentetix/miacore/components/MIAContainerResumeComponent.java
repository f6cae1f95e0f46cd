/*
 * Reacts to the hosting container resuming and passes data to and from the container's event
 * factory; it has no UI. canResume is set true on create and on each pause and false after every
 * resume, so the resume work runs once per pause and resume cycle. On that work it registers a
 * SEND_DATA listener, once per event factory, that re-fires the data as onDataReceived. It then
 * reads "dismissSegueData" from ObjectStore and fires onResume with the parsed JSON when that is
 * not empty. The receptors push data into the factory's SEND_DATA and SEND_OUTPUT_DATA events and
 * turn resultSend into onResultSend.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.events.Executable;
import com.zentetix.miacore.components.events.Type;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;

import org.json.JSONException;
import org.json.JSONObject;

@Receptors({
        @Receptor({"container.send_data", "sendData"}),
        @Receptor({"output_data", "outputData"}),
        @Receptor({"container.result_send", "resultSend"}),
})
@Signals({
        @Signal({"container.on_resume", "onResume"}),
        @Signal({"container.received_data", "onDataReceived"}),
        @Signal({"container.result_send", "onResultSend"}),
})
public class MIAContainerResumeComponent extends MIABaseComponent {
    // Set true on create and on each pause and false after every resume.
    boolean canResume = true;
    // Event factory that already holds this component's SEND_DATA forwarding listener.
    private Object sendDataEventFactory;

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        this.componentIsReady();
        this.canResume = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        if(this.canResume) {
            // forward data sent by the container to the received_data signal, once per event factory
            Object eventFactory = this.getMiaBaseComponentContainer().getEventFactory();
            // The factories are compared by identity. A new factory, for example after the
            // container is replaced, gets its own listener, while a factory seen before is skipped
            // so each send fires onDataReceived only once.
            if (eventFactory != this.sendDataEventFactory) {
                this.sendDataEventFactory = eventFactory;
                this.getMiaBaseComponentContainer().getEventFactory().registerEvent(Type.SEND_DATA, new Executable() {
                    @Override
                    public void onExecute(Object object) {
                        MIAContainerResumeComponent.this.receiveData(object);
                    }
                });
            }

            // An absent or empty stored string, or text that fails to parse, leaves this object
            // empty, and then no signal fires.
            JSONObject jsonObject = new JSONObject();
            try {
                ObjectStore objectStore = new ObjectStore(this.getContext());

                String dismissSegueData = objectStore.get("dismissSegueData", String.class);
                Logger.onChannel(Channel.DEBUG, "# dismissSegueData : " + dismissSegueData);

                if (dismissSegueData != null && dismissSegueData.length() > 0) {
                    jsonObject = new JSONObject(dismissSegueData);
                }
            } catch(JSONException je) {
                je.printStackTrace();
            }

            if(jsonObject.length() > 0) {
                this.fireSignal("onResume", jsonObject);
            }
        }
        // Cleared whether or not the resume work ran, so only the next pause re-enables it.
        this.canResume = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        this.canResume = true;
    }

    @Override
    public Object onMessageReceived(String childComponentId, String childComponentReceptorName, Object parameters) {
        return null;
    }

    @SuppressWarnings("unused")
    private void sendData(Object object) {
        // Local listeners get onDataReceived directly only while the resume handler is not yet
        // registered on the container's SEND_DATA events; once it is, it turns the object sent
        // there into the one onDataReceived.
        if (this.sendDataEventFactory != this.getMiaBaseComponentContainer().getEventFactory())
            this.receiveData(object);
        // Runs every SEND_DATA listener on the container, including this component's own listener
        // once it is registered.
        this.getMiaBaseComponentContainer().getEventFactory().executeEventsOfType(Type.SEND_DATA, object);
    }

    @SuppressWarnings("unused")
    private void outputData(Object object) {
        this.getMiaBaseComponentContainer().getEventFactory().executeEventsOfType(Type.SEND_OUTPUT_DATA, object);
    }

    @SuppressWarnings("unused")
    private void resultSend(Object object) {
        this.fireSignal("onResultSend", null);
    }

    // Public so that the anonymous listener registered in onResume can call it.
    @SuppressWarnings("unused")
    public void receiveData(Object object) {
        this.fireSignal("onDataReceived", object);
    }

}
