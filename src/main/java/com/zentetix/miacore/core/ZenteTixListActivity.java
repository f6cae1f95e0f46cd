/*
 * Base screen for list activities. setPtrView (run from onCreate) reads the launching intent's
 * extras into fields, sets up the map and filter icons, starts the location service, finds the
 * pull-to-refresh list and styles it from IPConstants.app_settings. The styling adds a header,
 * dividers, a background and a spinning footer loader. parseJSON turns each server response into
 * string row maps, ad settings, a next-page URL and deleted ids, and either replaces or extends
 * mOnlineDataSet depending on the genericLoad, ptrTriggered and loadMore flags. Row lookups prefer
 * the online set and use the offline set only when the online one is empty. setTableHeaderTitle
 * depends on tableHeader and tvHeaderTitle having been built by addHeaderView first.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshListView;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Impatti sul layout di ListView. Gli elementi (colori, ecc, ecc) sono presi dalla classe IPConstants
 * 
 */
public abstract class ZenteTixListActivity extends ZenteTixActivity implements IList {
	/**
	 * True when the intent carries any of the category, category_id or parent_id extras;
	 * setTableHeaderTitle uses it to prefer leaf_name as the title.
	 */
	protected boolean isCategorised;
	/**
	 * True only when the list is categorised and the intent also has a category_type extra.
	 */
	protected boolean isOneTier;
	/**
	 * Set only when the has_distance extra equals "yes" ignoring case; it decides whether the map
	 * button is shown and wired.
	 */
	protected boolean wantGPS;
	protected CategoryPopup window;

	public String categoryName = "";
	/**
	 * Filled from category_id, then overridden by uniqueid; it can end up null if the
	 * controller_args fallback map lacks a category_id key.
	 */
	public String category_id = "";
	public String component = "";
	public String leaf_name = "";
	public String break_tree = "";
	public String parent_id = "";
	/**
	 * Reset to "" at the start of every parseJSON, taken from the response's "next" key, and
	 * forced to "EOF" when no further page is expected.
	 */
	public String nextDataUrl = "";
	/**
	 * When this or ptrTriggered is true, parseJSON clears mOnlineDataSet before appending the new
	 * page, so the response replaces the rows.
	 */
	public boolean genericLoad = false;
	/**
	 * Written by parseJSON after each page; while it is true, a "deleted" array in the next
	 * response is ignored.
	 */
	public boolean loadMore = false;
	public boolean ptrTriggered = false;
	public boolean retryBtnClicked = false;
	/**
	 * Fallback rows: getUniqueId and getRowMap(int) read it only when mOnlineDataSet is null or
	 * empty.
	 */
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mOfflineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

	/**
	 * Rows accumulated across pages by parseJSON; paging appends, a full reload clears first.
	 */
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mOnlineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
	
	/**
	 * Ids from the response's "deleted" array; this class only appends to it and never clears it.
	 */
	public CopyOnWriteArrayList<String> mDeleteSet = new CopyOnWriteArrayList<String>();
	public CopyOnWriteArrayList<String> mGalleryImages = new CopyOnWriteArrayList<String>();
	public String hasDetails = "yes";
	public PullToRefreshListView mPullRefreshListView;

	public ImageView mPBarImageView;
	public TextView mPBarTextView;
	public Animation mRotateAnimation;
	public LinearLayout tableFooter;
	public LinearLayout tableHeader;

	public TextView tvFooterDate;

	public MarqueeTextView tvHeaderTitle;

	/**
	 * Number of maps produced by the last parseJSON, counting an appended error map; more than 9
	 * is one of the conditions for enabling loadMore.
	 */
	public int sizeLimit;

	public int row;

	public int mCurrentScrollState;

	/**
	 * Divider height in pixels, read from app_std_table_row_space; stays 0 when the key is absent.
	 */
	protected int rowSpace = 0;

	/**
	 * When true, addHeaderView and addGridViewHeader return at once and do not build tableHeader.
	 */
	public boolean skipTraditionalHeader = false;

