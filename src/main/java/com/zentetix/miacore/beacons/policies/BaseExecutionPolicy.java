/*
 * Default execution policy: it accepts every action, store and event by always answering true.
 */
package com.zentetix.miacore.beacons.policies;

import com.zentetix.miacore.beacons.Event;
import com.zentetix.miacore.objectstore.ObjectStore;

public class BaseExecutionPolicy {

    public boolean isRunnable(String action_id, ObjectStore objectStore, Event event) { return true; }

}
