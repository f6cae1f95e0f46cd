/*
 * A button component that runs the JSON action from its args only after a checkbox message enables
 * it. onCreateView inflates the layout and reads args.action and args.title_button. It installs
 * the click handler, starts the view at half opacity and applies the background colour from the
 * rules. onMessageReceived switches the enabled state and opacity on "onCheckboxSelected", or
 * replaces the click handler on "onClickInterfaceGiven". Action results come back through
 * onActionListener, which chains follow-up actions and forwards errors to child components.
 */
package com.zentetix.miacore.components;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.actions.BaseAction;
import com.zentetix.miacore.components.actions.MIAActionsManager;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.Utils;

import org.json.JSONObject;

public class MIAConfirmButtonComponent extends MIABaseComponent {

    private LinearLayout confirmButton;
    private TextView buttonLabel;
    /**
     * Written from onMessageReceived and read by the click handler; it is reset to false on every
     * onCreateView.
     */
    private boolean canPerfomAction = false;

    private JSONObject action;

    private View view;

    private float active_button_alpha;
    private float disable_button_alpha;

    @Override
    public boolean hasUI() {
        return true;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        view = inflater.inflate(R.layout.miaconfirmbuttoncomponenttmpl, container, false);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        canPerfomAction = false;

        try {

            // A missing "args" throws here and leaves an empty action. If "args" exists without
            // "action", optJSONObject returns null with no exception, so action stays null and a
            // click only logs "ACTION IS NULL".
            action = getComponent().optJSONObject("args").optJSONObject("action");

        } catch (Exception e) {
            e.printStackTrace();
            action = new JSONObject();

        }

        try {

            // Any exception in this block, such as missing args, skips the click handler and the
            // initial opacity.
            String title_button = getComponent().optJSONObject("args").optString("title_button");
            confirmButton = (LinearLayout) view.findViewById(R.id.button);
            buttonLabel = (TextView) view.findViewById(R.id.buttonLabel);
            buttonLabel.setText(StringUtils.localize(getContext(), title_button));

            // The handler is attached to the root view, so a click anywhere on it counts.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // While disabled, a click only shows the accept_privacy message in a dialog.
                    if(!canPerfomAction) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        String accept_privacy = getContext().getResources().getString(R.string.accept_privacy);
                        dialog.setMessage(accept_privacy);
                        dialog.setPositiveButton(getActivity().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();

                    } else {

                        if(action!=null) {

                            if (canPerfomAction) {

                                // The same onActionListener receives the result, so any follow-up
                                // actions are handled below.
                                MIAActionsManager.executeAction(getActivity(), action, onActionListener, getDispatcher());

                            } else {

                                Logger.onChannel(Channel.DEBUG, "# CANNOT PERFORM ACTION");

                            }

                        } else {

                            Logger.onChannel(Channel.DEBUG, "# ACTION IS NULL");

                        }

                    }

                }
            });

            // Enabled shows at full opacity (1.0) and disabled at 0.5; the view starts disabled.
            active_button_alpha = 1f;
            disable_button_alpha = 0.5f;

            view.setAlpha(disable_button_alpha);

        } catch (Exception e) {
            e.printStackTrace();
        }

        styleComponent(view);

        // The "background-color" of the "confirmButton" rule is parsed by ColorParser and passed
        // twice to getCustomDrawable for the view tagged "confirmButton".
        String button_background_color_string = getRules().optJSONObject("confirmButton").optString("background-color");
        int button_background_color = ColorParser.parseColor(button_background_color_string);
        view.findViewWithTag("confirmButton").setBackgroundDrawable(Utils.getCustomDrawable(getContext(),
                button_background_color,
                button_background_color,
                0,
                0f,
                2f,
                0f)
        );

        return (view==null?new View(getActivity()):view);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Readiness is reported only once the view exists.
        this.componentIsReady();

    }

    @Override
    public void onComponentsReady() {

    }

    private BaseAction.OnActionListener onActionListener = new BaseAction.OnActionListener() {
        @Override
        public void onActionComplete(String action_string_response) {
            // A response that cannot be parsed leaves an empty object, so neither branch below
            // runs.
            JSONObject action = new JSONObject();
            try {
                action = new JSONObject(action_string_response);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (action.has("loyalty_center")) {
                try{
                    Integer.parseInt(action.optJSONObject("loyalty_center").optString("points").toString());
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            // A response that has "class" is run as a new action with this same listener, so a
            // chain goes on until a response has no "class".
            if (action.has("class")) {
                MIAActionsManager.executeAction(getActivity(), action, onActionListener, getDispatcher());
            }
        }

        @Override
        public void onActionFail(String response) {
            try {
                JSONObject obj = new JSONObject(response);
                // Only a JSON response with an "error" object is forwarded, wrapped in a
                // MessageModel tagged "onJsonError", to all child components; other responses are
                // ignored.
                if(obj.optJSONObject("error")!=null) {

                    MessageModel errorMessage = new MessageModel(obj.optJSONObject("error"), null, "onJsonError");
                    getDispatcher().dispatchMessageToAllChilds(getComponent(), errorMessage);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    @Override
    public Object onMessageReceived(String componentId, String componentName, Object message) {

        MessageModel request = new MessageModel();
        if (message instanceof MessageModel) {
            request = (MessageModel) message;
        }

        String trigger_event = request.getTrigger_event();
        if (trigger_event.equalsIgnoreCase("onCheckboxSelected")) {

            final Object message_obj = request.getExtra_info();
            if (message_obj instanceof String) {

                // Any string other than "TRUE" disables the button, case aside. For example,
                // "true" enables it and "yes" disables it, while a non-string extra leaves the
                // state as it was.
                canPerfomAction = ((String) message_obj).equalsIgnoreCase("TRUE");

                try {

                    // The opacity change is posted to the main looper, and the runnable reads
                    // canPerfomAction when it runs, not when it is posted.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            float alpha_to_assign = (canPerfomAction?active_button_alpha:disable_button_alpha);

                            Logger.onChannel(Channel.DEBUG, "# ALPHA TO ASSIGN : " + alpha_to_assign);

                            view.setAlpha(alpha_to_assign);

                        }

                    });

                } catch (Exception e) {

                    e.printStackTrace();

                }

            }

        } else if(trigger_event.equalsIgnoreCase("onClickInterfaceGiven")) {

            if(request.getExtra_info() instanceof View.OnClickListener) {
                // This replaces the handler from onCreateView, so clicks no longer go through the
                // privacy check or the action.
                view.setOnClickListener((View.OnClickListener) request.getExtra_info());

            }

        }

        // Always returns null, whatever the trigger.
        return null;

    }



}
