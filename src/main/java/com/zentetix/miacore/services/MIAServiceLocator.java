/*
 * Holds one shared locator and, within it, one offline cache service that is created lazily on the
 * first request carrying exactly one service id.
 */
package com.zentetix.miacore.services;

import android.content.Context;

import com.zentetix.miacore.cache.MIAOfflineCacheService;

public class MIAServiceLocator {

	private Context context;
	
	private static MIAServiceLocator instance = null;

	private MIAOfflineCacheService miaOfflineCacheService;
	
	public MIAServiceLocator(Context context) {
		super();
		this.context = context;
		this.miaOfflineCacheService = null;
	}

	/**
	 * Only the first call with exactly one id creates the service, so get("a") then get("b") both
	 * return the service for "a". Before that, zero or several ids return null.
	 */
	public MIAOfflineCacheService getMIAOfflineCacheService(String... serviceId) {
		if (miaOfflineCacheService == null && serviceId != null && serviceId.length == 1) {
			miaOfflineCacheService = new MIAOfflineCacheService(context, serviceId[0]);
		}
		return miaOfflineCacheService;
	}

	/**
	 * The context from the first call is kept, and contexts passed later are ignored.
	 */
	public static MIAServiceLocator getInstance(Context context) {
		if (instance == null) {
			instance = new MIAServiceLocator(context);
		}
		return instance;
	}

}
