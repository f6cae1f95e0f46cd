/*
 * Shows a screen with a button that, once the camera permission request is answered, opens a
 * barcode/QR scanner and turns the scanned text into a new screen through UIDataManager. onCreate
 * reads a JSON "controller_args" extra from the starting intent and applies its style rules to the
 * image and the scan button. The locked flag links launchQRReader and onActivityResult: it is
 * cleared only after a scan is started, and onActivityResult acts only while it is cleared, then
 * sets it again. Errors reported by UIDataManager come back through onError and are shown in a
 * dialog.
 */
package com.zentetix.miacore.core;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.google.zxing.integration.android.IntentIntegrator;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIAStyler;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * QR READER AND BARCODE READER
 */

public class QRReaderActivity extends ZenteTixActivity implements UIDataManager.OnUIDataManagerListener {

    /**
     * Target of the "container" style rules: a rule keyed "#" styles this view itself, and any
     * other key styles the view inside it that carries that tag.
     */
    private MemCacheableImageView image;
    private View mView;
    private Button readQR = null;
    private TextView message = null;

    /**
     * Parsed from the intent's "controller_args" JSON string; it falls back to an empty map if the
     * extras, the string or the parse fail.
     */
    private LinkedTreeMap<String,Object> controller_args = null;
    /**
     * Value of the "styles" key in controller_args; only the "items" list inside these entries is
     * used.
     */
    private ArrayList<LinkedTreeMap> styles = null;
    /**
     * The "items" list of the last style entry that has one; each item holds an "id" and a "rules"
     * map, which styleItemsInView reads.
     */
    private ArrayList<LinkedTreeMap> style_items = null;


    private String web_url = null;
    /**
     * True while no scan started from this screen is pending; onActivityResult ignores any result
     * while it is true.
     */
    private boolean locked = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mView = setContentView(R.layout.qrcodereader_layout, R.id.container);
        image = (MemCacheableImageView) findViewById(R.id.container_image);
        readQR = (Button) findViewById(R.id.scan);
        message = (TextView) findViewById(R.id.message);

        message.setText(getResources().getString(R.string.qr_code_message));

