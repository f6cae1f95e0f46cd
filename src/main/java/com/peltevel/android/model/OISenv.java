package com.peltevel.android.model;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.peltevel.android.utils.OISlog;

import java.util.HashMap;

/**
 * A class to encapsulate details of the runtime environment.
 * These information are required for the ad request.
 *
 *
 */
public class OISenv {
	
	private static Context context;
	
	/**
	 * The context is stored statically and used by every static accessor, so an instance must be
	 * created before any of them is called.
	 */
	public OISenv(Context context) {
		OISenv.context = context;	
	}
	
	/*
	 * a local cache of all the data, to avoid lots of small queries for the same information
	 */
	private static HashMap<String,String> cache = new HashMap<String,String>();
	
	/*
	 * Return the name of this app. We obtain this name from the app's manifest.
	 */
	public static String appName() {
		// A failed lookup caches "", so the lookup is not retried.
		if (cache.get("appName") == null) 
			try {
				cache.put("appName", (String)context.getApplicationInfo().loadLabel(context.getPackageManager()));
			} catch (Exception e) {
				cache.put("appName", ""); 
			}
		return cache.get("appName");
	}

	/*
	 * Return the Operating System. 
	 * Android is always Android, so this is hardcoded.
	 */
	public static String os() { return "Android"; }

	/*
	 * Return the Operating System Version, as the release string of the build.
	 */
	public static String osVersion() {
		if (cache.get("osVersion") == null) {
			cache.put("osVersion", Build.VERSION.RELEASE);
		}
		return cache.get("osVersion");
	}
	
