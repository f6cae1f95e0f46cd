/*
 * A component with no UI that opens a camera scanner and hands the scanned text out as the
 * "onResult" signal. A scan starts either from showReader or from a message whose trigger event is
 * "scanCode". Both paths go through launchQRReader, which asks for camera permission and starts
 * the scan on a positive response. The locked flag links launchQRReader and onActivityResult, so
 * only the result that follows a started scan is read. onError shows an alert dialog on the UI
 * thread.
 */
package com.zentetix.miacore.components;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.google.zxing.integration.android.IntentIntegrator;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.GenericTabActivity;
import com.zentetix.miacore.core.QRCodeReaderActivity;
import com.zentetix.miacore.core.UIDataManager;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;

import java.util.ArrayList;

/**
 * Each annotation pairs an external name with a local one: the receptor pairs "codeReader.show"
 * with showReader, and the signal pairs "codeReader.result" with the "onResult" name passed to
 * fireSignal.
 */
@Receptors({
        @Receptor({"codeReader.show", "showReader"})
})
@Signals({
        @Signal({"codeReader.result","onResult"})
})
public class MIACodeReaderComponent extends MIABaseComponent implements UIDataManager.OnUIDataManagerListener{

    // While true, onActivityResult ignores every result, including the super call; only
    // launchQRReader clears it, and the first result after that sets it back.
    private boolean locked=true;

    public MIACodeReaderComponent() {
        super();
    }

    //region -------------------------- OVERRIDE HIDDEN METHODS

    @Override
    public boolean hasUI() {
        return (false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment keeps this instance, and so the locked flag, across configuration
        // changes while the scanner activity is in front.
        setRetainInstance(true);
        this.componentIsReady();

        // Starts locked so that no activity result is handled before a scan has been launched.
        locked = true;

    }

    @Override
    public Object onMessageReceived(String uid, String name, Object message) {

        // A message that is not a MessageModel falls back to a default MessageModel, so only real
        // MessageModel triggers can start a scan.
        MessageModel request = new MessageModel();
        if (message instanceof MessageModel) {
            request = (MessageModel) message;
        }

        String trigger_event = request.getTrigger_event();
        // Only a "scanCode" trigger, in any case, launches the reader; every other trigger, "foo"
        // included, does nothing, and the method always returns null.
        if(!trigger_event.equalsIgnoreCase("foo")) {

            if(trigger_event.equalsIgnoreCase("scanCode")) {
                launchQRReader();
            }

        }

        return (null);
    }

    @Override
    public void onComponentsReady() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(!locked) {
            // Re-locking first means a second result delivered before the next launch is dropped.
            locked=true;
            if (resultCode == Activity.RESULT_OK) {

                try {

                    // The scanned text comes from the "SCAN_RESULT" extra; if that extra is absent
                    // no signal fires, and any exception here is only printed.
                    String content = data.getStringExtra("SCAN_RESULT");
                    if(content!=null) {

                        Logger.onChannel(Channel.DEBUG, "# QR-SCAN DATA: " + content);
                        fireSignal("onResult", content);

                    }

                } catch (Exception e) {

                    e.printStackTrace();

                }
            }

            // The base class sees the result only when the component was unlocked.
            super.onActivityResult(requestCode, resultCode, data);

        }


    }

    //endregion


    //region -------------------------- LISTENERS

    @Override
    public void onError(int code, String errMessage) {

        // The dialog is built inside a runnable on the UI thread, so onError can be called from
        // any thread.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle("Errore");
                dialog.setMessage(errMessage);
                dialog.setPositiveButton("Chiudi",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();

            }

        });

    }

    //endregion


    private void launchQRReader() {

        // Any exception while building the permission request is printed and no scan starts.
        try {

            Activity tabActivity = GenericTabActivity.getActivity();
            // The activity from GenericTabActivity is used as the request host when it is not
            // null; otherwise the fragment's own activity is used.
            PermissionManager.getInstance().buildRequest((tabActivity!=null?tabActivity:getActivity()), new String[]{Manifest.permission_group.CAMERA}, new ResponseCallback() {
                @Override
                public void onResponseReady(ArrayList<String> groupsRequested, ArrayList<Permission> granted, ArrayList<Permission> denied) {

                    // A scan starts if any permission was granted, or if the granted and denied
                    // lists are the same size, including both empty. For example, 0 granted and 1
                    // denied starts nothing, while 0 and 0 starts a scan.
                    if (granted.size() > 0 || (granted.size() == denied.size())) {

                        // The scan uses QRCodeReaderActivity as the capture screen, accepts all
                        // code types, and uses camera 0 with a beep and locked orientation.
                        IntentIntegrator integrator = new IntentIntegrator(getActivity());
                        integrator.setCaptureActivity(QRCodeReaderActivity.class);
                        integrator.setPrompt(getResources().getString(R.string.scan_barcode));
                        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
                        integrator.setCameraId(0);
                        integrator.setBeepEnabled(true);
                        integrator.setOrientationLocked(true);
                        integrator.initiateScan();
                        // Unlocking only after initiateScan lets the scanner's result through
                        // onActivityResult.
                        locked = false;

                    }

                }
            } );


        } catch (Exception e) {

            e.printStackTrace();

        }


    }

    //region -------------------------- RECEPTOR METHODS

    private void showReader(Object object) {

        // The receptor argument is ignored; every call launches a new scan request.
        launchQRReader();

    }

    //endregion




}
