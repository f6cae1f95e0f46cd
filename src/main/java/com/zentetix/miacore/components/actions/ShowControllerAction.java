/*
 * Carries out a "show controller" action described by a JSON object, either by showing an action
 * dialog through UIService or by building an Intent for a target screen and starting it. The
 * dialog path is taken only for actions coming from mia.lc_card that carry controller_args.
 * Otherwise the Intent is resolved in order: by instance id, then by class name through
 * NavigationFactory, then through the Controller factory, then by exact detail-activity names, and
 * last by substrings of the class name. Entries from controller_context and controller_args are
 * copied into the Intent extras with an isChild flag before launch. The action, activity and
 * context fields come from BaseAction, and execute may fill a null activity with the visible one.
 */
package com.zentetix.miacore.components.actions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.components.listeners.DispatcherListener;
import com.zentetix.miacore.core.CourseDetailActivity;
import com.zentetix.miacore.core.EventDetailActivity;
import com.zentetix.miacore.core.JSONParser;
import com.zentetix.miacore.core.LocationDetailActivity;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.core.NewsDetailActivity;
import com.zentetix.miacore.core.POIDetailActivity;
import com.zentetix.miacore.core.ProductDetailActivity;
import com.zentetix.miacore.core.ServiceDetailActivity;
import com.zentetix.miacore.core.StaffDetailActivity;
import com.zentetix.miacore.core.UIService;
import com.zentetix.miacore.core.VideoDetailActivity;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.ClassUtils;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Subclass of BaseAction whose behaviour lives entirely in execute; the two constructors differ
 * only in whether an Activity or a plain Context is handed to BaseAction.
 */
public class ShowControllerAction extends BaseAction {

    /**
     * Default constructor
     *
     * @param action
     */
    public ShowControllerAction (JSONObject action, Activity activity, OnActionListener listener, DispatcherListener dispatcher ) {
        super(action, activity, listener, dispatcher);
    }

    public ShowControllerAction (JSONObject action, Context context, OnActionListener listener, DispatcherListener dispatcher ) {

        // With only a Context, activity may be null until execute borrows the visible activity,
        // and the launch then falls back to context.startActivity.
        super(action, context, listener, dispatcher);

    }

    // here I have to execute the action

