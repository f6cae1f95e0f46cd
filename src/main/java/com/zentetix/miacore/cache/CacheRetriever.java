/*
 * Background task that reads one content item from the first offline cache passed to execute. It
 * then hands the bytes to the Cacheable in onPostExecute on the UI thread. A failed read delivers
 * null, and a null caller receives nothing.
 */
package com.zentetix.miacore.cache;

import android.os.AsyncTask;

public class CacheRetriever extends AsyncTask<MIAOfflineCache, Void, Void> {

    private byte[] data;
    private String contentId;
    private Cacheable cacheable;

    public CacheRetriever(String contentId, Cacheable caller) {
        this.contentId = contentId;
        this.cacheable = caller;
    }

    @Override
    protected Void doInBackground(MIAOfflineCache... miaOfflineCaches) {

        try {
            data = miaOfflineCaches[0].getContent(contentId);
        } catch (Exception e) {
            e.printStackTrace();
            data = null;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (cacheable != null) cacheable.onDataRetrieved(data);
    }

}
