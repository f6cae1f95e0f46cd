/*
 * Maps string keys to view-model classes, each bounded by MIABaseViewModel through the field's
 * generic type, and passes that static map to the Provider superclass on construction. The map is
 * filled once by the initializer of an anonymous HashMap subclass.
 */
package com.zentetix.miacore.provider.providers;

import com.zentetix.miacore.components.viewmodels.ContentRatingsViewModel;
import com.zentetix.miacore.components.viewmodels.LocationListItemsViewModel;
import com.zentetix.miacore.components.viewmodels.LoyaltyListItemsViewModel;
import com.zentetix.miacore.components.viewmodels.MIABaseViewModel;
import com.zentetix.miacore.components.viewmodels.MIAProductCartViewModel;
import com.zentetix.miacore.provider.Provider;

import java.util.HashMap;

public class MIAViewModelProvider extends Provider
{
	private static HashMap<String, Class <? extends MIABaseViewModel>> viewmodel_map = new HashMap<String, Class<? extends MIABaseViewModel>>() {
		{
			// Nine keys hold a null class. HashMap accepts null values, so get("booking_log")
			// returns null exactly as for an absent key, and only containsKey tells the two cases
			// apart.
			put("booking_log", null);
			put("product_cart", MIAProductCartViewModel.class);
			put("locations_listitems", LocationListItemsViewModel.class);
			put("mia.content_ratings_list", ContentRatingsViewModel.class);
			put("feed_listitems", null);
			put("related_products_listitems", null);
			put("gallery_listitems", null);
			put("ratings_listitems", null);
			put("ratings_collection_listitems", null);
			put("mcommerce_rating_listitems", null);
			put("poi_listitems", null);
			put("blog_listitems", null);

			put("loyalty_listitems", LoyaltyListItemsViewModel.class);
		}
	};

	public MIAViewModelProvider() {
		super(viewmodel_map);
	}
}
