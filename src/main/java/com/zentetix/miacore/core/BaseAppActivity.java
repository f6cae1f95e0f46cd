/*
 * Base activity that the app's screens extend. onCreate fills shared fields (context, preferences,
 * device size and density, font, GPS tracker, database helper, label flags from
 * IPConstants.app_settings) and wires the left navigation drawer, whose menu view is built lazily
 * and reused. parseJSON and parseDetailJSON turn server JSON into lists of string maps, and as a
 * side effect update the paging, delete, gallery, form, comment, photo and ad fields that other
 * methods read. adv_settings in a list response flows through adMap into setAd and
 * onClickShowBanner to show a banner. The static activity and mRootLayout fields are shared by
 * every subclass, and activity is reassigned on each onCreate and onResume. The progress dialog is
 * gated by a flag and hides itself after ten seconds.
 */
package com.zentetix.miacore.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.adsdk.sdk.Ad;
import com.adsdk.sdk.AdListener;
import com.adsdk.sdk.AdManager;
import com.adsdk.sdk.banner.AdView;
import com.google.android.gms.maps.GoogleMap;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIANavBarComponent;
import com.zentetix.miacore.core.imageuploader.ImagePicker;
import com.zentetix.miacore.core.imageuploader.ImageUploader;
import com.zentetix.miacore.core.imageuploader.ImageUploaderManager;
import com.zentetix.miacore.core.imageuploader.OnResultListener;
import com.zentetix.miacore.core.imageuploader.OnUploadListener;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.utils.ConfigurationUtils;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.UXUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract base for app screens: subclasses implement onCreateContentView and read the public
 * fields this class fills in onCreate and in the JSON parsers.
 */
