/*
 * Bridges a navigation bar button and the form component addressed by form_uid, without a UI of
 * its own. When components are ready, it gives the navigation bar a click listener and gives the
 * form an UpdateListener. The form pushes validity flags through that listener, and each click
 * uses the latest flags to ask the form either to show an error dialog or to return its data.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;

import java.util.HashMap;

/**
 * Form Data Sender Class.
 *
 * This Component manages all operations related Form Data sending
 *
 */
public class MIAFormDataSender extends MIABaseComponent {

    /**
     * Both flags start false, so a click before the form's first update asks for the
     * required-fields dialog.
     */
    private boolean areRequiredFieldsValid = false;
    private boolean areAllFieldsValid = false;
    private String form_uid = "";
    private String serialization_policy = "";
    private String navigation_bar_id = "";
    private String navigation_bar_button_id = "";
    private String api_destination_route = "";
    private String dismiss_segue_uid = "";

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {

            // Each argument falls back to "" when "args" is missing, because the null
            // optJSONObject result throws inside the try.
            form_uid = getComponent().optJSONObject("args").optString("form_uid");

        } catch (Exception e) {
            form_uid = "";
        }

        try {

            serialization_policy = getComponent().optJSONObject("args").optString("serialization_policy");

        } catch (Exception e) {
            serialization_policy = "";
        }

        try {

            navigation_bar_id = getComponent().optJSONObject("args").optString("navigation_bar_id");

        } catch (Exception e) {
            navigation_bar_id = "";
        }

        try {

            navigation_bar_button_id = getComponent().optJSONObject("args").optString("navigation_bar_button_id");

        } catch (Exception e) {
            navigation_bar_button_id = "";
        }

        try {

            api_destination_route = getComponent().optJSONObject("args").optString("api_destination_route");

        } catch (Exception e) {
            api_destination_route = "";
        }

        try {

            dismiss_segue_uid = getComponent().optJSONObject("args").optString("dismiss_segue_uid");

        } catch (Exception e) {
            dismiss_segue_uid = "";
        }

        // A retained instance keeps the validity flags and uids across configuration changes.
        setRetainInstance(true);

        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();

        MessageModel messageModel = new MessageModel(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Required fields are checked first; the all-fields dialog is requested only once
                // the required ones are valid.
                if (!areRequiredFieldsValid) {

                    MessageModel messageModel = new MessageModel();
                    messageModel.setTrigger_event("showDialog");
                    messageModel.setExtra_info("forRequiredFields");
                    getDispatcher().dispatchMessage(form_uid, messageModel);

                } else if (!areAllFieldsValid) {

                    MessageModel messageModel = new MessageModel();
                    messageModel.setTrigger_event("showDialog");
                    getDispatcher().dispatchMessage(form_uid, messageModel);

                } else {

                    MessageModel messageModel = new MessageModel();
                    messageModel.setTrigger_event("getFormData");
                    // "default" is handed to the form's getFormData handler, which passes it to
                    // serializeForm and then clears the form.
                    messageModel.setExtra_info("default");
                    getDispatcher().dispatchMessage(form_uid, messageModel);

                }
            }
        }, navigation_bar_button_id, "onClickInterfaceGiven");
        getDispatcher().dispatchMessage(navigation_bar_id, messageModel);

        MessageModel updateListenerMessage = new MessageModel();
        updateListenerMessage.setTrigger_event("onUpdateListenerGiven");
        updateListenerMessage.setExtra_info(new MIADataSenderTmpl1.UpdateListener() {
            @Override
            public void onUpdated(HashMap<String, Boolean> validation) {
                // The flags are updated only when both keys are present; otherwise the previous
                // values stay.
                if (validation != null && validation.containsKey("areRequiredFieldsValid") && validation.containsKey("areAllFieldsValid")) {
                    areRequiredFieldsValid = validation.get("areRequiredFieldsValid");
                    areAllFieldsValid = validation.get("areAllFieldsValid");
                }
            }
        });
        getDispatcher().dispatchMessage(form_uid, updateListenerMessage);

    }

    @Override
    public Object onMessageReceived(String src_uid, String sourceComponentName, Object msg) {

        // Ignores every incoming message and returns null.
        return null;
    }
}
