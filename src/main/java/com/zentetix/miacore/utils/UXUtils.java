/*
 * Shows snackbars and AlertDialogs on a given activity, using text and colours from the app
 * resources. A single static snackbar is shared across calls, so showing a new one dismisses the
 * one still visible. The dialog helpers differ only in which buttons or items they set, and they
 * pass the caller's click listeners straight through.
 */
package com.zentetix.miacore.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.zentetix.miacore.R;

public class UXUtils {

    /**
     * Holds the last snackbar shown from any activity, so that a new call can dismiss it and the
     * OK action can close it.
     */
    private static Snackbar snackbar;
    //SHOW DIALOGS

    public static void showSimpleSnackBar(final Activity activity, String message) {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
        // LENGTH_INDEFINITE keeps the bar up until OK is tapped or another snackbar replaces it.
        snackbar = Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE);
        snackbar.getView().setBackgroundColor(activity.getResources().getColor(R.color.zentetix_color_accent));
        snackbar.setActionTextColor(activity.getResources().getColor(R.color.zentetix_active_text));
        snackbar.setAction(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses whatever the static field holds at tap time, which is this bar unless
                // a newer one has replaced it.
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }

    public static void showYesNoDialog(Activity activity, String title, String message,
                                       DialogInterface.OnClickListener positiveCallback,
                                       DialogInterface.OnClickListener negativeCallback) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        // Both button labels come from string resources; a null callback still shows the button,
        // and tapping it just closes the dialog.
        dialog.setPositiveButton(activity.getResources().getString(R.string.yes), positiveCallback);
        dialog.setNegativeButton(activity.getResources().getString(R.string.no), negativeCallback);
        dialog.show();
    }

    public static void showOkDialog(Activity activity, String title, String message,
                                    DialogInterface.OnClickListener positiveCallback) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButton(activity.getResources().getString(R.string.ok), positiveCallback);
        dialog.show();

    }


    /**
     * Create and show a List dialog where the user can select a single element
     */
    public static void showListDialog(Activity activity, String title, String message,
                                      CharSequence[] elements,
                                      DialogInterface.OnClickListener callback) {
        // A null or empty list returns without showing anything, and the callback is never called.
        if (elements == null || elements.length == 0) {
            return;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle(title);
        // AlertDialog does not show an item list when a message is also set, so the message is only
        // shown, as the title, when no title is given.
        if (title == null) {
            dialog.setTitle(message);
        }
        // The callback's which argument is the index of the tapped entry in elements, e.g. 1 for
        // the second one.
        dialog.setItems(elements, callback);
        dialog.show();
    }


    /**
     * Create and show an AlertDialog with one Button to click
     */
    public static void showCompoundAlertDialog(Activity activity, String title, String message,
                                               String positive,
                                               DialogInterface.OnClickListener positiveCallback) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        // Unlike showOkDialog, this button's label is the caller's string rather than a resource.
        dialog.setPositiveButton(positive, positiveCallback);
        dialog.show();
    }


}
