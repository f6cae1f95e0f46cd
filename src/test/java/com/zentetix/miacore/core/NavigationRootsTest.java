package com.zentetix.miacore.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zentetix.miacore.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import backend.BackendServer;
import start.AppRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The navigation roots: the stand-in's settings name the style (-Dbackend.settings, see
 * stubs/backend/data/settings-*.json); after the splash the root of that style lists the sections
 * of the settings, and choosing one opens that section's screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavigationRootsTest {

	@Before
	public void setUp() throws Exception {
		BackendServer.start();
	}

	@After
	public void tearDown() throws Exception {
		BackendServer.stop();
		System.clearProperty("backend.settings");
	}

	@Test
	public void tabBarHasATabPerSectionAndATabOpensItsSection() throws Exception {
		AppRunner app = start("settings-tabbar.json", AppTabBarActivity.class);
		List<String> titles = sectionTitles();
		assertTrue(app.texts().toString(), app.texts().containsAll(titles));
		TabHost tabs = (TabHost) app.current().findViewById(android.R.id.tabhost);
		// each tab shows its section's icon
		List<ImageView> tabIcons = new ArrayList<>();
		tabIcons(tabs, tabIcons);
		assertEquals(titles.size(), tabIcons.size());
		for (ImageView icon : tabIcons)
			assertNotNull(((TextView) ((View) icon.getParent()).findViewById(R.id.tab_title)).getText().toString(), icon.getDrawable());

		app.tap("Events");
		assertEquals(titles.indexOf("Events"), tabs.getCurrentTab());
		assertEquals(EventsViewPagerActivity.class, app.current().getClass());
	}

	@Test
	public void sideMenuListsTheSectionsAndOpensTheChosenOne() throws Exception {
		AppRunner app = start("settings-sliding.json", LocationsListActivity.class);
		// the menu button (an icon) opens the drawer, which slides in as frames are drawn
		app.tap("btn_menu");
		assertTrue(app.texts().toString(), app.texts().containsAll(sectionTitles()));
		app.tap("Events");
		app.waitFor(EventsViewPagerActivity.class, 4000);
		assertEquals(EventsViewPagerActivity.class, app.current().getClass());
	}

	@Test
	public void tileBoardHasATilePerSectionAndATileOpensItsSection() throws Exception {
		AppRunner app = start("settings-tiles.json", TileBoardActivity.class);
		app.settle(2000);
		// the board (src/main/assets/tile_board_configuration.json) has a 3 x 3 grid of tiles
		// for the first nine sections; each takes its title from the stand-in's tile data
		assertTrue(app.texts().toString(), app.texts().containsAll(sectionTitles().subList(0, 9)));
		app.tap("Events");
		app.waitFor(EventsViewPagerActivity.class, 4000);
		assertEquals(EventsViewPagerActivity.class, app.current().getClass());
	}

	/** The tile board is made anew with its tiles (as after a state restore), each with its title. */
	@Test
	public void tileBoardIsMadeAnewWithItsTiles() throws Exception {
		AppRunner app = start("settings-tiles.json", TileBoardActivity.class);
		app.settle(2000);
		assertEquals(TileBoardActivity.class, app.recreate().getClass());
		app.settle(2000);
		assertTrue(app.texts().toString(), app.texts().containsAll(sectionTitles().subList(0, 9)));
	}

	/**
	 * The logo opens the Services section's list (TileBoardActivity names its controller class). A
	 * sandbox of its own, as below: in a shared one a static that an earlier test left (the tab
	 * bar's UI service) takes the launch.
	 */
	@Test
	@Config(instrumentedPackages = "backend.tileboard")
	public void tileBoardLogoListsTheServices() throws Exception {
		AppRunner app = start("settings-tiles.json", TileBoardActivity.class);
		app.tap("logoContainer");
		app.waitFor(ServicesListActivity.class, 4000);
		assertEquals(ServicesListActivity.class, app.current().getClass());
	}

	/**
	 * Settings without sections: the dashboard opens on its empty grid, with no cell. Runs in a
	 * sandbox of its own (instrumentedPackages only tells it apart), as a fresh install: in a shared
	 * one the app's statics (database helper, settings, controller lists) keep an earlier test's
	 * sections.
	 */
	@Test
	@Config(instrumentedPackages = "backend")
	public void settingsWithoutSectionsShowAnEmptyDashboard() throws Exception {
		AppRunner app = start("settings-empty.json", DashBoardActivity.class);
		assertTrue(sectionTitles().isEmpty());
		GridView grid = (GridView) app.current().findViewById(R.id.gvTool);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(0, grid.getAdapter().getCount());
		assertFalse(app.texts().toString(), app.texts().contains("Places"));
	}

	/** The tab indicators' icons under the view, in their order. */
	private static void tabIcons(View v, List<ImageView> out) {
		if (v.getId() == R.id.tab_image)
			out.add((ImageView) v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			tabIcons(((ViewGroup) v).getChildAt(i), out);
	}

	/** The titles of the visible sections that the served settings list, in their order. */
	@SuppressWarnings("unchecked")
	private static List<String> sectionTitles() throws Exception {
		Map<String, Object> doc = BackendServer.get().settingsDoc();
		Map<Object, Object> values = new HashMap<>();
		for (Map<String, Object> s : (List<Map<String, Object>>) doc.get("settings"))
			values.put(s.get("key"), s.get("value"));
		List<String> titles = new ArrayList<>();
		for (Map<String, Object> c : (List<Map<String, Object>>) doc.get("controllers"))
			if (!"NO".equals(c.get("visible")))
				titles.add(String.valueOf(values.get(c.get("title_key"))));
		return titles;
	}

	/** Starts the app on the named settings, answers the push question and waits for the root. */
	private static AppRunner start(String settings, Class<? extends Activity> root) throws Exception {
		System.setProperty("backend.settings", settings);
		AppRunner app = new AppRunner();
		app.launch();
		app.settle(6000);
		if (app.texts().contains("Yes"))
			app.tap("Yes");
		app.waitFor(root, 6000);
		app.settle(2000);
		assertEquals(root, app.current().getClass());
		return app;
	}
}
