/*
 * Opens another screen with data from the current one. The segue.perform_with_data receptor and
 * the dispatch_segue / segue_perform_with_data messages reach dispatchDetailData. That method
 * routes loyalty or award controller classes to dispatchLoyaltyData and otherwise builds an Intent
 * for the configured controller class. It merges row data with values carried from the current
 * activity's intent, may swap in controller_args from active settings, marks the screen as a
 * child, saves context and starts it through NavigationFactory. performSegueToContainer does the
 * same for a container found by instance_id or controller_class. getIntent builds and returns an
 * Intent without starting it. copyParameter is the shared step that reads the current intent.
 */
package com.zentetix.miacore.components;

import android.content.Intent;
import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.context.ContextManager;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.core.SettingsManager;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@Receptors({@Receptor({"segue.perform_with_data", "seguePerformWithData"})})
public class MIADetailSegueComponent extends MIABaseComponent {

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        componentIsReady();
    }

    // Returns true once the start is requested and false when any step throws; a null argument is
    // treated as an empty object.
    private boolean dispatchDetailData(JSONObject detailsData) {
        try {
            if (detailsData == null)
                detailsData = new JSONObject();

            JSONObject loading = new JSONObject();
            loading.put("loading", "loading");
            // Missing args make this throw; the outer catch then leads to a false result.
            String controller_class = getComponent().optJSONObject("args").optString("controller_class");

            // The match is a case-insensitive substring test, so "LoyaltyCardController" or
            // "AwardList" both take the loyalty path.
            if (controller_class.toLowerCase().contains("loyalty") || controller_class.toLowerCase().contains("award")) {
                // will dispatch loyalty data as a Loyalty Module
                return dispatchLoyaltyData(detailsData);
            } else {

                Logger.onChannel(Channel.DEBUG, "# MIADetailSegue component will dispatch to : " + controller_class);

                Class<?> detailClazz = Factory.of(Controller.class).getControllerClass(controller_class);
                Intent intent = new Intent(getActivity(), detailClazz);
                String controller_args = "";
                // Values from the current intent are carried forward as strings before
                // detailsData is copied into the intent.
                copyParameter(detailsData, "legacy_args");
                copyParameter(detailsData, "lat");
                copyParameter(detailsData, "lng");
                copyParameter(detailsData, "context_args");
                // request_type is carried forward only on this path; performSegueToContainer and
                // getIntent copy just the other four.
                copyParameter(detailsData, "request_type");
                // copyParameter has already overwritten those keys in detailsData, so for them the
                // current intent's values win over the row data.
                Utils.copyBundleValues(JSONUtils.JSONObjectToHashMap(detailsData), intent);

                try {
                    // The value is read back from the new intent; if the read fails,
                    // controller_args stays "".
                    controller_args = Utils.getBundleValue(intent, "controller_args").toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }


                String currentSegueArgs = "";
                // If the current activity intent has no controller_args this throws; it is caught
                // and currentSegueArgs stays "".
                try {
                    currentSegueArgs = Utils.getBundleValue(getActivity().getIntent(), "controller_args").toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The match holds when the new screen would get the same controller_args as the
                // current one, including the case where both are "".
                if (controller_args.equalsIgnoreCase(currentSegueArgs)) {
                    CopyOnWriteArrayList<ConcurrentHashMap<String, String>> allControllers = SettingsManager.getInstance().getAllControllers();
                    for (ConcurrentHashMap<String, String> controllerSettings : allControllers) {
                        // A controller entry matches by its configured name or by the resolved
                        // class's simple name, case-insensitively; every matching active entry
                        // writes controller_args, so the last one wins.
                        boolean classMatches = (controllerSettings.get("android_controller").equalsIgnoreCase(controller_class)
                                || controllerSettings.get("android_controller").equalsIgnoreCase(detailClazz.getSimpleName()));

                        boolean isActive = controllerSettings.get("active").equalsIgnoreCase("YES");

                        if (classMatches && isActive) {
                            try {
                                // An entry whose controller_args do not parse as JSON is skipped,
                                // and the intent keeps its earlier value.
                                JSONObject settingsControllerArgs = new JSONObject(controllerSettings.get("controller_args"));
                                // uniqueid is dropped from the settings args before they are
                                // written to the intent.
                                settingsControllerArgs.remove("uniqueid");
                                Utils.copyBundleValue("controller_args", settingsControllerArgs.toString(), intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                try {
                    MessageModel discoverMessage = new MessageModel();
                    discoverMessage.setTrigger_event("getFilters");

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Set after the merge, so isChild is true even when the data carried another
                // value.
                Utils.copyBundleValue("isChild", true, intent);
                // The container context is saved before the new activity is requested.
                ContextManager.save(getMiaBaseComponentContainer());
                HashMapUtils.printObjectMap(Utils.getBundleValues(intent));
                NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), intent);
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONObject dismiss = new JSONObject();
        try {
            dismiss.put("dismiss", "dismiss");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when an exception was caught above.
        return false;
    }

    private boolean dispatchLoyaltyData(JSONObject object) {
        try {
            // The intent is looked up by controller_class name rather than built from a resolved
            // class.
            Intent intent = NavigationFactory.getInstance().getIntentByName(getActivity(), getComponent().optJSONObject("args").optString("controller_class"));
            try {
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = object.opt(key);
                    // Every key except controller_args is copied as an extra.
                    if (!key.equalsIgnoreCase("controller_args"))
                        Utils.copyBundleValue(key, value, intent);
                }

                Utils.copyBundleValue("isChild", true, intent);
                // Loyalty screens also receive user_loyalty_points read from IPConstants.
                Utils.copyBundleValue("user_loyalty_points", IPConstants.getKeySafely("user_loyalty_points"), intent);
            } catch (Exception e) {
                // A failure while copying is only logged; navigation still goes ahead with the
                // extras copied so far.
                e.printStackTrace();
            }
            ContextManager.save(getMiaBaseComponentContainer());
            HashMapUtils.printObjectMap(Utils.getBundleValues(intent));
            NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onComponentsReady() {
    }

    @Override
    public Object onMessageReceived(String from_component_id, String from_component_name, Object object) {
        if (object instanceof MessageModel) {
            MessageModel messageModel = (MessageModel) object;
            String trigger_event = messageModel.getTrigger_event();
            Object trigger_object = messageModel.getMessage();

            // Both trigger names lead to the same dispatch; a message that is not a JSONObject
            // ends in a null reply.
            if (trigger_event.equalsIgnoreCase("dispatch_segue") || trigger_event.equalsIgnoreCase("segue_perform_with_data")) {
                if (trigger_object != null && trigger_object instanceof JSONObject) {
                    JSONObject rowData = (JSONObject) trigger_object;
                    // The reply is the Boolean from dispatchDetailData.
                    return dispatchDetailData(rowData);
                }
            } else if (trigger_event.equalsIgnoreCase("performSegueToContainer")) {
                if (trigger_object instanceof JSONObject) {
                    JSONObject containerData = (JSONObject) trigger_object;
                    try {
                        // An empty object is replaced by another empty one; a missing
                        // "instance_id" falls back to controller_class.
                        if (containerData.length() == 0)
                            containerData = new JSONObject();

                        JSONObject loading = new JSONObject();
                        loading.put("loading", "loading");
                        // instance_id is tried first; a null lookup falls back to
                        // controller_class, and a missing controller_class throws into the catch
                        // below.
                        Intent goToContainerIntent = containerData.has("instance_id")
                                ? NavigationFactory.getInstance().getIntentByInstance(getContext(), containerData.get("instance_id").toString())
                                : null;
                        if (goToContainerIntent == null)
                            goToContainerIntent = NavigationFactory.getInstance().getIntentByName(getActivity(), containerData.get("controller_class").toString());

                        if (containerData.has("isChild")) containerData.remove("isChild");
                        // Whatever the data held, isChild ends up true.
                        containerData.put("isChild", true);
                        try {
                            MessageModel filtersRequest = new MessageModel();
                            filtersRequest.setTrigger_event("getFilters");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        copyParameter(containerData, "legacy_args");
                        copyParameter(containerData, "lat");
                        copyParameter(containerData, "lng");
                        copyParameter(containerData, "context_args");

                        // The merged data, including the carried-forward values, becomes the
                        // intent's extras.
                        Utils.copyBundleValues(JSONUtils.JSONObjectToHashMap(containerData), goToContainerIntent);
                        ContextManager.save(getMiaBaseComponentContainer());
                        HashMapUtils.printObjectMap(Utils.getBundleValues(goToContainerIntent));
                        NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), goToContainerIntent);
                    } catch (Exception e) {
                        // Any failure is only logged and the sender receives null.
                        e.printStackTrace();
                    }
                    JSONObject dismiss = new JSONObject();
                    try {
                        dismiss.put("dismiss", "dismiss");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (trigger_event.equalsIgnoreCase("getIntent")) {
                try {
                    JSONObject loading = new JSONObject();
                    loading.put("loading", "loading");
                    Class<?> detailClazz = Factory.of(Controller.class).getControllerClass(getComponent().optJSONObject("args").optString("controller_class"));
                    Intent intent = new Intent(getActivity(), detailClazz);
                    JSONObject detailsData = null;
                    // A non-empty JSONObject from extra_info is modified in place, so the caller's
                    // object gains isChild and the carried-forward values.
                    if (messageModel.getExtra_info() instanceof JSONObject) {
                        detailsData = (JSONObject) messageModel.getExtra_info();
                    }
                    if (detailsData == null || detailsData.length() == 0) {
                        detailsData = new JSONObject();
                    }
                    detailsData.put("isChild", true);
                    copyParameter(detailsData, "legacy_args");
                    copyParameter(detailsData, "lat");
                    copyParameter(detailsData, "lng");
                    copyParameter(detailsData, "context_args");

                    Utils.copyBundleValues(JSONUtils.JSONObjectToHashMap(detailsData), intent);
                    // The Intent is returned unstarted; starting it is left to the receiver of the
                    // reply.
                    return intent;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    // Reads one extra from the current activity's intent and stores its string form, e.g. Double
    // 45.5 becomes "45.5"; absent values are skipped and errors are only logged.
    private void copyParameter(JSONObject destination, String parameter) {
        try {
            Object obj = Utils.getBundleValue(getActivity().getIntent(), parameter);
            if (obj != null) {
                destination.put(parameter, obj.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void seguePerformWithData(Object object) {
        if (object != null && object instanceof JSONObject) {
            JSONObject rowData = (JSONObject) object;
            // The Boolean result is discarded on the receptor path.
            dispatchDetailData(rowData);
        }
    }
}
