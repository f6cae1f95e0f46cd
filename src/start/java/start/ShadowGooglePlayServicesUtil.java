package start;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for a device's installed Google Play services: the device of the start program (and
 * of the tests) has them, so the app's check answers ConnectionResult.SUCCESS and its maps show.
 * Registered for all tests in src/test/resources/robolectric.properties.
 */
@Implements(value = GooglePlayServicesUtil.class, isInAndroidSdk = false)
public class ShadowGooglePlayServicesUtil {

	@Implementation
	protected static int isGooglePlayServicesAvailable(Context context) {
		// Answers SUCCESS for any context, so no test reaches the app's paths for missing or
		// outdated Play services.
		return ConnectionResult.SUCCESS;
	}
}
