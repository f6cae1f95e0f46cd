/*
 * Turns a scheduled Event into a runnable task. The constructor stores defaults, initialize copies
 * the action's arguments into fields and picks the execution policies, isRunnable asks every
 * policy whether the action may fire, and run records the firing time and starts the execution
 * matching the action class. The ObjectStore is shared with the Scheduler and holds a timestamp
 * per action id, which is passed to every policy and overwritten by run. initialize must run
 * before isRunnable or run, since both depend on the action id, timestamp and policies it sets.
 */
package com.zentetix.miacore.beacons;

import android.content.Context;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.beacons.executions.ExternalUrlExecution;
import com.zentetix.miacore.beacons.executions.LocalNotificationExecution;
import com.zentetix.miacore.beacons.executions.ShowControllerExecution;
import com.zentetix.miacore.beacons.policies.BaseExecutionPolicy;
import com.zentetix.miacore.beacons.policies.DateRangeExecutionPolicy;
import com.zentetix.miacore.beacons.policies.RepeatRuleExecutionPolicy;
import com.zentetix.miacore.beacons.policies.TimeRangeExecutionPolicy;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.utils.BeaconUtils;

import java.util.ArrayList;

public class Executor implements Runnable {

    private Context context;
    private ObjectStore objectStore;
    private Event event;
    private String controller_class;
    private String alert_title;
    private String alert_body;
    private String action_id;
    private String target_url;
    private long scheduling_delay;
    private long timestamp;
    private LinkedTreeMap<String, Object> controller_args;
    private LinkedTreeMap<String, Object> transition;
    private ArrayList<BaseExecutionPolicy> executionPolicies;

    public Executor(Context context, ObjectStore objectStore, Event event){
        this.context = context;
        this.objectStore = objectStore;
        this.event = event;
        this.controller_class = "";
        // The title falls back to the stored application name unless initialize finds an
        // alert_title argument.
        this.alert_title = objectStore.get("application_name", String.class);
        this.alert_body = "";
        this.action_id = "";
        this.target_url = "";
        this.scheduling_delay = 0;
        this.timestamp = 0;
        this.controller_args = new LinkedTreeMap<>();
        this.transition = new LinkedTreeMap<>();
        this.executionPolicies = new ArrayList<>();
    }

    public void initialize(){
        // Each argument is applied only when present and non-null, turned into text with toString;
        // otherwise the constructor's default stays.
        if(this.event.getAction().getActionArgs().containsKey("controller_class") && this.event.getAction().getActionArgs().get("controller_class") != null) {
            this.controller_class = this.event.getAction().getActionArgs().get("controller_class").toString();
        }
        if(this.event.getAction().getActionArgs().containsKey("alert_title") && this.event.getAction().getActionArgs().get("alert_title") != null) {
            this.alert_title = this.event.getAction().getActionArgs().get("alert_title").toString();
        }
        if(this.event.getAction().getActionArgs().containsKey("alert_body") && this.event.getAction().getActionArgs().get("alert_body") != null) {
            this.alert_body = this.event.getAction().getActionArgs().get("alert_body").toString();
        }
        if(this.event.getAction().getActionArgs().containsKey("action_id") && this.event.getAction().getActionArgs().get("action_id") != null) {
            this.action_id = this.event.getAction().getActionArgs().get("action_id").toString();
        }
        if(this.event.getAction().getActionArgs().containsKey("target_url") && this.event.getAction().getActionArgs().get("target_url") != null) {
            this.target_url = this.event.getAction().getActionArgs().get("target_url").toString();
        }
        if(this.event.getAction().getActionArgs().containsKey("scheduling_delay") && this.event.getAction().getActionArgs().get("scheduling_delay") != null) {
            // JSON numbers arrive as doubles, for example 5000.0 or 1.0E7, so the value is parsed
            // as a double and truncated to give 5000 or 10000000.
            this.scheduling_delay = Double.valueOf(this.event.getAction().getActionArgs().get("scheduling_delay").toString()).longValue();
        }
        if(this.event.getAction().getActionArgs().containsKey("timestamp") && this.event.getAction().getActionArgs().get("timestamp") != null){
            // Parsed the same way as scheduling_delay, so 1.7E12 becomes 1700000000000.
            this.timestamp = Double.valueOf(this.event.getAction().getActionArgs().get("timestamp").toString()).longValue();
        }
        // The schedule must be a map; each known key adds one policy, in date, time, repeat order,
        // and other keys add none.
        if(this.event.getAction().getActionArgs().containsKey("schedule") && this.event.getAction().getActionArgs().get("schedule") != null){
            if(((LinkedTreeMap<String,Object>)this.event.getAction().getActionArgs().get("schedule")).containsKey("date_range"))
                this.getExecutionPolicies().add(new DateRangeExecutionPolicy());
            if(((LinkedTreeMap<String,Object>)this.event.getAction().getActionArgs().get("schedule")).containsKey("time_range"))
                this.getExecutionPolicies().add(new TimeRangeExecutionPolicy());
            if(((LinkedTreeMap<String,Object>)this.event.getAction().getActionArgs().get("schedule")).containsKey("repeat_rule"))
                this.getExecutionPolicies().add(new RepeatRuleExecutionPolicy());
        }
        // Without any schedule policy the base policy alone is used, so isRunnable always has at
        // least one policy to ask.
        if(this.executionPolicies.size() == 0){ this.executionPolicies.add(new BaseExecutionPolicy()); }

        if(this.event.getAction().getActionArgs().containsKey("controller_args") && this.event.getAction().getActionArgs().get("controller_args") != null) {
            // The map from the action args is assigned by reference, so changes made through
            // getController_args also reach the event's args.
            this.controller_args = (LinkedTreeMap<String, Object>)this.event.getAction().getActionArgs().get("controller_args");
        }
        if(this.event.getAction().getActionArgs().containsKey("transition") && this.event.getAction().getActionArgs().get("transition") != null) {
            this.transition = (LinkedTreeMap<String, Object>)this.event.getAction().getActionArgs().get("transition");
        }
    }

