/*
 * Shows and hides a single progress dialog. It is driven by its show and hide receptors, or by a
 * message whose trigger event is "showLoading" or "hideLoading". The dialog is built on the first
 * show and reused, so repeated shows never stack dialogs. It is dismissed when the component is
 * destroyed.
 */
package com.zentetix.miacore.components;

import android.app.ProgressDialog;
import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;

/**
 * Shows a loading dialog (message args.message) on "show" or a "showLoading" message, and hides it
 * on "hide" or a "hideLoading" message.
 */
@Receptors({@Receptor({"show", "showLoading"}), @Receptor({"hide", "hideLoading"})})
public class MIALoadingDialogComponent extends MIABaseComponent {

    private ProgressDialog dialog;
    // Dialog text, read once from args and applied only when the dialog is first built, so later
    // changes have no effect.
    private String message = "";

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            message = getComponent().optJSONObject("args").optString("message");
        } catch (Exception e) {
        }
        componentIsReady();
    }

    @Override
    public Object onMessageReceived(String uid, String name, Object object) {
        // Trigger events match ignoring case, so "SHOWLOADING" also shows the dialog. Other
        // messages are ignored, and null is returned either way.
        if (object instanceof MessageModel && ((MessageModel) object).getTrigger_event() != null) {
            String trigger_event = ((MessageModel) object).getTrigger_event();
            if (trigger_event.equalsIgnoreCase("showLoading")) showLoading(null);
            else if (trigger_event.equalsIgnoreCase("hideLoading")) hideLoading(null);
        }
        return null;
    }

    private void showLoading(Object object) {
        // A finishing activity can no longer show a window, so showing is skipped then.
        if (getActivity() == null || getActivity().isFinishing()) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Built only once; every later call reuses this instance.
                if (dialog == null) {
                    dialog = new ProgressDialog(getActivity());
                    // The back key and outside touches cannot close it; only hideLoading or
                    // destruction does.
                    dialog.setCancelable(false);
                    dialog.setMessage(message);
                }
                // The isShowing check makes a second show while the dialog is visible do nothing.
                if (!dialog.isShowing()) dialog.show();
            }
        });
    }

    private void hideLoading(Object object) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Dismissed before destruction so the dialog window is not left attached to the activity.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        super.onDestroy();
    }
}
