/*
 * Shows a discount price block in product list rows. createView makes the prices container
 * visible. bindView fills it from the first entry of the item's "original_price" array, or hides
 * it when the item has no such key.
 */
package com.zentetix.miacore.components.viewmodels;

import android.view.View;
import android.widget.TextView;

import com.zentetix.miacore.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class MIAProductCartViewModel extends MIABaseViewModel{

	@Override
	public View createView(View v, JSONObject miaOptions, JSONObject data) {
		try{
			v.findViewById(R.id.prices_container).setVisibility(View.VISIBLE);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return v;
	}

	@Override
	public void bindView(View v, JSONObject miaOptions, JSONObject data, JSONArray miaContentStyles, JSONArray miaBindingStyles) {
		if(data!=null && data.has("original_price"))
		{
			try {
				v.findViewById(R.id.prices_container).setVisibility(View.VISIBLE);
				TextView priceLabel1 = (TextView) v.findViewById(R.id.priceLabel1);
				TextView priceLabel2 = (TextView) v.findViewById(R.id.priceLabel2);
				JSONObject price = data.optJSONArray("original_price").optJSONObject(0);
				
				// Currency codes map to symbols and unknown codes map to nothing. For example,
				// value 9.99 with "EUR" gives " 9.99 € ", padded with spaces on both sides.
				String priceText = " " + price.get("value").toString() + " " + (price.get("currency").toString().equalsIgnoreCase("EUR") ? "€" : price.get("currency").toString().equalsIgnoreCase("USD") ? "$" : price.get("currency").toString().equalsIgnoreCase("GBP") ? "£" : price.get("currency").toString().equalsIgnoreCase("NOK") ? "kr" : price.get("currency").toString().equalsIgnoreCase("RON") ? "L" : price.get("currency").toString().equalsIgnoreCase("WON") ? "₩" : price.get("currency").toString().equalsIgnoreCase("CHF") ? "Fr." : "") + "" + " ";
				// The percentage is truncated toward zero, so "12.7" shows as "- 12 %".
				String percentageText = "- " + (int)Float.parseFloat(price.get("percentage").toString()) + " %";
				
			priceLabel1.setText(priceText);
			priceLabel2.setText(percentageText);	
				
			}catch(Exception e)
			{
				
				// A missing label, array or key ends up here and leaves both labels as they were
				// before this bind.
				e.printStackTrace();
			} 
		
		}
		else 
		{
			try{
				// Items without a price hide the whole container; binding an item with a
				// price shows it again.
				v.findViewById(R.id.prices_container).setVisibility(View.GONE);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			
		}

	}


}