	/**
	 * Layout id handed to setPtrView from onCreate; a value of -1 skips the whole list setup.
	 */
	public int ptrId = R.id.pull_refresh_list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The filter spinner is hidden before setup; setPtrView restyles it but never makes it
		// visible again.
		spinner.setVisibility(View.GONE);
		setPtrView(ptrId);
	}

    public void setPtrView(int idPtr) {
        try {
            if(idPtr != -1) {
                // The progress dialog is shown before any extras are read, so it is already up
                // while the list is being built.
                showProgressDialog();
                getDefCurrency();
                if (Utils.hasBundleValue(getIntent(), "component")) //$NON-NLS-1$
                {
                    component = getIntent().getStringExtra("component"); //$NON-NLS-1$
                }

                if (Utils.hasBundleValue(getIntent(), "category")) //$NON-NLS-1$
                {
                    categoryName = getIntent().getStringExtra("category"); //$NON-NLS-1$
                }
                if (Utils.hasBundleValue(getIntent(), "category_id")) //$NON-NLS-1$
                {
                    category_id = getIntent().getStringExtra("category_id"); //$NON-NLS-1$
                }

                // uniqueid is read after category_id, so when both extras exist uniqueid wins.
                if (Utils.hasBundleValue(getIntent(), "uniqueid")) //$NON-NLS-1$
                {
                    category_id = getIntent().getStringExtra("uniqueid"); //$NON-NLS-1$
                }

                // Last resort: category_id is read from the controller_args JSON extra. Missing
                // extras or unparsable JSON throw inside this try, which prints the error and
                // leaves category_id unchanged.
                if (category_id == null || category_id.length() == 0) {
                    // fall back to the category id inside the controller arguments
                    try {
                        String ctr_args = getIntent().getExtras().getString("controller_args"); //$NON-NLS-1$
                        HashMap<String, String> mapJSON = (HashMap<String, String>) JSONParser.getInstance().parse(ctr_args, HashMap.class);
                        category_id = mapJSON.get("category_id"); //$NON-NLS-1$
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (Utils.hasBundleValue(getIntent(), "parent_id")) //$NON-NLS-1$
                {
                    parent_id = getIntent().getStringExtra("parent_id"); //$NON-NLS-1$
                }

                if (Utils.hasBundleValue(getIntent(), "leaf_name")) //$NON-NLS-1$
                {
                    leaf_name = getIntent().getStringExtra("leaf_name"); //$NON-NLS-1$
                }

                if (Utils.hasBundleValue(getIntent(), "break_tree")) //$NON-NLS-1$
                {
                    break_tree = getIntent().getStringExtra("break_tree"); //$NON-NLS-1$
                }

                // All three checks must pass; for example "YES" enables GPS, while "no" or an
                // empty value leaves wantGPS false.
                if (Utils.hasBundleValue(getIntent(), "has_distance") && //$NON-NLS-1$
                        Utils.isNotEmpty(getIntent()
                                .getStringExtra("has_distance")) && //$NON-NLS-1$
                        getIntent().getStringExtra("has_distance").equalsIgnoreCase( //$NON-NLS-1$
                                "yes")) //$NON-NLS-1$
                {
                    this.wantGPS = true;
                }

                isCategorised = Utils.hasBundleValue(getIntent(), "category") || //$NON-NLS-1$
                        Utils.hasBundleValue(getIntent(), "category_id") || //$NON-NLS-1$
                        Utils.hasBundleValue(getIntent(), "parent_id"); //$NON-NLS-1$

                Logger.onChannel(Channel.DEBUG, "# THIS MAKEITAPPLISTACTIVITY IS CATEGORIZED ? " //$NON-NLS-1$
                                + isCategorised);
                HashMapUtils.printObjectMap(Utils.getBundleValues(this));

                // one Tier Level
                isOneTier = (isCategorised && (Utils.hasBundleValue(getIntent(),
                        "category_type"))); //$NON-NLS-1$

                // mappa
                if (mappa == null) {
                    mappa = (AwesomeTextView) headerContainer
                            .findViewById(R.id.tvbtn_mappa);
                }

                if (mappa != null) {
                    mappa.setIconByKey("icon_marker_location"); //$NON-NLS-1$
                    mappa.setIconColorByKey("app_navbar_icons_color", true); //$NON-NLS-1$				
                    mappa.setIconSize(22);
                    // Without wantGPS the button is hidden and gets no click listener.
                    if (this.wantGPS) {
                        mappa.setVisibility(View.VISIBLE);
                        mappa.setOnClickListener(this.mapListener);
                    } else {
                        mappa.setVisibility(View.GONE);
                    }
                }

                // spinner
                if (spinner == null) {
                    spinner = (AwesomeTextView) headerContainer
                            .findViewById(R.id.tvspinner_filter);
                }

                if (spinner != null) {
                    spinner.setIconByKey("icon_category"); //$NON-NLS-1$
                    spinner.setIconColorByKey("app_navbar_icons_color", true); //$NON-NLS-1$
                    spinner.setIconSize(22);
                }

                // The tracker is created on every setup, whether or not wantGPS is set.
                gps = new GPSTracker(getActivity());
                if (this.wantGPS) {
                    if (gps.canGetLocation()) {
                    }
                }

                // let's start location tracking
                try {
                    // The location service is started through a LocationProvider instance; any
                    // failure is printed and the rest of the setup continues.
                    LocationProvider locationProvider = new LocationProvider(this);
                    Intent intent = new Intent(this, LocationProvider.class);
                    locationProvider.startService(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // end of location tracking

                // listView
                mPullRefreshListView = (PullToRefreshListView) this
                        .findViewById(idPtr);
                mPullRefreshListView.setVisibility(View.VISIBLE);

                LinearLayout.LayoutParams listViewParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);

                // With full width set to "yes" the list fills its parent edge to edge; otherwise
                // it gets 10 px margins (raw pixels, not density-scaled) and 1 px padding on all
                // sides except the bottom.
                if (IPConstants.getKeySafely("app_std_table_full_width") //$NON-NLS-1$
                        .equalsIgnoreCase("yes")) //$NON-NLS-1$
                {
                    listViewParams.setMargins(0, 0, 0, 0);
                    mPullRefreshListView.setPadding(0, 0, 0, 0);
                } else {
                    listViewParams.setMargins(10, 10, 10, 10);
                    mPullRefreshListView.setPadding(1, 1, 1, 0);
                }

                mPullRefreshListView.setLayoutParams(listViewParams);

                // The mListView field must be set here before setListView, because addHeaderView
                // and setListRowDivider use the field, not the method parameter.
                this.mListView = this.mPullRefreshListView.getRefreshableView();
                setListView(mListView);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Styles the list and then adds the footer with the rotating progress image. Because
	 * setListAppearance runs first, the header is always added before the footer.
	 */
	public void setListView(ListView mListView) {
		if (mListView != null) {
			setListAppearance(mListView);
			mRotateAnimation = CustomProgressBar.getAnimation();
			tableFooter = (LinearLayout) getLayoutInflater().inflate(
					R.layout.cc_table_footer, null);
			tableFooter = CustomProgressBar.setPBarLayoutBG(tableFooter, getActivity());
			
			mPBarImageView = (ImageView) tableFooter
					.findViewById(R.id.pBar_image);
			// The rotate image is scaled by the factor configured for the "footer" position.
			Float scale = CustomProgressBar.getPBarScalingFactor("footer");
			mPBarImageView.setBackgroundDrawable(BitmapLoader.getScaledImageDrawable(
					R.drawable.default_ptr_rotate, scale, getActivity()));
			
			mPBarTextView = (TextView) tableFooter.findViewById(R.id.pBar_text);
			mPBarTextView = CustomProgressBar.setCustomPBarFooterText(mPBarTextView, getActivity());
			
			// Key present and "yes" gives a styled date. Key present with any other value leaves
			// tvFooterDate untouched. Key absent hides the date view.
			if (IPConstants.app_settings.containsKey("app_std_progressbar_date_visibility")) {
				if (IPConstants.getKeySafely("app_std_progressbar_date_visibility").equalsIgnoreCase("yes")) {
					tvFooterDate = (TextView) tableFooter.findViewById(R.id.tvUpdateDate);
					tvFooterDate = CustomProgressBar.setCustomPBarDateText(tvFooterDate, getActivity());
				}
			}
			else{
				tvFooterDate = (TextView) tableFooter.findViewById(R.id.tvUpdateDate);
				if (tvFooterDate != null) {
					tvFooterDate.setVisibility(View.GONE);
				}
			}
			
			tableFooter.setGravity(Gravity.CENTER);
			// The footer is added as non-selectable, so taps on the loader row do nothing.
			mListView.addFooterView(tableFooter, null, false);
			// The animation starts at once, so the footer shows a spinning loader from the moment
			// the list appears.
			mPBarImageView.startAnimation(mRotateAnimation);
		}
	}

	/**
	 * Set List Appearance
	 * 
	 * @param mListView
	 */
	public ListView setListAppearance(ListView mListView) {
		if (mListView != null) {
			mListView.setHeaderDividersEnabled(false);
			registerForContextMenu(mListView);
			this.addHeaderView();
			this.setListRowDivider();
		}
		return mListView;
	}

	/**
	 * @Summary content view hook, empty by default
	 */
	@Override
	public void onCreateContentView() {
	}

	/**
	 * Each concrete list screen must supply this.
	 */
	@Override
	public abstract void resetParams();

	/**
	 * Table Header Title
	 */
	public void addHeaderView() {
		if (skipTraditionalHeader) {
			return;
		}

		int headerLeftMargin = 0;
		try {
			if (IPConstants.app_settings
					.containsKey("app_std_table_header_left_margin")) { //$NON-NLS-1$
				headerLeftMargin = Integer
						.parseInt(IPConstants.app_settings
								.get("app_std_table_header_left_margin")); //$NON-NLS-1$
			}

			// The configured margin is in dp and is converted to pixels here; for example 8 at
			// density 2.0 gives 16 px.
			headerLeftMargin = (int) (headerLeftMargin * getResources()
					.getDisplayMetrics().density);
			tableHeader = (LinearLayout) getLayoutInflater().inflate(
					R.layout.cc_table_header, null);
			tvHeaderTitle = (MarqueeTextView) tableHeader
					.findViewById(R.id.table_title_header);

			String headerParam = ""; //$NON-NLS-1$
			if (Utils.isEmpty(IPConstants.getKeySafely("app_std_title_header_alignment")) //$NON-NLS-1$
					|| IPConstants.getKeySafely("app_std_title_header_alignment") != null) { //$NON-NLS-1$
				headerParam = IPConstants.getKeySafely("app_std_title_header_alignment"); //$NON-NLS-1$
			}

			final float density = getResources().getDisplayMetrics().density;
			tvHeaderTitle.setPadding(headerLeftMargin, 0, 0, 0);

			// Left, empty or null alignment adds 13 dp on top of the margin; with margin 8 at
			// density 2.0 the padding is 26 + 16 = 42 px.
			if (headerParam == null
					|| headerParam.trim().equalsIgnoreCase("left") || headerParam.trim().equalsIgnoreCase("")) {
				tvHeaderTitle.setPadding((int) (13 * density) + headerLeftMargin, 0, 0, 0);
			}

			// The helper returns the layout to use, so the field is reassigned with its result.
			tableHeader = CustomTableHeader.alignTableHeader(tableHeader,
					tvHeaderTitle);
			String color_s = IPConstants.getKeySafely("app_std_title_header_color"); //$NON-NLS-1$
			int color = ColorParser.parseColor(color_s);

			tvHeaderTitle.setTextColor(color);

			if (IPConstants.app_settings
					.containsKey("app_std_title_header_font_android")) { //$NON-NLS-1$
				Typeface tvHeaderTypeface = FontManager.getInstance(mContext)
						.getFont(IPConstants.getKeySafely("app_std_title_header_font_android")); //$NON-NLS-1$
				tvHeaderTitle.setTypeface(tvHeaderTypeface);
			}

			if (IPConstants.app_settings
					.containsKey("app_std_title_header_size")) { //$NON-NLS-1$
				// A non-numeric size throws NumberFormatException here, which skips addHeaderView
				// below.
				tvHeaderTitle.setTextSize(Float.valueOf(
						IPConstants.getKeySafely("app_std_title_header_size")).floatValue()); //$NON-NLS-1$
			}

			mListView.addHeaderView(tableHeader, null, false);

		} catch (NumberFormatException e) {
			// we messed parsin' through the int
			e.printStackTrace();
		}
	}

	/**
	 * Grid variant of the header. It uses the same colour, font and size keys as addHeaderView,
	 * but the left margin is applied as raw pixels without the 13 dp extra, and the header is
	 * appended to the container view with the given id instead of to a list.
	 */
	public void addGridViewHeader(int containerid) {
		if (skipTraditionalHeader) {
			return;
		}

		int headerLeftMargin = 0;
		try {
			if (IPConstants.app_settings
					.containsKey("app_std_table_header_left_margin")) { //$NON-NLS-1$
				headerLeftMargin = Integer
						.parseInt(IPConstants.app_settings
								.get("app_std_table_header_left_margin")); //$NON-NLS-1$
			}

			tableHeader = (LinearLayout) LayoutInflater.from(this).inflate(
					R.layout.cc_table_header, null, false);
			tvHeaderTitle = (MarqueeTextView) tableHeader
					.findViewById(R.id.table_title_header);

			tvHeaderTitle
			.setPadding(
					headerLeftMargin,
					0,
					0,
					0);

			tvHeaderTitle.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			tableHeader = CustomTableHeader.alignTableHeader(tableHeader,
					tvHeaderTitle);
			tvHeaderTitle.setTextColor(ColorParser
					.parseColor(IPConstants.getKeySafely("app_std_title_header_color"))); //$NON-NLS-1$

			if (IPConstants.app_settings
					.containsKey("app_std_title_header_font_android")) { //$NON-NLS-1$
				Typeface tvHeaderTypeface = FontManager.getInstance(mContext)
						.getFont(IPConstants.getKeySafely("app_std_title_header_font_android")); //$NON-NLS-1$
				tvHeaderTitle.setTypeface(tvHeaderTypeface);
			}

			if (IPConstants.app_settings
					.containsKey("app_std_title_header_size")) { //$NON-NLS-1$
				tvHeaderTitle.setTextSize(Float.valueOf(
						IPConstants.getKeySafely("app_std_title_header_size")).floatValue()); //$NON-NLS-1$
			}
			// A missing container makes this lookup null and the next call throws; only
			// NumberFormatException is caught here.
			LinearLayout headerContainer = (LinearLayout)this.findViewById(containerid);
			headerContainer.addView(tableHeader);

		} catch (NumberFormatException e) {
			// we messed parsin' through the int
			e.printStackTrace();
		}

	}

	/**
	 * Applies divider colour and height, selector, scrolling cache and background to mListView
	 * from app_settings. An unparsable row space aborts everything after it through the
	 * NumberFormatException catch.
	 */
	public void setListRowDivider() {
		try {
			if (IPConstants.app_settings
					.containsKey("app_std_table_row_space")) { //$NON-NLS-1$
				rowSpace = Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_space")); //$NON-NLS-1$
			}

			if (IPConstants.app_settings
					.containsKey("app_std_table_row_separator_color")) { //$NON-NLS-1$
				Drawable dividerColor = null;
				// "clear" and a missing key both give a transparent divider; any other value is
				// parsed as a colour.
				if (IPConstants.getKeySafely("app_std_table_row_separator_color").equalsIgnoreCase("clear")) //$NON-NLS-1$ //$NON-NLS-2$	
				{
					dividerColor = new ColorDrawable(Color.TRANSPARENT);
					mListView.setDivider(dividerColor);
				}
				else {
					dividerColor = new ColorDrawable(ColorParser.parseColor(IPConstants.app_settings
											.get("app_std_table_row_separator_color"))); //$NON-NLS-1$
					mListView.setDivider(dividerColor);
				}
			}

			else {
				Drawable dividerColor = new ColorDrawable(Color.TRANSPARENT);
				mListView.setDivider(dividerColor);
			}

			// With rowSpace 0 the dividers take no height; with 4 each row is separated by 4 px.
			mListView.setDividerHeight(rowSpace);

			// Spacing above 1 px also scrolls the list down by that amount.
			if (rowSpace > 1) {
				mListView.scrollBy(0, rowSpace);
			}
			// The scrolling cache is off and the cache hint transparent, so the custom background
			// shows while scrolling.
			mListView.setScrollingCacheEnabled(false);
			mListView.setCacheColorHint(Color.TRANSPARENT);
			mListView.setSelector(R.drawable.list_selector);

			// Full-width lists get a transparent background; boxed lists get a shaped drawable
			// with border and fill colours, where "clear" keeps either colour transparent.
			if (IPConstants.getKeySafely("app_std_table_full_width") //$NON-NLS-1$
					.equalsIgnoreCase("yes")) //$NON-NLS-1$
			{
				mListView.setBackgroundColor(Color.TRANSPARENT);
			} else {
				float app_border_value = 0.0f;
				int box_border_color = Color.TRANSPARENT;
				if (!IPConstants.getKeySafely("app_std_box_border_color") //$NON-NLS-1$
						.equalsIgnoreCase("clear")) //$NON-NLS-1$
				{
					box_border_color = ColorParser
							.parseColor(IPConstants.app_settings
									.get("app_std_box_border_color")); //$NON-NLS-1$
				}

				int bg_table_color = Color.TRANSPARENT;
				if (!IPConstants.getKeySafely("app_std_bg_table_color").equalsIgnoreCase( //$NON-NLS-1$
						"clear")) //$NON-NLS-1$
				{
					bg_table_color = ColorParser
							.parseColor(IPConstants.getKeySafely("app_std_bg_table_color")); //$NON-NLS-1$
				}

				// A missing or non-numeric radius is printed and leaves the value at 0.0, giving
				// square corners.
				String app_border = IPConstants.getKeySafely("app_std_border_radius"); //$NON-NLS-1$
				try {
					app_border_value = Float.parseFloat(app_border);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Stroke width 2 and the "round_top" shape name are fixed here; only the radius
				// and colours come from settings.
				GradientDrawable lvBg = CustomGradientDrawable
						.getShapedDrawable(app_border_value, bg_table_color,
								box_border_color,
								2,
								"round_top"); //$NON-NLS-1$

				mListView.setBackgroundDrawable(lvBg);

				mListView.setFadingEdgeLength(0); //seta a 0 attributo di android che gestisce un'ombra tra bordi box e resto tabella

			}
			// The fading edge is zeroed for both branches, not only boxed lists.
			mListView.setFadingEdgeLength(0);

		} catch (NumberFormatException e) {
			// we messed parsin' through the int
			e.printStackTrace();
		}
	}

	/**
	 * @param position
	 *  Get uniqueid for single tranche-cursor row
	 * @return
	 * @throws ItemNotFoundException
	 */
	@Override
	public String getUniqueId(int position) throws ItemNotFoundException {
		ConcurrentHashMap<String, String> currentRowMap = new ConcurrentHashMap<String, String>();
		String uniqueId;
		try {


			if ((mOfflineDataSet == null || mOfflineDataSet.size() == 0) && (mOnlineDataSet == null || mOnlineDataSet.size() == 0)) {
                throw new ItemNotFoundException();
            }
			
			if (mOnlineDataSet != null && mOnlineDataSet.size() > 0) {
				currentRowMap = mOnlineDataSet
						.get(position);
			}

			else {

				currentRowMap = mOfflineDataSet
						.get(position);
			}

			uniqueId = currentRowMap.get("uniqueid");

		} catch (Exception e) {
			e.printStackTrace();
			uniqueId="";
		}

		return uniqueId;

	}

	/**
	 * Returns the row at position from the given set. When the set is empty or the index is out of
	 * range, the error is printed and the fresh empty map is returned instead of null.
	 */
	public ConcurrentHashMap<String, String> getRowMap(
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet,
			int position) throws ItemNotFoundException {
		ConcurrentHashMap<String, String> rowMap = new ConcurrentHashMap<String, String>();
		try {

			if (dataSet == null || dataSet.size() == 0) {
                throw new ItemNotFoundException();
            }
			
			rowMap = dataSet.get(position);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return rowMap;

	}

	/**
	 * Same online-first selection as getUniqueId; failures are printed and return an empty map.
	 */
	public ConcurrentHashMap<String, String> getRowMap(int position) throws ItemNotFoundException {

		ConcurrentHashMap<String, String> rowMap = new ConcurrentHashMap<String, String>();
		try {

			if ((mOfflineDataSet == null || mOfflineDataSet.size() == 0)
					&& (mOnlineDataSet == null || mOnlineDataSet.size() == 0)) {
                throw new ItemNotFoundException();
            }
			if (mOnlineDataSet != null && mOnlineDataSet.size() > 0) {
				rowMap = mOnlineDataSet
						.get(position);
			}

			else {
				rowMap = mOfflineDataSet
						.get(position);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return rowMap;

	}

	/**
	 * @param json
	 * @return
	 */
	@Override
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(
			String json) {
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSetJSON = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		try {
			JSONObject jObject = new JSONObject(
					json);
			Iterator<?> keys = jObject.keys();

			// Cleared first so that a response without a "next" key ends with nextDataUrl "EOF".
			this.nextDataUrl = ""; //$NON-NLS-1$
			while (keys.hasNext()) {
				String currentKey = (String) keys.next();

				// "data" is checked outside the else-if chain below, so it is handled whatever the
				// other keys are.
				if (currentKey.equalsIgnoreCase("data")) //$NON-NLS-1$
				{
					JSONArray mJSONData = jObject.getJSONArray(currentKey);
					for (int i = 0; i < mJSONData.length(); i++) {

						JSONObject innerJObject = mJSONData.getJSONObject(i);
						Iterator<?> innerKeys = innerJObject.keys();
						ConcurrentHashMap<String, String> dataMap = new ConcurrentHashMap<String, String>();
						while (innerKeys.hasNext()) {
							String currentInnerKey = (String) innerKeys.next();
							// Only the entry of prices whose key matches DEF_CURRENCY is kept,
							// stored as "price". If the object lacks that currency no "price" key
							// is written; a non-object prices value stores "".
							if (currentInnerKey.equalsIgnoreCase("prices")) {
								isNewPrice = true;
								if (innerJObject.get(currentInnerKey) instanceof JSONObject) {
									this.Log("prices2");
									JSONObject pricesObj = innerJObject
											.getJSONObject(currentInnerKey);
									Iterator<?> priceskeys = pricesObj.keys();
									
									while (priceskeys.hasNext()) {
										String currentPricesKey = (String)priceskeys.next();
										if (currentPricesKey
												.equalsIgnoreCase(this.DEF_CURRENCY)) {
											// The raw amount is formatted for the default
											// currency; an empty or null result stores "" as the
											// price.
											HashMap<String, String> map = Utils.getFormattedCurrencyByCode(mContext, this.DEF_CURRENCY, pricesObj.optString(currentPricesKey));
											if (map != null && map.size() > 0) {
												dataMap.put("price",map.get("symboled_currency"));
											} else {
												dataMap.put("price",""); //$NON-NLS-1$ //$NON-NLS-2$
											}
										}
									}
								} else {
									dataMap.put("price",""); //$NON-NLS-1$ //$NON-NLS-2$
								}

							} else {
								// Every other field is stored as a string through optString, so
								// nested objects become their JSON text.
								dataMap.put(currentInnerKey,
										innerJObject.optString(currentInnerKey));
							}

						} // end of while KeySet

						mDataSetJSON.add(dataMap); //put JSONObject in CopyOnWriteArrayList

					}
				}

				if (currentKey.equalsIgnoreCase("adv_settings")) //$NON-NLS-1$
				{
					JSONObject adJsonObj = jObject.getJSONObject(currentKey);
					Iterator<?> adKeys = adJsonObj.keys();
					while (adKeys.hasNext()) {
						String currentInnerKey = (String) adKeys.next();
						String optedString = adJsonObj
								.optString(currentInnerKey);
						// Empty ad values are stored as "", and setAd runs once after all keys are
						// copied.
						if (Utils.isEmpty(optedString)) {
							adMap.put(currentInnerKey, ""); //$NON-NLS-1$
						} else {
							adMap.put(currentInnerKey, optedString);
						}
					}
					setAd();
				}

				else if (currentKey.equalsIgnoreCase("next")) //$NON-NLS-1$
				{	
					this.nextDataUrl = jObject.get(currentKey).toString();					
				}

				else if (((!loadMore) && (currentKey.equals("deleted")))) //$NON-NLS-1$
				{
					JSONArray mJSONDelete = jObject.getJSONArray(currentKey);
					for (int d = 0; d < mJSONDelete.length(); d++) {
						mDeleteSet.add(mJSONDelete.optString(d));
					}
				}
				
				else if (currentKey.equalsIgnoreCase("error")) { //$NON-NLS-1$
					ConcurrentHashMap<String, String> errorMap = new ConcurrentHashMap<String, String>();
					JSONObject errorObject = jObject
							.getJSONObject("error"); //$NON-NLS-1$


					// Each pass writes the same code and message into the same map, so only one
					// error row is added; a missing code or message throws and fails the whole
					// parse.
					for (int i = 0; i < errorObject.length(); i++) {
						String error_code = errorObject.getString("code"); //$NON-NLS-1$
						String error_message = errorObject
								.getString("message"); //$NON-NLS-1$

						errorMap.put("code", error_code); //$NON-NLS-1$
						errorMap.put("message", error_message); //$NON-NLS-1$

					}
					mDataSetJSON.add(errorMap);

				}

			} // end of while KeySet

			// A full reload (genericLoad or pull-to-refresh) replaces the rows; a next page adds to them.
			if (ptrTriggered || genericLoad) mOnlineDataSet.clear();

			// Example: 10 rows with next "page2" sets loadMore true and clears ptrTriggered. 9
			// rows, a missing next, or next "EOF" sets loadMore false and nextDataUrl to "EOF".
			sizeLimit = mDataSetJSON.size();
			if (sizeLimit > 9 && Utils.isNotEmpty(this.nextDataUrl)
					&& (!this.nextDataUrl.equalsIgnoreCase("EOF"))) {
				loadMore = true;
				ptrTriggered = false;
			}

			else {// lesser than 10
				loadMore = false;
				this.nextDataUrl = "EOF"; //$NON-NLS-1$
			}

			// New rows are always appended; the replace-or-extend choice was made by the clear
			// above.
			mOnlineDataSet.addAll(mDataSetJSON);

			// adMap is only added to, never cleared here, so these flags reflect ad keys from all
			// responses parsed so far.
			adBools = getAdBooleans(adMap);
		} // end of outer catch
		catch (Exception e) {
			e.printStackTrace();
			Logger.onChannel(Channel.DEBUG, "# OCCURRED WITH : " + json); //$NON-NLS-1$
			// The failure is reported with "nodata" and the method returns null instead of a list.
			handleExceptions(mListView, this.offlineBody, loadingDialog,
					"nodata"); //$NON-NLS-1$
			mDataSetJSON = null;
		}
		return mDataSetJSON;
	}

	/**
	 * Sectioned list
	 * 
	 * @param mJSONData
	 * @param sectionKey
	 * @return
	 */
	@Override
	public CopyOnWriteArrayList<SectionListItem> getSectionedHeaderListData(
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mJSONData,
			String sectionKey) {
		CopyOnWriteArrayList<SectionListItem> listData = new CopyOnWriteArrayList<SectionListItem>();

		HashMap<String, String> groupItemMap = new HashMap<String, String>();

		for (ConcurrentHashMap<String, String> map : mJSONData) {
			String category_name_raw = map.get(sectionKey);
			if (category_name_raw != null) {
				groupItemMap.put(category_name_raw, category_name_raw);
			}
		}

		Map<String, String> treeMap = new TreeMap<String, String>(groupItemMap);

		for (Map.Entry<String, String> entry : treeMap.entrySet()) {
			// The section name is trimmed for the item label and comparison, while the row values
			// it is compared with are not trimmed.
			String category_name = (entry.getValue()).trim();
			for (ConcurrentHashMap<String, String> map : mJSONData) {
				if (category_name.equalsIgnoreCase(map
						.get(sectionKey))) {
					SectionListItem item = new SectionListItem(map,
							category_name);
					listData.add(item);
				}
			}
		}

		return listData;
	}

	/**
	 * Click Listeners
	 */

	public View.OnClickListener backListener = new View.OnClickListener() {

		// Closes the screen the same way as the system back button.
		@Override
		public void onClick(View v) {
			ZenteTixListActivity.this.onBackPressed();
		}
	};

	public View.OnClickListener mapListener = new View.OnClickListener() {

		// Opens the locations map when the network is up, passing the category extra and isChild;
		// otherwise it records haveNet false and shows the offline toast.
		@Override
		public void onClick(View view) {
			Logger.onChannel(Channel.DEBUG, "# CLICKED MAP"); //$NON-NLS-1$

			if (haveNetConnection()) {
				ZenteTixListActivity.this.haveNet = true;
				try {

					Intent mapIntent = new Intent(ZenteTixListActivity.this,
							LocationsOnMapActivity.class);
					// CLEAR_TOP with SINGLE_TOP reuses an existing map activity in the task and
					// removes the activities above it.
					mapIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					mapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					if (Utils.hasBundleValue(getIntent(), "category")) { //$NON-NLS-1$
						mapIntent
								.putExtra(
										"category", getIntent().getStringExtra("category")); //$NON-NLS-1$ //$NON-NLS-2$
					}
					Utils.copyBundleValue("isChild", true, mapIntent); //$NON-NLS-1$
					startActivity(mapIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			else// no netConnection
			{
				ZenteTixListActivity.this.haveNet = false;
				showOfflineToast3();
			}
		}
	};

	/**
	 * Needs both the ctrl and section_uniqueid extras; with either missing nothing happens. After
	 * 450 ms a Timer thread starts the given class. A VideosListActivity target receives ctrl and
	 * section_uniqueid; any other class receives section_uniqueid as uniqueid.
	 */
	@Override
	public void startActivityByPush(final Class activityClass) {
		if (activityClass != null) {
			try {

				final String section_name = this.getIntent().getStringExtra(
						"ctrl"); //$NON-NLS-1$
				final String section_uniqueid = this.getIntent()
						.getStringExtra("section_uniqueid"); //$NON-NLS-1$

				if (Utils.isNotEmpty(section_name) && Utils.isNotEmpty(section_uniqueid)) {
					final Timer mTimer = new Timer();
					mTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							try {
								Intent intent = new Intent(
										ZenteTixListActivity.this,
										activityClass);
								if (activityClass.getSimpleName().contains(
										"VideosListActivity")) { //$NON-NLS-1$
									intent.putExtra("ctrl", section_name); //$NON-NLS-1$
									intent.putExtra("section_uniqueid", //$NON-NLS-1$
											section_uniqueid);
								} else {

									intent.putExtra("uniqueid", //$NON-NLS-1$
											section_uniqueid);
								}
								startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					}, 450L);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Removes the two extras that startActivityByPush needs, so a later call with this intent
	 * finds them missing and opens nothing.
	 */
	@Override
	public void removePushExtras() {
		if (this.getIntent() != null) {
			if (Utils.hasBundleValue(getIntent(), "ctrl")) { //$NON-NLS-1$
				this.getIntent().removeExtra("ctrl"); //$NON-NLS-1$
			}

			if (Utils.hasBundleValue(getIntent(), "section_uniqueid")) { //$NON-NLS-1$
				this.getIntent().removeExtra("section_uniqueid"); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Shows the title header when a title component is given and app_has_header is "yes".
	 * Otherwise the header is hidden, and when app_has_header is not "yes" it is also removed from
	 * the list. Nothing happens if addHeaderView did not build tableHeader.
	 */
	public void setTableHeaderTitle(String titleComponent) {
		if (tableHeader != null) {
			if (Utils.isNotEmpty(titleComponent)) {

				if (IPConstants.app_settings.containsKey("app_has_header")
						&& IPConstants.getKeySafely("app_has_header")
								.equalsIgnoreCase("yes")) { //$NON-NLS-1$ //$NON-NLS-2$

					if (IPConstants.app_settings
							.containsKey("app_has_custom_header")
							&& IPConstants.getKeySafely("app_has_custom_header")
									.equalsIgnoreCase("YES")) { //$NON-NLS-1$ //$NON-NLS-2$
						// With app_has_custom_header "YES" the background is chosen for this title
						// component; otherwise the default one is used.
						tableHeader = CustomTableHeader
								.setBackGroundOfTableHeader(getActivity(),
										tableHeader, titleComponent);
					} else {
						tableHeader = CustomTableHeader
								.setBackGroundOfTableHeader(getActivity(),
										tableHeader, null);
					}

					tvHeaderTitle.setVisibility(View.VISIBLE);
					String header_title = ""; //$NON-NLS-1$
					// Title priority: leaf_name for categorised lists, then title when
					// hasInForYouLogin() is true, then the settings value named by title_key, then
					// title_internal. Otherwise the title stays "".
					if (isCategorised
							&& StringUtils.isNotEmpty(this.getIntent().getStringExtra(
									"leaf_name"))) { //$NON-NLS-1$
						header_title = this.getIntent().getStringExtra(
								"leaf_name"); //$NON-NLS-1$
					} 
					
					 else if (hasInForYouLogin()
							 && Utils.hasBundleValue(getIntent(), "title") && StringUtils.isNotEmpty(this.getIntent().getStringExtra("title"))) {  	 
						 header_title = WordUtils.capitalize(this.getIntent().getStringExtra("title"));
						 
						 // Only the part before the first colon is kept; for example "Shoes:
						 // Women" becomes "Shoes".
						 if(header_title.contains(":")) { //removes category
							 String[] headers = StringUtils.split(header_title, ":"); 
							 if (headers != null && headers.length > 0) {
								header_title = headers[0];
							 } 
						 }
				     }
					 
					 else if (Utils.hasBundleValue(getIntent(), "title_key")) { //$NON-NLS-1$
						header_title = IPConstants.getKeySafely(this.getIntent()
								.getStringExtra("title_key")); //$NON-NLS-1$
					} else if (Utils.hasBundleValue(getIntent(), "title_internal")) { //$NON-NLS-1$
						header_title = this.getIntent().getStringExtra(
								"title_internal"); //$NON-NLS-1$
					}
					
					//tenta di localizzare l'header tramite le risorse stringa
					try {
						// The title is normalised into a string resource name. getIdentifier
						// returns 0 when no resource matches, getString then throws, and the catch
						// keeps the unlocalised title.
						int resId = getActivity()
							      .getApplicationContext()
							      .getResources()
							      .getIdentifier(
							    		  com.zentetix.miacore.utils.StringUtils.normalizeForLocalization(header_title),
							                   "string",
							                   getActivity().getPackageName());
						
						header_title =  getActivity()
							      .getApplicationContext().getResources().getString(resId);
												
					} catch (Exception e) {//fail silently
							
					}
					
					// Uppercase uses the default locale; otherwise the first letters are
					// capitalised.
					if (IPConstants.app_settings.containsKey("app_std_title_header_uppercase") && IPConstants.getKeySafely("app_std_title_header_uppercase").equalsIgnoreCase("yes")) { //$NON-NLS-1$ //$NON-NLS-2$
						tvHeaderTitle.setText(header_title.toUpperCase(Locale.getDefault()));
					} else {
						tvHeaderTitle.setText(Utils.capitalizeFirstLetters(header_title));
					}

					// A non-empty title_header extra overrides the computed title and is shown
					// exactly as given.
					if (Utils.isNotEmpty(this.getIntent().getStringExtra(
							"title_header"))) { //$NON-NLS-1$
						tvHeaderTitle.setText(this.getIntent()
								.getStringExtra("title_header")); //$NON-NLS-1$
					}

					// The font comes from app_std_title_header_font, a different key from the
					// _android one used in addHeaderView.
					tvHeaderTitle.setTypeface(FontManager.getInstance(this)
							.getFont(IPConstants.getKeySafely("app_std_title_header_font"))); //$NON-NLS-1$

				} else {
					// hide header

					try {
						// The header is hidden and also detached from the list so it takes no row;
						// failures are only printed.
						tableHeader.setVisibility(View.GONE);
						mListView.removeHeaderView(tableHeader);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}

			else {
				// hide header
				tableHeader.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Builds a settings key from the component; for example "products_list" gives
	 * "app_std_products_view_title" and "news" gives "app_std_news_view_title". A null component
	 * throws NullPointerException.
	 */
	protected String getTitleKey(String component) {
		StringBuilder sbTitleKey = new StringBuilder();
		sbTitleKey.append("app_std_"); //$NON-NLS-1$
		sbTitleKey
				.append(component.contains("products") ? "products" : component); //$NON-NLS-1$ //$NON-NLS-2$
		sbTitleKey.append("_view_title"); //$NON-NLS-1$
		return sbTitleKey.toString();

	}

	/**
	 * Does nothing in this class; subclasses may override it to show or hide their footer.
	 */
	public void setFooterVisible(boolean visible) {
		
	}

}
