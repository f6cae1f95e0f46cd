/*
 * Shows a code screen. It inflates a layout and reads vcode, uniqueid and status from the hosting
 * activity's intent extras. Once components are ready it sends "dataRequested" to its target uid.
 * When "dataChanged" arrives, the first data row is merged over the activity's extras and bound to
 * the view through MIADataProvider. On the UI thread it then fills the code label, the status
 * label and a QR image made from vcode.
 */
package com.zentetix.miacore.components;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.QRCodeEncoder;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MIACodeComponent extends MIABaseComponent {

    private View view;
    private String vcode;
    private String uniqueid = "";
    /**
     * Stays 0 unless the status extra is a Double, Float or numeric String.
     */
    private int status = 0;

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.miaimagecodeview, container, false);

        vcode = getActivity().getIntent().getExtras().getString("vcode");
        uniqueid = getActivity().getIntent().getExtras().getString("uniqueid");
        // Each numeric form is truncated toward zero, e.g. "2.7" gives 2 and -1.5 gives -1; any
        // other type leaves status at 0.
        Object status_ = getActivity().getIntent().getExtras().get("status");
        if(status_ instanceof Double)
            status = ((Double)status_).intValue();
        if(status_ instanceof Float)
            status = ((Float)status_).intValue();
        if(status_ instanceof String) {
            Double doubleVal = Double.parseDouble((String)status_);
            status = doubleVal.intValue();
        }

        styleComponent(view);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Readiness is reported after inflation, so the later "dataChanged" handler can find its
        // views in the layout.
        componentIsReady();
    }

    @Override
    public Object onMessageReceived(String componentId, String componentName, Object message) {
        MessageModel messageModel = new MessageModel();
        if(message instanceof  MessageModel){
            messageModel = (MessageModel)message;
        }
        String trigger_event = messageModel.getTrigger_event();
        if(trigger_event.equalsIgnoreCase("dataChanged")){
            JSONObject dataModel = (JSONObject)messageModel.getMessage();
            JSONArray dataArray = new JSONArray();
            Boolean.valueOf(messageModel.getExtra_info().toString()).booleanValue();
            /**
             * Add parameters of self activity intent
             */
            try {
                // The first row starts with every intent extra, and values from data row 0
                // overwrite extras with the same name. For example, extras {uniqueid:"A"} and row
                // {uniqueid:"B", points:5} give {uniqueid:"B", points:5}.
                JSONObject data = JSONUtils.HashMapToJSONObject(Utils.getBundleValues(getActivity().getIntent()));
                JSONObject entries = dataModel.optJSONArray("data").optJSONObject(0);
                Iterator<String> keys = entries.keys();
                while( keys.hasNext() ) {
                    String key = keys.next();
                    Object val = entries.opt(key);
                    data.put(key, val);
                }
                dataArray.put(data);
            }catch (Exception e){
                e.printStackTrace();
            }
            /**
             * Add old data entries
             */
            for(int i = 1; i<dataModel.optJSONArray("data").length(); i++){
                dataArray.put(dataModel.optJSONArray("data").optJSONObject(i));
            }

            try {
                dataModel.put("data", dataArray);
            }catch (JSONException je){
                je.printStackTrace();
            }


            final MIADataProvider miaDataProvider = new MIADataProvider(getActivity(),
                    dataModel,
                    dataModel.optJSONArray("bindings"),
                    getComponent(),
                    getRules(),
                    false);

            try{

                // The view work is posted to the UI thread, so it runs there whichever thread
                // delivered the message.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Binds row 0, the merged row, into the inflated layout before the fixed
                        // labels are set.
                        miaDataProvider.bindViewHolder(view, 0);
                        ImageView code = (ImageView) view.findViewById(R.id.code);
                        TextView code_text = (TextView) view.findViewById(R.id.code_value_lbl);
                        TextView status = (TextView) view.findViewById(R.id.status_key_lbl);

                        // The label shows uniqueid from the intent extras rather than the merged
                        // data. Because it is set after binding, it overrides anything the binding
                        // put there.
                        code_text.setText(uniqueid);
                        status.setText(Utils.getLoyaltyLabelByStatus(getContext(), MIACodeComponent.this.status));


                        Bitmap vcodeBitmap = null;
                        try {
                            // If encoding fails, the bitmap stays null, and setImageBitmap(null)
                            // clears the image.
                            vcodeBitmap = QRCodeEncoder.encodeVCodeAsBitmap(vcode, 360);
                        } catch (WriterException e) {
                            e.printStackTrace();
                        }
                        code.setImageBitmap(vcodeBitmap);

                    }
                });

            }catch (Exception e){
                e.printStackTrace();
            }



        }
        return null;
    }

    @Override
    public void onComponentsReady() {
        // The extra info is the string "false"; the "dataChanged" message that the handler above
        // processes carries the resulting data.
        MessageModel dataRequested = new MessageModel(null, Boolean.toString(false), "dataRequested");
        getDispatcher().dispatchMessage(onTargetUidRequested(), dataRequested);
    }
}
