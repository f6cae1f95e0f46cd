/*
 * Turns a "dispatch_segue" message into an activity launch chosen from the routes listed in the
 * component args. onMessageReceived reads the message's segue_route, and getRouteById finds the
 * matching route object. dispatchSegue then builds an Intent for that route's controller_class. It
 * fills the Intent with the message data plus a few values carried over from the current
 * activity's intent, saves the container context and starts the activity. The component has no UI
 * and keeps no state between messages.
 */
package com.zentetix.miacore.components;

import android.content.Intent;
import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.context.ContextManager;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MIASegueRouterComponent extends MIABaseComponent {


    @Override
    public boolean hasUI() {
        return false;
    }

    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        setRetainInstance(true);

        componentIsReady();


    }

    public void onComponentsReady() {
    }

    private void dispatchSegue(JSONObject segue, JSONObject detailData) {

        String name = segue.optString("controller_class");

        Logger.onChannel(Channel.DEBUG, "# SEGUE ROUTER CLASS NAME IS : " + name);
        try {

            Intent intent = NavigationFactory.getInstance().getIntentByName(getContext(), name);

            if(intent==null) {
                // When the navigation factory returns no intent for this name, the controller
                // class registered under the name is used directly.
                intent = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass(name));
            }


            // These copies overwrite the message's own values with the current intent's, stored as
            // strings, and must run before the map below is built so they reach the new intent.
            copyParameter(detailData, "legacy_args");
            copyParameter(detailData, "lat");
            copyParameter(detailData, "lng");


            Utils.copyBundleValue("isChild", true, intent);

            Utils.copyBundleValue("user_loyalty_points", IPConstants.getKeySafely("user_loyalty_points"), intent);



            // Every message key except the three removed below becomes an extra on the new intent.
            HashMap<String, java.lang.Object> extras = JSONUtils.JSONObjectToHashMap(detailData);

            extras.remove("controller_args");

            extras.remove("controller_context");

            extras.remove("context_args");

            Utils.copyBundleValues(extras, intent);




            // The container context is saved before the new activity is started.
            ContextManager.save(getMiaBaseComponentContainer());


            HashMapUtils.printObjectMap(Utils.getBundleValues(intent));

            NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), intent);

        } catch (Throwable t) {
            t.printStackTrace();
        }




    }


    @Override
    public Object onMessageReceived(String sourceComponentUID, String sourceComponentName, Object data) {

        if (data instanceof MessageModel) {
            MessageModel request = new MessageModel();

            if(data instanceof MessageModel)
                request = (MessageModel)data;


            if (request.getTrigger_event().equalsIgnoreCase("dispatch_segue")) {

                JSONObject data_map = null;

                if(request.getMessage() instanceof JSONObject)
                    data_map = (JSONObject) request.getMessage();
                else data_map = new JSONObject();

                java.lang.Object route_id_obj = null;

                if(data_map.has("segue_route") && data_map.opt("segue_route")!=null)
                    route_id_obj = data_map.opt("segue_route");

                // Without a segue_route the id "#" is looked up, which matches only a route whose
                // route_id is "#"; with no match an empty route is used, so controller_class reads
                // as an empty string.
                JSONObject route_map = getRouteById(route_id_obj!=null ? route_id_obj.toString() : "#");


                dispatchSegue(route_map, data_map);

            }

        }


        // The reply is null whatever the event.
        return null;

    }

    private JSONObject getRouteById(String route_id) {

        JSONObject ret = new JSONObject();

        JSONArray routes = getComponent().optJSONObject("args").optJSONArray("routes");

        if(routes!=null && routes.length()>0) {

            for (int i = 0; i < routes.length(); i++) {

                JSONObject route = routes.optJSONObject(i);

                // Ids are compared ignoring case, and the first matching route in the list wins.
                if (route.has("route_id") && route.opt("route_id") != null && route.optString("route_id").equalsIgnoreCase(route_id)) {

                    ret = route;

                    break;
                }

            }

        }

        return ret;
    }

    private void copyParameter(JSONObject detailData, String parameter) {
        try {

            // Reads the value from the hosting activity's intent; an absent value leaves
            // detailData unchanged, and any exception is printed and skipped.
            java.lang.Object obj = Utils.getBundleValue(getActivity().getIntent(), parameter);

            if(obj!=null) {

                detailData.put(parameter, obj.toString());
            }


        } catch (Exception e) {

            e.printStackTrace();

        }
    }
}
