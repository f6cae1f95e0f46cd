/*
 * Builds a one-item header view from the component's JSON args. onCreateView puts a single item
 * (this class's unique_id and title) into a data model with the args' bindings and styles, lets
 * MIADataProvider choose and inflate the item layout, then styles it. onViewCreated binds item 0
 * into that view, applies the OptimusPrime template transform, may hide the button and its
 * separator, and only then reports readiness. onViewCreated uses the dataProvider field that
 * onCreateView sets, so the two must run in that order.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.transformers.OptimusPrime;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MIAStandAloneHeaderComponent extends MIABaseComponent {
    /**
     * Written into the one data item, so bindings can read them as the item's "uniqueid" and
     * "title".
     */
    public static final String unique_id = "120130";
    public static final String title = "stand_alone_header";

    private JSONObject dataModel;
    private MIADataProvider dataProvider;
    private View view;

    @Override
    public boolean hasUI(){
        return true;
    }

    @Override
    public Object onMessageReceived(String targetUid, String trigger_event, Object message) {

        return null;
    }

    @Override
    public void onComponentsReady() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);


        dataModel = new JSONObject();
        try {
            dataModel.put("data",      new JSONArray());
            dataModel.put("bindings",  getComponent().optJSONObject("args").optJSONArray("bindings"));
            dataModel.put("styles",    getComponent().optJSONObject("args").optJSONArray("styles"));
        }catch(JSONException je){
            je.printStackTrace();
        }

        JSONObject item = new JSONObject();
        try{
            item.put("uniqueid", unique_id);
            item.put("title", title);
        }catch(JSONException je){
            je.printStackTrace();
        }

        // "data" starts as an empty array, so this item is always at index 0, the position every
        // provider call below uses.
        dataModel.optJSONArray("data").put(item);

        dataProvider = new MIADataProvider(getActivity(), dataModel, dataModel.optJSONArray("bindings"), getComponent(), getRules(), true);

        try{
            view = inflater.inflate(dataProvider.getItemViewType(0), container, false);
            View modelView = dataProvider.createViewModel(view, getDispatcher(), null);
            // createViewModel may return a replacement view; when it returns null the inflated
            // layout is kept.
            if(modelView != null) view = modelView;
        }catch(Exception e){
            e.printStackTrace();
            // Any failure while inflating or building falls back to a plain empty View, so
            // onCreateView still returns a view.
            view = new View(dataProvider.getContext());
        }

        styleComponent(view);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try{
            dataProvider.bindViewHolder(view, 0);
            dataProvider.bindViewModel(0, view, getDispatcher(), null);
            OptimusPrime.getInstance().transform(dataProvider.getItemViewTemplate(0), view);
        }catch(Exception e){
            e.printStackTrace();
        }

        // "hide_button" is read as a number, so "1" and "1.0" both hide; an empty or missing
        // value is treated as 0 and the button stays visible.
        if((float) getComponent().optJSONObject("args").optDouble("hide_button", 0) == 1.0f){
            view.findViewById(R.id.button).setVisibility(View.GONE);
            view.findViewById(R.id.sep2).setVisibility(View.GONE);
        }

        // Readiness is signalled only after binding, transforming and the visibility changes.
        componentIsReady();

    }
}
