/*
 * Lays out a flat list of dashboard entries as swipeable pages of grids and opens the entry the
 * user taps. The constructor reads the column and row counts from the app settings and fixes the
 * page count once from the list size, so later changes to the list are not reflected in getCount.
 * instantiateItem gives each page a GridView over a slice of the shared list. A tap passes the
 * entry's controller id to onClickStartActivity, which either saves the tapped entry and shows the
 * login screen, or asks for the target's permissions and then launches it through the activity's
 * UI service.
 */
package com.zentetix.miacore.core;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zentetix.miacore.MIABundle;
import com.zentetix.miacore.R;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

public class DashBoardPagerAdapter extends PagerAdapter implements IPush {

	private final Context mContext;

	/**
	 * Page count, set once in initialize; getCount returns it unchanged.
	 */
	private int numPage = 0;

	/**
	 * Four columns by two rows apply unless the app settings override them.
	 */
	private int columnNumber = 4;

	private int rowNumber = 2;

	private int itemsPerPage;

	private int totalGrid = 0;

	/**
	 * Replaced by the list passed to the constructor; pages read slices of it.
	 */
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

	private DashBoardActivity activity;

	private ObjectStore objectStore;

	/**
	 * Last intent resolved by onClickStartActivity; the permission callback reads this field when
	 * it fires, not at the time of the tap.
	 */
	private Intent intent;

	/**
	 * Keys under which the tapped entry's id and in-page position are saved before the login
	 * screen opens.
	 */
	public static final String LAST_DASH_TAG = "LAST_DASH_TAG";

	public static final String LAST_DASH_INDEX = "LAST_TAB_INDEX";

	/**
	 * Layout resource handed to each page's DashBoardGridViewAdapter.
	 */
	private int mGridRes;

	public DashBoardPagerAdapter(DashBoardActivity activity, Context context,
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet,
			int res) {
		this.mContext = context;
		this.mDataSet = dataSet;
		this.mGridRes = res;
		this.activity = activity;
		this.objectStore = new ObjectStore(activity);
		// Must run after mDataSet is assigned, because it counts that list.
		initialize();
	}

	private void initialize() {

		// A setting that is present but not an integer makes Integer.parseInt throw
		// NumberFormatException out of the constructor.
		if (IPConstants.app_settings
				.containsKey("app_std_root_controller_items_per_row")
				&& Utils.isNotEmpty(IPConstants
						.getKeySafely("app_std_root_controller_items_per_row")))
			columnNumber = Integer
					.parseInt(IPConstants
							.getKeySafely("app_std_root_controller_items_per_row"));
		if (IPConstants.app_settings
				.containsKey("app_std_root_controller_items_per_column")
				&& Utils.isNotEmpty(IPConstants
						.getKeySafely("app_std_root_controller_items_per_column")))
			rowNumber = Integer
					.parseInt(IPConstants
							.getKeySafely("app_std_root_controller_items_per_column"));

		// Example: with the defaults, 4 * 2 gives 8 entries per page.
		itemsPerPage = columnNumber * rowNumber;

		this.totalGrid = mDataSet.size();
		// Computed only here from the item count and page size, through
		// NumberUtils.roundToNextInteger.
		this.numPage = calculateNumberOfPage(totalGrid);

	}

	@Override
	public int getCount() {

		return this.numPage;
	}

	private int calculateNumberOfPage(int totalNumber) {

		return NumberUtils.roundToNextInteger(totalNumber, itemsPerPage);
	}

