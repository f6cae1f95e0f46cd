/*
 * Headless component whose openUrl receptor first fires onWillOpen with the string form of what it
 * receives, then launches an ACTION_VIEW intent for that url.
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
 * Opens the url it receives in the browser app.
 */
@Receptors({@Receptor({"open_url", "openUrl"})})
@Signals({@Signal({"will_open", "onWillOpen"})})
public class MIABrowserApp extends MIAHeadlessComponent {

    private void openUrl(Object object) {
        // A null input, an empty url or a detached fragment does nothing and fires no signal.
        if (object == null || getActivity() == null) return;
        String url = object.toString();
        if (url.length() == 0) return;
        fireSignal("onWillOpen", url);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