        // register the click listener to launch thhe QR code reader
        readQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchQRReader();
            }
        });

        // update
        Logger.onChannel(  Channel.DEBUG, "# ON CREATE, LOCKED A TRUE" );
        // Set here so that a result arriving before the user has started a scan is ignored.
        locked = true;

        // parsing controller's args
        try
        {
            // Any failure in this chain, whether missing extras, a missing string or a parse
            // error, ends in the empty map set by the catch.
            controller_args = (LinkedTreeMap<String,Object>)
                    JSONParser.getInstance().parse(
                            getActivity().getIntent().getExtras().getString( "controller_args" ),
                            LinkedTreeMap.class
                    );

        } catch ( Exception e ) {

            e.printStackTrace();
            controller_args = new LinkedTreeMap<String, Object>();
        }

        // parsing controller's style
        try
        {
            // A missing "styles" key leaves styles null rather than empty, so the loop below
            // throws and its catch sets style_items to an empty list.
            styles = (ArrayList<LinkedTreeMap>)controller_args.get("styles");

        }catch ( Exception e) {

            e.printStackTrace();
            styles = new ArrayList<LinkedTreeMap>();
        }

        try
        {
            // If several style entries have "items", each one overwrites the previous, so the last
            // wins; if none has it, style_items stays null and styleItemsInView's outer catch ends
            // styling with nothing applied.
            for (LinkedTreeMap<String, Object> style : styles)
                if( style.keySet().contains("items") )
                    style_items = (ArrayList<LinkedTreeMap>) style.get("items");
        }catch (Exception e) {

            e.printStackTrace();
            style_items = new ArrayList<LinkedTreeMap>();
        }

        try
        {
            // A missing "web_url" key makes get return null and toString throw, so web_url stays
            // null.
            web_url = controller_args.get("web_url").toString();

        }catch ( Exception e) {

            e.printStackTrace();
        }


        // Runs after style_items has been settled above, since that list is all it reads.
        styleItemsInView();

        hideProgressDialog();
    }

    /**
     * face method that must be overrrided
     */
    @Override
    public void onCreateContentView() {

    }

    /**
     * face method that launcchesthe QR reader details
     * user has to granct the permissionn to use the camera
     */
    private void launchQRReader() {

        try
        {
            // Uses the activity returned by GenericTabActivity, and falls back to this screen's
            // own activity field when that is null.
            Activity activity = GenericTabActivity.getActivity();
            if( activity == null ) activity = this.activity;

            PermissionManager.getInstance().buildRequest
            (
                activity,
                new String[] { Manifest.permission_group.CAMERA  },
                new ResponseCallback()
                {
                    @Override
                    public void onResponseReady(ArrayList<String> groupsRequested, ArrayList<Permission> granted, ArrayList<Permission> denied)
                    {
                        // The scan starts when at least one permission is granted, or when the
                        // granted and denied lists have the same size, for example when both are
                        // empty.
                        if ( granted.size() > 0 || granted.size() == denied.size() )
                        {
                            // initiate scan with the custom capture activity
                            IntentIntegrator integrator = new IntentIntegrator( QRReaderActivity.this );
                            // The integrator was built with QRReaderActivity.this, so the scan
                            // result comes back to this activity's onActivityResult.
                            integrator.setCaptureActivity(QRCodeReaderActivity.class);
                            integrator.setPrompt(getResources().getString(R.string.scan_barcode));
                            integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
                            integrator.setCameraId(0);  // Use a specific camera of the device
                            integrator.setBeepEnabled(true);
                            integrator.setOrientationLocked(true);
                            integrator.initiateScan();

                            // Cleared only after initiateScan, so onActivityResult will process
                            // the next result it receives.
                            locked = false;
                        }

                    }
                }
            );

        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        // While locked, the result is only logged and super.onActivityResult is not called.
        if ( locked )
        {
            Logger.onChannel(  Channel.DEBUG, "# ON ACTIVITY RESULT, IS LOCKED, RETURNING" );
        }
        else
        {
            Logger.onChannel(  Channel.DEBUG, "# ON ACTIVITY RESULT, LOCKED A TRUE" );
            // Locks again at once, so any further result is ignored until another scan is started.
            locked = true;

            Logger.onChannel(  Channel.DEBUG, "# QR-SCAN requestCode: "+requestCode+", resultCode: "+resultCode );
            // Logs only whether a session token exists, not the token's value.
            Logger.onChannel(  Channel.DEBUG, "# USER TOKEN PRESENT: "+( SessionProvider.sessionManager( this.activity ).get( UserData.KEY_TOKEN ) != null ) );

            // check weather the user pressed ok
            if ( resultCode == RESULT_OK )
            {
                // CONTENT of the qr-code
                try
                {
                    // The scanner returns the decoded text under "SCAN_RESULT"; if data is null
                    // this line throws and the catch drops the result.
                    String content = data.getStringExtra("SCAN_RESULT");

                    if ( content != null )
                    {
                        Logger.onChannel(  Channel.DEBUG, "# QR-SCAN DATA: "+content );

                        // build the view
                        UIDataManager uiDataManager = new UIDataManager(this);
                        // Registers this activity so that errors from UIDataManager reach onError.
                        uiDataManager.setOnUIDataManagerListener(this);
                        // The scanned text itself is passed as the controller to show.
                        uiDataManager.showController(content);
                    }

                } catch (Exception e)
                {
                    e.printStackTrace();
                }

            }

            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * callback method used to handle errors
     * @param code
     * @param msg
     */
    @Override
    public void onError(int code, final String msg) {

        // The dialog is built on the UI thread, so onError may be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialog = new AlertDialog.Builder( QRReaderActivity.this );
                dialog.setTitle("Errore");
                dialog.setMessage( msg );
                dialog.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });

    }

    /**
     * method used to apply controller style
     */
    private void styleItemsInView()
    {
        try
        {

            for( LinkedTreeMap<String,Object> it : style_items )
            {
                // An item with no "id" throws here, and the outer catch then stops styling for all
                // remaining items; the id checks below ignore case.
                String id = it.get("id").toString();
                LinkedTreeMap<String,Object> rules = (LinkedTreeMap<String,Object>) it.get("rules");

                // styling container that wraps the controller
                if ( id.equalsIgnoreCase("container") )
                    try
                    {
                        // Each rule key names a target: "#" (compared without case) means the
                        // image view itself, and any other key is looked up as a view tag inside
                        // it. Each rule value is converted from LinkedTreeMap to HashMap to
                        // JSONObject before MIAStyler.bindStyle applies it.
                        Iterator<Map.Entry<String,Object>> iterator = rules.entrySet().iterator();

                        while ( iterator.hasNext() )
                        {
                            Map.Entry<String,Object> entry = iterator.next();

                            if ( entry != null && entry.getKey()!=null && entry.getValue()!=null )
                            {
                                LinkedTreeMap<String,Object> value = ((LinkedTreeMap<String,Object>)entry.getValue());

                                if ( entry.getKey() != null && entry.getKey().compareToIgnoreCase("#" ) == 0 )
                                    MIAStyler.bindStyle
                                        (this, image, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap(value)));

                                else
                                    MIAStyler.bindStyle
                                        (this, image.findViewWithTag(entry.getKey()), JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap(value)));
                            }

                        }

                    } catch ( Exception e) {
                        // A failing rule skips the rest of this item's rules, but the outer loop
                        // goes on to the next item.
                        e.printStackTrace();
                    }

                else
                if (id.equalsIgnoreCase("ScannerButton"))
                    try
                    {
                        // Same scheme as the container block, but the targets are the scan button
                        // and the views tagged inside it.
                        Iterator<Map.Entry<String, Object>> iterator = rules.entrySet().iterator();

                        while (iterator.hasNext())
                        {
                            Map.Entry<String, Object> entry = iterator.next();

                            if (entry != null && entry.getKey() != null && entry.getValue() != null)
                            {
                                LinkedTreeMap<String, Object> value = ((LinkedTreeMap<String, Object>) entry.getValue());

                                if (entry.getKey() != null && entry.getKey().compareToIgnoreCase("#") == 0)
                                    MIAStyler.bindStyle(this, readQR, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap(value)));
                                else
                                    MIAStyler.bindStyle(this, readQR.findViewWithTag(entry.getKey()), JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap(value)));
                            }

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

            }


        }catch ( Exception e ) {
            e.printStackTrace();
        }

    }
}
