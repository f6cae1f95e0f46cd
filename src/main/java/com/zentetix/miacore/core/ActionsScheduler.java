/*
 * Runs actions that their policies allow, with each action held as a key/value map. Each path asks
 * one or more ActionExecutionPolicy objects whether to run, then has a UIDataManager built on the
 * given Activity dispatch the action. Only when dispatch reports success does it store the current
 * epoch-millisecond time under the action's "action_id" in SettingsManager. A refused or
 * undispatched action therefore keeps its previous timestamp. The public methods route a single
 * action, parallel lists, or several policies for one action to the two private execute overloads.
 */
package com.zentetix.miacore.core;

import android.app.Activity;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ActionsScheduler {

    public static void scheduleAction(Activity activity, ActionExecutionPolicy policy, HashMap<String, Object> action){
        execute(activity, policy, action);
    }

    /**
     * Policies are paired with actions by index, so policies must have at least as many entries as
     * actions. A shorter list throws IndexOutOfBoundsException after the earlier actions have
     * already run.
     */
    public static void scheduleActions(Activity activity, ArrayList<ActionExecutionPolicy> policies, ArrayList<HashMap<String, Object>> actions){
        for(int i = 0; i < actions.size(); i ++){
            HashMap<String, Object> action = actions.get(i);
            ActionExecutionPolicy policy = policies.get(i);
            execute(activity, policy, action);
        }
    }

    /**
     * Every policy in the list is applied to the one action.
     */
    public static void scheduleActions(Activity activity, ArrayList<ActionExecutionPolicy> policies, HashMap<String, Object> action){
        execute(activity, policies, action);
    }

    private static void execute(Activity activity, ActionExecutionPolicy policy, HashMap<String, Object> action){
        boolean canExecute = policy.canExecute();
        Logger.onChannel(Channel.DEBUG, "actiondispatch : "+action);
        if(canExecute){
            UIDataManager data = new UIDataManager(activity);
            boolean shown = data.dispatchAction(action);
            if(shown){
                Date now = new Date();
                SettingsManager.getInstance().setActionLastExecute((String) action.get("action_id"), now.getTime());

                // For a non-empty "type", the beacon fields are read from the map.
                String action_type_s = (String) (action.get("type"));
                if(action_type_s != null && action_type_s.length() > 0){
                    // The "observable" comparison ignores case; that branch also reads
                    // controller_args as a Gson LinkedTreeMap.
                    if (action_type_s.compareToIgnoreCase("observable") == 0){
                        LinkedTreeMap args = (LinkedTreeMap) action.get("controller_args");
                        String proximityUUID_s = (String) action.get("proximityUUID");
                        String proximity_s = (String) action.get("proximity");

                        String major_s;
                        if(action.get("major") instanceof Double){
                            // Numbers from Gson-built maps arrive as Double, and String.valueOf
                            // keeps the decimal form, so 5 becomes "5.0".
                            major_s = String.valueOf((Double)action.get("major"));
                        } else {
                            major_s = (String) action.get("major");
                        }
                        String minor_s;
                        if(action.get("minor") instanceof Double){
                            minor_s = String.valueOf((Double)action.get("minor"));
                        } else {
                            minor_s = (String) action.get("minor");
                        }
                    }
                    else{
                        String major_s;
                        if(action.get("major") instanceof Double){
                            major_s = String.valueOf((Double)action.get("major"));
                        } else {
                            major_s = (String) action.get("major");
                        }
                        String minor_s;
                        if(action.get("minor") instanceof Double){
                            minor_s = String.valueOf((Double)action.get("minor"));
                        } else {
                            minor_s = (String) action.get("minor");
                        }
                        String proximityUUID_s = (String) action.get("proximityUUID");
                        String regionIdentifier_s = (String) action.get("regionIdentifier");
                    }
                }
            }
        }
    }

    private static void execute(Activity activity, ArrayList<ActionExecutionPolicy> policies, HashMap<String, Object> action){
        boolean canExecute = true;
        for(ActionExecutionPolicy actionExecutionPolicy : policies){
            // Each policy's canExecute runs even after one refuses, because the call sits before
            // the &&. The action runs only if all policies agree; an empty list allows it.
            canExecute = actionExecutionPolicy.canExecute() && canExecute;
        }

        if(canExecute){
            UIDataManager data = new UIDataManager(activity);
            boolean actionDispatched = data.dispatchAction(action);
            if(actionDispatched){
                // Stored in epoch milliseconds, the unit that ActionsDateUtils reads back.
                SettingsManager.getInstance().setActionLastExecute((String) action.get("action_id"), System.currentTimeMillis());
            }
        }
    }
}
