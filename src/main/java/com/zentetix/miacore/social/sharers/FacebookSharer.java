/*
 * Posts the shared content to the Facebook feed through SimpleFacebook, then reports the new post
 * to the loyalty service. share() builds a Feed from the base-class fields. If no session or token
 * is present, it stores the feed and its listener in fields and starts a login with this object as
 * the listener. onLogin then publishes the stored pair and clears it. When a publish completes,
 * the listener sends the post id, user id, session token, Facebook access token, section id and
 * content id to LoyaltyManager.
 */
package com.zentetix.miacore.social.sharers;

import android.app.Activity;
import android.content.pm.ResolveInfo;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.SessionProvider;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.LoyaltyManager;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Feed;
import com.sromku.simple.fb.entities.Privacy;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnPublishListener;

import java.util.HashMap;
import java.util.List;

public class FacebookSharer extends Sharer implements OnLoginListener {

    /**
     * These hold a post waiting for login. share() sets them together and onLogin clears them
     * together.
     */
    private Feed feedForCallback = null;
    private OnPublishListener onPublishListenerForCallback = null;

    public FacebookSharer(Activity activity, ResolveInfo resolveInfo, HashMap<String, Object> contents) {
        super(activity, resolveInfo, contents);
    }

    @Override
    public void share() {

        Logger.onChannel(Channel.DEBUG, "# SHARING WITH FacebookSharer");

        // LISTENER
        final OnPublishListener onPublishListener = new OnPublishListener() {
            @Override
            public void onComplete(String postId) {

                Logger.onChannel(Channel.DEBUG, "# COMPLETED! POST-ID : " + postId);

                // INITIALIZE LOYALTY
                HashMap<String, String> sharemap = new HashMap<>();
                // The user id comes from a string resource, not from the Facebook session.
                String user_id = activity.getResources().getString(R.string.user_id);
                sharemap.put("userid", user_id);
                String token = SessionProvider.getSessionToken(activity);
                sharemap.put("token", token);
                sharemap.put("post_id", postId);
                // This reads the Facebook access token held at completion time, which is the token
                // used to publish.
                sharemap.put("access_token", SimpleFacebook.getInstance().getAccessToken().getToken());
                // The section id is sent as the content type, and a missing key becomes an empty
                // string.
                sharemap.put("content_type", contents.get("sectionId") != null ? contents.get("sectionId").toString() : "");
                sharemap.put("content_id", contents.get("contentId") != null ? contents.get("contentId").toString() : "");
                LoyaltyManager.loyaltyCall(activity, sharemap, LoyaltyManager.CallType.SHARE_FACEBOOK);
            }
        };

        // FEED
        Feed.Builder builder = new Feed.Builder();
        if ( Title != null && Title.length() > 1 )
            builder.setName(Title); // title
        if ( Description != null && Description.length() > 1 )
            builder.setDescription(Description); // sub-title
        if ( Url != null && Url.length() > 1 )
            builder.setLink(Url); // link for the post
        if ( Image != null && Image.length() > 1 )
            builder.setPicture(Image); // LEFT-SIDE IMAGE!
        // If neither Url nor Image has more than one character, the post still gets a link: the
        // app default URL read from IPConstants.
        if ( (Url == null || Url.length() <= 1) && (Image == null || Image.length() <= 1) )
            builder.setLink(IPConstants.getKeySafely("app_std_app_default_url"));

        // The post is published with public visibility.
        Privacy privacy = new Privacy.Builder().setPrivacySettings(Privacy.PrivacySettings.EVERYONE).build();
        builder.setPrivacy(privacy);
        // The caption is always the app name from resources.
        builder.setCaption(activity.getResources().getString(R.string.app_name));

        final Feed feed = builder.build();


        // FACEBOOK VALIDATION
        if ( SimpleFacebook.getInstance() == null || SimpleFacebook.getInstance().getAccessToken() == null || SimpleFacebook.getInstance().getToken() == null ) {
            // The feed and listener are kept so onLogin can publish them once the session exists.
            feedForCallback = feed;
            onPublishListenerForCallback = onPublishListener;
            SimpleFacebook.getInstance().login(this);
        }
        else {
            SimpleFacebook.getInstance().publish(feed, true, onPublishListener);
        }

    }

    @Override
    public void onFail(String reason) {

    }

    @Override
    public void onException(Throwable throwable) {

    }

    /**
     * This publishes only when both pending values are set, then clears them so a later login
     * callback does not post the same feed again.
     */
    @Override
    public void onLogin(String accessToken, List<Permission> acceptedPermissions, List<Permission> declinedPermissions) {

        if ( feedForCallback != null && onPublishListenerForCallback != null ) {
            SimpleFacebook.getInstance().publish(feedForCallback, true, onPublishListenerForCallback);
            feedForCallback = null;
            onPublishListenerForCallback = null;
        }

    }

    @Override
    public void onCancel() {

    }
}
