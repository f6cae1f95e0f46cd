/*
 * Picks the Sharer subclass for an IntentType and runs its share with the given activity, resolved
 * app and target map. A new sharer is built on every call, so no sharer state carries over from
 * one share to the next.
 */
package com.zentetix.miacore.social;

import android.app.Activity;
import android.content.pm.ResolveInfo;

import com.zentetix.miacore.social.sharers.EmailSharer;
import com.zentetix.miacore.social.sharers.FacebookSharer;
import com.zentetix.miacore.social.sharers.GenericSharer;
import com.zentetix.miacore.social.sharers.MessageSharer;
import com.zentetix.miacore.social.sharers.Sharer;
import com.zentetix.miacore.social.sharers.TwitterSharer;
import com.zentetix.miacore.social.sharers.WhatsappSharer;

import java.util.HashMap;

public class ShareIntentDispatcher
{
    public enum IntentType
    {
        FACEBOOK,
        TWITTER,
        WHATSAPP,
        EMAIL,
        MESSAGE,
        GENERIC
    }

    public static void dispatchIntent(IntentType type, Activity activity, ResolveInfo resolveInfo, HashMap<String, Object> targetHashMap)
    {
        Sharer sharer = null;

        // Each enum value has its own case, so sharer is set for any non-null type.
        switch (type)
        {
            case FACEBOOK:
                sharer = new FacebookSharer(activity, resolveInfo, targetHashMap);
                break;
            case TWITTER:
                sharer = new TwitterSharer(activity, resolveInfo, targetHashMap);
                break;
            case WHATSAPP:
                sharer = new WhatsappSharer(activity, resolveInfo, targetHashMap);
                break;
            case EMAIL:
                sharer = new EmailSharer(activity, resolveInfo, targetHashMap);
                break;
            case MESSAGE:
                sharer = new MessageSharer(activity, resolveInfo, targetHashMap);
                break;
            case GENERIC:
                sharer = new GenericSharer(activity, resolveInfo, targetHashMap);
                break;
        }

        // Exceptions from share are printed and not rethrown, so the caller gets no sign that the
        // share failed.
        try
        {
            sharer.share();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
