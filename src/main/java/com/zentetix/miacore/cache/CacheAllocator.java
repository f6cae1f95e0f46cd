/*
 * Background task that writes a byte array into an offline cache under a content id. Only the
 * first cache passed to execute is used, and any failure is printed and dropped, so the caller
 * gets no signal of success.
 */
package com.zentetix.miacore.cache;

import android.os.AsyncTask;

public class CacheAllocator extends AsyncTask<MIAOfflineCache, Void, Void> {

    private byte[] data;
    private String contentId;

    public CacheAllocator(byte[] data, String contentId) {
        this.data = data;
        this.contentId = contentId;
    }

    @Override
    protected Void doInBackground(MIAOfflineCache... miaOfflineCaches) {

        try {
            miaOfflineCaches[0].updateContentOfFile(data, contentId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }

}
