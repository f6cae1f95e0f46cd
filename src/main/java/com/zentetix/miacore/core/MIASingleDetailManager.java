/*
 * Loads location rows for the list screen and, when exactly one row comes back, opens the detail
 * screen straight away. run() reads the category extras of the list intent, picks one of three
 * database queries, converts the cursor into a list of string maps and passes it to
 * manageInitialData. That method either starts the detail activity and reports true to the
 * listener, or reports false. A network path builds a request URL from GPS coordinates and the
 * same extras, then fetches and parses it on an AsyncTask and reaches manageInitialData through
 * preTaskListener. Parsing also fills adMap, deleteSet and nextDataUrl, and the detail intent
 * carries these on.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;

import com.zentetix.miacore.MIABundle;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class which manages data before LocationList and LocationDetail activities.
 * If the data holds a single item it opens immediately the detail view.
 */
public class MIASingleDetailManager {

    /**
     * Advertising settings ("adv_settings") from the API response.
     */
    private HashMap<String, String> adMap = new HashMap<>();
    /**
     * List of Ids to remove
     */
    private CopyOnWriteArrayList<String> deleteSet = new CopyOnWriteArrayList<>();
    /**
     * Next page URL.
     */
    private String nextDataUrl = null;
    /**
     * Main collection of the JSON data.
     */
    private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data = new CopyOnWriteArrayList<>();

    /**
     * Used for string resources, for the GPS tracker and for the user id in getBaseUrl.
     */
    private LocationsListActivity listActivity;
    private Intent listIntent;
    private SQLiteHelper sqLiteHelper;
    private boolean haveNetConnection;
    /**
     * Told true when the detail screen was opened for a single row, and false otherwise.
     */
    private SingleDetailManagerListener singleDetailManagerListener;

    /**
     * Constructor
     *
     * @param sqLiteHelper                - helper to manage database interaction.
     * @param listActivity                - activity which launched single detail manager.
     * @param listIntent                  - intent which started single detail manager.
     * @param haveNetConnection           - network reachable at the moment.
     * @param singleDetailManagerListener - listener for data managed event.
     */
    public MIASingleDetailManager(SQLiteHelper sqLiteHelper, LocationsListActivity listActivity,
                                  Intent listIntent, boolean haveNetConnection,
                                  SingleDetailManagerListener singleDetailManagerListener) {
        this.sqLiteHelper = sqLiteHelper;
        this.listActivity = listActivity;
        this.listIntent = listIntent;
        this.haveNetConnection = haveNetConnection;
        this.singleDetailManagerListener = singleDetailManagerListener;

        Logger.onChannel(Channel.DEBUG, "#################### MIASingleDetailManager : created");
    }

    /**
     * Interface for callback when data preparing to use is finished.
     */
    public interface SingleDetailManagerListener {
        /**
         * Called before the detail activity is started, so the receiver can react before the new
         * screen appears.
         */
        void onDataManaged(boolean proceedLoading);
    }

    /**
     * Lets the background task hand its parsed rows back to manageInitialData once onPostExecute
     * runs on the UI thread.
     */
    private interface PreTaskListener {
        void onDataLoaded(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data);
    }

    private PreTaskListener preTaskListener = new PreTaskListener() {
        @Override
        public void onDataLoaded(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
            manageInitialData(result);
        }
    };

    /**
     * Replaces the data field with the result, and a null result counts as size 0. For example,
     * one row opens the detail view with its "uniqueid", while zero rows, three rows or a failed
     * parse all give onDataManaged(false).
     */
    private void manageInitialData(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
        data = result;
        int sizeOfData = (data != null) ? data.size() : 0;
        Logger.onChannel(Channel.DEBUG, "#################### MIASingleDetailManager : manageInitialData: " +
                sizeOfData);

        if (sizeOfData == 1) {
            ConcurrentHashMap<String, String> map = data.get(0);
            // The detail screen class is looked up by name through the controller factory, not
            // referenced directly.
            Intent intent = new Intent(MIABundle.getInstance(), Factory.of(Controller.class).getControllerClass("LocationDetailAdvancedViewController"));
            // The activity is started from the MIABundle context rather than from an Activity, and
            // Android requires NEW_TASK for that case.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("uniqueid", map.get("uniqueid"));
            // The list and HashMap are passed through the Serializable putExtra overload, so the
            // detail screen gets the whole data set and paging state, not just the one id.
            intent.putExtra("data", data);
            intent.putExtra("adMap", adMap);
            intent.putExtra("deleteSet", deleteSet);
            intent.putExtra("nextDataUrl", nextDataUrl);

            if (singleDetailManagerListener != null) {
                singleDetailManagerListener.onDataManaged(true);
            }

            MIABundle.getInstance().startActivity(intent);
        } else {
            if (singleDetailManagerListener != null) {
                singleDetailManagerListener.onDataManaged(false);
            }
        }
    }

