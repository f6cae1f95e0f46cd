package com.zentetix.miacore.core;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Voucher screen that pages through status lists, with either a title indicator or a custom tab
 * bar as navigation.
 */
public class VouchersViewPagerActivity extends ZenteTixListActivity {

    /**
     * A custom indicator to go along with the ViewPager
     */
    private TitlePageIndicator mIndicator;
    /**
     * A static reference to the last created instance, so getPagerActivity returns it even after
     * that activity is destroyed.
     */
    private static VouchersViewPagerActivity pagerActivity;

    //**START -- TABS IMPLMENTATION FOR INDICATOR VIEW PAGER COMPATIBILITY**//

    private TabIndicatorView tivIndictor;

    private List<SingleTabView> currentTabs = new ArrayList<SingleTabView>();
    /**
     * Must match the number of tabs produced by generateVoucherTabs. selectTab indexes currentTabs
     * up to this value, and it rises to 4 only when gifted vouchers are enabled.
     */
    private int limit_tabs = 3;

//**END -- TABS IMPLMENTATION FOR INDICATOR VIEW PAGER COMPATIBILITY**//

    @Override
    public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
        // No need to implement
    }

    @Override
    public void setVariablesForDataSets() {
        // No need to implement

    }

    @Override
    public void resetParams() {
        // No need to implement
    }

    /**
     * The pager widget, which handles animation and allows swiping horizontally
     * to access previous and next pages.
     */
    private ViewPager mPager;

    /**
     * Current page in the ViewPager
     */
    protected int mCurrentPage = 0;


    /**
     * Marks the tab at the given position as selected and deselects the others.
     */
    private void selectTab(int position) {
        if (tivIndictor != null) {
            SingleTabView tab = currentTabs.get(position);
            tab.setOnClickListener(tabClickListener);
            tivIndictor.setTabByIndex(position);
            tab.setSelected(true);
            // Invalidated after setting the selection so the indicator redraws at the new index.
            dynamicTab.invalidateTabIndicatorView(position);

            for (int i = 0; i < limit_tabs; i++) {

                if (i != position) {
                    currentTabs.get(i).setSelected(false);
                }
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pager and indicator views must exist before onCreateContentView looks them up.
        setContentView(R.layout.pageviewer_pagetitles_events, R.id.pageviewer_pagetitles_events);
        pagerActivity = this;
        onCreateContentView();
    }

    private void generateVoucherTabs() {
        tabIndicatorLayout = (LinearLayout) findViewById(R.id.vtabs_container);
        dynamicTab = new DynamicTabView(getActivity());
        tabIndicatorLayout.addView(dynamicTab);
        // Dynamic Tab Implementation for view pager
        currentTabs = dynamicTab.addTabs(VoucherListTabs.getTabNames(mContext), widthDevice, true, true);
        tivIndictor = (TabIndicatorView) dynamicTab.findViewById(R.id.tivIndictor);
        int loopLen = currentTabs.size();
        if (loopLen > 0) {
            for (int i = 0; i < loopLen; i++) {
                SingleTabView tab = currentTabs.get(i);
                tab.setOnClickListener(tabClickListener);
            }
        }


    }

    @Override
    public void onCreateContentView() {
        try {

            generateVoucherTabs();

            //set the background
            if (IPConstants.app_settings.containsKey("app_custom_booking_activities_bg")) {
                bgContainer.loadImage(IPConstants.getKeySafely("app_custom_booking_activities_bg"), true, null);
            }

            // Everything below runs inside one try, so a failure stops the rest of the setup with
            // only a logged trace; the tab colour is applied on its own and may be skipped.
            mIndicator = (TitlePageIndicator) findViewById(R.id.indicator);
            // Change background color
            try {
                mIndicator.setBackgroundDrawable(new ColorDrawable(ColorParser.parseColor(IPConstants.app_settings.get("app_event_tabs_color"))));
            } catch (Exception colorEx) {
                colorEx.printStackTrace();
            }

            if (IPConstants.app_settings.containsKey("app_std_title_event_tabs_color")) {
                mIndicator.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_event_tabs_color")));
                mIndicator.setFooterColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_event_tabs_color")));
                mIndicator.setSelectedColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_event_tabs_color")));
            }

            // Set triangle as footer indicator type
            mIndicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Triangle);
            mIndicator.setFooterIndicatorHeight(10);
            // Set footer line height.
            mIndicator.setFooterLineHeight(5);

            mIndicator.setOnPageChangeListener(new PageListener());

            mPager = (ViewPager) findViewById(R.id.pager);

            // Set the OnPageChangeListener to handle the selected page
            mPager.setOnPageChangeListener(new PageListener());

            // Initialize the view pager adapter
            VouchersViewPagerAdapter mAdapter = new VouchersViewPagerAdapter(
                    getSupportFragmentManager(), VoucherListTabs.getTitles(mContext));

			/*
             * Add or remove the status based on the settings
			 */

            ArrayList<Integer> status = new ArrayList<Integer>();

            // The list order sets the page order: 0, then 3 if gifted vouchers are enabled, then
            // 1, then 2.
            status.add(0);

            if (IPConstants.app_settings.containsKey("app_has_gifted_vouchers") &&
                    IPConstants.getKeySafely("app_has_gifted_vouchers").equalsIgnoreCase("YES")) {

                status.add(3);
                limit_tabs = 4;
            }

            status.add(1);

            status.add(2);

            mAdapter.setStatus(status);

            mPager.setAdapter(mAdapter);
            mIndicator.setViewPager(mPager, mCurrentPage);

            boolean isVPIVisible = true;
            // Setting "yes" swaps the title indicator for the tab bar and moves the pager and
            // offline body below the bar.
            if (IPConstants.app_settings.containsKey("indicator_as_bread_crumb")) {
                String tabType = IPConstants.getKeySafely("indicator_as_bread_crumb");
                if (Utils.isNotEmpty(tabType) && tabType.equalsIgnoreCase("yes")) {
                    isVPIVisible = false;
                }
            }

            int tabBarId = R.id.vtabs_container;
            if (isVPIVisible) {
                mIndicator.setVisibility(View.VISIBLE);
                tabIndicatorLayout.setVisibility(View.GONE);
            } else {
                mIndicator.setVisibility(View.GONE);
                tabIndicatorLayout.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams pagerParams = (RelativeLayout.LayoutParams) mPager.getLayoutParams();
                pagerParams.addRule(RelativeLayout.BELOW, tabBarId);
                mPager.setLayoutParams(pagerParams);
                RelativeLayout.LayoutParams eViewParams = (RelativeLayout.LayoutParams) offlineBody.getLayoutParams();
                eViewParams.addRule(RelativeLayout.BELOW, tabBarId);
                offlineBody.setLayoutParams(eViewParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static VouchersViewPagerActivity getPagerActivity() {
        return pagerActivity;
    }

    /**
     * Page change listener
     */
    private class PageListener extends ViewPager.SimpleOnPageChangeListener {
        /**
         * Two separate listener instances are attached, one to the indicator and one to the pager,
         * so a page change can reach this method from both.
         */
        @Override
        public void onPageSelected(int position) {
            mCurrentPage = position;
            // Update controls
            selectTab(position);
            // Update indicator
            mIndicator.setViewPager(mPager, position);

        }
    }

    @Override
    public void offlineListView() {
        //No need to implement.
    }

    @Override
    public int getRowLayout() {
        //No need to implement
        return 0;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    // TAB LISTENER IMPLEMENTATION FOR CONTROLLER VIEW PAGER
    private android.view.View.OnClickListener tabClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            try {
                if (view instanceof SingleTabView) {
                    SingleTabView tab = (SingleTabView) view;
                    // The tag holds the tab index as a String; a non-numeric tag throws and is
                    // logged, and the click is ignored.
                    CharSequence textContent = (String) tab.getTag();
                    int tabIndex = Integer.valueOf(textContent.toString());
                    CharSequence idContent = (String) tab.getTag(R.id.id);
                    String tabUniqueId = (idContent == null) ? null : idContent.toString();
                    if (Utils.isNotEmpty(tabUniqueId) && tabIndex > -1) {
                        if (mIndicator != null)
                            mIndicator.setViewPager(mPager, tabIndex);
                    }
                    // Set even when the pager is not moved, so mCurrentPage can differ from the
                    // page actually shown.
                    mCurrentPage = tabIndex;
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    };

    @Override
    protected void onStop() {
        // The session is ended unconditionally, while onStart registers Flurry only when the key
        // string is non-empty.
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (getResources().getString(R.string.flurry_key).length() > 0) {
            Utils.registerFlurryAgent(this);
        }
    }
}
