package com.zentetix.miacore.provider.factories;

import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.Type;

/**
 * Factory of push notification handlers; the base library registers no provider, apps add theirs
 * with addCustomProvider.
 */
public class PushNotification extends Factory {

    @Override
    public Type getType() {
        // This is the only override; everything else comes from Factory.
        return Type.PUSH_NOTIFICATION;
    }
}
