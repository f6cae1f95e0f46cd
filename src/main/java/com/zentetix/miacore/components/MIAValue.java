package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

@Receptors({
        @Receptor( {"value.set","valueSet"} ),
        @Receptor( {"value.emit","valueEmit"} ),
        @Receptor( {"value.clear","valueClear"} )
})
@Signals({
        @Signal( {"value.value","onValue"} )
})
public class MIAValue extends MIABaseComponent {
    private Object value;
    private boolean valueLoaded;

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained so the value is kept across configuration changes.
        setRetainInstance(true);

        try {
            value = getComponent().optJSONObject("args").opt("value");
        }
        catch (Exception e) {
            value = null;
        }
        valueLoaded = true;
        componentIsReady();
    }

    @Override
    public void onResume() {
        super.onResume();
        //Get Value From JSON
        if (valueLoaded) {
            return;
        }
        try {
            // The configured value is loaded only when it was not loaded already, so anything set
            // through valueSet or onResumed is kept.
            value = getComponent().optJSONObject("args").opt("value");
        }
        catch (Exception e) {
            value = null;
        }
        valueLoaded = true;
    }

    @Override
    public void onComponentsReady() {
        //Dispatch A message to the next Component and send the value to it
        MessageModel m = new MessageModel(null,null,"setValue");
        m.setMessage(value);
        getDispatcher().dispatchMessage(onTargetUidRequested(), m);
    }

    @Override
    public Object onMessageReceived(String component_id, String component_class, Object message) {
        MessageModel messageModel = new MessageModel();
        if (message instanceof MessageModel) {
            messageModel = (MessageModel)message;
        }
        String triggerEvent = messageModel.getTrigger_event();
        // On a segue, the current value is forwarded to the target under the same trigger event.
        if (triggerEvent.equalsIgnoreCase("dispatch_segue")) {
            //Dispatch A message to the next Component and send the value to it
            MessageModel m = new MessageModel(null,null,"dispatch_segue");
            m.setMessage(value);
            getDispatcher().dispatchMessage(onTargetUidRequested(), m);
        }
        else if (triggerEvent.equalsIgnoreCase("onResumed")) {
            //Set New Value On ResumeActivity
            value = messageModel.getMessage();
            // It pushes the new value to the target through setValue, just as at startup.
            onComponentsReady();
        }

        return null;
    }

    private void valueSet(Object object) {
        //Set a new Value
        value = object;
    }

    private void valueEmit(Object object) {
        //Fire a Signal from Receptor
        fireSignal("onValue", value);
    }

    private void valueClear(Object object) {
        value = null;
    }
}
