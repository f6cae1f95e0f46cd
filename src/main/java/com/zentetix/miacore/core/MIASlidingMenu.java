package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.core.slidemenu.SlidingMenu;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * MIASlidingMenu is class responsible for creating instance of menu content view and show/hide that content view
 * Also it provides interface that handles sliding menu events (e.g. onMenuClickListener)
 */
public class MIASlidingMenu implements MIABaseMenuSlidingContainer.OnMenuListener {
    /**
     * Menu items collection.
     */
    private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers = new CopyOnWriteArrayList<>();
    /**
     * MIABaseMenuSlidingContainer object holds menu content view.
     * See instantiation inside init() method.
     */
    private MIABaseMenuSlidingContainer menuContainer;
    /**
     * Activity context object.
     */
    private Activity activity;
    /**
     * Image manager object.
     */
    private ImageManager imageManager = null;
    /**
     * Helper to manage menu.
     */
    private SlidingMenu menuHelper;
    /**
     * Singleton instance variable.
     */
    private static MIASlidingMenu instance;
    /**
     * Object implements OnMenuListener.
     */
    private OnMenuListener onMenuListener;
    /**
     * Menu selected position reference.
     */
    private static int selected_position = 0;
    /**
     * Store state of the child container.
     */
    private boolean isChild = false;

    private MIASlidingMenu(Activity activity) {
        this.activity = activity;
    }

    /**
     * Unlike the single-argument constructor, this one also sets the listener and reads the child
     * flag. A failing check leaves isChild false.
     */
    private MIASlidingMenu(Activity activity, OnMenuListener l) {
        this.activity = activity;
        this.onMenuListener = l;

        try {
            isChild = NavigationHelper.isChildContainer(activity);
        } catch (Exception e) {
            // silently
        }
    }

    /**
     * Call this method to initialize the slide menu. Must be called after the get instance method.
     */
    public void init() {
        // Every failure is caught here. If it happens before the SlidingMenu is built, menuHelper
        // stays null: showMenu then only logs, and closeMenu throws.
        try {
            if (imageManager == null) {
                imageManager = new ImageManager(activity);
            }

            controllers = NavigationFactory.getInstance().getControllers(activity);

            // Load cell styles.
            try {
                // A missing extra, a missing key or a wrong type all end in the silent catch, so
                // menu creation goes on.
                String ctrl_args = activity.getIntent().getExtras().getString("controller_args");
                HashMap<String, Object> data = (HashMap<String, Object>) JSONParser.getInstance().parse(ctrl_args, HashMap.class);
                Object cell = ((LinkedTreeMap) data.get("cell_menu_style")).get("identifier");
                String identifier = Utils.parseObjectToString(cell);
            } catch (Exception e) {
                // silently
            }

            // selected_position is static, so the last chosen item stays highlighted across
            // activities sharing the singleton.
            menuContainer = MIAMenuContainerFactory.getContent(controllers, this, activity, selected_position);

            View layout = menuContainer.createView();

            menuHelper = new SlidingMenu(activity);
            menuHelper.setMode(0);

            // Parent and child containers get different above-touch modes.
            if (!isChild) { // If parent container.
                menuHelper.setTouchModeAbove(0);
            } else { // If child container.
                menuHelper.setTouchModeAbove(2);
            }

            menuHelper.setShadowDrawable(android.R.color.black);
            menuHelper.setBehindOffset(100);
            menuHelper.setFadeDegree(0.40f);

            menuHelper.setMenu(layout);
            menuHelper.attachToActivity(activity, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method show the sliding menu from side.
     */
    public void showMenu() {
        // Unlike closeMenu, this only logs when init() has not run and does not throw.
        if (menuHelper == null) {
            try {
                throw new Exception("init() method must be called for first");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            menuContainer.onMenuVisible();
            menuHelper.showMenu();
        }
    }

    /**
     * Method close the sliding menu's content view.
     */
    public void closeMenu() {
        if (menuHelper == null) {
            throw new RuntimeException("init() method must be called for first");
        }

        menuContainer.onMenuClosed();
        menuHelper.showContent();
    }

    /**
     * Method checks either menu is visible or not.
     */
    public boolean isVisible() {
        // Reports false before init() instead of failing.
        return menuHelper != null ? menuHelper.isMenuShowing() : false;
    }

    /**
     * Sets the listener for menu item clicks.
     *
     * @param l listener object.
     */
    public void setOnMenuListener(OnMenuListener l) {
        this.onMenuListener = l;
    }

    /**
     * Method returns current singleton instance of the class.
     *
     * @param activity activity context.
     */
    public static MIASlidingMenu getInstance(Activity activity) {
        // The singleton is reused, but its activity and child flag are reset on every call. A menu
        // built for an earlier activity stays until init() runs again.
        instance = (instance == null) ? new MIASlidingMenu(activity) : instance;
        instance.activity = activity;
        instance.isChild = false;
        try {
            instance.isChild = NavigationHelper.isChildContainer(activity);
        } catch (Exception e) {
            // silently
        }

        return instance;
    }

    /**
     * Callback on click on menu item.
     *
     * @param UID      controller instance uId.
     * @param instance instance.
     * @param position of menu item.
     * @param i        intent.
     */
    @Override
    public void onSectionSelected(String UID, String instance, int position, Intent i) {
        if (onMenuListener != null) {
            // The position is remembered only when a listener is set. The menu closes after the
            // callback returns.
            selected_position = position;
            onMenuListener.onMenuClickListener(instance, position, i);
            closeMenu();
        }
    }

    @Override
    public void onCloseMenu() {
        // Guards against closeMenu's RuntimeException before init().
        if (menuHelper != null) {
            closeMenu();
        }
    }

    @Override
    public void onMenuClosed() {
        // NOP
    }

    /**
     * Interface.
     */
    public interface OnMenuListener {
        void onMenuClickListener(String instance, int position, Intent i);
    }
}
