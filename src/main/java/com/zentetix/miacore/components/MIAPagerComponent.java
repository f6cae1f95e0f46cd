/*
 * Builds a swipeable set of pages from the component's "controller_sequence" args, each page a
 * MIABaseComponentContainer whose configuration comes from an intent resolved by instance id or
 * controller class. Pages are built when a "loadPages" message arrives. In tab strip mode,
 * onComponentsReady sends that message with one placeholder entry per sequence item, and the pager
 * and TabLayout come from an inflated layout. Otherwise each loadPages creates a new MIAPager and
 * appends it to the vertical root layout. On a page change, onPageSelected records the index,
 * copies that page's request_type into the activity intent, fires the onEmitData signal and
 * enables only the selected container.
 */
package com.zentetix.miacore.components;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.base.MIABaseComponentContainer;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.MIAPager;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.ConfigurationUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pairs the external receptor name with the private method below that handles it; the handler only
 * acts once pages exist.
 */
@Receptors(
        {
                @Receptor({"r_add_args_to_controller", "addArgsToController"})
        }
)

@Signals(
        {
                // Fired from onEmitData with the controller_sequence item of the newly selected
                // page.
                @Signal({"page_controller.emit_data","onEmitData"})
        }
)

public class MIAPagerComponent extends MIABaseComponent implements ViewPager.OnPageChangeListener {

    // In tab mode this comes from the inflated layout; otherwise every loadPages replaces it, and
    // it stays null until one of these happens.
    private MIAPager pager;
    private TabLayout tabs;
    private LinearLayout linearLayout;
    // Only set in tab strip mode; loadPages adjusts its top margin.
    private LinearLayout inflatedLayout;
    // Re-read from args by fetchControllers and the getTitles branch; while null, onEmitData
    // returns early and storeCurrentPageInfo only logs.
    private JSONArray controller_sequence;
    // Index of the selected page, shared by onPageSelected, Integer messages,
    // storeCurrentPageInfo, addArgsToController and the on_resume branch; starts at 0.
    private int indicator_position = 0;

    private int scrollState = 0;

    // Pages of the current adapter in pager order, rebuilt on every loadPages.
    private ArrayList<MIABaseComponentContainer> controllers;

    // This flag and the three below are set in onCreateView; a missing or unparsable arg leaves
    // the default shown here.
    private boolean isTabStrip = false;
    private boolean titles_fills_space = false;
    private boolean scroll_enabled = false;
    private String titles_gravity = "center";


