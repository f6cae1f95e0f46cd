package com.zentetix.miacore.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.zentetix.miacore.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

import backend.BackendServer;
import start.AppRunner;

/**
 * The "Rooms" section against the stand-in's hotel-rate service: a search without a city is
 * refused, a city and dates list that city's hotels with free rooms, a hotel lists its rooms free
 * on those dates, and a room opens the card form, whose payment is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomsTest {

	@Before
	public void setUp() throws Exception {
		BackendServer.start();
	}

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	@Test
	public void searchesHotelsByCityAndDatesListsFreeRoomsAndThePaymentIsRefused() throws Exception {
		AppRunner app = new AppRunner();
		app.launch();
		app.settle(6000);
		app.tap("Yes");
		app.waitFor(DashBoardActivity.class, 6000);
		app.tap("Rooms");
		Activity search = app.waitFor(SearchRoomActivity.class, 4000);
		assertEquals(SearchRoomActivity.class, search.getClass());

		// Searching with the city still empty must show the missing-city message. OK dismisses it.
		app.tap(search.getString(R.string.book_room_search));
		assertTrue(app.texts().toString(), app.texts().contains(search.getString(R.string.book_room_missing_city)));
		app.tap(search.getString(R.string.ok));

		List<String> hotels = hotels(app, search, "Hillford");
		assertTrue(hotels.toString(), hotels.contains("Old Mill Guesthouse") && !hotels.contains("Harbour Inn"));
		// Back from the hotel list to the same search screen, which is reused for the second
		// search.
		app.back();

		// check-in on the coming Saturday (check-out follows two days later)
		search.findViewById(R.id.checkin_container).performClick();
		// Calendar counts Sunday as 1 and Saturday as 7. On a Tuesday (3) this gives (7 − 3 + 7) %
		// 7 = 4 taps, and on a Saturday 0. The +7 keeps the value non-negative.
		int days = (Calendar.SATURDAY - Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 7) % 7;
		for (int i = 0; i < days; i++)
			app.tap("+");
		app.tap(search.getString(R.string.ok));
		hotels = hotels(app, search, "Lakeside");
		assertTrue(hotels.toString(), hotels.containsAll(List.of("Harbour Inn", "Lake View Hotel")) && !hotels.contains("Old Mill Guesthouse"));

		app.tap("Harbour Inn");
		app.waitFor(RoomsListActivity.class, 4000);
		app.settle(1500);
		List<String> texts = app.texts();
		assertTrue(texts.toString(), texts.contains("Single room") && texts.contains("Double room"));
		assertFalse(texts.toString(), texts.contains("Lake suite")); // taken on Saturday nights
		// The price is the text right after the room name. The counts are searched only from that
		// row on.
		int row = texts.indexOf("Double room");
		assertEquals("190.00 \u20ac", texts.get(row + 1));
		assertTrue(texts.toString(), texts.subList(row, texts.size()).containsAll(List.of("2 nights", "1", "room left")));

		app.tap("Double room");
		Activity form = app.waitFor(CreditCardFormActivity.class, 4000);
		app.settle(1000);
		assertTrue(app.texts().toString(), app.texts().containsAll(List.of("Harbour Inn", "Double room", "190.00 \u20ac", "VISA")));
		type(form, R.id.name, "Giulia");
		type(form, R.id.surname, "Bianchi");
		type(form, R.id.mail, "giulia@lakeside.example");
		type(form, R.id.card_number, "4111111111111111");
		type(form, R.id.expire, "12/28");
		type(form, R.id.ccv, "123");
		app.tap(form.getString(R.string.book_room_pay));
		// The payment is expected to be refused, shown as the reservation error text.
		assertTrue(app.texts().toString(), app.texts().contains(form.getString(R.string.book_room_reservation_error)));
	}

	/**
	 * Picks the city from the city list, which hands it back to the search screen beneath it (the
	 * finished list's result), searches, and returns the hotels listed.
	 */
	private static List<String> hotels(AppRunner app, Activity search, String city) throws Exception {
		// The city field opens the city list when clicked.
		search.findViewById(R.id.search).performClick();
		app.waitFor(SearchRoomViewActivity.class, 4000);
		app.tap(city);
		// Picking a city finishes the list, so the very same search activity must be on top again
		// with the city filled in.
		assertSame(search, app.current());
		assertEquals(city, ((EditText) search.findViewById(R.id.search)).getText().toString());
		search.findViewById(R.id.search_btn).performClick();
		app.waitFor(HotelListActivity.class, 4000);
		return app.texts();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}
}
