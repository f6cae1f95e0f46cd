/*
 * Builds a fixed lookup table from lowercase string keys to classes of the base library, mostly
 * activities and component containers, and hands it to the Provider superclass on construction.
 * The table is a static field filled once, when the class is initialized, by the instance
 * initializer of an anonymous HashMap subclass. Several keys share one class, so different names
 * in configuration resolve to the same class.
 */
package com.zentetix.miacore.provider.providers;

import com.zentetix.miacore.core.AccountActivity;
import com.zentetix.miacore.core.BiographyActivity;
import com.zentetix.miacore.core.BookingDaySelectionActivity;
import com.zentetix.miacore.core.BookingDetailActivity;
import com.zentetix.miacore.core.BookingHistoryListActivity;
import com.zentetix.miacore.core.BookingUserHistoryListActivity;
import com.zentetix.miacore.core.ComponentContainer;
import com.zentetix.miacore.core.CourseDetailActivity;
import com.zentetix.miacore.core.CoursesListActivity;
import com.zentetix.miacore.core.CreditsActivity;
import com.zentetix.miacore.core.EComProductDetailActivity;
import com.zentetix.miacore.core.EventDetailActivity;
import com.zentetix.miacore.core.EventsViewPagerActivity;
import com.zentetix.miacore.core.FavoritesListsTabActivity;
import com.zentetix.miacore.core.GiftDetailActivity;
import com.zentetix.miacore.core.InfoPointsListActivity;
import com.zentetix.miacore.core.LocationDetailActivity;
import com.zentetix.miacore.core.LocationsListActivity;
import com.zentetix.miacore.core.LocationsPOIsListActivity;
import com.zentetix.miacore.core.LoginViewActivityNew;
import com.zentetix.miacore.core.LoyaltyAwardRedeemableActivity;
import com.zentetix.miacore.core.LoyaltyAwardRedeemedActivity;
import com.zentetix.miacore.core.LoyaltyAwardsAchievedActivity;
import com.zentetix.miacore.core.LoyaltyAwardsActivity;
import com.zentetix.miacore.core.LoyaltyAwardsDetailActivity;
import com.zentetix.miacore.core.LoyaltyCodeActivity;
import com.zentetix.miacore.core.LoyaltyHomeActivity;
import com.zentetix.miacore.core.LoyaltySummaryActivity;
import com.zentetix.miacore.core.MIACategoriesCCViewController;
import com.zentetix.miacore.core.MIAInfoComponentContainer;
import com.zentetix.miacore.core.ZenteTixWebViewActivity;
import com.zentetix.miacore.core.NewsDetailActivity;
import com.zentetix.miacore.core.POIDetailActivity;
import com.zentetix.miacore.core.PasswordRecoverActivity;
import com.zentetix.miacore.core.PhotoGalleriesListActivity;
import com.zentetix.miacore.core.PhotoGalleryGridActivity;
import com.zentetix.miacore.core.ProductDetailActivity;
import com.zentetix.miacore.core.QRReaderActivity;
import com.zentetix.miacore.core.RegistrationViewActivityNew;
import com.zentetix.miacore.core.SearchRoomActivity;
import com.zentetix.miacore.core.ServiceDetailActivity;
import com.zentetix.miacore.core.ServicesListActivity;
import com.zentetix.miacore.core.StaffDetailActivity;
import com.zentetix.miacore.core.TutorialActivity;
import com.zentetix.miacore.core.VideoDetailActivity;
import com.zentetix.miacore.core.VideoGalleriesListActivity;
import com.zentetix.miacore.core.VoucherDetailActivity;
import com.zentetix.miacore.core.VoucherPaymentDetailActivity;
import com.zentetix.miacore.core.VouchersViewPagerActivity;
import com.zentetix.miacore.mcommerce.controller.MIACartActivity;
import com.zentetix.miacore.provider.Provider;

import java.util.HashMap;

/**
 * Provider dei controller della libreria base. Associa ad ogni chiave
 * stringa la classe dell'activity corrispondente.
 */