    // Overrides
    @Override
    public void onPageSelected(int position)
    {
        Logger.onChannel(Channel.DEBUG, "# ON PAGED CHANGED TO " + position);

        // Only a real change of index stores request_type and emits. loadPages calls this with 0,
        // so on the first load, with the index still 0, nothing is emitted, but page 0 is still
        // enabled below.
        if (position != indicator_position) {

            indicator_position = position;
            storeCurrentPageInfo();
            onEmitData(indicator_position);
        }

        if ((controllers == null))
        {
            return;
        }

        // Enables only the selected page and calls onActiveFromPager on it every time, even when
        // the index did not change; with three pages and position 1, pages 0 and 2 are disabled
        // and page 1 is enabled and activated.
        for (int i = 0; i < controllers.size(); i++) {
            controllers.get(i).setEnabled(i == indicator_position);
            if (i == indicator_position) {
                controllers.get(i).onActiveFromPager();
            }
        }

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        if( scrollState == ViewPager.SCROLL_STATE_IDLE ) {
            if (controllers != null) {
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state){
        // Kept for onPageScrolled, which compares it against SCROLL_STATE_IDLE.
        scrollState = state;
    }


    @Override
    public boolean hasUI()
    {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);


        // Putting then removing leaves the tabStrip rules without a border-color key whether or
        // not one was set; if there is no tabStrip object, the call throws and the exception is
        // only logged.
        try {
            getRules().optJSONObject("tabStrip").put("border-color", "00000000");
            getRules().optJSONObject("tabStrip").remove("border-color");
        } catch (Exception e) {

            e.printStackTrace();
        }
        try {
            getRules().optJSONObject("tabStrip").put("border-width", "0");
            getRules().optJSONObject("tabStrip").remove("border-width");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Only a pagination_style equal to "tabstrip", ignoring case, selects tab mode; if
            // args is missing, the call throws and tab mode stays off.
            isTabStrip = getComponent().optJSONObject("args").optString("pagination_style").equalsIgnoreCase("tabstrip");
        } catch(Exception e) {
            e.printStackTrace();
        }
        try {
            // optString gives "" for an absent key, which Integer.valueOf rejects, so only text
            // that parses to 1 turns this on.
            titles_fills_space = Integer.valueOf(getComponent().optJSONObject("args").optString("titles_fills_space")) == 1;
        } catch(Exception e) {
            e.printStackTrace();
        }
        try {
            scroll_enabled = Integer.valueOf(getComponent().optJSONObject("args").optString("scroll_enabled")) == 1;
        } catch(Exception e) {
            e.printStackTrace();
        }
        try {
            // When layout_params exists but has no gravity, this becomes "", which later centres
            // the titles just as "center" does.
            titles_gravity = getComponent().optJSONObject("args").optJSONObject("layout_params").optString("gravity");
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Root for both modes; in non-tab mode it is empty until loadPages adds a pager.
        linearLayout = new LinearLayout(getContext());
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        if(isTabStrip) {
            // Inflated with attachToRoot false and then added by hand, so linearLayout is its
            // parent and its layout params are LinearLayout params, which loadPages casts.
            inflatedLayout = (LinearLayout)inflater.inflate(R.layout.coordinator_layout, linearLayout, false);

            // Setup the ViewPager
            pager = (MIAPager) inflatedLayout.findViewById(R.id.mia_pager);
            tabs = (TabLayout) inflatedLayout.findViewById(R.id.tabs);

            linearLayout.addView(inflatedLayout);
        }

        styleComponent(linearLayout);
        return linearLayout == null ? new View(getActivity()) : linearLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        componentIsReady();

    }

    // Rebuilt on each fetchControllers call, and the same list is returned to become controllers.
    private ArrayList<MIABaseComponentContainer> componentContainers = null;
    // A one-item sequence is a template repeated once per entry of dataModel's "data" array, which
    // must then exist; a longer sequence gives one page per item. Each container gets its pager
    // index, starts disabled, is made a child of this component's container, and gets instance_id
    // plus the index as its id. For example, template "news" with three data entries gives
    // "news0", "news1" and "news2".
    private ArrayList<MIABaseComponentContainer> fetchControllers(JSONObject dataModel) {
        JSONObject args = getComponent().optJSONObject("args");
        controller_sequence = args.optJSONArray("controller_sequence");
        // Called again now that controller_sequence is fresh, so request_type matches the sequence
        // being built.
        storeCurrentPageInfo();
        componentContainers = new ArrayList<MIABaseComponentContainer>();
        if(controller_sequence != null && controller_sequence.length() == 1) {

            Intent intent = null;

            String instance_id = null;
            String controller = null;

            JSONObject controller_item = controller_sequence.optJSONObject(0);

            try {
                Object instanceIdValue = controller_item.get("instance_id");
                // A non-string instance_id becomes "", and a missing key leaves null after the
                // logged exception; in both cases the controller_class lookup below is used.
                instance_id = (instanceIdValue instanceof String ? (String) instanceIdValue : "");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Object controllerClassValue = controller_item.get("controller_class");
                controller = (controllerClassValue instanceof String ? (String) controllerClassValue : "");
            } catch (Exception e) {
                e.printStackTrace();
            }

            int k = 0;
            for(int i = 0; i < dataModel.optJSONArray("data").length(); i++) {

                JSONObject request = dataModel.optJSONArray("data").optJSONObject(i);

                // A non-empty instance id wins; otherwise the Controller factory maps
                // controller_class to a class whose simple name selects the activity intent.
                if (instance_id != null && instance_id.length() > 0) {
                    intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), instance_id);
                } else {
                    Controller controllerFactory = Factory.of(Controller.class);
                    String activityName = controllerFactory.getControllerClass(controller).getSimpleName();
                    intent = NavigationFactory.getInstance().getIntentByName(getActivity(), activityName);
                }

                JSONObject conf = ConfigurationUtils.getConfiguration(intent, getContext());

                MIABaseComponentContainer controller_container = MIABaseComponentContainer.newInstance();
                controller_container.setIndexForPager(k);
                controller_container.setEnabled(false);
                controller_container.childOf(getMiaBaseComponentContainer());

                Iterator<String> keys = request.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = request.opt(key);
                    // Every key of the data entry is copied into the activity's intent under key,
                    // underscore, instance id and index; for example, "title" of entry 2 for
                    // "news" becomes "title_news2", so values of different pages stay apart.
                    Utils.copyBundleValue(key + "_" + instance_id + k, value, getActivity().getIntent());
                }

                controller_container.setInstance_id(instance_id + k);
                controller_container.setConfiguration(conf);

                componentContainers.add(controller_container);
                k++;
            }

            MessageModel messageModel = new MessageModel();
            messageModel.setMessage("addItems");
            messageModel.setExtra_info(controller_sequence);


        } else if(controller_sequence != null) {

            // optString yields "" for absent keys, so an item without instance_id takes the class
            // lookup path.
            for(int i = 0; i < controller_sequence.length(); i++) {

                JSONObject controller_item = controller_sequence.optJSONObject(i);

                String instance_id = controller_item.optString("instance_id");
                String controller = controller_item.optString("controller_class");
                String title = controller_item.optString("controller_title");


                Logger.onChannel(Channel.DEBUG, "# PAGER-Component [" + i + "] FETCHED instance_id : " + instance_id);
                Logger.onChannel(Channel.DEBUG, "# PAGER-Component [" + i + "] FETCHED controller : " + controller);
                Logger.onChannel(Channel.DEBUG, "# PAGER-Component [" + i + "] FETCHED title : " + title);

                Intent intent = null;

                if (instance_id != null && instance_id.length() > 0) {

                    Logger.onChannel(Channel.DEBUG, "# PAGER-Component ["+i+"] ADDING FROM INSTANCE : " + instance_id);
                    intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), instance_id);

                } else {

                    Controller controllerFactory = Factory.of(Controller.class);
                    String activityName = controllerFactory.getControllerClass(controller).getSimpleName();
                    Logger.onChannel(Channel.DEBUG, "# PAGER-Component ["+i+"] ADDING FROM ACTIVITY : " + activityName);
                    intent = NavigationFactory.getInstance().getIntentByName(getActivity(), activityName);

                }


