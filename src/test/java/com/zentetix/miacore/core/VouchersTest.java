package com.zentetix.miacore.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import backend.BackendServer;
import start.AppRunner;
import start.AppTestRunner;

/**
 * The sample section "Vouchers" (vouchersviewpageractivity) for a signed-in person: the pages list
 * the stand-in's vouchers by status, and a voucher opens its detail (code, product, price); signed
 * out, its "Log in" button opens the login.
 */
@RunWith(AppTestRunner.class)
public class VouchersTest {

	private AppRunner app;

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

	@Test
	public void signedOutTheLogInButtonOpensTheLogin() throws Exception {
		app.tap("Vouchers");
		app.settle(3000);
		assertTrue(app.texts().toString(), app.texts().contains(app.current().getString(R.string.notloggedin)));
		app.tap(app.current().getString(R.string.login_label));
		assertTrue("on " + app.current(), app.waitFor(LoginViewActivity.class, 4000) instanceof LoginViewActivity);
	}

	@Test
	public void listsVouchersByStatusAndOpensOne() throws Exception {
		signIn();
		app.show(new Intent(RuntimeEnvironment.getApplication(), DashBoardActivity.class));
		app.tap("Vouchers");
		app.settle(3000);
		assertTrue(app.current() instanceof VouchersViewPagerActivity);
		List<String> texts = app.texts();
		// the valid page and the redeemed page beside it, each row with its value and date line
		int valid = texts.indexOf("Free coffee");
		assertTrue(texts.toString(), valid >= 0 && texts.get(valid + 2).equals("Valid until 31 Dec 2026"));
		int redeemed = texts.indexOf("Spa entry");
		assertTrue(texts.toString(), redeemed > valid && texts.get(redeemed + 2).equals("Redeemed on 20 May 2026"));
		assertFalse(texts.toString(), texts.contains(app.current().getString(R.string.notloggedin)));

		app.tap("Free coffee");
		app.settle(3000);
		assertTrue(app.current() instanceof VoucherDetailActivity);
		texts = app.texts();
		assertTrue(texts.toString(), texts.contains("Free coffee") && texts.contains("VO1") && texts.contains("Quantity: 1"));
		assertFalse(texts.toString(), texts.contains("Spa entry"));
	}

