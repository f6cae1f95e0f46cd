/*
 * Headless component that turns the text of a scanned code into an action. The text arrives
 * through the "perform" receptor in onPerform. Text that parses as a JSON object goes straight to
 * MIAActionsManager. Any other text is treated as a URL: it may get the stored user token as a
 * query parameter and is fetched with a GET request that expects JSON. The returned body is then
 * run as an action in the same way. onCreate retains the instance and reports the component ready.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.actions.BaseAction;
import com.zentetix.miacore.components.actions.MIAActionsManager;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.HttpBackgroundThread;
import com.zentetix.miacore.core.ResponseObject;
import com.zentetix.miacore.core.UserData;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The receptor pair names onPerform as the handler for "perform", so the scanned text reaches
 * onPerform as its Object argument.
 */
@Receptors({
        @Receptor({"perform", "onPerform"})
})
@Signals({
        @Signal({"error", "error"}),
        @Signal({"error_message", "errorMessage"})
})
public class MIACodeScannerComponent extends MIABaseComponent {



    public MIACodeScannerComponent() {

        super();

    }

    //region -------------------------- OVERRIDE HIDDEN METHODS

    @Override
    public boolean hasUI() {

        return (false);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Retaining the fragment keeps this instance across configuration changes;
        // componentIsReady is called only after that setup.
        setRetainInstance(true);
        this.componentIsReady();

    }

    @Override
    public Object onMessageReceived(String uid, String name, Object message) {

        // A fresh MessageModel is used when message is another type, so request is never null at
        // the trigger check below.
        MessageModel request = new MessageModel();
        if (message instanceof MessageModel) {

            request = (MessageModel) message;

        }

        if (request.getTrigger_event().equalsIgnoreCase("foo")) {

        }

        // Always returns null, so senders get no reply value from this component.
        return null;
    }

    @Override
    public void onComponentsReady() {

    }

    //endregion

    //region -------------------------- RECEPTOR METHODS

    private void onPerform(Object object) {

        // Null or non-String input is ignored without logging.
        if(object!=null && (object instanceof String)) {

            String url = object.toString();

            // Inline JSON is tried first. checkIsJSON returns null for text that does not parse,
            // such as a plain URL, which then takes the HTTP branch.
            JSONObject scannedAction = checkIsJSON(url);
            if(scannedAction!=null) {

                MIAActionsManager.executeAction(getActivity(), scannedAction, new BaseAction.OnActionListener() {
                    @Override
                    public void onActionComplete(String response) {

                        Logger.onChannel(Channel.DEBUG, "# MIACodeScannerComponent action response : " + response);

                    }

                    @Override
                    public void onActionFail(String response) {

                    }
                }, getDispatcher());

            } else {
                // Any failure while reading the stored token is swallowed, leaving the token
                // empty, so the URL is requested unchanged.
                String token = "";

                try {

                    token = UserData.getInstance(getContext()).getAllUserData().get(UserData.KEY_TOKEN);

                } catch (Exception e) {
                }

                // The token is added only for URLs with the fixed prefix. The separator depends on
                // an existing query: "x?a=1" becomes "x?a=1&token=T", while "x" becomes
                // "x?token=T".
                if(token!=null && token.length()>0 && !token.equalsIgnoreCase("") && url.startsWith("https://api.appbuilder.example/")) {
                    url += (url.contains("?") ? "&" : "?") + "token=" + token;
                }


                // Logs the original scanned text, not the URL with the token added.
                Logger.onChannel(Channel.DEBUG, "# MIACodeScannerComponent performs : "+ object.toString());

                ArrayList<String> urls = new ArrayList<>();
                urls.add(url);

                HttpBackgroundThread httpBackgroundThread = new HttpBackgroundThread(getContext(), urls, null);
                httpBackgroundThread.setTag("GET");
                httpBackgroundThread.setReq_mode("GET");
                httpBackgroundThread.setResp_type(HttpBackgroundThread.RESP_TYPE_JSON);
                httpBackgroundThread.setShowDialog(false);

                // The listener is registered before run() so the JSON callback is in place when
                // the request completes.
                httpBackgroundThread.setOnDownloadListener(new HttpBackgroundThread.OnDownloadListener() {

                    @Override
                    public void onImageDownloadComplete(ResponseObject responseObject, int array_size, int actual_pos, Class<?> requesterClass, String identifier, String tag) {

                    }

                    @Override
                    public void onJSONDownloadListener(ResponseObject responseObject, Class<?> requesterClass, String identifier, String tag) {

                        // A null input stream means nothing is executed for this response.
                        if(responseObject.getInputStream()!=null) {

                            JSONObject jsonObject;


                            try {

                                String ret = "";
                                try {
                                    byte[] buffer = new byte[8192];
                                    int read;
                                    ByteArrayOutputStream ous = new ByteArrayOutputStream();
                                    // Reads the whole body into memory in 8 KB chunks, then
                                    // decodes it as UTF-8.
                                    while ((read = responseObject.getInputStream().read(buffer)) != -1) {
                                        ous.write(buffer, 0, read);
                                        ous.flush();
                                    }

                                    ret = ous.toString("UTF-8");

                                } catch (Exception e) {

                                    // A read failure leaves ret as it was; text that cannot be
                                    // parsed then fails in the outer try.
                                    e.printStackTrace();

                                }

                                jsonObject = new JSONObject(ret);

                            } catch (Exception e) {
                                e.printStackTrace();

                                // An unparsable body becomes an empty JSONObject, which is still
                                // passed to executeAction.
                                jsonObject = new JSONObject();

                            }

                            Logger.onChannel(Channel.DEBUG,"# MIACodeScannerComponent response : "+ jsonObject);

                            // Uses the same listener shape as the inline-JSON path: completion is
                            // only logged.
                            MIAActionsManager.executeAction(getActivity(), jsonObject, new BaseAction.OnActionListener() {
                                @Override
                                public void onActionComplete(String response) {

                                    Logger.onChannel(Channel.DEBUG, "# MIACodeScannerComponent action response : " + response);

                                }

                                @Override
                                public void onActionFail(String response) {

                                }
                            }, getDispatcher());

                        }

                    }


                    @Override
                    public void onError(ResponseObject responseObject, Class<?> requesterClass, String identifier) {

                        Logger.onChannel(Channel.DEBUG, "# MIACodeScannerComponent error");

                    }

                });

                httpBackgroundThread.run();

            }

        }

    }


    // Returns the parsed object, or null when the text is null, empty or not a valid JSON object;
    // parse errors are swallowed.
    private JSONObject checkIsJSON(String string) {

        JSONObject object = null;

        // Both the equalsIgnoreCase("") test and the length test reject only the empty string.
        if(string!=null && !string.equalsIgnoreCase("") && string.length()!=0) {

            try {
                object = new JSONObject(string);
            } catch (JSONException e) {
            }
        }

        return object;

    }

    //endregion

}
