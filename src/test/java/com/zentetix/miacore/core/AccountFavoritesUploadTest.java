package com.zentetix.miacore.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zentetix.miacore.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import start.AppRunner;
import start.AppTestRunner;

/**
 * The account jobs from the dashboard on the backend stand-in: registering from the Account
 * section's login screen, signing out and signing in again; marking an item favourite, finding it
 * in the Favorites section and removing it; uploading a picked photo to an item's gallery.
 */
@RunWith(AppTestRunner.class)
public class AccountFavoritesUploadTest {

	/**
	 * BackendServer runs once for the whole class, so tests here share its data. The upload tests
	 * read a "before" count and do not assume an empty event.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		BackendServer.start();
	}

	@AfterClass
	public static void stopServer() {
		BackendServer.stop();
	}

	/**
	 * Every test starts here. The session and the singletons are cleared before the launch so that
	 * the launched app begins signed out and on this test's application.
	 */
	private static AppRunner started() throws Exception {
		// UserData keeps the session in a singleton, which outlives a test here
		SessionProvider.logout(RuntimeEnvironment.getApplication());
		// the settings manager and the database helper keep the application they were first made
		// with (once per process on a device); here that is an earlier test's, whose files the
		// favourites would go to
		for (Field f : new Field[] {SettingsManager.class.getDeclaredField("instance"),
				SQLiteHelper.class.getDeclaredField("mInstance"), SQLiteHelper.class.getDeclaredField("mSQLiteDatabase")}) {
			// The fields are private statics. setAccessible allows the write, and the null target
			// is accepted because they are static. A renamed field makes getDeclaredField throw,
			// and every test fails at start.
			f.setAccessible(true);
			f.set(null, null);
		}
		AppRunner app = new AppRunner();
		app.launch();
		app.settle(6000);
		// the push question comes once per process
		if (app.texts().contains("Yes"))
			app.tap("Yes");
		app.waitFor(DashBoardActivity.class, 8000);
		app.settle(1000);
		return app;
	}

	/** Whether the shown screen (not a dialog left on a screen behind it) shows the text. */
	private static boolean shows(AppRunner app, String text) {
		return find(app.current().getWindow().getDecorView(), text) != null;
	}

	/**
	 * A hidden view's whole subtree is skipped. The match is case-insensitive on trimmed text, and
	 * the first hit in depth-first order wins. Returns null when nothing matches.
	 */
	private static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString().trim()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	/**
	 * Polls up to 80 times with a 100 ms settle each, about 8 s. It returns quietly on timeout, so
	 * the caller's assert after it is what fails.
	 */
	private static void waitUntil(AppRunner app, java.util.function.BooleanSupplier done) throws Exception {
		for (int i = 0; i < 80 && !done.getAsBoolean(); i++)
			app.settle(100);
	}

	/**
	 * Taps a section on the dashboard and shows the screen that comes out on top: the last one
	 * started (the login screen when the section wants a signed-in user and opens it over itself).
	 */
	private static Activity open(AppRunner app, Activity dashboard, String title) throws Exception {
		// Returns null for a cell that is scrolled off, since the grid only holds views for the
		// cells it shows.
		View v = find(dashboard.getWindow().getDecorView(), title);
		// a section further down the dashboard: scroll to it as a person does
		android.widget.GridView cells = (android.widget.GridView) dashboard.findViewById(R.id.gvTool);
		// Selects each position in turn until the title comes into view. It stops at getCount()
		// when it never does, and the assert below then fails.
		for (int at = 0; v == null && at < cells.getCount(); at++) {
			cells.setSelection(at);
			app.settle(50);
			v = find(cells, title);
		}
		assertTrue(title + " not on the dashboard", v != null);
		// Climbs to the first clickable ancestor or to the grid's direct child. A grid child is
		// clicked through the adapter so the item listener runs.
		while (!v.isClickable() && !(v.getParent() instanceof android.widget.AdapterView))
			v = (View) v.getParent();
		if (v.getParent() instanceof android.widget.AdapterView) {
			android.widget.AdapterView<?> grid = (android.widget.AdapterView<?>) v.getParent();
			int pos = grid.getPositionForView(v);
			grid.performItemClick(v, pos, grid.getItemIdAtPosition(pos));
		} else
			v.performClick();
		// Polls up to 60 rounds of about 50 ms until a start is seen. Every started intent is
		// drained each round so none is left over for the next open.
		Intent top = null;
		for (int i = 0; i < 60 && top == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
			// the started screens come back latest first
			for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
				if (top == null)
					top = next;
		}
		// top stays null when nothing started within the rounds, and it is passed on as it is.
		return app.show(top);
	}

