/*
 * Hosts a single UI control built by UIMapper from the component's args and relays the control's
 * events onto the signal system. onCreateView reads ui_view_identifier, ui_view_name and
 * ui_view_properties, asks UIMapper for the control, and returns the control's view. The component
 * passes itself as the UIActions callback, so the control reports editor actions, clicks and
 * generic events back here. Lifecycle calls and incoming messages are forwarded to the control
 * once it exists. Clicks become a fixed sequence of messages to the target component, and search
 * submissions become an editing-ended signal.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.components.uicontrol.UIActions;
import com.zentetix.miacore.components.uicontrol.UIControl;
import com.zentetix.miacore.components.uicontrol.UIMapper;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps incoming junction names to private methods of this class by name, such as
 * control.input_data to inputData.
 */
@Receptors ( {
        @Receptor( {"control.input_data","inputData"} ),
        @Receptor( {"event_description_emit","emitDescription"} )
} )

@Signals ( {
        // Each signal pairs a public name with the name passed to fireSignal, as in the
        // fireSignal("onEditingDidEnd", ...) call below.
        @Signal( {"control.touch_down" , "onTouchDown"} ),
        @Signal( {"control.touch_down_repeat", "onTouchDownRepeat"} ),
        @Signal( {"control.touch_drag_inside" , "onTouchDragInside"} ),
        @Signal( {"control.touch_drag_outside" , "onTouchDragOutside"} ),
        @Signal( {"control.touch_drag_enter" , "onTouchDragEnter"} ),
        @Signal( {"control.touch_drag_exit" , "onTouchDragExit"} ),
        @Signal( {"control.touchup_inside" , "onTouchUpInside" } ),
        @Signal( {"control.touch_cancel", "onTouchCancel" } ),
        @Signal( {"control.value_changed" , "onValueChanged"} ),
        @Signal( {"control.editing_did_begin" , "onEditingDidBegin"} ),
        @Signal( {"control.editing_changed", "onEditingChanged"} ),
        @Signal( {"control.editing_did_end" , "onEditingDidEnd" } ),
        @Signal( {"control.editing_did_end_on_exit" , "onEditingDidEnOnExit"} ),
        @Signal( {"control.all_touch_events" , "onAnyTouchEvent"} ),
        @Signal( {"control.all_editing_events" , "onAnyEditingEvent" } ),
        @Signal( {"control.all_events" , "onAnyEvent"} ),
        @Signal( {"event_description_value", "onDescriptValue"} )
} )
public class MIAUIControlComponent extends MIABaseComponent implements UIActions {
    // Each of the three args stays null when absent; ui_view_properties is also null when present
    // but not a JSON object.
    private String ui_view_identifier = null;
    private String ui_view_name = null;
    private JSONObject ui_view_properties = null;
    private View container;
    private UIControl uiControl;

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewContainer, Bundle savedInstanceState) {
        super.onCreateView(inflater, viewContainer, savedInstanceState);

        if (getComponent().optJSONObject("args") != null && getComponent().optJSONObject("args").opt("ui_view_identifier") != null) {
            ui_view_identifier = getComponent().optJSONObject("args").optString("ui_view_identifier");
        }

        if (getComponent().optJSONObject("args") != null && getComponent().optJSONObject("args").opt("ui_view_name") != null) {
            ui_view_name = getComponent().optJSONObject("args").optString("ui_view_name");
        }

        if (getComponent().optJSONObject("args") != null && getComponent().optJSONObject("args").opt("ui_view_properties") != null) {
            ui_view_properties = getComponent().optJSONObject("args").optJSONObject("ui_view_properties");
        }

        // UIMapper receives this component as the UIActions callback along with the shared
        // dispatcher, which is how the control's events come back to uiOnEditorAction, uiOnClicked
        // and fireEvent.
        uiControl = UIMapper.instantiateUIControl(getContext(), this.getComponent(), this, ui_view_identifier, ui_view_name, ui_view_properties, getDispatcher());
        container = uiControl.getView();
        return container;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Styling is left to the control rather than styleComponent, and it is done before
        // componentIsReady announces the component.
        uiControl.styleView(this);
        componentIsReady();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null checks cover lifecycle calls that arrive before onCreateView has built the
        // control.
        if (uiControl != null)
            uiControl.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (uiControl != null)
            uiControl.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (uiControl != null)
            uiControl.onDestroy();
    }

    @Override
    public Object onMessageReceived(String component_id, String component_class, Object message){
        // Messages are answered entirely by the control; before the control exists, every message
        // gets null.
        if (uiControl != null)
            return uiControl.onMessageRecived(component_id, component_class, message);
        else
            return null;
    }

    @Override
    public boolean uiOnEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Only the keyboard's search action is handled; returning false for anything else leaves
        // the event unconsumed.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            if (textView.getText()!=null) {

                JSONObject obj = new JSONObject();
                try {
                    obj.put("searching","searching");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JSONObject response = new JSONObject();
                try {
                    // The query is sent as a JSON object with a single "q" key holding the typed
                    // text, for example {"q":"shoes"}.
                    response.put("q", textView.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                fireSignal("onEditingDidEnd", response);
                MessageModel m = new MessageModel();
                m.setTrigger_event("setFilter");
                m.setMessage(response);
                // Returning true marks the search action as consumed.
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public void uiOnClicked(View view) {
        //Click Event From a button
        Logger.onChannel(Channel.DEBUG, "# UICONTROL HAS CLICKED. DISPATCHING TO " + onTargetUidRequested());
        // The same map, with isChild set to true, travels with both the segue message and the
        // dismiss message.
        HashMap<String, Object> msg = new HashMap<>();
        msg.put("isChild", true);
        MessageModel m = new MessageModel(msg,null,"dispatch_segue");
        // The target uid is requested again before each of the three dispatches, which go out in
        // this order: dispatch_segue, performDismissFromContainer, scanCode.
        getDispatcher().dispatchMessage(onTargetUidRequested(), m);


        m = new MessageModel(null,null,"getData");
        MessageModel mm = new MessageModel(msg, null, "performDismissFromContainer");
        getDispatcher().dispatchMessage(onTargetUidRequested(), mm);

        mm = new MessageModel(null,null,"scanCode");
        getDispatcher().dispatchMessage(onTargetUidRequested(), mm);
    }

    // Lets the control fire any of this component's signals by name.
    @Override
    public void fireEvent(String signal, Object signal_params) {
        fireSignal(signal, signal_params);
    }

    private void inputData(Object inputData) {
        if (inputData != null && inputData instanceof JSONObject && uiControl != null) {
            JSONObject data = (JSONObject)inputData;
        }
    }

    // Receptor for event_description_emit: the received object is re-emitted unchanged as the
    // onDescriptValue signal.
    private void emitDescription(Object object) {
        fireSignal("onDescriptValue", object);
    }
}
