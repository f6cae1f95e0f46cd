/*
 * Base activity that builds each page when it is created and offers helpers for the navigation
 * title, the map screen, marker info views and the last known position. onCreate calls setAppView,
 * which runs a fixed sequence: inflate the layout, then look up shared views, ads, navigation bar,
 * error view, tab strip and background, then choose a title or logo. Styling values come from
 * IPConstants settings, and page data comes from the launching intent's extras. The header view is
 * assigned by setMainNavigationBar, and every navigation-text method reads it, so those methods
 * only work after the bar has been built.
 */
package com.zentetix.miacore.core;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Base activity that sets up the standard structure of a page: navigation bar, content, error view and background.
 */
public abstract class ZenteTixActivity extends BaseAppActivity {

    /**
     * Name from the intent's tutorial_key extra; reset to empty each time setMainNavigationBar
     * builds a bar, and a non-empty value makes the tutorial button visible.
     */
    private String tutorial_json_name;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds the whole page right after the base setup, so subclasses get a ready view
        // hierarchy once super.onCreate returns.
        setAppView();
    }

    @Override
    protected void onDestroy() {
        // Unregisters this activity's simple class name from the UIService level stack, pairing
        // the page's lifetime with its stack entry.
        super.onDestroy();
        //removes activity level from stack
        UIService.removeActivityToLevelStack(ZenteTixActivity.this.getClass().getSimpleName());
    }

    public void setBreadCrumb() {
        // Finds the tab container through the tabId resource, hides it and adds a fresh
        // DynamicTabView, so breadcrumbs stay invisible until something makes the container
        // visible.
        tabIndicatorLayout = (LinearLayout) findViewById(tabId);
        tabIndicatorLayout.setVisibility(View.GONE);
        dynamicTab = new DynamicTabView(getActivity());
        tabIndicatorLayout.addView(dynamicTab);
    }

    public void setErrorView() {

        // The error view starts hidden, and its retry button is kept in tvRetry so other code can
        // attach a handler later.
        offlineBody = (ErrorView) findViewById(R.id.eView);
        offlineBody.setVisibility(View.GONE);
        tvRetry = (Button) offlineBody.findViewById(R.id.tvButtonRetry);

    }

    public void setContentView() {
        // Layout resource comes from getResId(0); it must be set before any findViewById in
        // setAppView, and the left menu is attached immediately after it.
        setContentView(getResId(0));
        setLeftMenu();

    }

    public void setMovFox() {

        // Ads are set up only when the intent carries an adMap extra and the first two flags from
        // getAdBooleans are both true; a cast or parsing failure is printed and the page continues
        // without ads.
        if (Utils.hasBundleValue(getIntent(), "adMap")) {
            try {
                adMap = (HashMap) getIntent().getSerializableExtra("adMap");
                adBools = getAdBooleans(adMap);
                if (adBools[0] && adBools[1])
                    setAd();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setCommonParams() {
        mRootLayout = (RelativeLayout) findViewById(R.id.parent_layout);

    }

    public void setAppBackground() {
        // The background image key comes from the main_bg setting and is scaled with CENTER_CROP;
        // a failure is printed and leaves the view's default background.
        bgContainer = (MemCacheableImageView) findViewById(R.id.background_container);
        try {
            bgContainer.loadImage(IPConstants.getKeySafely("main_bg"), true, null);
            bgContainer.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setAppView() {
        // Order matters: the content view must exist before views are looked up, and
        // setMainNavigationBar must assign header before the title/logo choice at the end of this
        // method uses it.
        setContentView();
        setCommonParams();
        setMovFox();
        setMainNavigationBar(headerId);
        setNavigationButtons();
        setErrorView();
        setBreadCrumb();

        setAppBackground();
        // Title resolution: the title_key extra is mapped through IPConstants, then used as the
        // name of a string resource after StringUtils normalisation; if that lookup throws, the
        // exception is printed and title keeps its earlier value.
        String title = "";
        try {
            Object titleObj = Utils.getBundleValue(getActivity().getIntent(), "title_key");
            if (titleObj != null)
                title = IPConstants.getKeySafely(titleObj.toString());


            title = getContext().getResources().getString(getContext().getApplicationContext().getResources().getIdentifier(StringUtils.normalizeForLocalization(title), "string", getContext().getPackageName()));


        } catch (Exception e) {
            e.printStackTrace();
        }

        // When both lookups left nothing, the raw title_internal extra is used, or an empty title
        // if that extra is absent.
        if (title == null || title.equalsIgnoreCase("")) {
            Object titleObj = Utils.getBundleValue(getIntent(), "title_internal");
            if (titleObj != null)
                title = titleObj.toString();
            else
                title = "";
        }


        int color = ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));
        // The logo is shown only when app_navbar_uses_logo is present and not equal to NO,
        // ignoring case; a missing key or NO shows the resolved title text in the nav icon colour.
        if (IPConstants.app_settings.containsKey("app_navbar_uses_logo")
                && IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("NO") != 0)
            disableNavText();
        else {
            ableNavText(title, color);
        }
    }

    /**
     * Shows the given text in the center of the navigation bar instead of the logo, using the configured
     * title font and size. Use {@link ZenteTixActivity#disableNavText()} to show the logo instead.
     *
     * @param text     the title text
     * @param resColor the text color
     */
    public void ableNavText(String text, int resColor) {

        // Hides the logo so the title alone fills the centre of the bar; disableNavText does the
        // reverse.
        TextView name = (TextView) header.findViewById(R.id.text_center);
        ImageView logo = (ImageView) header.findViewById(R.id.logo_container);
        logo.setVisibility(View.GONE);
        name.setVisibility(View.VISIBLE);
        name.setText(text);
        Logger.onChannel(Channel.DEBUG, "navigation title : " + text);

        String value = IPConstants.getKeySafely("app_std_navbar_title_font");
        // A missing font setting is passed to FontManager as an empty name instead of null.
        name.setTypeface(FontManager.getInstance(mContext).getFont(value != null ? value.toString() : ""));

        float textSize;
        String textSize_s = IPConstants.getKeySafely("app_std_navbar_title_font_size");
        // The size setting is read as sp; a missing or non-numeric value falls back to 16 sp and
        // prints the parse error.
        try {
            textSize = Float.parseFloat(textSize_s);
        } catch (Exception e) {
            textSize = 16;
            e.printStackTrace();
        }
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        name.setTextColor(resColor);
    }

    /**
     * Same swap to text as ableNavText but keeps the view's current font and size, changing only
     * text and colour.
     */
    public void ableNavTextColor(String text, int resColor) {

        TextView name = (TextView) header.findViewById(R.id.text_center);
        ImageView logo = (ImageView) header.findViewById(R.id.logo_container);
        logo.setVisibility(View.GONE);
        name.setVisibility(View.VISIBLE);
        name.setText(text);
        Logger.onChannel(Channel.DEBUG, "navigation title : " + text);
        name.setTextColor(resColor);
    }

    /**
     * Variant taking an explicit typeface; unlike the other variants it does not log the title.
     */
    public void ableNavTextColor(String text, int resColor, Typeface font) {

        TextView name = (TextView) header.findViewById(R.id.text_center);
        ImageView logo = (ImageView) header.findViewById(R.id.logo_container);
        logo.setVisibility(View.GONE);
        name.setVisibility(View.VISIBLE);
        name.setText(text);
        name.setTypeface(font);
        name.setTextColor(resColor);
    }

    /**
     * Only replaces the text; visibility of the title and logo is left as it was, so the text
     * stays hidden if the logo is showing.
     */
    public void ableNavText(String text) {
        TextView name = (TextView) header.findViewById(R.id.text_center);
        name.setText(text);
        Logger.onChannel(Channel.DEBUG, "# navigation title : " + text);
    }

    public TextView getNavBarTextView() {
        return (TextView) header.findViewById(R.id.text_center);
    }

    public ImageView getNavBarImageView() {
        return (ImageView) header.findViewById(R.id.logo_container);
    }

    /**
     * Shows the logo and hides the centre title; both views live in header, so the bar must have
     * been built first.
     */
    public void disableNavText() {
        TextView name = (TextView) header.findViewById(R.id.text_center);
        ImageView logo = (ImageView) header.findViewById(R.id.logo_container);
        logo.setVisibility(View.VISIBLE);
        name.setVisibility(View.GONE);
    }

    /**
     * Sets up the navigation bar shared by the application pages:
     * -background color or image
     * -app logo, sized to the bar height
     * -map and filter buttons (hidden) and the tutorial button
     */

    public void setMainNavigationBar(int viewId) {

        // Only NumberFormatException is caught here; other failures propagate to the caller. With
        // viewId -1 nothing is built and header stays unassigned.
        try {
            if (viewId != -1) {
                params.addRule(RelativeLayout.BELOW, viewId);
                params.addRule(RelativeLayout.ABOVE, R.id.adsdkContent);
                headerContainer = (LinearLayout) findViewById(viewId);
                // The bar height is fixed at 56 dp converted to pixels; for example, at density 2
                // headH is 112 px, and every logo size below is derived from it.
                int headH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56,
                        getActivity().getResources().getDisplayMetrics());

                RelativeLayout.LayoutParams headerParams = (RelativeLayout.LayoutParams) headerContainer
                        .getLayoutParams();
                headerParams.height = headH;
                headerContainer.setLayoutParams(headerParams);


                // Inflated with attachToRoot false and then added explicitly, so the container
                // keeps the inflated layout params; both views are made transparent so the
                // container's own background shows.
                header = LayoutInflater.from(this).inflate(R.layout.main_navbar, headerContainer, false);
                header.setBackgroundColor(Color.TRANSPARENT);
                headerContainer.addView(header);
                headerContainer.setBackgroundColor(Color.TRANSPARENT);

                int navBarColor = ColorParser
                        .parseColor(IPConstants.getKeySafely("app_navbar_color"));

                // A configured background image takes priority; the app_navbar_color value is used
                // only when BitmapLoader returns no drawable.
                Drawable navbarBg = BitmapLoader.getImage(IPConstants.getKeySafely("app_std_navbar_image_bg"),
                        getActivity());
                if (navbarBg != null)
                    headerContainer.setBackgroundDrawable(navbarBg);
                else
                    headerContainer.setBackgroundColor(navBarColor);


                // tintColor is kept for the tutorial icon and any other nav icons that read it.
                tintColor = ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));


                mappa = (AwesomeTextView) headerContainer.findViewById(R.id.tvbtn_mappa);
                mappa.setVisibility(View.GONE);

                ImageManager imageManager = new ImageManager(getActivity());
                Bitmap bitmap = imageManager.getImageF("app_logo");

                logoContainer = (ImageView) headerContainer.findViewById(R.id.logo_container);

                if (bitmap != null) {
                    logoContainer.setImageBitmap(bitmap);


                    // Logo sizing: pad is 4 dp, the full height leaves pad above and below, and
                    // the small height is half the bar minus one pad. At density 2: pad 8, full
                    // 112-16 = 96 px, small 56-8 = 48 px.
                    float pad = 4 * getResources().getDisplayMetrics().density;
                    float imageHeight = headH - pad - pad;

                    float imageHeightSmall = headH / 2f - pad; //half toolbar height

                    float aspectRatio = (float) bitmap.getWidth() / (float) bitmap.getHeight();

                    float ratioNorm = 1;

                    // Aspect ratio picks the height: up to 1 (square or tall) uses the full
                    // height, 3 or more (wide) uses the small height, and values between
                    // interpolate.
                    if (aspectRatio <= 1){
                        //tall
                        imageHeight = imageHeight;
                    }else if (aspectRatio >= 3){
                        //flat
                        imageHeight = imageHeightSmall;
                    }else{
                        //somewhere in between

                        float factor = aspectRatio;
                        factor -= 1;
                        // Interpolation weight falls linearly from 1 at ratio 1 to 0 at ratio 3;
                        // for example, ratio 2 gives factor 1 and ratioNorm 0.5.
                        ratioNorm = 1 - 0.5f * factor;


                        //correct for error here
                        if (ratioNorm <= 0.005f) ratioNorm = 0f;
                        // Values within 0.005 of either end are snapped to exactly 0 or 1.
                        if (ratioNorm >= 0.995f) ratioNorm = 1f;

                        // With ratio 2 at density 2: 48 + (96 - 48) * 0.5 = 72 px high.
                        imageHeight = imageHeightSmall + ((imageHeight - imageHeightSmall) * ratioNorm);


                    }


                    // Width keeps the bitmap's proportions; the 72 px example with ratio 2 gives
                    // 144 px wide.
                    int actualWidth = (int) (imageHeight * aspectRatio);


                    // Logo is centred between the left and right button groups of the bar layout.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(actualWidth, (int) imageHeight);
                    params.addRule(RelativeLayout.RIGHT_OF, R.id.left_layout);
                    params.addRule(RelativeLayout.LEFT_OF, R.id.right_layout);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    logoContainer.setLayoutParams(params);

                }

                sepColor = ColorParser
                        .parseColor(IPConstants.getKeySafely("app_std_android_menu_separator_color"));


                spinner = (AwesomeTextView) headerContainer.findViewById(R.id.tvspinner_filter);
                spinner.setVisibility(View.GONE);

                tutorial = (AwesomeTextView) headerContainer.findViewById(R.id.tutorialButton);


                tutorial.setIconColor(tintColor);
                //add the tutorial functionality
                tutorial.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The tutorial button always opens TutorialActivity from mContext.
                        startActivity(new Intent(mContext, TutorialActivity.class));
                    }
                });

                tutorial_json_name = "";

                // Both the intent and its extras are null-checked before reading, so an activity
                // started without extras simply gets no tutorial button.
                if (getIntent() != null && getIntent().getExtras() != null) {
                    if (getIntent().getExtras().containsKey("tutorial_key"))
                        tutorial_json_name = getIntent().getExtras().getString("tutorial_key");
                }
                // When no tutorial name is given the button keeps whatever visibility the layout
                // defines.
                if (tutorial_json_name != null && tutorial_json_name.length() > 0)
                    setTutorialButtonVisibility(true);
            }


        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }



    public void onMapClicked(String mLat, String mLng) {
        // Without a connection, haveNet is cleared and an offline toast is shown instead of
        // opening the map.
        if (haveNetConnection()) {
            haveNet = true;
            try {
                // GPSTracker is created lazily and reused on later clicks.
                if (gps == null)
                    gps = new GPSTracker(getActivity());

                Intent mapIntent;

                mapIntent = new Intent(this, LocationsOnMapActivity.class);

                // SINGLE_TOP with CLEAR_TOP reuses an existing map activity in the task and
                // removes activities above it instead of stacking a new copy.
                mapIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                mapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Every extra of this page is forwarded to the map except isTab and has_login,
                // compared ignoring case; if the intent has no extras, the exception is printed
                // and no map is opened.
                Set<String> keys = getIntent().getExtras().keySet();
                for (String key : keys) {
                    if (getIntent().getExtras().containsKey(key)) {

                        if (!(key.equalsIgnoreCase("isTab") || key.equalsIgnoreCase("has_login"))) {



                            Utils.copyBundleValue(key, getIntent().getExtras().get(key), mapIntent);
                        }
                    }
                }



                // Coordinates are forwarded only when non-empty and not written as 0, 0.0 or 0.00;
                // for example, "45.1" is copied while "0.0" leaves the lat extra from the loop
                // unchanged.
                if ((mLat != null && mLat.length() > 0)
                        && !(mLat.equalsIgnoreCase("0") || mLat.equalsIgnoreCase("0.0") || mLat.equalsIgnoreCase("0.00"))) {
                    Utils.copyBundleValue("lat", mLat, mapIntent);
                }
                if ((mLng != null && mLng.length() > 0)
                        && !(mLng.equalsIgnoreCase("0") || mLng.equalsIgnoreCase("0.0") || mLng.equalsIgnoreCase("0.00"))) {
                    Utils.copyBundleValue("lng", mLng, mapIntent);
                }

                // Marks the map screen as opened from this page.
                Utils.copyBundleValue("isChild", true, mapIntent);

                Object controller_args = Utils.getBundleValue(getActivity().getIntent(),
                        "controller_args");
                Object context_args = Utils.getBundleValue(getActivity().getIntent(),
                        "context_args");
                Object legacy_args = Utils.getBundleValue(getActivity().getIntent(),
                        "legacy_args");

                // These three arguments are copied again as strings, replacing any non-string
                // copies made by the loop above.
                if (controller_args != null)
                    Utils.copyBundleValue("controller_args", controller_args.toString(), mapIntent);
                if (context_args != null)
                    Utils.copyBundleValue("context_args", context_args.toString(), mapIntent);
                if (legacy_args != null)
                    Utils.copyBundleValue("legacy_args", legacy_args.toString(), mapIntent);


                // The map activity starts only after NavigationFactory has handled any permission
                // requests it needs.
                NavigationFactory.getInstance().startActivityAfterPermissionRequests(this, mapIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            haveNet = false;
            showOfflineToast3();
        }

    }


    /**
     * Shows/hides the tutorial button of the navigation bar
     *
     * @param isVisible
     */
    public void setTutorialButtonVisibility(boolean isVisible) {
        // Requires the tutorial field, which only setMainNavigationBar assigns.
        tutorial.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public Object[] inflateMarkerView(String address, String placeName, View rootView,
                                      Marker marker) {
        // Default result pairs the caller's rootView with the marker; it is replaced only if the
        // custom view is completely built, so any exception returns the original view.
        Object[] obj = new Object[]{rootView, marker};

        try {
            if (Utils.isNotEmpty(address)) {
                // A custom info view is built only for a non-empty address; otherwise the default
                // pair is returned untouched.
                View view = mLayoutInflater.inflate(R.layout.info_current_location, null);

                TextView ivMarker = ((TextView) view.findViewById(R.id.ivAddress));
                ivMarker.setVisibility(View.VISIBLE);

                TextView tvAddressTitle = ((TextView) view.findViewById(R.id.currentPlaceTitle));

                if (Utils.isNotEmpty(placeName)) {
                    tvAddressTitle.setVisibility(View.VISIBLE);
                    tvAddressTitle.setText(placeName != null ? placeName.toUpperCase() : "");

                    // Title size, colour and font are each applied only when their app_settings
                    // key exists; a non-numeric size throws and sends the method to the catch,
                    // returning the default pair.
                    if (IPConstants.app_settings.containsKey("app_std_title_table_size")) {
                        tvAddressTitle.setTextSize(Float.valueOf(IPConstants
                                .getKeySafely("app_std_title_table_size")));
                    }
                    if (IPConstants.app_settings.containsKey("app_std_title_table_color")) {
                        tvAddressTitle.setTextColor(ColorParser
                                .parseColor(IPConstants.getKeySafely("app_std_title_table_color")));
                    }


                    //Add Title Font if is present
                    if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")) {
                        String fontName = IPConstants
                                .getKeySafely("app_std_title_table_font_android");
                        Typeface tvTitleTypeface = FontManager.getInstance(mContext).getFont(
                                fontName);
                        tvAddressTitle.setTypeface(tvTitleTypeface);
                    }
                } else {
                    tvAddressTitle.setVisibility(View.GONE);
                }
                TextView tvAddress = (TextView) view.findViewById(R.id.currentLocaionAddress);
                if (Utils.isNotEmpty(address)) {
                    tvAddress.setVisibility(View.VISIBLE);
                    tvAddress.setText(address);
                    // Subtitle styling follows the same per-key rule as the title, using the
                    // subtitle settings.
                    if (IPConstants.app_settings.containsKey("app_std_subtitle_table_size")) {
                        tvAddress.setTextSize(Float.valueOf(IPConstants
                                .getKeySafely("app_std_subtitle_table_size")));
                    }
                    if (IPConstants.app_settings.containsKey("app_std_subtitle_table_color")) {
                        tvAddress.setTextColor(ColorParser
                                .parseColor(IPConstants
                                        .getKeySafely("app_std_subtitle_table_color")));
                    }
                    //Add Subtitle Font if is present
                    if (IPConstants.app_settings.containsKey("app_std_subtitle_table_font_android")) {
                        String fontName = IPConstants
                                .getKeySafely("app_std_subtitle_table_font_android");
                        Typeface tvSubtitleTypeface = FontManager.getInstance(mContext).getFont(
                                fontName);
                        tvAddress.setTypeface(tvSubtitleTypeface);
                    }


                } else {
                    tvAddress.setVisibility(View.GONE);
                }


                TextView ivDisclosure = ((TextView) view.findViewById(R.id.disclosure_icon));
                ivDisclosure.setVisibility(View.VISIBLE);


                // Both icon views use webFont at 20 and grey, with glyphs taken from the icon
                // settings; without a webFont the disclosure icon is hidden while the marker icon
                // stays visible unstyled.
                if (webFont != null) {


                    ivMarker.setTypeface(webFont);
                    ivDisclosure.setTypeface(webFont);
                    ivMarker.setTextColor(getApplicationContext().getResources().getColor(
                            R.color.grey));
                    ivDisclosure.setTextColor(getApplicationContext().getResources().getColor(
                            R.color.grey));
                    ivMarker.setTextSize(20);
                    ivDisclosure.setTextSize(20);


                    ivMarker.setText(Html.fromHtml(Utils.getIconCharacter(IPConstants
                            .getKeySafely("icon_marker_location"))));
                    ivDisclosure.setText(Html.fromHtml(Utils.getIconCharacter(IPConstants
                            .getKeySafely("icon_disclosure1"))));


                } else {
                    ivDisclosure.setVisibility(View.GONE);
                }


                // Result array keeps the order view, marker; callers read index 0 as the view and
                // index 1 as the marker.
                obj = new Object[]{view, marker};
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    public double[] getGPS() {
        LocationManager lm = (LocationManager) getContext().getSystemService(
                Context.LOCATION_SERVICE);
        // Only enabled providers are listed.
        List<String> providers = lm.getProviders(true);

        /* Loop over the providers backwards and stop at the first one with a last known location */
        Location l = null;

        // Providers are tried from the end of the list, and the first one with a cached fix wins;
        // the permission check runs on each pass, and with neither location permission no provider
        // is queried.
        for (int i = providers.size() - 1; i >= 0; i--) {

            if (PermissionManager.getInstance().checkPermission(
                    this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    || PermissionManager.getInstance().checkPermission(
                    this, Manifest.permission.ACCESS_FINE_LOCATION)) {

                // getLastKnownLocation returns a cached fix without starting updates, so the value
                // can be old or absent.
                l = lm.getLastKnownLocation(providers.get(i));

                if (l != null)
                    break;
            }
        }

        // Index 0 is latitude and index 1 longitude; with no fix the result stays {0, 0}, the same
        // zero value onMapClicked declines to forward.
        double[] gps = new double[]{0, 0};
        if (l != null) {
            gps[0] = l.getLatitude();
            gps[1] = l.getLongitude();
        }

        return gps;
    }
}
