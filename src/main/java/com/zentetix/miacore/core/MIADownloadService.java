/*
 * Fetches one image URL per request on the IntentService worker thread and reports to the
 * ResultReceiver in the request's receiver extra. A URL already in the shared bitmap cache is
 * answered at once with STATUS_CACHED; otherwise STATUS_DOWNLOADING is sent with an empty bundle,
 * and the image is downloaded over HTTP, stored in the cache and returned with STATUS_RETRIVED.
 * Both answers that succeed carry the Bitmap under the bitmap key.
 */
package com.zentetix.miacore.core;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.InputStream;

public class MIADownloadService extends IntentService {
	
	private BitmapLruCache bitmapCache;
	public static final int STATUS_CACHED      	 = 100;
    public static final int STATUS_DOWNLOADING   = 200;
    public static final int STATUS_RETRIVED		 = 300;
    
	public MIADownloadService(String name) {
		super(name);
	}
	
	/**
	 * The platform needs this no-argument constructor to create the service from its manifest
	 * entry.
	 */
	public MIADownloadService() {
		super("MIADownloadService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		bitmapCache = CacheManager.getBitmapCacheInstance(getApplicationContext());
		
		ResultReceiver mResultReceiver = intent.getParcelableExtra("receiver");
		String url = intent.getStringExtra("url");
		
		Bundle dataReturn = new Bundle();
		
		if (bitmapCache.contains(url)) {
			dataReturn.putParcelable("bitmap", bitmapCache.get(url).getBitmap());
			mResultReceiver.send(STATUS_CACHED, dataReturn);
			
		} else {
			mResultReceiver.send(STATUS_DOWNLOADING, Bundle.EMPTY);
			
			HTTPConnection httpc = new HTTPConnection();
			InputStream imageStream = httpc.doGet(url).getInputStream();
			
			// A null stream sends no final result, so the receiver only ever sees
			// STATUS_DOWNLOADING for that URL.
			if (imageStream != null) {
				dataReturn.putParcelable("bitmap", bitmapCache.put(url, imageStream).getBitmap());
				mResultReceiver.send(STATUS_RETRIVED, dataReturn);
			}
			
			httpc.closeGetConnection();
			
		}

	}

}
