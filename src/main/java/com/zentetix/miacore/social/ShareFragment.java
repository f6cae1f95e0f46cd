/*
 * Shows a bottom share panel. It asks PackageRetriever for the apps that can share text, splits
 * them into SharePageFragment pages and shows them in a ShareViewPager with an indicator. Each
 * page calls onFragmentLoaded when it is ready, and once the count of loads matches the count of
 * pages the panel slides up and the background fades in. Taps outside the panel slide it back
 * down, and a tapped app goes to the SharePanel given by setSharePanel, which has to be set before
 * the view is created. Open and closed states are read from the panel's translation and from
 * whether any animator is running.
 */
package com.zentetix.miacore.social;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.TaskBuilder;
import com.zentetix.miacore.utils.canttouchthis.CantTouchThisFrameLayout;

import java.util.ArrayList;

import static com.zentetix.miacore.logger.Channel.DEBUG;

/**
 * Acts as the SharePageFragmentInterface for its own pages, so page loads and app clicks come back
 * here.
 */
public class ShareFragment extends Fragment implements SharePageFragmentInterface
{

    private View root;
    private SharePanel sharePanel;
    private LinearLayout clickableLayout;
    private LinearLayout parentLayout;
    private LinearLayout panelLayout;
    private CantTouchThisFrameLayout touchLockingLayout;

    /**
     * Distance in pixels the panel slides, and also the panel's height, so a translation of this
     * much puts it fully off screen.
     */
    private float translationYQty;
    private ObjectAnimator animatorIn;
    private ObjectAnimator animatorOut;
    private ObjectAnimator colorIn;
    private ObjectAnimator colorOut;
    private ArrayList<SharePageComponent> data;

    private ShareAdapter shareAdapter;
    private ShareViewPager shareViewPager;
    private ShareViewPagerIndicator shareViewPagerIndicator;

    private int fragmentsCreatedCount;  // This is defined then created, then used in isReady method
    private int fragmentsLoadedCount;   // This is defined then created, then used in isReady method

    /**
     * Static, so shared by all instances, and set again from the orientation each time pages are
     * built.
     */
    private static int ROWS_PER_PAGE = 0;
    private static int COLUMNS_PER_PAGE = 0;

