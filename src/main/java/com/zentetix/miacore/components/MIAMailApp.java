/*
 * Opens a mail-compose screen through a mailto intent, addressed from a plain string or from the
 * "to", "subject" and "body" of a JSON object, and announces the address before launching.
 */
package com.zentetix.miacore.components;

import android.content.Intent;
import android.net.Uri;
import com.zentetix.miacore.components.base.MIAHeadlessComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONObject;

/**
 * Opens the mail app to write to the address it receives.
 */
@Receptors({@Receptor({"send_mail", "sendMail"})})
@Signals({@Signal({"will_send", "onWillSend"})})
public class MIAMailApp extends MIAHeadlessComponent {

    private void sendMail(Object object) {
        if (object == null || getActivity() == null) return;
        // a plain string is the address; an object may carry "to", "subject" and "body"
        String to = object instanceof JSONObject ? ((JSONObject) object).optString("to") : object.toString();
        // ACTION_SENDTO with a mailto uri offers only apps that handle mailto. An object without
        // "to" gives "mailto:" with no recipient.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        if (object instanceof JSONObject) {
            intent.putExtra(Intent.EXTRA_SUBJECT, ((JSONObject) object).optString("subject"));
            intent.putExtra(Intent.EXTRA_TEXT, ((JSONObject) object).optString("body"));
        }
        // Fires before the launch, so it is emitted even when no app can handle the intent.
        fireSignal("onWillSend", to);
        try {
            // With no app for the intent, startActivity throws ActivityNotFoundException; the
            // catch keeps that from crashing the component.
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
