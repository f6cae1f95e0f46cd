/*
 * Applies app_settings entries to a detail view's sync strip: a label text view, a time text view,
 * and their container's background. Each static method returns the view it was given and changes
 * only what the matching key supplies. A NumberFormatException is printed and swallowed, leaving
 * earlier changes in place.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The Class CustomSyncLayoutView.
 */
public final class CustomSyncLayoutView implements IView {
    
    /**
     * Sets the custom sync bar text.
     * 
     * @param tv the m p bar text view
     * @return the text view
     */
    public static TextView setCustomSyncBarText(TextView tv, Context mContext) {
        Typeface typeface;
        try {
            // The color is read with app_settings.get, while font and size go through
            // getKeySafely. tv is dereferenced only when a key is present, so with no matching
            // keys a null tv is returned unchanged.
            if (IPConstants.app_settings.containsKey("app_std_detail_view_sync_text_color")) {
                tv.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_detail_view_sync_text_color")));
            }
            if (IPConstants.app_settings.containsKey("app_std_detail_view_sync_text_font_android")) {
            	typeface = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_detail_view_sync_text_font_android"));
            	tv.setTypeface(typeface);
            }
            if (IPConstants.app_settings.containsKey("app_std_detail_view_sync_text_size")) {
                // Size is applied last and in scaled pixels: "14.5" gives 14.5sp, while a
                // non-numeric value aborts only this step.
                tv.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_detail_view_sync_text_size")).floatValue());
            }          
                     
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return tv;
    }
    
    
    /**
     * Sets the custom sync bar time.
     * 
     * @param tv the sync time text view
     * @return the text view
     */
    public static TextView setCustomSyncBarTime(TextView tv, Context mContext) {
        Typeface typeface;
        try {
            // Mirrors setCustomSyncBarText with the _time_ keys, so the time can be styled apart
            // from the label.
            if (IPConstants.app_settings.containsKey("app_std_detail_view_sync_time_text_color")) {
                tv.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_detail_view_sync_time_text_color")));
            }
            if (IPConstants.app_settings.containsKey("app_std_detail_view_sync_time_text_font_android")) {
            	typeface = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_detail_view_sync_time_text_font_android"));
            	tv.setTypeface(typeface);
            }
            if (IPConstants.app_settings.containsKey("app_std_detail_view_sync_time_text_size")) {
                tv.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_detail_view_sync_time_text_size")).floatValue());
            }          
                     
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return tv;
    }
    
    /**
     * Sets the sync bar layout bg.
     * 
     * @param syncLayout the sync layout
     * @return the linear layout
     */
    public static LinearLayout setSyncBarLayoutBG(LinearLayout syncLayout, Context mContext) {

        try {
            Drawable syncBg = null;
            int syncFill = 0;
            
            // Nothing changes unless the color value is non-null, and the image key is only
            // considered inside this branch.
            if (IPConstants.getKeySafely("app_std_detail_view_sync_bg_color") != null) {
                // For "clear" in any letter case, syncBg stays null, so the background is removed
                // unless the image below replaces it.
                if (!IPConstants.getKeySafely("app_std_detail_view_sync_bg_color").equalsIgnoreCase("clear")) {
                    
                    syncFill = ColorParser.parseColor(IPConstants.app_settings.get("app_std_detail_view_sync_bg_color"));
                    // Fill and stroke get the same color, so the strip shows as one flat color.
                    syncBg = CustomGradientDrawable.getShapedDrawable(0, syncFill, syncFill, 1, null);
                }

                // Override bg in case of image
            
                if (IPConstants.app_settings.containsKey("app_std_detail_view_sync_bg_image")) {
                    // A present image key replaces the color drawable even when loading returns
                    // null, in which case the background is cleared.
                    syncBg = (BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_std_detail_view_sync_bg_image"), mContext);
                }
            
                syncLayout.setBackgroundDrawable(syncBg);
            }
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return syncLayout;
    }
}