    public static ShareFragment newInstance()
    {
        Bundle args = new Bundle();
        ShareFragment fragment = new ShareFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        root = inflater.inflate(R.layout.share_fragment, null);
        // Each half is taken with integer division before the sum: a 1920 px screen with a 144 px
        // navigation bar gives 960 + 72 = 1032.
        translationYQty = getResources().getDisplayMetrics().heightPixels / 2 + getNavigationBarHeight() / 2;

        touchLockingLayout = (CantTouchThisFrameLayout) root.findViewById(R.id.touch_locking_layout);
        clickableLayout = (LinearLayout) root.findViewById(R.id.clickable_layout);
        parentLayout = (LinearLayout) root.findViewById(R.id.parent_layout);
        panelLayout = (LinearLayout) root.findViewById(R.id.panel_layout);
        // Bottom padding equal to the navigation bar keeps the icons above it.
        panelLayout.setPadding(0, 0, 0, getNavigationBarHeight());
        shareViewPager = (ShareViewPager)root.findViewById(R.id.share_view_pager);
        shareViewPagerIndicator = (ShareViewPagerIndicator)root.findViewById(R.id.share_view_pager_indicator);

        // The panel height equals the slide distance, so the closed position hides exactly the
        // whole panel.
        panelLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)translationYQty));

        // The area around the panel closes it, but only when it is fully open; taps while
        // animating or closed do nothing.
        clickableLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(isOpened())
                {
                    close();
                }
            }
        });

        parentLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Dummy click to avoid click on clickableLayout;
            }
        });

        // Restored by the system (rotation, process death), the fragment has no panel, since
        // setSharePanel is not called again: it is removed instead of loading its pages.
        if(sharePanel == null)
        {
            getFragmentManager().beginTransaction().remove(this).commit();
            return root;
        }

        // The work operation fills data and the post operation then reads it to build the pager,
        // so the post step relies on the work step having run first.
        new TaskBuilder().addPreOperation(new TaskBuilder.PreOperation()
        {
            public void doWork()
            {
                Logger.onChannel(DEBUG, "# PreOperation.doWork()");
            }
        }).addWorkOperation(new TaskBuilder.WorkOperation()
        {
            public void doWork()
            {
                Logger.onChannel(DEBUG, "# WorkOperation.doWork()");

                data = new ArrayList<SharePageComponent>();

                // sharePanel is passed in because getShareablePackages also hands it the sorted
                // list of email apps.
                ArrayList<ResolveInfo> resolveInfos = PackageRetriever.getShareablePackages(getActivity(), sharePanel);

                ArrayList<ResolveInfo> singlePageInfos = new ArrayList<ResolveInfo>();

                int indexForPage = 0;

                // Portrait pages hold 2 x 4 = 8 apps, landscape pages 1 x 6 = 6.
                ROWS_PER_PAGE = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? 2 : 1;
                COLUMNS_PER_PAGE = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? 4 : 6;

                for (int i = 0; i < resolveInfos.size(); i++)
                {
                    // A new list is started for every page, so a list already given to a page
                    // fragment is not changed later.
                    if (indexForPage == 0)
                    {
                        singlePageInfos = new ArrayList<ResolveInfo>();
                    }

                    singlePageInfos.add(resolveInfos.get(i));
                    indexForPage++;

                    // Identify whether all columns and rows were added to this page plus considering the last item
                    if (indexForPage == (ROWS_PER_PAGE * COLUMNS_PER_PAGE) || i == (resolveInfos.size() - 1))
                    {
                        // A page is closed when it is full or at the last app: 11 apps in portrait
                        // give pages of 8 and 3, and an empty app list gives no pages at all.
                        SharePageFragment sharePageFragment = SharePageFragment.newInstance();
                        sharePageFragment.setRows(ROWS_PER_PAGE);
                        sharePageFragment.setColumns(COLUMNS_PER_PAGE);
                        // Read before the add below, so the index equals the page's 0-based
                        // position in data.
                        sharePageFragment.setPageIndex(data.size());
                        sharePageFragment.setResolveInfos(singlePageInfos);
                        data.add(new SharePageComponent(sharePageFragment, data.size()));

                        indexForPage = 0;
                    }
                }
            }
        }).addPostOperation(new TaskBuilder.PostOperation()
        {
            public void doWork()
            {
                Logger.onChannel(DEBUG, "# PostOperation.doWork()");
                // Creating viewPager and viewPagerIndicator

                // Set count of fragments to load
                fragmentsCreatedCount = data.size();

                // Restarting at 0 keeps isReady false until onFragmentLoaded has been called once
                // per page; with no pages the two counts are equal at once.
                fragmentsLoadedCount = 0;

                // Each page is wired to this fragment so its load and click callbacks arrive here.
                for(int i = 0; i < data.size(); i++)
                {
                    ((SharePageFragment)data.get(i).getFragment()).setSharePageFragmentInterface(ShareFragment.this);
                }

                // The child fragment manager is used because the pages live inside this fragment;
                // the adapter also uses it to remove pages in setData.
                shareAdapter = new ShareAdapter(getChildFragmentManager(), data);

                shareViewPager.setScrollingEnabled(true);
                // A limit equal to the page count keeps every page alive, so each one is created
                // and can report loaded, which the ready count needs.
                shareViewPager.setOffscreenPageLimit(data.size());
                shareViewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.default_margin));
                shareViewPager.setAdapter(shareAdapter);
                // The indicator follows page changes as the pager's listener and reads the page
                // count from the same adapter.
                shareViewPager.setOnPageChangeListener(shareViewPagerIndicator);

                shareViewPagerIndicator.setAdapter(shareAdapter);
                shareAdapter.notifyDataSetChanged();
            }
        }).build().run();

        // Runs while the animators are still null, since they are built in onViewCreated; the stop
        // calls skip them and the panel is placed at its hidden position with a transparent
        // background.
        onClosed(); // Set default state (closed)

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Slides the panel up from translationYQty to 0, and animatorOut does the reverse. Slides
        // and fades all last 400 ms after a 100 ms delay, so each slide and its fade stay in step.
        animatorIn = ObjectAnimator.ofFloat(parentLayout, "translationY", translationYQty, 0);
        animatorIn.setInterpolator(new FastOutSlowInInterpolator());
        animatorIn.setDuration(400);
        animatorIn.setStartDelay(100);
        animatorIn.addListener(listenerIn);

        animatorOut = ObjectAnimator.ofFloat(parentLayout, "translationY", 0, translationYQty);
        animatorOut.setInterpolator(new FastOutSlowInInterpolator());
        animatorOut.setDuration(400);
        animatorOut.setStartDelay(100);
        animatorOut.addListener(listenerOut);

        // Fades in the layout behind the panel; colorOut fades it out again.
        colorIn = ObjectAnimator.ofFloat(touchLockingLayout, "alpha", 0.0f, 1.0f);
        colorIn.setInterpolator(new FastOutSlowInInterpolator());
        colorIn.setDuration(400);
        colorIn.setStartDelay(100);

        colorOut = ObjectAnimator.ofFloat(touchLockingLayout, "alpha", 1.0f, 0.0f);
        colorOut.setInterpolator(new FastOutSlowInInterpolator());
        colorOut.setDuration(400);
        colorOut.setStartDelay(100);
    }

    @Override
    public void onFragmentLoaded()
    {
        fragmentsLoadedCount++;

        // Clamped so extra calls, such as a page whose view is created again, cannot push the
        // count past the number of pages and leave isReady false for good.
        if(fragmentsLoadedCount > fragmentsCreatedCount)
        {
            fragmentsLoadedCount = fragmentsCreatedCount;
        }

        if(isReady())
        {
            // open checks isReady again before starting the in animations.
            open(); // Force open animation
        }
    }

    @Override
    public void onIntentClicked(ResolveInfo resolveInfo)
    {
        sharePanel.dispatch(resolveInfo, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only logs the result; any handling is left to the superclass.
        Logger.onChannel(DEBUG, "# SHAREFRAGMENT > requestCode : "+requestCode+", resultCode : "+resultCode);
    }

    private int getNavigationBarHeight()
    {
        int navigationBarHeight = 0;

        // Looks up the system dimension by name; getIdentifier returns 0 when it does not exist,
        // so the height then stays 0.
        int res = getResources().getIdentifier("navigation_bar_height", "dimen", "android");

        if(res > 0)
        {
            navigationBarHeight = getResources().getDimensionPixelSize(res);
        }

        return navigationBarHeight;
    }

    private Animator.AnimatorListener listenerIn = new Animator.AnimatorListener()
    {
        @Override
        public void onAnimationStart(Animator animation)
        {
            // The layouts are shown as the slide starts, because the out listener hides them after
            // each close.
            clickableLayout.setVisibility(View.VISIBLE);
            touchLockingLayout.setVisibility(View.VISIBLE);
            parentLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animator animation)
        {
            // Snaps to the exact open values once the slide has ended.
            onOpened();
        }

        @Override
        public void onAnimationCancel(Animator animation) {}
        @Override
        public void onAnimationRepeat(Animator animation) {}
    };

    private Animator.AnimatorListener listenerOut = new Animator.AnimatorListener()
    {
        @Override
        public void onAnimationStart(Animator animation) {}

        @Override
        public void onAnimationEnd(Animator animation)
        {
            // Hidden after the slide so the empty area no longer takes taps, then the values are
            // snapped to closed.
            clickableLayout.setVisibility(View.GONE);
            touchLockingLayout.setVisibility(View.GONE);
            parentLayout.setVisibility(View.GONE);
            onClosed();
        }

        @Override
        public void onAnimationCancel(Animator animation) {}
        @Override
        public void onAnimationRepeat(Animator animation) {}
    };

    /**
     * Does nothing until every page has loaded. Cancelling a running close fires its end listener,
     * which hides the layouts and resets to closed, before the in animations show them again.
     */
    public void open()
    {
        Logger.onChannel(DEBUG, "# open");
        if(isReady())
        {
            stopOutAnimations();
            startInAnimations();
        }
    }

    /**
     * Does nothing until every page has loaded; cancelling a running open fires onOpened through
     * its end listener before the panel slides down.
     */
    public void close()
    {
        if(isReady())
        {
            Logger.onChannel(DEBUG, "# close");
            stopInAnimations();
            startOutAnimations();
        }
    }

    /**
     * Stops anything still running and sets the final open values, so an ended slide always leaves
     * the panel exactly in place.
     */
    public void onOpened()
    {
        Logger.onChannel(DEBUG, "# onOpened");
        stopInAnimations();
        stopOutAnimations();

        parentLayout.setTranslationY(0); // Guarantee that final value is 0
        touchLockingLayout.setAlpha(1.0f);
    }

    /**
     * Same as onOpened for the hidden state; used when the view is created and after each close
     * slide.
     */
    public void onClosed()
    {
        Logger.onChannel(DEBUG, "# onClosed");
        stopInAnimations();
        stopOutAnimations();

        parentLayout.setTranslationY(translationYQty); // Guarantee that final value is translationYQty
        touchLockingLayout.setAlpha(0.0f);
    }

    private void stopInAnimations()
    {
        if(animatorIn != null && animatorIn.isRunning())
        {
            animatorIn.cancel();
        }
        if(colorIn != null && colorIn.isRunning())
        {
            colorIn.cancel();
        }
    }

    private void stopOutAnimations()
    {
        if(animatorOut != null && animatorOut.isRunning())
        {
            animatorOut.cancel();
        }
        if(colorOut != null && colorOut.isRunning())
        {
            colorOut.cancel();
        }
    }

    /**
     * Skips animators that are null, which is the case before onViewCreated, or already running,
     * so a repeated open does not restart them.
     */
    private void startInAnimations()
    {
        if(animatorIn != null && !animatorIn.isRunning())
        {
            animatorIn.start();
        }
        if(colorIn != null && !colorIn.isRunning())
        {
            colorIn.start();
        }
    }

    private void startOutAnimations()
    {
        if(animatorOut != null && !animatorOut.isRunning())
        {
            animatorOut.start();
        }
        if(colorOut != null && !colorOut.isRunning())
        {
            colorOut.start();
        }
    }

    /**
     * True while any of the four animators runs; isOpened and isClosed both return false for that
     * time.
     */
    public boolean isAnimating()
    {
        return (((animatorIn != null) && animatorIn.isRunning())
                || ((animatorOut != null) && animatorOut.isRunning())
                || ((colorIn != null) && colorIn.isRunning())
                || ((colorOut != null) && colorOut.isRunning()));
    }

    public boolean isOpened()
    {
        return !isAnimating() && parentLayout.getTranslationY() == 0;
    }

    public boolean isClosed()
    {
        // Any positive translation counts as closed.
        return !isAnimating() && parentLayout.getTranslationY() > 0;
    }

    public boolean isReady()
    {
        return fragmentsLoadedCount == fragmentsCreatedCount; // When is the same value we know all the views are loaded
    }

    /**
     * Must be called before the view is created, because onCreateView removes the fragment when
     * the panel is still null.
     */
    public void setSharePanel(SharePanel sharePanel)
    {
        this.sharePanel = sharePanel;
    }
}
