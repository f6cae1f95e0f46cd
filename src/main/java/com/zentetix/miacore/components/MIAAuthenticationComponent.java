/*
 * Non-UI component for authentication data, configured by an "authentication_channel" string from
 * args. On the "mia.default_auth" channel it answers a "dataRequested" message by copying the
 * stored session map into JSON and broadcasting it as "dataChanged" to components targeting this
 * one. Its receptors report stored user data through the loginData signal and a numeric login
 * status through the status signal.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.SessionProvider;
import com.zentetix.miacore.core.UserData;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.JSONUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

@Receptors(
    {
        @Receptor({"req_login_data", "onReqLoginData"}),
        @Receptor({"auth.signup", "onSignup"}),
        @Receptor({"auth.login", "onLogin"}),
        @Receptor({"auth.logout", "onLogout"}),
        @Receptor({"auth.request_status", "onRequestStatus"})
    })

@Signals(
    {
        @Signal({"login_data", "loginData"}),
        @Signal({"auth.status", "status"}),
        @Signal({"auth.will_login", "willLogin"}),
        @Signal({"auth.did_login", "didLogin"}),
        @Signal({"auth.login_error", "loginError"}),
        @Signal({"auth.login_did_end", "loginDidEnd"}),
        @Signal({"auth.did_login_payload", "didLoginPayload"}),
        @Signal({"auth.login_status_change", "loginStatusChange"}),
        @Signal({"auth.will_logout", "willLogout"}),
        @Signal({"auth.did_logout", "didLogout"}),
        @Signal({"auth.logout_error", "logoutError"}),
        @Signal({"auth.logout_did_end", "logoutDidEnd"}),
        @Signal({"auth.did_signup", "didSignup"}),
        @Signal({"auth.signup_error", "signupError"}),
        @Signal({"auth.will_signup", "willSignup"}),
        @Signal({"auth.signup_did_end", "signupDidEnd"})
    })

public class MIAAuthenticationComponent extends MIABaseComponent {

  // Empty when args is missing; compared case-insensitively against "mia.default_auth".
  private String authentication_channel;

  @Override
  public boolean hasUI() {
    return false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setRetainInstance(true);


    try{
      // optString yields "" for a missing key; the catch covers a null "args" object.
      authentication_channel = getComponent().optJSONObject("args").optString("authentication_channel");
    } catch (Exception e) {
      e.printStackTrace();
      authentication_channel = "";
    }

    componentIsReady();
  }

  @Override
  public void onComponentsReady() {

  }

  @Override
  public Object onMessageReceived(String senderUID, String triggerSlot, Object msg) {


    // A non-MessageModel payload leaves this default model, whose trigger event is then compared.
    MessageModel msgModel = new MessageModel();
    if (msg instanceof MessageModel) {
      msgModel = (MessageModel) msg;
    }

    // Messages with another trigger, or any message on another channel, produce no reply and
    // return null.
    if (msgModel.getTrigger_event().equalsIgnoreCase("dataRequested") &&
        authentication_channel.equalsIgnoreCase("mia.default_auth") ){

      JSONObject userData = new JSONObject();
      HashMap<String, String> storedUserData = SessionProvider.sessionManager(getContext());
      if (storedUserData!= null && storedUserData.size()>0){
        Iterator it = storedUserData.entrySet().iterator();
        while (it.hasNext()){
          Map.Entry<String, String> entry = (Map.Entry<String, String>)it.next();
          // A put that throws skips only that entry; the remaining entries are still copied.
          try {
            userData.put(entry.getKey(), entry.getValue());
          } catch (Exception e) {
            e.printStackTrace();
          }

        }
      }

      MessageModel dataChanged = new MessageModel(userData, null, "dataChanged");
      // Broadcast by this component's uid, so only components targeting it receive the session
      // data.
      getDispatcher().dispatchMessageToAllTargeting(getComponent().optString("uid"), dataChanged);

    }

    return null;
  }

  //Receptor Functions
  private void onReqLoginData(Object object){
      UserData userData = UserData.getInstance(getContext());
      HashMap<String, String>  allUserData = userData.getAllUserData();
      // The user data map is turned into a JSON object before firing so receivers get JSON.
      JSONObject JSONAllUserData = JSONUtils.HashMapToJSONObject_StringValued(allUserData);
      fireSignal("loginData", JSONAllUserData);
  }

  private void onSignup(Object object){

  }

  private void onLogin(Object object){

  }

  private void onLogout(Object object){

  }

  private void onRequestStatus(Object object){
      // Reports 0 without a stored login token and 2 with one; no other value is produced here.
      int status = 0;

      if (SessionProvider.haveLoginToken(getContext()) )
      {
         status = 2;
      }

      fireSignal("status", status);
  }

}
