/*
 * Links a form component and a confirm button, both named by ids in the component's args, and
 * sends the form's data over HTTP when the button is clicked. Once all components are ready it
 * gives the button a click listener and the form an UpdateListener. The form reports validity
 * through that listener, which stores two flags and tells the button whether the required fields
 * are valid. A click either asks the form to show a dialog when a flag is false, or fetches the
 * form data and posts it as raw bytes from an AsyncTask. The server reply, or a failure, is shown
 * in an alert dialog on the main thread.
 */
package com.zentetix.miacore.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.HttpBackgroundThread;
import com.zentetix.miacore.core.JSONParser;
import com.zentetix.miacore.core.NavigationHelper;
import com.zentetix.miacore.core.ResponseObject;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;

public class MIADataSenderTmpl1 extends MIABaseComponent {

    /**
     * Both ids are read from args in onCreate and used as dispatch targets; a missing key gives an
     * empty string from optString.
     */
    private String form_component_id, confirm_button_id;
    private SendFormRequest sendFormRequest = null;
    /**
     * Both flags start false, so clicks only show dialogs until the form has reported validity
     * through the UpdateListener.
     */
    private boolean areRequiredFieldsValid = false;
    private boolean areAllFieldsValid = false;

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance is retained across configuration changes, so the validity flags
        // and the current request survive them.
        setRetainInstance(true);

