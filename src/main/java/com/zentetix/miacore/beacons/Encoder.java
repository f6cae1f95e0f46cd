/*
 * Builds the JSON log lines for beacon activity, with one builder each for region events,
 * proximity events and scheduled actions, all fed from an Executor's Event and context. Each
 * builder fills an object with event_type, a millisecond timestamp, an optional session token and
 * a summary. It then passes the object through addExtensionData, which appends device and app
 * fields, and through encode, which wraps the object's text as the single string inside a JSON
 * array. Device and app values are cached in static fields on first use and reused by later calls
 * in the process, while compass headings are read fresh each time.
 */
package com.zentetix.miacore.beacons;

import android.os.Build;
import android.provider.Settings;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.MIABundle;
import com.zentetix.miacore.R;
import com.zentetix.miacore.beacons.actions.Action;
import com.zentetix.miacore.core.SessionProvider;
import com.zentetix.miacore.core.UIService;
import com.zentetix.miacore.utils.InstallationUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Encoder {

    /**
     * Process-wide cache filled lazily by addExtensionData; the only assignments happen while a
     * field is null, so later calls reuse the first value fetched.
     */
    private static String device_id = null;
    private static String app_installation_id = null;
    private static String app_session_id = null;
    private static String device_model = null;
    private static String device_os_version = null;
    private static String app_version = null;
    private static String platform = null;

    /**
     * Summarises a region transition; the event must carry a Region and an Action, since both are
     * dereferenced without checks.
     */
    public static String encodeRegionEvent(Executor self){
        JSONObject drop = new JSONObject();
        try {
            drop.put("event_type", "region");
            drop.put("timestamp", System.currentTimeMillis());
            // The token is added only when it is longer than one character, so an empty or
            // one-character token leaves the key out.
            if (SessionProvider.getSessionToken(self.getContext()).length() > 1)
                drop.put("token", SessionProvider.getSessionToken(self.getContext()));

            JSONObject summary = new JSONObject();
            summary.put("major", self.getEvent().getRegion().getMajor());
            summary.put("proximityUUID", self.getEvent().getRegion().getProximityUUID().toUpperCase());
            // No visible activity is reported as background.
            summary.put("app_state", UIService.getVisibleActivity() == null ? "background" : "foreground");
            // Only REGION_ENTERING maps to regionEntering; any other action type is reported as
            // regionLeaving.
            summary.put("region_action", self.getEvent().getAction().getActionType() == Action.Type.REGION_ENTERING ? "regionEntering" : "regionLeaving");
            drop.put("summary", summary);
        }catch (JSONException je){
            je.printStackTrace();
        }
        return encode(addExtensionData(self, drop));
    }

    /**
     * Summarises a beacon sighting; the event must carry both a Beacon and ScanData, which are
     * dereferenced without checks.
     */
    public static String encodeProximityEvent(Executor self){
        JSONObject drop = new JSONObject();
        try {
            drop.put("event_type", "proximity");
            drop.put("timestamp", System.currentTimeMillis());
            if (SessionProvider.getSessionToken(self.getContext()).length() > 1)
                drop.put("token", SessionProvider.getSessionToken(self.getContext()));

            JSONObject summary = new JSONObject();
            summary.put("uuid", self.getEvent().getBeacon().getProximityUUID().toUpperCase());
            summary.put("major", self.getEvent().getBeacon().getMajor());
            summary.put("minor", self.getEvent().getBeacon().getMinor());
            // The scan data's action type name is lowercased before it is stored.
            summary.put("proximity", self.getEvent().getScanData().getActionType().toString().toLowerCase());
            summary.put("accuracy", self.getEvent().getScanData().getAccuracy());
            summary.put("rssi", self.getEvent().getScanData().getRssi());
            drop.put("summary", summary);
        }catch (JSONException je){
            je.printStackTrace();
        }
        return encode(addExtensionData(self, drop));
    }

    /**
     * Summarises an action being scheduled: plain action args are copied flat into the summary,
     * while the three nested maps are converted recursively into JSON objects.
     */
    public static String encodeActionEvent(Executor self){
        JSONObject drop = new JSONObject();
        try {
            drop.put("event_type", "action");
            drop.put("timestamp", System.currentTimeMillis());
            if (SessionProvider.getSessionToken(self.getContext()).length() > 1)
                drop.put("token", SessionProvider.getSessionToken(self.getContext()));

            JSONObject summary = new JSONObject();
            summary.put("class", self.getEvent().getAction().getActionClass());

            for(Map.Entry<String,Object> entry : self.getEvent().getAction().getActionArgs().entrySet()){
                // Nested keys are skipped here case-insensitively, but the lookups below match
                // them exactly, so a key spelled Schedule is dropped here and not re-added.
                if(!entry.getKey().equalsIgnoreCase("controller_args") &&
                        !entry.getKey().equalsIgnoreCase("schedule") &&
                        !entry.getKey().equalsIgnoreCase("transition")){
                    summary.put(entry.getKey(), entry.getValue());
                }
            }
            if(self.getEvent().getAction().getActionArgs().containsKey("controller_args") &&
                    self.getEvent().getAction().getActionArgs().get("controller_args") != null){
                // The value must be a LinkedTreeMap, as Gson produces for a nested object; any
                // other type makes this cast throw ClassCastException, which the JSONException
                // handler does not catch.
                LinkedTreeMap<String, Object> controller_args = (LinkedTreeMap<String, Object>)self.getEvent().getAction().getActionArgs().get("controller_args");
                JSONObject controller_args_obj = convertKeyValueToJSON(controller_args);
                summary.put("controller_args", controller_args_obj);
            }
            if(self.getEvent().getAction().getActionArgs().containsKey("schedule") &&
                    self.getEvent().getAction().getActionArgs().get("schedule") != null){
                LinkedTreeMap<String, Object> schedule = (LinkedTreeMap<String, Object>)self.getEvent().getAction().getActionArgs().get("schedule");
                JSONObject schedule_obj = convertKeyValueToJSON(schedule);
                summary.put("schedule", schedule_obj);
            }
            if(self.getEvent().getAction().getActionArgs().containsKey("transition") &&
                    self.getEvent().getAction().getActionArgs().get("transition") != null){
                LinkedTreeMap<String, Object> transition = (LinkedTreeMap<String, Object>)self.getEvent().getAction().getActionArgs().get("transition");
                JSONObject transition_obj = convertKeyValueToJSON(transition);
                summary.put("transition", transition_obj);
            }
            drop.put("summary", summary);
        }catch (JSONException je){
            je.printStackTrace();
        }
        return encode(addExtensionData(self, drop));
    }

    /**
     * Appends install, session, heading, device and version fields to drop and returns the same
     * object; a null drop is returned as null.
     */
    private static JSONObject addExtensionData(Executor self, JSONObject drop){
        if(drop == null){ return null; }
        try {
            // Each value is looked up only while its cache field is still null, so only the first
            // call pays for the lookups.
            if(device_id == null)
                device_id = Settings.Secure.getString(self.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            if(app_installation_id == null)
                app_installation_id = InstallationUtils.getInstallationId(self.getContext());
            if(app_session_id == null)
                app_session_id = InstallationUtils.getSessionId();
            if(device_model == null)
                device_model = Build.MANUFACTURER + "-" + Build.MODEL;
            if(device_os_version == null)
                device_os_version = Build.VERSION.SDK_INT + "";
            if(app_version == null)
                app_version = self.getContext().getString(R.string.version_name);
            if(platform == null)
                platform = "android";

            drop.put("device_id", device_id);
            drop.put("app_installation_id", app_installation_id);
            drop.put("app_session_id", app_session_id);
            // Headings are not cached, so each event carries the current compass reading.
            drop.put("user_heading_magnetic", MIABundle.getSpace().getCompass().getUserHeadingMagnetic());
            drop.put("user_heading_true", MIABundle.getSpace().getCompass().getUserHeadingTrue());
            drop.put("device_model", device_model);
            drop.put("device_os_version", device_os_version);
            drop.put("app_version", app_version);
            drop.put("platform", platform);
        }catch (JSONException je){
            je.printStackTrace();
        }
        return drop;
    }

    /**
     * Wraps the object's JSON text as the only element of a JSON array of strings;
     * JSONArray.toString escapes the inner quotes, so {"a":1} comes out as ["{\"a\":1}"].
     */
    private static String encode(JSONObject jsonObject){
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(jsonObject.toString().replaceAll("\"", "\\\""));
        return jsonArray.toString();
    }

    /**
     * Recursively turns a Gson map into a JSONObject: nested LinkedTreeMap values become nested
     * objects, and anything else, lists included, is put as it is. Entries are added in the map's
     * iteration order, and an entry whose put fails is logged and skipped without stopping the
     * rest. For {"a":{"b":1.0},"c":"x"}, the result's a holds {"b":1.0} and its c is "x".
     */
    static public JSONObject convertKeyValueToJSON(LinkedTreeMap<String, Object> ltm) {
        JSONObject jsonObject = new JSONObject();
        Object[] objects = ltm.entrySet().toArray();
        Map.Entry object;
        for (int i = 0; i < objects.length; i++) {
            object = ((Map.Entry)objects[i]);
            try {
                if(object.getValue() instanceof LinkedTreeMap) {
                    jsonObject.put(object.getKey().toString(), convertKeyValueToJSON((LinkedTreeMap<String, Object>) object.getValue()));
                }else{
                    jsonObject.put(object.getKey().toString(), object.getValue());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonObject;
    }
}
