/*
 * Non-UI component that shows an alert dialog built from the "args" object of its component JSON,
 * with receptors that can change its texts before showing. onCreate reads style, title, message,
 * cancel title and an "other_actions" array, then appends a localized cancel action to the end of
 * that array. makeJunctionableAtRuntime adds one runtime signal for each configured action title.
 * When alertShow runs, it builds the dialog on the UI thread from whatever the fields hold at that
 * moment. Style "alert" gives a plain OK dialog; any other style gives a dialog whose positive
 * button is the first action and whose negative button fires onCanceled.
 */
package com.zentetix.miacore.components;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.UXUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each pair links an incoming receptor name to the private method of this class with the second
 * name, which receives the payload.
 */
@Receptors({
   @Receptor({"ui.alert.cancel_button_title", "cancelButtonTitle"}),
   @Receptor({"ui.alert_view.title", "alertTitle"}),
   @Receptor({"ui.alert_view.message", "alertMessage"}),
   @Receptor({"ui.alert_view.show", "alertShow"}),
})

@Signals({
   // Each pair links an outgoing signal name to the name given to fireSignal, so
   // fireSignal("onCanceled", id) emits "canceled".
   @Signal({"canceled", "onCanceled"}),
   @Signal({"dismiss_index", "onDismissIndex"}),
})

public class MIAAlertViewComponent extends MIABaseComponent {

  private String style ;
  private String title ;
  private String message ;
  private String cancel_button_title ;
  private JSONArray other_actions;

  @Override
  public void makeJunctionableAtRuntime(Object objectInstance){
    //Add runtime signals for every other action
    if (getComponent() != null &&
        getComponent().optJSONObject("args") != null &&
        getComponent().optJSONObject("args").optJSONArray("other_actions")!= null) {
      // This reads the array straight from the component JSON rather than from the other_actions
      // field filled in onCreate.
      JSONArray other_actions = getComponent().optJSONObject("args").optJSONArray("other_actions");
      for (int i= 0;i< other_actions.length();i++){
        JSONObject action = other_actions.optJSONObject(i);
        // An action titled "Save" yields a signal "Save_pressed" fired under "onSelected_Save",
        // the same name the positive button uses; a missing title concatenates as "null".
        runtimeSignals.add(new Signal.Runtime(action.opt("title") + "_pressed",
            "onSelected_" + action.opt("title")));
      }
    }

  }

  @Override
  public boolean hasUI() {
    return false;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    //Set argument defaults
    style = "";
    title = "";
    message = "";
    // optString returns "" for a missing key, so when args exists without cancel_button_title this
    // default becomes "", and alertShow then falls back to the appended cancel action's title.
    cancel_button_title = getResources().getString(R.string.close);
    other_actions = new JSONArray();

    //Read arguments
    try{
      // Each read has its own try, so a missing "args" object (a null dereference) leaves only
      // that field at its default.
      style = getComponent().optJSONObject("args").optString("style");
    } catch (Exception e){
      e.printStackTrace();
    }

    try{
      title = getComponent().optJSONObject("args").optString("title");
    } catch (Exception e){
      e.printStackTrace();
    }

    try{
      message = getComponent().optJSONObject("args").optString("message");
    } catch (Exception e){
      e.printStackTrace();
    }

    try{
      cancel_button_title = getComponent().optJSONObject("args").optString("cancel_button_title");
    } catch (Exception e){
      e.printStackTrace();
    }


    try{
      other_actions = getComponent().optJSONObject("args").optJSONArray("other_actions");
    } catch (Exception e){
      e.printStackTrace();
    }

    // optJSONArray gives null when the key is absent or not an array, so an empty array is put
    // back before appending.
    if (other_actions == null)
    {
      other_actions = new JSONArray();
    }

    try {
      // The cancel action always ends up last: with N configured actions the array holds N+1
      // entries.
      JSONObject cancel_action = new JSONObject();
      cancel_action.put("title", getString(R.string.cancel));
      other_actions.put(cancel_action);
    } catch (Exception e) {
      e.printStackTrace();
    }

    setRetainInstance(true);

    componentIsReady();
  }

  @Override
  public void onComponentsReady() {
    super.onComponentsReady();
  }

  @Override
  public Object onMessageReceived(String senderUID, String triggerSlot, Object msg) {
    return null;
  }

  //Receptor functions
  private void cancelButtonTitle(Object message){
    // The instanceof test also rejects null; non-String payloads are ignored and the old title
    // kept.
    if (message != null && message instanceof String) {
      this.cancel_button_title = message.toString();
    }
  }

  private void alertTitle(Object message){
    if (message != null && message instanceof String ) {
      this.title = message.toString();
    }
  }

  private void alertMessage(Object message){
    if (message != null && message instanceof String ) {
      this.message = message.toString();
    }
  }

  // The payload is ignored; the dialog uses the current fields, so title, message and cancel title
  // receptors must arrive before this one.
  private void alertShow(Object object){

    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {

        // Case-insensitive, so "Alert" also matches; the default empty style takes the custom
        // dialog branch.
        if (style.equalsIgnoreCase("alert"))
        {
          UXUtils.showOkDialog(getActivity(), title, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              dialogInterface.dismiss();
            }
          });
        }
        else {

          AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
          builder.setTitle(title);
          builder.setMessage(message);

          //Add Positive button
          if (other_actions != null && other_actions.length() > 1) {
            builder.setPositiveButton(StringUtils.localizeRaw(getContext(),
                other_actions.optJSONObject(0).optString("title")),
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    // For a positive button the id passed in is DialogInterface.BUTTON_POSITIVE,
                    // which is forwarded as the signal payload.
                    fireSignal("onSelected_" + other_actions.optJSONObject(0).optString("title"), id);
                    dialog.dismiss();
                  }
                });
          }

          //Add negative button ( close )
          if (other_actions != null && other_actions.length() > 0) {
            int len = other_actions.length();
            // A non-empty cancel_button_title wins; otherwise the last entry, which is the
            // appended cancel action, supplies the label.
            String cancelTitle = (cancel_button_title != null && cancel_button_title.length() > 0)
                ? cancel_button_title : other_actions.optJSONObject(len - 1).optString("title");
            builder.setNegativeButton(StringUtils.localizeRaw(getContext(), cancelTitle),
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    fireSignal("onCanceled", id);
                    dialog.dismiss();
                  }
                });
          }

          builder.show();
        }

      }
    });

  }
}