	@Test
	public void registersSignsOutAndSignsInAgainFromAccount() throws Exception {
		AppRunner app = started();
		Activity dashboard = app.current();
		// nanoTime makes the address unique per run, because an address that already has an
		// account is refused, as the next steps show.
		String email = "marta" + System.nanoTime() + "@lakeside.example";

		// Account wants a signed-in user: the login screen opens over it
		Activity login = open(app, dashboard, "Account");
		assertTrue(login.toString(), login instanceof LoginViewActivityNew);
		login.findViewById(R.id.button_register).performClick();
		app.settle(1000);
		// the registration form comes up, not a second login screen over it
		Activity reg = app.current();
		assertTrue(app.current().toString(), reg instanceof RegistrationViewActivityNew);
		// an address that already has an account is refused with the screen's own message
		((EditText) reg.findViewById(R.id.edit_text_email)).setText("giulia@lakeside.example");
		((EditText) reg.findViewById(R.id.edit_text_password)).setText("meadow2026");
		reg.findViewById(R.id.button_register).performClick();
		String refused = reg.getString(R.string.registration_failed);
		// startsWith allows more text after the resource's message.
		waitUntil(app, () -> app.texts().stream().anyMatch(t -> t.startsWith(refused)));
		assertTrue(app.texts().toString(), app.texts().stream().anyMatch(t -> t.startsWith(refused)));
		assertFalse(reg.isFinishing());
		assertFalse(SessionProvider.haveLoginToken(reg));
		app.tap(reg.getString(R.string.ok));

		((EditText) reg.findViewById(R.id.edit_text_name)).setText("Marta");
		((EditText) reg.findViewById(R.id.edit_text_surname)).setText("Rossi");
		((EditText) reg.findViewById(R.id.edit_text_email)).setText(email);
		((EditText) reg.findViewById(R.id.edit_text_password)).setText("meadow2026");
		reg.findViewById(R.id.button_register).performClick();
		// Success shows as the form finishing. If it never does, the token assert below fails
		// instead.
		waitUntil(app, reg::isFinishing);
		assertTrue(SessionProvider.haveLoginToken(reg));
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
		// the login screen beneath gets the registration's result and steps aside
		app.settle(300);
		assertTrue(login.isFinishing());

		// the Account section shows the new user, and signs out
		Activity account = open(app, dashboard, "Account");
		assertTrue(account.toString(), account instanceof AccountActivity);
		assertTrue(app.texts().toString(), app.texts().contains("Marta Rossi"));
		account.findViewById(R.id.logout_btn).performClick();
		app.settle(500);
		assertFalse(SessionProvider.haveLoginToken(account));
		assertFalse(app.texts().toString(), app.texts().contains("Marta Rossi"));

		// Account again: the login screen again, where the new user signs in
		login = open(app, dashboard, "Account");
		assertTrue(login.toString(), login instanceof LoginViewActivityNew);
		((EditText) login.findViewById(R.id.edit_text_email)).setText(email);
		((EditText) login.findViewById(R.id.edit_text_password)).setText("meadow2026");
		login.findViewById(R.id.button_login).performClick();
		waitUntil(app, login::isFinishing);
		assertEquals(email, UserData.getInstance(login).getUserData(UserData.KEY_EMAIL));
		assertTrue(open(app, dashboard, "Account") instanceof AccountActivity);
		assertTrue(app.texts().toString(), app.texts().contains("Marta Rossi"));
	}

	private static Activity openEvent(AppRunner app, Activity dashboard, String title) throws Exception {
		open(app, dashboard, "Events");
		app.settle(2000);
		// the sample's events of July 2027 are on the "Coming up" tab: a swipe there
		((android.support.v4.view.ViewPager) app.current().findViewById(R.id.pager)).setCurrentItem(2);
		app.settle(2000);
		app.tap(title);
		Activity detail = app.waitFor(EventDetailActivity.class, 4000);
		app.settle(3000);
		return detail;
	}

	/** Pages of the detail's photo gallery (lead image plus gallery images). */
	private static int galleryPages(Activity detail) {
		View gallery = detail.findViewById(R.id.photoGallery);
		android.support.v4.view.ViewPager pager = findPager(gallery);
		// 0 when the gallery is hidden or has no adapter, so a first photo counts as going from 0
		// to 1.
		return gallery.getVisibility() != View.VISIBLE || pager == null || pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
	}

