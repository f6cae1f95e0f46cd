package com.zentetix.miacore.components.model;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.model.MIAModel.Fields;
import com.zentetix.miacore.components.model.MIAModel.Methods;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Model component, without UI, to convert a raw json object in a chain of parse or threads operations
 * <p/>
 * Listens to r_set: set, store and keep the model data locally. It must be a JSON object otherwise it will be null (use a parse to convert it) as JSONObject
 * <p/>
 * Listens to r_set_emit: set, store and keep the model data locally and emit the chain. It must be a JSON object otherwise it will be null (use a parse to convert it) as JSONObject
 * <p/>
 * Listens to r_emit: start the chain using the stored data
 * <p/>
 * Output s_out: emits the stored model data once the chain is elaborated
 * Output s_did_emit: notifies when a chain is elaborated
 */

@Receptors({
        @Receptor({Fields.Receptors.SET, Methods.ON_SET}),
        @Receptor({Fields.Receptors.SET_EMIT, Methods.ON_SET_EMIT}),
        @Receptor({Fields.Receptors.EMIT, Methods.ON_EMIT})})
@Signals({
        @Signal({Fields.Signal.OUT, Methods.OUT}),
        @Signal({Fields.Signal.DID_EMIT, Methods.DID_EMIT})
})
public class MIAModel extends MIABaseComponent implements MIAQueueListener {

    // One port per entry of args.ports, rebuilt on every makeJunctionableAtRuntime call; onEmit
    // iterates it, so it must be set before any emit.
    private ArrayList<MIAModelPort> ports;
    // Created lazily on the first emit and reused afterwards, so every emit goes through the same
    // queue and resets it first.
    private MIAModelQueue queue;

    // Last value accepted by r_set; stays null when the payload was not a JSONObject.
    private JSONObject data;

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes so data and ports survive activity recreation.
        setRetainInstance(true);
        // Has no UI and no children to wait for, so it reports ready immediately.
        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    // Each port also becomes a runtime signal named after its field path, for example
    // "shop.item.category_name".
    @Override
    public void makeJunctionableAtRuntime(Object objectInstance) {
        ports = new ArrayList<>();
        // Missing component, args or ports leaves an empty list; an emit then resolves at once and
        // fires only out and did_emit.
        if (getComponent() != null && getComponent().optJSONObject("args") != null &&
                getComponent().optJSONObject("args").optJSONArray("ports") != null) {
            JSONArray ports = getComponent().optJSONObject("args").optJSONArray("ports");
            for (int i = 0; i < ports.length(); i++) {
                MIAModelPort port = new MIAModelPort(ports.optJSONObject(i));
                this.ports.add(port);
                runtimeSignals.add(new Signal.Runtime(port.getField(), port.getField()));
            }
        }
    }

    @Override
    public Object onMessageReceived(String uid, String field, Object rawPayload) {
        return null;
    }

    // Fires each port's signal in list order, then the whole model, then did_emit last as the
    // completion marker.
    @Override
    public void onQueueResolved(ArrayList<MIAModelPort> resolved) {
        for (MIAModelPort p : ports) {
            String name = p.getField();
            // Null when the port's path was not found or its conversion failed.
            Object data = p.getCachedData();
            fireSignal(name, data);
        }
        fireSignal(Methods.OUT, data);
        fireSignal(Methods.DID_EMIT, null);
    }

    private void onSet(Object object) {
        // Any non-JSONObject payload, such as a JSONArray or string, clears the stored data rather
        // than keeping the previous one.
        if (object != null && object instanceof JSONObject) {
            data = (JSONObject) object;
        } else {
            data = null;
        }

    }

    private void onSetEmit(Object object) {
        onSet(object);
        // The argument is ignored; onEmit always uses the stored data.
        onEmit(null);
    }

    private void onEmit(Object object) {
        if (queue == null) {
            queue = new MIAModelQueue(this);
        }
        // Clears cached results of the previous run so every port is recomputed from the current
        // data.
        queue.resetQueue();
        for (MIAModelPort port : ports) {
            queue.enqueue(port);
        }

        // Ports resolve one at a time; completion arrives through onQueueResolved.
        queue.resolveQueue(data);
    }

    class Methods {
        public static final String ON_SET = "onSet";
        public static final String ON_SET_EMIT = "onSetEmit";
        public static final String ON_EMIT = "onEmit";
        public static final String DID_EMIT = "didEmit";
        public static final String OUT = "out";
    }

    class Fields {

        public class Receptors {
            public static final String SET = "r_set";
            public static final String SET_EMIT = "r_set_emit";
            public static final String EMIT = "r_emit";
        }

        public class Signal {
            public static final String OUT = "s_out";
            public static final String DID_EMIT = "s_did_emit";
        }
    }
}
