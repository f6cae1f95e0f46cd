/*
 * Runs without UI and adds "load more" paging to a parent's list. On creation it builds a one-item
 * data model holding the footer row and wraps it in a data provider. Once the components are
 * ready, it sends the parent a callback request and the provider. The parent's reply carries a
 * LoadMoreListener whose target list gets scroll and child-attach listeners, and these call
 * onLoadMore when the footer row is the last one visible. The shared locked and loading flags gate
 * those calls, and later messages set or clear them.
 */
package com.zentetix.miacore.components.recycler;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zentetix.miacore.components.MIADataProvider;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.listeners.LoadMoreInsertedListener;
import com.zentetix.miacore.components.listeners.LoadMoreListener;
import com.zentetix.miacore.components.models.MessageModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MIALoadMoreComponent extends MIABaseComponent {
    /**
     * unique_id is written into the footer row's "uniqueid" field; the listeners recognise the
     * footer by matching the last visible row's "uniqueid" against it, ignoring case.
     */
    public static final String unique_id = "321654", title = "load_more_item";
    private MIADataProvider dataProvider;
    private LoadMoreListener loadMoreListener;
    private boolean locked = false;
    private boolean loading = false;
    /**
     * Each call builds a new footer object, so callers that add it to their own data get a
     * separate copy each time.
     */
    private LoadMoreInsertedListener loadMoreInsertedListener = new LoadMoreInsertedListener() {
        @Override
        public JSONObject notifyBottomViewInserted() {
            JSONObject ret = new JSONObject();
            try {
                ret.put("uniqueid", unique_id);
                ret.put("title", title);
            } catch (JSONException je) {
                je.printStackTrace();
            }
            return ret;
        }
    };

    public LoadMoreInsertedListener getLoadMoreInsertedListener() {
        return loadMoreInsertedListener;
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // The single binding maps the "load_more_footer" template under the name "load_more".
        JSONArray bindings = new JSONArray();
        JSONObject binding0 = new JSONObject();
        try {
            binding0.put("template", "load_more_footer");
            binding0.put("name", "load_more");
            bindings.put(binding0);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        JSONArray dataArray = new JSONArray();
        JSONObject dataModel = new JSONObject();
        // The data array holds exactly one row, the footer, giving a model of the form
        // {"data":[footer],"bindings":[binding]}.
        dataArray.put(loadMoreInsertedListener.notifyBottomViewInserted());
        try {
            dataModel.put("data", dataArray);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        try {
            dataModel.put("bindings", bindings);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        // The bindings are passed both inside the model and as a separate argument.
        dataProvider = new MIADataProvider(getActivity(), dataModel, bindings, getComponent(), null, true);
        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        MessageModel callbackRequest = new MessageModel();
        callbackRequest.setTrigger_event("loadMoreCallbackRequest");
        // Asks the parent for its LoadMoreListener; the answer arrives in onMessageReceived as
        // "loadMoreCallbackResponse".
        getDispatcher().dispatchMessage(onParentUidRequested(), callbackRequest);
        MessageModel loadMoreDataProvider = new MessageModel();
        loadMoreDataProvider.setTrigger_event("loadMoreDataProvider");
        loadMoreDataProvider.setExtra_info(dataProvider);
        getDispatcher().dispatchMessage(onParentUidRequested(), loadMoreDataProvider, "FORCE_ARRIVAL");
    }

    @Override
    public Object onMessageReceived(String componentId, String componentName, Object message) {
        // A message that is not a MessageModel becomes an empty model whose trigger is "", so no
        // branch matches and null is returned.
        MessageModel request = new MessageModel();
        if (message instanceof MessageModel) {
            request = (MessageModel) message;
        }
        String trigger_event = request.getTrigger_event();
        if (trigger_event.compareToIgnoreCase("loadMoreCallbackResponse") == 0) {
            // Nothing is attached unless the extra info is a LoadMoreListener and its target is an
            // MIARecyclerView; each matching response adds another pair of listeners, and none are
            // removed here.
            if (request.getExtra_info() instanceof LoadMoreListener) {
                loadMoreListener = (LoadMoreListener) request.getExtra_info();
                if (loadMoreListener.onLoadMoreTargetRequested() instanceof MIARecyclerView) {
                    final MIARecyclerView target = (MIARecyclerView) loadMoreListener.onLoadMoreTargetRequested();
                    // Adapter and layout manager are cast and captured once, when the response
                    // arrives, and the listeners keep using these references.
                    final MIARecyclerViewAdapter adapter = (MIARecyclerViewAdapter) target.getAdapter();
                    final MIARecyclerViewLayoutManager layoutManager = (MIARecyclerViewLayoutManager) target.getLayoutManager();
                    target.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);
                            // Checks for the bottom only after scrolling has come to rest, not on
                            // every scroll step.
                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                targetHasReachedBottom();
                            }
                        }
                    });
                    target.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
                        @Override
                        public void onChildViewAttachedToWindow(View view) {
                            // Example: with 21 rows, last visible position 20, and
                            // data[20].uniqueid equal to "321654", onLoadMore is called; unlike
                            // targetHasReachedBottom, this path does not set loading.
                            if (loading == false && locked == false) {
                                if (layoutManager != null && adapter != null && adapter.getItemCount() > 0) {
                                    int lastPos = layoutManager.findLastVisibleItemPosition();
                                    int size = target.getAdapter().getItemCount();
                                    if (lastPos == size - 1) {
                                        String lastPosId = "";
                                        try {
                                            // If any link in this chain is missing, the exception
                                            // is caught and lastPosId stays "", which never
                                            // matches the footer id.
                                            lastPosId = adapter.getDataProvider().getModel().optJSONArray("data").optJSONObject(lastPos).optString("uniqueid");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        boolean isLoadMore = false;
                                        if (lastPosId != null) {
                                            isLoadMore = lastPosId.equalsIgnoreCase(unique_id);
                                            if (isLoadMore) {
                                                loadMoreListener.onLoadMore();
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void onChildViewDetachedFromWindow(View view) {
                            // Clears the lock only while loading is false and the footer is still
                            // the last visible row. lockLoadMore sets both flags, so
                            // buildLoadMoreItem must first clear loading before a detach can reach
                            // this branch.
                            if (loading == false && locked == true) {
                                if (layoutManager != null && adapter != null) {
                                    int lastPos = layoutManager.findLastVisibleItemPosition();
                                    int size = target.getAdapter().getItemCount();
                                    if (lastPos == size - 1) {
                                        String lastPosId = "";
                                        try {
                                            lastPosId = adapter.getDataProvider().getModel().optJSONArray("data").optJSONObject(lastPos).optString("uniqueid");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        boolean isLoadMore = false;
                                        if (lastPosId != null) {
                                            isLoadMore = lastPosId.equalsIgnoreCase(unique_id);
                                            if (isLoadMore) {
                                                locked = false;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            }
        } else if (trigger_event.compareToIgnoreCase("buildLoadMoreItem") == 0) {
            // Clears loading and answers with this component as the extra info, so the caller gets
            // a reference to it.
            loading = false;
            MessageModel ret = new MessageModel();
            ret.setExtra_info(this);
            return ret;
        } else if (trigger_event.compareToIgnoreCase("unlockLoadMore") == 0) {
            locked = false;
            loading = false;
        } else if (trigger_event.compareToIgnoreCase("lockLoadMore") == 0) {
            // Locking also marks loading, which stops the attach path from firing until both flags
            // are cleared.
            locked = true;
            loading = true;
        }
        return null;
    }

    /**
     * Calls onLoadMore only when a listener has arrived and it reports both that the bottom is
     * reached and that more is needed.
     */
    private void targetHasReachedBottom() {
        if (loadMoreListener != null) {
            if (loadMoreListener.hasReachedBottom() && loadMoreListener.needsLoadMore()) {
                // Loading is set before the call, so the attach listener stays quiet until a
                // message clears the flag.
                loading = true;
                loadMoreListener.onLoadMore();
            }
        }
    }
}