	@Override
	public View instantiateItem(ViewGroup container, int position) {

		final GridView gridView = new GridView(this.mContext);
		container.addView(gridView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		gridView.setNumColumns(columnNumber);
		gridView.setPadding(0, 10, 0, 0);
		gridView.setHorizontalSpacing(10);
		gridView.setVerticalSpacing(15);
		gridView.setSelector(R.drawable.main_ae_btn_item);
		gridView.setFadingEdgeLength(0);
		gridView.setScrollingCacheEnabled(false);
		gridView.setCacheColorHint(Color.TRANSPARENT);
		gridView.setVerticalScrollBarEnabled(false);
		gridView.setHorizontalScrollBarEnabled(false);
		// Returning false leaves touch events unconsumed, so the grid's own scrolling and click
		// handling still run.
		gridView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		// Example: with 8 entries per page and 10 entries over 2 pages, page 0 spans 0 to 8 and
		// page 1 starts at 8.
		int from = position * itemsPerPage;
		int to = from + itemsPerPage;
		int sub_from;
		int sub_to;
		// The last page always ends at the list size, so a short final page takes only the
		// remaining entries. While from and to are below totalGrid, the modulo leaves them
		// unchanged. In the example, page 1 becomes subList(8, 10), with two entries.
		if (position == this.numPage - 1) {
			sub_from = from % totalGrid;
			sub_to = totalGrid;
		} else {
			sub_from = from % totalGrid;
			sub_to = to % totalGrid;
		}

		// subList returns a view backed by mDataSet, not a copy.
		List<ConcurrentHashMap<String, String>> subList = this.mDataSet
				.subList(sub_from, sub_to);
		final DashBoardGridViewAdapter adapter = new DashBoardGridViewAdapter(
				this.mContext, mGridRes, subList);
		gridView.setAdapter(adapter);

		// Set up onclick listener.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, final View view,
					final int position, long id) {

				// position here is the index within this page's slice, not within the whole list,
				// and that is the value later stored as LAST_DASH_INDEX. Entries with no uniqueid
				// tag are ignored.
				String viewName = (String) view.getTag(R.id.uniqueid);
				if (StringUtils.isNotEmpty(viewName))
					onClickStartActivity(viewName, position);
			}
		});

		return gridView;
	}

	/**
	 * Check if we need to login
	 * 
	 * @param intent
	 *            Intent to check
	 * @return true if a login is required before opening the intent
	 */
	public boolean isLoginNeeded(Intent intent) {

		if (intent != null) {
			Object has_login = Utils.getBundleValue(intent, "has_login");
			Object has_internal_login = Utils.getBundleValue(intent,
					"has_internal_login");

			String has_login_str = (has_login != null ? has_login.toString()
					: "");
			String has_internal_login_str = (has_internal_login != null ? has_internal_login
					.toString() : "");

			// Login is required only when the target marks has_login or has_internal_login as YES,
			// in any case, and the session token is at most one character long.
			boolean needs_login = (has_login_str
					.equalsIgnoreCase("YES") || has_internal_login_str
					.equalsIgnoreCase("YES"));

			boolean needs_token = (SessionProvider
					.getSessionToken(activity).length() <= 1);

			return (needs_login && needs_token);
		} else
			return false;
	}

	/**
	 * Resolves the login screen through the controller factory and hands it to startActivity.
	 * backDisabled adds the string extra YES. isNotChild is added as boolean true only for menu
	 * navigation outside a child container.
	 */
	public void launchLoginActivity(boolean backDisabled) {

		Intent loginIntent = new Intent(MIABundle.getInstance()
				.getApplicationContext(), Factory.of(Controller.class)
				.getControllerClass("LoginViewController"));
		if (backDisabled)
			Utils.copyBundleValue("backDisabled", "YES",
					loginIntent);
		if (!NavigationHelper.isChildContainer(activity)
				&& NavigationHelper.isMenuNavigation())
			Utils.copyBundleValue("isNotChild", true,
					loginIntent);

		// setFlags replaces any flags already on the intent with FLAG_ACTIVITY_NEW_TASK alone.
		loginIntent
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Utils.copyBundleValue("closePreviousActivityOnBackPressed", "true",
				loginIntent);

		this.startActivity(loginIntent);
	}

	/**
	 * Synchronized on the adapter. A null intent, or a UI service that is unbound or missing,
	 * turns the call into a no-op with no error.
	 */
	public synchronized void startActivity(final Intent intentUi) {

		if (intentUi != null && activity.isUiServiceBound()
				&& activity.getUIService() != null) {
			activity.getUIService().launchActivity(intentUi);
		}
	}

	/**
	 * Creates the SettingsManager on first use, then maps the controller id to its navigation
	 * intent. When login is needed, the id and in-page position are saved first, and the login
	 * screen opens with back still enabled. Otherwise the launch waits for the permission
	 * response.
	 */
	public void onClickStartActivity(String controller_id, int position) {

		if (SettingsManager.getInstance() == null)
			SettingsManager.createInstance(mContext);
		Map<String, String> controller = SettingsManager.getInstance()
				.getControllerById(controller_id);

		// Kept in a field, so a second tap before the permission response arrives replaces the
		// intent the callback will launch.
		intent = NavigationFactory.getInstance()
				.getIntentByInstance(mContext,
						controller.get("instance_id"));

		if (isLoginNeeded(intent)) {
			objectStore.store(LAST_DASH_TAG, controller_id);
			objectStore.store(LAST_DASH_INDEX, position);
			launchLoginActivity(false);
		} else {
			String[] permissions = NavigationFactory.getInstance()
					.getPermissionsFromObject(intent);
			PermissionManager
					.getInstance()
					.buildRequest(activity, permissions, new ResponseCallback() {
						@Override
						public void onResponseReady(
								final ArrayList<String> groupsRequested,
								final ArrayList<Permission> granted,
								final ArrayList<Permission> denied) {

							// Launches when at least one permission was granted, when granted and
							// denied counts match (for example both zero), or when the location
							// group was requested even if it was denied. In every other case
							// nothing happens.
							if (granted.size() > 0
									|| granted.size() == denied.size()
									|| groupsRequested
											.contains(Manifest.permission_group.LOCATION))
								startActivity(intent);
						}
					});
		}

	}

	public boolean hasInForYouLogin() {
		return InforYouLoginHelper.hasInForYouLogin();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);

	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity comparison works because instantiateItem returns the GridView itself as the
		// page key, which destroyItem also removes directly.
		return view == object;

	}
}
