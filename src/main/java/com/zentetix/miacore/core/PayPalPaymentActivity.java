package com.zentetix.miacore.core;

import android.view.View;

import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the PayPal payment base of the detail screens (news, events, locations, POIs,
 * services, staff, products, videos). Payment is a billing service that is not here: this class
 * takes no money and starts no payment; a purchase never comes back as paid (the screen's result
 * stays RESULT_CANCELED, i.e. unpaid). What it keeps is the shared detail state: the item id, the
 * login map, the bottom pad of the scroll view, and the detail answer parsed into the item and the
 * products sold with it.
 */
public abstract class PayPalPaymentActivity extends ZenteTixActivity {

	/** unique id of the shown item */
	public String uniqueID;
	protected String mTitle;
	/** id of the item whose products are shown */
	public String productsParentId;
	/** user data of the session; more than one entry means logged in */
	public HashMap<String, String> loginMap = new HashMap<String, String>();
	/** id of the view padding the scroll view's bottom (under the buy now bar) */
	public int scrollViewBottomPadResId;
	/** products of the last parsed detail */
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> productsArray = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

	/**
	 * Lays out the bottom of the scroll view: the pad under the buy now bar is hidden, as no buy
	 * now bar is shown (nothing is sold here).
	 */
	@Override
	public void onCreateContentView() {
		// findViewById gives null when the id is not in this layout; then nothing is hidden.
		View pad = findViewById(scrollViewBottomPadResId);
		if (pad != null) pad.setVisibility(View.GONE);
	}

	/**
	 * Parses a detail answer: the item as with parseDetailJSON (gallery, forms, comments), and its
	 * "products" (an array, or an object holding it under "data"). A product's "prices" in the
	 * default currency give its "value" (the amount) and "price" (the amount with the currency
	 * sign). Null when the item cannot be parsed.
	 */
	@SuppressWarnings("unchecked")
	public MultiProductObject parseJSONWithMultiProducts(String JSONString) {
		// With no item there is no result, and productsArray keeps the products of the previous
		// detail.
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data = parseDetailJSON(JSONString);
		if (data == null) return null;
		// A new list rather than a cleared one, so a MultiProductObject built earlier keeps its
		// own products.
		productsArray = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		try {
			JSONObject jObject = new JSONObject(JSONString);
			Object products = jObject.opt("products");
			JSONArray dataArray = null;
			// Any other kind of "products" value leaves the list empty.
			if (products instanceof JSONObject) dataArray = ((JSONObject) products).optJSONArray("data");
			else if (products instanceof JSONArray) dataArray = (JSONArray) products;
			if (dataArray != null) {
				String currency = getDefCurrency();
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject productObj = dataArray.optJSONObject(i);
					// Entries that are not objects are skipped, so indexes here can differ from
					// those in the answer.
					if (productObj == null) continue;
					ConcurrentHashMap<String, String> productMap = new ConcurrentHashMap<String, String>();
					Iterator<String> keys = productObj.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						// "prices" matches in any case; a "prices" that is not an object is copied
						// as plain text below.
						if (key.equalsIgnoreCase("prices") && productObj.opt(key) instanceof JSONObject) {
							JSONObject pricesObj = productObj.getJSONObject(key);
							String amount = pricesObj.optString(currency);
							// E.g. prices {"EUR":"12.50"} with EUR as the default currency gives
							// value "12.50"; with no amount in that currency the product gets
							// neither value nor price.
							if (Utils.isNotEmpty(amount)) {
								productMap.put("value", amount);
								HashMap<String, String> formatted = Utils.getFormattedCurrencyByCode(mContext, currency, amount);
								if (formatted != null && formatted.containsKey("symboled_currency_end")) productMap.put("price", formatted.get("symboled_currency_end"));
							}
						} else if (!productMap.containsKey(key)) {
							// The amount from "prices" always wins over the product's own "value"
							// or "price": it overwrites them, or they are skipped when it came
							// first.
							productMap.put(key, productObj.optString(key));
						}
					}
					productsArray.add(productMap);
				}
			}
		} catch (Exception ex) {
			// A parse error keeps the products read so far, and the item is still returned with
			// them.
			ex.printStackTrace();
		}
		return new MultiProductObject(data, productsArray);
	}
}
