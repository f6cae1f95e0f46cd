/*
 * Activity that hosts one MIABaseComponentContainer fragment in R.id.fragmentContainer beside a
 * left DrawerLayout menu. onCreate either restarts the app from the splash screen, when the state
 * carries the marker written by onSaveInstanceState, or inflates the layout. addBaseComponent then
 * creates the fragment once from the intent's instance id and configuration, and onResume builds
 * or restyles the drawer. A menu selection is only stored by onSectionSelected and is acted on in
 * onMenuClosed once the drawer has shut, by swapping the fragment or starting another activity.
 * Back presses close the share or cart panel first, then the drawer, then pop the back stack or
 * finish.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIANavBarComponent;
import com.zentetix.miacore.components.base.MIABaseComponentContainer;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.utils.ConfigurationUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class ComponentContainer extends UIServiceBaseActivity implements MIABaseMenuSlidingContainer.OnMenuListener {

	public static int MESSAGE_STATUS_OK = 300;

	/**
	 * Re-read from the current intent by addBaseComponent, getMenuView and onMenuClosed rather
	 * than kept from creation.
	 */
	private JSONObject configuration;
	private MessageModel releaseTouchMessage;

	/**
	 * Holds the pending instance id from onSectionSelected; the "cc_instance_id" branch of
	 * onMenuClosed consumes it and sets it back to null.
	 */
	private String instance_id = null;

	private MIABaseComponentContainer mIABaseComponentContainer;

	private InputMethodManager inputManager;

	private LinearLayout leftDrawerContainer;
	private DrawerLayout menu_drawer;

	private FragmentManager fragmentManager;

	/**
	 * Created once per activity in getMenuView; while menuView is non-null the drawer is treated
	 * as populated, so later calls only restyle its login views.
	 */
	private MIABaseMenuSlidingContainer menuContainer = null;
	private View menuView;

	/**
	 * Pending selection consumed by onMenuClosed; position -1 means nothing is pending.
	 */
	private String activityName = null;
	private int position = -1;
	private Intent intent = null;

	private DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

		@Override
		public void onDrawerStateChanged(int newState) {
		}

		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
			// The release message is built on the first slide and reused on later slides.
			if (releaseTouchMessage == null) {
				releaseTouchMessage = new MessageModel();
				releaseTouchMessage.setTrigger_event("releaseTouch");
			}
			releaseTouchOnChildren(mIABaseComponentContainer);
		}

		@Override
		public void onDrawerOpened(View drawerView) {
			// An empty drawer container repeats setLeftMenu's populate-or-lock choice, so a drawer
			// opened before onResume has built the menu still gets it.
			View child = leftDrawerContainer.getChildAt(0);
			if (child == null) {
				fragmentManager = getSupportFragmentManager();
				if (menuView == null) {
					if (!NavigationHelper.isMenuNavigation()
							|| NavigationHelper.isChildContainer(ComponentContainer.this)) { // distinguishes between Menu NavigationType and other Navigation Types
						Logger.onChannel(Channel.DEBUG, "% locking menu view !");
						menu_drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
					} else {
						Logger.onChannel(Channel.DEBUG, "% adding menu view ...");
						leftDrawerContainer.removeAllViews();
						menuView = getMenuView();
						leftDrawerContainer.addView(menuView);
					}
				} else {
					if (menuContainer != null) {
						Logger.onChannel(Channel.DEBUG, "% styling menu login views");
						menuContainer.styleLoginViews();
					}
				}
			}
			// Hides the soft keyboard of whichever view has focus, so it does not stay over the
			// open menu.
			View view = getCurrentFocus();
			if (view != null) {
				if (inputManager == null)
					inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(view.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}

		@Override
		public void onDrawerClosed(View drawerView) {
			// Closing the drawer is what triggers the navigation deferred by onSectionSelected.
			onMenuClosed();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.onChannel(Channel.DEBUG, "# ON CREATE");
		super.onCreate(savedInstanceState);

		// The activity is registered before branching, so the restarting path below is registered
		// as well.
		UIService.addActivityToLevelStack(this);

		// The marker means the activity is being recreated from saved state. The menu position is
		// reset to 0, the restored fragments are dropped, the splash activity is started and this
		// one finishes.
		if (savedInstanceState != null && savedInstanceState.containsKey("onInstanceSaved")) {
			savedInstanceState.remove("onInstanceSaved");
			AppPreference.getInstance(this).putInt("menu_last_pos", 0);

			try {
				Logger.onChannel(Channel.DEBUG, "# REMOVING PREVIOUS FRAGMENTS FROM THIS CONTAINER");
				List<Fragment> fragments = getSupportFragmentManager().getFragments();
				if (fragments != null) {
					for (Fragment fragment : fragments) {
						if (fragment != null) {
							// Each removal is committed in its own transaction.
							getSupportFragmentManager().beginTransaction().remove(fragment).commit();
						}
					}
				}

				// Clearing the fragment reference makes addBaseComponent, which runs after both
				// branches, build a new fragment.
				mIABaseComponentContainer = null;
				configuration = null;

			} catch (Exception e) {
				e.printStackTrace();
			}

			Logger.onChannel(Channel.DEBUG, "# RE-LAUNCHING APP-SPLASH-ACTIVITY");
			Intent intent = new Intent(this, AppSplashActivity.class);
			NavigationFactory.getInstance().startActivityAfterPermissionRequests(this, intent);
			finish();

		} else {

			Logger.onChannel(Channel.DEBUG, "# CREATING ACTIVITY VIEW");

			try {
				// Any failure while hiding the platform action bar is printed and ignored.
				if (getActionBar() != null)
					getActionBar().hide();
			} catch (Exception e) {
				e.printStackTrace();
			}

			fragmentManager = getSupportFragmentManager();
			inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

			// This layout supplies the drawer_layout, left_drawer and fragmentContainer ids that
			// setLeftMenu and the fragment replacement look up.
			setContentView(R.layout.mia_component_container_layout);

			Logger.onChannel(Channel.DEBUG, "% setting left menu from onCreate()");
		}

		addBaseComponent();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The instance id and configuration are re-read from the intent here, but a new fragment
		// is only made if none exists.
		addBaseComponent();
		updateUI();
	}



	// marks the state so that a recreated activity restarts from the splash screen
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// onCreate checks for this key to detect recreation.
		outState.putString("onInstanceSaved", "onInstanceSaved");

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Logger.onChannel(Channel.DEBUG, "# ON RESTORE INSTANCE STATE");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result goes to the hosted fragment before the superclass handles it.
		if (mIABaseComponentContainer != null)
			mIABaseComponentContainer.onActivityResult(requestCode, resultCode, data);

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The hardware back key uses the same logic as the navbar back action.
		onBackButton();
	}

	// IMPLEMENTING MIA BASE MENU SLIDING CONTAINER LISTENER
	@Override
	public void onSectionSelected(String instanceId, String activityName, int position, Intent intent) {
		
		// The selection is only stored here; onMenuClosed acts on it after closeDrawer finishes.
		this.instance_id = instanceId;
		this.activityName = activityName;
		this.position = position;
		this.intent = intent;
		
		// getMenuView reads this saved position when it builds the menu.
		AppPreference.getInstance(this).putInt("menu_last_pos", position);
		this.onCloseMenu();
	}

	@Override
	public void onCloseMenu() {
		menu_drawer.closeDrawer(Gravity.LEFT);
	}

	@Override
	public void onMenuClosed() {
		// "cc_instance_id" marks a selection by instance id: an intent is resolved for that id and
		// started.
		if (this.instance_id != null && this.activityName != null && this.activityName.equalsIgnoreCase("cc_instance_id")) {
			Intent intent = NavigationFactory.getInstance().getIntentByInstance(this, this.instance_id);
			NavigationFactory.getInstance().startActivityAfterPermissionRequests(this, intent);
			this.instance_id = null;
			this.activityName = null;
		} else if (this.activityName != null && this.position != -1 && this.intent != null) {
			// Otherwise the selected intent's extras are merged into this activity's intent, and
			// the instance id and configuration are reloaded from it.
			Utils.copyBundleValues(Utils.getBundleValues(this.intent), getIntent());
			this.instance_id = ConfigurationUtils.getInstanceId(getIntent());
			configuration = ConfigurationUtils.getConfiguration(getIntent(), getBaseContext());
			// legacy_args is copied into both the selected intent and this activity's intent.
			if (configuration.has("legacy_args")) {
				JSONObject legacy_args = configuration.optJSONObject("legacy_args");
				Utils.copyBundleValue("legacy_args", legacy_args, this.intent);
				Utils.copyBundleValue("legacy_args", legacy_args, getIntent());
			}
			// A ComponentContainer target without push_type stays in this activity and replaces
			// the fragment; anything else starts a new activity with FLAG_ACTIVITY_NO_HISTORY.
			if (!configuration.has("push_type") && this.activityName.equalsIgnoreCase("ComponentContainer")) {
				mIABaseComponentContainer = MIABaseComponentContainer.newInstance();

				instance_id = ConfigurationUtils.getInstanceId(getIntent());
				// Each key and value of the stored controller row becomes an intent extra. The
				// configuration is then re-read so that it reflects these extras.
				ConcurrentHashMap<String, String> controller = SQLiteHelper.getInstance(this).getControllerByInstanceId(instance_id);
				Iterator it = controller.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, String> pairs = (Map.Entry<String, String>) it.next();
					Utils.copyBundleValue(pairs.getKey(), pairs.getValue(), getIntent());
				}
				
				configuration = ConfigurationUtils.getConfiguration(getIntent(), getBaseContext());
				
				mIABaseComponentContainer.setConfiguration(configuration);
				// The instance id comes from the selected intent's extras, not from the
				// instance_id field.
				mIABaseComponentContainer.setInstance_id(Utils.getBundleValue(this.intent, "instance_id").toString());

				NavigationFactory.getInstance().replaceFragmentAfterPermissionRequests(this, R.id.fragmentContainer, mIABaseComponentContainer);
			} else {
				this.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				NavigationFactory.getInstance().startActivityAfterPermissionRequests(this, this.intent);
			}
			
			// The pending selection is cleared so that a later drawer close does not navigate
			// again.
			this.activityName = null;
			this.position = -1;
			this.intent = null;
		}
	}

	// GLOBAL UI
	public void updateUI() {
		setLeftMenu();

		if (menuContainer != null) {
			menuContainer.styleView();
		}
	}

	// MENU PANEL
	private void setLeftMenu() {
		if (fragmentManager == null)
			fragmentManager = getSupportFragmentManager();

		// The drawer is looked up and its listener attached only once. If the lookup or cast
		// fails, the error is printed, menu_drawer stays null and the menu setup below is skipped.
		if (menu_drawer == null) {
			try {
				menu_drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
				menu_drawer.addDrawerListener(drawerListener);
				menu_drawer.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Returning false leaves touch events unconsumed, so the drawer still
						// handles them.
						return false;
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (menu_drawer != null) {
			if (leftDrawerContainer == null) {
				leftDrawerContainer = (LinearLayout) findViewById(R.id.left_drawer);
			}
			if (menuView == null) {
				// The drawer is locked closed unless menu navigation is active and this is not a
				// child container; in that case the menu view is built once.
				if (!NavigationHelper.isMenuNavigation() || NavigationHelper.isChildContainer(this)) { // distinguishes between Menu NavigationType and other Navigation Types
					Logger.onChannel(Channel.DEBUG, "% locking menu view !");
					menu_drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				} else {
					Logger.onChannel(Channel.DEBUG, "% adding menu view ...");
					leftDrawerContainer.removeAllViews();
					menuView = getMenuView();
					leftDrawerContainer.addView(menuView);
				}
			} else {
				if (menuContainer != null) {
					Logger.onChannel(Channel.DEBUG, "% styling menu login views");
					menuContainer.styleLoginViews();
				}
			}
		}
	}

	// MIA BASE COMPONENT CONTAINER
	private void addBaseComponent() {
		// The fields are refreshed on every call, even when the fragment already exists.
		instance_id = ConfigurationUtils.getInstanceId(getIntent());
		configuration = ConfigurationUtils.getConfiguration(getIntent(), getBaseContext());
		if (mIABaseComponentContainer == null) {
			mIABaseComponentContainer = MIABaseComponentContainer.newInstance();
			mIABaseComponentContainer.setConfiguration(configuration);
			mIABaseComponentContainer.setInstance_id(instance_id);
			NavigationFactory.getInstance().replaceFragmentAfterPermissionRequests(this, R.id.fragmentContainer, mIABaseComponentContainer);
		}
	}

	/**
	 * The container is built once from the controllers and the saved menu position, but createView
	 * runs on every call.
	 */
	private View getMenuView() {
		instance_id = ConfigurationUtils.getInstanceId(getIntent());
		configuration = ConfigurationUtils.getConfiguration(getIntent(), getBaseContext());
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers = NavigationFactory.getInstance().getControllers(this);
		int lastPosition = AppPreference.getInstance(this).getInt("menu_last_pos");

		if (menuContainer == null) {
			menuContainer = MIAMenuContainerFactory.getContent(controllers, this, this, lastPosition);
		}

		return menuContainer.createView();
	}

	// NAVBAR ACTIONS
	private void onBackButton() {
		// When the intent carries "backDisabled", back does nothing.
		if (!Utils.hasBundleValue(getIntent(), "backDisabled")) {
			
			ObjectStore objectStore = new ObjectStore(this);
			// A stored TAB_INTENT_TO entry cancels closePreviousActivityOnBackPressed for this
			// intent and is removed.
			if (objectStore.contains("TAB_INTENT_TO")) {
				Utils.removeBundleValue(getIntent(), "closePreviousActivityOnBackPressed");
				objectStore.remove("TAB_INTENT_TO");
			}
			
			// When that extra is "true", the activity remembered under login is also finished.
			if (Utils.hasBundleValue(getIntent(), "closePreviousActivityOnBackPressed") && Utils.getBundleValue(getIntent(), "closePreviousActivityOnBackPressed").toString().equalsIgnoreCase("true") && UIService.activityUnderLogin != null) {
				UIService.activityUnderLogin.finish();
			}
			if ((sharePanel != null) && (sharePanel.isOpened())) {
				sharePanel.close();
			} else if ((cartPanel != null) && (cartPanel.isOpened())) {
				cartPanel.close();
			} else if (((sharePanel == null) || (sharePanel.isClosed())) && ((cartPanel == null) || (cartPanel.isClosed()))) {
				if (menu_drawer.isDrawerOpen(Gravity.LEFT)) {
					menu_drawer.closeDrawer(Gravity.LEFT);
				} else {
					// With no back-stack entries the activity finishes; otherwise the top fragment
					// is popped at once.
					if (fragmentManager.getBackStackEntryCount() == 0) {
						finish();
					} else {
						fragmentManager.popBackStackImmediate();
					}
				}
			}
		}
	}

	public void onLeftButtonClickListener(MIANavBarComponent.NavbarActions action) {
		// Only the BACK action goes back; every other action opens the menu drawer.
		switch (action) {
		case LEFT_BUTTON_ACTION_BACK:
			onBackButton();
			break;
		default:
			menu_drawer.openDrawer(Gravity.LEFT);
			break;
		}
	}

	private void releaseTouchOnChildren(MIABaseComponentContainer controller) {
	}

	public void setResizeableOnKeyboardEnter(boolean resize) {
		// Resize shrinks the window for the keyboard, while pan shifts the content instead.
		if (resize)
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		else
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

}
