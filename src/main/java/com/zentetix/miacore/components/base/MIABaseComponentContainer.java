/*
 * Builds a screen as an Android support Fragment from a JSON configuration that must be set before
 * the view is created. onCreateView runs the configuration through ComponentMapper and keeps the
 * components whose names the Component factory can resolve. It adds a default "container" entry
 * when none resolves, moves the navbar styler and a search-view UI control to the front, and
 * creates each component as a child fragment in a view area chosen by its type and args. It then
 * links the configuration's junctions across the created list. A container attached to a parent
 * through childOf reuses the parent's navbar: it pushes its right buttons and runtime signals
 * there instead of creating its own. After onComponentsReady marks it loaded, onResume and
 * setUserVisibleHint forward onPostResume to every component.
 */
package com.zentetix.miacore.components.base;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.zentetix.miacore.MIABundle;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.ComponentMapper;
import com.zentetix.miacore.components.MIAContainerResumeComponent;
import com.zentetix.miacore.components.MIADispatcher;
import com.zentetix.miacore.components.MIANavBarComponent;
import com.zentetix.miacore.components.MIANoDataViewComponent;
import com.zentetix.miacore.components.MIAPagerComponent;
import com.zentetix.miacore.components.MIAPagerIndicatorComponent;
import com.zentetix.miacore.components.MIAStyler;
import com.zentetix.miacore.components.MIAToolbarComponent;
import com.zentetix.miacore.components.MIAUIControlComponent;
import com.zentetix.miacore.components.context.ContextManager;
import com.zentetix.miacore.components.events.EventFactory;
import com.zentetix.miacore.components.listeners.ControllerListener;
import com.zentetix.miacore.core.BitmapLoader;
import com.zentetix.miacore.core.ComponentContainer;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.NavigationHelper;
import com.zentetix.miacore.input.MIAInputManager;
import com.zentetix.miacore.junctions.MIAJunctionProcessor;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Component;
import com.zentetix.miacore.utils.ComponentUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the ControllerListener for its own dispatcher, since newInstance passes this
 * fragment to MIADispatcher in both constructor arguments.
 */
public class MIABaseComponentContainer extends Fragment implements ControllerListener {

    /**
     * Read by onCreateView, fetchComponent and getParamsForThisFragment through the keys
     * layout_params, styles and junctions; setConfiguration must be called before the view is
     * created.
     */
    private JSONObject configuration;
    /**
     * Mapped entries whose name resolves to no component class, or whose lookup threw; rebuilt on
     * every onCreateView.
     */
    private ArrayList<ComponentSingleton> componentsNotFound;
    /**
     * Resolvable entries in the order they are fetched, after putComponentOnTop has reordered
     * them.
     */
    private ArrayList<ComponentSingleton> componentsFound;
    /**
     * Created component fragments in fetch order; for a child container the parent's navbar is
     * appended after fetching so junctions can reach it.
     */
    private ArrayList<MIABaseComponent> components; //map a configuration for current component activity
    /**
     * Vertical root returned from onCreateView, holding, top to bottom, the navbar area, the
     * sticky top area, the weighted content area and the sticky bottom area.
     */
    private LinearLayout windowContainer;
    private ScrollView scrollingContainer;
    /**
     * RelativeLayout holding linearContainer plus any pager, pager indicator, no-data and toolbar
     * components; it is also the target of the "container" style rules.
     */
    private RelativeLayout wrapperContainer;
    /**
     * Vertical column for most components; the accumulated weightSum is applied to it.
     */
    private LinearLayout linearContainer;
    private LinearLayout stickedTopContainer;
    private LinearLayout stickedBottomContainer;

    private String instance_id = ""; //id for uniquely identify it
    // Keep track of weight sum
    private float weightSum;
    private MIADispatcher dispatcher;
    private MIAJunctionProcessor junctionProcessor;
    private EventFactory eventFactory;
    private ContextManager contextManager;

    /**
     * Set by childOf; null for a top-level container, which is exactly what isChildController
     * tests.
     */
    private MIABaseComponentContainer parentBaseComponentContainer;

    private ComponentContainer componentContainer;
    private LinearLayout navBarContainer;
    /**
     * Parsed from layout_params.fixed_content. A value of 1 puts the wrapper directly in the
     * window so content does not scroll. Anything else, including a missing or unparsable value,
     * gives 0 and a ScrollView.
     */
    private int fixed_content; // 1 == exclude scrollView