    /**
     * Main method of the component
     */
    public void run() {
        Logger.onChannel(Channel.DEBUG, "#################### MIASingleDetailManager : run called");
        // This local shadows the field and stays an empty list when the cursor has no rows, so
        // manageInitialData gets size 0 rather than null.
        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data = new CopyOnWriteArrayList<>();

        Logger.onChannel(Channel.DEBUG, "#################### MIASingleDetailManager : going with database");

        // Any of the three category extras marks the list as categorised, and "category_type" is
        // also needed for the one-tier, name-filtered mode.
        boolean isCategorised = (listIntent.hasExtra("category") || listIntent.hasExtra("category_id") || listIntent.hasExtra("parent_id"));
        boolean isOneTier = isCategorised && listIntent.hasExtra("category_type");
        // Missing extras become "", so the Utils.isNotEmpty checks below skip them.
        String categoryName = listIntent.hasExtra("category") ? listIntent.getStringExtra("category") : "";
        String categoryId = listIntent.hasExtra("category_id") ? listIntent.getStringExtra("category_id") : "";

        Cursor c;

        // Order of precedence: one-tier with a name filters by name, otherwise a non-empty
        // category_id filters by id, and otherwise every location is read.
        if (isOneTier && Utils.isNotEmpty(categoryName)) {
            // A name equal to the all_categories string, ignoring case, is blanked, so the name
            // filter receives an empty string.
            if (categoryName.equalsIgnoreCase(listActivity.getString(R.string.all_categories))) {
                categoryName = "";
            }

            c = sqLiteHelper.getLocationsFilteredByCategoryName(categoryName);
        } else if (Utils.isNotEmpty(categoryId)) {
            c = sqLiteHelper.getLocationsFilteredByCategoryId(categoryId);
        } else {
            c = sqLiteHelper.getLocations();
        }

        // The cursor is only converted when it has rows.
        if (c.getCount() > 0) {
            data = Utils.converter(c);
        }

        manageInitialData(data);
    }

