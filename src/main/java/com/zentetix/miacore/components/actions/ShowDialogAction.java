/*
 * Shows an alert dialog whose title, message and single button label are read from the action's
 * args when the action is built; execute builds the dialog and posts its display to the activity's
 * UI thread.
 */
package com.zentetix.miacore.components.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zentetix.miacore.components.listeners.DispatcherListener;

import org.json.JSONObject;

/**
 * Show dialog action.
 */
public class ShowDialogAction extends BaseAction {

    /**
     * title
     */
    private String title = "";

    /**
     * message
     */
    private String message = "";

    /**
     * Dismiss caption
     */
    private String dismiss_caption = "";

    /**
     * Default constructor
     * @param action
     */
    public ShowDialogAction (JSONObject action, Activity activity, OnActionListener listener, DispatcherListener dispatcher ) {

        // Fields are fixed at construction; a missing args object or missing key leaves the field
        // as the empty string, while action itself must be non-null since it is read directly.
        super(action, activity, listener, dispatcher);

        // I have to get the parameters init

        JSONObject args = action.optJSONObject("args");

        if(args != null && args.has("title"))
            this.title = args.optString("title");
        else
            this.title = "";

        if(args != null && args.has("message"))
            this.message = args.optString("message");
        else
            this.message = "";

        if(args != null && args.has("dismiss_caption"))
            this.dismiss_caption = args.optString("dismiss_caption");
        else
            this.dismiss_caption = "";

    }

    @Override
    public void execute() {

        final AlertDialog.Builder dialog = new AlertDialog.Builder(this.activity);

        // An empty title is skipped, so the dialog is built without setTitle.
        if(this.title != null && this.title.length() > 0)
            dialog.setTitle(this.title);

        dialog.setMessage(this.message);

        // set dismiss caption here.

        dialog.setPositiveButton(this.dismiss_caption, new DialogInterface.OnClickListener() {
            // The button only closes the dialog; no listener or dispatcher callback is fired.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // show() is posted to the UI thread so execute can be called from any thread, which
        // requires activity to be non-null.
        this.activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                dialog.show();
            }
        });

    }
}
