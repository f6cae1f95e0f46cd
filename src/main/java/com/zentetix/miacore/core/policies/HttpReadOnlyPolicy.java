package com.zentetix.miacore.core.policies;

import android.content.Context;

import com.zentetix.miacore.cache.Cacheable;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.services.MIAServiceLocator;

import org.json.JSONArray;

/**
 * <p>
 * Policies, and policy-related classes, defines characteristics and behavior of content and data related operations like read/write and
 * much more.<br>
 * The MiaCore define several policy types:
 * *    - {@link HttpPolicy} used to define HTTP content download/upload
 * <p>
 *
 */
public class HttpReadOnlyPolicy extends BasePolicy {


    /**
     * Creates a new HTTP policy.
     *
     */
    public HttpReadOnlyPolicy() {
        super();
    }

    /**
     * Creates a new HTTP policy.
     *
     * @param context The Application context.
     * @param allowedQueryItems An array of allowed Query Items.
     * @param allowedLanguages An array of allowed languages for localized contents
     * @param applyFiltering Enable or disable filtered urls
     * @param filtersOnFields The list of filters to apply
     * @param cache The name of the cache tied to this policy (can be null)
     */
    public HttpReadOnlyPolicy(Context context, JSONArray allowedQueryItems, JSONArray allowedLanguages, String cache,
                              boolean applyFiltering, JSONArray filtersOnFields) {
        super(context,allowedQueryItems,allowedLanguages,cache,applyFiltering,filtersOnFields);
        Logger.onChannel(Channel.DEBUG,"# CREATING NEW HttpReadOnlyPolicy !!!");
    }

    /**
     * Does nothing: this policy is read-only.
     *
     * @param uri    The URI.
     */
    @Override
    public void write(byte[] data, String uri) {}

    /**
     * Read content from the offline cache.
     *
     * @param uri    The URI whose hash identifies the content.
     * @param reader An optional callback to notify readed data. Can be null.
     */
    @Override
    public void read(String uri, final BasePolicyCallbacks.Reader reader) {
        Logger.onChannel(Channel.DEBUG,"# HttpReadOnlyPolicy.read()");
        // The content is looked up by the filtered-URL hash, not by the raw URI.
        String hashedUri = getHash(uri);

        // Only onDataRetrieved is forwarded; warm-up results are ignored.
        Cacheable callback = new Cacheable() {
            @Override
            public void onDataRetrieved(byte[] data) {

                if (reader != null) {
                    reader.onDataReaded(data);
                }
            }

            @Override
            public void onWarmed(Result result) {
                // Do nothing
            }
        };

        try {
            // The cache name may be null; getHash's null result is passed on unchanged. Exceptions
            // are only printed, and the reader is then never called.
            MIAServiceLocator.
                    getInstance(context).getMIAOfflineCacheService().
                    getContent(this.cache, hashedUri, callback);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
