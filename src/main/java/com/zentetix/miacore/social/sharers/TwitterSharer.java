/*
 * Shares the text from buildMessage to the Twitter app selected in resolveInfo. It sends the
 * message as EXTRA_TEXT to that app's component and starts it for a result under TWITTER_CODE.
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

public class TwitterSharer extends Sharer {

    public TwitterSharer(Activity activity, ResolveInfo resolveInfo, HashMap<String, Object> contents) {
        super(activity, resolveInfo, contents);
    }

    @Override
    public void share() {
        Logger.onChannel(Channel.DEBUG, "# SHARING WITH TwitterSharer");

        // Prepare the intent for twitter
        Intent twitterIntent = new Intent(android.content.Intent.ACTION_VIEW);
        // This replaces the ACTION_VIEW passed to the constructor, so the intent is actually sent
        // as ACTION_SEND.
        twitterIntent.setAction(Intent.ACTION_SEND);
        // Naming the selected app's component routes the intent to it directly, without showing a
        // chooser.
        twitterIntent.setComponent(new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name));
        twitterIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        twitterIntent.putExtra(Intent.EXTRA_TEXT, this.buildMessage());
        // The request code lets the activity's onActivityResult tell a Twitter share apart from
        // the other sharers' results.
        activity.startActivityForResult(twitterIntent, PackageRetriever.TWITTER_CODE);
    }//RequestCode para Twitter
}
