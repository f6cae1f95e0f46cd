package com.zentetix.miacore.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.zentetix.miacore.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.zentetix.miacore.utils.Utils;

import backend.BackendServer;
import start.AppRunner;
import start.AppTestRunner;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Booking a class from the dashboard against the stand-in's planner: "Choose a day" lists the days
 * from today, a day shows its classes, a class opens its booking detail, the booking confirms it,
 * and "My bookings" lists it; without a login the booking goes to the login screen, which refuses
 * empty fields with its own messages.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookingTest {

	@BeforeClass
	public static void startServer() throws Exception {
		BackendServer.start();
	}

	@AfterClass
	public static void stopServer() {
		BackendServer.stop();
	}

	@Test
	public void picksADayAndAClassBooksItAndFindsItInMyBookings() throws Exception {
		AppRunner app = openDayOfMorningYoga();
		app.tap("Morning yoga");
		Activity detail = app.waitFor(BookingDetailActivity.class, 6000);
		app.settle(2000);
		assertEquals(BookingDetailActivity.class, detail.getClass());
		assertTrue(app.texts().toString(), app.texts().contains("12")); // places available

		// the class's teacher opens the staff detail
		app.tap(string(R.string.dot) + "Anna Rossi");
		app.waitFor(StaffDetailActivity.class, 4000);
		app.settle(2000);
		assertEquals(StaffDetailActivity.class, app.current().getClass());
		assertTrue(app.texts().toString(), app.texts().contains("Yoga Teacher"));
		app.show(detail.getIntent());
		app.settle(2000);

		// not signed in: the booking asks for the login first, then goes on from the detail
		app.tap(string(R.string.btn_book_now));
		Activity login = app.waitFor(LoginViewActivity.class, 4000);
		assertTrue("on " + login, login instanceof LoginViewActivity);
		((EditText) login.findViewById(R.id.edit_text_email)).setText("giulia@lakeside.example");
		((EditText) login.findViewById(R.id.edit_text_password)).setText("lake2026");
		login.findViewById(R.id.button_login).performClick();
		long end = System.currentTimeMillis() + 8000;
		while (!SessionProvider.haveLoginToken(login) && System.currentTimeMillis() < end)
			app.settle(100);
		assertTrue(SessionProvider.haveLoginToken(login));
		assertTrue(login.isFinishing());
		app.show(detail.getIntent()); // back on the detail that the login screen covered
		app.settle(2000);

		app.tap(string(R.string.btn_book_now));
		app.waitFor(BookNowActivityNew.class, 4000);
		app.settle(2000);
		assertEquals(BookNowActivityNew.class, app.current().getClass());
		app.tap(string(R.string.btn_confirm_booking));
		app.settle(2000);
		assertTrue(app.texts().toString(), app.texts().contains(string(R.string.text_message_of_confirmation1)));

		// its Ok reopens the class page, with the class's weekday and date (Monday's, today included)
		app.tap(string(R.string.ok));
		app.waitFor(BookingDetailActivity.class, 4000);
		app.settle(2000);
		assertEquals(BookingDetailActivity.class, app.current().getClass());
		LocalDate monday = LocalDate.now().with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY));
		String day = monday.format(DateTimeFormatter.ofPattern("EEEE dd MMM yyyy", Locale.getDefault()));
		assertTrue(app.texts().toString(), app.texts().contains(day));

		app.show(new Intent(RuntimeEnvironment.getApplication(), DashBoardActivity.class));
		app.tap("My bookings");
		app.waitFor(BookingUserHistoryListActivity.class, 4000);
		app.settle(2000);
		assertEquals(BookingUserHistoryListActivity.class, app.current().getClass());
		List<String> texts = app.texts();
		assertTrue(texts.toString(), texts.contains("Morning Yoga"));
		assertTrue(texts.toString(), texts.contains("08:00 - 09:00"));
	}

	/**
	 * With the partner (In4You) login, the class detail and its booking screen send its user name
	 * and password in their query: a password with a space loads both all the same.
	 */
	@Test
	public void anIn4YouPasswordWithASpaceLoadsTheClassAndItsBooking() throws Exception {
		AppRunner app = openDayOfMorningYoga();
		AppPreference prefs = AppPreference.getInstance(app.current());
		prefs.putString("in4u_integration", "1");
		prefs.putString("inforu_username", "giulia@lakeside.example");
		prefs.putString("inforu_passwrod", "lake 2026");
		prefs.putString("auth_success", "in4u-7781");
		app.tap("Morning yoga");
		app.waitFor(BookingDetailActivity.class, 6000);
		app.settle(2000);
		assertTrue(app.texts().toString(), app.texts().contains("12")); // places available
		app.tap(string(R.string.btn_book_now));
		app.waitFor(BookNowActivityNew.class, 4000);
		app.settle(2000);
		assertTrue(app.texts().toString(), app.texts().contains(string(R.string.btn_confirm_booking)));
	}

	@Test
	public void withoutLoginTheBookingAsksForItAndEmptyFieldsAreRefused() throws Exception {
		AppRunner app = openDayOfMorningYoga();
		app.tap("Morning yoga");
		app.waitFor(BookingDetailActivity.class, 6000);
		app.settle(2000);
		app.tap(string(R.string.btn_book_now));
		Activity login = app.waitFor(LoginViewActivity.class, 4000);
		assertTrue("on " + login, login instanceof LoginViewActivity);

		login.findViewById(R.id.button_login).performClick();
		app.settle(500);
		assertTrue(app.texts().toString(), app.texts().contains("Enter your email"));

		((EditText) login.findViewById(R.id.edit_text_email)).setText("giulia@lakeside.example");
		login.findViewById(R.id.button_login).performClick();
		app.settle(500);
		assertTrue(app.texts().toString(), app.texts().contains("Enter your password"));
		assertTrue(!SessionProvider.haveLoginToken(login));
	}

	@Test
	public void myBookingsSignedOutOpensTheLoginAndThenListsTheUsersBookings() throws Exception {
		// Giulia has booked the Pilates class (on the stand-in, with a session of her own)
		JSONObject user = new JSONObject(get("auth/dologin.php?usr=giulia@lakeside.example&pwd=lake2026"));
		get("v2/bookingprovider.php?task=bookitem&booking_id=pl3&token=" + user.getString("token"));
		AppRunner app = startedSignedOut();
		signInFromMyBookings(app);
		assertTrue(app.texts().toString(), app.texts().contains("Pilates"));
	}

	/** Taps My bookings while signed out and signs in as Giulia on the login it opens; her bookings list follows. */
	private static void signInFromMyBookings(AppRunner app) throws Exception {
		app.tap("My bookings");
		Activity login = app.waitFor(LoginViewActivity.class, 4000);
		assertTrue("on " + login, login instanceof LoginViewActivity);
		app.type("edit_text_email", "giulia@lakeside.example");
		app.type("edit_text_password", "lake2026");
		app.tap("Sign in");
		app.waitFor(BookingUserHistoryListActivity.class, 8000);
		app.settle(2000);
	}

	/** Settings without the row image size (the app's shipped settings have none) still list the bookings. */
	@Test
	public void myBookingsListsTheBookingsWithoutTheRowImageSizeSetting() throws Exception {
		JSONObject user = new JSONObject(get("auth/dologin.php?usr=giulia@lakeside.example&pwd=lake2026"));
		get("v2/bookingprovider.php?task=bookitem&booking_id=pl3&token=" + user.getString("token"));
		AppRunner app = startedSignedOut();
		String width = IPConstants.app_settings.remove("app_std_table_row_image_width");
		try {
			signInFromMyBookings(app);
			assertTrue(app.texts().toString(), app.texts().contains("Pilates"));
		} finally {
			IPConstants.app_settings.put("app_std_table_row_image_width", width);
		}
	}

	private static String get(String path) throws Exception {
		try (InputStream in = new URL("http://api.appbuilder.example/" + path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Starts the app signed out and waits for the dashboard. */
	private static AppRunner startedSignedOut() throws Exception {
		// UserData keeps the session in a singleton, which outlives a test here
		SessionProvider.logout(RuntimeEnvironment.getApplication());
		AppRunner app = new AppRunner();
		app.launch();
		app.settle(6000);
		if (!(app.current() instanceof DashBoardActivity))
			app.tap(string(R.string.yes)); // the push question, asked at the first start only
		app.waitFor(DashBoardActivity.class, 8000);
		app.settle(1500);
		return app;
	}

	/**
	 * Starts the app signed out, opens "Choose a day" from the dashboard and the day of the sample's
	 * Monday class (the day list starts today).
	 */
	private static AppRunner openDayOfMorningYoga() throws Exception {
		AppRunner app = startedSignedOut();
		app.tap("Choose a day");
		assertEquals(BookingDaySelectionActivity.class, app.current().getClass());
		app.settle(1500);
		int monday = (Calendar.MONDAY - Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 7) % 7;
		app.tap(Utils.capitalizeFirstLetter(DateUtil.getDayList(app.current()).get(monday)));
		app.waitFor(BookingViewPagerActivity.class, 4000);
		app.settle(2000);
		assertTrue(app.texts().toString(), app.texts().contains("Morning Yoga"));
		return app;
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The login finishes the dashboard under it: Back from the login and then from My bookings leaves no screen, the app has closed. */
	@Test
	public void myBookingsSignedOutBackFromTheLoginAndTheListClosesTheApp() throws Exception {
		AppRunner app = startedSignedOut();
		app.tap("My bookings");
		assertTrue(app.waitFor(LoginViewActivity.class, 4000) instanceof LoginViewActivity);
		assertTrue(app.back() instanceof BookingUserHistoryListActivity);
		assertNull(app.back());
	}
}
