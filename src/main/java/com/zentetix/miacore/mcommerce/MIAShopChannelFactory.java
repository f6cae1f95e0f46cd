/*
 * Keeps an in-memory list of cart channels and finds them by key, comparing keys while ignoring
 * case.
 */
package com.zentetix.miacore.mcommerce;

import java.util.ArrayList;

public class MIAShopChannelFactory {

    public static final String kTestCartChannel = "testChannel";
    private ArrayList<MIAShopCartChannel> channels;

    public MIAShopChannelFactory() {
        if (this.channels == null) {
            this.channels = new ArrayList<>();
        }
    }

    /**
     * Adds a channel even if the key already exists; lookup then returns the first one registered.
     */
    public void registerNewChannelWithKey(String key) {
        this.channels.add(new MIAShopCartChannel(key));
    }

    public MIAShopCartChannel cartChannelFromKey(String key) {
        for (MIAShopCartChannel c : this.channels) {
            // Channels with a null ID are skipped.
            if (c.getChannelID() != null && c.getChannelID().equalsIgnoreCase(key)) {
                return c;
            }
        }
        return null;
    }
}