    /**
     * indexForPager:
     * default = -1 (activity does not involved in pager)
     * positive = activity involved in pager
     */
    private int indexForPager = -1;
    /**
     * Cleared at view creation and set in onComponentsReady; onResume refreshes the UI, pops the
     * interstitial and forwards onPostResume only once this is true.
     */
    private boolean isLoaded = false; // flag for component ready to be used

    private boolean isEnabled = true;
    /**
     * Right buttons taken from this child's navbar styler args; setEnabled copies them onto the
     * parent's navbar.
     */
    private JSONArray child_right_buttons;

    /**
     * Uid of this container's std_navbar_styler, assigned only while there is no parent; children
     * read the parent's value instead.
     */
    private String navbarUid = null;

    /**
     * Created in onViewCreated, started in onResume and stopped in onPause.
     */
    private MIAInputManager miaInputManager;
    /**
     * Set by the mapper callback when an entry named "container" (any case) resolves; when it
     * stays false a default entry is appended.
     */
    boolean containerResumeComponentFound;

    /**
     * When enabling a child whose parent has a navbar, this clears that navbar's right buttons and
     * installs this child's, so the last child enabled decides which buttons show. Disabling only
     * clears the flag and leaves the buttons as they are.
     */
    public void setEnabled(boolean junctionsEnabled) {
        isEnabled = junctionsEnabled;
        if (isEnabled && parentBaseComponentContainer != null && parentBaseComponentContainer.getNavbarUid() != null) {
            MIANavBarComponent miaNavBarComponent = parentBaseComponentContainer.getComponentById(parentBaseComponentContainer.getNavbarUid());
            if (miaNavBarComponent != null) {
                miaNavBarComponent.removeAllChildRightButtons();
                miaNavBarComponent.addChildRightButtons(child_right_buttons);
            }
        }
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public MIABaseComponentContainer() {
    }

    /**
     * The arguments bundle is empty; the configuration and, for a child, childOf must still be set
     * before the fragment's view is created.
     */
    public static MIABaseComponentContainer newInstance() {
        Bundle args = new Bundle();
        MIABaseComponentContainer fragment = new MIABaseComponentContainer();
        fragment.setArguments(args);
        fragment.setDispatcher(new MIADispatcher(fragment, fragment));
        fragment.setJunctionProcessor(new MIAJunctionProcessor());
        fragment.setEventFactory(new EventFactory());
        return fragment;
    }

    public ContextManager getContextManager() {
        return contextManager;
    }

    public void setContextManager(ContextManager contextManager) {
        this.contextManager = contextManager;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset so a recreated view is not treated as ready until onComponentsReady runs again.
        isLoaded = false;
        super.onCreateView(inflater, container, savedInstanceState);
        ContextManager.load(this);
        // When the activity is a ComponentContainer, it becomes the Context for every view built
        // below and the target of updateUI and navigation calls.
        if (getActivity() instanceof ComponentContainer)
            componentContainer = (ComponentContainer) getActivity();

        try {
            // For example, "1" or "1.7" both parse to 1. A missing key gives an empty string, and
            // a missing layout_params object gives a null lookup; either way the exception is
            // caught and the value falls back to 0.
            fixed_content = (int) Float.parseFloat(configuration.optJSONObject("layout_params").optString("fixed_content"));
        } catch (Exception e) {
            fixed_content = 0;
        }
        componentsNotFound = new ArrayList<>();
        componentsFound = new ArrayList<>();
        containerResumeComponentFound = false;
        // Each mapped entry is checked against the Component factory. A null class and any
        // exception both route the entry to componentsNotFound, keeping the depth and uid the
        // mapper supplied.
        ComponentMapper.getInstance().mapComponentWrapper(configuration, new ComponentMapper.MapperCallbacks() {
            @Override
            public void onComponentFound(JSONObject component, int depth, String uid) {
                try {
                    Class componentClass = Factory.of(Component.class).getComponentClass(component.optString("name"));
                    if (componentClass == null) {
                        throw new Exception();
                    }
                    componentsFound.add(new ComponentSingleton(component, depth, uid));
                    if ("container".equalsIgnoreCase(component.optString("name"))) {
                        containerResumeComponentFound = true;
                    }
                } catch (Exception e) {
                    componentsNotFound.add(new ComponentSingleton(component, depth, uid));
                }
            }
        });
        // Guarantees a "container" entry with uid "container" at the end of the list when the
        // configuration has none.
        if (!containerResumeComponentFound) {
            componentsFound.add(getContainerResumeDefaultComponent());
        }

        // Order matters: the second move runs last and so wins index 0. For example, [a,
        // uicontrol(search_view), navbar] becomes [uicontrol, a, navbar], then [navbar, uicontrol,
        // a].
        putComponentOnTop(componentsFound, "mia.uicontrol", "mia.ui.search_view");
        putComponentOnTop(componentsFound, "std_navbar_styler", null);
        components = new ArrayList<>();

        windowContainer = new LinearLayout(componentContainer);
        windowContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        windowContainer.setOrientation(LinearLayout.VERTICAL);

        // Without a configuration the root is returned empty, keeping its match_parent params
        // because there are no layout_params to apply.
        if (configuration == null) {
            //se non ho una configurazione mi creo un linear layout vuoto
            windowContainer.setLayoutParams(getParamsForThisFragment(windowContainer));
            return windowContainer;
        }

        //add navigation bar container
        navBarContainer = new LinearLayout(componentContainer);
        LinearLayout.LayoutParams navBarContainerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        navBarContainer.setLayoutParams(navBarContainerParams);
        navBarContainer.setOrientation(LinearLayout.VERTICAL);
        windowContainer.addView(navBarContainer);

        //add sticket top hook container
        stickedTopContainer = new LinearLayout(componentContainer);
        LinearLayout.LayoutParams stickedTopContainerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        stickedTopContainer.setLayoutParams(stickedTopContainerParams);
        stickedTopContainer.setOrientation(LinearLayout.VERTICAL);
        windowContainer.addView(stickedTopContainer);

        // Add RelativeLayout holder
        if (fixed_content == 1) {
            wrapperContainer = new RelativeLayout(componentContainer);
            LinearLayout.LayoutParams wrapperParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            wrapperParams.weight = 1;
            wrapperContainer.setLayoutParams(wrapperParams);
            windowContainer.addView(wrapperContainer);
        } else {
            scrollingContainer = new ScrollView(componentContainer);
            LinearLayout.LayoutParams scrollingParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            scrollingParams.weight = 1;
            scrollingContainer.setLayoutParams(scrollingParams);
            windowContainer.addView(scrollingContainer);

            wrapperContainer = new RelativeLayout(componentContainer);
            FrameLayout.LayoutParams wrapperParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            wrapperContainer.setLayoutParams(wrapperParams);
            scrollingContainer.addView(wrapperContainer); // set as child of ScrollView

        }

        //add sticket bottom hook container
        stickedBottomContainer = new LinearLayout(componentContainer);
        LinearLayout.LayoutParams stickedBottomContainerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        stickedBottomContainer.setLayoutParams(stickedBottomContainerParams);
        stickedBottomContainer.setOrientation(LinearLayout.VERTICAL);
        windowContainer.addView(stickedBottomContainer);

        linearContainer = new LinearLayout(componentContainer);
        linearContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        linearContainer.setOrientation(LinearLayout.VERTICAL);

        wrapperContainer.addView(linearContainer);

        // Reset here because fetchComponent adds each component's weight to it.
        weightSum = 0;

        // A top-level container records its navbar styler uid and fetches it. A child never
        // fetches its own navbar styler; when that styler has right_buttons, the child registers
        // two runtime signals per button on the parent's navbar and relinks the parent's
        // junctions. For example, id "share" adds navbar.button.share.pressed to onPressed_share
        // and navbar.button.share.send_object to onSend_share.
        for (ComponentSingleton componentFound : componentsFound) {
            if (componentFound.getComponent().optString("name").equalsIgnoreCase("std_navbar_styler") && parentBaseComponentContainer == null) {
                navbarUid = componentFound.getComponent().optString("uid");
            }

            if (componentFound.getComponent().optString("name").equalsIgnoreCase("std_navbar_styler") && parentBaseComponentContainer != null) {
                if (componentFound.getComponent().optJSONObject("args") != null && componentFound.getComponent().optJSONObject("args").optJSONArray("right_buttons") != null) {
                    child_right_buttons = componentFound.getComponent().optJSONObject("args").optJSONArray("right_buttons");
                    if (parentBaseComponentContainer.getComponentById(parentBaseComponentContainer.getNavbarUid()) != null) {
                        MIANavBarComponent miaNavBarComponent = parentBaseComponentContainer.getComponentById(parentBaseComponentContainer.getNavbarUid());
                        for (int i = 0; i < child_right_buttons.length(); i++) {
                            JSONObject child_rightButton = child_right_buttons.optJSONObject(i);
                            miaNavBarComponent.getRuntimeSignals().add(new Signal.Runtime("navbar.button." + child_rightButton.opt("id") + ".pressed", "onPressed_" + child_rightButton.opt("id")));
                            miaNavBarComponent.getRuntimeSignals().add(new Signal.Runtime("navbar.button." + child_rightButton.opt("id") + ".send_object", "onSend_" + child_rightButton.opt("id")));
                        }
                        // Relinking runs after the signals are added so the parent's junctions can
                        // target the new per-button signals.
                        parentBaseComponentContainer.getJunctionProcessor().linkJunctions(parentBaseComponentContainer.getConfiguration().optJSONArray("junctions"), parentBaseComponentContainer.getComponents());
                    }
                }
            }
            if (!(componentFound.getComponent().optString("name").equalsIgnoreCase("std_navbar_styler") && parentBaseComponentContainer != null))
                fetchComponent(componentFound);
        }

        //rendo disponibile la logica per componenti che devono recuperare i riferimenti agli altri componenti una volta che tutti sono fetchati
        for (MIABaseComponent childComponent : components) {
            childComponent.onFetchChildComponents();
        }

        // newInstance already sets a processor; this covers a container created with the bare
        // constructor.
        if (junctionProcessor == null)
            junctionProcessor = new MIAJunctionProcessor();
        // navbarUid is assigned only while there is no parent, so for a child the second branch
        // normally supplies the parent's navbar. Adding it to this list lets this container's
        // junctions reference it.
        if (parentBaseComponentContainer != null && parentBaseComponentContainer.getComponentById(navbarUid) != null) {
            components.add(parentBaseComponentContainer.getComponentById(navbarUid));
        } else if (parentBaseComponentContainer != null && parentBaseComponentContainer.getNavbarUid() != null) {
            MIABaseComponent navBarComponentFromParent = parentBaseComponentContainer.getComponentById(parentBaseComponentContainer.getNavbarUid());
            if (navBarComponentFromParent != null)
                components.add(navBarComponentFromParent);
        }
        // Linking happens after every component exists, so any junction can refer to any component
        // in the list, including the borrowed navbar.
        junctionProcessor.linkJunctions(configuration.optJSONArray("junctions"), components);
        //junction processor done

        if (weightSum > 0) {
            linearContainer.setWeightSum(weightSum);
        }


        // Add background if exists for wrapper container
        if (configuration.has("styles")) {
            for (int i = 0; i < configuration.optJSONArray("styles").length(); i++) {
                JSONObject style = configuration.optJSONArray("styles").optJSONObject(i);
                for (int j = 0; j < style.optJSONArray("items").length(); j++) {

                    JSONObject item = style.optJSONArray("items").optJSONObject(j);
                    String id = item.optString("id");

                    if (!id.equalsIgnoreCase("container"))
                        continue;

                    JSONObject rules = item.optJSONObject("rules");
                    try {
                        Iterator<String> iterator = rules.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            JSONObject rule = rules.optJSONObject(key);

                            if (key != null && key.compareToIgnoreCase("#") == 0) {
                                MIAStyler.bindStyle(componentContainer, wrapperContainer, rule);
                                try {
                                    String bgImageKey = IPConstants.getKeySafely(rule.optString("background-image"));
                                    Drawable drawable = BitmapLoader.getImage(bgImageKey, componentContainer);
                                    if (drawable != null) {
                                        wrapperContainer.setBackgroundDrawable(drawable);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
        // Applies the configuration's margins and match_parent sizes to the root before it is
        // returned.
        windowContainer.setLayoutParams(getParamsForThisFragment(windowContainer));
        return windowContainer;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onResume starts this manager, so it relies on the view having been created first.
        miaInputManager = new MIAInputManager(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.onChannel(Channel.DEBUG, "# resumed instance_id : " + instance_id);
        miaInputManager.start();
        // Before onComponentsReady, resuming only logs and starts input handling.
        if (isLoaded) {
            componentContainer.updateUI();

            // Resuming interstitial
            MIABundle bundle = ((MIABundle) getActivity().getApplication());
            bundle.getInterstitialManager().pop();
            // Only a page that is currently visible gets onPostResume here; a hidden pager page
            // gets it later from setUserVisibleHint.
            if (getUserVisibleHint())
                onPostResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        miaInputManager.stop();
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (visible) {
            if (isResumed()) {
                onPostResume();
            }
        }
    }

    /**
     * Forwards to each component in list order, including a navbar borrowed from the parent.
     */
    protected void onPostResume() {
        for (MIABaseComponent component : components) {
            component.onPostResume();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Refreshes the activity UI on both hide and show.
        componentContainer.updateUI();
    }

    @Override
    public void onComponentsReady() {
        for (MIABaseComponent component : components) {
            component.onComponentsReady();
        }

        if (isChildController()) {
            parentBaseComponentContainer.onChildComponentsReady(this);
        }

        isLoaded = true;
        if (fixed_content == 1 && scrollingContainer != null)
            scrollingContainer.scrollTo(0, 0);

        if (isEnabled)
            setEnabled(true);
    }

    @Override
    public void onChildComponentsReady(MIABaseComponentContainer miaBaseComponentContainer) {
        Logger.onChannel(Channel.DEBUG, "# components of child controller " + miaBaseComponentContainer.getInstance_id() + " are all ready.");
    }

    @Override
    public boolean isChildController() {
        return parentBaseComponentContainer != null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each component sees the result before the fragment's own handling.
        for (MIABaseComponent component : components) {
            component.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Creates one component from its mapped entry, gives it its style rules and dispatcher, places
     * its view by type and args, and adds it to components. Any exception during creation prints
     * the trace and leaves the component out of the list, so junctions and lifecycle forwarding
     * skip it.
     */
    private void fetchComponent(ComponentSingleton componentSingleton) {
        JSONObject rules = null;
        try {
            JSONArray styles = configuration.optJSONArray("styles");
            // An item id matches when it equals the uid or ends with "." plus the uid, in any
            // case; for example, "main.list" and "LIST" both match uid "list". The break ends only
            // the current style's items, so a match in a later style replaces rules. With no
            // match, rules stays null; a missing styles array throws and yields an empty object.
            for (int i = 0; i < styles.length(); i++) {
                JSONArray items = styles.optJSONObject(i).optJSONArray("items");
                for (int j = 0; j < items.length(); j++) {
                    String confId = items.optJSONObject(j).optString("id");
                    String compId = componentSingleton.getUid();

                    if (confId != null && compId != null) {
                        if (confId.equalsIgnoreCase(compId) || confId.endsWith("." + compId)) {
                            rules = items.optJSONObject(j).optJSONObject("rules");
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            rules = new JSONObject();
        }

        LinearLayout.LayoutParams params = null;
        float weight = 0;
        params = ComponentUtils.getLayoutParamsByJSONObject(getContext(), componentSingleton.getComponent());

        // We not collect weight sum of toolbar
        if (!componentSingleton.getComponent().optString("name").equalsIgnoreCase("mia.toolbar")) {
            weight = ComponentUtils.getLayoutParamsWeight(getContext(), componentSingleton.getComponent());
            weightSum += weight;
        }

        try {
            // Writes the mapper's uid into the component JSON so the component sees the same uid
            // the container uses for style matching.
            componentSingleton.getComponent().put("uid", componentSingleton.getUid());
        } catch (JSONException je) {
            je.printStackTrace();
        }

        MIABaseComponent baseComponentFragment;

        try {
            // A form component makes the hosting activity resize when the keyboard opens.
            if (componentSingleton.getComponent().optString("name").equalsIgnoreCase("form_component")) {
                if (getActivity() instanceof ComponentContainer) {
                    ComponentContainer componentContainer = (ComponentContainer) getActivity();
                    componentContainer.setResizeableOnKeyboardEnter(true);
                }
            }

            // Context, JSON, rules, dispatcher and the back-reference are all set before
            // makeDispatchable and the junction setup calls, which come after them.
            baseComponentFragment = Factory.of(Component.class).getComponent(componentSingleton.getComponent().optString("name"));
            baseComponentFragment.setContext(getContext());
            baseComponentFragment.setComponent(componentSingleton.getComponent());
            baseComponentFragment.setRules(rules);
            baseComponentFragment.setDispatcher(dispatcher);
            baseComponentFragment.setMiaBaseComponentContainer(this);
            baseComponentFragment.makeDispatchable();
            baseComponentFragment.makeJunctionable(baseComponentFragment);
            baseComponentFragment.makeJunctionableAtRuntime(baseComponentFragment);

            // This uid becomes the fragment tag and, through getUidIntegerForm, the host view's
            // id.
            String uid = baseComponentFragment.onUidRequested();


            // Did this fragment have a UI?
            if (baseComponentFragment.hasUI()) {
                // Create a LinearLayout container to get the fragment's view
                // Fragment replacements must happen with a ViewGroup container
                int i_uid = getUidIntegerForm(uid);
                // The host view gets an id derived from the uid so the fragment transaction below
                // can place the fragment into it.
                LinearLayout layoutContainer = new LinearLayout(componentContainer);
                baseComponentFragment.setRootView(layoutContainer);

                int visibility = ComponentUtils.getVisibilityForComponent(baseComponentFragment.getComponent());

                // An unrecognized visibility value leaves the view's default visibility.
                if (visibility == View.VISIBLE) {
                    baseComponentFragment.getRootView().setVisibility(ViewGroup.VISIBLE);
                } else if (visibility == View.INVISIBLE) {
                    baseComponentFragment.getRootView().setVisibility(ViewGroup.INVISIBLE);
                } else if (visibility == View.GONE) {
                    baseComponentFragment.getRootView().setVisibility(ViewGroup.GONE);
                }

                layoutContainer.setId(i_uid);

                // todo: mettere flag da segnalare nel file json di configurazione
                // per far si che un componente si possa centrare nel contenitore tramite una scelta
                if (baseComponentFragment instanceof MIAUIControlComponent) {
                    params.gravity = Gravity.CENTER;
                    layoutContainer.setGravity(Gravity.CENTER);
                }
                layoutContainer.setLayoutParams(params);

                // Placement precedence: banner_sticks "top" or "bottom" wins first. Next come the
                // navbar and search-view UI controls in the navbar area, then pager-related,
                // no-data and toolbar components in the RelativeLayout; everything else goes in
                // linearContainer.
                if (componentSingleton.getComponent().has("args") && componentSingleton.getComponent().optJSONObject("args").has("banner_sticks") && componentSingleton.getComponent().optJSONObject("args").optString("banner_sticks").equalsIgnoreCase("top")) {
                    stickedTopContainer.addView(layoutContainer);
                } else if (componentSingleton.getComponent().has("args") && componentSingleton.getComponent().optJSONObject("args").has("banner_sticks") && componentSingleton.getComponent().optJSONObject("args").optString("banner_sticks").equalsIgnoreCase("bottom")) {
                    stickedBottomContainer.addView(layoutContainer);
                } else {
                    if (baseComponentFragment instanceof MIANavBarComponent) {
                        navBarContainer.addView(layoutContainer);
                    } else if (baseComponentFragment instanceof MIAUIControlComponent) {
                        if (baseComponentFragment.getComponent().optJSONObject("args").optString("ui_view_identifier").equalsIgnoreCase("mia.ui.search_view")) {
                            navBarContainer.addView(layoutContainer);
                        } else if (baseComponentFragment.getComponent().optJSONObject("args").optString("ui_view_identifier").equalsIgnoreCase("mia.ui.search_view_tmpl1")) {
                            navBarContainer.addView(layoutContainer);
                        } else {
                            linearContainer.addView(layoutContainer);
                        }
                    } else if (baseComponentFragment instanceof MIANoDataViewComponent || baseComponentFragment instanceof MIAPagerComponent || baseComponentFragment instanceof MIAPagerIndicatorComponent || baseComponentFragment instanceof MIAToolbarComponent) {
                        // These RelativeLayout params replace the LinearLayout params set above,
                        // because the host goes into wrapperContainer.
                        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        if (baseComponentFragment instanceof MIAPagerComponent) {
                            // The pager is laid out below the view whose id is
                            // mia_pager_indicator.
                            relativeParams.addRule(RelativeLayout.BELOW, R.id.mia_pager_indicator);
                        } else if (baseComponentFragment instanceof MIAPagerIndicatorComponent) {
                            // A 56dp top margin converted to pixels; for example, a density of 2.0
                            // gives 112 pixels.
                            int px = (int) (56 * this.getResources().getDisplayMetrics().density);
                            relativeParams.topMargin = px;
                        } else if (baseComponentFragment instanceof MIAToolbarComponent) {
                            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        }

                        layoutContainer.setLayoutParams(relativeParams);

                        wrapperContainer.addView(layoutContainer);
                    } else {
                        linearContainer.addView(layoutContainer);
                    }
                }
                // Call in fragment replacement
                getChildFragmentManager().beginTransaction().replace(layoutContainer.getId(), baseComponentFragment, uid)
                        .commit();
            } else {
                // A component without UI is added as a fragment with no view. Any earlier fragment
                // under the same tag is removed first, so the tag refers to one fragment.
                MIABaseComponent existingFragment = (MIABaseComponent) getChildFragmentManager().findFragmentByTag(uid);
                if(existingFragment != null)
                    getChildFragmentManager().beginTransaction().remove(existingFragment).commit();
                getChildFragmentManager().beginTransaction().add(baseComponentFragment, uid).commit();
            }
            components.add(baseComponentFragment);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONObject getConfiguration() {
        return configuration;
    }

    public void setConfiguration(JSONObject configuration) {
        this.configuration = configuration;
    }

    public String getInstance_id() {
        return instance_id;
    }

    public void setInstance_id(String instance_id) {
        this.instance_id = instance_id;
    }

    public MIADispatcher getDispatcher() {
        return dispatcher;
    }

    public void setDispatcher(MIADispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void setJunctionProcessor(MIAJunctionProcessor junctionProcessor) {
        this.junctionProcessor = junctionProcessor;
    }

    public MIAJunctionProcessor getJunctionProcessor() {
        return junctionProcessor;
    }

    public ArrayList<MIABaseComponent> getComponents() {
        return components;
    }

    public void setEventFactory(EventFactory eventFactory) {
        this.eventFactory = eventFactory;
    }

    public EventFactory getEventFactory() {

        return eventFactory;
    }

    /**
     * Must be called before the view is created for navbar sharing and child notifications to take
     * effect.
     */
    public void childOf(MIABaseComponentContainer parentBaseComponentContainer) {
        this.parentBaseComponentContainer = parentBaseComponentContainer;
    }

    public MIABaseComponentContainer getParent() {
        return parentBaseComponentContainer;
    }

    public void setIndexForPager(int indexForPager) {
        this.indexForPager = indexForPager;
    }

    public int getIndexForPager() {
        return indexForPager;
    }

    /**
     * Strips every dot, then multiplies a numeric result by 10; for example, "1.2.3" becomes "123"
     * and then 1230. A non-numeric result is passed to Utils.getCharsSum. A digit string too long
     * for an int makes parseInt throw, which is caught and leaves the default of 10.
     */
    private int getUidIntegerForm(String uidStringForm) {
        StringBuilder buffer = new StringBuilder(uidStringForm);
        String uid;

        int componentId = 10;

        for (int c = buffer.length() - 1; c >= 0; c--) {
            if (buffer.charAt(c) == '.') {
                buffer.deleteCharAt(c);
            }
        }

        uid = buffer.toString();

        if (StringUtils.isNumeric(uid)) {
            try {
                componentId = Integer.parseInt(uid) * 10;
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        } else {
            componentId = Utils.getCharsSum(uid);
        }

        return componentId;
    }

    /**
     * In order to bootstrap application automagically
     *
     * @param components
     * @param componentName
     */
    private void putComponentOnTop(ArrayList<ComponentSingleton> components, String componentName, String uiViewIdentifierForUiControlComponent) {
        // Only the first entry with the given name is considered. If an identifier is given and
        // that entry's ui_view_identifier differs, nothing moves, even when a later entry would
        // match. A moved entry goes to index 0, and the rest keep their relative order.
        if (components != null && componentName != null) {
            int indexOfComponent = -1;
            for (int i = 0; i < components.size(); i++) {
                if (components.get(i).getComponent().optString("name").equalsIgnoreCase(componentName)) {
                    boolean jump = false;
                    if (uiViewIdentifierForUiControlComponent != null) {
                        if (!components.get(i).getComponent().optJSONObject("args").optString("ui_view_identifier").equalsIgnoreCase(uiViewIdentifierForUiControlComponent)) {
                            jump = true;
                        }
                    }
                    if (!jump) {
                        indexOfComponent = i;
                    }
                    break;
                }
            }
            if (indexOfComponent != -1) {
                ComponentSingleton componentFound = components.remove(indexOfComponent);
                components.add(0, componentFound);
            }
        }
    }

    private LinearLayout.LayoutParams getParamsForThisFragment(View view) {
        // The cast holds for windowContainer because onCreateView gives it LinearLayout params
        // before calling this.
        LinearLayout.LayoutParams params = ( LinearLayout.LayoutParams ) view.getLayoutParams();
        if(configuration != null && configuration.has("layout_params")) {
            // imposto il margin
            if(configuration.optJSONObject("layout_params").has("margin_left")){
                // Margins are read as ints and applied as pixels; a non-numeric value gives 0.
                params.leftMargin = configuration.optJSONObject("layout_params").optInt("margin_left");
            }
            if(configuration.optJSONObject("layout_params").has("margin_top")){
                params.topMargin = configuration.optJSONObject("layout_params").optInt("margin_top");
            }
            if(configuration.optJSONObject("layout_params").has("margin_right")){
                params.rightMargin = configuration.optJSONObject("layout_params").optInt("margin_right");
            }
            if(configuration.optJSONObject("layout_params").has("margin_bottom")){
                params.bottomMargin = configuration.optJSONObject("layout_params").optInt("margin_bottom");
            }

            // se ho setato larghezza/altezza
            // le imposto anche qui per come vengono dichiarate nel documento json
            if(configuration.optJSONObject("layout_params").has("width")){
                // Only "match_parent" changes width or height; any other value keeps the existing
                // size.
                if(configuration.optJSONObject("layout_params").optString("width").equalsIgnoreCase("match_parent")) {
                    params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                }
            }
            if(configuration.optJSONObject("layout_params").has("height")){
                if(configuration.optJSONObject("layout_params").optString("height").equalsIgnoreCase("match_parent")) {
                    params.height = LinearLayout.LayoutParams.MATCH_PARENT;
                }
            }
        }
        return params;
    }

    public void onLeftClick() {
        // Asks NavigationHelper for the left action of the current activity and hands it to the
        // hosting ComponentContainer.
        MIANavBarComponent.NavbarActions action = NavigationHelper.getLeftAction(getActivity());
        componentContainer.onLeftButtonClickListener(action);
    }

    @SuppressWarnings("unchecked")
    public <T extends MIABaseComponent> T getComponentById(String id){
        T component = null;

        if(id != null && id.length() != 0) {
            if (components != null) {
                for (MIABaseComponent c : components) {
                    if (c.onUidRequested().equalsIgnoreCase(id)) {
                        component = (T) c;
                        break;
                    }
                }
            }
        }

        return component;
    }

    private ComponentSingleton getContainerResumeDefaultComponent() {
        // Synthetic entry with name and uid "container" at depth 0, added when the configuration
        // declares no resolvable container.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", "container");
            jsonObject.put("uid", "container");
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return new ComponentSingleton(jsonObject, 0, jsonObject.optString("uid"));
    }

    /**
     * Pairs one mapped component JSON with the depth and uid the mapper reported for it.
     */
    class ComponentSingleton {
        private JSONObject component;
        private int depth;
        private String uid;

        ComponentSingleton(JSONObject component, int depth, String uid) {
            this.component = component;
            this.depth = depth;
            this.uid = uid;
        }

        public JSONObject getComponent() {
            return component;
        }

        private int getDepth() {
            return depth;
        }

        public String getUid() {
            return uid;
        }

        @Override
        public String toString() {
            // The target uid falls back to android_target_uid when target_uid is absent.
            return new StringBuilder()
                    .append("Name:    ").append(getComponent().optString("name"))
                    .append("    Depth:").append(getDepth())
                    .append("    uId:").append(getUid())
                    .append("    targetUid:").append(getComponent().has("target_uid") ? getComponent().optString("target_uid") : getComponent().optString("android_target_uid"))
                    .toString();
        }


    }

    /* Communications */
    public void receiveData(Object object) {
        // Forwards the data to the component whose uid is "android_container_component_id".
        MIAContainerResumeComponent miaContainerResumeComponent = getComponentById("android_container_component_id");
        miaContainerResumeComponent.receiveData(object);
    }

    public String getNavbarUid() {
        return navbarUid;
    }

    public MIAInputManager getMIAInputManager() {
        return miaInputManager;
    }

    public void onActiveFromPager() {
        // Null until the view has been created, and null entries are skipped.
        if (components != null) {
            for (MIABaseComponent baseComponent : components) {
                if (baseComponent != null) {
                    baseComponent.onActiveFromPager();
                }
            }
        }
    }
}
