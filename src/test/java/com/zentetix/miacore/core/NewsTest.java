package com.zentetix.miacore.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import backend.BackendServer;
import com.zentetix.miacore.R;
import start.AppRunner;

/**
 * The news of the sample (a multi-location app): a place's detail links to the news list, whose
 * header holds the location filter.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	private AppRunner app;

	@Before
	public void setUp() throws Exception {
		BackendServer.start();
		app = new AppRunner();
		app.launch();
		app.settle(6000);
		if (!(app.current() instanceof DashBoardActivity)) {
			app.tap("Yes"); // the push question, asked once
		}
		app.waitFor(DashBoardActivity.class, 5000);
		app.settle(1000);
		// Places → a place → its "News" link
		app.tap("Places");
		app.settle(3000);
		app.tap("Town Centre");
		app.settle(3000);
		app.tap("News");
		assertTrue(app.waitFor(NewsListActivity.class, 5000) instanceof NewsListActivity);
		app.settle(3000);
	}

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	@Test
	public void newsListShowsTheSampleNewsAndATapOpensTheDetail() throws Exception {
		List<String> texts = app.texts();
		assertTrue(texts.toString(), texts.contains("Harbour reopens") && texts.contains("Saturday market moves")
				&& texts.contains("Summer festival programme"));

		app.tap("Harbour reopens");
		assertTrue(app.waitFor(NewsDetailActivity.class, 5000) instanceof NewsDetailActivity);
		app.settle(3000);
		texts = app.texts();
		assertTrue(texts.toString(), texts.contains("Harbour reopens"));
		assertFalse(texts.toString(), texts.contains("Saturday market moves"));
		MIAWebView text = (MIAWebView) app.current().findViewById(R.id.text);
		String body = shadowOf(text).getLastLoadDataWithBaseURL().data;
		assertTrue(body, body.contains("After six months of works the harbour is open again"));
		assertTrue(showsPicture(app.current().findViewById(R.id.photoGallery))); // the news' picture, at the top
	}

	/**
	 * Choosing a location in the header's filter reloads the list with that location's news; a
	 * location without news leaves the list empty with the filter still there (the multi-location
	 * app's empty state), not the "no data" view.
	 */
	@Test
	public void locationFilterChangesTheNewsList() throws Exception {
		choose("Lake Shore");
		List<String> texts = app.texts();
		assertTrue(texts.toString(), texts.contains("Saturday market moves"));
		assertFalse(texts.toString(), texts.contains("Harbour reopens") || texts.contains("Summer festival programme"));
		assertTrue(texts.toString(), texts.contains("Lake Shore") && texts.contains("Lungolago 12"));

		choose("Hill Chapel");
		texts = app.texts();
		assertFalse(texts.toString(), texts.contains("Saturday market moves") || texts.contains("Harbour reopens"));
		assertTrue(texts.toString(), texts.contains("Hill Chapel"));
		assertFalse(texts.toString(), texts.contains(app.current().getString(R.string.nodata)));
		assertTrue(app.current().findViewById(R.id.changePlace).isShown());
	}

	/** After a location change the list's rows are the new ones: a tap opens the news tapped. */
	@Test
	public void tapAfterALocationChangeOpensTheTappedNews() throws Exception {
		choose("Lake Shore");
		app.tap("Saturday market moves");
		assertTrue(app.waitFor(NewsDetailActivity.class, 5000) instanceof NewsDetailActivity);
		app.settle(3000);
		assertTrue(app.texts().toString(), app.texts().contains("Saturday market moves"));
		assertFalse(app.texts().toString(), app.texts().contains("Harbour reopens"));
	}

	/** Back from a news detail, the list is the screen its rows load their images for again. */
	@Test
	public void locationChangeAfterBackFromADetailShowsTheNews() throws Exception {
		app.tap("Harbour reopens");
		app.waitFor(NewsDetailActivity.class, 5000);
		app.settle(3000);
		app.back();
		app.settle(1000);
		choose("Lake Shore");
		assertTrue(app.texts().toString(), app.texts().contains("Saturday market moves"));
	}

	/** With neither a location nor a category (the "all categories" choice), the stored news are all listed. */
	@Test
	public void storedNewsWithoutLocationOrCategoryAreAllListed() throws Exception {
		android.database.Cursor c = SQLiteHelper.getInstance(app.current()).getNewsByLocationIdAndCategoryName("", "");
		assertEquals(3, c.getCount());
		c.close();
	}

	/** The header's location filter has the background and title colours that the settings give it. */
	@Test
	public void locationFilterHasTheConfiguredBackground() throws Exception {
		View filter = app.current().findViewById(R.id.changePlace);
		assertTrue(String.valueOf(filter.getBackground()), filter.getBackground() instanceof android.graphics.drawable.ColorDrawable);
		assertEquals(ColorParser.parseColor(IPConstants.getKeySafely("app_std_localized_header_view_bg_color")),
				((android.graphics.drawable.ColorDrawable) filter.getBackground()).getColor());
		TextView title = (TextView) ((ViewGroup) ((ViewGroup) filter).getChildAt(0)).getChildAt(0);
		assertEquals(ColorParser.parseColor(IPConstants.getKeySafely("app_std_localized_header_view_title_color")), title.getCurrentTextColor());
	}

	/** Scrolls the list up to its header, taps the location filter and picks a location. */
	private void choose(String location) throws Exception {
		((BaseAppActivity) app.current()).mListView.scrollListBy(-2000);
		app.settle(300);
		View filter = app.current().findViewById(R.id.changePlace);
		assertTrue(filter.isShown());
		filter.performClick();
		app.settle(500);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		View row = find(popup.getContentView(), location);
		while (!(row.getParent() instanceof ListView)) {
			row = (View) row.getParent();
		}
		row.performClick();
		assertFalse(popup.isShowing());
		app.settle(3000);
		((BaseAppActivity) app.current()).mListView.scrollListBy(-2000);
		app.settle(300);
	}

	/** Whether an image view in v is on screen with a height and a loaded picture. */
	private static boolean showsPicture(View v) {
		if (v instanceof ImageView) {
			return v.isShown() && v.getHeight() > 0 && ((ImageView) v).getDrawable() != null;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (showsPicture(((ViewGroup) v).getChildAt(i))) {
				return true;
			}
		}
		return false;
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}
}
