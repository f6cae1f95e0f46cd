/*
 * Places a phone call after asking the user to confirm in an alert, without any view of its own.
 * Dialog title and button labels come from args in onCreate and can be replaced later through
 * receptors. doCall stores the number, fires willPresentAlert and shows the dialog. Confirming
 * fires the confirm and will-call signals, asks for the phone permission group and dials once a
 * permission is granted; cancelling fires only the cancel signal.
 */
package com.zentetix.miacore.components;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;

import java.util.ArrayList;

@Receptors(
        {
                @Receptor({"set_alert_message", "setAlertMessage"}),
                @Receptor({"set_confirm_button_title", "setConfirmButtonTitle"}),
                @Receptor({"set_cancel_button_title", "setCancelButtonTitle"}),
                @Receptor({"do_call", "doCall"})
        }
)

@Signals(
        {
                @Signal({"will_present_alert", "willPresentAlert"}),
                @Signal({"did_confirm_alert", "onDidConfirmAlert"}),
                @Signal({"did_cancel_alert", "onDidCancelAlert"}),
                @Signal({"will_call", "onWillCall"})
        }
)

public class MIAPhoneApp extends MIABaseComponent
{

    // Members
    private String alert_message_title = "";
    // Label of the dialog's positive button; the next field labels the negative one.
    private String confirm_message_title = "";
    private String cancel_message_title = "";
    // Kept between doCall calls, so a later call without a String reuses the last number.
    private String phoneNumber = null;

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try {
            alert_message_title = getComponent().optJSONObject("args").optString("alert_message_title");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            confirm_message_title = getComponent().optJSONObject("args").optString("confirm_message_title");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            cancel_message_title = getComponent().optJSONObject("args").optString("cancel_message_title");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A retained instance keeps these fields across configuration changes such as rotation.
        setRetainInstance(true);
        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    @Override
    public Object onMessageReceived(String uid, String name, Object message)
    {


        // Every message yields null; this component acts only through its receptors.
        return null;

    }



    // Receptor
    private void setAlertMessage(Object message) {
        // Non-string payloads leave the current title unchanged; the two setters below follow the
        // same rule.
        if(message == null || !(message instanceof String))
        {
            return;
        }

        alert_message_title = message.toString();
    }

    private void setConfirmButtonTitle(Object message) {
        if(message == null || !(message instanceof String))
        {
            return;
        }

        confirm_message_title = message.toString();
    }

    private void setCancelButtonTitle(Object message) {
        if(message == null || !(message instanceof String))
        {
            return;
        }

        cancel_message_title = message.toString();
    }

    private void doCall(Object message) {
        // A non-string or null message keeps the stored number rather than clearing it.
        if(message != null && message instanceof String) {
            phoneNumber = message.toString();
        }

        // An empty or never-set number shows no dialog and fires no signal.
        if(phoneNumber != null && !phoneNumber.equalsIgnoreCase("")) {

            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle(alert_message_title)
                    .setPositiveButton(confirm_message_title, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            fireSignal("onDidConfirmAlert", null);
                            fireSignal("onWillCall", phoneNumber);

                            try {
                                // The callback dials only when at least one permission is granted;
                                // an exception while building the request is only logged.
                                PermissionManager.getInstance().buildRequest(getActivity(), new String[]{Manifest.permission_group.PHONE}, new ResponseCallback() {
                                    @Override
                                    public void onResponseReady(ArrayList<String> request, ArrayList<Permission> allowed, ArrayList<Permission> denied) {
                                        if(allowed.size() > 0) {
                                            // ACTION_CALL starts the call directly, with no dialer
                                            // screen, using the tel: scheme.
                                            Intent dial = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
                                            startActivity(dial);
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton(cancel_message_title, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            fireSignal("onDidCancelAlert", null);
                        }
                    });


            // Fired just before the dialog appears, so listeners hear of it before any confirm or
            // cancel signal.
            fireSignal("willPresentAlert", null);
            dialog.show();
        }
    }

}
