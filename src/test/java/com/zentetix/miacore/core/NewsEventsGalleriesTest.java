package com.zentetix.miacore.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import backend.BackendServer;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import start.AppRunner;

/**
 * The events, photo and video gallery sections on the backend stand-in's sample data, reached as
 * the dashboard reaches them: a tap on the section's title, or the section's controller from the
 * settings DB made into an intent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsEventsGalleriesTest {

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
	}

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	/**
	 * The pager's tabs by the events' dates (the sample's run from 2025 to 2036, the others in July
	 * 2036): none starts today, the exhibition is on now, the July ones are coming up.
	 */
	@Test
	public void eventsTabsListTodaysCurrentAndFutureEventsAndTapOpensTheEventsDetail() throws Exception {
		app.show(section("eventsviewpageractivity"));
		app.settle(4000);
		ViewPager pager = (ViewPager) app.current().findViewById(R.id.pager);
		assertTrue(page(pager, 0).findViewById(R.id.eView).isShown());
		assertNotNull(find(page(pager, 1), "Boats of the lake"));
		assertNull(find(page(pager, 1), "Lake run 10k"));

		pager.setCurrentItem(2); // a swipe to "Coming up"
		app.settle(3000);
		List<String> texts = app.texts();
		assertTrue(texts.toString(), texts.contains("Open air concert") && texts.contains("Wine tasting"));
		assertNull(find(page(pager, 2), "Boats of the lake"));

		app.tap("Lake run 10k");
		assertTrue(app.waitFor(EventDetailActivity.class, 5000) instanceof EventDetailActivity);
		app.settle(4000);
		texts = app.texts();
		assertTrue(texts.toString(), texts.contains("Lake run 10k"));
		assertFalse(texts.toString(), texts.contains("Open air concert"));
		MIAWebView text = (MIAWebView) app.current().findViewById(R.id.text);
		String body = shadowOf(text).getLastLoadDataWithBaseURL().data;
		assertTrue(body, body.contains("A 10 km loop along the shore."));
	}

	/** The event's detail shown again (as its task does after a photo upload) shows the address once. */
	@Test
	public void eventsDetailShownAgainShowsTheAddressOnce() throws Exception {
		app.show(section("eventsviewpageractivity"));
		app.settle(4000);
		app.tap("Lake run 10k");
		EventDetailActivity detail = (EventDetailActivity) app.waitFor(EventDetailActivity.class, 5000);
		app.settle(4000);
		detail.onCreateContentView();
		app.settle(1000);
		assertEquals("Lungolago 12", ((TextView) detail.findViewById(R.id.address)).getText().toString());
	}

	/** An events tab's window of hours added to now ends that many hours later. */
	@Test
	public void hoursWindowAddedEndsLater() {
		long now = System.currentTimeMillis();
		assertEquals(new SimpleDateFormat("hh:mm").format(new Date(now + 2 * 3600 * 1000L)),
				TimeDateUtils.getTimeRange(TimeDateUtils.getDateToday(), "2", TimeDateUtils.HOURS, TimeDateUtils.ADD));
	}

	@Test
	public void emptyEventsListShowsTheEmptyState() throws Exception {
		Intent intent = section("eventsviewpageractivity");
		intent.putExtra("category_id", "999"); // no sample event has it
		app.show(intent);
		app.settle(4000);
		List<String> texts = app.texts();
		assertFalse(texts.toString(), texts.contains("Open air concert"));
		assertTrue(texts.toString(), texts.contains(app.current().getString(R.string.nodata)));
	}

	@Test
	public void photoGalleriesListGridAndPager() throws Exception {
		app.tap("Photos");
		Activity list = app.waitFor(PhotoGalleriesListActivity.class, 5000);
		assertTrue(list instanceof PhotoGalleriesListActivity);
		app.settle(4000);
		List<String> texts = app.texts();
		assertTrue(texts.toString(), texts.contains("The Harbour"));
		assertTrue(texts.toString(), texts.contains("Villa Park"));
		assertTrue(texts.toString(), texts.contains("2 photos"));
		assertTrue(texts.toString(), texts.contains("No photos")); // only Winter lake has none
		// the three covers show in the picture of the screen (Glide fades them in as frames go by)
		Bitmap shot = BitmapFactory.decodeFile(app.png(File.createTempFile("photos", ".png")).getPath());
		AbsListView rows = find(list.getWindow().getDecorView(), AbsListView.class);
		for (String gallery : new String[] {"The Harbour", "Villa Park", "Winter Lake"}) {
			View row = find(rows, gallery);
			while (row.getParent() != rows) {
				row = (View) row.getParent();
			}
			View cover = row.findViewById(R.id.smallpic);
			int[] at = new int[2];
			cover.getLocationInWindow(at);
			assertNotEquals(gallery, Color.WHITE, shot.getPixel(at[0] + cover.getWidth() / 2, at[1] + cover.getHeight() / 2));
		}

		app.tap("The harbour");
		assertTrue(app.waitFor(PhotoGalleryGridActivity.class, 5000) instanceof PhotoGalleryGridActivity);
		app.settle(3000);
		GridView grid = find(app.current().getWindow().getDecorView(), GridView.class);
		assertNotNull(grid);
		assertEquals(2, grid.getAdapter().getCount());
		assertTrue(url(grid, 0).endsWith("/gal_harbour_1.png"));
		assertTrue(url(grid, 1).endsWith("/gal_harbour_2.png"));

		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertTrue(app.settle(3000) instanceof PhotoGalleryViewPagerActivity);
		app.settle(2000);
		ViewPager pager = (ViewPager) app.current().findViewById(R.id.galley_view_pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		assertEquals("Ferry At The Pier", caption(pager, R.id.tv_caption));
		assertEquals("1 of 2", caption(pager, R.id.tvPhotoTracer));

		// a swipe to the left: a drag over most of the page's width
		pager.beginFakeDrag();
		for (int i = 0; i < 10; i++) {
			pager.fakeDragBy(-pager.getWidth() * 0.07f);
		}
		pager.endFakeDrag();
		shadowOf(Looper.getMainLooper()).idle();
		app.settle(500);
		assertEquals(1, pager.getCurrentItem());
		assertEquals("Evening Light", caption(pager, R.id.tv_caption));
		assertEquals("2 of 2", caption(pager, R.id.tvPhotoTracer));


		// a gallery without pictures: the list says so, and its grid shows the no-data view
		tapRow(list, "Winter Lake");
		assertTrue(app.waitFor(PhotoGalleryGridActivity.class, 5000) instanceof PhotoGalleryGridActivity);
		app.settle(3000);
		assertEquals(View.VISIBLE, app.current().findViewById(R.id.eView).getVisibility());
		assertNull(find(app.current().getWindow().getDecorView(), GridView.class));
	}

	@Test
	public void videoGalleryListVideosDetailAndPlayer() throws Exception {
		videoGalleries();

		app.tap("Festival clips");
		Activity list = app.waitFor(VideosListActivity.class, 5000);
		assertTrue(list instanceof VideosListActivity);
		app.settle(4000);
		List<String> texts = app.texts();
		assertTrue(texts.toString(), texts.contains("Opening night"));
		assertTrue(texts.toString(), texts.contains("Lake run start"));

		app.tap("Lake run start");
		assertTrue(app.waitFor(VideoDetailActivity.class, 5000) instanceof VideoDetailActivity);
		app.settle(4000);
		TextView title = (TextView) app.current().findViewById(R.id.name);
		assertEquals("Lake run start", title.getText().toString());
		assertTrue(title.isShown());

		// the picture opens the video in the device's player
		app.current().findViewById(R.id.pic).performClick();
		Intent player = shadowOf(app.current()).getNextStartedActivity();
		assertNotNull(player);
		assertEquals(Intent.ACTION_VIEW, player.getAction());
		assertEquals("http://appman.appbuilder.example/videos/lake_run_start.mp4", player.getDataString());

		// with the smart clip preroll on, a video's tap plays the ad (5 s) first, then opens the detail
		IPConstants.app_settings.put("app_std_smart_clip_adv", "YES");
		tapRow(list, "Opening night");
		assertTrue(app.current() instanceof SmartClipActivity);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
		assertTrue(app.waitFor(VideoDetailActivity.class, 5000) instanceof VideoDetailActivity);
		app.settle(3000);
		assertEquals("Opening night", ((TextView) app.current().findViewById(R.id.name)).getText().toString());
	}

	/** A pull to refresh that fails (the backend gone) keeps the galleries listed. */
	@Test
	public void videoGalleriesStayListedWhenARefreshFails() throws Exception {
		videoGalleries();
		BackendServer.stop();
		PullToRefreshBase<ListView> ptr = ((ZenteTixListActivity) app.current()).mPullRefreshListView;
		PullToRefreshBase.OnRefreshListener<ListView> refresh = ReflectionHelpers.getField(ptr, "mOnRefreshListener");
		refresh.onRefresh(ptr);
		app.settle(3000);
		assertTrue(app.texts().toString(), app.texts().contains("Festival clips"));
	}

	/** A pull to refresh of a gallery's videos that fails (the backend gone) lists the videos cached before. */
	@Test
	public void videosStayListedWhenARefreshFails() throws Exception {
		videoGalleries();
		app.tap("Festival clips");
		app.waitFor(VideosListActivity.class, 5000);
		app.settle(4000);
		BackendServer.stop();
		PullToRefreshBase<ListView> ptr = ((ZenteTixListActivity) app.current()).mPullRefreshListView;
		PullToRefreshBase.OnRefreshListener<ListView> refresh = ReflectionHelpers.getField(ptr, "mOnRefreshListener");
		refresh.onRefresh(ptr);
		app.settle(3000);
		assertTrue(app.texts().toString(), app.texts().contains("Lake run start"));
	}

	/** Opens the "Videos" section from the dashboard: its list of video galleries. */
	private void videoGalleries() throws Exception {
		// the section's cell is below the dashboard's first screen
		GridView cells = (GridView) app.current().findViewById(R.id.gvTool);
		cells.setSelection(cells.getCount() - 1);
		app.settle(500);
		app.tap("Videos");
		assertTrue(app.waitFor(VideoGalleriesListActivity.class, 5000) instanceof VideoGalleriesListActivity);
		app.settle(4000);
		assertTrue(app.texts().toString(), app.texts().contains("Festival clips"));
	}

	/**
	 * A pager of the photo gallery view (PhotoGalleryAdapter) makes its pages, each a picture laid out
	 * on it; the screen turns with them.
	 */
	@Test
	public void photoGalleryPagerMakesItsPictures() throws Exception {
		android.support.v4.app.FragmentActivity screen = (android.support.v4.app.FragmentActivity) app.current();
		ViewPager pager = new HackyViewPager(screen);
		pager.setId(View.generateViewId());
		((ViewGroup) screen.findViewById(android.R.id.content)).addView(pager);
		java.util.ArrayList<String> urls = new java.util.ArrayList<>();
		urls.add(IPConstants.getKeySafely("base_cdn") + screen.getString(R.string.user_id) + "/0x250/gal_harbour_1.png");
		pager.setAdapter(new PhotoGalleryAdapter(screen, urls, screen.getSupportFragmentManager()));
		app.settle(1000);
		View picture = page(pager, 0);
		assertTrue(String.valueOf(picture), picture instanceof LazyImageView && picture.getWidth() == pager.getWidth());
		assertTrue(String.valueOf(app.current()), app.recreate() instanceof DashBoardActivity);
	}

	/** A cacheable image view that loads a picture with the cache off shows it and tells its listener. */
	@Test
	public void pictureLoadedWithTheCacheOffIsShown() throws Exception {
		Activity screen = app.current();
		NetworkedCacheableImageView view = new NetworkedCacheableImageView(screen, null);
		((ViewGroup) screen.findViewById(android.R.id.content)).addView(view);
		List<CacheableBitmapDrawable> loaded = new java.util.ArrayList<>();
		view.loadImage(IPConstants.getKeySafely("base_cdn") + screen.getString(R.string.user_id) + "/0x250/gal_harbour_2.png", true, loaded::add, false);
		for (int i = 0; i < 50 && loaded.isEmpty(); i++) {
			app.settle(100);
		}
		assertEquals(1, loaded.size());
		assertTrue(view.getDrawable() == loaded.get(0) && loaded.get(0).isBitmapValid());
	}

	/** The photo gallery view (PhotoGallery) given its pictures' urls shows the first one. */
	@Test
	public void photoGalleryShowsItsPictures() throws Exception {
		android.support.v4.app.FragmentActivity screen = (android.support.v4.app.FragmentActivity) app.current();
		PhotoGallery gallery = new PhotoGallery(screen);
		((ViewGroup) screen.findViewById(android.R.id.content)).addView(gallery);
		gallery.setFragmentManager(screen.getSupportFragmentManager());
		java.util.ArrayList<String> urls = new java.util.ArrayList<>();
		urls.add(IPConstants.getKeySafely("base_cdn") + screen.getString(R.string.user_id) + "/0x250/gal_harbour_1.png");
		gallery.setUrls(urls);
		app.settle(1000);
		ViewPager pager = find(gallery, ViewPager.class);
		View picture = page(pager, 0);
		assertTrue(String.valueOf(picture), picture instanceof LazyImageView && picture.getWidth() == gallery.getWidth());
	}

	/** Clicks the row of an earlier screen's list that shows the text, and follows what it opens. */
	private void tapRow(Activity screen, String text) throws Exception {
		AbsListView rows = find(screen.getWindow().getDecorView(), AbsListView.class);
		View row = find(rows, text);
		while (row.getParent() != rows) {
			row = (View) row.getParent();
		}
		int position = rows.getPositionForView(row);
		rows.performItemClick(row, position, rows.getItemIdAtPosition(position));
		app.settle(1500);
	}

	/** The view of the pager's page at a position. */
	private static View page(ViewPager pager, int position) {
		return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
	}

	/** A view's text on the pager's current page. */
	private static String caption(ViewPager pager, int id) {
		Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
		return ((TextView) page.getView().findViewById(id)).getText().toString();
	}

	private Intent section(String controller) throws Exception {
		return ClassUtils.getController(SettingsManager.getInstance().getControllerByNameFromDB(controller), app.current());
	}

	private static String url(GridView grid, int position) {
		return (String) grid.getAdapter().getItem(position);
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

	private static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v) && v.isShown()) {
			return cls.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T f = find(((ViewGroup) v).getChildAt(i), cls);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

}
