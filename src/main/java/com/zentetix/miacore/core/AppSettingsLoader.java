/*
 * Rebuilds the shared IPConstants.app_settings map from the app settings table each time
 * getAppLife runs, and hands back the database helper. Plain rows map their key to their value.
 * Image rows map a key without its density suffix to the variant name that fits the screen
 * density. State is kept in static fields, so the context, density and helper from the last call
 * stay in place between calls.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.database.Cursor;

import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class AppSettingsLoader implements IAppSettingsLoader {

    // ====================================================================================================
    // Data
    // ====================================================================================================
    private static Context mContext; // Android context
    /**
     * Read by cursorToHashMap, so getAppLife must set it before the cursor is parsed.
     */
    private static float mDensity = 1.0f;
    private static SQLiteHelper mDatabaseHelper;

    // ====================================================================================================
    // Methods
    // ====================================================================================================

    /**
     * Load App Life
     * @param context - Interacting context
     */
    public static SQLiteHelper getAppLife(Context context) {
        Cursor c = null;
        mContext = context;

        // The map is replaced before any check, so a null context or a failed read leaves it empty
        // rather than still holding the previous settings.
        IPConstants.app_settings = new HashMap<String, String>();
        mDensity = Utils.getDensity(mContext); // Getting density

        if(mContext != null && mDensity > 0) {
            try {
                mDatabaseHelper = SQLiteHelper.getInstance(mContext);
                if(mDatabaseHelper != null) {
                    mDatabaseHelper.getDB();

                    if(mDatabaseHelper != null) {
                        if ((c = mDatabaseHelper.getPartialSettings(mDatabaseHelper.getAppSettingsCount(),0)) != null) {// APP SETTINGS
                            cursorToHashMap(c);
                        }
                        Utils.manageCursor(c);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Returns the helper from this call or an earlier one; it stays null if no call has ever
        // reached getInstance.
        return mDatabaseHelper;
    }

    private static Map<String,String> cursorToHashMap(Cursor cursor) {
        if ((cursor) != null) {
            cursor.moveToFirst();

            if (cursor.getCount() > 0) {
                while (!cursor.isAfterLast()) {

                    // A null type or value makes this line throw. The catch in getAppLife absorbs
                    // the exception and keeps the rows already added.
                    if (!cursor.getString(cursor.getColumnIndex("type")).equalsIgnoreCase("image")) { //fr images no value so skip
                        if (!cursor.getString(cursor.getColumnIndex("value")).equals("")) {
                            IPConstants.app_settings.put(cursor.getString(cursor.getColumnIndex("key")), cursor.getString(cursor.getColumnIndex("value")));
                        }
                    } else { // NEED TO FIND VALID PLACE FOR MULTIPLE IMAGES SETTINGS
                        // Both density rows of one image collapse into one entry whose value
                        // depends only on mDensity. For example, on a 2.0 screen a logo_ldpi row
                        // with 200 bytes of content maps logo to logo_hdpi. Rows whose content is
                        // one byte or less add nothing.
                        String mKey = cursor.getString(cursor.getColumnIndex("key")).replace("_ldpi","").replace("_hdpi","");

                        if(mDensity > 1.0f) {
                            if(cursor.getBlob(cursor.getColumnIndex("content")) != null && cursor.getBlob(cursor.getColumnIndex("content")).length > 1)
                                IPConstants.app_settings.put(mKey, mKey + "_hdpi");
                        } else {
                            if(cursor.getBlob(cursor.getColumnIndex("content")) != null && cursor.getBlob(cursor.getColumnIndex("content")).length > 1)
                                IPConstants.app_settings.put(mKey, mKey + "_ldpi");
                        }
                    }
                    cursor.moveToNext();
                }
            }
            Utils.manageCursor(cursor);
        }
        return IPConstants.app_settings;
    }

}
