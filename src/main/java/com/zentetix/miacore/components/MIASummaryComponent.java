/*
 * Shows a summary header whose content arrives by message. Once all components are ready it asks
 * the target uid for data with a "dataRequested" message. The reply, a "dataChanged" message
 * carrying a data model, is merged with the activity's intent extras and bound into the
 * headertmpl1 view. The merged values are also kept in detailMap, which a tap on the view sends
 * back as a "dispatch_segue" message. At view creation, styles come from the intent's
 * "controller_args" string, applying only the rules whose id matches this component's uid.
 */
package com.zentetix.miacore.components;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.JSONParser;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MIASummaryComponent extends MIABaseComponent {

    /**
     * Intent extras merged with the first data entry; null until the first "dataChanged" message.
     */
    private HashMap<String, Object> detailMap;

    private View view;

    @Override
    public boolean hasUI(){
        return true;
    }

    @Override
    public void onComponentsReady() {
            // The extra info is sent as the string "false".
            MessageModel dataRequested = new MessageModel(null, Boolean.toString(false), "dataRequested");
            getDispatcher().dispatchMessage(onTargetUidRequested(), dataRequested);
    }

    @Override
    public Object onMessageReceived(String targetUid, String trigger_event, Object message) {
        MessageModel request = new MessageModel();
        if(message instanceof MessageModel) request = (MessageModel)message;
        trigger_event = request.getTrigger_event();
        if(trigger_event.equalsIgnoreCase("dataChanged"))
        {

            // Rebuilt from the intent extras on every "dataChanged", before the entry's keys are
            // merged in.
            detailMap = Utils.getBundleValues(getActivity().getIntent());
            JSONObject dataModel = (JSONObject)request.getMessage();
            JSONArray dataArray = new JSONArray();
            JSONObject data;
            Boolean.valueOf(request.getExtra_info().toString());
            try {
                // Keys from the first entry overwrite extras of the same name: extras {name:"A"}
                // plus entry {name:"B", id:3} give {name:"B", id:3}.
                data = JSONUtils.HashMapToJSONObject(Utils.getBundleValues(getActivity().getIntent()));
                JSONObject entries = dataModel.optJSONArray("data").optJSONObject(0);

                Iterator<String> keys = entries.keys();

                while(keys.hasNext()) {
                    String key = keys.next();
                    Object val = entries.opt(key);
                    data.put(key, val);
                    detailMap.put(key, val);
                }
                // The merged object becomes index 0 of the new array.
                dataArray.put(data);
            }catch(Exception e){
                e.printStackTrace();
            }

            // Entries from index 1 on are copied unchanged after the merged one, so the array
            // keeps its length and order.
            for(int i = 1; i < dataModel.optJSONArray("data").length(); i++){
                dataArray.put(dataModel.optJSONArray("data").optJSONObject(i));
            }
            try {
                dataModel.put("data", dataArray);
            }catch(JSONException je){
                je.printStackTrace();
            }

            // A new provider is built for each message and binds only item 0 into the view
            // inflated in onCreateView.
            MIADataProvider miaDataProvider = new MIADataProvider(getActivity(), dataModel, dataModel.optJSONArray("bindings"), getComponent(), getRules(), false);//NOSONAR
            miaDataProvider.bindViewHolder(view, 0);
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The layout is fixed here rather than chosen by a data provider.
        view = inflater.inflate(R.layout.headertmpl1, container, false);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.onChannel(Channel.DEBUG,"# DISPATCHING FROM SUMMARY TO FORM !!!");

                MessageModel dispatch_segue = new MessageModel();
                dispatch_segue.setTrigger_event("dispatch_segue");
                dispatch_segue.setMessage(JSONUtils.HashMapToJSONObject(detailMap));
                getDispatcher().dispatchMessage(onTargetUidRequested(), dispatch_segue);
            }
        });

        styleItemsInView();

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The outer padding is zeroed and the default margin is applied to bg_view on all four
        // sides instead.
        view.setPadding(0,0,0,0);

        view.findViewById(R.id.bg_view).setPadding(getResources().getDimensionPixelOffset(R.dimen.default_margin),
                getResources().getDimensionPixelOffset(R.dimen.default_margin),
                getResources().getDimensionPixelOffset(R.dimen.default_margin),
                getResources().getDimensionPixelOffset(R.dimen.default_margin));

        componentIsReady();

    }

    private void styleItemsInView() {

        @SuppressWarnings("unchecked")
        ArrayList<LinkedTreeMap> style_items = new ArrayList<>();

        try {
            // "controller_args" is a JSON string in the intent extras, parsed into nested
            // LinkedTreeMaps and lists.
            LinkedTreeMap hashmap = (LinkedTreeMap) JSONParser.getInstance().parse(getActivity().getIntent().getExtras().getString("controller_args"), LinkedTreeMap.class);
            @SuppressWarnings("unchecked")
            ArrayList<LinkedTreeMap> styles_map = (ArrayList<LinkedTreeMap>) hashmap.get("styles");
            for(LinkedTreeMap<String, Object> item: styles_map){
                // If several style entries contain "items", the last one wins.
                if(item.keySet().contains("items")){
                    style_items = (ArrayList<LinkedTreeMap>)item.get("items");
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            // Any parse failure leaves an empty list, so nothing is styled.
            style_items = new ArrayList<>();
        }

        try {
            for(LinkedTreeMap<String, Object> item: style_items){
                String id = item.get("id").toString();
                LinkedTreeMap<String, Object> rules = (LinkedTreeMap<String, Object>) item.get("rules");

                // Only items whose id equals this component's uid, ignoring case, are applied.
                if(id.equalsIgnoreCase(getComponent().optString("uid"))){
                    try{
                        for(Map.Entry<String, Object> entry : rules.entrySet()){
                            if(entry.getKey() != null && entry.getValue() != null) {
                                LinkedTreeMap<String, Object> value = (LinkedTreeMap<String, Object>) entry.getValue();
                                // The key "#" styles the root view; any other key is looked up as
                                // a child view tag.
                                if(entry.getKey() != null && entry.getKey().compareToIgnoreCase("#") == 0) MIAStyler.bindStyle(getContext(), view, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap(value)));
                                else {
                                    View view_child = view.findViewWithTag(entry.getKey());
                                    MIAStyler.bindStyle(getContext(), view_child, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap(value)));
                                    // Rules for label2 are also applied to label3 when present,
                                    // and both are set italic on top of their current typeface.
                                    if(entry.getKey().equalsIgnoreCase("label2")){
                                        View label3 = view.findViewWithTag("label3");
                                        if(label3 != null){
                                            MIAStyler.bindStyle(getContext(), label3, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap(value)));
                                            ((TextView)label3).setTypeface(((TextView)label3).getTypeface(), Typeface.ITALIC);
                                        }
                                        ((TextView)view_child).setTypeface(((TextView)view_child).getTypeface(), Typeface.ITALIC);
                                    }
                                }
                            }
                        }
                    }catch (Exception e){
                        // A failing rule stops the remaining rules of this item only; later items
                        // are still tried.
                        e.printStackTrace();
                    }

                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

}
