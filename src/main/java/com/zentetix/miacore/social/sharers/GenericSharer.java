/*
 * Shares to any app picked in resolveInfo that has no dedicated sharer. It sends the text from
 * buildMessage with ACTION_SEND to that app's component and expects no result back.
 */
package com.zentetix.miacore.social.sharers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.HashMap;

public class GenericSharer extends Sharer {

    public GenericSharer(Activity activity, ResolveInfo resolveInfo, HashMap<String, Object> contents) {
        super(activity, resolveInfo, contents);
    }

    @Override
    public void share() {

        Logger.onChannel(Channel.DEBUG, "# SHARING WITH GenericSharer");

        // Prepare the generic intent
        Intent genericIntent = new Intent(android.content.Intent.ACTION_SEND);
        // No setType call is made, so the intent has no MIME type, and the explicit component
        // alone picks the receiver.
        genericIntent.setAction(Intent.ACTION_SEND);
        genericIntent.setComponent(new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name));
        genericIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        genericIntent.putExtra(Intent.EXTRA_TEXT, this.buildMessage());
        // It is started without a request code, unlike the email, Twitter and WhatsApp sharers, so
        // no result returns to the activity.
        activity.startActivity(genericIntent);

    }
}
