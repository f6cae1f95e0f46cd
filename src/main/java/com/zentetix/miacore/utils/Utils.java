/*
 * Gathers static helpers used across the app: reading screen metrics and converting units, parsing
 * strings and numbers, and turning Gson LinkedTreeMap, HashMap, Intent extras and Cursor rows into
 * maps or lists of strings. It also formats currency, builds state-aware drawables for buttons and
 * borders, and sends a retrying form POST that registers a push device token. Many methods catch
 * their own exceptions and return an empty, zero or null default instead of throwing. Shared state
 * lives in three static fields: an atomic view-id counter, a cached app version string, and a
 * three-state flag caching the external-storage write test. In the currency path, the formatted
 * string is passed on to symbolToCodeMap and alterSymbolPosition.
 */
package com.zentetix.miacore.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.AppPreference;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.EComProductsGridViewActivity;
import com.zentetix.miacore.core.IoUtils;
import com.zentetix.miacore.core.JSONParser;
import com.zentetix.miacore.core.LocationsListActivity;
import com.zentetix.miacore.core.NewsListActivity;
import com.zentetix.miacore.core.NumberUtils;
import com.zentetix.miacore.core.ServicesListActivity;
import com.zentetix.miacore.core.StaffsListActivity;
import com.zentetix.miacore.core.StyleModel;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so callers use the class name directly and no instance state exists.
 */
public class Utils {

    /**
     * Delay in milliseconds that runAnumation uses on older platforms; 1000 ms / 60 frames is
     * about 16.7 ms, so one frame at 60 fps.
     */
    private static final int SIXTY_FPS_INTERVAL = 16;

    /**
     * Returns 2 when the device reports OpenGL ES 2.0 or newer, else 1. reqGlEsVersion packs the
     * major version into the upper 16 bits and the minor into the lower 16, so 0x20000 is 2.0 and
     * 0x30000 (3.0) also passes the check.
     */
    public static int getVersionFromPackageManager(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        if (configurationInfo.reqGlEsVersion >= 0x20000) {
            // Supports OpenGL ES 2.0 or higher
            return 2;
        }

        return 1;
    }

    /**
     * Reads the width half of a pattern such as "320X480": the text before the uppercase "X" is
     * either the word deviceWidth (any case), which gives the real display width, or an integer. A
     * lowercase separator is not split, so "320x480" reaches parseInt whole, throws, and yields 0;
     * a null pattern also ends in 0.
     */
    public static int getScaleWidth(Context context, String pattern) {

        int width = 0;
        try {
            String[] split = pattern.split("X");
            if (split[0].compareToIgnoreCase("deviceWidth") == 0)
                width = Utils.getDisplayWidth(context);
            else
                width = Integer.parseInt(split[0]);

        } catch (Exception ex) {
            // something went wrong, revert to 0 for control reasons
        }
        return width;
    }

    /**
     * Copies the list's map references into an array of the same size and order; a null or empty
     * list gives a zero-length array rather than null.
     */
    public static HashMap[] parseArrayListMapToArray(ArrayList<HashMap> items) {
        HashMap[] ret_item = new HashMap[0];
        if (items != null && items.size() > 0) {
            ret_item = new HashMap[items.size()];
            for (int i = 0; i < items.size(); i++) {
                ret_item[i] = items.get(i);
            }
        }

        return ret_item;
    }

    /**
     * Same as parseArrayListMapToArray, but each LinkedTreeMap is first shallow-copied into a
     * HashMap through parseLinkedTreeMapToHashMap, so nested values are still shared with the
     * source.
     */
    public static HashMap[] parseArrayListLinkedMapToArray(ArrayList<LinkedTreeMap> items) {
        HashMap[] ret_item = new HashMap[0];
        if (items != null && items.size() > 0) {
            ret_item = new HashMap[items.size()];
            for (int i = 0; i < items.size(); i++) {
                ret_item[i] = Utils.parseLinkedTreeMapToHashMap(items.get(i));
            }
        }

        return ret_item;
    }

    /**
     * List-returning twin of parseArrayListLinkedMapToArray; a null or empty input gives a new
     * empty ArrayList.
     */
    public static ArrayList<HashMap> parseArrayListLinkedMapToArrayList(ArrayList<LinkedTreeMap> items) {
        ArrayList<HashMap> ret_item = new ArrayList<>();
        if (items != null && items.size() > 0) {

            for (int i = 0; i < items.size(); i++) {
                ret_item.add(parseLinkedTreeMapToHashMap(items.get(i)));
            }
        }


        return ret_item;
    }

    /**
     * Callers must pass a non-null list, because the array is sized from items.size() before the
     * check; an empty list gives a zero-length array.
     */
    public static HashMap[] parseArrayListLinkedMapToHashMapArray(ArrayList<LinkedTreeMap> items) {
        HashMap[] ret_item = new HashMap[items.size()];
        if (items != null && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                ret_item[i] = parseLinkedTreeMapToHashMap(items.get(i));
            }
        }

