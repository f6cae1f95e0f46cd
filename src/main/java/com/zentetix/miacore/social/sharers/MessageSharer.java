package com.zentetix.miacore.social.sharers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.HashMap;

/**
 * Sends the message to the SMS/MMS app in resolveInfo, as EXTRA_TEXT and as the "sms_body" that
 * messaging apps read, without waiting for a result.
 */
public class MessageSharer extends Sharer {

    public MessageSharer(Activity activity, ResolveInfo resolveInfo, HashMap<String, Object> contents) {
        super(activity, resolveInfo, contents);
    }

    @Override
    public void share() {
        Logger.onChannel(Channel.DEBUG, "# SHARING WITH MessageSharer");

        // Prepare the intent for the messaging app
        String message = this.buildMessage();
        Intent messageIntent = new Intent(android.content.Intent.ACTION_SEND);
        messageIntent.setType("text/plain");
        // The explicit component sends the intent straight to the chosen app, with no chooser
        // shown.
        messageIntent.setComponent(new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name));
        messageIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        messageIntent.putExtra(Intent.EXTRA_TEXT, message);
        // The same text goes under both extras so apps reading either one get the body.
        messageIntent.putExtra("sms_body", message);
        // startActivity throws ActivityNotFoundException if that component cannot be started.
        activity.startActivity(messageIntent);
    }
}
