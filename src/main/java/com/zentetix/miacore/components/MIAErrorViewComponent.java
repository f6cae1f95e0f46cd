/*
 * Shows an error alert dialog on the UI thread in response to messages; the component has no view
 * of its own. The default title comes from the app's warning string. The default message comes
 * from a string resource whose name is given in args.message, looked up in the app's package. A
 * MessageModel triggered by "errorCodeReceived" shows both defaults. A HashMap or JSONObject shows
 * its "message" value with the default title, and any other message is ignored.
 */
package com.zentetix.miacore.components;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.utils.ApplicationUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MIAErrorViewComponent extends MIABaseComponent {

    private String defErrorTitle;
    private String defErrorMessage;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        try {
            this.defErrorTitle = getActivity().getResources().getString(R.string.warning);
        } catch(Exception e){
            // Used when resource lookup throws, for example when there is no activity.
            this.defErrorTitle = ("warning");
        }
        try {
            // getIdentifier returns 0 for an unknown name, and getString(0) throws, so the literal
            // fallback applies. A missing args object also ends there.
            this.defErrorMessage = getActivity().getResources().getString(getContext().getApplicationContext().getResources().getIdentifier(getComponent().optJSONObject("args").optString("message"), "string", ApplicationUtils.getPackageName(getContext())));
        }catch (Throwable t){
            this.defErrorMessage = ("error");
        }

        componentIsReady();

    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public Object onMessageReceived(String componentId, String targetComponentId, Object message) {

        if (message instanceof MessageModel) {
            // compareToIgnoreCase returning 0 means the trigger matches, ignoring case.
            if (((MessageModel) message).getTrigger_event().compareToIgnoreCase("errorCodeReceived") == 0) {
                 try {
                    // No dialog is shown on an activity that is closing. A detached fragment has
                    // no activity, and the resulting exception is caught.
                    if (!getActivity().isFinishing()) {
                        // Dialogs must be shown from the UI thread. runOnUiThread runs the task at
                        // once when the caller is already on that thread.
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                showError(defErrorTitle, defErrorMessage);
                            }
                        });
                    }
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        } else if (message instanceof HashMap){
            final HashMap<String, Object> data = (HashMap<String, Object>) message;
            try {
                if (!getActivity().isFinishing()) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // A null "message" entry falls back to the default text.
                            showError(defErrorTitle, data.get("message") == null ? defErrorMessage : (String) data.get("message"));
                        }
                    });
                }
            } catch(Exception e){
                e.printStackTrace();
            }
        }else if (message instanceof JSONObject){
            final JSONObject data = (JSONObject) message;
            try {
                if (!getActivity().isFinishing()) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // optString returns "" for a missing key, so a missing key shows an
                            // empty message rather than the default.
                            showError(defErrorTitle, data.optString("message") == null ? defErrorMessage : data.optString("message"));
                        }
                    });
                }
            } catch(Exception e){
                e.printStackTrace();
            }
        }
        return null;
    }



    @Override
    public void onComponentsReady() {
    }


    private void showError(String title, String message) {
        // A new dialog is built on every call, so several messages in a row produce several
        // dialogs.
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(title);
        dialog.setMessage(message == null ? "" : message);
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The OK button only closes the dialog; it sends no message.
                dialog.dismiss();

                JSONObject json = new JSONObject();
                try {
                    json.put("dismiss", "dismiss");
                }catch(JSONException je){
                    je.printStackTrace();
                }
            }
        });
        dialog.show();

    }

}