	private static android.support.v4.view.ViewPager findPager(View v) {
		// Only a pager with an adapter counts. One without an adapter is searched through.
		if (v instanceof android.support.v4.view.ViewPager && ((android.support.v4.view.ViewPager) v).getAdapter() != null)
			return (android.support.v4.view.ViewPager) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				android.support.v4.view.ViewPager p = findPager(((ViewGroup) v).getChildAt(i));
				if (p != null)
					return p;
			}
		return null;
	}

	/** Signed out, taking a photo leads to the login screen; signs in there and opens the event again. */
	private static Activity signedInAtEvent(AppRunner app, Activity dashboard) throws Exception {
		Activity detail = openEvent(app, dashboard, "Lake run 10k");
		// Signed out, this tap opens the login instead of the photo choice. After the login the
		// event is opened anew, and that new detail is returned.
		app.tap(detail.getString(R.string.std_link_take_photo));
		Activity login = app.waitFor(LoginViewActivity.class, 4000);
		assertTrue(app.current().toString(), login instanceof LoginViewActivity);
		((EditText) login.findViewById(R.id.edit_text_email)).setText("luca@lakeside.example");
		((EditText) login.findViewById(R.id.edit_text_password)).setText("shore2026");
		login.findViewById(R.id.button_login).performClick();
		waitUntil(app, login::isFinishing);
		assertTrue(SessionProvider.haveLoginToken(login));
		return openEvent(app, dashboard, "Lake run 10k");
	}

	/** Take photo -> from the gallery: the picker asks the system for an image, which gives one. */
	private static void pickFromGallery(AppRunner app, Activity detail) throws Exception {
		app.tap(detail.getString(R.string.std_link_take_photo));
		app.tap(detail.getString(R.string.gallery_title));
		// The sample image is copied into the app's cache so a file Uri points at it.
		// REPLACE_EXISTING lets a later test in the process copy over it.
		File picked = new File(detail.getCacheDir(), "picked.png");
		Files.copy(new File(BackendServer.defaultDataDir(), "images/event_run.png").toPath(), picked.toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
		shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
	}

	@Test
	public void uploadsPickedPhotoToTheEventsGallery() throws Exception {
		AppRunner app = started();
		final Activity shown = signedInAtEvent(app, app.current());
		// Read before picking, since earlier tests may have added photos to this event.
		int before = galleryPages(shown);
		pickFromGallery(app, shown);

		// the stand-in stores it for the event, and the reloaded detail shows it in its gallery
		String stored = "";
		// Up to 100 polls, about 10 s. stored starts empty, so the first poll always runs.
		for (int i = 0; i < 100 && !stored.contains("upload_"); i++) {
			app.settle(100);
			stored = get("http://api.photo-host.example/v2/storeimage.php?content_id=e2");
		}
		assertTrue(stored, stored.contains("\"section\":\"events\""));
		waitUntil(app, () -> galleryPages(shown) > before);
		// Exactly one more page, so a duplicate upload fails here too.
		assertEquals(before + 1, galleryPages(shown));
	}

	/** A photo picked after a cancelled "Take a photo" is uploaded once. */
	@Test
	public void photoPickedAfterACancelIsUploadedOnce() throws Exception {
		AppRunner app = started();
		Activity detail = signedInAtEvent(app, app.current());
		// Counted before the cancel so that only uploads caused by this test are compared.
		int before = uploads();
		app.tap(detail.getString(R.string.std_link_take_photo));
		app.tap(detail.getString(R.string.cancel));
		pickFromGallery(app, detail);
		for (int i = 0; i < 100 && uploads() == before; i++)
			app.settle(100);
		// After the first upload shows up, 3 s more give any second upload time to arrive before
		// counting.
		app.settle(3000);
		assertEquals(before + 1, uploads());
	}

	/** Photos the stand-in holds for the event. */
	private static int uploads() throws Exception {
		// Counts the "image": keys. split gives n+1 pieces for n keys, e.g. 2 photos give 3
		// pieces, so 3 - 1 = 2.
		return get("http://api.photo-host.example/v2/storeimage.php?content_id=e2").split("\"image\":").length - 1;
	}

	private static String get(String url) throws Exception {
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		}
	}

	@Test
	public void favouriteEventIsListedInFavoritesAndLeavesWhenRemoved() throws Exception {
		AppRunner app = started();
		Activity dashboard = app.current();

		// nothing marked yet: the Favorites section names the favourites list, which is empty
		open(app, dashboard, "Favorites");
		// Checked before marking, so the later assertTrue shows that the tap added it.
		app.tap("Favourite events");
		app.settle(1500);
		assertFalse(shows(app, "Lake run 10k"));

		Activity detail = openEvent(app, dashboard, "Lake run 10k");
		app.tap(detail.getString(R.string.std_link_add_favorites));

		open(app, dashboard, "Favorites");
		app.tap("Favourite events");
		app.settle(1500);
		waitUntil(app, () -> shows(app, "Lake run 10k"));
		assertTrue(shows(app, "Lake run 10k"));

		// swipe the row aside and remove it
		View row = find(app.current().getWindow().getDecorView(), "Lake run 10k");
		// Climbs to the RecyclerView's direct child, the row that swipes.
		while (row.getParent() != null && !(row.getParent() instanceof android.support.v7.widget.RecyclerView))
			row = (View) row.getParent();
		app.swipeLeft(row);
		row.findViewById(R.id.remove).performClick();
		app.settle(1500);
		assertFalse(shows(app, "Lake run 10k"));

		// and it stays off the list
		open(app, dashboard, "Favorites");
		app.tap("Favourite events");
		app.settle(1500);
		assertFalse(shows(app, "Lake run 10k"));
	}
}