                Logger.onChannel(Channel.DEBUG, "# PAGER-Component ["+i+"] : INTENT IS NULL ? " + (intent == null));
                JSONObject conf = ConfigurationUtils.getConfiguration(intent, getContext());

                int offset = 0;
                // Counts components other than std_navbar_styler into offset, then copies every
                // component in order into a new array that replaces conf's "components".
                JSONArray components = conf.optJSONArray("components");
                if(components != null) {
                    for(int j = 0; j < components.length(); j++) {

                        if(!components.optJSONObject(j).optString("name").equalsIgnoreCase("std_navbar_styler")) {
                            offset++;
                        }
                    }

                    // Copy the components into a fresh array
                    JSONArray new_components = new JSONArray();
                    for(int j = 0, k = 0; j < components.length(); j++) {
                        try {
                            new_components.put(k++, components.optJSONObject(j));
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }
                    }

                    try {
                        conf.put("components", new_components);
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }

                MIABaseComponentContainer controller_container = MIABaseComponentContainer.newInstance();
                // The same index i sets both the pager position and the instance id suffix.
                controller_container.setIndexForPager(i);
                controller_container.childOf(getMiaBaseComponentContainer());
                controller_container.setEnabled(false);

                controller_container.setInstance_id(instance_id + i);
                controller_container.setConfiguration(conf);

                componentContainers.add(controller_container);
            }


        }

        return componentContainers;

    }

    @Override
    public Object onMessageReceived(String componentId, String componentName, Object message)
    {
        if(message instanceof Integer) {

            Logger.onChannel(Channel.DEBUG, "# RECEIVED NEW POSITION : " + message);
            // The index is stored before setCurrentItem, so the onPageSelected that the pager
            // calls finds no change. It then skips storing and emitting again and only updates
            // which page is enabled.
            indicator_position = (Integer) message;
            storeCurrentPageInfo();
            pager.setCurrentItem(indicator_position);
        }
        else if(message instanceof MessageModel) {

            MessageModel request = (MessageModel) message;
            String trigger_event = request.getTrigger_event();

            // loadPages may arrive more than once; each time, in non-tab mode, a new pager
            // replaces the previous one in linearLayout.
            if(trigger_event.equalsIgnoreCase("loadPages")) {

                // Args received
                Object extra_info = request.getExtra_info();

                // Without a JSONObject data model no pages are built and null is returned.
                if( extra_info == null || ! (extra_info instanceof JSONObject))
                {
                    return null;
                }

                JSONObject dataModel = (JSONObject) extra_info;
                int top_margin = 0;
                try {
                    // Any failure leaves the margin at 0.
                    top_margin = getTopMargin();
                } catch (Exception e){}

                try {

                    if(!isTabStrip) {

                        if (pager != null) {
                            linearLayout.removeView(pager);
                            // The old pages go too, or the new adapter would find them by tag and
                            // keep them in the removed pager.
                            if (controllers != null) {
                                android.support.v4.app.FragmentTransaction oldPages = getChildFragmentManager().beginTransaction();
                                for (MIABaseComponentContainer page : controllers) oldPages.remove(page);
                                oldPages.commitNowAllowingStateLoss();
                            }
                        }
                        pager = new MIAPager(getContext());
                        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        parms.topMargin = top_margin;
                        pager.setLayoutParams(parms);
                        pager.setId(R.id.mia_pager);
                        pager.setOnPageChangeListener(this);

                        // Setup adapter
                        controllers = fetchControllers(dataModel);
                        MIAPagerComponentAdapter adapter = new MIAPagerComponentAdapter(getContext(), getChildFragmentManager(), controllers, null);
                        pager.setAdapter(adapter);
                        // A limit equal to the page count keeps every page alive; with 4 pages the
                        // limit is 4, so no page is destroyed while swiping.
                        pager.setOffscreenPageLimit(adapter.getCount());

                        // Add pager to layout
                        linearLayout.addView(pager);

                    } else {

                        LinearLayout.LayoutParams parms = (LinearLayout.LayoutParams)inflatedLayout.getLayoutParams();
                        parms.topMargin = top_margin;
                        inflatedLayout.setLayoutParams(parms);

                        pager.setOnPageChangeListener(this);

                        // Setup adapter
                        controllers = fetchControllers(dataModel);

                        MessageModel messageModel = new MessageModel();
                        messageModel.setTrigger_event("getTitles");
                        // The getTitles branch of this method builds such a list, one title per
                        // controller_sequence item in sequence order, so tab labels line up with
                        // pages.
                        ArrayList<String> titles = (ArrayList<String>) getDispatcher().dispatchMessage(onUidRequested(), messageModel);

                        MIAPagerComponentAdapter adapter = new MIAPagerComponentAdapter(getContext(), getChildFragmentManager(), controllers, titles);
                        pager.setAdapter(adapter);
                        pager.setOffscreenPageLimit(adapter.getCount());

                        // Bind the tabs to the pager
                        tabs.setupWithViewPager(pager);
                        // Fill spreads tabs across the width; more than three titles switch to
                        // scrolling tabs, so 4 titles scroll and 3 stay fixed.
                        tabs.setTabGravity(titles_fills_space ? TabLayout.GRAVITY_FILL : TabLayout.GRAVITY_CENTER);
                        tabs.setTabMode(titles.size() > 3 ? TabLayout.MODE_SCROLLABLE : TabLayout.MODE_FIXED);
                        // Swiping between pages is allowed only when scroll_enabled parsed as 1.
                        pager.setPagingEnabled(scroll_enabled);
                        tabs.setTextAlignment(titles_gravity.equalsIgnoreCase("left") ? View.TEXT_ALIGNMENT_TEXT_START : (titles_gravity.equalsIgnoreCase("right") ? View.TEXT_ALIGNMENT_TEXT_END : View.TEXT_ALIGNMENT_CENTER));

                        JSONObject tabStrip = getRules().optJSONObject("tabStrip");
                        JSONObject selectedBar = getRules().optJSONObject("selectedBar");
                        JSONObject tabStripItems = getRules().optJSONObject("tabStripItems");
                        // A missing tabStrip, selectedBar or tabStripItems rule throws here; the
                        // outer catch logs it, skipping styleComponent, while onPageSelected(0)
                        // still runs.
                        tabs.setBackgroundColor(ColorParser.parseColor(tabStrip.optString("background-color")));
                        tabs.setSelectedTabIndicatorColor(ColorParser.parseColor(selectedBar.optString("background-color")));
                        tabs.setTabTextColors(ColorParser.parseColor(tabStripItems.optString("color")), ColorParser.parseColor(tabStripItems.optString("hover-title-color")));

                    }


                    styleComponent(pager);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Runs even after a failure above; if an earlier load left the index at 2, this
                // moves it to 0, stores request_type and emits page 0's data.
                onPageSelected(0);
            }
            else if(trigger_event.equalsIgnoreCase("pageLoaded")) {

                Object extra_info = request.getExtra_info();
                if( extra_info instanceof Integer) {
                    int position = ((Integer) extra_info).intValue();
                }
            }
            else if(trigger_event.equalsIgnoreCase("getTitles")) {

                ArrayList<String> controller_titles = new ArrayList<String>();
                try {

                    controller_sequence = getComponent().optJSONObject("args").optJSONArray("controller_sequence");
                    storeCurrentPageInfo();
                    for (int i = 0; i < controller_sequence.length(); i++) {

                        JSONObject controller_item = controller_sequence.optJSONObject(i);

                        try {
                            Object controller_title_o = controller_item.opt("controller_title");
                            // Non-string titles become "" rather than being skipped, so the list
                            // length stays equal to the sequence length.
                            String controller_title = controller_title_o instanceof String ? (String) controller_title_o : "";
                            controller_titles.add(controller_title);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    return controller_titles;

                } catch (Exception e) {
                    e.printStackTrace();
                    return controller_titles;
                }

            }
            else if(trigger_event.equalsIgnoreCase("container.on_resume")) {

                ObjectStore objectStore = new ObjectStore(getContext());
                // Forwards onResume to the current page only when the object store holds
                // dismissSegueData; the returned marker tells the caller it was handled, and
                // otherwise null is returned.
                if(objectStore.contains("dismissSegueData")) {

                    controllers.get(indicator_position).onResume();
                    return "pagerDispatchedToCurrentPage";
                }
            }

        }

        return null;

    }

    @Override
    public void onComponentsReady() {

        if(isTabStrip) {
            // In tab mode no data arrives from outside, so one {"dummy":"dummy"} entry is made per
            // sequence item. A one-item sequence therefore gives one page, and longer sequences
            // ignore the data entries.
            JSONObject dataModel = new JSONObject();
            try {
                JSONArray data = new JSONArray();
                for (int i = 0; i < getComponent().optJSONObject("args").optJSONArray("controller_sequence").length(); i++) {
                    JSONObject item = new JSONObject();
                    item.put("dummy", "dummy");
                    data.put(item);
                }
                dataModel.put("data", data);
            } catch (JSONException je) {
                je.printStackTrace();
            }

            MessageModel messageModel = new MessageModel();
            messageModel.setTrigger_event("loadPages");
            messageModel.setExtra_info(dataModel);

            // Sends the loadPages message through the dispatcher, where the loadPages branch above
            // builds the pages.
            getDispatcher().dispatchMessage(onUidRequested(), messageModel);
        }
    }


    // Custom Methods
    private int getTopMargin()
    {
        int margin = 0;

        // 56dp converted to pixels, e.g. 168 px at density 3; each enabled flag below adds it
        // once, and with both false the margin is 0.
        int header = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56.0f, getActivity().getResources().getDisplayMetrics());

        boolean has_navbar_styler = false;
        boolean has_pager_indicator = false;

        if(has_navbar_styler) {
            margin += header;
        }
        if(has_pager_indicator) {
            margin += header;
        }

        return margin;
    }

    public void onEmitData(int position) {
        // Nothing is fired without a sequence or past its end; with 3 items, position 3 is
        // skipped.
        if(controller_sequence == null || controller_sequence.length() <= position) {
            return;
        }

        this.fireSignal("onEmitData", controller_sequence.opt(position));
    }

    private void storeCurrentPageInfo() {

        JSONObject controller_item = null;
        try {
            // Writes the current item's request_type, or "" if absent, into the activity intent; a
            // null sequence or item throws, and the exception is only logged.
            controller_item = controller_sequence.optJSONObject(indicator_position);
            String page_request_type = controller_item.optString("request_type");
            Utils.copyBundleValue("request_type", page_request_type, getActivity().getIntent());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Receptors
    private void addArgsToController(Object object) {

        // Only JSONObject payloads are merged, and only into the selected page's context manager
        // when that page exists.
        if ((object == null || !(object instanceof JSONObject)))
        {
            return;
        }

        JSONObject obj = (JSONObject)object;
        if(controllers != null && controllers.size() > indicator_position) {
            controllers.get(indicator_position).getContextManager().addAll(obj);
        }

    }
}
