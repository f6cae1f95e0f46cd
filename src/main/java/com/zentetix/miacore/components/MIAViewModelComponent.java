/*
 * Connects a view model, looked up by the id in the component's "args", to the component messaging
 * system; the component has no UI of its own. onCreate reads the id and the options, fetches the
 * view model from the factory, links it back to this component and reports ready. Messages that
 * carry a View are then passed to the view model to create or bind that view.
 * onFavoriteButtonClicked asks the parent component to reload its list.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.view.View;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.components.viewmodels.MIABaseViewModel;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.ViewModel;

import org.json.JSONArray;
import org.json.JSONObject;

public class MIAViewModelComponent extends MIABaseComponent {

    private String view_model_id;
    private JSONObject options;

    private MIABaseViewModel miaBaseViewModel;

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        // Init View Model args/options
        try{
            // A missing "args" object makes optJSONObject return null, so this throws and the id
            // stays null; a missing key gives an empty string instead.
            view_model_id = getComponent().optJSONObject("args").optString("view_model_id");
        }catch(Exception e) {
            e.printStackTrace();
        }
        try{
            options = getComponent().optJSONObject("args").optJSONObject("options");
        }catch(Exception e) {
            e.printStackTrace();
        }

        // Look up the view model registered under view_model_id
        miaBaseViewModel = Factory
                .of(ViewModel.class)
                .getViewModel(view_model_id);
        // When the factory returns no view model, every later message is ignored, but the
        // component still reports ready.
        if( miaBaseViewModel != null ) miaBaseViewModel.setMiaViewModelComponent(this);

        componentIsReady();
    }

    @Override
    public void onComponentsReady() {

    }

    @Override
    public Object onMessageReceived(String communicating_component_uid, String communicating_component_type, Object message) {
        MessageModel request = new MessageModel();
        // Any other message type falls back to an empty MessageModel, so the checks below see its
        // default fields.
        if( message instanceof MessageModel) request = (MessageModel)message;

        if( request.getMessage() instanceof View) {
            View view = (View) request.getMessage();
            JSONObject data = null;
            JSONArray styles = null;
            JSONArray bindings = null;
            try {
                // extra_info must be a JSONObject; if the cast fails, data, styles and bindings
                // stay null and are passed on as null.
                data = ((JSONObject) request.getExtra_info()).optJSONObject("data");
                styles = ((JSONObject) request.getExtra_info()).optJSONArray("styles");
                bindings = ((JSONObject) request.getExtra_info()).optJSONArray("bindings");
            }catch(Exception e) {
                e.printStackTrace();
            }

            if( miaBaseViewModel != null) {
                // Event names match ignoring case; creating passes only options and data, binding
                // also passes styles and bindings, and other events do nothing.
                if ( request.getTrigger_event().equalsIgnoreCase("onCreateViewModel") ) {
                    miaBaseViewModel.createView(view, options, data);
                } else if ( request.getTrigger_event().equalsIgnoreCase("onBindViewModel") ) {
                    miaBaseViewModel.bindView(view, options, data, styles, bindings);
                }
            }
        }

        return null;
    }

    public void onFavoriteButtonClicked() {
        // Ask the parent component to reload its list
        MessageModel reloadList = new MessageModel();
        reloadList.setTrigger_event("reloadList");
        // The dispatcher's reply is discarded.
        getDispatcher().dispatchMessage(onParentUidRequested(), reloadList);
    }

}
