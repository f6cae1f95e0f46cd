/*
 * Navigation logic for a category tree, with no UI. At creation it reads the target container's
 * instance_id and its context_selector key list from args. When a "dataSourceSelectedData" message
 * brings a selected category, it builds a context map from the selector keys and overrides "view
 * all" labels with the parent screen's name. A category with children fires onCategorySelected and
 * rebuilds the child containers in place by dispatching setBuildingConfiguration,
 * setBuildingContext and beginContainerBuilding in that order. A leaf fires
 * onLastCategorySelected, adds filter values, saves the current context and starts the target
 * instance's activity. A "didBuildContainer" message that carries an Intent starts that Intent.
 */
package com.zentetix.miacore.components;

import android.content.Intent;
import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.context.ContextManager;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.BuildingConfiguration;
import com.zentetix.miacore.core.BuildingContext;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both signals send the selection wrapped as {"category": selection}, built by
 * buildCategoryObject.
 */
@Signals({
        @Signal({"category_cursor.category_selected", "onCategorySelected"}),
        @Signal({"category_cursor.last_category_selected", "onLastCategorySelected"})
})
public class MIACategoryCursorComponent extends MIABaseComponent {

    private String instance_id = null;
    private JSONArray contextSelector = null;

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public boolean shouldDisableJunctions() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps instance_id and contextSelector across configuration
        // changes without reading args again.
        setRetainInstance(true);
        try{
            // get throws when instance_id is absent, and so does a missing args or
            // target_container; the catch leaves instance_id null, which later stops leaf
            // navigation.
            instance_id = getComponent().optJSONObject("args").optJSONObject("target_container").get("instance_id").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try{
            contextSelector = getComponent().optJSONObject("args").optJSONObject("target_container").optJSONArray("context_selector");
        } catch (Exception e) {
            e.printStackTrace();
        }

        componentIsReady();
    }

    @Override
    public void onComponentsReady(){

    }