	/** A voucher without an image bound to a row that showed a voucher's picture shows none. */
	@Test
	public void voucherWithoutImageInARowThatShowedAPictureShowsNone() throws Exception {
		signIn();
		app.show(new Intent(RuntimeEnvironment.getApplication(), DashBoardActivity.class));
		app.tap("Vouchers");
		app.settle(3000);
		ArrayList<View> found = new ArrayList<>();
		app.screen().findViewsWithText(found, "Free coffee", View.FIND_VIEWS_WITH_TEXT);
		View row = found.get(0);
		while (!(row.getParent() instanceof ListView))
			row = (View) row.getParent();
		ListView list = (ListView) row.getParent();
		ImageView picture = row.findViewById(R.id.smallpic);
		assertNotNull(picture.getDrawable());
		// the row is bound again to a voucher without an image, as the list does when it scrolls
		VouchersArrayAdapter vouchers = (VouchersArrayAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		ConcurrentHashMap<String, String> voucher = new ConcurrentHashMap<>((Map<String, String>) vouchers.getItem(0));
		voucher.remove("image");
		vouchers.add(voucher);
		vouchers.getView(vouchers.getCount() - 1, row, list);
		assertNull(picture.getDrawable());
	}

	/** Settings without the tabs' colour still show the pages (signed out, their "Log in" prompt). */
	@Test
	public void withoutTheTabColourSettingThePagesShow() throws Exception {
		String color = IPConstants.app_settings.remove("app_event_tabs_color");
		try {
			app.tap("Vouchers");
			app.settle(3000);
			assertTrue(app.texts().toString(), app.texts().contains(app.current().getString(R.string.notloggedin)));
		} finally {
			IPConstants.app_settings.put("app_event_tabs_color", color);
		}
	}

	/**
	 * The purchasable products list shows a list handed over in its intent without asking the
	 * server for it, and its rows stay while a refresh parses; opened without one, it asks the
	 * server once.
	 */
	@Test
	public void purchasablesHandedOverAreNotFetchedAgain() throws Exception {
		String url = "http://api.builder.example/v2/purchasables.php?userid=1&list=vouchers&open=";
		AppPreference.getInstance(RuntimeEnvironment.getApplication()).putString("detail_view_url", url + "handedover");
		Intent handedOver = new Intent(RuntimeEnvironment.getApplication(), PurchageablesListActivity.class);
		java.util.HashMap<String, String> pass = new java.util.HashMap<>();
		pass.put("uniqueid", "p1");
		pass.put("value", "1");
		pass.put("title", "Harbour pass");
		pass.put("subtitle", "One day");
		pass.put("price", "5.00");
		pass.put("image", "");
		handedOver.putExtra("listdata", new java.util.ArrayList<>(java.util.Arrays.asList(pass)));
		PurchageablesListActivity screen = (PurchageablesListActivity) app.show(handedOver);
		app.settle(3000);
		assertTrue(app.texts().toString(), app.texts().contains("Harbour pass"));
		// a refresh parses the server's answer off the UI thread, as its task does; a tap on a row
		// shown meanwhile opens that row's product
		String product = "{\"uniqueid\":\"p%s\",\"title\":\"%s\",\"image\":\"\",\"prices\":{\"" + screen.DEF_CURRENCY + "\":\"8\"}}";
		String answer = "{\"products\":{\"data\":[" + String.format(product, 2, "Lake cruise") + "," + String.format(product, 3, "Bike hire") + "]}}";
		Thread refresh = new Thread(() -> screen.parseJSONWithMultiProducts(answer));
		refresh.start();
		refresh.join();
		app.tap("Harbour pass");
		assertEquals("Harbour pass", ((java.util.Map<?, ?>) app.current().getIntent().getSerializableExtra("itemMap")).get("title"));
		AppPreference.getInstance(RuntimeEnvironment.getApplication()).putString("detail_view_url", url + "fetched");
		app.show(new Intent(RuntimeEnvironment.getApplication(), PurchageablesListActivity.class));
		app.settle(3000);
		List<java.util.Map<String, Object>> forms = BackendServer.get().forms;
		assertEquals(forms.toString(), 0, forms.stream().filter(f -> "handedover".equals(f.get("open"))).count());
		assertEquals(forms.toString(), 1, forms.stream().filter(f -> "fetched".equals(f.get("open"))).count());
	}

	/**
	 * A purchasable product with several payment methods opens its payment detail with the first
	 * method as its task.
	 */
	@Test
	public void purchasableWithSeveralPaymentMethodsOpensWithTheFirstAsItsTask() throws Exception {
		AppPreference.getInstance(RuntimeEnvironment.getApplication()).putString("detail_view_url", "http://api.builder.example/v2/purchasables.php?userid=1&list=vouchers");
		PurchageablesListActivity screen = (PurchageablesListActivity) app.show(new Intent(RuntimeEnvironment.getApplication(), PurchageablesListActivity.class));
		app.settle(3000);
		// the products are parsed off the UI thread, as the load does; a refresh whose answer has
		// no products key then shows them
		String answer = "{\"products\":{\"data\":[{\"uniqueid\":\"p2\",\"title\":\"Lake cruise\",\"image\":\"\","
				+ "\"payment_methods\":[\"credit_card\",\"pay_pal\"],\"prices\":{\"" + screen.DEF_CURRENCY + "\":\"8\"}}]}}";
		Thread parse = new Thread(() -> screen.parseJSONWithMultiProducts(answer));
		parse.start();
		parse.join();
		PullToRefreshBase<ListView> ptr = screen.mPullRefreshListView;
		PullToRefreshBase.OnRefreshListener<ListView> refresh = ReflectionHelpers.getField(ptr, "mOnRefreshListener");
		refresh.onRefresh(ptr);
		app.settle(3000);
		app.tap("Lake cruise");
		assertEquals("creditcard", app.current().getIntent().getStringExtra("task"));
	}

	/** Opened without a list, the purchasable products list says there is no data when the server lists none. */
	@Test
	public void purchasablesWithoutProductsSayThereIsNoData() throws Exception {
		AppPreference.getInstance(RuntimeEnvironment.getApplication()).putString("detail_view_url", "http://api.builder.example/v2/purchasables.php?userid=1&list=vouchers");
		app.show(new Intent(RuntimeEnvironment.getApplication(), PurchageablesListActivity.class));
		app.settle(3000);
		assertTrue(app.texts().toString(), app.texts().contains(app.current().getString(R.string.nodata)));
	}

	private void signIn() throws Exception {
		Activity login = app.show(new Intent(RuntimeEnvironment.getApplication(), LoginViewActivity.class));
		((EditText) login.findViewById(R.id.edit_text_email)).setText("giulia@lakeside.example");
		((EditText) login.findViewById(R.id.edit_text_password)).setText("lake2026");
		login.findViewById(R.id.button_login).performClick();
		long end = System.currentTimeMillis() + 8000;
		while (!SessionProvider.haveLoginToken(login) && System.currentTimeMillis() < end)
			app.settle(100);
		assertTrue(SessionProvider.haveLoginToken(login));
	}
}
