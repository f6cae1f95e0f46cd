/*
 * Shares the text from buildMessage to the WhatsApp app selected in resolveInfo. It sends the
 * message as EXTRA_TEXT with ACTION_SEND to that component and starts it for a result under
 * WHATSAPP_CODE.
 */
package com.zentetix.miacore.social.sharers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.social.PackageRetriever;

import java.util.HashMap;

public class WhatsappSharer extends Sharer {

    public WhatsappSharer(Activity activity, ResolveInfo resolveInfo, HashMap<String, Object> contents) {
        super(activity, resolveInfo, contents);
    }

    @Override
    public void share() {
        Logger.onChannel(Channel.DEBUG, "# SHARING WITH WhatsappSharer");

        // Prepare the intent for whatsapp
        Intent whatsappIntent = new Intent(android.content.Intent.ACTION_SEND);
        whatsappIntent.setAction(Intent.ACTION_SEND);
        // The explicit component makes the intent open the resolved WhatsApp activity directly,
        // with no chooser.
        whatsappIntent.setComponent(new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name));
        whatsappIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        whatsappIntent.putExtra(Intent.EXTRA_TEXT, this.buildMessage());
        // The result is returned to the activity's onActivityResult under WHATSAPP_CODE.
        activity.startActivityForResult(whatsappIntent, PackageRetriever.WHATSAPP_CODE);
    }
}
