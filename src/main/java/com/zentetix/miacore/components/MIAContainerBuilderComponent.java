/*
 * Builds the configuration and launch Intent for a child component container; it has no UI. At
 * creation it reads the base styles, components, junctions and layout from its own "args". A
 * setBuildingConfiguration message merges those bases with the incoming BuildingConfiguration into
 * a new configuration object, and a setBuildingContext message stores the context's data. A
 * beginContainerBuilding message writes the configuration into that data, copies the data into an
 * Intent for ComponentContainer and sends it to the parent as didBuildContainer. That last step
 * reads what the two earlier messages stored, so they must arrive first.
 */
package com.zentetix.miacore.components;

import android.content.Intent;
import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.BuildingConfiguration;
import com.zentetix.miacore.core.BuildingContext;
import com.zentetix.miacore.core.ComponentContainer;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MIAContainerBuilderComponent extends MIABaseComponent {

    /**
     * Merged result with the keys styles, components, junctions and layout_params. It is replaced,
     * not extended, on each setBuildingConfiguration.
     */
    private JSONObject configuration = null;
    /**
     * The four base values come from "args" and stay null when "args" is absent, because the
     * chained call then throws and the exception is only printed.
     */
    private JSONArray base_components = null;
    private JSONArray base_styles = null;
    private JSONArray base_junctions = null;
    private JSONObject base_layout = null;
    /**
     * Context data from the last setBuildingContext; it also becomes the extras of the Intent that
     * is built.
     */
    private JSONObject data = null;

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained fragment instance keeps the bases, the merged configuration and the data
        // across activity recreation.
        setRetainInstance(true);

        // Each key is read in its own try, so a failure on one leaves the others readable.
        try {
            base_components = this.getComponent().optJSONObject("args").optJSONArray("base_components");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            base_junctions = this.getComponent().optJSONObject("args").optJSONArray("base_junctions");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            base_styles = this.getComponent().optJSONObject("args").optJSONArray("base_styles");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            base_layout = this.getComponent().optJSONObject("args").optJSONObject("base_layout");
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        // nop
    }

    @Override
    public Object onMessageReceived(String childComponentId, String childComponentReceptorName, Object parameters) {
        MessageModel request = new MessageModel();
        if(parameters instanceof MessageModel) {
            request = (MessageModel) parameters;
        }

        String trigger_event = request.getTrigger_event();

        if (trigger_event.equalsIgnoreCase("setBuildingConfiguration")) {
            if (request.getMessage() != null && request.getMessage() instanceof BuildingConfiguration) {
                BuildingConfiguration buildingConfiguration = (BuildingConfiguration) request.getMessage();
                // Bases are merged first and incoming values second, so the incoming values win. A
                // style with a matching name adds its items to the base style, components and
                // junctions are appended after the base entries, and layout keys replace base
                // keys.
                configuration = new JSONObject();
                this.overwriteStyles(configuration, this.base_styles);
                this.overwriteStyles(configuration, buildingConfiguration.getStyles());
                this.overwriteComponents(configuration, this.base_components);
                this.overwriteComponents(configuration, buildingConfiguration.getComponents());
                this.overwriteJunctions(configuration, this.base_junctions);
                this.overwriteJunctions(configuration, buildingConfiguration.getJunctions());
                this.overwriteLayoutParams(configuration, this.base_layout);
                this.overwriteLayoutParams(configuration, buildingConfiguration.getLayout());
            }
        } else if (trigger_event.equalsIgnoreCase("setBuildingContext")) {
            Logger.onChannel(Channel.DEBUG, "# MIAContainerBuilderComponent.onMessageReceived.setBuildingContext");
            if (request.getMessage() != null && request.getMessage() instanceof BuildingContext) {
                BuildingContext buildingContext = (BuildingContext) request.getMessage();
                this.data = buildingContext.getData();
            }
        } else if (trigger_event.equalsIgnoreCase("beginContainerBuilding")) {
            Logger.onChannel(Channel.DEBUG, "# MIAContainerBuilderComponent.onMessageReceived.beginContainerBuilding");

            try {
                // The child gets the merged configuration under controller_args and is marked as a
                // child container.
                this.data.put("controller_args", this.configuration);
                this.data.put("isChild", true);
            } catch (JSONException je) {
                je.printStackTrace();
            }

            Intent intent = new Intent(this.getActivity(), ComponentContainer.class);

            // The JSON data is turned into a map so that each entry can be copied into the Intent
            // as an extra.
            Utils.copyBundleValues(JSONUtils.JSONObjectToHashMap(this.data), intent);

            // The Intent is only handed to the parent in the message; this component does not
            // start it.
            MessageModel didBuildContainer = new MessageModel(intent, null, "didBuildContainer");
            this.getDispatcher().dispatchMessage(this.getComponent().optString("parent_uid"), didBuildContainer);

        }
        return null;
    }

    /**
     * Merges style objects by "name", compared case-insensitively. For example, existing
     * [{name:"a",items:[x]}] merged with [{name:"A",items:[y]}] gives [{name:"a",items:[x,y]}].
     * Items are appended only when both styles have an "items" array, and only the first match is
     * extended. Styles without a name match each other, since optString returns "" for both.
     * Entries that are not objects are skipped. A null array only makes sure "styles" exists.
     */
    private void overwriteStyles(JSONObject in, JSONArray new_styles) {
        try {
            if (in == null) {
                in = new JSONObject();
            }

            if (new_styles == null) {
                if (!in.has("styles") || in.opt("styles") == null) {
                    in.put("styles", new JSONArray());
                }
            } else {
                if (!in.has("styles")) {
                    in.put("styles", new JSONArray());
                }

                for (int d = 0; d < new_styles.length(); d++) {
                    if (new_styles.optJSONObject(d) != null) {
                        String baseName = new_styles.optJSONObject(d).optString("name");
                        boolean found = false;
                        for (int c = 0; c < in.optJSONArray("styles").length(); c++) {
                            if (in.optJSONArray("styles").optJSONObject(c) != null ) {
                                String name = in.optJSONArray("styles").optJSONObject(c).optString("name");
                                if (baseName.equalsIgnoreCase(name)) {
                                    found = true;

                                    if (new_styles.optJSONObject(d).optJSONArray("items") != null) {
                                        for (int i = 0; i < new_styles.optJSONObject(d).optJSONArray("items").length(); i++) {
                                            if (new_styles.optJSONObject(d).optJSONArray("items").optJSONObject(i) != null && in.optJSONArray("styles").optJSONObject(c).optJSONArray("items") != null) {
                                                in.optJSONArray("styles").optJSONObject(c).optJSONArray("items").put(new_styles.optJSONObject(d).optJSONArray("items").optJSONObject(i));
                                            }
                                        }
                                    }

                                    break;
                                }
                            }
                        }

                        if (found == false) {
                            // An unmatched style is added as a copy re-parsed from its text. Items
                            // added to it later therefore leave base_styles and the incoming array
                            // unchanged.
                            in.optJSONArray("styles").put(new JSONObject(new_styles.optJSONObject(d).toString()));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends every object entry after the existing ones without removing duplicates. The entries
     * are shared with the source array, not copied, and a null array only makes sure "components"
     * exists.
     */
    private void overwriteComponents(JSONObject in, JSONArray new_components) {
        try {
            if (in == null) {
                in = new JSONObject();
            }

            if (new_components == null) {
                if (!in.has("components") || in.opt("components") == null) {
                    in.put("components", new JSONArray());
                }
            } else {
                if (!in.has("components")) {
                    in.put("components", new JSONArray());
                }

                for (int d = 0; d < new_components.length(); d++) {
                    if (new_components.optJSONObject(d) != null) {
                        in.optJSONArray("components").put(new_components.optJSONObject(d));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same rule as for components: object entries are appended in order, duplicates are kept and a
     * null array only makes sure "junctions" exists.
     */
    private void overwriteJunctions(JSONObject in, JSONArray new_junctions) {
        try {
            if (in == null) {
                in = new JSONObject();
            }

            if (new_junctions == null) {
                if (!in.has("junctions") || in.opt("junctions") == null) {
                    in.put("junctions", new JSONArray());
                }
            } else {
                if (!in.has("junctions")) {
                    in.put("junctions", new JSONArray());
                }

                for (int d = 0; d < new_junctions.length(); d++) {
                    if (new_junctions.optJSONObject(d) != null) {
                        in.optJSONArray("junctions").put(new_junctions.optJSONObject(d));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first call stores the layout, and each later call copies its keys over the stored ones.
     * For example, base {width:1,height:2} followed by {height:5} gives {width:1,height:5}. A null
     * layout leaves the existing layout_params unchanged.
     */
    private void overwriteLayoutParams(JSONObject in, JSONObject new_layout) {
        try {
            if (in == null) {
                in = new JSONObject();
            }

            // The first layout seen is stored as a copy, so later key copies do not write into
            // the base_layout object.
            if (!in.has("layout_params") || in.opt("layout_params") == null) {
                if (new_layout == null) {
                    in.put("layout_params", new JSONObject());
                } else {
                    in.put("layout_params", new JSONObject(new_layout.toString()));
                }
            }

            Iterator<String> keys = new_layout.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object val = new_layout.opt(key);
                try {
                    in.optJSONObject("layout_params").put(key, val);
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
