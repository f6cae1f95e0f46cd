/*
 * Base class for every sharer. The constructor flattens the contents map into string fields with
 * defaults and turns Image into a CDN URL sized to the screen width. buildMessage assembles the
 * shared text from those fields. Subclasses implement share() and send the fields or the message
 * to the app described by resolveInfo.
 */
package com.zentetix.miacore.social.sharers;

import android.app.Activity;
import android.content.pm.ResolveInfo;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;

public abstract class Sharer {

    protected Activity activity;
    protected ResolveInfo resolveInfo;
    protected HashMap<String, Object> contents;

    /**
     * The constructor sets each of these to a string, using "" for an absent key, except Url,
     * which falls back to the default app URL.
     */
    protected String Id;
    protected String Url;
    protected String Title;
    protected String Description;
    protected String Image;
    protected String sectionId;
    protected String contentType;
    protected String contentId;
    protected HashMap<String, String> adMap;

    public Sharer(Activity activity, ResolveInfo resolveInfo, HashMap<String, Object> contents) {
        this.activity = activity;
        this.resolveInfo = resolveInfo;
        this.contents = contents;
        this.Id = contents.get("Id") != null ? contents.get("Id").toString() : "";
        // A missing Url becomes the "app_std_app_default_url" value, so later checks on Url
        // usually find a link.
        this.Url = contents.get("Url") != null && contents.get("Url") != "" ? contents.get("Url").toString() : IPConstants.getKeySafely("app_std_app_default_url");
        this.Title = contents.get("Title") != null ? contents.get("Title").toString() : "";
        this.Description = contents.get("Description") != null ? contents.get("Description").toString() : "";
        this.Image = contents.get("Image") != null ? contents.get("Image").toString() : "";
        this.sectionId =  contents.get("sectionId") != null ? contents.get("sectionId").toString() : "";
        // contentType is read from the "sectionId" key, so it always equals sectionId.
        this.contentType = contents.get("sectionId") != null ? contents.get("sectionId").toString() : "";
        this.contentId = contents.get("contentId") != null ? contents.get("contentId").toString() : "";
        // A non-empty Image is rewritten as base_cdn + user_id + "/" + width + "x" + width + "/" +
        // Image. For example, a 1080-pixel-wide screen and "pic.jpg" give base_cdn + user_id +
        // "/1080x1080/pic.jpg". Both sizes use the width, so the requested image is square.
        if ( Utils.isNotEmpty(Image) && Image.length() > 1 ) {
            Image = IPConstants.getKeySafely("base_cdn")+activity.getResources().getString(R.string.user_id)+"/"+activity.getResources().getDisplayMetrics().widthPixels+"x"+activity.getResources().getDisplayMetrics().widthPixels+"/"+ Image;
        }
    }

    protected String buildMessage() {

        String message = "";

        // FORMAT -> <TITLE> <DESCRIPTION> <LINK> <BY: APP-NAME>
        if ( Title != null && Title.length() > 1 )
            message += Title;
        // A newline is added only once the message has more than one character, so an empty title
        // adds no leading blank line.
        if ( message.length() > 1 )
            message += "\n";
        if ( Description != null && Description.length() > 1 ) {
            message += Description;
        }


        if ( message.length() > 1 )
            message += "\n";
        // The link slot prefers Url, then the CDN image URL, then the default app URL.
        if ( Url != null && Url.length() > 1 ) {
            message += Url;
        } else if ( (Image != null && Image.length() > 1) ) {
            message += Image;
        } else {
            message += IPConstants.getKeySafely("app_std_app_default_url");
        }




        if ( message.length() > 1 )
            message += "\n";
        // The "shared by" suffix with the app name is always appended, even when every other field
        // is empty.
        message += activity.getResources().getString(R.string.shared_by);
        message += " ";
        message += activity.getResources().getString(R.string.app_name);

        Logger.onChannel(Channel.DEBUG, "# message to be shared : \n" + message);

        return message;
    }

    /**
     * Each subclass decides how to hand the content to its target app.
     */
    public abstract void share();
}
