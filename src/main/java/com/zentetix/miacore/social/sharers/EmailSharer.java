/*
 * Shares the content through the email app chosen in resolveInfo. It builds an ACTION_SEND intent
 * with the "message/rfc822" type, puts the title in the subject and the text from buildMessage in
 * the body, and starts that app for a result.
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

public class EmailSharer extends Sharer {

    public EmailSharer(Activity activity, ResolveInfo resolveInfo, HashMap<String, Object> contents) {
        super(activity, resolveInfo, contents);
    }

    @Override
    public void share() {
        Logger.onChannel(Channel.DEBUG, "# SHARING WITH EmailSharer");
        // Prepare the intent for email
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        //sử lý đề tài bài viết
        String subject_title = "";
        // A title needs more than one character to be used, so "A" gives an empty subject. The
        // Sharer constructor replaces a missing title with "", so it is never null here.
        if ( Title != null && Title.length() > 1 )
            subject_title = Title;
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject_title);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, this.buildMessage());
        // An explicit component sends the intent straight to the selected app rather than to a
        // chooser.
        emailIntent.setComponent(new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name));
        emailIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The result comes back to the activity's onActivityResult under EMAIL_CODE, so the caller
        // can tell it apart from the other sharers' results.
        activity.startActivityForResult(emailIntent, PackageRetriever.EMAIL_CODE);
    }

}