public class MIAControllerProvider extends Provider
{
	/**
	 * The inner block is an instance initializer that runs the 57 put calls when the static field
	 * is set. Values are typed Class<?>, so any class can be stored here, not only activities.
	 * Putting an existing key again would silently replace its earlier class, so keys must stay
	 * unique; every key below is distinct.
	 */
	private static HashMap<String, Class<?>> controller_map = new HashMap<String, Class<?>>(){		{
			// Both container keys resolve to ComponentContainer, while miainfocomponentcontainer
			// further down maps to its own class, MIAInfoComponentContainer.
			put("componentcontainer", ComponentContainer.class);
			put("miacomponentcontainer", ComponentContainer.class);
			put("mialoyaltyawardsviewcontroller", LoyaltyAwardsActivity.class);
			put("miaawardsachievedviewcontroller", LoyaltyAwardsAchievedActivity.class);
			put("miaawardredeemedcontroller", LoyaltyAwardRedeemedActivity.class);
			put("miaawardredeemablecontroller", LoyaltyAwardRedeemableActivity.class);
			// LoyaltyCodeActivity is also registered further down as loyaltycodeactivity, so both
			// keys return the same class.
			put("miacodeviewcontroller", LoyaltyCodeActivity.class);
			put("miaawardsummaryviewcontroller", LoyaltySummaryActivity.class);
			put("miacategoriesccviewcontroller", MIACategoriesCCViewController.class);
			put("miainfocomponentcontainer", MIAInfoComponentContainer.class);
			put("creditsviewcontroller", CreditsActivity.class);
			put("accountsmanagerviewcontroller", AccountActivity.class);
			put("loginviewcontroller", LoginViewActivityNew.class);
			put("registrationviewcontroller", RegistrationViewActivityNew.class);
			put("passwordrecovercontroller", PasswordRecoverActivity.class);
			put("mialoyaltyawarddetailviewcontroller", LoyaltyAwardsDetailActivity.class);
			put("eventdetailviewcontroller", EventDetailActivity.class);
			put("servicedetailviewcontroller", ServiceDetailActivity.class);
			put("newsdetailviewcontroller", NewsDetailActivity.class);
			put("poidetailviewcontroller", POIDetailActivity.class);
			// The advanced product key selects EComProductDetailActivity, while the plain key on
			// the next line selects ProductDetailActivity, so these two names are not
			// interchangeable.
			put("productdetailadvancedviewcontroller", EComProductDetailActivity.class);
			put("productdetailviewcontroller", ProductDetailActivity.class);
			put("locationdetailadvancedviewcontroller", LocationDetailActivity.class);
			put("staffdetailviewcontroller", StaffDetailActivity.class);
			put("coursedetailviewcontroller", CourseDetailActivity.class);
			put("videodetailviewcontroller", VideoDetailActivity.class);
			put("miagiftdetailviewcontroller", GiftDetailActivity.class);
			put("tutorialviewcontroller", TutorialActivity.class);
			// Key names and class names do not line up one to one: this key gives
			// BookingHistoryListActivity, while bookinghistorylistviewcontroller further down
			// gives BookingUserHistoryListActivity.
			put("bookingslistviewcontroller", BookingHistoryListActivity.class);
			put("bookingdayselectionviewcontroller", BookingDaySelectionActivity.class);
			put("coursesviewcontroller", CoursesListActivity.class);
			// Unlike the product pair, the plain and advanced booking detail keys both yield
			// BookingDetailActivity.
			put("bookingdetailviewcontroller", BookingDetailActivity.class);
			put("bookingdetailadvancedviewcontroller", BookingDetailActivity.class);
			put("mialoyaltyhomeviewcontroller", LoyaltyHomeActivity.class);
			put("bookinghistorylistviewcontroller", BookingUserHistoryListActivity.class);
			put("voucherdetailviewcontroller", VoucherDetailActivity.class);
			put("biographyviewcontroller", BiographyActivity.class);
			// The services list is registered under a view-controller style key and an activity
			// style key, and both return ServicesListActivity.
			put("servicesviewcontroller", ServicesListActivity.class);
			put("serviceslistactivity", ServicesListActivity.class);
			put("locationsviewcontroller", LocationsListActivity.class);
			// homesampleviewcontroller is a second key for LocationsListActivity, the class on the
			// line above.
			put("homesampleviewcontroller", LocationsListActivity.class);
			put("infopointviewcontroller", InfoPointsListActivity.class);
			put("qrreaderviewcontroller", QRReaderActivity.class);
			put("voucherpaymentdetailcontroller", VoucherPaymentDetailActivity.class);
			// The cart class is imported from the mcommerce.controller package; every other value
			// here comes from the core package.
			put("miacartcontroller", MIACartActivity.class);
			// From here on most keys are the lowercase activity class name: for example,
			// eventsviewpageractivity gives EventsViewPagerActivity.
			put("eventsviewpageractivity", EventsViewPagerActivity.class);
			put("locationspoislistactivity", LocationsPOIsListActivity.class);
			put("photogallerieslistactivity", PhotoGalleriesListActivity.class);
			put("photogallerygridactivity", PhotoGalleryGridActivity.class);
			put("videogallerieslistactivity", VideoGalleriesListActivity.class);
			// Both favorites keys, this one and the next, yield FavoritesListsTabActivity.
			put("favoritessectionslistactivity", FavoritesListsTabActivity.class);
			put("favoritesliststabactivity", FavoritesListsTabActivity.class);
			// This key and the next both give ZenteTixWebViewActivity.
			put("makeitappwebviewactivity", ZenteTixWebViewActivity.class);
			put("zentetixwebviewactivity", ZenteTixWebViewActivity.class);
			put("vouchersviewpageractivity", VouchersViewPagerActivity.class);
			put("loyaltycodeactivity", LoyaltyCodeActivity.class);
			put("searchroomactivity", SearchRoomActivity.class);
			
		}};

		/**
		 * Each instance passes the same static map object to the Provider constructor; nothing in
		 * this class copies it first.
		 */
		public MIAControllerProvider() {
			super(controller_map);
		}
}
