/*
 * Runs the model's port actions one at a time over one JSON object: resolveQueue starts the first
 * pending action, each finished action starts the next, and when none are left the listener
 * receives the resolved ports. MIAModel calls resetQueue, then enqueue for every port, then
 * resolveQueue.
 */
package com.zentetix.miacore.components.model;

import java.util.ArrayList;

import org.json.JSONObject;

public class MIAModelQueue {

    private ArrayList<MIAModelPort> resolved;
    private ArrayList<MIAModelAction> unresolved;
    private MIAQueueListener listener;
    private JSONObject data;
    private MIAModelAction running;

    public MIAModelQueue(MIAQueueListener listener) {
        this.listener = listener;
        unresolved = new ArrayList<>();
        resolved = new ArrayList<>();
    }

    public void enqueue(MIAModelPort port) {
        // The one-element array lets the callback compare its own action with running, so a result
        // from an action that was reset or replaced is ignored.
        final MIAModelAction[] holder = new MIAModelAction[1];
        MIAModelAction action = new MIAModelAction(port, new MIAActionListener() {
            @Override
            public void onActionResolved(MIAModelPort port) {
                if (holder[0] != running) {
                    return;
                }
                running = null;
                resolved.add(port);
                resolveQueue(data);
            }
        });
        holder[0] = action;
        unresolved.add(action);
    }

    public void resolveQueue(JSONObject data) {
        this.data = data;
        if (unresolved.size() > 0) {
            running = dequeue();
            running.resolve(data);
        } else {
            listener.onQueueResolved(resolved);
        }
    }

    public void resetQueue() {
        while (resolved.size() > 0) {
            resolved.remove(0).reset();
        }
        while (unresolved.size() > 0) {
            dequeue().reset();
        }
        // running is cleared before its reset, so any callback the action still delivers fails
        // that check.
        if (running != null) {
            MIAModelAction action = running;
            running = null;
            action.reset();
        }
    }

    private MIAModelAction dequeue() {
        return unresolved.remove(0);
    }

}
