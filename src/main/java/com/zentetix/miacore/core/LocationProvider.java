package com.zentetix.miacore.core;

import android.Manifest;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;

import com.adsdk.sdk.Log;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.permissions.PermissionManager;

/**
 * Class for retrieve GPS location in the app
 */

public class LocationProvider extends Service implements LocationListener {

	 /**
	  * Log tag used by onLocationChanged.
	  */
	 private static final String TAG = "MyLocationProvider";

	// The minimum distance to change Updates in meters
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters

	// The minimum time between updates in milliseconds
	private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1;

	// Message parameter keys
	public static final String PARAM_IN_MSG = "imsg";
	public static final String PARAM_OUT_MSG = "omsg";

	/**
	 * Set from the "MESSENGER" extra when an activity binds; stays null if no extras are passed.
	 */
	private Messenger outMessenger;

	// the binder returned to activities that bind to this service
	private final IBinder mBinder = new LocationBinder();

	private Context mContext;

	LocationManager lm;

	boolean isGPSEnabled = false;

	boolean isNetworkEnabled = false;

	boolean canGetLocation = false;

	public MyLocation myLocation = new MyLocation();

	/**
	 * The no-argument form is used when the system creates the service; mContext and lm are then
	 * set in onCreate.
	 */
	public LocationProvider() {
		super();
	}

	/**
	 * The LocationManager is obtained here, or in onCreate when the system creates the service.
	 */
	public LocationProvider(Context context) {
		this.mContext = context;
		lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Logger.onChannel(Channel.DEBUG, "# CREATING LOCATION PROVIDER");

	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (mContext == null) {
			mContext = this;
			lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}
	}

	/*This is the binder that let the activity to instance the service*/
	public class LocationBinder extends Binder {
        /**
         * Lets a bound caller in the same process reach this service instance directly.
         */
        LocationProvider getService() {
			// Return this instance to caller
			return LocationProvider.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
        Logger.onChannel(Channel.DEBUG, "# BINDING SERVICE LOCATION PROVIDER");
		Bundle extras = intent.getExtras();
		if (extras != null) {
			outMessenger = (Messenger) extras.get("MESSENGER");

		}

		return mBinder;
	}

	@Override
	public ComponentName startService(Intent service) {
		return super.startService(service);
	}

	@Override
	public boolean stopService(Intent name) {

		// Removing updates requires location permission, so the call is skipped without it.
		if (lm != null && hasLocationPermissions(mContext)) {
			lm.removeUpdates(this);
		}

		return super.stopService(name);
	}

	/**
	 * Return the current position of the user
	 * 
	 * @return the location holder, updated when a location is available
	 */
	public MyLocation getPosition() {
        Logger.onChannel(Channel.DEBUG, "# GETTING POSITION IN LOCATION PROVIDER");

		String mProvider = retrieveProvider();
	
		if (mProvider != null && hasLocationPermissions(mContext)) {
			Location lastKnownLocation = lm.getLastKnownLocation(mProvider); 

			if (lastKnownLocation != null) {							
				getLastKnownLocation(mProvider);
			} else {
				subscribeToLocationUpdates(mProvider);
			}
		}

		return myLocation;
	}

	/**
	 * Retrieve the best provider
	 * 
	 * @return LocationManager.GPS_PROVIDER or LocationManager.NETWORK_PROVIDER
	 */
	private String retrieveProvider() {
        Logger.onChannel(Channel.DEBUG, "# RETRIEVING PROVIDER IN LOCATION PROVIDER");
		if (hasLocationPermissions(mContext)) {
			// Prefers the network provider when GPS has no cached fix but the network has one, so
			// a location can be returned right away.
			if (lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) == null && lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null) {
				return LocationManager.NETWORK_PROVIDER;
			}
			if (isGpsEnable(lm)) {
				return LocationManager.GPS_PROVIDER;
			} else if (isNetwrokEnabled(lm)) {
				return LocationManager.NETWORK_PROVIDER;
			}
		}
		// Falls back to the network provider when no permission is granted or no provider is
		// enabled, so this never returns null.
		return LocationManager.NETWORK_PROVIDER;
	}

	/**
	 * Subscibes to updates given a provider
	 * 
	 * @param mProvider
	 */
    public void subscribeToLocationUpdates(String mProvider) {
        Logger.onChannel(Channel.DEBUG, "# SUBSCRIBING TO LOCATION UPDATES LOCATION PROVIDER");
		if (hasLocationPermissions(mContext)) {
			// Updates are delivered to this object's onLocationChanged until removeUpdates runs in
			// stopService.
			lm.requestLocationUpdates(mProvider, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
		}
	}

	/**
	 * Retrieve last known location given a provider
	 * 
	 * @param mProvider
	 */
    public void getLastKnownLocation(String mProvider) {
        Logger.onChannel(Channel.DEBUG, "# GETTING LAST KNOWN LOCATION LOCATION PROVIDER");
		if (hasLocationPermissions(mContext)) {
			// The location passed in must not be null; setLocationLatLng reads its fields without
			// checking.
			setLocationLatLng(lm.getLastKnownLocation(mProvider));
		}
	}

	/**
	 * Check is we have Network provider turned on
	 * 
	 * @param lm
	 * @return
	 */
	private boolean isNetwrokEnabled(LocationManager lm) {
		return lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Check is we have GPS provider turned on
	 * 
	 * @param lm
	 * @return
	 */
	private boolean isGpsEnable(LocationManager lm) {
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.i(TAG, "onLocationChanged");
		setLocationLatLng(location);
	}

	/**
	 * Keeps the raw Location and the copied lat, lng and speed fields in step on the shared
	 * holder.
	 */
	private void setLocationLatLng(Location location) {
		myLocation.setLocation(location);
		myLocation.setLat(location.getLatitude());
		myLocation.setLng(location.getLongitude());
		myLocation.setSpeed(location.getSpeed());
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

    /**
     * Either coarse or fine permission is enough for the location calls in this class.
     */
    public static boolean hasLocationPermissions(Context context) {
        return PermissionManager.getInstance().checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ||
                PermissionManager.getInstance().checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

}
