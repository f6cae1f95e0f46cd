package backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.GsonBuilder;
import com.zentetix.miacore.core.SettingsModel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * The stand-in answers the settings request that SettingsTaskLoader builds (UrlsFactory's host, by
 * name, through the hosts file) with a document that parses into SettingsModel the way
 * SettingsLoader/JSONParser parse it. Needs the JVM flags of stubs/backend/README.md.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StandInSettingsTest {

	/**
	 * The server must be up before the request, or the connection is refused.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		BackendServer.start();
	}

	@AfterClass
	public static void stopServer() {
		BackendServer.stop();
	}

	@Test
	public void answersSettingsRequestAsSettingsLoaderParsesIt() throws Exception {
		URL url = new URL("http://api.appbuilder.example/v2/getsettings.php?userid=0&dbtimestamp=0&platform=Android&app_version=3&density=hdpi&version_code=1");
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		assertEquals(200, c.getResponseCode());
		SettingsModel sett;
		try (InputStreamReader r = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
			sett = new GsonBuilder().disableHtmlEscaping().create().fromJson(r, SettingsModel.class);
		}
		assertTrue(sett.getTimestamp() > 0);
		assertTrue(sett.getSettings().size() > 0);
		// Scans every settings entry, so a later entry with the same key overrides an earlier one;
		// with no such entry, nav stays null and the next assert fails.
		String nav = null;
		for (Hashtable<String, String> s : sett.getSettings())
			if ("app_std_root_controller_type".equals(s.get("key")))
				nav = s.get("value");
		assertEquals("dashboard", nav);
		assertTrue(sett.getControllers().length > 0);
		// Every controller, not just the first, must name its Android controller.
		for (HashMap<String, Object> ctr : sett.getControllers())
			assertNotNull(ctr.get("android_controller"));
		// The booking value is compared as the string "0", so a numeric 0 in the document would
		// not match.
		assertEquals("0", sett.getBooking_settings().get("in4u_integration"));
	}
}
