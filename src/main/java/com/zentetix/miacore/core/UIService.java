/*
 * Tracks the app's activities and routes activity launches so that login can be forced first. The
 * visible activity is a static pointer set from outside. Three static collections also persist: a
 * history stack, a queue of pending push intents and a map of "level" activities keyed by class
 * name. The collections are created in onBind and nulled in onUnbind, so the static helpers
 * quietly skip them while nothing is bound. The instance launch methods start the target and then
 * start the login controller on top when the intent's extras ask for login and no token is stored.
 * Push intents queued by addPushToStack wait until showPushFromStack launches them in order.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

public class UIService extends Service{

	/**
	 * Activities registered from base activities' onStart and removed in onStop; while this is
	 * null, registering is skipped.
	 */
	private static Stack<Activity> history;
        /**
         * Intents queued by addPushToStack, then launched and emptied by showPushFromStack.
         */
        private static Stack<Intent> push;
        /**
         * Activities keyed by simple class name, so a second instance of the same class replaces
         * the first entry; clearLevelStack finishes all that are held.
         */
        private static HashMap<String,Activity> levelStack;

        /**
         * Set to the visible activity just before each login launch, so other code can tell which
         * screen the login covers.
         */
        public static Activity activityUnderLogin = null;
	/**
	 * Changed only through setVisibleActivity; while it is null, the dialog and URL helpers do
	 * nothing and return false.
	 */
	private static Activity visibleActivity = null;

	/**
	 * Gives in-process clients a direct reference to this service instance through getService,
	 * with no IPC involved.
	 */
	public class LocalUIServiceBinder extends Binder{
		UIService getService(){  
			return UIService.this; 
		}
	}
	@Override
	public IBinder onBind(Intent intent) {

		// Each bind replaces all three collections with empty ones, so any entries held before are
		// dropped.
		history = new Stack<Activity>();   
                push    = new Stack<Intent>();
                levelStack  = new HashMap<String, Activity>();
		//Return binder on current service.
		return new LocalUIServiceBinder();
	}
	@Override
	public boolean onUnbind(Intent intent) {

		super.onUnbind(intent);
		history = null;//Clean up stack references
		push = null;//Clean up stack references
		levelStack = null;
		// Returning false means onRebind is not called, so a later bind goes through onBind again
		// and gets fresh collections.
		return false;
	}
        
   

     /**
      * Uses the "achievement_dialog_on" extra on the visible activity's intent as a guard, so only
      * one dialog shows at a time. Returns true as soon as the guard is set, whether or not the
      * dialog is then shown. Example: the first call returns true, a second call before dismissal
      * returns false, and a call after dismissal returns true again.
      */
     public static boolean showActionDialog(String title,String message,String value,String animation_tmpl,String ui_tmpl){
         
        boolean show = false;
        final Activity lastActivity = UIService.getVisibleActivity();
        if(lastActivity != null){
            if(!Utils.hasBundleValue(lastActivity.getIntent(), "achievement_dialog_on")){
                Utils.copyBundleValue("achievement_dialog_on", true, lastActivity.getIntent());

                show = true;
                try {
                    if (!lastActivity.isFinishing()) {
                        // The dialog must be built on the UI thread; this runs later, so
                        // isFinishing is checked again before show.
                        lastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Logger.onChannel(Channel.DEBUG, "@ GENERATING AN ACHIEVEMENT DIALOG.");
                                AchievementDialog achieve = new AchievementDialog(lastActivity, R.style.Theme_Dialog);
                                achieve.setAnimation_tmpl(animation_tmpl);
                                if (title != null && title.length() > 0) {
                                    achieve.setTitle(title);
                                }
                                if (message != null && message.length() > 0) {
                                    achieve.setMsg(message);
                                }
                                achieve.setUi_tmpl(ui_tmpl);
                                achieve.setVal(value);
                                // Removing the guard on dismiss lets the next call show a new
                                // dialog.
                                achieve.addNewDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        Utils.removeBundleValue(lastActivity.getIntent(), "achievement_dialog_on");
                                    }
                                });
                                if (!lastActivity.isFinishing()) {
                                    achieve.show();
                                }
                            }
                        });
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }

        }
        
        return show;
    }
   

    /**
     * Finishes every activity held in the level map and then empties it; does nothing while
     * unbound or empty.
     */
    public static void clearLevelStack(){
        if(levelStack != null){
            if(levelStack != null){
                if(levelStack.size() > 0){
                    Iterator it = levelStack.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String,Activity> pairs = (Map.Entry<String,Activity>) it.next();
                        Activity activity = pairs.getValue();
                        activity.finish();
                    }
                    levelStack.clear();    
                }
            }
        }
    }
     /**
      * Reads action.args.target_url, where args must be a Gson LinkedTreeMap. Missing or mistyped
      * args leave "" after the stack trace is printed, and a missing target_url gives null; both
      * return false. Returns true only when a non-empty URL is handed to ACTION_VIEW from the
      * visible activity.
      */
     public static boolean launchExternalUrlFromService(HashMap<String, Object> action){
        String externalUrl = "";
        boolean successful = false;
        try{
            externalUrl = (String) ((LinkedTreeMap)action.get("args")).get("target_url");
            
        }catch(Exception e){
            e.printStackTrace();
        }
        Logger.onChannel(Channel.DEBUG, "ExternalUrl : " + externalUrl);
        if (externalUrl != null) {
            if (externalUrl.length() != 0) {
                Activity activity = UIService.getVisibleActivity();
                
                if (activity != null) {
                    Intent inte = new Intent(Intent.ACTION_VIEW, Uri.parse(externalUrl));
                    // Opens the viewer in its own task rather than in the visible activity's task.
                    inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(inte);
                    successful = true;
                }
            }
        }
        
        return successful;
    }
        
    /**
     * Default path, using FLAG_ACTIVITY_NEW_TASK because the start comes from the service context.
     */
    public void launchActivity(Intent intent) {
        if(intent != null)
            launchActivity(intent, Intent.FLAG_ACTIVITY_NEW_TASK);
	}
        
      
	public void launchActivity(Intent intent, int FLAG){
		if(intent != null){
                    // setFlags replaces any flags the caller had set, so earlier addFlags calls
                    // are lost.
                    intent.setFlags(FLAG);
                    startActivity(intent);
                    
                    // Login is started after the target, so it appears above the target.
                    if (isLoginNeeded(intent))
                       launchLoginActivity(false);
                }
             
		
	}
        
        /**
         * Clears the new-task bit because startActivityForResult with FLAG_ACTIVITY_NEW_TASK
         * delivers a cancelled result at once; the visible activity starts the target so the
         * result returns to it.
         */
        public void launchActivityForResult(Intent intent, int requestCode){
            intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
            getVisibleActivity().startActivityForResult(intent, requestCode);
            if (isLoginNeeded(intent))
                launchLoginActivity(false);
        }
	public static void setVisibleActivity(Activity activity) {
		UIService.visibleActivity = activity;

	}
	public static Activity getVisibleActivity() {
		 return UIService.visibleActivity;
	}
        
      
	
         /**
          * Returns true only when the config key app_std_require_login_at_startup is "yes" in any
          * case and the session token is null or empty; the login is then launched with back
          * disabled and values passed through. Any other setting, or a present token, gives false.
          */
         public boolean checkStartLogin( Object... values) {

		boolean value = true;
		String show_login_before_app_main = IPConstants.getKeySafely("app_std_require_login_at_startup");
                
		if ((show_login_before_app_main != null)&& (show_login_before_app_main.compareToIgnoreCase("yes") == 0)) {
			String token = SessionProvider.sessionManager(this).get(UserData.KEY_TOKEN);
			if ((token == null) || (token.length() == 0)) {
                            launchLoginActivity(true, values);
			} else {
				value = false;
			}
		}else{
                    value = false;
                }

		return value;
	}
        
       
        /**
         * Resolves the controller class by name through the factory; a failed or null lookup
         * returns without queuing anything. Each map entry becomes an extra, and the intent is
         * queued only while the push stack exists.
         */
        public static void addPushToStack(Context c, String controllerName,HashMap<String,String> keyValueMap){

            Class controllerClass=null;
            Logger.onChannel(Channel.DEBUG, "# trying to find class for name : " + controllerName);
             try {
                 controllerClass = Factory.of(Controller.class).getControllerClass(controllerName);
                   
            }catch(Exception e){
                e.printStackTrace();
            }
            
            if (controllerClass == null) {
                return;
            }
            Intent detail = new Intent(c,controllerClass);

            if(keyValueMap != null){
                for (Map.Entry<String, String> entry : keyValueMap.entrySet())
                {
                    Utils.copyBundleValue(entry.getKey(), entry.getValue(), detail);

                }
            }
            
            UIService.addPushIntent(detail);

	 }
        
        /**
         * Launches queued intents from index 0 (oldest) to newest, then empties the queue; each
         * goes through launchActivity, which may also start login on top.
         */
        public void showPushFromStack(){
            
            if(push != null){
               for(int i = 0;i < push.size(); i++){
                  Intent itn  = push.get(i);
                  itn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  launchActivity(itn);
               }
               push.clear();
            }

        }
        
        public void launchLoginIfNeeded(Intent intent) {
            if (isLoginNeeded(intent))
                launchLoginActivity(false);
        }
    /**
     * Launches the login controller.
     * @param backDisabled 
     * @param values - extra params to be used by login
     */
	public void launchLoginActivity(boolean backDisabled, Object... values) {
             
            // Only the first value is checked, through its toString. "fromSplash" in any case
            // gives a bare login intent with no extras; any other value, or no value at all, takes
            // the full path with navigation extras.
            if(values != null && values.length > 0 && values[0] != null){
                Object value = values[0];
                
                    String string_value = value.toString();


                    if (string_value.equalsIgnoreCase("fromSplash")){

                        Intent login_act = new Intent(getApplicationContext(),
                        Factory.of(Controller.class).getControllerClass("LoginViewController"));
                        login_act.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // Recorded before the start, so it names the screen the login will cover.
                        activityUnderLogin = getVisibleActivity();
                        startActivity(login_act);

                    }else {

                        Intent login_act = new Intent(getApplicationContext(),
                        Factory.of(Controller.class).getControllerClass("LoginViewController"));
                        if (backDisabled) {
                             Utils.copyBundleValue("backDisabled", "YES", login_act);
                        }

                        // isNotChild is set only when the visible activity is not a child
                        // container and navigation is menu or dashboard style; isChild is set only
                        // when it is one, so at most one of the two is added.
                        if(!NavigationHelper.isChildContainer(UIService.getVisibleActivity()) &&
                            (NavigationHelper.isMenuNavigation() || NavigationHelper.isDashBoardNavigation())){
                            Utils.copyBundleValue("isNotChild", true, login_act);
                        }

                        login_act.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Utils.copyBundleValue("closePreviousActivityOnBackPressed", "true", login_act);

                        if(NavigationHelper.isChildContainer(UIService.getVisibleActivity()))
                             Utils.copyBundleValue("isChild", "true", login_act);

                        activityUnderLogin = getVisibleActivity();
                        startActivity(login_act);

                    }
            }else{

                Intent login_act = new Intent(getApplicationContext(),
                         Factory.of(Controller.class).getControllerClass("LoginViewController"));
                 if (backDisabled) {
                    Utils.copyBundleValue("backDisabled", "YES", login_act);
                 }

                 // Same rule as in the non-splash branch: isNotChild for a non-child screen under
                 // menu or dashboard navigation, isChild for a child container.
                 if(!NavigationHelper.isChildContainer(UIService.getVisibleActivity()) &&
                    (NavigationHelper.isMenuNavigation() || NavigationHelper.isDashBoardNavigation())){
                            Utils.copyBundleValue("isNotChild", true, login_act);
                 }


                 login_act.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                 Utils.copyBundleValue("closePreviousActivityOnBackPressed", "true", login_act);

                 if(NavigationHelper.isChildContainer(UIService.getVisibleActivity()))
                         Utils.copyBundleValue("isChild", "true", login_act);

                 activityUnderLogin = getVisibleActivity();
                 startActivity(login_act);
            }
		
	}

	/**
	 * Checks if an activity launch needs login
	 * 
	 * @param intent
	 *            intent of the activity under consideration
	 * @return
	 */
	public boolean isLoginNeeded(Intent intent) {

            boolean needLogin = false;

            if(intent != null){

                // An intent whose activity_name extra equals FacebookRegistrationActivity, in any
                // case, never needs login.
                if(!Utils.hasBundleValue(intent,"activity_name") ||
                   Utils.getBundleValue(intent, "activity_name") == null ||
                   !((Utils.getBundleValue(intent, "activity_name")).toString()).equalsIgnoreCase("FacebookRegistrationActivity")){

                // Missing extras become "" and never match. Example: has_login "YES" with no token
                // gives true; has_login "NO" with has_internal_login absent gives false whatever
                // the token.
                Object has_login          = Utils.getBundleValue(intent,"has_login");
                Object has_internal_login = Utils.getBundleValue(intent,"has_internal_login");

                String has_login_str ="";
                if(has_login != null){
                    has_login_str = has_login.toString();
                }

                String has_internal_login_str = "";
                if(has_internal_login != null){
                    has_internal_login_str = has_internal_login.toString();
                }

                // Check if the launching activity needs a login
                boolean needNow = (has_login_str.equalsIgnoreCase("YES")
                        || has_internal_login_str.equalsIgnoreCase("YES"));

                // Check if the user has no login token yet
                boolean notLoggedIn = !(SessionProvider.haveLoginToken(this));

                // Login is needed when required and the user is not logged in
                needLogin = (needNow && notLoggedIn);
                }
            }
             
            return needLogin;
	}

    /**
     * Splash and sliding-navigation activities, compared by simple class name ignoring case, never
     * enter the history.
     */
    public static void registerActivity(Activity activity) {
    	if(activity != null){
            //active activity
            if(!activity.getClass().getSimpleName().equalsIgnoreCase(AppSplashActivity.class.getSimpleName()) &&
                    !activity.getClass().getSimpleName().equalsIgnoreCase(SlidingNavigationActivity.class.getSimpleName())){   
                try {
                    if (UIService.history != null) {
                        UIService.history.push(activity);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
 	}
	}
        
        public static void addPushIntent(Intent intent){
            if(UIService.push != null){
                UIService.push.push(intent);
            }
        }

	/**
	 * removeElement drops the first matching entry and does nothing if the activity is absent or
	 * the service is unbound.
	 */
	public static void unregisterActivity(Activity activity) {
        if (UIService.history != null) {
            UIService.history.removeElement(activity);
        }
	}

        public static void addActivityToLevelStack(Activity activity){
            
                  
                  // Adding an activity to level stack
                  try {
                  if(levelStack != null){
                  // Keyed by simple class name, which is also the name removeActivityToLevelStack
                  // expects.
                  levelStack.put(activity.getClass().getSimpleName(), activity);
                  }
                  }catch (Exception e){
                      e.printStackTrace();
                  }
    
        }
        
        public static void removeActivityToLevelStack(String activityName){
            
                  // Removing an activity from level stack
            if(levelStack != null){
                  levelStack.remove(activityName);
            }


        }
        
        /**
         * Reports 0 while unbound rather than failing on the null queue.
         */
        public static int getPushSize(){
        	return (push != null) ? push.size() :0;
        }
    
}
