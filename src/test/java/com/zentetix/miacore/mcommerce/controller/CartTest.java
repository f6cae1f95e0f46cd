package com.zentetix.miacore.mcommerce.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.DashBoardActivity;
import com.zentetix.miacore.core.EComProductDetailActivity;
import com.zentetix.miacore.core.EComProductsGridViewActivity;
import com.zentetix.miacore.core.EComProductsListActivity;
import com.zentetix.miacore.core.LoginViewActivity;
import com.zentetix.miacore.core.SessionProvider;
import com.zentetix.miacore.mcommerce.MIAShopCartManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import backend.BackendServer;
import start.AppRunner;
import start.AppTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The shop and its cart on the stand-in's sample data: a place's shop lists its products, a
 * product's detail adds one to the cart, the cart screen shows it with its quantity and total and
 * changing the quantity changes the stand-in's cart; a checkout that the payment service answers
 * unpaid leaves the cart; an empty cart offers no checkout.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CartTest {

	@Before
	public void setUp() throws Exception {
		BackendServer.start();
	}

	@After
	public void tearDown() throws Exception {
		BackendServer.stop();
	}

	@Test
	public void productAddedFromItsDetailIsInTheCartAndItsQuantityChangesTheStandInsCartAndAnUnpaidCheckoutKeepsIt() throws Exception {
		AppRunner app = start();
		signIn(app);
		openShop(app);
		List<String> texts = app.texts();
		// the place's products, not the other place's
		assertTrue(texts.toString(), texts.contains("Lakeside Mug"));
		assertTrue(texts.toString(), texts.contains("Festival T-shirt"));
		assertFalse(texts.toString(), texts.contains("Canvas Bag"));
		// its two categories: the category button shows
		assertTrue(app.current().findViewById(R.id.tvspinner_filter).isShown());

		app.tap("Lakeside Mug");
		app.waitFor(EComProductDetailActivity.class, 4000);
		app.settle(4000);
		app.tap("Add to cart");
		app.settle(3000);
		JSONObject cart = standInCart();
		assertEquals(cart.toString(), 1, cart.getJSONArray("items").length());
		assertEquals("pr1", cart.getJSONArray("items").getJSONObject(0).getString("productid"));

		// the detail's cart button opens the cart screen
		app.tap("\uf07a");
		app.waitFor(MIACartActivity.class, 4000);
		app.settle(3000);
		texts = app.texts();
		assertTrue(texts.toString(), texts.contains("Lakeside mug"));
		assertEquals("1", text(app, R.id.count));
		// the total has two decimals: 12.5 is padded, 25.0 (below) is a whole number
		assertEquals("USD 12.50", text(app, R.id.grand_total_val));

		app.tap("\uf067");
		app.settle(3000);
		assertEquals("2", text(app, R.id.count));
		assertEquals("USD 25.00", text(app, R.id.grand_total_val));
		JSONArray items = standInCart().getJSONArray("items");
		assertEquals(2, items.getJSONObject(0).getInt("qty"));

		// the payment stand-in answers unpaid, without a redirect: no web view, the cart stays
		app.tap("Checkout");
		app.settle(3000);
		assertTrue("on " + app.current(), app.current() instanceof MIACartActivity);
		assertEquals("2", text(app, R.id.count));
		assertEquals(1, standInCart().getJSONArray("items").length());
	}

	/** A category chosen by its name in the shop's filter leaves only its products in the grid. */
	@Test
	public void shopsCategoryFilterLeavesTheCategorysProductsInTheGrid() throws Exception {
		AppRunner app = start();
		openShop(app);
		app.tap("tvspinner_filter");
		app.tap("Clothing");
		List<String> texts = app.texts();
		assertTrue(texts.toString(), texts.contains("Festival T-shirt"));
		assertFalse(texts.toString(), texts.contains("Lakeside Mug"));
		app.tap("tvspinner_filter");
		app.tap("Souvenirs");
		texts = app.texts();
		assertTrue(texts.toString(), texts.contains("Lakeside Mug"));
		assertFalse(texts.toString(), texts.contains("Festival T-shirt"));
	}

	/** A category picked in the category popup of the e-commerce products list leaves only its products listed. */
	@Test
	public void categoryPickedInTheProductsListsPopupLeavesOnlyItsProducts() throws Exception {
		AppRunner app = start();
		app.show(new Intent(RuntimeEnvironment.getApplication(), EComProductsListActivity.class));
		app.settle(3000);
		List<String> texts = app.texts();
		assertTrue(texts.toString(), texts.contains("Lakeside Mug"));
		assertTrue(texts.toString(), texts.contains("Festival T-shirt"));
		app.tap("tvspinner_filter");
		app.tap("Clothing");
		texts = app.texts();
		assertTrue(texts.toString(), texts.contains("Festival T-shirt"));
		assertFalse(texts.toString(), texts.contains("Lakeside Mug"));
	}

	@Test
	public void emptyCartOffersNoCheckout() throws Exception {
		AppRunner app = start();
		app.tap("Cart");
		app.waitFor(MIACartActivity.class, 4000);
		app.settle(2000);
		List<String> texts = app.texts();
		assertTrue(texts.toString(), texts.contains("Your cart is empty"));
		assertFalse(texts.toString(), texts.contains("Checkout"));
		assertEquals(View.GONE, app.current().findViewById(R.id.checkout_container).getVisibility());
	}

	/** A size picked in the list that the cart panel's size row opens is the size the panel then shows. */
	@Test
	public void sizePickedFromTheCartPanelsSizeListIsShownOnThePanel() throws Exception {
		AppRunner app = start();
		openShop(app);
		app.tap("Festival T-shirt");
		app.waitFor(EComProductDetailActivity.class, 4000);
		app.settle(4000);
		assertEquals("S", text(app, R.id.size_label_val));
		app.tap("Size");
		app.waitFor(MIACartChoiceListActivity.class, 4000);
		app.tap("L");
		app.waitFor(EComProductDetailActivity.class, 4000);
		assertEquals("L", text(app, R.id.size_label_val));
	}

	/** Starts the app, answers the push question if asked and waits for the dashboard. */
	private static AppRunner start() throws Exception {
		AppRunner app = new AppRunner();
		app.launch();
		app.settle(6000);
		// asked once per process (the answer is kept)
		if (!(app.current() instanceof DashBoardActivity)) {
			app.tap("Yes");
		}
		app.waitFor(DashBoardActivity.class, 6000);
		app.settle(2000);
		return app;
	}

	private static void signIn(AppRunner app) throws Exception {
		Activity login = app.show(new Intent(RuntimeEnvironment.getApplication(), LoginViewActivity.class));
		((EditText) login.findViewById(R.id.edit_text_email)).setText("giulia@lakeside.example");
		((EditText) login.findViewById(R.id.edit_text_password)).setText("lake2026");
		login.findViewById(R.id.button_login).performClick();
		for (long end = System.currentTimeMillis() + 8000; !SessionProvider.haveLoginToken(login) && System.currentTimeMillis() < end; )
			app.settle(100);
		assertTrue(SessionProvider.haveLoginToken(login));
		app.show(new Intent(RuntimeEnvironment.getApplication(), DashBoardActivity.class));
	}

	/** From the dashboard, Places, Town Centre, then its Shop. */
	private static void openShop(AppRunner app) throws Exception {
		app.tap("Places");
		app.tap("Town Centre");
		app.settle(3000);
		app.tap("Shop");
		app.waitFor(EComProductsGridViewActivity.class, 4000);
		app.settle(3000);
	}

	private static String text(AppRunner app, int id) {
		return ((android.widget.TextView) app.current().findViewById(id)).getText().toString();
	}

	/** The stand-in's cart of the app's cart session. */
	private static JSONObject standInCart() throws Exception {
		String sid = MIAShopCartManager.getService().getChannelWithId("testChannel").getCart().getCartId().getSessionID();
		try (InputStream in = new URL("http://api.shopservice.example/v2/ecommerce/cart.php?session_id=" + sid).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void aRowSwipedAsideIsRemovedWithItsTrashButtonAndTheTotalsFollow() throws Exception {
		AppRunner app = start();
		signIn(app);
		openShop(app);
		for (String product : new String[] { "Lakeside Mug", "Festival T-shirt" }) {
			app.tap(product);
			app.waitFor(EComProductDetailActivity.class, 4000);
			app.settle(4000);
			app.tap("Add to cart");
			app.settle(3000);
			if (product.startsWith("Lakeside"))
				app.back();
		}
		app.tap("\uf07a");
		app.waitFor(MIACartActivity.class, 4000);
		app.settle(3000);
		assertEquals("USD 32.40", text(app, R.id.grand_total_val));

		// drag the first row (the mug) to the left: it stays aside and its trash button takes taps
		android.view.ViewGroup list = app.current().findViewById(R.id.recycler);
		app.swipeLeft(list.getChildAt(0));
		View trash = list.getChildAt(0).findViewById(R.id.delete);
		assertTrue(trash.hasOnClickListeners());
		trash.performClick();
		app.settle(3000);
		assertEquals("USD 19.90", text(app, R.id.grand_total_val));
		JSONArray items = standInCart().getJSONArray("items");
		assertEquals(1, items.length());
		assertEquals("pr2", items.getJSONObject(0).getString("productid"));
	}
}
