/*
 * Writes any received value to the debug log channel, tagged with what onUidRequested returns and
 * with a prefix taken from args.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

/**
 * Writes whatever reaches its "log" receptor to the debug channel, prefixed by args.prefix.
 */
@Receptors({@Receptor({"log", "log"})})
public class MIALog extends MIABaseComponent {

    private String prefix = "";

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        try {
            prefix = getComponent().optJSONObject("args").optString("prefix");
        } catch (Exception e) {
        }
        componentIsReady();
    }

    @Override
    public Object onMessageReceived(String uid, String name, Object object) {
        return null;
    }

    private void log(Object object) {
        // The value is joined as text, so null appears as "null". For example, with onUidRequested
        // giving "a1" and prefix "cart", input 3 logs "# MIALog a1 cart: 3".
        Logger.onChannel(Channel.DEBUG, "# MIALog " + onUidRequested() + " " + prefix + ": " + object);
    }
}
