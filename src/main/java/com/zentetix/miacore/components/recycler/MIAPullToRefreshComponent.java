/*
 * Runs without UI and adds pull-to-refresh to the first list component that sends
 * "buildPullToRefresh" carrying a SwipeRefreshLayout. It records that sender's id. When the user
 * pulls, it sends that id "startRefreshing" and shows the spinner. A "pullToRefreshStopRefresh" or
 * "errorCodeReceived" message hides the spinner on the main thread. Detaching clears the binding
 * so a later request can bind again.
 */
package com.zentetix.miacore.components.recycler;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;

public class MIAPullToRefreshComponent extends MIABaseComponent {
    private SwipeRefreshLayout swipeRefreshLayout;
    private String listViewUid = "";
    private Handler handler;
    private Runnable runnable;

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        swipeRefreshLayout = null;
        setRetainInstance(true);
        componentIsReady();
    }

    @Override
    public void onComponentsReady() {

    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (swipeRefreshLayout != null) {
            // Removing the listener keeps the layout from calling back into this component after
            // it is detached.
            swipeRefreshLayout.setOnRefreshListener(null);
        }
        swipeRefreshLayout = null;
        listViewUid = "";
    }

    @Override
    public Object onMessageReceived(String componentId, String componentName, Object message) {
        MessageModel request = new MessageModel();
        if (message instanceof MessageModel) {
            request = (MessageModel) message;
        }
        String trigger_event = request.getTrigger_event();
        if (trigger_event.equalsIgnoreCase("buildPullToRefresh")) {
            // While an id is stored, later build requests are ignored, so only the first sender is
            // bound until onDetach resets it.
            if (listViewUid != null && listViewUid.length() > 0) {
                //first request has already been received
            } else {
                // The id is stored even when the extra info is not a SwipeRefreshLayout, so such a
                // first request still blocks later ones.
                listViewUid = request.getSender_component_id();
                if (request.getExtra_info() != null && request.getExtra_info() instanceof SwipeRefreshLayout) {
                    swipeRefreshLayout = (SwipeRefreshLayout) request.getExtra_info();
                    swipeRefreshLayout.setColorSchemeColors(getContext().getResources().getColor(R.color.zentetix_color_primary), getContext().getResources().getColor(R.color.zentetix_color_accent));
                    swipeRefreshLayout.setEnabled(true);
                    swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            MessageModel startRefreshing = new MessageModel();
                            startRefreshing.setTrigger_event("startRefreshing");
                            // The stored id is read when the user pulls, so the message goes to
                            // whichever sender was bound at that moment.
                            getDispatcher().dispatchMessage(listViewUid, startRefreshing);
                            swipeRefreshLayout.setRefreshing(true);
                        }
                    });
                }
            }
        } else if (trigger_event.compareToIgnoreCase("pullToRefreshStopRefresh") == 0) {
            launchStopRefresh();
        } else if (trigger_event.compareToIgnoreCase("errorCodeReceived") == 0) {
            launchStopRefresh();
        }
        return null;
    }

    /**
     * The handler and runnable are created once and reused. Posting to the main looper lets a stop
     * message from any thread update the view on the main thread.
     */
    private void launchStopRefresh() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        if (runnable == null) {
            runnable = new Runnable() {
                @Override
                public void run() {
                    // The field is read when the runnable runs, so a stop posted just before
                    // onDetach does nothing once the layout is cleared.
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            };
        }
        handler.post(runnable);
    }
}