    @Override
    public void execute() {

        // Short path: only when from equals mia.lc_card, ignoring case, and args holds a
        // controller_args object does the action become a dialog instead of navigation; otherwise
        // control falls through to the Intent path.
        if(this.action != null && this.action.optJSONObject("args") != null && this.action.optJSONObject("args").optJSONObject("controller_args") != null && this.action.optJSONObject("args").optString("controller_class") != null &&
                this.action.optString("from") != null && this.action.optString("from").equalsIgnoreCase("mia.lc_card")) {

            // All five dialog fields are read from args.controller_args; message and custom_title
            // go through StringUtils.localizeRaw with the activity, which can still be null here
            // because the visible-activity lookup comes later.
            String ui_tmpl = this.action.optJSONObject("args").optJSONObject("controller_args").optString("ui_tmpl");
            String animation_tmpl = this.action.optJSONObject("args").optJSONObject("controller_args").optString("animation_tmpl");
            String message = StringUtils.localizeRaw(this.activity, this.action.optJSONObject("args").optJSONObject("controller_args").optString("message"));
            String custom_title = StringUtils.localizeRaw(this.activity, this.action.optJSONObject("args").optJSONObject("controller_args").optString("custom_title"));
            String value = this.action.optJSONObject("args").optJSONObject("controller_args").optString("value");

            if(ui_tmpl != null && animation_tmpl != null && value != null) {

                // Returning here means no Intent is built and nothing is launched.
                UIService.showActionDialog(custom_title,message,value, animation_tmpl, ui_tmpl);

                return;

            }

        }

        // Borrowing the foreground activity lets the Intent be built against it and lets the
        // launch go through NavigationFactory instead of the bare context.
        if(this.activity == null && UIService.getVisibleActivity() != null) {

            this.activity = UIService.getVisibleActivity();

        }

        JSONObject args;

        // Missing args becomes an empty object so the later has() checks simply fail; if args
        // exists but is not an object, optJSONObject gives null, which the null guards below
        // absorb.
        if(this.action != null && this.action.has("args"))
            args = this.action.optJSONObject("args");
        else
            args = new JSONObject();

        JSONObject controller_context;

        // controller_context prefers its own key and otherwise reuses controller_args, so a
        // payload with only controller_args still fills the Intent extras through the key loop
        // below.
        if(args != null && args.has("controller_context"))
            controller_context = args.optJSONObject("controller_context");
        else if(args != null && args.has("controller_args"))
            controller_context = args.optJSONObject("controller_args");
        else
            controller_context = new JSONObject();

        JSONObject controller_args;

        // An empty object when absent keeps controller_args.toString() valid for the parsing step
        // before launch, yielding {}.
        if(args != null && args.has("controller_args"))
            controller_args = args.optJSONObject("controller_args");
        else if(args != null && args.has("controller_args"))
            controller_args = args.optJSONObject("controller_args");
        else
            controller_args = new JSONObject();

        String controller_class = null;

        // The legacy name is normalised once here; the by-name lookup below passes the result
        // through convertFromLegacyName again.
        if(args != null && args.has("controller_class"))
            controller_class = ClassUtils.convertFromLegacyName(args.optString("controller_class"));

        // An instance id, when present, takes precedence over controller_class; none of the
        // class-based fallbacks are tried on that branch.
        String controller_instance_id = null;

        // try to recover the instance

        if(args != null && args.has("controller_instance_id"))
            controller_instance_id = args.optString("controller_instance_id");

        Intent intent = null;

        // If getIntentByInstance throws, the exception is printed and intent stays null.
        if(controller_instance_id != null) {

            Logger.onChannel(Channel.DEBUG, "# i have to launch an activity by component-instance");

            try {

                intent = NavigationFactory.getInstance().getIntentByInstance(this.activity, controller_instance_id);

            } catch (Exception e) {

                e.printStackTrace();

            }

        } else {

            Logger.onChannel(Channel.DEBUG, "# i have to launch an activity by component-class");

            try {

                // NavigationFactory is asked by name first; only if that throws is the Controller
                // factory asked for the class directly, and if that throws too, intent is set to
                // null and the name matching below takes over.
                intent = NavigationFactory.getInstance().getIntentByName(this.activity, ClassUtils.convertFromLegacyName(controller_class));

            } catch (Exception e) {

                try {

                    intent = new Intent(
                        this.activity,
                        Factory.of(Controller.class).getControllerClass(ClassUtils.convertFromLegacyName(controller_class))
                    );

                } catch (Exception ex) {

                    intent = null;

                }

            }

            // fallback on the known detail controllers

            if(intent == null && controller_class != null) {

                // Reached when a class name was given and the lookups above failed or returned
                // null; exact, case-insensitive matches on the fully qualified names of the
                // bundled detail activities map to controller factory keys, e.g.
                // com.zentetix.miacore.core.NewsDetailActivity resolves to
                // newsdetailviewcontroller.
                if(controller_class.equalsIgnoreCase(NewsDetailActivity.class.getName())) {

                    intent = new Intent(
                        this.activity,
                        Factory.of(Controller.class).getControllerClass("newsdetailviewcontroller")
                    );

                } else if(controller_class.equalsIgnoreCase(EventDetailActivity.class.getName())) {

                    intent = new Intent(
                            this.activity,
                        Factory.of(Controller.class).getControllerClass("eventdetailviewcontroller")
                    );

                } else if(controller_class.equalsIgnoreCase(POIDetailActivity.class.getName())) {

                    intent = new Intent(
                            this.activity,
                        Factory.of(Controller.class).getControllerClass("poidetailviewcontroller")
                    );

                } else if(controller_class.equalsIgnoreCase(LocationDetailActivity.class.getName())) {

                    // LocationDetailActivity maps to the advanced location controller key.
                    intent = new Intent(
                            this.activity,
                        Factory.of(Controller.class).getControllerClass("locationdetailadvancedviewcontroller")
                    );

                } else if(controller_class.equalsIgnoreCase(ServiceDetailActivity.class.getName())) {

                    intent = new Intent(
                            this.activity,
                        Factory.of(Controller.class).getControllerClass("servicedetailviewcontroller")
                    );

                } else if(controller_class.equalsIgnoreCase(StaffDetailActivity.class.getName())) {

                    intent = new Intent(
                            this.activity,
                        Factory.of(Controller.class).getControllerClass("staffdetailviewcontroller")
                    );

                } else if(controller_class.equalsIgnoreCase(ProductDetailActivity.class.getName())) {

                    intent = new Intent(
                            this.activity,
                        Factory.of(Controller.class).getControllerClass("productdetailviewcontroller")
                    );

                } else if(controller_class.equalsIgnoreCase(CourseDetailActivity.class.getName())) {

                    intent = new Intent(
                            this.activity,
                        Factory.of(Controller.class).getControllerClass("coursedetailviewcontroller")
                    );

                } else if(controller_class.equalsIgnoreCase(ProductDetailActivity.class.getName())) {

                    intent = new Intent(
                            this.activity,
                        Factory.of(Controller.class).getControllerClass("productdetailadvancedviewcontroller")
                    );

                } else if(controller_class.equalsIgnoreCase(VideoDetailActivity.class.getName())) {

                    intent = new Intent(
                            this.activity,
                        Factory.of(Controller.class).getControllerClass("videodetailviewcontroller")
                    );

                } else {

                    // something which contains selected tokens

                    if(controller_class.toLowerCase().contains("news")) {

                        // Substring matching on the lowercased name runs in this order and the
                        // first hit wins: a name such as com.example.ProductEventView contains
                        // both product and event, and since event is tested first it opens
                        // eventdetailviewcontroller; with no hit, intent stays null.
                        intent = new Intent(
                                this.activity,
                                Factory.of(Controller.class).getControllerClass("newsdetailviewcontroller")
                        );

                    } else if(controller_class.toLowerCase().contains("event")) {

                        intent = new Intent(
                                this.activity,
                                Factory.of(Controller.class).getControllerClass("eventdetailviewcontroller")
                        );

                    } else if(controller_class.toLowerCase().contains("poi")) {

                        intent = new Intent(
                                this.activity,
                                Factory.of(Controller.class).getControllerClass("poidetailviewcontroller")
                        );

                    } else if(controller_class.toLowerCase().contains("location")) {

                        intent = new Intent(
                                this.activity,
                                Factory.of(Controller.class).getControllerClass("locationdetailadvancedviewcontroller")
                        );

                    } else if(controller_class.toLowerCase().contains("service")) {

                        intent = new Intent(
                                this.activity,
                                Factory.of(Controller.class).getControllerClass("servicedetailviewcontroller")
                        );

                    } else if(controller_class.toLowerCase().contains("staff")) {

                        intent = new Intent(
                                this.activity,
                                Factory.of(Controller.class).getControllerClass("staffdetailviewcontroller")
                        );

                    } else if(controller_class.toLowerCase().contains("product")) {

                        intent = new Intent(
                                this.activity,
                                Factory.of(Controller.class).getControllerClass("productdetailviewcontroller")
                        );

                    } else if(controller_class.toLowerCase().contains("course")) {

                        intent = new Intent(
                                this.activity,
                                Factory.of(Controller.class).getControllerClass("coursedetailviewcontroller")
                        );

                    } else if(controller_class.toLowerCase().contains("advanced")) {

                        // advanced is tested after product, so a name with both tokens goes to
                        // productdetailviewcontroller; only names containing advanced and none of
                        // the earlier tokens reach productdetailadvancedviewcontroller.
                        intent = new Intent(
                                this.activity,
                                Factory.of(Controller.class).getControllerClass("productdetailadvancedviewcontroller")
                        );

                    } else if(controller_class.toLowerCase().contains("video")) {

                        intent = new Intent(
                                this.activity,
                                Factory.of(Controller.class).getControllerClass("videodetailviewcontroller")
                        );

                    }
                }

            }

        }

        try {

            // Each key of controller_context becomes an Intent extra of the same name through
            // Utils.copyBundleValue, which receives the raw value from opt.
            if(controller_context != null && intent != null) {

                Iterator<String> keys = controller_context.keys();

                while( keys.hasNext() ) {

                    String key = keys.next();

                    Object val = controller_context.opt(key);

                    Utils.copyBundleValue(key, val, intent);

                }

            }

            // isChild is added on every launch that reaches this point, after the context keys and
            // whatever the payload holds.
            Utils.copyBundleValue("isChild", true, intent);

            // launch the other way ... controller args

            LinkedTreeMap<String, Object> controller_args_linked = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(
                    controller_args.toString(),
                    LinkedTreeMap.class
            );

            // controller_args take a second route: serialised back to JSON text, parsed by
            // JSONParser into a Gson LinkedTreeMap, converted to a HashMap and copied in bulk, so
            // when controller_context fell back to controller_args the same keys are written
            // twice, this pass last.
            Utils.copyBundleValues(
                    HashMapUtils.linkedTreeMapToHashMap(controller_args_linked),
                    intent
            );

            Logger.onChannel(Channel.DEBUG, "# PRINTING MAP BEFORE LAUNCH ACTIVITY");
            // Debug dump of every extra on the Intent just before launch.
            HashMapUtils.printObjectMap(Utils.getBundleValues(intent));

            // With an activity, the start goes through NavigationFactory's
            // startActivityAfterPermissionRequests; otherwise the BaseAction context starts the
            // Intent directly.
            if(this.activity != null) {

                NavigationFactory.getInstance().startActivityAfterPermissionRequests(this.activity, intent);

            } else {

                context.startActivity(intent);

            }

        } catch (Exception e) {

            // Any failure while copying extras or launching is printed and swallowed, so the
            // caller gets no signal and no screen opens.
            e.printStackTrace();

        }

    }

}
