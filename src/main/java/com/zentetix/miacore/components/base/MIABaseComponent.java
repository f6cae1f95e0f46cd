/*
 * Runs a JSON-described screen component as a Fragment: setters inject the context, the component
 * JSON, style rules, the dispatcher and the owning container, and the name, uid, parent_uid and
 * target_uid getters read their values from that JSON. Styling applies the shared rules first and
 * then any entries under args.styles whose id matches this uid, mapping each rule key to a view by
 * its tag. Junctions build runtime signal and receptor lists from the concrete class's @Signals
 * and @Receptors annotations, and fireSignal calls every receptor wired to a named signal.
 * makeJunctionable creates those lists, so lookups return null before it runs, and
 * makeJunctionableAtRuntime appends to them and must come after it.
 */
package com.zentetix.miacore.components.base;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.WindowManager;

import com.zentetix.miacore.components.MIADispatcher;
import com.zentetix.miacore.components.MIAStyler;
import com.zentetix.miacore.components.listeners.ComponentListener;
import com.zentetix.miacore.input.MIAInputManager;
import com.zentetix.miacore.junctions.Junctionable;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miauikit.MIAUIKitViewState;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MIABaseComponent extends Fragment implements ComponentListener,Junctionable {


    private Context context;
    private View rootView;
    private JSONObject component;
    private JSONObject rules;
    private MIADispatcher dispatcher;
    private MIABaseComponentContainer miaBaseComponentContainer;

    /**
     * Null until makeJunctionable creates it; MIAUIBaseComponent appends its show, hide and state
     * receptors to this same list.
     */
    protected ArrayList<Receptor.Runtime> runtimeReceptors;
    protected ArrayList<Signal.Runtime> runtimeSignals;

    /**
     * Decides whether makeJunctionableAtRuntime adds the visibility and view-state receptors.
     */
    public abstract boolean hasUI();

    public void setContext(Context context) {
        this.context = context;
    }

    public void setComponent(JSONObject component) {
        this.component = component;
    }

    public void setRules(JSONObject rules) {
        this.rules = rules;
    }

    public void setDispatcher(MIADispatcher dispatcher) {
        this.dispatcher = dispatcher;

    }

    public void setMiaBaseComponentContainer(MIABaseComponentContainer miaBaseComponentContainer) {
        this.miaBaseComponentContainer = miaBaseComponentContainer;
    }

    /**
     * Overrides Fragment's lookup and returns only the injected field, so this is null until
     * setContext is called.
     */
    @Override
    public Context getContext() {
        return context;
    }

    public JSONObject getComponent() {
        return component;
    }

    public JSONObject getRules() {
        return rules;
    }

    public MIADispatcher getDispatcher() {
        return dispatcher;
    }

    public MIABaseComponentContainer getMiaBaseComponentContainer() {
        return miaBaseComponentContainer;
    }

    /**
     * The uid, name and target uid all come from the component JSON, so setComponent must run
     * first or all three register as empty strings; without a dispatcher this does nothing.
     */
    protected void makeDispatchable() {

        if(dispatcher!=null) {
            dispatcher.registerComponent(onUidRequested(), onNameRequested(), onTargetUidRequested(), this);
        }
    }

    /**
     * Reports the uid through optString, which gives an empty string when it is absent; with a
     * dispatcher set, component must already be non-null.
     */
    public void componentIsReady() {

        if(dispatcher!=null) {
            dispatcher.onComponentReady(component.optString("uid"));
        }
    }

    public void onComponentsReady() {
    }

    public void onPostResume() {
    }

    /**
     * Per-uid entries are applied after the shared rules, so they take effect last. Example: with
     * uid "btn1", an item {id:"BTN1", rules:{...}} inside args.styles[0].items matches because the
     * comparison ignores case. A missing args object or a style entry without items throws inside
     * the try, and the remaining entries are skipped.
     */
    public void styleComponent(View container) {

        if (container == null) return;

        // If rules is null, keys() throws inside the helper's own try, so nothing is styled from
        // it and the per-uid pass below still runs.
        styleComponentFromRules(container, rules);

        try {

            JSONArray styles = component.optJSONObject("args").optJSONArray("styles");

            if (styles == null) return;

            for (int i = 0; i < styles.length(); i++) {

                JSONArray items = styles.optJSONObject(i).optJSONArray("items");

                for (int j = 0; j < items.length(); j++) {

                    if (items.optJSONObject(j).optString("id").equalsIgnoreCase(component.optString("uid"))) {

                        styleComponentFromRules(container, items.optJSONObject(j).optJSONObject("rules"));

                    }

                }

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

    }


    /**
     * Each key names a view tag and its value is that view's style object. The key "#" targets the
     * component itself, preferring a view tagged "boxView", then one tagged "containerView", then
     * the container. Any exception stops the loop, so keys after a failing one are not applied.
     */
    private void styleComponentFromRules(View container, JSONObject rules) {

        try {


            Iterator<?> keys = rules.keys();


            while (keys.hasNext()) {

                String key = (String) keys.next();

                JSONObject value = rules.optJSONObject(key);



                if (key != null && key.compareToIgnoreCase("#") == 0) {

                    if(container.findViewWithTag("boxView")!=null) MIAStyler.bindStyle(getActivity(),container.findViewWithTag("boxView"), value);
                    else if(container.findViewWithTag("containerView")!=null) MIAStyler.bindStyle(getActivity(),container.findViewWithTag("containerView"), value);
                    else MIAStyler.bindStyle(getActivity(),container, value);

                } else {

                    View view_child = container.findViewWithTag(key);

                    // findViewWithTag matches by equals, so this fallback lets the container's own
                    // String tag match a key while ignoring case.
                    if (view_child == null) {
                        if (container.getTag() instanceof String && container.getTag().toString().equalsIgnoreCase(key)) {
                            view_child = container;
                        }
                    }

                    MIAStyler.bindStyle(getActivity(),view_child, value);

                }

            }

        } catch (Exception e) {

            e.printStackTrace();
        }

    }



    /**
     * A single instance is reused for every post; because the value is overwritten before posting,
     * a run still pending picks up the latest value. Example: show then hide in quick succession
     * posts the same object twice, and both runs apply GONE.
     */
    private class VisibilityRunnable implements Runnable {

        int visibility;

        VisibilityRunnable(int visibility) {
            this.visibility = visibility;
        }

        void setVisibility(int visibility) {
            this.visibility = visibility;
        }

        @Override
        public void run() {

            // The root view may not be set yet, in which case the change is dropped.
            if(rootView!=null) rootView.setVisibility(visibility);
        }

    }
    private VisibilityRunnable visibilityRunnable;

    public void changeVisibilityOfRoot(int visibility) {

        if (visibilityRunnable == null) {
            visibilityRunnable = new VisibilityRunnable(visibility);
        } else {
            visibilityRunnable.setVisibility(visibility);
        }

        // The new value is stored even when there is no live activity, but it is only posted by a
        // later call.
        if (getActivity() == null || getActivity().isFinishing()) return;

        getActivity().runOnUiThread(visibilityRunnable);
    }


    /**
     * Reads args.soft_input_mode and registers a keyboard listener only when it is non-empty. When
     * the keyboard shows and the mode is "adjustResize", the window switches to ADJUST_RESIZE.
     * When it hides, the window always returns to ADJUST_PAN. Any other mode leaves the window
     * unchanged on show. A missing args object, container or input manager throws, and the
     * exception is ignored.
     */
    public void registerMIAInputListenerForView(View view) {

        try {
            final String soft_input_mode = getComponent().optJSONObject("args").optString("soft_input_mode");

            if (soft_input_mode == null || soft_input_mode.equalsIgnoreCase("")) return;

            getMiaBaseComponentContainer().getMIAInputManager().addListener(view, new MIAInputManager.MIAInputListener() {
                @Override
                public void onKeyboardVisibilityChanged(boolean visibility) {

                    if (visibility && soft_input_mode.equalsIgnoreCase("adjustResize")) {

                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                    } else if (!visibility) {

                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

                    }
                }
            });

        } catch (Exception e) {}


    }


    public void onActiveFromPager() {

    }

    public void setRootView(View rootView) {
        this.rootView = rootView;
    }

    public View getRootView() {
        return rootView;
    }

    public ArrayList<Receptor.Runtime> getRuntimeReceptors() {
        return runtimeReceptors;
    }

    public ArrayList<Signal.Runtime> getRuntimeSignals() {
        return runtimeSignals;
    }

    public void setMIAUIKitState(MIAUIKitViewState state, Object data) {
    }

    public void onMIAUIKitStateSet(MIAUIKitViewState state, Object data) {
    }

    /**
     * Both lists are replaced on every call, so anything added before, including UI receptors, is
     * discarded. A non-empty target_uid leaves both lists empty. Annotations are read from
     * objectInstance's class, while receptor methods are looked up on this class.
     */
    @Override
    public void makeJunctionable(Object objectInstance) {

        runtimeSignals = new ArrayList<>();
        runtimeReceptors = new ArrayList<>();

        if (!shouldDisableJunctions()) {
            Signals signals = objectInstance.getClass().getAnnotation(Signals.class);
            Receptors receptors = objectInstance.getClass().getAnnotation(Receptors.class);

            if (signals != null) {
                for (int i = 0; i < signals.value().length; i++) {
                    Signal s = signals.value()[i];
                    runtimeSignals.add(new Signal.Runtime(s.value()[0], s.value()[1]));
                }
            }

            if (receptors != null) {

                for (int i = 0; i < receptors.value().length; i++) {
                    final Receptor r = receptors.value()[i];


                    try {

                        // The second annotation string is both the receptor's name and the name of
                        // a one-argument Object method declared directly on the class. If no such
                        // method exists, the exception is caught, the receptor is skipped and the
                        // loop continues.
                        Method m = this.getClass().getDeclaredMethod(r.value()[1], new Class<?>[]{Object.class});
                        m.setAccessible(true);

                        runtimeReceptors.add(
                                new Receptor.Runtime(r.value()[0],
                                        r.value()[1], onUidRequested(),

                                new Receptor.Runtime.Impl() {

                                        @Override
                                        public void call(final Object object) {

                                        // When the container is disabled, incoming calls are
                                        // dropped rather than queued.
                                        if (getMiaBaseComponentContainer().isEnabled()) {
                                            try {

                                                m.invoke(objectInstance, object);

                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                            }

                                        }

                                    }

                                }

                            )
                        );
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void makeJunctionableAtRuntime(Object objectInstance) {

        // The argument is ignored; the UI receptors are always attached to this component.
        if (hasUI()) {
            new MIAUIBaseComponent(this).addUIRuntimeReceptors();
        }

    }

    /**
     * A component carrying a non-empty target_uid gets no annotation-based signals or receptors.
     */
    @Override
    public boolean shouldDisableJunctions() {
        return onTargetUidRequested().length() > 0;
    }

    /**
     * Does nothing for an unknown name or before makeJunctionable has run. A failure while
     * building the log line is caught, so the receptor is still called.
     */
    @Override
    public void fireSignal(String name, Object obj) {

        Signal.Runtime signal = getSignalExplByName(name);

        if (signal == null) return;
        for (Receptor.Runtime r : signal.getReceptorsRuntime()) {

            if (r != null) {

                try {
                    Logger.onChannel(Channel.DEBUG, "JUNCTION: " + getMiaBaseComponentContainer().getInstance_id() + ": " + onUidRequested() + "." + signal.getId() + " -> " + r.getUid() + "." + r.getId());
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                r.getImpl().call(obj);

            }
        }


    }

    /**
     * These four lookups scan linearly and compare ignoring case; with duplicates, the earliest
     * entry in the list wins.
     */
    @Override
    public Signal.Runtime getSignalExplById(String signalID) {

        if (signalID == null) return null;

        if (runtimeSignals == null) return null;

        for (Signal.Runtime existingSignal : runtimeSignals) {

            if (existingSignal.getId() != null && existingSignal.getId().equalsIgnoreCase(signalID)) {
                return existingSignal;
            }
        }

        return null;
    }

    @Override
    public Signal.Runtime getSignalExplByName(String signalName) {

        if (signalName == null) return null;

        if (runtimeSignals == null) return null;

        for (Signal.Runtime existingSignal : runtimeSignals) {

            if (existingSignal.getName() != null && existingSignal.getName().equalsIgnoreCase(signalName)) {
                return existingSignal;
            }
        }

        return null;
    }

    @Override
    public Receptor.Runtime getReceptorExplById(String receptorID) {

        if (receptorID == null) return null;

        if (runtimeReceptors == null) return null;

        for (Receptor.Runtime existingReceptor : runtimeReceptors) {

            if (existingReceptor.getId() != null && existingReceptor.getId().equalsIgnoreCase(receptorID)) {
                return existingReceptor;
            }
        }

        return null;
    }

    @Override
    public Receptor.Runtime getReceptorExplByName(String receptorName) {

        if (receptorName == null) return null;

        if (runtimeReceptors == null) return null;

        for (Receptor.Runtime existingReceptor : runtimeReceptors) {

            if (existingReceptor.getName() != null && existingReceptor.getName().equalsIgnoreCase(receptorName)) {
                return existingReceptor;
            }
        }

        return null;
    }


    /**
     * Concatenation turns any JSON value into text, so a numeric 42 becomes "42" and a JSON null
     * becomes "null"; an absent key gives "". The next three getters follow the same pattern.
     */
    @Override
    public String onNameRequested() {


        if (component != null && component.has("name") && component.opt("name") != null) {
            return "" + component.opt("name");
        }

        return "";
    }

    @Override
    public String onUidRequested() {


        if (component != null && component.has("uid") && component.opt("uid") != null) {
            return "" + component.opt("uid");
        }

        return "";
    }

    @Override
    public String onParentUidRequested() {

        if (component != null && component.has("parent_uid") && component.opt("parent_uid") != null) {
            return "" + component.opt("parent_uid");
        }

        return "";
    }


    @Override
    public String onTargetUidRequested() {


        if (component != null && component.has("target_uid") && component.opt("target_uid") != null) {
            return "" + component.opt("target_uid");
        }

        return "";
    }

    /**
     * For each child entry with a uid, the matching live component gets this component's uid as
     * its parent. Children not found in the container are skipped. The container must already be
     * set.
     */
    @Override
    public void onFetchChildComponents() {

        if (component != null && component.optJSONArray("components") != null) {

            for (int i = 0; i < component.optJSONArray("components").length(); i++) {

                JSONObject childComponent = component.optJSONArray("components").optJSONObject(i);

                if (childComponent != null && childComponent.opt("uid") != null) {

                    MIABaseComponent miaBaseComponent = getMiaBaseComponentContainer().getComponentById("" + childComponent.opt("uid"));

                    if (miaBaseComponent != null) {
                        miaBaseComponent.onSetParentComponentUID(onUidRequested());
                    }

                }

            }

        }

    }

    /**
     * Writes into the same JSON object passed to setComponent, creating one if none was set, and
     * replaces any earlier parent_uid; a null argument is ignored.
     */
    @Override
    public void onSetParentComponentUID(String anUID) {

        if (anUID != null) {

            if (component == null) {
                component = new JSONObject();

            }

            try {
                component.put("parent_uid", anUID);

            } catch (JSONException je) {
                je.printStackTrace();
            }


        }

    }


    @Override
    public String toString() {
        return "{name:" + onNameRequested() + ", uid:" + onUidRequested() + ", target_uid:" + onTargetUidRequested() + "}";
    }
}
