package com.zentetix.miacore.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zentetix.miacore.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import backend.BackendServer;
import start.AppRunner;
import start.AppTestRunner;

/**
 * The sample section "Rewards" (mialoyaltyhomeviewcontroller, a component screen from the stand-in's
 * settings): the signed-in person's card with their points over the awards list; an award opens its
 * detail, where Redeem (once the rules are accepted) spends the points on the stand-in
 * (loyaltymanager.php) or is refused. Without a session the card offers to sign in and the
 * vouchers list says so. An award's rules open on the page that the award names.
 */
@RunWith(AppTestRunner.class)
public class LoyaltyTest {

	private AppRunner app;

	/**
	 * The server starts before each test and stops after it, unlike the per-class servers of the
	 * other tests.
	 */
	@Before
	public void setUp() throws Exception {
		BackendServer.start();
		// UserData keeps the session in a singleton, which outlives a test here
		SessionProvider.logout(RuntimeEnvironment.getApplication());
		app = new AppRunner();
		app.launch();
		app.settle(6000);
		if (!(app.current() instanceof DashBoardActivity))
			app.tap("Yes"); // the push question, asked once
		app.waitFor(DashBoardActivity.class, 10000);
	}

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	private void signIn(String email, String password) throws Exception {
		// Opens the login screen directly rather than through a section.
		Activity login = app.show(new Intent(RuntimeEnvironment.getApplication(), LoginViewActivity.class));
		((EditText) login.findViewById(R.id.edit_text_email)).setText(email);
		((EditText) login.findViewById(R.id.edit_text_password)).setText(password);
		login.findViewById(R.id.button_login).performClick();
		// The login is asynchronous: polls up to 8 s for the token.
		long end = System.currentTimeMillis() + 8000;
		while (!SessionProvider.haveLoginToken(login) && System.currentTimeMillis() < end)
			app.settle(100);
		assertTrue(SessionProvider.haveLoginToken(login));
	}

	/** From the dashboard, taps a section's title. */
	private List<String> open(String section) throws Exception {
		// Shows the dashboard afresh each time, so the section title is on screen whatever screen
		// came before.
		app.show(new Intent(RuntimeEnvironment.getApplication(), DashBoardActivity.class));
		app.tap(section);
		app.settle(3000);
		return app.texts();
	}

	/** The points on the card: the text after its "Il tuo saldo punti" label. */
	private static int points(List<String> texts) {
		// If the label is missing, indexOf gives -1 and the first text of the screen is parsed,
		// which fails with NumberFormatException.
		return Integer.parseInt(texts.get(texts.indexOf("Il tuo saldo punti") + 1));
	}

	private List<String> redeem(String award, boolean acceptRules) throws Exception {
		app.tap(award);
		app.settle(2500);
		assertTrue(app.current() instanceof LoyaltyAwardsDetailActivity);
		List<String> detail = app.texts();
		// The detail must show both the award's title and the rules checkbox's text.
		assertTrue(detail.toString(), detail.contains(award) && detail.contains("I accept the rules of the Lakeside loyalty programme."));
		if (acceptRules)
			((CheckBox) app.current().findViewById(R.id.accept_rule)).setChecked(true);
		app.tap("Redeem");
		app.settle(1500);
		return app.texts();
	}

	@Test
	public void redeemsAnAwardThePointsCoverAndIsRefusedOneTheyDoNot() throws Exception {
		signIn("giulia@lakeside.example", "lake2026");
		List<String> texts = open("Rewards");
		assertTrue(texts.toString(), app.current() instanceof LoyaltyHomeActivity);
		assertTrue(texts.toString(), texts.contains("Giulia Verdi"));
		int before = points(texts); // 60 of her own and today's daily access
		// A range, not a value, because the daily access adds a varying amount on top of the 60.
		assertTrue(texts.toString(), before >= 60 && before < 100);
		assertTrue(texts.toString(), texts.containsAll(List.of("Bronze visitor", "Silver visitor", "Gold visitor")));
		// The text right after an award's title is its cost and state.
		assertEquals("50 points, available", texts.get(texts.indexOf("Silver visitor") + 1));

		// the screen's own rule: no redeeming before the rules are accepted
		texts = redeem("Silver visitor", false);
		// The refusal is a dialog, dismissed with the platform's own OK string.
		assertTrue(texts.toString(), texts.contains(app.current().getString(R.string.accept_privacy)));
		app.tap(app.current().getString(android.R.string.ok));

		((CheckBox) app.current().findViewById(R.id.accept_rule)).setChecked(true);
		app.tap("Redeem");
		app.settle(1500);
		texts = app.texts();
		// For example, 75 points before leave 25 after a 50-point award.
		assertTrue(texts.toString(), texts.contains("Silver visitor redeemed. Points left: " + (before - 50) + "."));
		app.tap("OK");

		// the card and the list show it
		texts = open("Rewards");
		assertEquals(texts.toString(), before - 50, points(texts));
		assertEquals("50 points, redeemed", texts.get(texts.indexOf("Silver visitor") + 1));

		// an award that the points left don't cover is refused and costs nothing
		texts = redeem("Gold visitor", true);
		assertTrue(texts.toString(), texts.contains("Not enough points for Gold visitor: it takes 100, you have " + (before - 50) + "."));
		app.tap("OK");
		texts = open("Rewards");
		assertEquals(texts.toString(), before - 50, points(texts));
		assertEquals("100 points, more points needed", texts.get(texts.indexOf("Gold visitor") + 1));
	}

	@Test
	public void withoutSessionTheCardOffersToSignInAndVouchersSaySo() throws Exception {
		List<String> texts = open("Rewards");
		// Signed out, the card shows the sign-in offer instead of the points label.
		assertTrue(texts.toString(), texts.contains(app.current().getString(R.string.loyalty_profile_login)));
		assertFalse(texts.toString(), texts.contains("Il tuo saldo punti"));

		texts = open("Vouchers");
		assertTrue(texts.toString(), texts.contains(app.current().getString(R.string.notloggedin)));
		assertFalse(texts.toString(), texts.contains("Free coffee"));
	}

	/**
	 * An award's "Read the rules" opens the terms dialog on the award's terms page, which the
	 * stand-in serves (Robolectric's web view renders nothing: the test fetches what it asked for).
	 */
	@Test
	public void readTheRulesShowsTheAwardsTermsPage() throws Exception {
		open("Rewards");
		app.tap("Bronze visitor");
		app.settle(2500);
		app.tap("Read the rules");
		assertTrue(app.texts().toString(), app.texts().containsAll(List.of("Close", "Accept")));
		// Robolectric's WebView renders nothing, so the shadow's last loaded URL is what gets
		// checked.
		String url = shadowOf((WebView) app.screen().findViewById(R.id.miawebview)).getLastLoadedUrl();
		assertEquals("https://www.default-home.example/award-rules.html", url);
		// Fetches the same URL to prove the test backend actually serves that page.
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<h1>Award rules</h1>"));
		}
	}
}