        form_component_id = getComponent().optJSONObject("args").optString("form_component_id");
        confirm_button_id = getComponent().optJSONObject("args").optString("confirm_button_id");
        componentIsReady();

    }

    @Override
    public void onComponentsReady() {
        MessageModel msg = new MessageModel();
        // Sent to the confirm button, with the click listener below as its extra info.
        msg.setTrigger_event("onClickInterfaceGiven");

        msg.setExtra_info(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Required fields are checked first: with required false and all true, the click
                // still shows the forRequiredFields dialog, and only when both flags are true does
                // it reach the send.
                if(!areRequiredFieldsValid){
                    MessageModel messageModelDialog = new MessageModel();
                    messageModelDialog.setTrigger_event("showDialog");
                    messageModelDialog.setExtra_info("forRequiredFields");
                    getDispatcher().dispatchMessage(form_component_id, messageModelDialog);
                }else if(!areAllFieldsValid){
                    MessageModel messageModelDialog = new MessageModel();
                    messageModelDialog.setTrigger_event("showDialog");
                    // Without extra info, the form gets the plain showDialog message, which is
                    // distinct from the forRequiredFields one.
                    getDispatcher().dispatchMessage(form_component_id, messageModelDialog);
                }else{
                    MessageModel messageModel = new MessageModel();
                    messageModel.setTrigger_event("getFormData");
                    messageModel.setExtra_info("default");
                    // The form's reply to getFormData with "default" is sent as its toString()
                    // text; a null reply sends nothing.
                    Object formData = getDispatcher().dispatchMessage(form_component_id, messageModel);

                    if (formData != null) {
                        // An earlier send that is still running is asked to cancel before the new
                        // one is created.
                        if (sendFormRequest != null && sendFormRequest.getStatus() == AsyncTask.Status.RUNNING)
                            sendFormRequest.cancel(true);

                        sendFormRequest = new SendFormRequest(getActivity(), formData.toString());
                        // THREAD_POOL_EXECUTOR runs this task in parallel instead of queueing it
                        // behind other AsyncTasks on the default serial executor.
                        sendFormRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        });

        getDispatcher().dispatchMessage(confirm_button_id, msg);


        MessageModel messageModel = new MessageModel();
        messageModel.setTrigger_event("onUpdateListenerGiven");

        messageModel.setExtra_info(new UpdateListener() {
            @Override
            public void onUpdated(HashMap<String, Boolean> validation) {
                if (validation != null) {
                    // The flags change only when both keys are present; a null map, or one holding
                    // a single key, leaves both flags as they were.
                    if (validation.containsKey("areRequiredFieldsValid") && validation.containsKey("areAllFieldsValid")) {
                        areRequiredFieldsValid = validation.get("areRequiredFieldsValid");
                        areAllFieldsValid = validation.get("areAllFieldsValid");

                        MessageModel msg = new MessageModel();
                        msg.setTrigger_event("onCheckboxSelected");
                        // The button receives the required-fields flag as the text "true" or
                        // "false"; areAllFieldsValid is not passed on.
                        msg.setExtra_info(Boolean.toString(areRequiredFieldsValid));
                        getDispatcher().dispatchMessage(confirm_button_id, msg);
                    }
                }
            }
        });

        // Sent to the form so that it can report later validity changes through onUpdated.
        getDispatcher().dispatchMessage(form_component_id, messageModel);
    }

    @Override
    public Object onMessageReceived(String sender_component_id, String trigger_event, Object extra_info) {
        return null;
    }

    class SendFormRequest extends AsyncTask<Void, Void, Void> implements HttpBackgroundThread.OnDownloadListener {

        private HttpBackgroundThread httpBackgroundThread = null;
        private Activity activity;
        private String endpoint = null;
        private String method = null;
        private String data;

        public SendFormRequest(Activity activity, String data) {
            this.activity = activity;
            this.data = data;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                endpoint = getComponent().optJSONObject("args").optString("endpoint");
            } catch (Exception ex) {

            }

            // Falls back to end_point when endpoint yields nothing; optString returns an empty
            // string for a missing key, so the length check is what triggers this.
            if (endpoint == null || endpoint.length() == 0 || endpoint.equalsIgnoreCase("")) {
                try {
                    endpoint = getComponent().optJSONObject("args").optString("end_point");
                } catch (Exception ex) {

                }
            }

            try {
                // optString returns an empty string rather than throwing for a missing method, so
                // the POST default applies only when reading args throws, for example when args is
                // absent.
                method = getComponent().optJSONObject("args").optString("method");
            } catch (Exception ex) {
                method = "POST";
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // run() is called directly, so the request runs synchronously on this task's worker
            // thread. The method value is passed as the tag, the body is always the raw form text,
            // a JSON response is expected, and HttpBackgroundThread's own dialog is turned off.
            httpBackgroundThread = new HttpBackgroundThread(activity, endpoint, this);
            httpBackgroundThread.setTag(method);
            httpBackgroundThread.setReq_mode("POST_RAW");
            httpBackgroundThread.setResp_type(HttpBackgroundThread.RESP_TYPE_JSON);
            httpBackgroundThread.setShowDialog(false);
            // String.getBytes() encodes with the platform default charset.
            httpBackgroundThread.setRaw(data.getBytes());
            httpBackgroundThread.run();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        public void onImageDownloadComplete(ResponseObject response_object, int array_size, int actual_pos, Class<?> json_type, String url_key, String tag) {
            Logger.onChannel(Channel.DEBUG, "# CALLBACK ! onImageDownloadComplete");
        }

        @Override
        public void onJSONDownloadListener(ResponseObject response_object, Class<?> json_type, String endpoint, String tag) {
            Logger.onChannel(Channel.DEBUG, "# CALLBACK ! onJSONDownloadListener");
            HashMap<String, Object> json = null;

            // A response with a null stream shows no dialog at all.
            if (response_object.getInputStream() != null) {
                try {
                    json = (HashMap) JSONParser.getInstance().parse(Utils.inputStreamToString(response_object.getInputStream()), HashMap.class);
                    Logger.onChannel(Channel.DEBUG, "# CALLBACK IS : " + json);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (json != null) {
                    // Any reply with an error key counts as a failure and shows the message nested
                    // inside it; for example, {"error":{"message":"Invalid"}} shows Invalid. The
                    // error value is cast to Gson's LinkedTreeMap, so the nested object is
                    // expected in that form.
                    if (json.containsKey("error")) {
                        Logger.onChannel(Channel.DEBUG, "# ERROR.");

                        LinkedTreeMap<String, Object> error = (LinkedTreeMap<String, Object>) json.get("error");
                        String message = error.get("message").toString();
                        showDialogWithText(message, false);

                    } else {
                        Logger.onChannel(Channel.DEBUG, "# SUCCESS.");
                        // On success, pressing OK closes the activity only when it is a child
                        // container.
                        showDialogWithText(getContext().getResources().getString(R.string.data_sent_with_success), NavigationHelper.isChildContainer(getActivity()));
                    }
                } else {
                    Logger.onChannel(Channel.DEBUG, "# ERROR.");
                    // Response text that could not be parsed shows the registration failed
                    // message.
                    showDialogWithText(getContext().getResources().getString(R.string.registration_failed), false);
                }
            }
        }

        @Override
        public void onError(ResponseObject response_object, Class<?> json_type, String endpoint) {
            Logger.onChannel(Channel.DEBUG, "# CALLBACK ! onError");
            Logger.onChannel(Channel.DEBUG, "# ERROR.");
            showDialogWithText(getContext().getResources().getString(R.string.registration_failed), false);
        }
    }

    private void showDialogWithText(final String text, final boolean killControllerAfterwards) {
        // Work is posted to the main looper because the callbacks can arrive on the AsyncTask's
        // worker thread, and the dialog has to be built on the UI thread.
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setMessage(text);
                dialog.setPositiveButton(getActivity().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (killControllerAfterwards) {
                            // isChildContainer is checked again when OK is clicked, so the
                            // activity is finished only if it is still a child container at that
                            // moment.
                            if(NavigationHelper.isChildContainer( getActivity() )){
                                getActivity().finish();
                            }
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Handed to the form in onComponentsReady; the validation map it receives is read for the keys
     * areRequiredFieldsValid and areAllFieldsValid.
     */
    public interface UpdateListener {
        void onUpdated(HashMap<String, Boolean> validation);
    }
}
