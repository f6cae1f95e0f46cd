/*
 * Builds launch Intents for the app's screens from controller records (string maps read through
 * SettingsManager), derives the runtime permissions a screen needs from its controller JSON, and
 * opens a screen or swaps a fragment only once a permission request has been answered. makeIntents
 * reads every controller, turns each into an Intent with createIntent and keeps the two static
 * lists index-aligned, so position i in app_intents belongs to controllers entry i. Both lists are
 * static and shared by every instance. Each navigation method stores its arguments in instance
 * fields that its asynchronous callback reads later, so a second call before the first callback
 * runs replaces the first call's target.
 */
package com.zentetix.miacore.core;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zentetix.miacore.components.base.MIABaseComponentContainer;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class NavigationFactory {

    private Context context;
    public static String NAVIGATION_TYPE = "navigation_t";
    public static String NAVIGATION_TYPE_CONTROLLER = "navigation_t_ctr";
    /**
     * Extra key under which createIntent stores the whole controller map as an encoded string;
     * getPermissionsFromObject reads it back from an Intent.
     */
    public static String CONTROLLER_FOR_PERMISSIONS = "controller_for_permissions";


    /**
     * Built lazily by makeIntents; after a rebuild it holds one Intent per controller that could
     * be resolved, in the same order as controllers.
     */
    private static ArrayList<Intent> app_intents = new ArrayList<>();
    @SuppressWarnings("unchecked")
	private static CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers = new CopyOnWriteArrayList<>();

    /**
     * These fields carry the latest navigation call's arguments into its permission callback.
     */
    private Activity activity;
    private FragmentActivity fragmentActivity;
    private Fragment fragment;
    private Intent intent;
    private int requestCode;
    private Service service;
    private int containerId;

    private static  NavigationFactory instance;

    /**
     * Each new object becomes the shared instance, so getInstance returns the most recently
     * constructed one.
     */
    public NavigationFactory() {
        instance = this;
    }

    public static void setInstance(NavigationFactory instance) {
        NavigationFactory.instance = instance;
    }

    public static NavigationFactory getInstance() {
        if (instance == null) {
            instance = new NavigationFactory();
        }
        return instance;
    }

    /**
     * An empty list counts as not built, so if no controller yields an Intent, every call reads
     * the database again.
     */
    public ArrayList<Intent> getAppIntents(Context context) {
        if (app_intents != null && app_intents.size() > 0) {
            return app_intents;
        } else {
            return makeIntents(context);
        }
    }
    
    public void prepare(Context context){
    	makeIntents(context);
    }

    /**
     * Positions are those of the filtered list; a position at or beyond its size makes
     * ArrayList.get throw IndexOutOfBoundsException.
     */
    public Intent getIntent(Context context, int position) {
        if (app_intents == null || app_intents.size() == 0) {
            makeIntents(context);
        }
        return app_intents.get(position);
    }

    @SuppressWarnings("unchecked")
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> getControllers(Context context) {
        // prepare rebuilds both app_intents and controllers, not only the controllers returned
        // here.
        if (controllers == null || controllers.size() == 0) {
            prepare(context);
        }
        return controllers;
    }

    private ArrayList<Intent> makeIntents(Context context) {
        app_intents = new ArrayList<>();
        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> activeControllers = new CopyOnWriteArrayList<>();
        // SettingsManager is created before its getInstance is used on the next line.
        SettingsManager.createInstance(context);
        controllers = SettingsManager.getInstance().getAllControllersFromDB();
        if (controllers != null && controllers.size() > 0) {
            for (ConcurrentHashMap<String, String> concurrentHashMap : controllers) {
                Intent intent = createIntent(context, concurrentHashMap);
                    // A record whose class cannot be resolved gives a null Intent and is dropped
                    // from both lists; with three records where the second names an unknown class,
                    // app_intents gets two Intents and controllers keeps records one and three.
                    if(intent!=null) {
                        app_intents.add(intent);
                        activeControllers.add(concurrentHashMap);
                    }

            }
            // Only reached when the database returned records; otherwise controllers stays
            // whatever the database returned and app_intents stays empty.
            controllers = activeControllers;
        }

        return app_intents;
    }
    
    /**
     * Reads the database again without filtering, so index counts every record, including those
     * makeIntents dropped, and the filtered controllers list is replaced by this unfiltered one.
     * It relies on a SettingsManager created earlier, for example by makeIntents.
     */
    public ConcurrentHashMap<String, String> getTabBarControllerByIndex(int index){
    	ConcurrentHashMap<String, String> ret = null;
    	controllers = SettingsManager.getInstance().getAllControllersFromDB();
    	if(controllers != null && controllers.size() > index){
    		ret = controllers.get(index);
    	}
    	return ret;
    }


    /**
     * When no record matches, createIntent receives null and this returns null.
     */
    public Intent getIntentByName(Context context,String activityName){
    	if(SettingsManager.getInstance() == null){
            SettingsManager.createInstance(context);
    	}
        ConcurrentHashMap<String, String> controller = SettingsManager.getInstance().getControllerByName(activityName);
        return createIntent(context, controller);
    }
    public Intent getIntentByInstance(Context context,String instance){
        if(SettingsManager.getInstance() == null){
            SettingsManager.createInstance(context);
        }
        ConcurrentHashMap<String, String> controller = SettingsManager.getInstance().getControllerByInstance(instance);
        return createIntent(context, controller);
    }
    /**
     * Resolves the target class from the "android_controller" value through the Controller
     * factory, then copies every map entry as an extra. Returns null when context or controller is
     * null or when building the Intent throws; if an exception happens after the Intent exists,
     * the Intent is returned with only the extras copied so far.
     */
    public Intent createIntent(Context context, ConcurrentHashMap<String, String> controller){
        Intent intent = null;
        String activityName = null;
        if (context == null || controller == null) {
        	intent = null;
        } else {
            try {
                activityName = controller.get("android_controller");
            	Logger.onChannel(Channel.DEBUG, "# starting class name: " + activityName);
                intent = new Intent(context, Factory.of(Controller.class).getControllerClass(activityName));
                for (Map.Entry<String, String> entry : controller.entrySet()) {
                	Utils.copyBundleValue(entry.getKey(), entry.getValue(), intent);
                }

                /*
                * Setting controllers map as an encoded string to permission checks
                * */
                Utils.copyBundleValue(CONTROLLER_FOR_PERMISSIONS,JSONParser.getInstance().encode(controller), intent);
            } catch (Exception e) {
            	Logger.onChannel(Channel.DEBUG, "# No Class For Name : " + activityName);
                e.printStackTrace();
            }
        }
        return intent;
    }

    /**
     * Only component containers and Intents are inspected; any other object, including null, needs
     * no permissions.
     */
    public String[] getPermissionsFromObject(Object object){
        String[] ret = new String[0];
        if(object instanceof MIABaseComponentContainer){
            MIABaseComponentContainer miaBaseComponentContainer = (MIABaseComponentContainer)object;
            String controllerJSON = JSONParser.getInstance().encode(miaBaseComponentContainer.getConfiguration());
            ret = getPermissionsFromString(controllerJSON);
        }else if(object instanceof Intent){
            Intent in = (Intent) object;
            Object controller_for_permissions = Utils.getBundleValue(in,CONTROLLER_FOR_PERMISSIONS);
            // A missing extra becomes an empty string, which yields an empty array.
            ret = getPermissionsFromString(controller_for_permissions != null ? controller_for_permissions.toString() : "");
        }
        return ret;
    }
    
    /**
     * The only permission this method can ever return is the location group, so the result has
     * zero or one element.
     */
    public String[] getPermissionsFromString(String controllerJSON){
        ArrayList<String> permissionsNeeded = new ArrayList<String>();
        boolean needsLocationPermissions = false;
        try {
            if (controllerJSON == null) {
                return new String[0];
            } else {
                if (controllerJSON.equalsIgnoreCase("")) {
                    return new String[0];
                }

                // These substring checks run before parsing and match anywhere in the text, values
                // included, so even JSON that later fails to parse can already require location.
                if (controllerJSON.contains("mia.location.lat")) {
                    needsLocationPermissions = true;
                }
                if (controllerJSON.contains("mia.location.lng")) {
                    needsLocationPermissions = true;
                }
                if (controllerJSON.contains("geo_location")) {
                    needsLocationPermissions = true;
                }

                JSONObject jsonObject = new JSONObject(controllerJSON);
                Iterator keys = jsonObject.keys();

                //Get Needed Permissions
                while (keys.hasNext()) {
                    String keyValue = (String) keys.next();
                    // has_distance counts when its value is YES or 1, ignoring case.
                    if (keyValue.equalsIgnoreCase("has_distance") && jsonObject.optString(keyValue).equalsIgnoreCase("YES")) {
                        needsLocationPermissions = true;
                    } else if (keyValue.equalsIgnoreCase("has_distance") && jsonObject.optString(keyValue).equalsIgnoreCase("1")) {
                        needsLocationPermissions = true;
                    } else if (keyValue.equalsIgnoreCase("android_controller") &&
                            (jsonObject.optString("android_controller").equalsIgnoreCase(LocationsListActivity.class.getSimpleName())
                            || jsonObject.optString("android_controller").equalsIgnoreCase(LocationsOnMapActivity.class.getSimpleName())
                            || jsonObject.optString("android_controller").equalsIgnoreCase(LocationsHomeActivity.class.getSimpleName()))) {
                        needsLocationPermissions = true;
                    }
                }
            }
        } catch (Exception e) {
            // A parsing failure keeps what was detected before it
            e.printStackTrace();
        }

        String[] ret;
        try {
            // The contains check keeps the group from being added twice.
            if (needsLocationPermissions && !permissionsNeeded.contains(Manifest.permission_group.LOCATION)) {
                permissionsNeeded.add(Manifest.permission_group.LOCATION);
            }

            ret = new String[permissionsNeeded.size()];
            for (int i = 0; i < ret.length; i++) {
                ret[i] = permissionsNeeded.get(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = new String[0];
        }
        return ret;
    }

    /**
     * Starts the Intent from the fragment once the permission answer arrives, then finishes the
     * host activity unless the host or the target is a child container.
     */
    public void startActivityAfterPermissionRequests(final Fragment fragment, final Intent intent){
        if(fragment!=null && intent !=null) {
            this.fragment = fragment;
            this.intent = intent;
            PermissionManager.getInstance().buildRequest(this.fragment.getActivity(), getPermissionsFromObject(this.intent), new ResponseCallback() {
                @Override
                public void onResponseReady(ArrayList<String> groupsRequested, ArrayList<Permission> permissionsGranted, ArrayList<Permission> permissionsDenied) {
                    // Proceeds when anything was granted, when granted and denied counts are equal
                    // (zero and zero when nothing was needed), or when the location group was
                    // requested; so with location requested, zero granted and one denied still
                    // starts the screen.
                    if(permissionsGranted.size() > 0 || permissionsGranted.size() == permissionsDenied.size() || groupsRequested.contains(Manifest.permission_group.LOCATION)) {
                        try {
                            NavigationFactory.this.fragment.startActivity(NavigationFactory.this.intent);
                        }catch (Exception e){
                            // If the fragment cannot start it, the UI service launches it, and as
                            // a last resort the host activity starts it in a new task.
                            try{
                                UIServiceBaseActivity.getUiservice().launchActivity(NavigationFactory.this.intent);
                            }catch (Exception e1){
                                NavigationFactory.this.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                NavigationFactory.this.fragment.getActivity().startActivity(NavigationFactory.this.intent);
                            }
                        }
                        if (!NavigationHelper.isChildContainer(NavigationFactory.this.fragment.getActivity()) && !NavigationHelper.isChildContainer(NavigationFactory.this.intent)) {
                            NavigationFactory.this.fragment.getActivity().finish();
                        }
                    }
                }
            });
        }
    }

    /**
     * Same flow as the fragment variant, but tries the tab bar's UI service first, then the base
     * UI service, then the activity directly with FLAG_ACTIVITY_NEW_TASK.
     */
    public void startActivityAfterPermissionRequests(final Activity activity, final Intent intent){
        if (activity != null && intent != null){
            this.activity = activity;
            this.intent = intent;
            PermissionManager.getInstance().buildRequest(this.activity, getPermissionsFromObject(this.intent), new ResponseCallback() {
                @Override
                public void onResponseReady(ArrayList<String> groupsRequested, ArrayList<Permission> permissionsGranted, ArrayList<Permission> permissionsDenied) {
                    if(permissionsGranted.size() > 0 || permissionsGranted.size() == permissionsDenied.size() || groupsRequested.contains(Manifest.permission_group.LOCATION)) {
                        try{
                            AppTabBarActivity.uiservice.launchActivity(NavigationFactory.this.intent);
                        }catch (Exception e){
                            try{
                                UIServiceBaseActivity.getUiservice().launchActivity(NavigationFactory.this.intent);
                            }catch (Exception e1){
                                NavigationFactory.this.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                NavigationFactory.this.activity.startActivity(NavigationFactory.this.intent);
                            }
                        }
                        if (!NavigationHelper.isChildContainer(NavigationFactory.this.activity) && !NavigationHelper.isChildContainer(NavigationFactory.this.intent)) {
                            NavigationFactory.this.activity.finish();
                        }
                    }
                }
            });
        }

    }

    /**
     * Starts the Intent for a result once permissions are answered; the request code is kept in a
     * field for the callback.
     */
    public void startActivityForResultAfterPermissionRequests(final Activity activity, final Intent intent, final int requestCode){
        if (activity != null && intent != null){
            this.activity = activity;
            this.intent = intent;
            this.requestCode = requestCode;
            PermissionManager.getInstance().buildRequest(this.activity, getPermissionsFromObject(this.intent), new ResponseCallback() {
                @Override
                public void onResponseReady(ArrayList<String> groupsRequested, ArrayList<Permission> permissionsGranted, ArrayList<Permission> permissionsDenied) {
                    if(permissionsGranted.size() > 0 || permissionsGranted.size() == permissionsDenied.size() || groupsRequested.contains(Manifest.permission_group.LOCATION)) {
                        try{
                            // The fallback clears FLAG_ACTIVITY_NEW_TASK so that Android can
                            // deliver the result to the caller.
                            UIServiceBaseActivity.getUiservice().launchActivityForResult(NavigationFactory.this.intent, NavigationFactory.this.requestCode);
                        }catch (Exception e){
                            // Only the NEW_TASK bit is cleared; every other flag already on the
                            // Intent is kept.
                            NavigationFactory.this.intent.setFlags(NavigationFactory.this.intent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
                            NavigationFactory.this.activity.startActivityForResult(NavigationFactory.this.intent, NavigationFactory.this.requestCode);
                        }
                        // The caller is kept alive when a result is expected (non-negative request code).
                        if (NavigationFactory.this.requestCode < 0 && !NavigationHelper.isChildContainer(NavigationFactory.this.activity) && !NavigationHelper.isChildContainer(NavigationFactory.this.intent)) {
                            NavigationFactory.this.activity.finish();
                        }
                    }
                }
            });
        }
    }

    /**
     * Permissions come from the fragment only when it is a MIABaseComponentContainer; any other
     * fragment requests none.
     */
    public void replaceFragmentAfterPermissionRequests(FragmentActivity activity,final int containerId, final Fragment fragment){
        if (activity != null && fragment != null) {
            this.fragmentActivity = activity;
            this.containerId = containerId;
            this.fragment = fragment;
            PermissionManager.getInstance().buildRequest(this.fragmentActivity, getPermissionsFromObject(this.fragment), new ResponseCallback() {
                @Override
                public void onResponseReady(ArrayList<String> groupsRequested, ArrayList<Permission> permissionsGranted, ArrayList<Permission> permissionsDenied) {
                    if(permissionsGranted.size() > 0 || permissionsGranted.size() == permissionsDenied.size() || groupsRequested.contains(Manifest.permission_group.LOCATION)) {
                        try {
                            // commit throws once the activity's state is saved; the fallback
                            // commits anyway, accepting that the change may be lost if the state
                            // is restored.
                            NavigationFactory.this.fragmentActivity.getSupportFragmentManager().beginTransaction().replace(NavigationFactory.this.containerId, NavigationFactory.this.fragment).commit();
                        }catch (Exception e){
                            e.printStackTrace();
                            NavigationFactory.this.fragmentActivity.getSupportFragmentManager().beginTransaction().replace(NavigationFactory.this.containerId, NavigationFactory.this.fragment).commitAllowingStateLoss();
                        }
                        try{
                            // The UI service decides about login first; the block below only runs
                            // when that call throws.
                            UIServiceBaseActivity.getUiservice().launchLoginIfNeeded(NavigationFactory.this.fragmentActivity.getIntent());
                        }catch (Exception launchLoginException){
                            {
                                if (NavigationFactory.this.fragmentActivity.getIntent() != null) {

                                    // Decide locally whether the login screen has to be shown
                                    Object has_login_object = Utils.getBundleValue(NavigationFactory.this.fragmentActivity.getIntent(), "has_login");
                                    Object has_internal_login_object = Utils.getBundleValue(NavigationFactory.this.fragmentActivity.getIntent(),"has_internal_login");
                                    // A missing value becomes an empty string, so it never equals
                                    // YES.
                                    String has_login = "" + (has_login_object != null ? has_login_object.toString() : "");
                                    String has_internal_login = "" + (has_internal_login_object != null ? has_internal_login_object.toString() : "");
                                    boolean needs_login = has_login.equalsIgnoreCase("YES") || has_internal_login.equalsIgnoreCase("YES") ;
                                    // A session token of zero or one character counts as no
                                    // session.
                                    boolean login_needed = SessionProvider.getSessionToken(NavigationFactory.this.fragmentActivity).length() <= 1;
                                    if (needs_login && login_needed) {
                                        Intent intent = new Intent(NavigationFactory.this.fragmentActivity,Factory.of(Controller.class).getControllerClass("LoginViewController"));
                                        // isNotChild is set only when the host is not a child
                                        // container and menu navigation is active.
                                        if (!NavigationHelper.isChildContainer(NavigationFactory.this.fragmentActivity) && NavigationHelper.isMenuNavigation()) {
                                            Utils.copyBundleValue("isNotChild",true ,intent);
                                        }
                                        // The login screen is started in a new task, and
                                        // closePreviousActivityOnBackPressed is passed as the
                                        // string "true", not a boolean.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        Utils.copyBundleValue("closePreviousActivityOnBackPressed", "true", intent);
                                        NavigationFactory.this.fragmentActivity.startActivity(intent);
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }

}
