/*
 * Receives events and, after each one's delay, runs those whose policies allow it on the Handler's
 * thread, logging each step on the beacon channel. One ObjectStore is created here and shared by
 * every Executor it builds.
 */
package com.zentetix.miacore.beacons;

import android.content.Context;
import android.os.Handler;

import com.google.gson.Gson;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;

public class Scheduler extends Handler {
    private Context context;
    private ObjectStore objectStore;
    private Gson gson;

    public Scheduler(Context context){
        this.context = context;
        this.objectStore = new ObjectStore(context);
        // Sets the <no_action_id> entry to 0 each time a scheduler is built.
        this.objectStore.store("<no_action_id>", 0L);
        this.gson = new Gson();
    }

    /**
     * Events lacking an action or a region are ignored. The sighting is logged before the runnable
     * check, so it is recorded even when no action follows; the action log is written when the
     * task is posted, not when it runs.
     */
    public synchronized void schedule(Event event){
        if(event != null && event.getAction() != null && event.getRegion() != null) {
            Executor executor = new Executor(this.context, this.objectStore, event);
            executor.initialize();

            if(event.getBeacon() == null){
                Logger.onChannel(Channel.BEACON, Encoder.encodeRegionEvent(executor));
            }else{
                Logger.onChannel(Channel.BEACON, Encoder.encodeProximityEvent(executor));
            }

            if(executor.isRunnable()){
                this.postDelayed(executor, executor.getRunnableDelay());
                Logger.onChannel(Channel.BEACON, Encoder.encodeActionEvent(executor));
            }
        }
    }
}