    /**
     * Before asking the policies, raises the stored value for this action id to at least
     * timestamp: stored 100 with timestamp 200 becomes 200, stored 300 stays 300, and a missing id
     * is seeded with timestamp. Returns false at the first policy that refuses, so later policies
     * are not asked.
     */
    public boolean isRunnable(){
        if(!this.objectStore.contains(this.action_id))
            this.objectStore.store(this.action_id, this.timestamp);
        if(this.objectStore.get(this.action_id, Long.class) < this.timestamp)
            this.objectStore.store(this.action_id, this.timestamp);
        for(BaseExecutionPolicy policy : this.executionPolicies)
            if(!policy.isRunnable(this.action_id, this.objectStore, this.event))
                return false;
        return true;
    }

    /**
     * The delay in milliseconds that the Scheduler hands to Handler.postDelayed.
     */
    public long getRunnableDelay(){
        return this.scheduling_delay;
    }

    /**
     * Stores the current time under the action id before executing, so events scheduled later see
     * this firing in the store. Class matching ignores case; an unknown class runs nothing but
     * still has its time stored.
     */
    @Override
    public void run() {
        BeaconUtils.printActionExecution(this.event);
        this.objectStore.store(this.action_id, System.currentTimeMillis());
        if(this.event.getAction().getActionClass().equalsIgnoreCase("LocalNotification")){
            new LocalNotificationExecution(this).execute();
        }else if(this.event.getAction().getActionClass().equalsIgnoreCase("ShowController")){
            new ShowControllerExecution(this).execute();
        }else if(this.event.getAction().getActionClass().equalsIgnoreCase("ExternalURL")){
            new ExternalUrlExecution(this).execute();
        }
    }

    public Context getContext() {
        return context;
    }

    public ObjectStore getObjectStore() {
        return objectStore;
    }

    public Event getEvent() {
        return event;
    }

    public String getController_class() {
        return controller_class;
    }

    public String getAlert_title() {
        return alert_title;
    }

    public String getAlert_body() {
        return alert_body;
    }

    public String getAction_id() {
        return action_id;
    }

    public String getTarget_url() {
        return target_url;
    }

    public long getScheduling_delay() {
        return scheduling_delay;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public LinkedTreeMap<String, Object> getController_args() {
        return controller_args;
    }

    public LinkedTreeMap<String, Object> getTransition() {
        return transition;
    }

    public ArrayList<BaseExecutionPolicy> getExecutionPolicies() {
        return executionPolicies;
    }
}
