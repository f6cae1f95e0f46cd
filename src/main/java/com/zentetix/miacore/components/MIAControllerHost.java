/*
 * Hosts one MIABaseComponentContainer at a time inside a full-size FrameLayout, and swaps it in
 * through the child fragment manager. A container arrives either through the
 * controller_host.present receptor or as a MessageModel whose trigger event is present. A later
 * present from the same sender, compared ignoring case, re-enables and resumes the container
 * already held instead of building a new one. The held container also receives forwarded activity
 * results and can have its context replaced by a JSON object. The view must exist before a
 * container is presented, because the replace transaction targets the frame layout's id.
 */
package com.zentetix.miacore.components;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.base.MIABaseComponentContainer;
import com.zentetix.miacore.components.context.ContextManager;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONObject;

@Receptors({
        @Receptor(value = {"controller_host.present", "hostPresent"} ),
        @Receptor(value = {"controller_host.set_context", "hostSetContext"} ),
        @Receptor(value = {"controller_host.send_data", "hostSendData"} )
})

@Signals({
        @Signal(value = {"controller_host.did_present", "onDidPresent"} ),
        @Signal(value = {"controller_host.did_dismiss", "onDidDismiss"} )
})
public class MIAControllerHost extends MIABaseComponent {

    // Sender id of the last present message that caused a new container to be shown; it stays null
    // until the first one arrives.
    private String lastIdReceived = null;
    // Container currently shown in the frame; while this is null, hostSetContext and
    // onActivityResult skip it.
    private MIABaseComponentContainer miaBaseComponentContainer = null;
    private FrameLayout frameLayout;

    @Override
    public boolean hasUI() {
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        frameLayout = new FrameLayout(getContext());
        // The fixed id controller_host is what the child fragment transaction in
        // presentNewController replaces into.
        frameLayout.setId(R.id.controller_host);
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        return frameLayout!=null ? frameLayout : new View(getContext());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Readiness is reported here rather than in onCreate, after frameLayout has been assigned.
        componentIsReady();
    }

    @Override
    public Object onMessageReceived(String sender_component_id, String trigger_event, Object extra_info) {

        // When extra_info is any other type, this fresh MessageModel stays in place and its own
        // fields decide the present check below.
        MessageModel messageModel = new MessageModel();

        if (extra_info instanceof MessageModel)
            messageModel = (MessageModel) extra_info;

        //present controller with MIABaseComponentContainer instance container
        if(messageModel.getTrigger_event().equalsIgnoreCase("present") &&
           messageModel.getMessage() != null &&
           messageModel.getMessage() instanceof MIABaseComponentContainer){

            // Same sender as the last presented one: the held container is re-enabled and resumed
            // rather than replaced, so two presents from the same sender build the fragment only
            // once.
            if( lastIdReceived != null &&
                lastIdReceived.equalsIgnoreCase(messageModel.getSender_component_id())){


                if(miaBaseComponentContainer != null){
                    miaBaseComponentContainer.setEnabled(true);
                    miaBaseComponentContainer.onResume();
                }

            }else{
                lastIdReceived = messageModel.getSender_component_id();

                presentNewController(messageModel.getMessage());

            }

        }

        return null;
    }

    @Override
    public void onComponentsReady() {

    }


    private void presentNewController(Object controller){
        // Null and non-container parameters are ignored, so hostPresent with any other object does
        // nothing.
        if(  controller != null && controller instanceof MIABaseComponentContainer ){
            miaBaseComponentContainer = (MIABaseComponentContainer)controller;

            // replace removes whatever fragment is already in the frame and tags the new one with
            // its instance id; commitAllowingStateLoss lets the commit go through even after the
            // state has been saved.
            getChildFragmentManager().beginTransaction()
                    .replace(frameLayout.getId(), miaBaseComponentContainer, miaBaseComponentContainer.getInstance_id())
                    .commitAllowingStateLoss();
            // Running the pending transactions at once attaches the container before setEnabled
            // and onResume are called on it below.
            getChildFragmentManager().executePendingTransactions();


             miaBaseComponentContainer.setEnabled(true);
             miaBaseComponentContainer.onResume();

        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The hosted container sees the result first, and the default handling runs after it.
        if(miaBaseComponentContainer != null)
            miaBaseComponentContainer.onActivityResult(requestCode,resultCode,data);


        super.onActivityResult(requestCode, resultCode, data);

    }

    private void hostPresent(Object param){
        presentNewController(param);
    }

    private void hostSetContext(Object param){

        // Anything other than a JSONObject, or a call made before any container is held, is
        // ignored.
        if (param!=null && param instanceof JSONObject && miaBaseComponentContainer!=null){

            JSONObject jsonObject = (JSONObject)param;
            // The container's context is replaced by a new ContextManager built from the object,
            // not merged into the old one.
            miaBaseComponentContainer.setContextManager(new ContextManager(jsonObject) );

        }

    }

    private void hostSendData(Object param){

        // The data goes to the container returned by getMiaBaseComponentContainer(), not to the
        // hosted miaBaseComponentContainer field.
        getMiaBaseComponentContainer().receiveData( param );

    }

}
