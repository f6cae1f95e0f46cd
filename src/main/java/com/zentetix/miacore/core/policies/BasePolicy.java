package com.zentetix.miacore.core.policies;

import android.content.Context;

import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.MIAMd5;

import java.util.HashMap;
import java.util.StringTokenizer;

import org.json.JSONArray;

/**
 * <p>
 * Policies, and policy-related classes, defines characteristics and behavior of content and data related operations like read/write and
 * much more.<br>
 * The MiaCore define several policy types:
 * *    - {@link HttpPolicy} used to define HTTP content download/upload
 * *    - {@link HttpReadOnlyPolicy} used to define HTTP content download (read operations)
 * <p>
 *
 */
public abstract class BasePolicy {
    protected Context context;
    protected JSONArray allowedQueryItems;
    protected JSONArray allowedLanguages;
    protected String cache;
    protected String callEndpoint;
    protected HashMap<String,String> callParameters;
    protected boolean applyFiltering;
    protected JSONArray filtersOnFields;

    public BasePolicy() {
        this.allowedQueryItems = new JSONArray();
        this.allowedLanguages = new JSONArray();
        this.cache = null;
        this.callEndpoint = null;
        this.callParameters = new HashMap<>();
        this.applyFiltering = false;
        this.filtersOnFields = new JSONArray();
    }

    public BasePolicy(Context context,JSONArray allowedQueryItems, JSONArray allowedLanguages, String cache, boolean applyFiltering, JSONArray filtersOnFields) {
        this.context = context;
        this.allowedQueryItems = allowedQueryItems;
        this.allowedLanguages = allowedLanguages;
        this.cache = cache;
        this.applyFiltering = applyFiltering;
        this.filtersOnFields = filtersOnFields;
        this.callEndpoint = null;
        this.callParameters = new HashMap<>();
    }

    public abstract void read(String uri, BasePolicyCallbacks.Reader reader);
    public abstract void write(byte[] data, String uri);

    /**
     * Splits the URL into callEndpoint and callParameters. Nothing is stored unless the URL has
     * exactly one '?' that is neither first nor last, because StringTokenizer drops empty tokens
     * and the count must be 2.
     */
    private void deserializeUrl(String url)
    {
        this.callEndpoint = null;
        this.callParameters = new HashMap<>();
        if( url == null ) return;
        if( !url.contains("?") ) return;

        // split on '?' and get endpoint
        StringTokenizer st = new StringTokenizer(url, "?");
        if( st.countTokens() == 2){
            this.callEndpoint = st.nextToken();
            String params = st.nextToken();

            // iterate on every query parameter
            // a query parameter is always in the form of parName=parValue
            // both parName and parValue are strings
            st = new StringTokenizer(params, "&");
            while (st.hasMoreTokens())
            {
                String param = st.nextToken();

                StringTokenizer st2 = new StringTokenizer(param, "=");
                // A pair like "a=b=c" gives three tokens and "a=" gives one, so both are skipped.
                // The map is reset at the start of every call, so only this URL's values are kept.
                if(st2.countTokens() == 2) {
                    String parName = st2.nextToken();
                    String paramValue = st2.nextToken();

                    if(parName.length() > 0 && paramValue.length() > 0) {
                        this.callParameters.put(parName,paramValue);
                    }
                }
            }
        }
    }

    /**
     * Builds the cache key from the endpoint and only the allowed parameters, in allowedQueryItems
     * order. For allowed ["id","ccode"], languages ["en","it"] and params {ccode=fr, id=7, x=1},
     * the result is "ep?id=7&ccode=en".
     */
    private String serializeUrl()
    {
        if( callEndpoint == null || callEndpoint.length() == 0 ) return null;
        // Returns null when no parameter was parsed, and getHash then hashes null.
        if( callParameters == null || callParameters.size() == 0 ) return null;

        // init with endpoint
        String serialized = callEndpoint + "?";

        // now iterate through allowed parameters

        for(int i = 0; i < allowedQueryItems.length(); i++) {
            if(callParameters.containsKey(allowedQueryItems.optString(i))
                    && callParameters.get(allowedQueryItems.optString(i)) != null ) {

                String value;

                // An unknown ccode falls back to the first allowed language. If allowedLanguages
                // is empty, optString(0) yields an empty value.
                if (allowedQueryItems.optString(i).equalsIgnoreCase("ccode")) {

                    boolean ccodeInLangs = false;

                    for(int j = 0; j < allowedLanguages.length(); j++) {
                        if(allowedLanguages.optString(j).equalsIgnoreCase(callParameters.get(allowedQueryItems.optString(i)))) {
                            ccodeInLangs = true;
                        }
                    }

                    if(ccodeInLangs) {
                        value = callParameters.get(allowedQueryItems.optString(i));
                    } else {
                        value = allowedLanguages.optString(0);
                    }
                } else {
                    value = callParameters.get(allowedQueryItems.optString(i));
                }

                // check if we need to add the ampersand at the beginning
                if( !serialized.endsWith("?") )
                    serialized = serialized + "&";

                // here we add parameter name, equal and value to the base url
                serialized = serialized + allowedQueryItems.optString(i) + "=" + value;
            }

        }

        return serialized;
    }

    private String encodeMD5(String serializedUrl)
    {
        return MIAMd5.encode(serializedUrl);
    }

    // Public Methods
    public String getHash(String url)
    {
        String hash = null;

        try {
            // Deserialize and filter url
            deserializeUrl(url);

            // debug
            HashMapUtils.printStringMap(this.callParameters);

            // Serialize the filtered url
            String serialized = serializeUrl();

            // Compute MD5 hash
            hash = encodeMD5(serialized);

        } catch( Exception e) {
            e.printStackTrace();
        }

        return hash;
    }

    public boolean isFilteringActive() {
        return this.applyFiltering;
    }

    public JSONArray getFiltersOnFields() {
        return this.filtersOnFields;
    }
}