    @Override
    public Object onMessageReceived(String componentId, String componentName, Object message) {
        MessageModel messageModel = new MessageModel();
        // Any other message type is replaced by an empty MessageModel, so the trigger checks below
        // run against its default event.
        if(message instanceof  MessageModel){
            messageModel = (MessageModel)message;
        }
        String trigger_event = messageModel.getTrigger_event();
        if(trigger_event.equalsIgnoreCase("dataSourceSelectedData")){
            JSONObject selectedDataMap = (JSONObject)messageModel.getMessage();

            // dataMap becomes the context handed to the next container or screen; selectedDataMap
            // itself is also changed below.
            JSONObject dataMap = new JSONObject();
            /**
             * General dataMap ( with context_selector fields )
             * for next Container
             */
            if(contextSelector != null) {
                // Only the listed keys are copied. A key missing from the selection gets null, and
                // JSONObject.put with null removes the key, so it simply stays absent.
                for (int i = 0; i < contextSelector.length(); i++) {
                    try {
                        String key = contextSelector.optString(i);
                        Object val = selectedDataMap.opt(key);
                        dataMap.put(key, val);
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }
            }

            /**
             * When selected object is view_all copy parent name
             * to view_all name
             */
            if (isViewAll(selectedDataMap)){
                // The parent label comes from the current activity's extras, trying "name" first
                // and then "title_header"; labels of one character or fewer are ignored.
                String parentName = getActivity().getIntent().getExtras().getString("name");
                if(parentName==null){
                    parentName = getActivity().getIntent().getExtras().getString("title_header");
                }
                // Both fields are replaced, so a view-all entry shows the parent's label: a parent
                // named "Shoes" makes both name and title_header "Shoes".
                if(parentName != null && parentName.length()>1){
                    selectedDataMap.remove("name");
                    try{
                        selectedDataMap.put("name",parentName);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    selectedDataMap.remove("title_header");
                    try {
                        selectedDataMap.put("title_header",parentName);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }

            /**
             * Overwrites component object
             */
            if(selectedDataMap.has("component")) {
                if(dataMap.has("component"))
                    dataMap.remove("component");
                try {
                    dataMap.put("component", selectedDataMap.get("component"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            /**
             * Overwriting name and title_header
             */
            if(selectedDataMap.has("name")) {
                if(dataMap.has("name"))
                    dataMap.remove("name");
                try {
                    dataMap.put("name", selectedDataMap.get("name"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if(dataMap.has("title_header"))
                    dataMap.remove("title_header");
                try {
                    // title_header is set from name, so the next screen's header equals the
                    // selection's name even if the selection had its own title_header.
                    dataMap.put("title_header", selectedDataMap.opt("name"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            /**
             * Check for childrens
             */
            if(hasChildrens(selectedDataMap)) {
                fireSignal("onCategorySelected", buildCategoryObject(selectedDataMap));

                /**
                 * Set new building configuration
                 */
                JSONArray components = new JSONArray();
                JSONArray junctions = new JSONArray();
                JSONArray styles = new JSONArray();
                JSONObject layout = new JSONObject();

                // Only entries named "#" take effect, and each one adds this component's own JSON
                // to the new component list.
                JSONArray next_node_components = getComponent().optJSONObject("args").optJSONArray("next_node_components");

                for (int i = 0; i < next_node_components.length(); i++) {
                    if (next_node_components.optJSONObject(i).optString("name").equalsIgnoreCase("#")) {
                        components.put(getComponent());
                    }
                }

                // Junctions, styles and layout are empty; the base configuration is taken from the
                // current container.
                MessageModel setBuildingConfiguration = new MessageModel(
                        new BuildingConfiguration(
                                getMiaBaseComponentContainer().getConfiguration(),
                                components,
                                junctions,
                                styles,
                                layout
                        ), null, "setBuildingConfiguration");
                // All children get these messages in this order, so configuration and context are
                // in place before beginContainerBuilding arrives.
                getDispatcher().dispatchMessageToAllChilds(getComponent(), setBuildingConfiguration);


                MessageModel setBuildingContext = new MessageModel(
                        new BuildingContext(
                                dataMap
                        ), null, "setBuildingContext");
                getDispatcher().dispatchMessageToAllChilds(getComponent(), setBuildingContext);

                MessageModel beginContainerBuilding = new MessageModel(null, null, "beginContainerBuilding");
                getDispatcher().dispatchMessageToAllChilds(getComponent(), beginContainerBuilding);
            }else{
                fireSignal("onLastCategorySelected", buildCategoryObject(selectedDataMap));
                try{
                    // The target instance id travels with the context to the next screen.
                    dataMap.put("instance_id", instance_id);
                }catch(Exception e){
                    e.printStackTrace();
                }
                /**
                 * Add filter params
                 */
                JSONObject filterParams = buildFilterParam(selectedDataMap);
                try {
                    Iterator<String> keys = filterParams.keys();
                    while( keys.hasNext() ) {
                        String key = keys.next();
                        Object val = filterParams.opt(key);
                        dataMap.put(key, val);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }



                // Without a target instance_id, a leaf selection still fires its signal but opens
                // nothing.
                if (instance_id != null && instance_id.length() > 0) {
                    Intent intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), instance_id);

                    // Every dataMap entry becomes an intent extra, and isChild is set to true.
                    Utils.copyBundleValues(JSONUtils.JSONObjectToHashMap(dataMap), intent);
                    Utils.copyBundleValue("isChild", true, intent);

                    /**
                     * Save current context
                     */
                    ContextManager.save(getMiaBaseComponentContainer());

                    NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), intent);
                }
            }
        }else  if(trigger_event.equalsIgnoreCase("didBuildContainer")) {

            Intent intent ;
            // Only an Intent payload is acted on; any other payload is ignored.
            if(messageModel.getMessage() != null && messageModel.getMessage() instanceof Intent){
                intent = (Intent)messageModel.getMessage();
                NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), intent);
            }

        }
        return null;
    }


    private JSONObject buildCategoryObject(JSONObject jsonObject){
        // Returns null for null input or a put failure; otherwise {"category": input}.
        if(jsonObject == null)
            return null;
        JSONObject category = new JSONObject();
        try {
            category.put("category", jsonObject);
        }catch (JSONException e){
            return null;
        }
        return category;
    }

    // "childrens" is parsed as an integer. A missing key reads as "", and "" or non-numeric text
    // counts as 0, so "3" gives true while "0", "" and "abc" give false.
    private boolean hasChildrens(JSONObject data){
        String childrensString = data.optString("childrens");
        int childrensCount = 0;
        try{
            childrensCount = Integer.parseInt(childrensString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return childrensCount>0;
    }

    // View-all entries are matched by one fixed uniqueid value, an empty id or a single space.
    // optString returns "" for a missing key, so an entry without uniqueid also counts as
    // view-all.
    private boolean isViewAll(JSONObject data){
        String uniqueId = data.optString("uniqueid");
        if(uniqueId == null)
            uniqueId = "";
        return uniqueId.equalsIgnoreCase("3B9ACA01")|| uniqueId.equalsIgnoreCase("") || uniqueId.equalsIgnoreCase(" ");
    }

    // Example: {"uniqueid":"42"} gives {"category_id":"42","uniqueid":"42"}, while a view-all
    // entry {"uniqueid":"","parent_id":"7"} gives {"childrens_of":"7","uniqueid":""}. Keys whose
    // source value is missing are left out, because put drops null values.
    private JSONObject buildFilterParam(JSONObject data){
        /**
         * When view all is selected
         * filter by parent_id
         */
        JSONObject ret = new JSONObject();
        try {
            if (isViewAll(data))
                ret.put("childrens_of", data.opt("parent_id"));
            else
                ret.put("category_id", data.opt("uniqueid"));
        }catch (JSONException je){
            je.printStackTrace();
        }
        try{
            ret.put( "uniqueid", data.opt("uniqueid"));
        }catch (JSONException je){
            je.printStackTrace();
        }

        return ret;
    }
}