	/*
	 * Return the screen resolution, in the format "640x480"
	 */
	public static String screenRes() {		
	    // Not cached, because the size changes on rotation.
	    WindowManager winMan = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);		
	    Display display = winMan.getDefaultDisplay();		
	    return display.getWidth() + "x" + display.getHeight();
	}

	/*
	 * Return the cellular service provider name, e.g "Orange F", "Orange UK", "O2 - 311" etc
	 * An empty string is returned if the information cannot be found (e.g on wifi)
	 */
	public static String carrier() {
		if (cache.get("carrier") == null) {
			String result="";
		    TelephonyManager telMan = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		    // An empty operator name leaves the result as ""; the value is cached on the first
		    // call, so a later change of carrier is never seen.
		    if (telMan.getNetworkOperatorName().length()>0)
		    	result = telMan.getNetworkOperatorName();
		    cache.put("carrier", result);
		}
		return cache.get("carrier");
	}
	
	/*
	 * Return the cellular connection state, which can be "Mobile" (for cellular data), "WiFi" or an empty string
	 */
	public static String connectionType() {
		// Every failure falls through to the empty string; a missing network type, which yields
		// null info, counts as not connected.
		String result=null;
		try {
			result="";
			ConnectivityManager conMan=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo.State mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) == null ? null : conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
			NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI) == null ? null : conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
			// Mobile is checked first, so a device with both radios active reports "Mobile".
			if (mobile == NetworkInfo.State.CONNECTED||mobile == NetworkInfo.State.CONNECTING) 
				result="Mobile";
			else if (wifi == NetworkInfo.State.CONNECTED||wifi == NetworkInfo.State.CONNECTING) 
				result="WiFi";
		} catch (Exception e) {}
		return result;	
	}
	
	/*
	 * Return the screen orientation, as a string. One of "portrait", "landscape" or an empty string.
	 */
	public static String orientation() {
		String result="";
	    WindowManager winMan = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);		
	    Display display = winMan.getDefaultDisplay();		
	    int rotation = display.getOrientation();
	    // Rotations other than the four Surface constants leave the result as "".
	    switch (rotation) {
	    	case Surface.ROTATION_0:
	    	case Surface.ROTATION_180:
	    		result = "portrait";
	    		break;
	    	case Surface.ROTATION_90:
	    	case Surface.ROTATION_270:
	    		result = "landscape";
	    		break;
	    }
	    return result;
	}
	
	/*
	 * Return the client's WiFi MAC address.
	 */
	public static String macId() {
		if (cache.get("macId") == null) 
			try {
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				//requires the following permissions: android.permission.ACCESS_WIFI_STATE.
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				// Colons are removed, so "00:11:22:33:44:55" becomes "001122334455".
				cache.put("macId", wifiInfo.getMacAddress().replace(":", ""));
			} catch (Exception e) {
				 cache.put("macId", ""); 
			}
		return cache.get("macId");
	}

	/*
	 * Returns the client's Android ID. 
	 * This is a 64-bit number (as a hex string) that is randomly generated 
	 * on the device's first boot and should remain constant for the lifetime of the device. 
	 * The value may change if a factory reset is performed on the device.
	 */
	public static String androidId() {
		if (cache.get("androidId") == null) 
			try {
				cache.put("androidId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
			} catch (Exception e) {
				cache.put("androidId", "");
			}
		return cache.get("androidId");
	}

	/*
	 * Returns the client's IMEI.
	 * This call requires the android.permission.READ_PHONE_STATE permission to be defined in the manifest.
	*/
	public static String imei() {
		// The cached value can be null if getDeviceId returns null, and then the lookup repeats on
		// each call.
		if (cache.get("imei") == null)
			try {
				TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				cache.put("imei", telephonyManager.getDeviceId());
			} catch (Exception e) {
				cache.put("imei", "");
			}
			return cache.get("imei");
	}
	
	/*
	 * Returns the custom device id.
	*/
	public static String customDeviceId() {
		// Returns "" until setCustomDeviceId stores a value.
		if (cache.get("customDeviceId") == null)
				cache.put("customDeviceId", "");
			return cache.get("customDeviceId");
	}
	
	/*
	 * Sets the custom device id.
	*/
	public static void setCustomDeviceId(String customDeviceId) {
		cache.put("customDeviceId", customDeviceId);
	}
	
	/*
	 * Listeners that fetch the active location information 
	 */
	
	private static LocationManager mgr;
	
	/**
	 * The first network fix unregisters this listener, so at most one network reading is taken; it
	 * only fills coordinates that are still empty, so it never overwrites a GPS fix that arrived
	 * earlier.
	 */
	private static final LocationListener networkLocationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			mgr.removeUpdates(networkLocationListener);
			if (cache.get("geoLat")==null)
				try {
					// The "%9.6f" format gives six decimal places padded to width nine, so 48.8566
					// becomes "48.856600"; the default locale decides the decimal separator.
					cache.put("geoLat", String.format("%9.6f", location.getLatitude()));
				} catch (Exception e) {
					cache.put("geoLat", "");
				}
			if (cache.get("geoLong")==null)
				try {
					cache.put("geoLong", String.format("%9.6f", location.getLongitude()));
				} catch (Exception e) {
					cache.put("geoLong", "");
				}
			OISlog.d("networkLocationListener "+ String.format("%9.6f", location.getLatitude()) + " " + String.format("%9.6f", location.getLongitude())); 
		}
		public void onProviderEnabled(String provider) { }
		public void onProviderDisabled(String provider) { }
		public void onStatusChanged(String provider, int status, Bundle extras) {  }
	};

	/**
	 * A GPS fix always overwrites the cache, replacing any earlier network fix; the listener also
	 * unregisters itself after its first fix.
	 */
	private static final LocationListener gpsLocationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			mgr.removeUpdates(gpsLocationListener);
			try {
				cache.put("geoLat", String.format("%9.6f", location.getLatitude()));
			} catch (Exception e) {
				cache.put("geoLat", "");
			}
			try {
				cache.put("geoLong", String.format("%9.6f", location.getLongitude()));
			} catch (Exception e) {
				cache.put("geoLong", "");
			}
			OISlog.d("gpsLocationListener "+ String.format("%9.6f", location.getLatitude()) + " " + String.format("%9.6f", location.getLongitude()));
		}
		public void onProviderEnabled(String provider) { }
		public void onProviderDisabled(String provider) { }
		public void onStatusChanged(String provider, int status, Bundle extras) { } 
	};

	/*
	 * Return the client's geolocation, as a string. Used for geo-targeting.
	 * This requires the location permissions.
	 */
	public static String geoLat() {
		// Until a listener stores a fix, callers get "0" rather than null; the value stays "0" if
		// initGPS was never called or no fix has arrived yet.
		if (cache.get("geoLat") == null) 
			return "0";
		else
			return cache.get("geoLat");
	}

	public static String geoLong() {
		if (cache.get("geoLong") == null) 
			return "0";
		else
			return cache.get("geoLong");
	}

	/**
	 * Only Error is caught here, so an Exception such as a missing location permission still
	 * reaches the caller. Each provider is asked for updates with its own interval and distance,
	 * but each listener stops after its first fix.
	 */
	public static void initGPS() {
		try {
			mgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);			
			mgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 1, networkLocationListener);  // 5 seconds 1 meter
			mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, gpsLocationListener);  // 3 seconds 0 meters
		} catch (Error e) {
		}
	}
}