    /**
     * Prepare request to API for query it according chosen preset.
     */
    private String setupRequest() {
        try {
            GPSTracker gps = new GPSTracker(listActivity);
            String lati = gps.getLatitudeString();
            String lngi = gps.getLongitudeString();
            // Concatenating with "" turns a null coordinate into the text "null" before encoding.
            String URL_EXT = "&lat=" + URLEncoder.encode(("" + lati), "UTF-8") + "&lng=" + URLEncoder.encode(("" + lngi), "UTF-8");
            String urlToLaunch;

            boolean isCategorised = (listIntent.hasExtra("category") || listIntent.hasExtra("category_id") || listIntent.hasExtra("parent_id"));
            boolean isOneTier = isCategorised && listIntent.hasExtra("category_type");

            String catId = listIntent.hasExtra("category_id") ? listIntent.getStringExtra("category_id") : "";
            String catName = listIntent.hasExtra("category") ? listIntent.getStringExtra("category") : "";
            String breakTree = listIntent.hasExtra("break_tree") ? listIntent.getStringExtra("break_tree") : "";
            String parentId = listIntent.hasExtra("parent_id") ? listIntent.getStringExtra("parent_id") : "";

            // For example, without category_type and with category_id "12", the URL is the
            // getlocations base followed by "&category_id=12&lat=…&lng=…".
            if (!isOneTier) {
                if (Utils.isNotEmpty(catId)) {
                    String catIdUTF = URLEncoder.encode(catId, "UTF-8");
                    urlToLaunch = getBaseUrl("getlocations") + "&category_id=" + catIdUTF + URL_EXT;

                } else if (Utils.isNotEmpty(breakTree) && breakTree.equalsIgnoreCase("yes") && Utils.isNotEmpty(parentId)) {
                    String encodedParentId = "";
                    try {
                        encodedParentId = URLEncoder.encode(parentId, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    urlToLaunch = getBaseUrl("getlocations") + "&childrens_of=" + encodedParentId + URL_EXT;
                } else {
                    urlToLaunch = getBaseUrl("getlocations") + URL_EXT;
                }
            } else {
                if (catName.equalsIgnoreCase(listActivity.getString(R.string.all_categories))) {
                    catName = "";
                }

                // In one-tier mode the category parameter is always appended, even when it is
                // empty for all categories.
                URL_EXT += "&category=" + URLEncoder.encode(catName, "UTF-8");
                urlToLaunch = getBaseUrl("getlocations") + URL_EXT;
            }

            return urlToLaunch;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Reached only when UTF-8 encoding throws. queryRESTurl turns this value into "" because
        // it lacks the required host and "php", and parseJSON then yields null.
        return "EMPTY";
    }

    /**
     * Inner class for online preparing data.
     */
    class PreTask extends AsyncTask<String, Integer, CopyOnWriteArrayList<ConcurrentHashMap<String, String>>> {

        private Activity activity;
        private PreTaskListener preTaskListener;

        /**
         * Constructor
         *
         * @param activity        calling activity.
         * @param preTaskListener listener for callback when preparing data from the server stage is finished.
         */
        public PreTask(Activity activity, PreTaskListener preTaskListener) {
            super();
            this.activity = activity;
            this.preTaskListener = preTaskListener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected CopyOnWriteArrayList doInBackground(String... params) {
            return parseJSON(queryRESTurl(activity, params[0]));
        }

        @Override
        protected void onPostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
            super.onPostExecute(result);

            if (preTaskListener != null) {
                preTaskListener.onDataLoaded(result);
            }
        }
    }

    /**
     * Parsing the given JSON string. // returns CopyOnWriteArrayList.
     *
     * @param jsonStr Response from the server as JSON String.
     */
    private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(String jsonStr) {
        // Walks the top-level keys: "data" becomes one string map per array element, using
        // optString values, and "adv_settings", "next" and "deleted" update the manager's fields.
        // For example, {"data":[{"uniqueid":"7"}],"next":"u"} gives one map {uniqueid=7} and sets
        // nextDataUrl to "u".
        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSetJSON = new CopyOnWriteArrayList<>();

        try {
            JSONObject jObject = new JSONObject(jsonStr);
            Iterator<String> keys = jObject.keys();

            while (keys.hasNext()) {
                String key = keys.next();

                if (key.equalsIgnoreCase("data")) {
                    JSONArray mJSONData = jObject.getJSONArray(key);

                    for (int i = 0; i < mJSONData.length(); i++) {
                        JSONObject innerJObject = mJSONData.getJSONObject(i);
                        Iterator<String> innerKeys = innerJObject.keys();
                        ConcurrentHashMap<String, String> dataMap = new ConcurrentHashMap<>();

                        while (innerKeys.hasNext()) {
                            String innerkey = innerKeys.next();
                            dataMap.put(innerkey, innerJObject.optString(innerkey));
                        }

                        mDataSetJSON.add(dataMap);
                    }
                }

                if (key.equalsIgnoreCase("adv_settings")) {
                    JSONObject adJsonObj = jObject.getJSONObject(key);
                    Iterator<String> adKeys = adJsonObj.keys();

                    while (adKeys.hasNext()) {
                        String adKey = adKeys.next();
                        String optedString = adJsonObj.optString(adKey);

                        if (Utils.isEmpty(optedString)) {
                            adMap.put(adKey, "");
                        } else {
                            adMap.put(adKey, optedString);
                        }
                    }
                    // Skips the "next" and "deleted" checks, since this key has already been
                    // handled.
                    continue;
                }

                if (key.equalsIgnoreCase("next")) {
                    nextDataUrl = jObject.optString(key);
                }

                if (key.equalsIgnoreCase("deleted")) {
                    // Clearing first makes each response replace the earlier ids instead of adding
                    // to them.
                    if (deleteSet != null)
                        deleteSet.clear();
                    JSONArray mJSONDelete = jObject.getJSONArray(key);
                    for (int d = 0; d < mJSONDelete.length(); d++) {
                        String innerItem = mJSONDelete.optString(d);
                        deleteSet.add(innerItem);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any JSON error, including an empty input string, discards the rows. Fields already
            // filled before the error keep their partial updates.
            mDataSetJSON = null;
        }

        return mDataSetJSON;
    }

    /**
     * Method for querying the given url related to the REST services.
     *
     * @param activity calling activity.
     * @param urlStr   string representation of an url.
     */
    private String queryRESTurl(Activity activity, String urlStr) {
        // Stays "" unless the URL is non-empty, the network is up, and the URL has the API base
        // and "php". Request or read failures also leave it "".
        String result = "";

        if (Utils.isNotEmpty(urlStr) && Utils.haveNetConnection(activity) &&
                (urlStr.contains("http://api.mobilebuilder.example/v2/") || urlStr.contains("http://api.mobilebuilder.example/")) &&
                urlStr.contains("php")
                ) {
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpParams httpParams = httpclient.getParams();
            // The 30000 ms limit covers only opening the connection, not reading the response.
            HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
            HttpGet httpget = new HttpGet(urlStr);

            try {
                HttpResponse response = httpclient.execute(httpget);

                if (response != null) {
                    HttpEntity httpEntity = response.getEntity();

                    if (httpEntity != null) {
                        try {
                            // UTF-8 is used when the entity does not declare a charset.
                            result = EntityUtils.toString(httpEntity, "UTF-8");
                        } catch (Exception e) {
                            // Catch any possible exceptions
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * format is the script name. For example, "getlocations" gives
     * "…/v2/getlocations.php?userid=<user_id>", so later parameters start with "&".
     */
    private String getBaseUrl(String format) {
        String userId = listActivity.getResources().getString(R.string.user_id);
        return "http://api.mobilebuilder.example/v2/" + format + ".php?userid=" + userId;
    }
}
