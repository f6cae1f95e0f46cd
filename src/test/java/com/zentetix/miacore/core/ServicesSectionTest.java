package com.zentetix.miacore.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View.MeasureSpec;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.zentetix.miacore.R;

import backend.BackendServer;
import start.AppRunner;

import java.util.List;
import java.util.Map;

/**
 * The "Services" and "Courses" sections on the stand-in's sample data: the services of every place,
 * the courses of the section's place, and tapping one opens its detail with the item's texts (a
 * service's address with its city, a course's availability by day).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServicesSectionTest {

	@Before
	public void setUp() throws Exception {
		BackendServer.start();
	}

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	@Test
	public void servicesAndCoursesListTheirPlacesItemsAndDetailsOpen() throws Exception {
		AppRunner app = openSection("ServicesListActivity");
		assertEquals(ServicesListActivity.class, app.current().getClass());
		List<String> texts = app.texts();
		// the section is bound to no place: the services of both places are listed
		assertTrue(texts.toString(), texts.contains("Bike Repair"));
		assertTrue(texts.toString(), texts.contains("Massage"));

		app.tap("Bike Repair");
		app.waitFor(ServiceDetailActivity.class, 4000);
		app.settle(4000);
		assertEquals(ServiceDetailActivity.class, app.current().getClass());
		texts = app.texts();
		assertTrue(texts.toString(), texts.contains("Bike repair"));
		assertTrue(texts.toString(), texts.contains("Same day"));
		assertTrue(texts.toString(), texts.contains("Via Roma 15 , Lakeside"));

		// the same app run goes on to the courses section
		show(app, "coursesviewcontroller");
		assertEquals(CoursesListActivity.class, app.current().getClass());
		texts = app.texts();
		// the list is headed by the default place and lists that place's course only
		assertTrue(texts.toString(), texts.contains("Town Centre"));
		assertTrue(texts.toString(), texts.contains("Morning yoga"));
		assertTrue(texts.toString(), !texts.contains("Pilates"));

		app.tap("Morning yoga");
		app.waitFor(CourseDetailActivity.class, 4000);
		app.settle(4000);
		assertEquals(CourseDetailActivity.class, app.current().getClass());
		texts = app.texts();
		assertTrue(texts.toString(), texts.contains("Morning yoga"));
		// its availability: the days of its activities, a day opening to its hours and room
		assertTrue(texts.toString(), texts.containsAll(List.of("Availability", "Monday", "Thursday")));
		app.tap("Monday");
		assertTrue(app.texts().toString(), app.texts().containsAll(List.of("08:00 - 09:00", "Lake Room")));
	}

	@Test
	public void sectionedCoursesLayOutOneHeaderViewPerSection() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ArrayAdapter<SectionListItem> courses = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
				List.of(new SectionListItem(Map.of("name", "Morning yoga"), "town centre"),
						new SectionListItem(Map.of("name", "Pilates"), "lake shore")));
		// as the grouped course list builds it, and without a component name around a given header view
		ListView named = layOut(new SectionedListAdapter(activity.getLayoutInflater(), "course", "right", courses), activity);
		assertEquals("Town Centre", ((TextView) named.getChildAt(0).findViewById(R.id.section_title)).getText().toString());
		assertEquals("Lake Shore", ((TextView) named.getChildAt(2).findViewById(R.id.section_title)).getText().toString());
		ListView unnamed = layOut(new SectionedListAdapter(new TextView(activity), "", courses), activity);
		assertNotSame(unnamed.getChildAt(0), unnamed.getChildAt(2));
	}

	private static ListView layOut(SectionedListAdapter adapter, Activity activity) {
		ListView list = new ListView(activity);
		list.setAdapter(adapter);
		list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		assertEquals(4, list.getChildCount());
		return list;
	}

	/** Starts the app, answers the push question, then opens the section as the dashboard does. */
	static AppRunner openSection(String androidController) throws Exception {
		AppRunner app = new AppRunner();
		app.launch();
		app.settle(6000);
		app.tap("Yes");
		app.waitFor(DashBoardActivity.class, 6000);
		app.settle(2000);
		show(app, androidController);
		return app;
	}

	/** Shows the section's screen as the dashboard builds its intent. */
	static void show(AppRunner app, String androidController) throws Exception {
		Map<String, String> controller = SettingsManager.getInstance().getControllerByNameFromDB(androidController);
		Intent intent = ClassUtils.getController(controller, app.current());
		intent.putExtra("isDashboardMain", true);
		app.show(intent);
		app.settle(4000);
	}
}
