package start;

import android.app.ActivityManager;
import android.content.pm.ConfigurationInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * The device of the start program (and of the tests) reports OpenGL ES 2.0, like a device that
 * runs Google Play services' maps (Robolectric's own device reports none). Registered for all
 * tests in src/test/resources/robolectric.properties.
 */
@Implements(ActivityManager.class)
public class ShadowDeviceActivityManager extends ShadowActivityManager {

	@Implementation
	@Override
	protected ConfigurationInfo getDeviceConfigurationInfo() {
		ConfigurationInfo info = super.getDeviceConfigurationInfo();
		// reqGlEsVersion keeps the major version in the high 16 bits and the minor in the low 16,
		// so 0x20000 is 2.0. The other fields stay as Robolectric reports them.
		info.reqGlEsVersion = 0x20000;
		return info;
	}
}
