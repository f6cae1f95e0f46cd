/*
 * Resolves one model port: resolve picks the value at the port's dot-separated key path from a
 * JSON object, then an AsyncTask converts it in the background according to the port's type and
 * stores it as the port's cached data. When the task finishes, onPostExecute hands the port to the
 * listener on the main thread; a port that already holds cached data is handed over at once,
 * without a task. reset cancels a running task and clears the port's cached data. MIAModelQueue
 * creates one action per port and runs the actions one after another.
 */
package com.zentetix.miacore.components.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.MIABundle;
import com.zentetix.miacore.core.HTTPConnection;
import com.zentetix.miacore.core.HttpCode;
import com.zentetix.miacore.core.ResponseObject;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.LocaleUtils;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class MIAModelAction {

    private MIAModelPort port;
    private MIAActionListener listener;
    private ActionTask actionTask;

    public MIAModelAction(MIAModelPort port, MIAActionListener listener) {
        this.port = port;
        this.listener = listener;
    }

    /**
     * Does nothing when there is no listener. Every token but the last is walked through nested
     * objects: JSON objects are used as they are, Gson LinkedTreeMaps are converted, and anything
     * else is parsed from its string form, with an unparsable one becoming an empty object. For
     * field shop.item.name and data {"shop":{"item":{"name":"x"}}}, the walk ends at the item
     * object and the task receives "x".
     */
    public void resolve(JSONObject data) {
        if (port.getCachedData() != null && listener != null) {
            listener.onActionResolved(port);
        } else if (listener != null) {
            JSONObject tree = data;
            StringTokenizer tokens = new StringTokenizer(port.getField(), ".");
            String token;
            while (tokens.countTokens() > 1) {
                token = tokens.nextToken();
                if (tree != null && tree.has(token)) {
                    Object object = tree.opt(token);
                    if (object instanceof JSONObject) {
                        tree = (JSONObject) object;
                    } else if (object instanceof LinkedTreeMap) {
                        tree = JSONUtils.LinkedTreeMapToJSONObject((LinkedTreeMap) object);
                    } else {
                        try {
                            tree = new JSONObject(object.toString());
                        } catch (JSONException e) {
                            tree = new JSONObject();
                        }
                    }
                } else {
                    // A missing key, or a null data object, stops the walk here; the next unread
                    // token is then looked up in the object reached so far, if there is one.
                    break;
                }
            }

            token = tokens.nextToken();

            Object value = null;

            // A null data object leaves value null; the task still runs and reports the port.
            if (tree != null) {
                value = tree.opt(token);
            }
            // A new task is made for each call because an AsyncTask can be executed only once; the
            // port goes in as its parameter.
            actionTask = new ActionTask(value);
            actionTask.execute(port);

        }
    }

    public void reset() {
        // Only a running task is cancelled; one already in the background clears the port again
        // when it ends, so what it writes meanwhile is not kept.
        if (actionTask != null && actionTask.getStatus() == AsyncTask.Status.RUNNING) {
            actionTask.cancel(true);
        }
        port.reset();
    }

    /**
     * Stores its result on the port rather than only returning it, since onPostExecute hands the
     * listener the port, not the value.
     */
    private class ActionTask extends AsyncTask<MIAModelPort, Integer, Object> {

        private Object raw;
        private MIAModelPort port;

        private ActionTask(Object raw) {
            this.raw = raw;
        }

        @Override
        protected Object doInBackground(MIAModelPort... params) {
            // The port comes from the execute parameters, not the outer field, and is the one the
            // finishing callbacks use.
            if (params != null) {
                if (params.length > 0) {
                    port = params[0];
                }
            }

            // With no type, the raw value is stored unchanged, whatever its class.
            if (port.getType() == null) {
                port.setCachedData(raw);
            } else if (port.getType().equalsIgnoreCase("string") || port.getType().equalsIgnoreCase("text")) {
                // Text types store the string form, upper-cased when the parse argument uppercase
                // is "1"; a null value stores null.
                if (raw != null) {
                    String ret = raw.toString();
                    if (port.getParseArguments() != null && port.getParseArguments().optString("uppercase") != null) {
                        if (port.getParseArguments().optString("uppercase").equalsIgnoreCase("1")) {
                            ret = ret.toUpperCase();
                        }
                    }
                    port.setCachedData(ret);
                } else {
                    port.setCachedData(null);
                }

            } else if (port.getType().equalsIgnoreCase("date")) {
                if (raw == null) {
                    port.setCachedData(null);
                } else {
                    // The raw value must be epoch milliseconds written as digits; it is formatted
                    // as yyyy-MM-dd with the locale LocaleUtils gives and the default time zone,
                    // so 86400000 gives 1970-01-02 under UTC. A value that doesn't parse prints a
                    // stack trace and leaves the cached data as it was.
                    String date_string = raw.toString();
                    try {
                        String date_format = "yyyy-MM-dd";
                        Long date_long = Long.parseLong(date_string);
                        Calendar calendar = Calendar.getInstance(LocaleUtils.getInstance().getLocale(MIABundle.getInstance()));
                        calendar.setTimeInMillis(date_long);

                        SimpleDateFormat sdf = new SimpleDateFormat(date_format, LocaleUtils.getInstance().getLocale(MIABundle.getInstance()));
                        date_string = sdf.format(calendar.getTime());
                        port.setCachedData(date_string);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } else if (port.getType().equalsIgnoreCase("image")) {
                if (raw != null) {
                    // The raw value is used as an HTTPS address; the body is kept only when a
                    // stream came back and the code is either absent or HTTP OK, otherwise the
                    // port gets null.
                    HTTPConnection connection = new HTTPConnection();
                    ResponseObject ro = connection.doHttpsGet(MIABundle.getInstance(), raw.toString());

                    if (ro != null && ro.getInputStream() != null &&
                            (ro.getHttpCode() == null || ro.getHttpCode().getCodeValue() == HttpCode.Code.HTTP_OK)) {
                        Bitmap bitmap = null;
                        if (ro.getInputStream() != null) {
                            byte[] data;
                            ByteArrayOutputStream ous = null;
                            try {
                                // Reads the whole body in 8 KB chunks; after a read error the
                                // bytes read so far are still decoded.
                                byte[] buffer = new byte[8192];
                                int bytesRead;
                                ous = new ByteArrayOutputStream();

                                while ((bytesRead = ro.getInputStream().read(buffer)) != -1) {
                                    ous.write(buffer, 0, bytesRead);
                                    ous.flush();
                                }

                            } catch (Exception e) {
                                try {
                                    e.printStackTrace();
                                } catch (Exception e1) {
                                    ous = null;
                                }
                            }
                            if (ous != null) {
                                data = ous.toByteArray();

                                if (data != null) {
                                    // decodeByteArray returns null for bytes it cannot decode, so
                                    // the port then holds null.
                                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                                }
                                port.setCachedData(bitmap);
                            } else {
                                port.setCachedData(null);
                            }
                        }
                    } else {
                        port.setCachedData(null);
                    }

                    // Each connection kind is closed in its own try, so a failure closing one
                    // neither skips the other nor ends the task.
                    try {
                        connection.closeGetConnection();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        connection.closePostConnection();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    port.setCachedData(null);
                }

            } else if (port.getType().equalsIgnoreCase("geo_location")) {
                // Coordinates are read under the keys named by the parse arguments lat_key and
                // lng_key; a missing key, a non-numeric value or absent parse arguments gives 0. A
                // raw value that is neither a JSONObject nor a LinkedTreeMap, null included,
                // leaves the cached data as it was.
                Location location = new Location("");


                if (raw != null && raw instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) raw;
                    try {
                        location.setLatitude(Double.parseDouble(jsonObject.optString(port.getParseArguments().optString("lat_key"))));
                    } catch (Exception e) {
                        location.setLatitude(0);
                    }
                    try {
                        location.setLongitude(Double.parseDouble(jsonObject.optString(port.getParseArguments().optString("lng_key"))));
                    } catch (Exception e) {
                        location.setLongitude(0);
                    }
                    port.setCachedData(location);
                } else if (raw != null && raw instanceof LinkedTreeMap) {
                    LinkedTreeMap linkedTreeMap = (LinkedTreeMap) raw;
                    try {
                        Object lat = linkedTreeMap.get(port.getParseArguments().optString("lat_key"));
                        location.setLatitude(Double.parseDouble(lat != null ? lat.toString() : "0"));
                    } catch (Exception e) {
                        location.setLatitude(0);
                    }
                    try {
                        Object lng = linkedTreeMap.get(port.getParseArguments().optString("lng_key"));
                        location.setLongitude(Double.parseDouble(lng != null ? lng.toString() : "0"));
                    } catch (Exception e) {
                        location.setLongitude(0);
                    }
                    port.setCachedData(location);
                }
            }
            // A task cancelled meanwhile clears what it wrote before it ends, so before the next
            // task (tasks run one at a time) writes the port, and lets go of the port, so that its
            // onCancelled handlers, which run later, leave that task's result alone.
            if (isCancelled()) {
                port.reset();
                port = null;
                return null;
            }
            // A type not matched above also leaves the cached data unchanged; what the port holds
            // is returned.
            return port.getCachedData();
        }

        /**
         * Runs on the main thread only for tasks that were not cancelled; it hands the port to the
         * listener, which in MIAModelQueue starts the next action.
         */
        @Override
        protected void onPostExecute(Object object) {
            super.onPostExecute(object);
            if (listener != null) {
                listener.onActionResolved(port);
            }
        }

        /**
         * Called instead of onPostExecute after a cancel, so a cancelled task never reports to the
         * listener; the port is cleared unless doInBackground already released it.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (port != null) {
                port.reset();
            }
        }

        /**
         * The overload that is given the background result clears the port in the same way.
         */
        @Override
        protected void onCancelled(Object object) {
            super.onCancelled(object);
            if (port != null) {
                port.reset();
            }
        }
    }
}