@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
public abstract class BaseAppActivity extends UIServiceBaseActivity implements IAppView, AdListener, PackageComponents, IErrorView, MIABaseMenuSlidingContainer.OnMenuListener {
    /**
     * Static, so it refers to whichever subclass instance last ran onCreate or onResume, which is
     * not always this instance; getActivity returns it.
     */
    public static Activity activity;
    public static BitmapLruCache mCache;
    /**
     * Static root container shared across screens; setContentView(int, int) inflates into it and
     * setAd hands it to onClickShowBanner.
     */
    public static RelativeLayout mRootLayout;
    public MemCacheableImageView bgContainer;
    public DynamicTabView dynamicTab;
    public AwesomeTextView tutorial, spinner, mappa;
    public LinearLayout tabIndicatorLayout, mView;
    public TextView textContainer, footerDate;
    protected ClickableLayout addFavouriteBtn, emailBtn, addCalendarBtn, phoneBtn, phoneBtn3;
    public Button tvRetry;
    public GoogleMap googleMap;
    public GPSTracker gps;
    public ProgressDialog loadingDialog;
    public ListView mListView;
    protected int mainScrolId;
    /**
     * sizeLimit holds the number of rows parsed by the last parseJSON call and drives its
     * load-more decision.
     */
    public int sepColor, mCurrentScrollState, tintColor, sizeLimit;
    public UserPhotoModel[] photo;
    public int heightDevice, widthDevice;
    /**
     * Match-parent params that setContentView(int, int) applies to the view whose id is passed as
     * resid.
     */
    public RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT);
    public LayoutInflater mLayoutInflater;
    public ScrollView mScrollView;
    public View header, detailView;
    public int headerId = R.id.header_container;
    public int tabId = R.id.tabs_container;
    /**
     * Next-page URL taken from the "next" key in parseJSON; paging continues only while it is
     * non-empty and not "EOF". parseJSON does not reset it, so a response without "next" keeps the
     * previous value.
     */
    public String nextDataUrl = "";
    public CustomNavButton mMenuButton, mBackButton;
    public LinearLayout headerContainer;
    public ImageView logoContainer, mPic, ivAlert;
    protected ImageView handle;
    /**
     * loadMore is recomputed at the end of each parseJSON call; haveNet caches the last result of
     * haveNetConnection.
     */
    public boolean genericLoad = false, loadMore = false, ptrTriggered = false, dataIsLoading = false,
            haveNet, isNewPrice = false;
    protected boolean hasLabelImage, hasBookingLabelImage;
    public AssetManager mAsset;
    public float density;
    public Context mContext;
    public String currency_symbol = "";
    /**
     * Starts as "USD" and is overwritten by getDefCurrency.
     */
    public String DEF_CURRENCY = "USD";
    public SQLiteHelper mDatabaseHelper;
    public ArrayList<HashMap<String, String>> mVideoGallerys = new ArrayList<HashMap<String, String>>();
    /**
     * Gallery image names filled, without duplicates, by parseDetailJSON from "gallerypreview" and
     * read by loadImageGallery.
     */
    public CopyOnWriteArrayList<String> mGalleryImages = new CopyOnWriteArrayList<String>();
    public ConcurrentHashMap<String, String> detailMap = new ConcurrentHashMap<String, String>(),
            productMap = new ConcurrentHashMap<String, String>();
    public ErrorView offlineBody;
    public TextView tvOfflineMsg;
    protected RelativeLayout adLayout;
    public AppPreference mAppPreference;
    /**
     * Ids from the "deleted" array of a first-page list response, replaced on each such parse.
     */
    public CopyOnWriteArrayList<String> mDeleteSet = new CopyOnWriteArrayList<String>();

    public double currentLat = 0.0;
    public double currentLng = 0.0;

    /**
     * One map per booking form in the detail response, rebuilt on each parseDetailJSON call.
     */
    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mForms = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mOfflineDataSet, mOnlineDataSet;

    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> tabSettingsDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> detailSettingsDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
    protected ClickableLayout webBtn;
    protected Typeface webFont;
    protected int detailViewLabelColor = Color.GRAY;
    /**
     * Ad settings copied from "adv_settings"; empty values are stored as "", so later lookups for
     * those keys never return null.
     */
    protected HashMap<String, String> adMap = new HashMap<String, String>();
    protected Boolean[] adBools = {false, false, false};
    protected AdView mAdView;
    protected AdManager mManager;
    protected ClickableLayout shareBtn;
    public boolean isDataLoading = false;
    public UserCommentWrapper comments = new UserCommentWrapper();
    /**
     * Main-looper handler that runs the progress dialog's auto-hide; created on first use.
     */
    private Handler handler;
    private View menuView;
    /**
     * Built once by getMenuView and reused for styling login views on later drawer openings and
     * resumes.
     */
    private MIABaseMenuSlidingContainer menuContainer = null;
    private JSONObject configuration;
    private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers;
    private String instance_id = "";
    public boolean visible = false;
    /**
     * activityName, position, intent and instanceIdForSideMenu hold a menu selection recorded by
     * onSectionSelected. They stay pending until onMenuClosed navigates and clears them.
     */
    private String activityName = null;
    private int position = -1;
    private Intent intent = null;
    private String instanceIdForSideMenu = null;
    protected DrawerLayout menu_drawer;
    private FragmentManager fragmentManager;
    private LinearLayout leftDrawerContainer;
    /**
     * Cached on first drawer opening that finds a focused view.
     */
    private InputMethodManager inputManager;
    /**
     * Shared click listener that routes to the same back handling as the hardware back key.
     */
    public View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };
    /**
     * Drawer callbacks: opening builds the menu if needed and hides the keyboard, closing runs any
     * pending navigation.
     */
    DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerSlide(View view, float slideOffset) {
        }

        @Override
        public void onDrawerOpened(View view) {
            // Menu work happens only when the drawer container is empty. If the menu view already
            // exists but is detached, only the login views are restyled and the view is not
            // re-added.
            View child = leftDrawerContainer.getChildAt(0);
            if (child == null) {
                if (menuView == null) {

                    // The menu is shown only for menu navigation outside child containers; in
                    // every other case the drawer is locked closed so it cannot be swiped open.
                    if (NavigationHelper.isMenuNavigation() && !NavigationHelper.isChildContainer(activity)) {
                        Logger.onChannel(Channel.DEBUG, "% adding menu view ...");
                        leftDrawerContainer.removeAllViews();
                        menuView = getMenuView();
                        leftDrawerContainer.addView(menuView);
                    } else {
                        Logger.onChannel(Channel.DEBUG, "% locking menu view !");
                        menu_drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    }


                } else {
                    if (menuContainer != null) {
                        Logger.onChannel(Channel.DEBUG, "% styling menu login views");
                        menuContainer.styleLoginViews();
                    }
                }
            }
            // Hides the soft keyboard so it does not cover the opened menu; the input manager is
            // looked up once and cached.
            View currentFocus = getCurrentFocus();
            if (currentFocus != null) {
                if (inputManager == null) {
                    inputManager = (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE);
                }
                inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }

        @Override
        public void onDrawerClosed(View view) {
            // Navigation chosen in the menu waits for the drawer to finish closing; see
            // onMenuClosed.
            onMenuClosed();

        }

        @Override
        public void onDrawerStateChanged(int newState) {

        }
    };

    /**
     * Sets up shared state for every screen. The whole setup runs in one try block, so any
     * exception prints a stack trace and leaves the remaining fields unset rather than crashing.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before addOnResultListener, which adds to this list without a null check.
        resultListeners = new ArrayList<OnResultListener>();

        UIService.addActivityToLevelStack(this);
        Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY - ONCREATE - " + Utils.hasBundleValue(getIntent(), "controller_args"));
        try {
			visible = true;
			Logger.onChannel(Channel.DEBUG, "% setting left menu from onCreate()");
			// Runs before the static activity is reassigned below, so drawer setup that reads
			// activity sees the previously active instance. onResume repeats this through
			// updateLeftMenuUI.
			setLeftMenu();
			activity = this;
			mContext = this;
			mAppPreference = AppPreference.getInstance(mContext);
			mAsset = getAssets();
			// Caches connectivity in haveNet for subclasses.
			haveNetConnection();

			widthDevice = getDeviceWidth();
			heightDevice = getDeviceHeight();
			density = getDensity();

			mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			webFont = FontManager.getInstance(mContext).getFont("webFont.ttf");
			gps = GPSTracker.getInstance(mContext);
			if (mDatabaseHelper == null) {
				mDatabaseHelper = SQLiteHelper.getInstance(getActivity());
			}
			int version_code = Utils.getVersionCode(mContext);
			// && binds tighter than ||, so this is "settings are null" or "settings are empty and
			// version code is below 1". The exception is caught straight away, so it only prints a
			// stack trace. With null settings the containsKey call below throws, and the outer
			// catch ends setup.
			if (IPConstants.app_settings == null || IPConstants.app_settings.size() == 0 && version_code < 1) {
				try {
					throw new Exception("Database version exception");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The flag is true only when the key exists and its value is "yes", ignoring case; a
			// missing key gives false.
			hasLabelImage = IPConstants.app_settings.containsKey("app_has_image_icon")
					&& IPConstants.getKeySafely("app_has_image_icon").equalsIgnoreCase("yes") ? true
					: false;
			hasBookingLabelImage = IPConstants.app_settings.containsKey("app_booking_has_image_icon")
					&& IPConstants.getKeySafely("app_booking_has_image_icon").equalsIgnoreCase("yes") ? true
					: false;

			// The label colour changes only when the setting exists and is non-empty; otherwise it
			// stays Color.GRAY.
			if (Utils.isNotEmpty("detail_view_label_color") && IPConstants.app_settings.containsKey("detail_view_label_color")
					&& Utils.isNotEmpty(IPConstants.getKeySafely("detail_view_label_color"))) {
				detailViewLabelColor = ColorParser.parseColor(IPConstants.getKeySafely("detail_view_label_color"));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

    }

    /**
     * Optional arguments: o[0] is the back icon String and o[1] is a NavbarActions value. Any
     * missing entry falls back to NavigationHelper for this activity, and arguments of the wrong
     * type throw ClassCastException. Tab containers return at once unless tab-bar navigation is in
     * use.
     */
    public void setNavigationButtons(Object... o) {
        if (NavigationHelper.isTabContainer(this) && !NavigationHelper.isTabBarNavigation()) {
            return;
        }

        String back_icon;
        if (o != null && o.length > 0) {
            back_icon = (String) o[0];
        } else {
            back_icon = NavigationHelper.getLeftIcon(getActivity());
        }

        MIANavBarComponent.NavbarActions leftAction;
        if (o != null && o.length > 1) {
            leftAction = (MIANavBarComponent.NavbarActions) o[1];
        } else {
            leftAction = NavigationHelper.getLeftAction(getActivity());
        }

        Logger.onChannel(Channel.DEBUG, "@ back_icon : " + back_icon);
        Logger.onChannel(Channel.DEBUG, "@ leftAction : " + leftAction.toString());

        // Buttons are looked up once in headerContainer, so headerContainer must already be set;
        // if it is null this throws.
        if (mBackButton == null) {
            mBackButton = (CustomNavButton) headerContainer.findViewById(R.id.btn_back);
            mBackButton.setBackgroundColor(Color.TRANSPARENT);
        }

        if (mMenuButton == null) {
            mMenuButton = (CustomNavButton) headerContainer.findViewById(R.id.btn_menu);
            mMenuButton.setBackgroundColor(Color.TRANSPARENT);
        }


        // Listeners and colours are applied again on every call, replacing earlier ones; the menu
        // button only opens the drawer, so it needs menu_drawer.
        if (mBackButton != null) {
            mBackButton.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color")));
            mBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        if (mMenuButton != null) {
            mMenuButton.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color")));
            mMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menu_drawer.openDrawer(Gravity.LEFT);
                }
            });
        }


        // Back is visible only for LEFT_BUTTON_ACTION_BACK and menu only for
        // LEFT_BUTTON_ACTION_MENU; any other action hides both.
        if (mBackButton != null) {
            if (leftAction == MIANavBarComponent.NavbarActions.LEFT_BUTTON_ACTION_BACK) {
                mBackButton.setVisibility(View.VISIBLE);
            } else {
                mBackButton.setVisibility(View.GONE);
            }
        }


        if (mMenuButton != null) {
            if (leftAction == MIANavBarComponent.NavbarActions.LEFT_BUTTON_ACTION_MENU) {
                mMenuButton.setVisibility(View.VISIBLE);
            } else {
                mMenuButton.setVisibility(View.GONE);
            }
        }

        if (mBackButton != null) {
            mBackButton.setIcon(back_icon);
        }
        if (mMenuButton != null) {
            mMenuButton.setIcon("f036"); // menu_icon_id
        }
    }

    /**
     * Shows the back button and hides the menu button whatever the configured left action is. Both
     * buttons must already have been looked up by setNavigationButtons, or this throws
     * NullPointerException.
     */
    public void forceBackButton() {
        String back_icon;
        if (NavigationHelper.isMenuNavigation()) {
            back_icon = "f053";
        } else {
            back_icon = "f053";
        }
        mBackButton.setVisibility(View.VISIBLE);
        mBackButton.setIcon(back_icon);
        mMenuButton.setVisibility(View.GONE);
    }

    /**
     * Builds the photo list for the detail gallery: the main image first, when included, then
     * every gallery image. An image containing "http" is used as is. Otherwise the URL is base_cdn
     * + userid + "/" + width + "x0/" + name, so width 1080 and "a.jpg" give base_cdn + userid +
     * "/1080x0/a.jpg". Does nothing when the layout has no photoGallery view.
     */
    public void loadImageGallery(FragmentActivity mActivity, String image,
                                 String has_detail_image_favorite) {
        MIAPhotoGallery imgGallery = (MIAPhotoGallery) findViewById(R.id.photoGallery);

        String baseImageUrl;

        if (imgGallery != null) {
            imgGallery.init();
            UserPhotoModel[] models = null;
            widthDevice = getDeviceWidth();
            baseImageUrl = (image != null && image.contains("http")) ? image : (IPConstants.getKeySafely("base_cdn") + IPConstants.getKeySafely("userid") + "/" + widthDevice + "x0/" + image);
            // The main image counts only when it is non-empty and has_detail_image_favorite is not
            // "YES" (ignoring case). A null flag with a non-empty image throws here. Example:
            // image "a.jpg", flag "NO" and 3 gallery images give size 1 + 3 = 4.
            int size = (image != null && image.length() > 0 && has_detail_image_favorite.compareToIgnoreCase("YES") != 0) ? 1 : 0;
            size = size + (mGalleryImages != null && mGalleryImages.size() > 0 ? mGalleryImages.size() : 0);
            models = new UserPhotoModel[size];
            if (image != null && image.length() > 0 && has_detail_image_favorite.compareToIgnoreCase("YES") != 0 && size > 0) {
                models[0] = new UserPhotoModel("", baseImageUrl, null);
            }
            if (mGalleryImages != null && mGalleryImages.size() > 0) {
                // Gallery images start after the main image when one was placed at index 0,
                // otherwise at 0; in the example above they fill indices 1 to 3.
                int i = (size > 0 && models[0] != null) ? 1 : 0;
                for (int index = 0; index < mGalleryImages.size(); index++) {
                    String imgUrl;
                    String img = mGalleryImages.get(index);
                    imgUrl = IPConstants.getKeySafely("base_cdn") + IPConstants.getKeySafely("userid") + "/" + widthDevice + "x0/"
                            + img;
                    models[i] = new UserPhotoModel("", imgUrl, null);
                    i++;
                }
            }
            // With no images at all the gallery is hidden instead of being loaded empty.
            if (models != null && models.length == 0) {
                imgGallery.setVisibility(View.GONE);
            } else {
                imgGallery.setVisibility(View.VISIBLE);
                imgGallery.loadPhotos(mActivity, models, false);
            }
        }
    }

    /**
     * Returns the static activity, which may be a different instance than this one.
     */
    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Posts to the UI thread, so it can be called from background work. The message goes through
     * StringUtils.localizeRaw, and a failure to show the dialog is caught and printed.
     */
    public void showErrorDialog(final String message) {
        if (mContext != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(R.string.std_error_title);
                    builder.setMessage(StringUtils.localizeRaw(getContext(), message));
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    try {
                    	builder.create().show();
                    } catch (Exception e) {
						e.printStackTrace();
					}
                }
            });
        }
    }

    /**
     * Unlike showErrorDialog this builds the dialog directly, so it must be called on the UI
     * thread.
     */
    @Override
    public void showAlertDialog() {
        if (mContext != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setIcon(R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.std_error_title);
            builder.setMessage(R.string.std_error_connection_message);
            builder.setPositiveButton(R.string.ok, null);
            builder.create().show();
        }
    }

    @Override
    public void showAlertDialog2() {
        if (mContext != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setIcon(R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.std_error_title2);
            builder.setMessage(R.string.std_error_connection_message2);
            builder.setPositiveButton(R.string.ok, null);
            builder.create().show();
        }
    }

    /**
     * The settings screen opens only while the UI service is bound; otherwise the positive button
     * just closes the dialog.
     */
    @Override
    public void showAlertBoxForWIFI() {
        if (mContext != null) {
            AlertDialog.Builder alertbox = new AlertDialog.Builder(mContext);
            alertbox.setTitle(R.string.internet_dialog_title);
            alertbox.setMessage(R.string.internet_dialog_message);
            alertbox.setNegativeButton(R.string.gps_dialog_negative_btn, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel(); // close dialog
                }
            });
            alertbox.setPositiveButton(R.string.gps_dialog_positive_btn, new DialogInterface.OnClickListener() { // goto wifi settings
                public void onClick(DialogInterface dialog, int which) {
                    if (uiServiceBound) {
                        uiservice.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)); // goto wifi settings
                    }
                }
            });
            alertbox.show(); // show the dialog
        }

    }

    /**
     * Width in pixels from the deprecated Display API, so it follows the current orientation.
     */
    @SuppressWarnings("deprecation")
    public int getDeviceWidth() {
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        return width;
    }

    @SuppressWarnings("deprecation")
    public int getDeviceHeight() {
        Display display = getWindowManager().getDefaultDisplay();
        int height = display.getHeight();
        return height;
    }

    /**
     * Density scale factor, for example 2.0 on a 320 dpi screen.
     */
    public float getDensity() {
        Resources resources = getApplicationContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return metrics.density;
    }

    @Override
    public void showOfflineToast() {
        UXUtils.showSimpleSnackBar(BaseAppActivity.this, getString(R.string.std_error_connection_message_toast));
    }

    /**
     * Displays a snackbar with the connection error message
     */
    @Override
    public void showOfflineToast3() {
        UXUtils.showSimpleSnackBar(BaseAppActivity.this, getString(R.string.std_error_connection_message3_toast));
    }

    public void showOfflineToast4() {
        UXUtils.showSimpleSnackBar(BaseAppActivity.this, getString(R.string.std_error_gps_connection_message_toast));
    }

    public void showOfflineToastForDefaultLocation() {
        UXUtils.showSimpleSnackBar(BaseAppActivity.this, getString(R.string.std_default_location_not_existed));
    }

    /**
     * Refreshes the cached haveNet flag as well as returning it.
     */
    @Override
    public boolean haveNetConnection() {
        haveNet = Utils.haveNetConnection(mContext);
        return haveNet;
    }

    @Override
    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> converter(Cursor cursor) {
        return Utils.converter(cursor);
    }

    /**
     * Builds a category list for a picker. The first entry is always the "all categories" item,
     * followed by column 0 of each row, skipping empty values. Rows "A", "", "B" give [all, A, B].
     * An empty cursor gives only the first entry, a null cursor gives an empty list, and the
     * cursor is not closed here.
     */
    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> cursorToList(Cursor cursor) {
        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
        if (cursor != null) {
            try {
                ConcurrentHashMap<String, String> dataMap;
                ConcurrentHashMap<String, String> seeAllMap = new ConcurrentHashMap<>();
                seeAllMap.put("category", getString(R.string.all_categories));
                mDataSet.add(seeAllMap);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    dataMap = new ConcurrentHashMap<String, String>();
                    if (Utils.isNotEmpty(cursor.getString(0))) {
                        dataMap.put("category", cursor.getString(0));
                        mDataSet.add(dataMap);
                    }
                    cursor.moveToNext();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mDataSet;
    }

    /**
     * Parses a list response by its top-level keys: "data" becomes the returned rows,
     * "adv_settings" fills adMap and starts the banner, "next" sets nextDataUrl and "deleted"
     * fills mDeleteSet. Nested values become their string form through optString. Any parse error
     * returns null instead of a list, so callers must null-check.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(String json) {
        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSetJSON = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
        try {
            JSONObject jObject = new JSONObject(json);
            Iterator<?> keys = jObject.keys();
            while (keys.hasNext()) {
                JSONObject innerJObject;
                String currentKey = (String) keys.next();
                JSONArray mJSONData;
                // A separate if rather than part of the else-if chain below; the keys are
                // distinct, so at most one branch matches each key.
                if (currentKey.equalsIgnoreCase("data")) {
                    mJSONData = jObject.getJSONArray(currentKey);
                    for (int i = 0; i < mJSONData.length(); i++) {
                        innerJObject = mJSONData.getJSONObject(i);
                        Iterator<?> innerKeys = innerJObject.keys();
                        ConcurrentHashMap<String, String> dataMap = new ConcurrentHashMap<String, String>();
                        while (innerKeys.hasNext()) {
                            String currentInnerKey = (String) innerKeys.next();
                            dataMap.put(currentInnerKey, innerJObject.optString(currentInnerKey));
                        }
                        mDataSetJSON.add(dataMap);
                    }

                }
                if (currentKey.equalsIgnoreCase("adv_settings")) {
                    JSONObject adJsonObj = jObject.getJSONObject(currentKey);
                    Iterator<?> adKeys = adJsonObj.keys();
                    while (adKeys.hasNext()) {
                        String currentInnerKey = (String) adKeys.next();
                        String optedString = adJsonObj.optString(currentInnerKey);
                        if (Utils.isEmpty(optedString)) {
                            adMap.put(currentInnerKey, "");
                        } else {
                            adMap.put(currentInnerKey, optedString);
                        }
                    }

                    // Ad setup runs while parsing; setAd posts its work to the UI thread.
                    setAd();
                } else if (currentKey.equalsIgnoreCase("next")) {
                    nextDataUrl = jObject.optString(currentKey);
                } else if (!loadMore && currentKey.equalsIgnoreCase("deleted")) {
                    if (mDeleteSet != null) {
                        mDeleteSet.clear();
                    }
                    mJSONData = jObject.getJSONArray(currentKey);
                    for (int d = 0; d < mJSONData.length(); d++) {
                        String innerItem = mJSONData.optString(d);
                        mDeleteSet.add(innerItem);
                    }
                }
            }

            // Paging continues only after a page of more than nine rows with a usable next URL: 10
            // rows and a URL give loadMore true, 9 rows give false. The ptrTriggered reset only
            // happens on the true branch.
            sizeLimit = mDataSetJSON.size();
            if (sizeLimit > 9 && Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
                loadMore = true;
                ptrTriggered = false;
            } else {
                loadMore = false;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            mDataSetJSON = null;
        }
        return mDataSetJSON;
    }

    /**
     * Parses one detail object into a single map, which is returned as a one-element list. Gallery
     * images and forms are cleared first, so they reflect only this response even when parsing
     * fails. On failure the no-data error view replaces the list or scroll view and null is
     * returned.
     */
    @SuppressWarnings({"rawtypes", "unused"})
    @Override
    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseDetailJSON(String json) {
        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDetailData = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
        if (mGalleryImages != null) {
            mGalleryImages.clear();
        } else {
            mGalleryImages = new CopyOnWriteArrayList<String>();
        }
        if (mForms != null) {
            mForms.clear();
        } else {
            mForms = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
        }
        try {
            JSONObject jObject = new JSONObject(json);
            Iterator<?> keys = jObject.keys();
            JSONArray mJSONGalleryImages, mJSONForms;
            ConcurrentHashMap<String, String> dataMap = new ConcurrentHashMap<String, String>();
            while (keys.hasNext()) {
                String currentKey = (String) keys.next();
                // Keys other than the four special ones are copied as strings; "comments" and
                // "ugc_images" are also kept in the map as raw JSON text below.
                if (!currentKey.equalsIgnoreCase("gallerypreview") && !currentKey.equalsIgnoreCase("forms")
                        && !currentKey.equalsIgnoreCase("comments") && !currentKey.equalsIgnoreCase("ugc_images")) {
                    dataMap.put(currentKey, jObject.optString(currentKey));
                } else if (currentKey.equalsIgnoreCase("gallerypreview")) {
                    mJSONGalleryImages = jObject.getJSONArray(currentKey);
                    for (int i = 0; i < mJSONGalleryImages.length(); i++) {
                        String innerItem = mJSONGalleryImages.optString(i);
                        if (mGalleryImages != null && !mGalleryImages.contains(innerItem)) {
                            mGalleryImages.add(innerItem);
                        }
                    }
                } else if (currentKey.equalsIgnoreCase("forms")) {
                    mJSONForms = jObject.getJSONArray(currentKey);
                    for (int i = 0; i < mJSONForms.length(); i++) {
                        JSONObject formObj = mJSONForms.getJSONObject(i);
                        ConcurrentHashMap<String, String> formMap = new ConcurrentHashMap<String, String>();
                        // Every form gets the same localized "book now" label, so two forms with
                        // equal type and section compare equal and the second is dropped.
                        formMap.put("button_name", getApplicationContext().getResources().getString(R.string.book_now));
                        formMap.put("request_type", formObj.optString("request_type"));
                        formMap.put("request_section", formObj.optString("request_section"));
                        if (mForms != null && !mForms.contains(formMap)) {
                            mForms.add(formMap);
                        }
                    }
                } else if (currentKey.equalsIgnoreCase("comments")) {
                    dataMap.put(currentKey, jObject.optString(currentKey));
                    String json_v = jObject.getString("comments");
                    // getComments also stores the result in this.comments, and it keeps the
                    // previous value when the JSON parses to null.
                    this.comments = this.getComments(json_v);
                } else if (currentKey.equalsIgnoreCase("ugc_images")) {
                    dataMap.put(currentKey, jObject.optString(currentKey));
                    String json_v = jObject.getString("ugc_images");
                    // A malformed photo list yields an empty array instead of failing the whole
                    // detail parse.
                    this.photo = this.getUserPhoto(json_v);
                }
            }
            mDetailData.add(dataMap);
        } catch (Exception ex) {
            ex.printStackTrace();
            if (mListView != null) {
                handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
            } else if (mScrollView != null) {
                handleExceptions(mScrollView, offlineBody, loadingDialog, "nodata");
            }
            mDetailData = null;
        }
        return mDetailData;
    }

    /**
     * Inflates resource into mRootLayout and returns what inflate returns, which is mRootLayout
     * itself when that root is non-null. The child with id resid gets match-parent params, so
     * resid must exist in the layout or this throws. resid is saved for setScrollView.
     */
    @Override
    public View setContentView(int resource, int resid) {
        mainScrolId = resid;
        View combinedView = LayoutInflater.from(this).inflate(resource, mRootLayout, true);
        View view = combinedView.findViewById(resid);

        if (params != null) {
            view.setLayoutParams(params);
        }
        return combinedView;

    }

    /**
     * Needs detailView and a prior setContentView(int, int) call. If the view is not a ScrollView
     * the cast failure is caught and mScrollView keeps its old value.
     */
    public void setScrollView() {
        if (detailView != null) {
            try {
				mScrollView = (ScrollView) detailView.findViewById(mainScrolId);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    }

    public void addedToFavToast() {
        UXUtils.showSimpleSnackBar(BaseAppActivity.this, getString(R.string.add_favorites_is_added_message));
    }

    public void existedInFavToast() {
        UXUtils.showSimpleSnackBar(BaseAppActivity.this, getString(R.string.add_favorites_existed_already_message));
    }

    public void addedToCalendarToast() {
        UXUtils.showSimpleSnackBar(BaseAppActivity.this, getString(R.string.std_add_calendar_success_message));
    }

    public void existsInCalendarToast() {
        UXUtils.showSimpleSnackBar(BaseAppActivity.this, getString(R.string.std_error_add_calendar_error_exists_message));
    }

    public void errorToAddCalendarToast() {
        UXUtils.showSimpleSnackBar(BaseAppActivity.this, getString(R.string.std_error_add_calendar_error_message));
    }

    @Override
    public void Log(String message) {

    }

    /**
     * Shows eView on the UI thread; for an ErrorView it first picks the matching symbolic image.
     * An unknown type leaves the image unchanged but still shows the view, and a null type throws
     * only when eView is an ErrorView.
     */
    public void handleExceptions(final View eView, final ProgressDialog pBar,
                                 final String errorType) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (eView != null) {
                    if (eView instanceof ErrorView) {
                        ErrorView errorView = (ErrorView) eView;
                        if (errorType.equalsIgnoreCase("nodata")) {
                            errorView.setSymbolicImage("nodata");
                        } else if (errorType.equalsIgnoreCase("nonet")) {
                            errorView.setSymbolicImage("nonet");
                        } else if (errorType.equalsIgnoreCase("nofavorite")) {
                            errorView.setSymbolicImage("nofavorite");
                        } else if (errorType.equalsIgnoreCase("notloggedin")) {
                            errorView.setSymbolicImage("notloggedin");
                        } else if (errorType.equalsIgnoreCase("nolocationdata")) {
                            errorView.setSymbolicImage("nolocationdata");
                        } else if (errorType.equalsIgnoreCase("noevents")) {
                            errorView.setSymbolicImage("noevents");
                        } else if (errorType.compareToIgnoreCase("disableduser") == 0) {
                            errorView.setSymbolicImage("disableduser");
                        }
                    }
                    eView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Created in onCreate; receives every onActivityResult call.
     */
    private ArrayList<OnResultListener> resultListeners;

    public void addOnResultListener(OnResultListener onResultListener) {
        resultListeners.add(onResultListener);
    }

    public void removeOnResultListener(OnResultListener onResultListener) {
        resultListeners.remove(onResultListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every registered listener sees every result, so each must check its own request code;
        // a listener may remove itself on its result.
        for (OnResultListener onResultListener : new ArrayList<OnResultListener>(resultListeners)) {
            // Null entries are skipped, so a listener list with nulls does not fail.
            if (onResultListener != null) {
                onResultListener.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Starts an image upload to the fixed store-image endpoint as multipart/form-data with the
     * user id resource, the "usergallery" value, a timestamp from the current time, the given ids
     * and the current session token. ImagePicker supplies the image, and onUploadListener is
     * passed to the manager.
     */
    public void takePhoto(String uniquieId, String sectionId, OnUploadListener onUploadListener) {
        ImageUploaderManager imageUploaderManager = new ImageUploaderManager(this,
                new ImageUploader("https://api.photo-host.example/v2/storeimage.php", "multipart/form-data", "android", getResources().getString(R.string.user_id),
                        "usergallery", String.valueOf(System.currentTimeMillis()), uniquieId,
                        sectionId, SessionProvider.getSessionToken(mContext)),
                new ImagePicker(this), onUploadListener);
        imageUploaderManager.start();
    }

    /**
     * Same as the three-argument form, plus hiding listView behind the error view. It also accepts
     * "notloggedin_in4u" and does not accept "noevents".
     */
    public void handleExceptions(final View listView, final View eView, final Dialog pBar,
                                    final String errorType) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (eView != null) {
                    if (eView instanceof ErrorView) {
                        ErrorView errorView = (ErrorView) eView;
                        if (errorType.equalsIgnoreCase("nodata")) {
                            errorView.setSymbolicImage("nodata");
                        } else if (errorType.equalsIgnoreCase("nonet")) {
                            errorView.setSymbolicImage("nonet");
                        } else if (errorType.equalsIgnoreCase("nofavorite")) {
                            errorView.setSymbolicImage("nofavorite");
                        } else if (errorType.equalsIgnoreCase("notloggedin")) {
                            errorView.setSymbolicImage("notloggedin");
                        } else if (errorType.equalsIgnoreCase("notloggedin_in4u")) {
                            errorView.setSymbolicImage("notloggedin_in4u");
                        } else if (errorType.equalsIgnoreCase("nolocationdata")) {
                            errorView.setSymbolicImage("nolocationdata");
                        } else if (errorType.compareToIgnoreCase("disableduser") == 0) {
                            errorView.setSymbolicImage("disableduser");
                        }
                    }
                    eView.setVisibility(View.VISIBLE);
                    if (listView != null) {
                        listView.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Replaces everything in R.id.content with the layout from getResId, which subclasses
     * override; the layout must contain a RelativeLayout with id content.
     */
    protected void inflate() {
        RelativeLayout miaView = (RelativeLayout) this.getLayoutInflater()
                .inflate(getResId(0), null);
        RelativeLayout.LayoutParams paramLayout = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        miaView.setLayoutParams(paramLayout);
        RelativeLayout content = (RelativeLayout) findViewById(R.id.content);
        content.removeAllViews();
        content.addView(miaView);

    }

    /**
     * 0 selects parent_layout and any other value selects drawer_layout; a layout without that id
     * throws here.
     */
    @SuppressWarnings("deprecation")
    protected void requestTransparentRegion(int layoutId) {
        ViewGroup topLayout;
        if (layoutId == 0) {
            topLayout = (ViewGroup) findViewById(R.id.parent_layout);
        } else {
            topLayout = (ViewGroup) findViewById(R.id.drawer_layout);
        }
        topLayout.requestTransparentRegion(topLayout);
    }

    /**
     * Ignores id and always returns the default custom layout unless a subclass overrides it.
     */
    protected int getResId(int id) {
        return R.layout.zentetix_custom_view_layout;
    }

    /**
     * Dismisses the progress dialog and its pending auto-hide first, then releases ad objects and
     * stops location updates before the superclass teardown.
     */
    @Override
    protected void onDestroy() {
        Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY - ONDESTROY - " + Utils.hasBundleValue(getIntent(), "controller_args"));
        hideProgressDialog();
        if (mManager != null) {
            mManager.release();
        }
        if (mAdView != null) {
            mAdView.release();
        }
        if (gps != null) {
            gps.stopUsingGPS();
        }

        if (mContext != null) {
            stopService(new Intent(mContext, GPSTracker.class));
        }
        super.onDestroy();
    }

    /**
     * Runs on the UI thread. When the layout has an ad container it shows it, builds an AdManager
     * from adv_srv_url and banner_pub_id and adds a banner. Without the container, or on
     * IllegalArgumentException, the ad area is hidden.
     */
    public void setAd() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    adLayout = (RelativeLayout) findViewById(R.id.adsdkContent);
                    if (adLayout != null) {
                        adLayout.setVisibility(View.VISIBLE);
                        if (adMap != null) {
                            mManager = new AdManager(getActivity(), adMap.get("adv_srv_url"), adMap.get("banner_pub_id"), true);
                        }
                        onClickShowBanner(BaseAppActivity.mRootLayout);
                    } else {
                        hideAd();
                    }

                } catch (IllegalArgumentException e) {
                    hideAd();
                }
            }
        });
    }

    /**
     * Removes any current banner first, so mAdView is null after that step. A new AdView is
     * created only when view's tag under R.id.id is empty; otherwise the existing mAdView gets
     * this activity as its listener. Any exception hides the ad area.
     */
    public void onClickShowBanner(View view) {
        try {
            if (mAdView != null) {
                removeBanner();
            }
            if (view != null && Utils.isEmpty((String) view.getTag(R.id.id))) {
                mAdView = new AdView(getActivity(), adMap.get("adv_srv_url"), adMap.get("banner_pub_id"), true, true);
            } else {
                mAdView.setAdListener(this);
            }

            if (adLayout != null && mAdView != null) {
                adLayout.addView(mAdView);
            }
        } catch (Exception e) {
            hideAd();
        }

    }

    private void removeBanner() {
        if (mAdView != null && adLayout != null) {
            if (mAdView != null) {
                adLayout.removeView(mAdView);
                mAdView = null;
            }

        }
    }

    /**
     * Falls back to a lookup when adLayout was never assigned, and does nothing if the layout has
     * no ad container.
     */
    public void hideAd() {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        } else {
            View view = findViewById(R.id.adsdkContent);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    public void onClickShowVideoInterstitial(View v) {
        if (mManager != null && v != null) {
            mManager.requestAd();
        }
    }

    @Override
    public void adClicked() {
    }

    @Override
    public void adClosed(Ad ad, boolean completed) {
    }

    /**
     * Shows the ad only when the manager reports it loaded.
     */
    @Override
    public void adLoadSucceeded(Ad ad) {
        if (mManager != null)
            if (mManager.isAdLoaded()) {
                mManager.showAd();
            }
    }

    @Override
    public void adShown(Ad ad, boolean succeeded) {
    }

    /**
     * An empty ad response hides the ad area.
     */
    @Override
    public void noAdFound() {
        hideAd();
    }

    /**
     * Returns flags [server url set, banner id set, interstitial id set]; the second and third are
     * set only when the first is. For example {adv_srv_url:"x", banner_pub_id:""} gives [true,
     * false, false]. Builds a new array and leaves the adBools field unchanged.
     */
    public Boolean[] getAdBooleans(HashMap<String, String> adMap) {
        Boolean[] adBools = {false, false, false};

        if (adMap != null) {
            if (adMap.size() >= 2) {
                if (adMap.containsKey("adv_srv_url") &&
                        adMap.containsKey("banner_pub_id")) {
                    if (Utils.isNotEmpty(adMap.get("adv_srv_url"))) {
                        adBools[0] = true;
                        if (Utils.isNotEmpty(adMap.get("banner_pub_id"))) {
                            adBools[1] = true;
                        }
                        if (adMap.containsKey("interstitial_pub_id")) {
                            if (Utils.isNotEmpty(adMap.get("interstitial_pub_id"))) {
                                adBools[2] = true;
                            }
                        }
                    }
                }
            }
        }
        return adBools;
    }

    /**
     * Runs only while offlineBody exists and is not visible. It places the ad container below the
     * header and the scroll view below the ad container. Both views must be in the layout, or a
     * NullPointerException follows.
     */
    public void adjustBanner(int mainScrollId) {
        if (offlineBody != null && offlineBody.getVisibility() != View.VISIBLE) {
            adLayout = (RelativeLayout) findViewById(R.id.adsdkContent);
            adLayout.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            adParams.addRule(RelativeLayout.BELOW, R.id.header_container);
            adParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            adLayout.setLayoutParams(adParams);
            mScrollView = (ScrollView) findViewById(mainScrollId);
            RelativeLayout.LayoutParams scrollViewParasm = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            scrollViewParasm.addRule(RelativeLayout.BELOW, R.id.adsdkContent);
            mScrollView.setLayoutParams(scrollViewParasm);
        }
    }

    /**
     * Finishes every non-null activity listed as a popup in ActivitiesHolder.
     */
    protected void finishPopups() {
        if (ActivitiesHolder.iPops != null && ActivitiesHolder.iPops.size() > 0) {
            for (Activity activity : ActivitiesHolder.iPops) {
                if (activity != null) {
                    activity.finish();
                }
            }
        }
    }

    /**
     * Same as finishPopups, for the activities in ActivitiesHolder.iActivities.
     */
    protected void finishBookingViewPagers() {
        if (ActivitiesHolder.iActivities != null && ActivitiesHolder.iActivities.size() > 0) {
            for (Activity activity : ActivitiesHolder.iActivities) {
                if (activity != null) {
                    activity.finish();
                }
            }
        }
    }

    /**
     * Parses with Gson; input that parses to null keeps the previous comments. Malformed JSON
     * throws JsonSyntaxException to the caller, which inside parseDetailJSON ends in its error
     * path.
     */
    public UserCommentWrapper getComments(String json) {
        Gson parser = new Gson();
        UserCommentWrapper comments = parser.fromJson(json, UserCommentWrapper.class);
        if (comments != null){
            this.comments = comments;
        }
        return this.comments;
    }

    /**
     * Returns a plain map, so nested values keep whatever types JSONParser produces.
     */
    public HashMap<String, Object> getRatings(String json) {
        HashMap<String, Object> ratings = (HashMap<String, Object>) JSONParser.getInstance().parse(
                json, HashMap.class);

        return ratings;
    }

    public HashMap<String, Object> getFeeds(String json) {
        HashMap<String, Object> feeds = (HashMap<String, Object>) JSONParser.getInstance().parse(json,
                HashMap.class);

        return feeds;
    }

    /**
     * Starts from an empty array, so a parse failure returns an empty array; a JSON null input can
     * still make Gson return null.
     */
    public UserPhotoModel[] getUserPhoto(String json) {
        UserPhotoModel[] ret = {};
        Gson parser = new Gson();
        try {
            ret = parser.fromJson(json, UserPhotoModel[].class);

        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Reads the stored "auth_success" preference; the context argument is not used for the lookup.
     */
    public String getIn4UToken(Context context) {
        return mAppPreference.getString("auth_success");
    }

    /**
     * Pressing OK closes the dialog and finishes the static activity, which may not be this
     * instance.
     */
    public void showOpenGLDialogAndBack(Context context) {
        if (context != null) {
            try {
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setTitle(R.string.opengl_title);
                dialog.setMessage(R.string.opengl_message);
                dialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                });
                dialog.show();
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Picks the currency code in this order: Utils.getCurrencyCode, then a non-empty
     * default_currency setting, then the current value ("USD" at start). currency_symbol is
     * refreshed on every call. Example: an empty code and default_currency "EUR" give "EUR".
     */
    public String getDefCurrency() {
        String currencyCode = Utils.getCurrencyCode(this);
        currency_symbol = Utils.getCurrencySymbol(this);
        if (Utils.isNotEmpty(currencyCode)) {
            DEF_CURRENCY = currencyCode;
        } else {
            if (IPConstants.app_settings.containsKey("default_currency")) {
                if (Utils.isNotEmpty(IPConstants.getKeySafely("default_currency"))) {
                    DEF_CURRENCY = IPConstants.getKeySafely("default_currency");
                }
                if (TextUtils.isEmpty(DEF_CURRENCY)) {
                    DEF_CURRENCY = "USD";
                }
            }
        }
        return DEF_CURRENCY;
    }

    public boolean hasInForYouLogin() {
        return InforYouLoginHelper.hasInForYouLogin();
    }

    /**
     * Stops and drops the tracker so no location updates run in the background; onResume creates a
     * fresh one.
     */
    @Override
    protected void onPause() {
        super.onPause();
        visible = false;
        if (gps != null) {
            gps.stopUsingGPS();
            gps.stopSelf();
            gps = null;
        }
    }

    /**
     * Reclaims the static activity, sends the user to the splash screen when settings are gone,
     * and refreshes the drawer for login state changes made elsewhere.
     */
    @Override
    protected void onResume() {
        super.onResume();
        activity = this;
        checkSettingsStatus();
        visible = true;
        updateLeftMenuUI();
        // Uses the constructor here, while onCreate uses GPSTracker.getInstance.
        if (gps == null && mContext != null) {
            gps = new GPSTracker(mContext);
        }
    }

    public void updateLeftMenuUI() {
        Logger.onChannel(Channel.DEBUG, "% setting left menu from updateLeftMenuUI()");
        setLeftMenu();
        if (menuContainer != null) {
            menuContainer.styleLoginViews();
        }
    }

    /**
     * Empty or null app settings start the splash screen, except when this activity is the splash
     * screen itself, which would otherwise loop.
     */
    private void checkSettingsStatus() {

        if ((IPConstants.app_settings == null || IPConstants.app_settings.size() == 0) &&
                getClass().getSimpleName().compareToIgnoreCase(AppSplashActivity.class.getSimpleName()) != 0) {
            Intent splashIntent = new Intent(this, AppSplashActivity.class);
            NavigationFactory.getInstance().startActivityAfterPermissionRequests(this, splashIntent);
        }
    }

    /**
     * Always returns false; requires menu_drawer to be set.
     */
    public boolean collaspeSlidingMenu() {
        menu_drawer.closeDrawer(Gravity.LEFT);
        return false;
    }

    public void expandSlidingMenu() {
        menu_drawer.openDrawer(Gravity.LEFT);
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Groups rows by sectionKey. Distinct section values are sorted by value through
     * ManipulateDataSets, then each row whose value matches, ignoring case, is added with only
     * title_key, icon_key and android_controller. Rows with sections "B", "A", "B" give the A row,
     * then both B rows in input order. A row without sectionKey throws in the matching loop.
     */
    public CopyOnWriteArrayList<SectionListItem> getSectionedHeaderListData(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet, String sectionKey) {
        CopyOnWriteArrayList<SectionListItem> listData = new CopyOnWriteArrayList<SectionListItem>();
        HashMap<String, String> groupItemMap = new HashMap<String, String>();
        for (ConcurrentHashMap<String, String> map : mDataSet) {
            groupItemMap.put(map.get(sectionKey), map.get(sectionKey));
        }

        Map<String, String> sortedMap = ManipulateDataSets.sortMap(groupItemMap, "byValue");
        Set<Entry<String, String>> entrySet = sortedMap.entrySet();
        for (Entry<String, String> entry : entrySet) {
            String key = entry.getKey();
            for (Map<String, String> map : mDataSet) {
                if (map.get(sectionKey).equalsIgnoreCase(key)) {
                    Map<String, String> newmap = new HashMap<String, String>();
                    newmap.put("title_key", map.get("title_key"));
                    newmap.put("icon_key", map.get("icon_key"));
                    newmap.put("android_controller", map.get("android_controller"));
                    Logger.onChannel(Channel.DEBUG, "### BaseAppActivity : " + map.get("title_key") + ", " + map.get("icon_key") + ", " + map.get("android_controller") + " added to newmap.");
                    SectionListItem item = new SectionListItem(newmap, key);
                    listData.add(item);
                }
            }
        }

        return listData;
    }

    /**
     * Closes an open share panel first, then an open cart panel, and only then runs normal back
     * handling. If a panel reports neither opened nor closed, the press does nothing.
     */
    @Override
    public void onBackPressed() {

        if (sharePanel != null && sharePanel.isOpened()) {
            sharePanel.close();
        } else if (cartPanel != null && cartPanel.isOpened()) {
            cartPanel.close();
        } else if ((sharePanel == null || sharePanel.isClosed()) && (cartPanel == null || cartPanel.isClosed())) {
            onBackButton();
        }
    }

    /**
     * Reads the instance id and configuration from the launching intent and restores the last
     * selected menu position. The container is created only once, but createView runs on every
     * call.
     */
    private View getMenuView() {
        instance_id = ConfigurationUtils.getInstanceId(getIntent());
        configuration = ConfigurationUtils.getConfiguration(getIntent(), getContext());
        controllers = NavigationFactory.getInstance().getControllers(this);

        int val = AppPreference.getInstance(activity).getInt("menu_last_pos");
        if (menuContainer == null) {
            menuContainer = MIAMenuContainerFactory.getContent(controllers, this,
                    this, val);
        }

        return menuContainer.createView();
    }

    /**
     * Looks up the drawer and registers the listener only once, because both steps are guarded by
     * a null check, so repeated calls do not add duplicate listeners. A layout without
     * drawer_layout skips everything after the fragment manager.
     */
    public void setLeftMenu() {
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        if (menu_drawer == null) {
            try {
                menu_drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

                if (menu_drawer != null) {
                    menu_drawer.addDrawerListener(drawerListener);

                    // Returns false so touches reach the drawer's own handling.
                    menu_drawer.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                                    return false;
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        if (menu_drawer != null) {
            if (leftDrawerContainer == null) {
                leftDrawerContainer = (LinearLayout) findViewById(R.id.left_drawer);
            }
            if (menuView == null) {
                if (NavigationHelper.isMenuNavigation() && !NavigationHelper.isChildContainer(activity)) {
                    Logger.onChannel(Channel.DEBUG, "% adding menu view ...");
                    leftDrawerContainer.removeAllViews();
                    menuView = getMenuView();
                    leftDrawerContainer.addView(menuView);
                } else {
                    Logger.onChannel(Channel.DEBUG, "% locking menu view !");
                    menu_drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }

            } else {
                if (menuContainer != null) {
                    Logger.onChannel(Channel.DEBUG, "% styling menu login views");
                    menuContainer.styleLoginViews();
                }
            }

        }
    }

    /**
     * Records the choice and saves the position for the next menu build, then closes the drawer;
     * the navigation itself runs in onMenuClosed.
     */
    @Override
    public void onSectionSelected(String instance_id, String activityName, int position, Intent intent) {
        this.instanceIdForSideMenu = instance_id;
        this.activityName = activityName;
        this.position = position;
        this.intent = intent;
        AppPreference.getInstance(activity).putInt("menu_last_pos", position);
        onCloseMenu();
    }

    @Override
    public void onCloseMenu() {
        this.menu_drawer.closeDrawer(Gravity.LEFT);
    }

    @Override
    public void onMenuClosed() {
        // The "cc_instance_id" case resolves the target by instance id and clears only that case's
        // fields. Otherwise a stored intent with a valid position is started with NO_HISTORY.
        // Clearing the fields stops later drawer closes from navigating again.
        if (instanceIdForSideMenu != null && activityName != null && activityName.equalsIgnoreCase("cc_instance_id")) {
            Logger.onChannel(Channel.DEBUG, "# ENTERING TO 'cc_instance_id' SIDEMENU IMPLEMENTATION");
            Intent _intent = NavigationFactory.getInstance().getIntentByInstance(BaseAppActivity.this, instanceIdForSideMenu);
            NavigationFactory.getInstance().startActivityAfterPermissionRequests(this, _intent);
            instanceIdForSideMenu = null;
            activityName = null;
        } else if (activityName != null && position != -1 && intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            NavigationFactory.getInstance().startActivityAfterPermissionRequests(this, intent);
            activityName = null;
            position = -1;
            intent = null;
        }
    }

    /**
     * Runs unless the intent carries "backDisabled"; the two registration screens always run it.
     * Order: clear a pending tab redirect, finish the activity under login if asked, then close
     * the drawer, pop a fragment, or finish when the back stack is empty.
     */
    private void onBackButton() {
        if (!Utils.hasBundleValue(getIntent(), "backDisabled")
                || this instanceof FacebookRegistrationActivity || this instanceof RegistrationViewActivity) {

            ObjectStore objectStore = new ObjectStore(this);
            // A stored TAB_INTENT_TO entry cancels the close-previous flag for this press and is
            // consumed.
            if (objectStore.contains("TAB_INTENT_TO")) {
                Utils.removeBundleValue(getIntent(), "closePreviousActivityOnBackPressed");
                objectStore.remove("TAB_INTENT_TO");
            }

            if (Utils.hasBundleValue(getIntent(), "closePreviousActivityOnBackPressed") && Utils.getBundleValue(getIntent(), "closePreviousActivityOnBackPressed").toString().equalsIgnoreCase("true")) {
                if (UIService.activityUnderLogin != null) {
                    UIService.activityUnderLogin.finish();
                }
            }
            // Assumes fragmentManager was set by setLeftMenu; a layout without a drawer skips the
            // drawer check.
            if (menu_drawer != null && menu_drawer.isDrawerOpen(Gravity.LEFT)) {
                menu_drawer.closeDrawer(Gravity.LEFT);
            } else {
                int fragmentsCounts = fragmentManager.getBackStackEntryCount();
                if (fragmentsCounts == 0) {
                    finish();
                } else {
                    fragmentManager.popBackStackImmediate();
                }
            }
        }
    }

    /**
     * Pass the caller's title and message into showProgressDialog, which takes no arguments.
     */
    private String titleToUse = null, messageToUse = null;

    /**
     * The values are cleared right after, so a later plain call shows the default text. If a
     * dialog is already showing, the call is ignored and the arguments are dropped.
     */
    public void showProgressDialogWithArgs(String title, String message) {
        titleToUse = title;
        messageToUse = message;
        showProgressDialog();
        titleToUse = null;
        messageToUse = null;
    }


    /**
     * Set while a dialog is shown and reset by hideProgressDialog, so repeated show calls neither
     * stack dialogs nor post extra timers.
     */
    private boolean firstTimeCalled = false;

    public void showProgressDialog() {

        if (!firstTimeCalled) {

            // Set a flag to indicate we aren't calling showProgressDialog for the first time.
            firstTimeCalled = true;

            // Attempt to show the ProgressDialog.
            try {
                // A finishing activity gets no dialog, but the auto-hide timer below is still
                // posted.
                if (!isFinishing()) {

                    // If we don't have a "loadingDialog" instance field, create a new ProgressDialog.
                    if (loadingDialog == null) {
                        loadingDialog = new ProgressDialog(this, R.style.MaterialDialog);
                        loadingDialog.setCancelable(false);
                        loadingDialog.setCanceledOnTouchOutside(false);
                        loadingDialog.setIndeterminate(true);
                        loadingDialog.setOwnerActivity(BaseAppActivity.this);
                    }

                    // A null title shows no title; the message defaults to the loading string.
                    loadingDialog.setTitle(titleToUse);
                    if (messageToUse != null) {
                        loadingDialog.setMessage(messageToUse);
                    } else {
                        loadingDialog.setMessage(getString(R.string.loading));
                    }
                    loadingDialog.show();

                }
            } catch (Throwable e) {
                // A failure to show drops the dialog so the next call builds a new one.
                loadingDialog = null;

            }

            // Hide the dialog automatically after ten seconds.
            try {
                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                }
                if (runnable == null) {
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                        }
                    };
                }
                // Delay in milliseconds: 10 * 1000 = 10000, so about ten seconds.
                handler.postDelayed(runnable, 10 * 1000);
            } catch (Throwable e) {
                handler = null;
                runnable = null;
            }
        }

    }

    /**
     * Created once and reused, so removeCallbacks in hideProgressDialog matches the posted task.
     */
    private Runnable runnable;

    /**
     * Resets the show gate first, so the next show works even when dismissing fails. With no
     * dialog the early return also skips removing the timer, which later runs this method again
     * with no effect.
     */
    public void hideProgressDialog() {
        firstTimeCalled = false;

        // Attempt to hide the ProgressDialog.
        try {
            if (!isFinishing()) {
                if (loadingDialog == null)
                    return;
                loadingDialog.dismiss();

            }

        } catch (Throwable e) {
            e.printStackTrace();
            loadingDialog = null;

        }

        try {
            // handler is null when no dialog was ever shown; the exception is caught.
            handler.removeCallbacks(runnable);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Subclasses build their screen content here.
     */
    @Override
    public abstract void onCreateContentView();

}
