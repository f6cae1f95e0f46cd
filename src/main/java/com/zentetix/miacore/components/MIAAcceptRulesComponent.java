/*
 * Shows a checkbox, a text label and a button that opens a terms dialog loaded from the
 * "terms_url" intent extra, and broadcasts every checkbox change to the components listening to
 * it. Once all components are ready, it sends a data request to its target component. A
 * "dataChanged" message binds the JSON it carries into the view, localizes the label and then
 * rewires the controls through updateView. updateView looks up every widget in the inflated view,
 * so it can only run after onCreateView has inflated that view.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.MIATermsAndConditionsDialog;
import com.zentetix.miacore.utils.StringUtils;

import org.json.JSONObject;

public class MIAAcceptRulesComponent extends MIABaseComponent {

    /**
     * Inflated root; updateView and the dataChanged handler both look up widgets in it, so it must
     * be set before either runs.
     */
    private View view;
    private TextView rules_desc_lbl;
    private CheckBox accept_rule;
    /**
     * Terms page address handed to each newly built dialog; read from the activity's intent extras
     * in onCreateView.
     */
    private String url = "";
    private MIATermsAndConditionsDialog miaWebViewDialog;
    private Button loyaltyDisclaimerButton;

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.miadisclaimerview, container, false);

        rules_desc_lbl = (TextView) view.findViewById(R.id.rules_desc_lbl);

        // Read before updateView because updateView builds the dialog with this address; the
        // intent must carry extras or this line throws.
        url = getActivity().getIntent().getExtras().getString("terms_url");
        updateView();

        styleComponent(view);
        // Only valid after updateView has assigned loyaltyDisclaimerButton; left and right padding
        // are the default margin, top and bottom are zero.
        loyaltyDisclaimerButton.setPadding(getContext().getResources().getDimensionPixelOffset(R.dimen.default_margin),
                0, getContext().getResources().getDimensionPixelOffset(R.dimen.default_margin), 0);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Readiness is signalled only after the view exists, since later message handling touches
        // its widgets.
        componentIsReady();
    }

    @Override
    public Object onMessageReceived(String componentId, String componentName, Object message) {
        MessageModel request = new MessageModel();
        // A message that is not a MessageModel is not cast; a freshly built MessageModel is used
        // in its place.
        if (message instanceof MessageModel) {
            request = (MessageModel) message;
        }

        if(request.getTrigger_event().equalsIgnoreCase("dataChanged")){
            JSONObject dataModel = (JSONObject) request.getMessage();
            Boolean.valueOf(request.getExtra_info().toString());
            // Binds the message's JSON into the inflated view at position 0, driven by that JSON's
            // "bindings" array.
            MIADataProvider miaDataProvider = new MIADataProvider(getActivity(), dataModel, dataModel.optJSONArray("bindings"), getComponent(), null, false);
            miaDataProvider.bindViewHolder(view, 0);
            // Localizes whatever text the binding left in the label.
            rules_desc_lbl.setText(StringUtils.localizeRaw(getContext(), rules_desc_lbl.getText().toString()));
            try{
                // Resets the button title on the UI thread, after the binding has run.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((Button) MIAAcceptRulesComponent.this.view.findViewById(R.id.guide_line_bt)).setText(getActivity().getString(R.string.loyalty_disclaimer_button_title));
                    }
                });
            } catch (Exception e){
                e.printStackTrace();
            }
            // Re-fetches the widgets and reattaches the listeners after binding; Android listener
            // setters replace the previous listener, so repeated calls do not stack them.
            updateView();
        }

        return null;
    }

    @Override
    public void onComponentsReady() {
        // Requests data from the target component; the extra info travels as the string "false".
        MessageModel dataRequested = new MessageModel(null, Boolean.toString(false), "dataRequested");
        getDispatcher().dispatchMessage(onTargetUidRequested(), dataRequested);

    }

    private void updateView(){
        loyaltyDisclaimerButton = (Button) view.findViewById(R.id.guide_line_bt);
        accept_rule = (CheckBox) view.findViewById(R.id.accept_rule);
        rules_desc_lbl = (TextView) view.findViewById(R.id.rules_desc_lbl);

        // A new dialog is built on every call, so the current URL is applied again each time.
        miaWebViewDialog= new MIATermsAndConditionsDialog(getContext());
        miaWebViewDialog.setUrl(url);

        miaWebViewDialog.setOnStateListener(new MIATermsAndConditionsDialog.OnStateListener() {
            @Override
            public void onClose() {

            }

            @Override
            public void onAccept() {
                // Accepting in the dialog ticks the box, which fires the checkbox listener below
                // if the box was unchecked.
                accept_rule.setChecked(true);
            }
        });

        accept_rule.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MessageModel onCheckboxSelected = new MessageModel();
                onCheckboxSelected.setTrigger_event("onCheckboxSelected");
                // The payload is the string "true" or "false", sent to every component targeting
                // this uid.
                onCheckboxSelected.setExtra_info(Boolean.toString(accept_rule.isChecked()));
                getDispatcher().dispatchMessageToAllTargeting(onUidRequested(), onCheckboxSelected);
            }
        });

        rules_desc_lbl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the label toggles the box, so the change goes through the same listener
                // as a direct tap.
                accept_rule.setChecked(!accept_rule.isChecked());
            }
        });

        loyaltyDisclaimerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                miaWebViewDialog.show();
            }
        });
    }


}
