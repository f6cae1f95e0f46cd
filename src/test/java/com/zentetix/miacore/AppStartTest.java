package com.zentetix.miacore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;

import com.zentetix.miacore.core.AppSplashActivity;
import com.zentetix.miacore.core.DashBoardActivity;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.NavigationHelper;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.BackendServer;
import start.AppRunner;

/**
 * The app's start, as a person sees it: the splash loads the settings from the backend, asks the
 * push question and opens the navigation root that the settings name, with every section.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

	/**
	 * Runs after each test, including the one that never starts the backend.
	 */
	@After
	public void stopBackend() {
		BackendServer.stop();
	}

	@Test
	public void startsOnTheSampleSettingsDashboardWithEverySection() throws Exception {
		BackendServer.start();
		// The expected titles come from the same settings.json the backend serves, so the test
		// follows changes to the sample data.
		JSONObject sample = new JSONObject(new String(Files.readAllBytes(
				new File(BackendServer.defaultDataDir(), "settings.json").toPath()), StandardCharsets.UTF_8));
		Map<String, String> settings = new HashMap<>();
		JSONArray list = sample.getJSONArray("settings");
		for (int i = 0; i < list.length(); i++) {
			// optString: a setting without a value still gets an entry.
			settings.put(list.getJSONObject(i).getString("key"), list.getJSONObject(i).optString("value"));
		}
		List<String> titles = new ArrayList<>();
		JSONArray controllers = sample.getJSONArray("controllers");
		for (int i = 0; i < controllers.length(); i++) {
			// a section that is not visible is no cell of the dashboard (it is opened from another screen)
			if (controllers.getJSONObject(i).optString("visible").equalsIgnoreCase("YES"))
				titles.add(settings.get(controllers.getJSONObject(i).getString("title_key")));
		}
		assertEquals("dashboard", settings.get("app_std_root_controller_type"));

		AppRunner app = new AppRunner();
		app.launch();
		app.settle(8000);
		assertTrue(app.current() instanceof AppSplashActivity);
		// The push question's Yes and No show that the splash has finished loading the settings.
		assertTrue(app.texts().toString(), app.texts().contains(string(R.string.yes)));
		assertTrue(app.texts().contains(string(R.string.no)));

		app.tap(string(R.string.yes));
		Activity root = app.waitFor(DashBoardActivity.class, 8000);
		assertEquals(DashBoardActivity.class, NavigationHelper.getNavActivity());
		assertTrue("on " + root, root instanceof DashBoardActivity);
		assertEquals("dashboard", IPConstants.getKeySafely("app_std_root_controller_type"));
		List<String> shown = app.texts();
		// and the cells below the first screen, the grid scrolled to its end
		GridView grid = (GridView) root.findViewById(R.id.gvTool);
		// A GridView only lays out the cells on screen. Scrolling to the last cell adds the rest,
		// and shown keeps both sets of texts.
		grid.setSelection(grid.getCount() - 1);
		app.settle(500);
		shown.addAll(app.texts());
		// Back to the top, so the first section's cell is on screen for the tap below.
		grid.setSelection(0);
		app.settle(500);
		for (String title : titles) {
			assertTrue(title + " not in " + shown, shown.contains(title));
		}

		// a section's cell opens the screen its controller names
		String first = controllers.getJSONObject(0).getString("android_controller");
		Activity section = app.tap(titles.get(0));
		assertEquals(Factory.of(Controller.class).getControllerClass(first), section.getClass());
	}

	/**
	 * Runs in a sandbox of its own (another graphics mode), as a fresh install in a new process:
	 * Robolectric keeps the classes, and with them the app's and Glide's statics, between the tests
	 * of one sandbox.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.LEGACY)
	public void withTheBackendUnreachableAFirstStartOpensTheBundledNavigationRoot() throws Exception {
		// the backend is not started: the settings download is refused
		AppRunner app = new AppRunner();
		app.launch();
		app.settle(8000);

		// no error is shown: the loading box is gone and the splash asks its push question, with
		// only the settings that the app ships with (none of the backend's)
		Activity splash = app.current();
		assertTrue("on " + splash, splash instanceof AppSplashActivity);
		assertEquals(View.GONE, splash.findViewById(R.id.loadingBox).getVisibility());
		List<String> shown = app.texts();
		assertTrue(shown.toString(), shown.contains(string(R.string.yes)));
		assertTrue(shown.contains(string(R.string.no)));

		// the bundled settings name the sample's dashboard, which opens with no sections
		app.tap(string(R.string.yes));
		Activity root = app.waitFor(DashBoardActivity.class, 8000);
		assertTrue("on " + root, root instanceof DashBoardActivity);
		// No cells, because the bundled settings list no sections.
		assertEquals(0, ((GridView) root.findViewById(R.id.gvTool)).getCount());
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