        return ret_item;
    }

    /**
     * Height half of the same "WIDTHXHEIGHT" pattern: "320X480" gives 480, and
     * "deviceWidthXdeviceHeight" gives the display height. A pattern with no "X" has no second
     * element, the index error is caught, and the result is 0.
     */
    public static int getScaleHeight(Context context, String pattern) {

        int height = 0;
        try {
            String[] split = pattern.split("X");
            if (split[1].compareToIgnoreCase("deviceHeight") == 0)
                height = Utils.getDisplayHeight(context);
            else
                height = Integer.parseInt(split[1]);

        } catch (Exception ex) {
            // something went wrong, revert to 0 for control reasons
        }
        return height;
    }

    /**
     * Looks up a string resource by its resource name in the app's own package. A missing name
     * makes getIdentifier return 0 and getString throw; that is caught, so the caller gets the key
     * back unchanged, for example "foo" returns "foo".
     */
    public static String getLocalizedString(String key, Context context) {
        String ret = "";
        // Mapping null to "" means the fallback at the end returns "" and never null.
        if (key == null)
            key = "";

        try {
            if (key != null && key.length() > 0) {
                int identifier = context.getResources().getIdentifier(key, "string", context.getPackageName());
                ret = context.getString(identifier);
            }

        } catch (Exception ex) {

        }
        // Also catches a resource that exists but holds an empty string; the key is shown instead.
        if (ret == null || ret.length() == 0)
            ret = key;
        return ret;

    }

    /**
     * Version cache read by getAppVersion; while it is non-empty, that value is returned without
     * querying PackageManager.
     */
    private static String app_version = "";

    /**
     * Returns versionName from the package's own PackageInfo, or "" when the lookup throws.
     */
    public static String getAppVersion(Context context) {
        String app_version_;
        if (app_version != null && app_version.length() > 0)
            app_version_ = app_version;
        else {
            try {
                PackageManager manager = context.getPackageManager();
                PackageInfo info = manager.getPackageInfo(
                        context.getPackageName(), 0);
                app_version_ = info.versionName;
            } catch (Exception ex) {
                ex.printStackTrace();
                app_version_ = "";
            }
        }
        return app_version_;
    }

    /**
     * Generates a view id; values stay within 1..0x00FFFFFF.
     *
     * @return a generated ID value
     */
    public static int generateViewId() {
        // Lock-free loop: read the counter, compute its successor, and publish it only if no other
        // thread changed the counter in between; a failed compareAndSet retries with the fresh
        // value. The value returned is the one read before incrementing. Wrapping past 0x00FFFFFF
        // keeps ids out of 0 and out of ids whose high byte is set, which the platform uses for
        // resource-generated ids. Example: a counter at 0x00FFFFFF returns 0x00FFFFFF and leaves 1
        // behind.
        for (; ; ) {
            final int result = sNextGeneratedId.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * Starts at 1, so the first generated id is 1; it is shared by every caller in the process.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Computes the MD5 digest of the UTF-8 bytes of content and returns it as 32 lowercase hex
     * characters. When a checked exception is thrown, it is printed and "" is returned.
     */
    public static String getChecksum(String content) {

        MessageDigest md;
        String checksum = "";
        try {
            md = MessageDigest.getInstance("MD5");

            InputStream fis = new ByteArrayInputStream(content.getBytes("UTF-8"));

            byte[] dataBytes = new byte[1024];

            int nread = 0;

            // The in-memory stream is fed to the digest in chunks of up to 1024 bytes; the result
            // matches a single update over all bytes.
            while ((nread = fis.read(dataBytes)) != -1) {
                md.update(dataBytes, 0, nread);
            }
            byte[] mdbytes = md.digest();

            StringBuffer sb = new StringBuffer("");
            for (int i = 0; i < mdbytes.length; i++) {
                // Masking with 0xff turns the signed byte into 0..255, and adding 0x100 makes the
                // hex text exactly three digits, so substring(1) leaves a zero-padded pair.
                // Example: byte 0x0A gives 10+256=266, which is "10a" and becomes "0a"; byte -1
                // gives 255+256=511, which is "1ff" and becomes "ff".
                sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16)
                        .substring(1));
            }

            checksum = sb.toString();


            fis.close();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return checksum;
    }

    /**
     * ACTION_SENDTO with a mailto URI is resolved only by apps that handle that scheme; if none is
     * installed, startActivity throws ActivityNotFoundException, which this method does not catch.
     */
    public static void sendMail(Activity activity, String mail) {
        Intent intent = new Intent(android.content.Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + mail));
        activity.startActivity(intent);
    }

    /**
     * Shows a confirmation dialog whose message is the resource text followed by the number and
     * "?". The call itself is placed only after the user confirms and the permission request
     * reports a grant; Cancel just dismisses the dialog. Any exception while building or showing
     * the dialog is printed and swallowed.
     */
    public static void callPhone(final Activity activity, final String tel) {

        try {
            AlertDialog.Builder customdialog = new AlertDialog.Builder(
                    activity);

            customdialog.setTitle(R.string.really_call_title);
            String str = activity.getResources().getString(
                    R.string.really_call_message);
            str += " " + tel + "?";

            customdialog.setMessage(str);
            customdialog.setPositiveButton(R.string.call,
                    new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(
                                android.content.DialogInterface dialog, int which) {
                            try {
                                // The permission request completes asynchronously, so the call
                                // intent is started inside the callback rather than after this
                                // line.
                                PermissionManager.getInstance().buildRequest(activity, new String[]{Manifest.permission_group.PHONE}, new ResponseCallback() {
                                    @Override
                                    public void onResponseReady(ArrayList<String> groupsRequested, ArrayList<Permission> granted, ArrayList<Permission> denied) {
                                        // Any granted permission from the requested group is
                                        // enough; if everything is denied, nothing happens and no
                                        // message is shown.
                                        if (granted.size() > 0) {

                                            Intent intent = new Intent(
                                                    Intent.ACTION_CALL, Uri
                                                    .parse("tel:" + tel));
                                            activity.startActivity(intent);
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

            customdialog.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

            customdialog.show();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Reads widthPixels through the application context; returns 0 if anything in the chain
     * throws.
     */
    public static int getDisplayWidth(Context context) {
        int width = 0;
        try {
            width = context.getApplicationContext().getResources().getDisplayMetrics().widthPixels;
        } catch (Exception e) {
        }
        return width;
    }

    /**
     * Same as getDisplayWidth, for heightPixels.
     */
    public static int getDisplayHeight(Context context) {
        int height = 0;
        try {
            height = context.getApplicationContext().getResources().getDisplayMetrics().heightPixels;
        } catch (Exception e) {

        }
        return height;
    }

    public static double getDisplayRatio(Context context) {
        // Uses double division, so a width of 0 yields Infinity (or NaN when both are 0) rather
        // than an exception. Example: 1920 / 1080.0 is about 1.78.
        return getDisplayHeight(context) / (double) getDisplayWidth(context);
    }

    /**
     * Turns a primitive wrapper, String or ArrayList into text; any other type, including null,
     * yields "". Floats keep their fraction, while Doubles are cut at the dot: 3.75 as a Float
     * gives "3.75", but as a Double it gives "3". Lists are encoded as JSON by JSONParser.
     */
    public static String parseObjectToString(Object value) {
        String val = "";

        if (value instanceof String)
            val = (String) value;

        else if (value instanceof Float)
            val = String.valueOf(((Float) value));

        else if (value instanceof Double) {
            val = String.valueOf(((Double) value));
            String[] split = val.split("\\.");
            if (split.length == 2)
                val = val.split("\\.")[0];

        } else if (value instanceof Integer)
            val = String.valueOf(((Integer) value));

        else if (value instanceof Long)
            val = String.valueOf(((Long) value));

        else if (value instanceof Boolean)
            val = String.valueOf(((Boolean) value));

        else if (value instanceof ArrayList)
            val = JSONParser.getInstance().encode((ArrayList<HashMap>) value);

        return val;
    }

    /**
     * Walks every style's "items" array in order and returns the first item whose "id" equals
     * templateName or component_uid, ignoring case. Styles without items are skipped. When nothing
     * matches, or styles is null or empty, a new empty JSONObject is returned rather than null.
     */
    public static JSONObject getStyle(String component_uid, String templateName, JSONArray styles) {

        if (styles != null && styles.length() > 0)
            for (int i = 0; i < styles.length(); i++) {

                JSONArray items = styles.optJSONObject(i).optJSONArray("items");
                if (items != null && items.length() > 0)
                    for (int j = 0; j < items.length(); j++) {

                        JSONObject object = items.optJSONObject(j);

                        if (object.optString("id") != null && (object.optString("id").equalsIgnoreCase(templateName) || object.optString("id").compareToIgnoreCase(component_uid) == 0))
                            return object;

                    }

            }

        return new JSONObject();

    }

    /**
     * Swaps the first and third dash-separated parts, keeping the middle one: "1-2-3" becomes
     * "3-2-1". The input needs at least three parts, or the index access throws.
     */
    public static String revertDate(String date) {

        String[] split = date.split("\\-");
        return split[2] + "-" + split[1] + "-" + split[0];

    }

    /**
     * status_ is used directly as the index into the loyalty_status string array, so it must be
     * within 0..length-1.
     */
    public static String getLoyaltyLabelByStatus(Context context, int status_) {
        String[] stringArray = context.getResources().getStringArray(R.array.loyalty_status);

        return stringArray[status_];

    }

    /**
     * Keeps the text before the first dot: "12.50" becomes "12", and a string without a dot comes
     * back whole. A null input makes split throw; that is caught and null is returned.
     */
    public static String parseFloatString(String floatString) {
        String ret = floatString;
        try {
            ret = floatString.split("\\.")[0];

        } catch (Exception ex) {

        }
        return ret;
    }

    /**
     * Starts at 1 and adds each character's code plus its index: "AB" gives 1 + (65+0) + (66+1) =
     * 133. A null or empty string gives 1. Long strings can overflow int and wrap around.
     */
    public static int getCharsSum(String string) {
        int val = 1;
        if (string != null && string.length() != 0) {
            for (int i = 0; i < string.length(); i++) {
                val += (int) (string.charAt(i)) + i;
            }
        }


        return val;

    }

    /**
     * A null activity yields an empty map instead of an exception.
     */
    public static HashMap<String, Object> getBundleValues(Activity activity) {
        return activity != null ? getBundleValues(activity.getIntent()) : new HashMap<String, Object>();
    }

    /**
     * Copies every extra into a new map by asking getBundleValue for each key; an intent with no
     * extras gives an empty map.
     */
    public static HashMap<String, Object> getBundleValues(Intent intent) {
        HashMap<String, Object> values = new HashMap<String, Object>();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            Iterator<String> iterator;
            if (extras != null && (iterator = extras.keySet().iterator()) != null)
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    values.put(key, Utils.getBundleValue(intent, key));
                }
        }

        return values;
    }

    public static boolean hasBundleValue(Intent intent, String key) {
        return intent != null && key != null && intent.hasExtra(key);
    }

    /**
     * The activity must be non-null; its current intent is cleared in place.
     */
    public static void clearBundleValues(Activity activity) {
        Utils.clearBundleValues(activity.getIntent());
    }

    /**
     * Replaces all extras with an empty Bundle, so every key is gone, not only the ones this class
     * wrote.
     */
    public static void clearBundleValues(Intent intent) {
        intent.replaceExtras(new Bundle());
    }

    /**
     * Returns null both when the key is absent and when reading it throws, so callers cannot tell
     * those cases apart.
     */
    public static Object getBundleValue(Intent intent, String key) {
        Object o = null;
        if (Utils.hasBundleValue(intent, key))
            try {
                o = intent.getExtras().get(key);
            } catch (Exception e) {
                e.printStackTrace();
            }

        return o;
    }

    public static void removeBundleValue(Intent intent, String key) {
        if (Utils.hasBundleValue(intent, key))
            intent.removeExtra(key);
    }

    /**
     * merges extra data from HashMap into Intent
     */
    public static Intent copyBundleValues(HashMap<String, Object> from, Intent to) {
        // Each value is stored as its toString() text via copyBundleValue, so an Integer 5 arrives
        // as the String "5" and readers must parse it back. Null values are skipped.
        if (to != null && from != null && from.size() > 0)
            for (Map.Entry<String, Object> entry : from.entrySet()) {
                copyBundleValue(entry.getKey(), entry.getValue(), to);
            }
        return to;
    }

    /**
     * adds a new entry if key is missing, replaces value if key exists
     */
    public static Intent copyBundleValue(String key, Object val, Intent to) {
        // A null value does nothing, so any extra already stored under that key stays in place.
        if (to != null && key != null && val != null) {
            if (to.hasExtra(key))
                to.removeExtra(key);

            // Stored as a String whatever the original type, which overwrites an earlier Integer
            // or Parcelable extra under the same key with text.
            to.putExtra(key, val.toString());
        }
        return to;
    }

    /**
     * True only if every character is a digit. Null and "" give false, and so do "-1" and "1.5",
     * because the sign and the dot are not digits. Character.isDigit also accepts non-ASCII digit
     * characters.
     */
    public static boolean isNumericString(String string) {
        boolean ret = true;
        if (string == null || string.length() == 0)
            ret = false;
        else {
            for (int i = 0; i < string.length(); i++) {
                char character = string.charAt(i);
                if (Character.isDigit(character) == false) {
                    ret = false;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Strings go through Integer.parseInt, so "1.5" throws NumberFormatException out of this
     * method. Float and Double are truncated toward zero through BigDecimal.intValue: 2.9 gives 2
     * and -2.9 gives -2. Any other type, including null, gives 0.
     */
    public static int parseValueToInt(Object value) {

        int ret = 0;
        if (value instanceof String)
            ret = Integer.parseInt((String) value);

        if (value instanceof Integer)
            ret = (int) value;

        if (value instanceof Float) {
            BigDecimal bd = new BigDecimal((float) value);
            ret = bd.intValue();
        }

        if (value instanceof Double) {
            BigDecimal bd = new BigDecimal((double) value);
            ret = bd.intValue();
        }

        return ret;
    }

    /**
     * Returns the text after the last "/". "a/b/c.png" gives "c.png", and a query is kept, so
     * "x/y.png?s=1" gives "y.png?s=1". Because split drops trailing empty strings, "a/b/" gives
     * "b". A null url gives "".
     */
    public static String getFilenameFromUrl(String url) {
        String filename = "";
        try {
            String[] strings = url.split("\\/");
            filename = strings[strings.length - 1];
        } catch (Exception ex) {

        }
        return filename;
    }

    /**
     * Copies the stream to the file in 1024-byte chunks and closes both streams after a complete
     * copy. Any exception is printed and swallowed, so callers cannot tell whether the file was
     * fully written.
     */
    public static void writeFile(final InputStream in, File file) {


        try {
            OutputStream out = new FileOutputStream(file);
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // Stops on -1 at end of stream, and also on a read that returns 0.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            out.close();
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Reports only whether the device declares NFC hardware, not whether NFC is currently switched
     * on; lookup failures give false.
     */
    public static boolean haveNFC(Context context) {
        boolean haveNFC = false;
        try {
            if (context.getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_NFC))
                haveNFC = true;
        } catch (Exception ex) {

        }
        return haveNFC;
    }

    /**
     * Adds up the values of the digit characters and ignores everything else: "a1b23" gives 1+2+3
     * = 6. Null or empty gives 0.
     */
    public static int alphanumericToInt(String alphanumeric) {

        int ret = 0;
        if (alphanumeric != null && alphanumeric.length() > 0) {

            for (int i = 0; i < alphanumeric.length(); i++) {
                char chr = alphanumeric.charAt(i);
                if (Character.isDigit(chr))
                    ret += Character.getNumericValue(chr);
            }

        }

        return ret;
    }

    /**
     * Shallow copy: keys and values are the same objects, so changing a nested map inside the
     * result also changes the source.
     */
    public static HashMap<String, Object> parseLinkedTreeMapToHashMap(LinkedTreeMap<String, Object> values) {
        HashMap<String, Object> ret = new HashMap<String, Object>();
        if (values != null && values.size() != 0) {
            Iterator<Map.Entry<String, Object>> iterator = values.entrySet().iterator();
            while (iterator.hasNext()) {

                Map.Entry<String, Object> next = iterator.next();
                ret.put(next.getKey(), next.getValue());

            }
        }

        return ret;

    }

    /**
     * Reverse of parseLinkedTreeMapToHashMap, also a shallow copy; a null or empty map gives an
     * empty LinkedTreeMap.
     */
    public static LinkedTreeMap<String, Object> parseHashMapToLinkedTreeMap(HashMap<String, Object> values) {
        LinkedTreeMap<String, Object> ret = new LinkedTreeMap<String, Object>();
        if (values != null && values.size() != 0) {
            Iterator<Map.Entry<String, Object>> iterator = values.entrySet().iterator();
            while (iterator.hasNext()) {

                Map.Entry<String, Object> next = iterator.next();
                ret.put(next.getKey(), next.getValue());

            }
        }

        return ret;

    }

    /**
     * Method used for parsing strings with decimals to integers
     * Ex: "0.26353" to int will return 0
     */
    public static int parseStringWithDeciamlToInt(String value) {
        // The cast truncates toward zero, so "-1.7" gives -1, and "1e3" parses to 1000. Null or
        // unparseable text gives 0, and values outside int range clamp to Integer.MAX_VALUE or
        // MIN_VALUE.
        int ret = 0;

        try {
            ret = (int) Double.parseDouble(value);
        } catch (Exception ex) {

        }

        return ret;
    }

    /**
     * Turns each non-empty map into a ConcurrentHashMap of strings. String, Double, Integer and
     * Long values become their text, and a nested LinkedTreeMap becomes JSON through Gson. Null
     * and empty maps are skipped entirely, so the result can have fewer entries than the input
     * array and index positions may shift.
     */
    public static CopyOnWriteArrayList<ConcurrentHashMap<String, String>> hashmapToCOWAL(HashMap[] data) {
        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> ret = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
        if (data != null && data.length != 0) {
            for (HashMap<String, Object> hashMap : data) {
                if (hashMap != null && hashMap.size() > 0) {
                    ConcurrentHashMap<String, String> item = new ConcurrentHashMap<String, String>();
                    Iterator<Map.Entry<String, Object>> iterator = hashMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, Object> next = iterator.next();
                        Object value = next.getValue();
                        String value_s = "";
                        if (value instanceof String)
                            value_s = (String) value;

                        if (value instanceof Double)
                            value_s = String.valueOf((double) value);

                        if (value instanceof Integer)
                            value_s = String.valueOf((int) value);


                        if (value instanceof LinkedTreeMap) {
                            LinkedTreeMap<String, String> val = (LinkedTreeMap<String, String>) value;
                            Gson parser = new Gson();
                            String json = parser.toJson(val);
                            value_s = json;

                        }

                        if (value instanceof Long)
                            value_s = String.valueOf((long) value);

                        // Unsupported types (Boolean, lists, null) leave value_s as "", and those
                        // entries are dropped. ConcurrentHashMap would reject a null value, and an
                        // empty string is treated as having nothing to store.
                        if (value_s != null && value_s.length() > 0)
                            item.put(next.getKey(), value_s);

                    }
                    ret.add(item);
                }
            }
        }

        return ret;

    }

    /**
     * Same conversion as the HashMap[] overload; the type checks come in a different order, but a
     * value can match only one type, so the result is the same.
     */
    public static CopyOnWriteArrayList<ConcurrentHashMap<String, String>> hashmapToCOWAL(LinkedTreeMap[] data) {
        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> ret = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
        if (data != null && data.length != 0) {
            for (LinkedTreeMap<String, Object> hashMap : data) {
                if (hashMap != null && hashMap.size() > 0) {
                    ConcurrentHashMap<String, String> item = new ConcurrentHashMap<String, String>();
                    Iterator<Map.Entry<String, Object>> iterator = hashMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, Object> next = iterator.next();
                        Object value = next.getValue();
                        String value_s = "";
                        if (value instanceof String)
                            value_s = (String) value;

                        if (value instanceof Double)
                            value_s = String.valueOf((double) value);

                        if (value instanceof LinkedTreeMap) {
                            LinkedTreeMap<String, String> val = (LinkedTreeMap<String, String>) value;
                            Gson parser = new Gson();
                            String json = parser.toJson(val);
                            value_s = json;
                        }

                        if (value instanceof Integer)
                            value_s = String.valueOf((int) value);

                        if (value instanceof Long)
                            value_s = String.valueOf((long) value);

                        if (value_s != null && value_s.length() > 0)
                            item.put(next.getKey(), value_s);

                    }
                    ret.add(item);
                }

            }
        }

        return ret;

    }

    /**
     * Unlike the array overloads, an empty map still produces a list holding one empty map; only a
     * null map gives an empty list.
     */
    public static CopyOnWriteArrayList<ConcurrentHashMap<String, String>> hashmapToCOWAL(HashMap data) {
        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> ret = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
        if (data != null) {
            ConcurrentHashMap<String, String> item = new ConcurrentHashMap<String, String>();
            Iterator<Map.Entry<String, Object>> iterator = data.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> next = iterator.next();
                Object value = next.getValue();
                String value_s = "";
                if (value instanceof String)
                    value_s = (String) value;

                if (value instanceof Double)
                    value_s = String.valueOf((double) value);

                if (value instanceof Integer)
                    value_s = String.valueOf((int) value);

                if (value instanceof Long)
                    value_s = String.valueOf((long) value);

                if (value instanceof LinkedTreeMap) {
                    LinkedTreeMap<String, String> val = (LinkedTreeMap<String, String>) value;
                    Gson parser = new Gson();
                    String json = parser.toJson(val);
                    value_s = json;
                }

                if (value_s != null && value_s.length() > 0)
                    item.put(next.getKey(), value_s);

            }
            ret.add(item);
        }


        return ret;

    }

    // Method used for parsing data from cursor to a list of maps with Data
    public static CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseDataFromCursor(Cursor cursor) {
        // Turns each row into a map from column name to string value, with SQL NULL stored as "".
        // The cursor is closed only if it had at least one row; an empty cursor is returned to the
        // caller still open.
        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
        if (cursor != null && cursor.moveToFirst()) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                // Column names are read again for each row; if two columns share a name,
                // getColumnIndex resolves both to one index and only one value survives in the
                // map.
                String[] columnNames = cursor.getColumnNames();
                if (columnNames != null && columnNames.length > 0) {
                    ConcurrentHashMap<String, String> item = new ConcurrentHashMap<String, String>();
                    for (String colName : columnNames) {

                        int colIndex = cursor.getColumnIndex(colName);
                        String value = cursor.getString(colIndex);
                        if (value == null)
                            value = "";
                        item.put(colName, value);

                    }

                    data.add(item);

                }

                cursor.moveToNext();
            }
            try {
                cursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Same row-to-map conversion as parseDataFromCursor, but into plain HashMaps; a failure while
     * closing is ignored silently.
     */
    public static ArrayList<HashMap<String, String>> parseDataFromCursor2(Cursor cursor) {
        ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
        if (cursor != null && cursor.moveToFirst()) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {

                String[] columnNames = cursor.getColumnNames();
                if (columnNames != null && columnNames.length > 0) {
                    HashMap<String, String> item = new HashMap<String, String>();
                    for (String colName : columnNames) {

                        int colIndex = cursor.getColumnIndex(colName);
                        String value = cursor.getString(colIndex);
                        if (value == null)
                            value = "";
                        item.put(colName, value);

                    }

                    data.add(item);

                }

                cursor.moveToNext();
            }

            try {
                cursor.close();
            } catch (Exception ex) {

            }
        }
        return data;
    }

    @SuppressLint("InlinedApi")
    public static String getDensityName(Context context) {
        // Densities other than the five matched below, such as 213, 420 or 560 dpi, fall through
        // to this default of "hdpi".
        String density = "hdpi";
        final int densityDpi = context.getApplicationContext().getResources().getDisplayMetrics().densityDpi;
        switch (densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                density = "ldpi";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                density = "mdpi";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                density = "hdpi";
                break;
            // DENSITY_XHIGH (320 dpi) is reported as "xdpi" and DENSITY_XXHIGH (480 dpi) as
            // "xxdpi", so callers compare against these exact strings.
            case DisplayMetrics.DENSITY_XHIGH:
                density = "xdpi";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                density = "xxdpi";
                break;
        }

        return density;

    }

    /**
     * Maps a component keyword, ignoring case, to the screen class that lists it. "products" and
     * "ecommerce_products" both open the same grid activity, while "events" and "poi" are resolved
     * by name through the Controller factory. An unknown keyword returns null, which callers must
     * check before starting an activity; a null keyword throws on the first comparison.
     */
    public static Class getActivityByComponent(String component) {

        if (component.compareToIgnoreCase("news") == 0)
            return NewsListActivity.class;
        else if (component.compareToIgnoreCase("events") == 0)
            return Factory.of(Controller.class).getControllerClass("EventsViewPagerActivity");
        else if (component.compareToIgnoreCase("products") == 0)
            return EComProductsGridViewActivity.class;
        else if (component.compareToIgnoreCase("locations") == 0)
            return LocationsListActivity.class;
        else if (component.compareToIgnoreCase("poi") == 0)
            return Factory.of(Controller.class).getControllerClass("LocationsPOIsListActivity");
        else if (component.compareToIgnoreCase("services") == 0)
            return ServicesListActivity.class;
        else if (component.compareToIgnoreCase("ecommerce_products") == 0)
            return EComProductsGridViewActivity.class;
        else if (component.compareToIgnoreCase("staff") == 0)
            return StaffsListActivity.class;

        return null;
    }


    /**
     * Gives the view a white background with 4 px rounded corners and a 2 px border. A null view
     * returns at once. A null bgType or a zero stroke color applies the background immediately,
     * and color 0 draws a transparent border. With "onFocus", the background is applied on the
     * first touch instead; any other bgType applies it now.
     */
    public static void onDrawBoarder(final View curView, final int strokeColor, String bgType) {
        final GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.WHITE);
        gd.setCornerRadius(4);
        if (curView == null || bgType == null || strokeColor == 0) {
            if (curView == null)
                return;

            gd.setStroke(2, strokeColor);
            curView.setBackgroundDrawable(gd);
            return;

        }
        if (bgType.equalsIgnoreCase("onFocus"))
            curView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    gd.setColor(Color.WHITE);
                    gd.setCornerRadius(4);
                    gd.setStroke(2, strokeColor);
                    curView.setBackgroundDrawable(gd);
                    // Returning false leaves the touch unconsumed, so clicks and other listeners
                    // still receive the event.
                    return false;
                }
            });
        else {
            gd.setStroke(2, strokeColor);
            curView.setBackgroundDrawable(gd);
        }

    }

    public static int getAPILevel() {
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Currency.getInstance(Locale) throws IllegalArgumentException when the device locale has no
     * country or an unsupported one, for example a language-only locale.
     */
    public static String getCurrencyCode(Context context) {
        Currency currency = Currency.getInstance(getLocaleLC(context));
        return currency.getCurrencyCode();
    }

    /**
     * Builds the same locale as getLocaleLC and returns that currency's symbol, with the same
     * exception when the locale lacks a country.
     */
    public static String getCurrencySymbol(Context context) {
        Locale locale = new Locale(getLanguageCode(context), getCountryCode(context));
        Currency currency = Currency.getInstance(locale);
        return currency.getSymbol();
    }

    /**
     * Locale's constructor upper-cases the country, so the lower-case code from getCountryCode
     * still resolves; for example "us" becomes US.
     */
    public static Locale getLocaleLC(Context context) {
        String languageCode = getLanguageCode(context);
        String countryCode = getCountryCode(context);
        return new Locale(languageCode, countryCode);
    }

    public static String getCountryCode(Context context) {
        return getLocaleCountry(context);
    }

    public static String getLanguageCode(Context context) {
        return context.getApplicationContext().getResources().getConfiguration().locale.getLanguage().toLowerCase();
    }

    public static String getLocaleCountry(Context context) {
        // Lower-cased and logged on the debug channel each time it is called; the result is ""
        // when the configured locale has no country.
        String ccode = context.getApplicationContext().getResources().getConfiguration().locale.getCountry().toLowerCase();

        Logger.onChannel(Channel.DEBUG, "# getLocaleCountry RETURNS " + ccode);

        return ccode;
    }

    /**
     * Reads the whole stream in 8 KB chunks, closes it, and decodes the bytes as UTF-8. If a read
     * throws, the bytes gathered so far are still decoded and returned. A null stream throws
     * inside the try and yields "", because the output buffer was created first.
     */
    public static String inputStreamToString(InputStream inputstream) {
        ByteArrayOutputStream bytesOut = null;
        try {
            byte[] buffer = new byte[8192];
            int read = 0;
            bytesOut = new ByteArrayOutputStream();
            while ((read = inputstream.read(buffer)) != -1) {
                bytesOut.write(buffer, 0, read);
                bytesOut.flush();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (bytesOut != null)
                try {
                    bytesOut.close();
                } catch (IOException e) {
                }

            if (inputstream != null)
                try {
                    inputstream.close();
                } catch (IOException e) {
                }
        }
        String ret = "";
        try {
            // Closing a ByteArrayOutputStream has no effect on its contents, so decoding after the
            // finally block still sees every byte.
            ret = bytesOut.toString("UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        try {
            bytesOut.flush();
            bytesOut.close();
        } catch (Exception ex) {

        }

        return ret;
    }

    /**
     * For a ByteArrayInputStream, available() equals the bytes remaining, so one read fills a
     * buffer of exactly that size. Any other stream is drained in 1024-byte chunks. The stream is
     * not closed here; the caller still owns it, and IOExceptions propagate.
     */
    public static byte[] getBytesFromStream(InputStream is) throws IOException {
        byte[] buf;
        if (is instanceof ByteArrayInputStream) {
            int size = is.available();
            buf = new byte[size];
            is.read(buf, 0, size);
        } else {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            buf = new byte[1024];
            int len;
            while ((len = is.read(buf, 0, 1024)) != -1) {
                bos.write(buf, 0, len);
            }
            buf = bos.toByteArray();
        }
        return buf;
    }

    public static String getDeviceToken(Context context) {
        // Returns whatever AppPreference holds under "dtoken".
        return AppPreference.getInstance(context).getString("dtoken");
    }

    public static void registerFlurryAgent(Context context) {
        try {
            // Starts an analytics session with the key from resources; any failure is ignored, so
            // the app keeps running without analytics.
            FlurryAgent.onStartSession(context, context.getResources()
                    .getString(R.string.flurry_key));
        } catch (Exception ex) {

        }

    }

    /**
     * Adds a leading "#" when missing, so "FF0000" and "#FF0000" parse the same way, and 8-digit
     * ARGB works too. Null, empty or unparseable text leaves the ColorDrawable from the
     * no-argument constructor.
     */
    public static ColorDrawable parseColorFromString(String color) {
        ColorDrawable ret = new ColorDrawable();
        if (color != null && color.length() > 0) {
            String s;
            if (color.charAt(0) != '#')
                s = "#" + color;
            else
                s = color;

            try {
                ret = new ColorDrawable(Color.parseColor(s));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }


        return ret;

    }

    /**
     * True if any network whose type name is "WIFI" or "MOBILE" (any case) reports connected;
     * other types such as Ethernet or VPN are not counted. A null context or missing service gives
     * false.
     */
    public static boolean haveNetConnection(Context context) {
        boolean haveConnectionWifi = false;
        boolean haveConnectionMobile = false;
        if (context != null) {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] netInfo = null;
            if (cm != null) {
                netInfo = cm.getAllNetworkInfo();
                if (netInfo.length > 0)
                    for (NetworkInfo ni : netInfo) {
                        if (ni.getTypeName().equalsIgnoreCase("wifi"))
                            if (ni.isConnected())
                                haveConnectionWifi = true;
                        if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                            if (ni.isConnected())
                                haveConnectionMobile = true;
                    }
            }
        }
        return haveConnectionMobile || haveConnectionWifi;
    }

    /**
     * StateListDrawable uses the first state set that matches. The not-pressed entry fails while
     * the view is pressed, so the pressed drawable is chosen then, and the normal drawable
     * otherwise.
     */
    public static StateListDrawable getButtonStateDrawable(Drawable normal, Drawable pressed) {

        StateListDrawable stateDrawable = new StateListDrawable();

        int[] stateNormal = new int[]{-android.R.attr.state_pressed};
        int[] statePressed = new int[]{android.R.attr.state_pressed};

        stateDrawable.addState(stateNormal, normal);
        stateDrawable.addState(statePressed, pressed);

        return stateDrawable;
    }

    public static void runAnumation(View view, Runnable runnable) {
        // From API 16, the runnable runs on the next animation frame; older versions post it after
        // SIXTY_FPS_INTERVAL, roughly one frame later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            view.postOnAnimation(runnable);
        else
            view.postDelayed(runnable, SIXTY_FPS_INTERVAL);
    }

    /**
     * The plural resource is used only for counts above 1, so 0 and 1 both use the singular text,
     * and negative counts do too.
     */
    public static String getLabelByCounts(Context context,
                                          int single_label,
                                          int multiLabel,
                                          int repliesCount) {

        String ret = context.getString(single_label);
        if (repliesCount > 1)
            ret = context.getString(multiLabel);
        return ret;

    }

    /**
     * String overload: unparseable or null text counts as 0 and therefore gets the singular label;
     * "3" gets the plural.
     */
    public static String getLabelByCounts(Context context,
                                          int single_label,
                                          int multiLabel,
                                          String repliesCount) {
        int counts = 0;
        try {
            counts = Integer.parseInt(repliesCount);
        } catch (NumberFormatException ex) {

        } catch (Exception ex) {
        }
        String ret = context.getString(single_label);
        if (counts > 1)
            ret = context.getString(multiLabel);
        return ret;
    }


    /**
     * Returns the first row whose "android_controller" value equals name, ignoring case. When
     * nothing matches, it returns 0, the same as a match on the first row, so callers cannot tell
     * a miss from index 0.
     */
    public static int getControllerIndexInArray(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet, String name) {

        for (int i = 0; i < mDataSet.size(); i++) {
            String controller_name = mDataSet.get(i).get("android_controller");
            if (controller_name.compareToIgnoreCase(name) == 0)
                return i;

        }

        return 0;
    }

    /**
     * Registers the token with the backend on the calling thread, blocking through sleeps and
     * network I/O, so it must run off the main thread. It makes up to MAX_ATTEMPTS POSTs; success
     * marks GCMRegistrar as registered and returns. Only IOExceptions are retried. An invalid URL
     * surfaces as IllegalArgumentException from post and is not caught.
     */
    static public void register(final Context context, final String appToken, String regId) {


        Random random = new Random();
        String serverUrl = "https://api.backend.example/storedevicetoken.php";

        Map<String, String> params = new HashMap<String, String>();
        params.put("apptoken", appToken);
        params.put("devicetoken", regId);
        params.put("platform", "android");

        // Random jitter of 0–999 ms on top of 2000 ms spreads retries from many devices. Example
        // waits: 2000–2999 ms, then double that, reaching 16000–23998 ms before the fifth attempt;
        // there is no sleep after the last failure.
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
        // Retry a couple of times in case the server is unreachable.
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {

            try {

                post(serverUrl, params);
                GCMRegistrar.setRegisteredOnServer(context, true);

                Logger.onChannel(Channel.DEBUG, "@ registered correctly to server");
                return;
            } catch (IOException e) {
                Logger.onChannel(Channel.DEBUG, "@ registration error");
                // Retries on any error.
                if (i == MAX_ATTEMPTS)
                    break;
                try {
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    // Restores the interrupt flag that sleep cleared, so code up the stack can
                    // still see it, then stops retrying.
                    Thread.currentThread().interrupt();
                    break;
                }
                // increase backoff exponentially
                backoff *= 2;
            }
        }

    }

    /**
     * Unregister this account/device pair within the server.
     */
    static public void unregister(final Context context, String regId) {

        // A single attempt with no retry: success marks the device as not registered, and any
        // failure is printed, leaving the registered flag as it was.
        String serverUrl = "https://api.backend.example/storedevicetoken.php/unregister";
        Map<String, String> params = new HashMap<String, String>();
        params.put("devicetoken", regId);
        try {

            post(serverUrl, params);
            GCMRegistrar.setRegisteredOnServer(context, false);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Base delay before the first retry in register; doubled after each further failure.
     */
    private static final int BACKOFF_MILLI_SECONDS = 2000;

    /**
     * Total POST attempts in register, including the first.
     */
    private static final int MAX_ATTEMPTS = 5;

    /**
     * Issue a POST request to the server.
     *
     * @param endpoint POST address.
     * @param params   request parameters.
     * @throws IOException propagated from POST.
     */
    private static void post(String endpoint, Map<String, String> params)
            throws IOException {
        URL url;
        try {
            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }
        StringBuilder bodyBuilder = new StringBuilder();
        // Keys and values are appended as they are, without URL-encoding, in HashMap iteration
        // order. For example {platform=android, devicetoken=t} can become
        // "devicetoken=t&platform=android".
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        // constructs the POST body using the parameters
        Logger.onChannel(Channel.DEBUG, "@ REGISTER TOKEN ENDPOINT : " + endpoint);
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            Logger.onChannel(Channel.DEBUG, "@ REGISTER TOKEN PARAM : " + param.getKey());
            bodyBuilder.append(param.getKey()).append('=')
                    .append(param.getValue());
            // Appends "&" only when another pair follows, so the body never ends with a separator.
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }
        String body = bodyBuilder.toString();

        // Uses the platform default charset, which is UTF-8 on Android and matches the charset
        // declared in the Content-Type header.
        byte[] bytes = body.getBytes();
        HttpURLConnection conn = null;
        OutputStream out = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            // Fixed-length streaming sends the body without buffering it all first; exactly
            // bytes.length bytes must then be written, and this must be set before connecting.
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            // post the request
            out = conn.getOutputStream();
            out.write(bytes);
            // handle the response
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Post failed with error code " + status);
            } else {
                Logger.onChannel(Channel.DEBUG, "@# Utils.post call returns code " + status);
            }
        } finally {

            // Runs on success and on failure alike, so the connection and output stream are
            // released before any exception leaves.
            if (conn != null)
                conn.disconnect();
            IoUtils.closeStream(out);
        }
    }

    /**
     * Reads the whole file in 1024-byte chunks. A missing or unreadable file raises the
     * IOException to the caller. The data is read after closing, which works because closing a
     * ByteArrayOutputStream keeps its contents.
     */
    public static byte[] fileToByteArray(File file) throws IOException {
        ByteArrayOutputStream ous = null;
        InputStream ios = null;
        try {
            byte[] buffer = new byte[1024];
            ous = new ByteArrayOutputStream();
            ios = new FileInputStream(file);
            int read;
            while ((read = ios.read(buffer)) != -1) {
                ous.write(buffer, 0, read);
            }
        } finally {
            if (ous != null)
                try {
                    ous.close();
                } catch (IOException e) {
                }

            if (ios != null)
                try {
                    ios.close();
                } catch (IOException e) {
                }
        }
        return ous.toByteArray();
    }

    /**
     * Same read as fileToByteArray, with 8 KB chunks, then decoded as UTF-8.
     */
    public static String fileToString(File file) throws IOException {
        ByteArrayOutputStream ous = null;
        InputStream ios = null;
        try {
            byte[] buffer = new byte[8192];
            ous = new ByteArrayOutputStream();
            ios = new FileInputStream(file);
            int read;
            while ((read = ios.read(buffer)) != -1) {
                ous.write(buffer, 0, read);
            }
        } finally {
            if (ous != null)
                try {
                    ous.close();
                } catch (IOException e) {
                }

            if (ios != null)
                try {
                    ios.close();
                } catch (IOException e) {
                }
        }
        String ret = ous.toString("UTF-8");
        try {
            ous.flush();
            ous.close();
        } catch (Exception ex) {

        }
        return ret;
    }

    public static int pxToDP(int px, Context context) {
        // Treats its argument as dp: applyDimension with COMPLEX_UNIT_DIP multiplies by the
        // display density and the cast truncates, so 10 at density 2.0 gives 20, the same
        // computation as dpToPX.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px,
                context.getApplicationContext().getResources().getDisplayMetrics());
    }

    public static int dpToPX(int dp, Context context) {
        // The cast truncates rather than rounds: 3 dp at density 1.5 is 4.5 and becomes 4 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getApplicationContext().getResources().getDisplayMetrics());
    }

    /**
     * Replaces the view's background with a rounded fill and border, and returns the same view for
     * chaining; a null view passes through unchanged.
     */
    public static View drawRoundedView(View view, float cornerRadius, int fill, int stroke, int strokeWidth) {
        if (view != null) {
            try {
                GradientDrawable gd = new GradientDrawable();
                gd.setColor(fill);
                gd.setCornerRadius(cornerRadius);
                gd.setStroke(strokeWidth, stroke);
                view.setBackgroundDrawable(gd);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return view;
    }

    /**
     * Builds a flat rectangle in the style's first background color, switching to the selected
     * color while pressed. Both colors go through ColorParser, and both drawables share one
     * RectShape.
     */
    public static StateListDrawable getShapeDrawable(StyleModel styleModel) {
        StateListDrawable sld = new StateListDrawable();
        String firstBgcolor_s = styleModel.getFirstBgcolor();
        String selected_first_bgcolor_s = styleModel.getSelected_first_bgcolor();

        RectShape rs = new RectShape();
        ShapeDrawable rndrect = new ShapeDrawable(rs);
        int firstBg = ColorParser.parseColor(firstBgcolor_s);
        rndrect.getPaint().setColor(firstBg);

        int[] stateNormal = new int[]{-android.R.attr.state_pressed};
        int[] statePressed = new int[]{android.R.attr.state_pressed};
        sld.addState(stateNormal, rndrect);

        ShapeDrawable rndrectSel = new ShapeDrawable(rs);
        int firstSelBg = ColorParser.parseColor(selected_first_bgcolor_s);
        rndrectSel.getPaint().setColor(firstSelBg);
        sld.addState(statePressed, rndrectSel);

        return sld;
    }

    public static StateListDrawable getRoundShapeDrawable(StyleModel styleModel) {
        StateListDrawable sld = new StateListDrawable();
        String firstBgcolor_s = styleModel.getFirstBgcolor();
        String selected_first_bgcolor_s = styleModel.getSelected_first_bgcolor();
        // The style must carry a border, and its radius text is parsed as a float; unparseable
        // text is printed and leaves 0, which gives square corners.
        StyleModel.Border border = styleModel.getBorder();
        String radius = border.getRadius();
        float radius_f = 0f;
        try {
            radius_f = Float.parseFloat(radius);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // RoundRectShape takes an x and y radius for each of the four corners, so eight equal
        // values round every corner alike.
        float[] outerRadii = new float[]{radius_f, radius_f, radius_f, radius_f, radius_f, radius_f, radius_f, radius_f};
        ShapeDrawable rndrect = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
        int firstBg = ColorParser.parseColor(firstBgcolor_s);
        rndrect.getPaint().setColor(firstBg);

        int[] stateNormal = new int[]{-android.R.attr.state_pressed};
        int[] statePressed = new int[]{android.R.attr.state_pressed};
        sld.addState(stateNormal, rndrect);

        ShapeDrawable rndrectSel = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
        int firstSelBg = ColorParser.parseColor(selected_first_bgcolor_s);
        rndrectSel.getPaint().setColor(firstSelBg);
        sld.addState(statePressed, rndrectSel);

        return sld;
    }

    public static boolean hideSoftKeyboard(Activity activity) {
        // Always returns true. With no focused view, getCurrentFocus() is null, the exception is
        // swallowed, and the keyboard is left as it was.
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ex) {

        }
        return true;
    }

    /**
     * Draws the fill first, then redraws the same rounded shape as an outline when strokeWidth is
     * above 0. The shared Paint's color, style and width are saved and restored around the
     * outline, so the next fill draw is not left in stroke mode. Widths are in pixels.
     */
    public static ShapeDrawable getRoundShapeDrawable(float cornerRadius, int fill, int stroke, int strokeWidth) {
        float[] outerRadii = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                cornerRadius, cornerRadius, cornerRadius, cornerRadius};
        final int strokeColor = stroke;
        final int strokePx = strokeWidth;
        ShapeDrawable rndrect = new ShapeDrawable(new RoundRectShape(outerRadii, null, null)) {
            @Override
            protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
                super.onDraw(shape, canvas, paint);
                if (strokePx > 0) {
                    int color = paint.getColor();
                    Paint.Style style = paint.getStyle();
                    float width = paint.getStrokeWidth();
                    paint.setColor(strokeColor);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(strokePx);
                    shape.draw(canvas, paint);
                    paint.setColor(color);
                    paint.setStyle(style);
                    paint.setStrokeWidth(width);
                }
            }
        };
        rndrect.getPaint().setColor(fill);
        return rndrect;
    }

    /**
     * Density scale factor from the activity's resources, for example 2.0 on a 320 dpi screen.
     */
    public static float getDensity(Activity activity) {
        return activity.getResources().getDisplayMetrics().density;
    }

    /**
     * Same factor read through the application context, so it does not depend on an activity's
     * configuration.
     */
    public static float getDensity(Context context) {
        return context.getApplicationContext().getResources().getDisplayMetrics().density;
    }

    /**
     * Returns the manifest versionCode, or 1 when the lookup fails.
     */
    public static int getVersionCode(Context ctx) {
        int versionCode = 1;
        try {
            String packagename = ctx.getPackageName();
            PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(packagename, 0);
            versionCode = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Zero-pads to two digits for time display: 7 gives "07" and 12 gives "12"; values of three or
     * more digits are left as they are.
     */
    public static String pad(int c) {
        if (c >= 10)
            return String.valueOf(c);
        else
            return "0" + String.valueOf(c);
    }

    /**
     * Parses first, so "007" gives "07" and "9" gives "09". Unparseable text, including text with
     * spaces, is printed and yields null.
     */
    public static String pad(String string) {
        String s = null;
        try {
            int c = Integer.valueOf(string);

            if (c >= 10)
                s = String.valueOf(c);
            else
                s = "0" + String.valueOf(c);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return s;

    }

    /**
     * Keeps only the hour part and replaces the minutes with ":00": "9:45" gives "09:00", "14.30"
     * gives "14:00", and ":15" gives "00:00". A string without ":" or ".", a blank or null input,
     * or an hour part longer than two characters gives "??:??".
     */
    public static String prePadHour(String hourString) {
        if (hourString == null || hourString.trim().equals(""))
            hourString = "??:??";
        else if (hourString.contains(":") || hourString.contains(".")) {
            // A dot is treated as the hour separator, so it is converted first and the indexOf
            // below always finds a colon.
            if (hourString.contains(".")) {
                hourString = hourString.replace(".", ":");
            }
            int end = hourString.indexOf(":");
            String hourPart = "";
            try {
                hourPart = hourString.substring(0, end).trim();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (hourPart.length() == 2)

                hourString = hourPart.concat(":00");
            else if (hourPart.length() == 1)
                hourString = "0".concat(hourPart).concat(":00");
            else if (hourPart.length() == 0)
                hourString = "00:00";
            else if (hourPart.length() > 2)
                hourString = "??:??";

        } else
            hourString = "??:??";
        return hourString;
    }

    /**
     * Returns true at the first digit found; null and "" give false.
     */
    public static boolean containsNumber(String string) {
        boolean isNumber = false;
        if (!TextUtils.isEmpty(string)) {
            int len = string.length();
            for (int i = 0; i < len; i++) {
                if (Character.isDigit(string.charAt(i)))
                    return true;
            }
        }

        return isNumber;
    }


    /**
     * Returns four strings: the raw value, the formatted amount with the given symbol, the amount
     * followed by the ISO code of the device-locale currency, and the amount followed by the
     * symbol. For example, "$" and "12.5" in a US locale give "12.50", "$12.50", "12.50 USD" and
     * "12.50 $". Commas throw, and other non-numeric text makes BigDecimal throw.
     */
    public static HashMap<String, String> getFormattedCurrencyBySymbol(Context context, String currencySymbol, String value) {
        if (currencySymbol == null) {
            currencySymbol = "$";
        }
        HashMap<String, String> map = new HashMap<String, String>();
        // Utils.isEmpty also treats "null", "#null" and "empty" as missing, so those become an
        // amount of 0.
        if (Utils.isEmpty(value))
            value = "0";

        if (value.contains(","))
            throw new NumberFormatException("Number contains coma.");


        double formattedValue = NumberUtils.round(new BigDecimal(value), 2, true).doubleValue();

        // Uses the default locale's currency format with only the symbol swapped, so grouping,
        // decimal marks and symbol placement still follow the device locale.
        NumberFormat nmf = NumberFormat.getCurrencyInstance();
        DecimalFormatSymbols decimalFormatSymbols = ((DecimalFormat) nmf).getDecimalFormatSymbols();
        decimalFormatSymbols.setCurrencySymbol(currencySymbol);
        ((DecimalFormat) nmf).setDecimalFormatSymbols(decimalFormatSymbols);
        // The code placed in "coded_currency" comes from the device locale, not from
        // currencySymbol, and this throws when the locale has no country.
        Currency currency = Currency.getInstance(getLocaleLC(context));
        String formatted = nmf.format(formattedValue).trim();

        map.put("value", value);
        map.put("symboled_currency", formatted);
        map.put("coded_currency", symbolToCodeMap(formatted, currency.getCurrencyCode()));
        map.put("symboled_currency_end", alterSymbolPosition(formatted));

        return map;
    }

    /**
     * Drops all whitespace and keeps everything from the first digit onward, then appends the
     * code: "$12.50" with "USD" gives "12.50 USD", and "12,50 €" with "EUR" gives "12,50€ EUR".
     * Text without a digit gives "".
     */
    public static String symbolToCodeMap(String currency, String currencyCode) {
        if (StringUtils.isNotEmpty(currency)) {
            if (StringUtils.containsWhitespace(currency))
                currency = StringUtils.deleteWhitespace(currency);
            int len = currency.length();
            for (int i = 0; i < len; i++) {
                if (Character.isDigit(currency.charAt(i))) {
                    return currency.substring(i, currency.length()) + " " + currencyCode;
                }
            }
        }
        return "";
    }

    /**
     * Moves whatever precedes the first digit to the end after a space: "$12.50" gives "12.50 $".
     * Whitespace is removed first, so a trailing-symbol format such as "12,50 €" gives "12,50€ "
     * with an empty symbol part.
     */
    public static String alterSymbolPosition(String currency) {
        if (StringUtils.isNotEmpty(currency)) {
            if (StringUtils.containsWhitespace(currency))
                currency = StringUtils.deleteWhitespace(currency);
            int len = currency.length();
            for (int i = 0; i < len; i++) {
                if (Character.isDigit(currency.charAt(i))) {
                    String symbol = currency.substring(0, i).trim();
                    return currency.substring(i, currency.length()) + " " + symbol;
                }
            }
        }
        return "";
    }

    /**
     * Formats in the device locale using the given ISO currency, or the device-locale currency
     * when the code is empty. For example, "USD" and "12.5" in a US locale give "$12.50", "12.50
     * USD" and "12.50 $". Unlike the symbol variant, only null or "" counts as empty, and the map
     * has no "value" entry.
     */
    public static HashMap<String, String> getFormattedCurrencyByCode(Context context, String currencyCode, String value) {

        if (StringUtils.isEmpty(currencyCode))
            currencyCode = getCurrencyCode(context);

        HashMap<String, String> map = new HashMap<String, String>();
        if (StringUtils.isEmpty(value))
            value = "0";

        if (value.contains(","))
            throw new NumberFormatException("Number contains coma.");

        double formattedValue = NumberUtils.round(new BigDecimal(value), 2, true).doubleValue();

        Currency currency = Currency.getInstance(currencyCode);
        NumberFormat format = NumberFormat.getCurrencyInstance(getLocaleLC(context));
        format.setCurrency(currency);

        String formatedCurrency = format.format(formattedValue);

        map.put("symboled_currency", formatedCurrency);
        map.put("coded_currency", symbolToCodeMap(formatedCurrency, currency.getCurrencyCode()));
        map.put("symboled_currency_end", alterSymbolPosition(formatedCurrency));

        return map;
    }

    public static boolean isTablet(Context context) {
        // The size bits in screenLayout are ordered small 1, normal 2, large 3 and xlarge 4, so
        // ">= LARGE" counts both large and xlarge screens as tablets.
        return (context.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String urlBuilder(String mUrl) {
        // Adds the http scheme, after trimming, when "http" appears nowhere in the string; a
        // string containing it anywhere is returned untrimmed. Empty-like input as defined by
        // isEmpty gives "".
        return isNotEmpty(mUrl) ? ((!mUrl.contains("http") && !mUrl.contains("https")) ? "http://" + mUrl.trim() : mUrl) : "";
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * Besides null and "", the literal words "null", "#null" and "empty" in any case count as
     * empty, since some data sources store them as text. Whitespace such as "  " does not count.
     */
    public static boolean isEmpty(String str) {
        return str == null
                || str.length() == 0
                || str.equalsIgnoreCase("")
                || str.equalsIgnoreCase("null")
                || str.equalsIgnoreCase("#null")
                || str.equalsIgnoreCase("empty");
    }

    public static String capitalizeFirstLetters(String word) {
        // WordUtils.capitalize upper-cases the first letter of each whitespace-separated word and
        // leaves the other letters alone: "hello wORLD" gives "Hello WORLD".
        return WordUtils.capitalize(word);
    }

    /**
     * Trims, upper-cases the first character and lower-cases the rest: "  hELLO World " gives
     * "Hello world". Null or blank input gives "".
     */
    public static String capitalizeFirstLetter(String word) {
        if (word != null) {

            String trimmedWord = word.trim();
            if (trimmedWord.length() > 0) {
                if (trimmedWord.length() == 1)
                    trimmedWord = trimmedWord.toUpperCase();
                else if (trimmedWord.length() > 1)
                    trimmedWord = trimmedWord.substring(0, 1).toUpperCase() + trimmedWord.substring(1).toLowerCase();
                return trimmedWord;
            }
            if (trimmedWord.length() == 0)
                return trimmedWord;
        }

        return "";
    }

    /**
     * Wraps a 4-character hex code in an HTML hex character reference: "f101" gives "&#xf101;".
     * Any other length, or empty-like input, returns null.
     */
    public static String getIconCharacter(String icon_char) {
        try {
            if (isNotEmpty(icon_char)) {
                if (icon_char.length() == 4) {
                    return "&#x" + icon_char + ";";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Takes a 3-character code and adds the leading "f": "101" gives "&#xf101;"; any other length
     * returns null.
     */
    public static String getIconChars(String icon_char) {
        try {
            if (isNotEmpty(icon_char)) {

                if (icon_char.length() == 3) {
                    return "&#xf" + icon_char + ";";
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Accepts 6 characters, either a literal backslash-u plus 4 hex digits, whose prefix is
     * stripped so the six characters backslash, u, f, 1, 0, 1 give "&#xf101;", or 6 hex digits
     * used as they are. The length check happens before stripping.
     */
    public static String getIconChar(String icon_char) {
        if (isNotEmpty(icon_char)) {
            if (icon_char.length() == 6) {
                return "&#x" + (icon_char.contains("\\u") ? icon_char.replace("\\u", "") : icon_char) + ";";
            }
        }
        return null;
    }

    public static boolean isEmailValid(String email) {
        boolean isValid = false;
        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }


    /**
     * Closes the cursor only if it is open; returns true only when this call did the closing.
     */
    public static boolean manageCursor(Cursor cursor) {
        boolean closed = false;
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
            closed = true;
        }
        return closed;
    }

    /**
     * Returns its argument unchanged; mergeCursors and muteCursors below do the same.
     */
    public static Cursor splitCursor(Cursor cursorOriginal){
        return cursorOriginal;
    }

    public static Cursor mergeCursors(Cursor cursorOriginal){
        return cursorOriginal;
    }



    public static Cursor muteCursors(Cursor cursorOriginal){
        return cursorOriginal;
    }

    /**
     * Turns each row into a JSONObject of string values, with SQL NULL stored as "". A null or
     * empty cursor gives an empty array. The cursor is repositioned but not closed, so the caller
     * still owns it.
     */
    public static JSONArray JSONConverter(Cursor cursor) {

        JSONArray jsonArray = new JSONArray();

        if (cursor == null) {
            return jsonArray;
        } else {

            cursor.moveToFirst();

            while( cursor.isAfterLast() == false )
            {

                JSONObject jsonObject = new JSONObject();

                for( int i=0; i < cursor.getColumnCount(); i++ )
                {
                    // Column 0 is skipped, so the first column of the query never appears in the
                    // JSON.
                    if(i!=0){
                        String key="";
                        String value="";
                        if( cursor.getColumnName(i) != null )
                        {
                            key = cursor.getColumnName(i);
                        }

                        if( cursor.getString(i) != null )
                        {
                            value = cursor.getString(i);
                        }

                        try {
                            jsonObject.put( key, value );
                        }
                        catch( JSONException je)
                        {
                            je.printStackTrace();
                        }

                    }
                }
                jsonArray.put( jsonObject );
                cursor.moveToNext();
            }

            return jsonArray;
        }
    }


    /**
     * Same row walk as JSONConverter, also skipping column 0, but into string maps. Columns whose
     * names isEmpty treats as empty are left out. An exception stops the walk and returns the rows
     * gathered so far; the cursor is left open.
     */
    public static CopyOnWriteArrayList<ConcurrentHashMap<String, String>> converter(Cursor cursor){
        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

        if(cursor != null) {
            try {
                cursor.moveToFirst();
                while(cursor.isAfterLast() == false ) {
                    ConcurrentHashMap<String, String> dataMap = new ConcurrentHashMap<String, String>();
                    for(int i = 0; i < cursor.getColumnCount(); i++) {
                        // the first column is skipped
                        if(i != 0){
                            String collumnName = cursor.getColumnName(i);
                            if(Utils.isNotEmpty(collumnName)){
                                String value = cursor.getString(i);
                                if(value == null){
                                    value = "";
                                }
                                dataMap.put(collumnName, value);
                            }
                        }
                    }
                    mDataSet.add(dataMap);
                    cursor.moveToNext();

                }

            } catch (Exception ex){
                ex.printStackTrace();
            }
        }
        return mDataSet;
    }

    /**
     * Sizes the logo to the display width divided by 2.15 and scales its height by the same factor
     * to keep the aspect ratio. Example: a 1080 px display and a 200x100 logo give a width of
     * round(502.33) = 502, a scale of 2.51, and a height of round(251.16) = 251. The container's
     * layout params must be RelativeLayout.LayoutParams.
     */
    public static void scaleLogo(ImageView logoContainer, Drawable logoImg, Context context) {
        if (logoImg != null) {

            int width = logoImg.getMinimumWidth();
            int height = logoImg.getMinimumHeight();

            float scale = (float) (Utils.getDisplayWidth(context) / 2.15) / width;
            int newHeight = Math.round(height * scale);

            RelativeLayout.LayoutParams logoViewLay = (RelativeLayout.LayoutParams) logoContainer.getLayoutParams();
            logoViewLay.height = newHeight;
            logoViewLay.width = (int) Math.round(Utils.getDisplayWidth(context) / 2.15);
            // A subject of 0 turns the CENTER_VERTICAL rule off, removing any vertical centering
            // the layout had set.
            logoViewLay.addRule(RelativeLayout.CENTER_VERTICAL, 0);

            logoContainer.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logoContainer.setLayoutParams(logoViewLay);
            logoContainer.setImageDrawable(logoImg);
        }

    }

    /**
     * Builds two layers: a pressed/normal background, and a transparent layer that carries only
     * the border. Sizes are in dp and are scaled by density. Example: strokeWidth 2, strokeRadius
     * 4 and density 2 give a background corner radius of (1+4)*2 = 10 px, a border radius of 8 px
     * and a 4 px stroke. Passing -1 for strokeWidth or strokeRadius leaves the background corners
     * square.
     */
    public static LayerDrawable getCustomDrawable(Context context,
                                                  int backgroundColor,
                                                  int backgroundSelectedColor,
                                                  int strokeColor,
                                                  float strokeWidth,
                                                  float strokeRadius,
                                                  float leftMargin,
                                                  float topMargin,
                                                  float rightMargin,
                                                  float bottomMargin) {

        final float density = context.getResources().getDisplayMetrics().density;

        StateListDrawable backgroundDrawable = new StateListDrawable();
        // A zero color means unset. Only when both colors are set does pressing change the look; a
        // selected color given without a normal color falls through to the transparent branch.
        if (backgroundColor != 0 && backgroundSelectedColor != 0) {

            GradientDrawable selectedDrawable = new GradientDrawable(
                    GradientDrawable.Orientation.BOTTOM_TOP,
                    new int[] {
                            backgroundSelectedColor, backgroundSelectedColor,
                    });
            GradientDrawable normalDrawable = new GradientDrawable(
                    GradientDrawable.Orientation.BOTTOM_TOP,
                    new int[] {
                            backgroundColor, backgroundColor,
                    });
            if (strokeRadius != -1 && strokeWidth != -1) {
                selectedDrawable.setCornerRadius((strokeWidth / 2 + strokeRadius) * density);
                normalDrawable.setCornerRadius((strokeWidth / 2 + strokeRadius) * density);
            }
            backgroundDrawable.addState(new int[] { android.R.attr.state_pressed }, selectedDrawable);
            backgroundDrawable.addState(new int[] { -android.R.attr.state_pressed }, normalDrawable);

        } else if (backgroundColor != 0) {

            GradientDrawable normalDrawable = new GradientDrawable(
                    GradientDrawable.Orientation.BOTTOM_TOP,
                    new int[] {
                            backgroundColor, backgroundColor,
                    });
            if (strokeRadius != -1 && strokeWidth != -1)
                normalDrawable.setCornerRadius((strokeWidth / 2 + strokeRadius) * density);
            backgroundDrawable.addState(new int[] { android.R.attr.state_pressed }, normalDrawable);
            backgroundDrawable.addState(new int[] { -android.R.attr.state_pressed }, normalDrawable);

        } else {

            GradientDrawable normalDrawable = new GradientDrawable(
                    GradientDrawable.Orientation.BOTTOM_TOP,
                    new int[] {
                            0x00000000, 0x00000000,
                    });
            if (strokeRadius != -1 && strokeWidth != -1)
                normalDrawable.setCornerRadius((strokeWidth / 2 + strokeRadius) * density);
            backgroundDrawable.addState(new int[] { android.R.attr.state_pressed }, normalDrawable);
            backgroundDrawable.addState(new int[] { -android.R.attr.state_pressed }, normalDrawable);

        }

        GradientDrawable borderDrawable = new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] {
                        0x00000000, 0x00000000,
                });
        // A width without a color draws a transparent stroke, and a color without a width draws
        // nothing visible, so both are needed for a visible border.
        if (strokeWidth > 0 && strokeColor != 0)
            borderDrawable.setStroke((int) (strokeWidth * density), strokeColor);
        else if (strokeWidth > 0)
            borderDrawable.setStroke((int) (strokeWidth * density), 0);
        else if (strokeColor != 0)
            borderDrawable.setStroke(0, strokeColor);
        else
            borderDrawable.setStroke(0, 0);

        if (strokeRadius > 0)
            borderDrawable.setCornerRadius(strokeRadius * density);
        else
            borderDrawable.setCornerRadius(0f);

        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] {
                backgroundDrawable, borderDrawable,
        });

        // When any margin is non-zero, the same inset, converted to whole pixels, is applied to
        // both layers so the border stays aligned with the background.
        if (leftMargin != 0 || topMargin != 0 || rightMargin != 0 || bottomMargin != 0) {
            for (int i = 0; i < layerDrawable.getNumberOfLayers(); i++)
                layerDrawable.setLayerInset(
                        i,
                        (int) (leftMargin * density), (int) (topMargin * density),
                        (int) (rightMargin * density), (int) (bottomMargin * density));
        }

        return layerDrawable;
    }

    public static LayerDrawable getCustomDrawable(Context context,
                                                  int backgroundColor,
                                                  int backgroundSelectedColor,
                                                  int strokeColor,
                                                  float strokeWidth,
                                                  float strokeRadius,
                                                  float margins) {

        // Applies one margin value to all four sides.
        return getCustomDrawable(
                context,
                backgroundColor,
                backgroundSelectedColor,
                strokeColor,
                strokeWidth,
                strokeRadius,
                margins, margins, margins, margins);

    }

    /**
     * Returns null instead of throwing when reading fails; the stream is not closed here.
     */
    public static byte[] wrapToByteArray(InputStream inputStream) {
        byte[] buffer = null;
        try {
            buffer = getBytesFromStream(inputStream);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return buffer;
    }

    /**
     * Parses query parameters after a single "?": "p?b=1&c=2" gives {b=1, c=2}. More than one "?",
     * or nothing before or after it, gives an empty map because the token count is not 2. Pairs
     * without "=" or with extra "=" (such as "k=v=w") are skipped, values are not URL-decoded, and
     * a repeated key keeps its last value.
     */
    public static HashMap<String, String> deserializeUrl(String sentence) {

        HashMap<String, String> ret = new HashMap<String, String>();
        if (sentence != null && sentence.contains("?")) {
            StringTokenizer stringTokenizer = new StringTokenizer(sentence, "?");
            if (stringTokenizer.countTokens() == 2) {
                // skip the endpoint part
                stringTokenizer.nextToken();
                String parameters = stringTokenizer.nextToken();
                StringTokenizer parameterTokenizer = new StringTokenizer(parameters, "&");
                while (parameterTokenizer.hasMoreTokens()) {

                    String parameter = parameterTokenizer.nextToken();
                    StringTokenizer inner = new StringTokenizer(parameter, "=");
                    if (inner.countTokens() == 2) {
                        String key = inner.nextToken();
                        String value = inner.nextToken();
                        if (key.length() > 0 && value.length() > 0) {
                            ret.put(key, value);
                        }


                    }

                }
            }

        }

        return ret;
    }

    /**
     * Cached result of the external-storage probe, shared by every caller: 0 means not yet tested,
     * 1 means the test file was created, and 2 means the attempt threw.
     */
    private static int versionUnsafeForExternalStorage = 0;

    /**
     * Checks once whether a test file can be created in external storage; the result is cached.
     *
     * @return true- creating a file in external storage failed
     * false- creating a file in external storage succeeded
     */
    public static boolean isVersionUnsafeForExternalStorage() {

        boolean isUnsafe = false;

        switch (versionUnsafeForExternalStorage) {

            // test not run yet
            case 0: {
                try {
                    File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "test.test");
                    // The boolean returned by createNewFile is ignored, so only an exception marks
                    // storage as failing; an already existing test file still counts as success.
                    file.createNewFile();
                    file.delete();
                    versionUnsafeForExternalStorage = 1;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    versionUnsafeForExternalStorage = 2;
                }

                isUnsafe = versionUnsafeForExternalStorage == 2;
                Logger.onChannel(Channel.DEBUG, "############# SAFE ? " + (versionUnsafeForExternalStorage == 1) + "#############");
                break;
            }
            // test succeeded, external storage is writable
            case 1: {
                isUnsafe = false;
                break;
            }
            // test failed
            case 2: {
                isUnsafe = true;
                break;
            }

        }


        return isUnsafe;
    }

    public static int[] getImageThumbnailSize(Context context) {
        int[] ret = new int[2];
        // Gives a square thumbnail whose side is one eighth of the screen width, using integer
        // division: 1080 px gives 135.
        ret[0] = ret[1] = context.getResources().getDisplayMetrics().widthPixels / 8;
        return ret;
    }

    /**
     * Returns the great-circle distance in kilometres using the spherical law of cosines. The
     * central angle in degrees times 60 gives nautical miles, times 1.1515 gives statute miles,
     * and times 1.609344 gives kilometres. Example: two points one degree of latitude apart on the
     * same meridian come to about 111.19 km.
     */
    public static double calculateDistance(double lat1, double lon1, double lat2,
                                           double lon2) {

        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1))
                * Math.sin(deg2rad(lat2))
                + Math.cos(deg2rad(lat1))
                * Math.cos(deg2rad(lat2))
                * Math.cos(deg2rad(theta));
        dist = Math.acos(dist);
        dist = rad2deg(dist);
        dist = dist * 60 * 1.1515;

        dist = dist * 1.609344;

        return (dist);
    }

    /* :: This function converts decimal degrees to radians : */
    private static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    /* :: This function converts radians to decimal degrees : */
    private static double rad2deg(double rad) {
        return (rad * 180d / Math.PI);
    }

    /**
     * Parses the id as hexadecimal into a long and narrows it to int, keeping the low 32 bits:
     * "ff" gives 255, and "100000001" gives 1. Unparseable text gives -1, and so does "ffffffff",
     * so the two cannot be told apart.
     */
    public static int transformStringId(String uniqueId) {
        long ret = -1;
        try {
            ret = Long.parseLong(uniqueId, 16);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (int) ret;
    }

    public static boolean supportsTextureViewBackground() {
        // True on API levels below 24 (N), false from 24 upward.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
    }

    public static void removeStoredData(Context context) {

        // Deletes three keys from a new ObjectStore for this context; keys that are absent are
        // passed to remove in the same way.
        ObjectStore objectStore = new ObjectStore(context);
        objectStore.remove("storedNavigationClassForPostLogin");
        objectStore.remove("storedNavigationBundleForPostLogin");
        objectStore.remove("dismissSegueData");

    }

    public static int dpToPx(int dp) {
        // Uses the system Resources, so no context is needed. It reflects the device's default
        // display density rather than any app-specific configuration, and the cast truncates.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

}
