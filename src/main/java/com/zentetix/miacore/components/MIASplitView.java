/*
 * Builds a vertically split screen inside a black frame: a background child container on top, a
 * draggable track, and a foreground child container below. Once the frame reports its height, the
 * start position from args sets the first split. After that, touches on the frame either drag the
 * track or, on a single tap over it, animate it to a snap point chosen by getClampDestination.
 * Every layout change goes through fixHeights, which keeps both heights and the track and
 * foreground offsets in step, while clamp keeps the track inside the frame. "dataChanged" messages
 * are forwarded to both children once for each list_view target collected from their
 * configurations.
 */
package com.zentetix.miacore.components;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.base.MIABaseComponentContainer;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.ConfigurationUtils;
import com.zentetix.miacore.utils.SizeRetrieverFrameLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MIASplitView extends MIABaseComponent implements View.OnTouchListener {

    /**
     * Snap targets for a tapped track; for NONE, onTouch returns without animating.
     */
    enum ClampDestination {
        NONE,
        TOP,
        CENTER,
        BOTTOM,
    }

    private MotionEvent lastMotionEvent;
    private View lastTouchedView;
    /**
     * Detects single taps; onTouch sets it to null while starting a tap animation, and the last
     * branch of onTouch builds a new one.
     */
    private GestureDetector gestureDetector;
    /**
     * Built on the first tap that hits the track, then reused for later taps with new start and
     * end values.
     */
    private ValueAnimator valueAnimator;
    private SizeRetrieverFrameLayout frame;
    private LinearLayout root;
    private FrameLayout backgroundContainer, foregroundContainer;
    private TextView track;
    private String drawer_icon_glyph;
    private String drawer_start_position;
    /**
     * Target uids of list_view components in both child configurations, used to forward
     * dataChanged messages.
     */
    private ArrayList<String> targets;
    private MIABaseComponentContainer backgroundFragment, foregroundFragment;

    /**
     * root_height is the frame height in pixels and stays 0 until the size callback fires;
     * track_height is the track height in pixels; offset is the finger's distance from the track
     * centre at drag start; y is the last clamped finger position.
     */
    private int root_height, track_height, offset, y;
    /**
     * True from a DOWN that starts a drag until the event that ends it; onTouch also returns it.
     */
    private boolean moving;

    public MIASplitView() {
        moving = false;
        root_height = 0;
        track_height = 0;
        offset = 0;
        y = 0;
    }

    @Override
    public boolean hasUI() {
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        this.root = (LinearLayout) inflater.inflate(R.layout.split_view_fragment, container, false);

        this.frame = (SizeRetrieverFrameLayout) root.findViewById(R.id.frame);
        frame.setTag("drawerView");
        frame.setBackgroundColor(Color.BLACK);
        frame.setOnTouchListener(this);

        // Runs once, because the listener removes itself after sizing, so later frame size changes
        // do not reset the split. It reads track_height and drawer_start_position, which are
        // assigned further down in onCreateView.
        this.frame.setOnSizeRetrievedListener(new SizeRetrieverFrameLayout.OnSizeRetrievedListener() {
            @Override
            public void onSizeRetrieved(int width, int height) {
                root_height = height;

                // The default is centred: with root_height 1000 and track_height 40, both parts
                // are 480 and top + track + bottom = 1000. "top" gives 0 and 960, and "bottom"
                // gives 960 and 1000; any other value, or none, keeps the centre.
                int top_size = (root_height / 2) - (track_height / 2);
                int bottom_size = (root_height / 2) - (track_height / 2);
                if (drawer_start_position != null && drawer_start_position.equalsIgnoreCase("top")) {
                    top_size = 0;
                    bottom_size = root_height - track_height;
                } else if (drawer_start_position != null && drawer_start_position.equalsIgnoreCase("bottom")) {
                    top_size = root_height - track_height;
                    bottom_size = root_height;
                }

                fixHeights(top_size, bottom_size + 1);

                Logger.onChannel(Channel.DEBUG, "# starting root_height: " + root_height);

                frame.removeOnSizeRetrievedListener();
            }
        });
        this.gestureDetector = new GestureDetector(this.getContext(), new SingleTapGesture());

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // 40 dp converted to pixels, e.g. 80 px at density 2; the cast truncates any fraction.
        this.track_height = (int) (40 * metrics.density);

        try {
            // A missing or empty glyph falls back to a default string; if args is absent the call
            // throws, the exception is logged, and the glyph stays null.
            this.drawer_icon_glyph = this.getComponent().optJSONObject("args").optString("drawer_icon_glyph");
            if (this.drawer_icon_glyph == null || this.drawer_icon_glyph.length() == 0) {
                this.drawer_icon_glyph = "f036";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // optString yields "" when the key is absent, which the size callback treats like no
            // value, i.e. the centre.
            this.drawer_start_position = this.getComponent().optJSONObject("args").optString("drawer_start_position");
            Logger.onChannel(Channel.DEBUG, "# drawer_start_position : " + drawer_start_position);
        } catch (Exception e) {
            e.printStackTrace();
        }

        backgroundContainer = (FrameLayout) frame.findViewById(R.id.top_fragment_holder);
        foregroundContainer = (FrameLayout) frame.findViewById(R.id.bottom_fragment_holder);

        track = (TextView) frame.findViewById(R.id.track);
        // The track is pinned to the top of the frame and moved only through translationY in
        // fixHeights.
        FrameLayout.LayoutParams trackParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, track_height);
        trackParams.gravity = Gravity.TOP;
        track.setLayoutParams(trackParams);
        track.setId(R.id.split_view_track_id);
        track.setTag("drawerIconLabel");
        track.setGravity(Gravity.CENTER);
        track.setText(drawer_icon_glyph);
        track.setBackgroundColor(Color.BLACK);

        JSONObject backgroundContainerConfig;
        JSONObject foregroundContainerConfig;

        // Each child configuration is a JSON string inside args; an absent key gives "", which
        // fails to parse and falls back to an empty object.
        try {
            backgroundContainerConfig = new JSONObject(this.getComponent().optJSONObject("args").optString("background_container"));
        } catch (JSONException je) {
            je.printStackTrace();
            backgroundContainerConfig = new JSONObject();
        }

        try {
            foregroundContainerConfig = new JSONObject(this.getComponent().optJSONObject("args").optString("foreground_container"));
        } catch (JSONException je) {
            je.printStackTrace();
            foregroundContainerConfig = new JSONObject();
        }

        backgroundContainerConfig = ConfigurationUtils.parse(backgroundContainerConfig);
        foregroundContainerConfig = ConfigurationUtils.parse(foregroundContainerConfig);

        // Collected from the parsed configurations, background first, then foreground.
        this.targets = new ArrayList<>();
        this.targets.addAll(this.getTargetsForController(backgroundContainerConfig));
        this.targets.addAll(this.getTargetsForController(foregroundContainerConfig));

        // Each child container hangs off this component's container and gets a derived instance
        // id: an id X becomes X_background here and X_foreground below.
        this.backgroundFragment = MIABaseComponentContainer.newInstance();
        this.backgroundFragment.childOf(this.getMiaBaseComponentContainer());
        this.backgroundFragment.setConfiguration(backgroundContainerConfig);
        this.backgroundFragment.setInstance_id(this.getMiaBaseComponentContainer().getInstance_id() + "_background");

        this.foregroundFragment = MIABaseComponentContainer.newInstance();
        this.foregroundFragment.childOf(this.getMiaBaseComponentContainer());
        this.foregroundFragment.setConfiguration(foregroundContainerConfig);
        this.foregroundFragment.setInstance_id(this.getMiaBaseComponentContainer().getInstance_id() + "_foreground");

        this.root.setBackgroundColor(Color.BLACK);
        this.styleComponent(this.root);

        return (this.root != null) ? this.root : new View(this.getContext());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registered twice under the same uid and name, once as shared_source and once as
        // datasource.
        this.getMiaBaseComponentContainer().getDispatcher().registerComponent(this.onUidRequested(), this.onNameRequested(), "shared_source", this);
        this.getMiaBaseComponentContainer().getDispatcher().registerComponent(this.onUidRequested(), this.onNameRequested(), "datasource", this);
        // Both children are enabled before being placed into the holder views found in
        // onCreateView.
        this.backgroundFragment.setEnabled(true);
        this.foregroundFragment.setEnabled(true);

        NavigationFactory.getInstance().replaceFragmentAfterPermissionRequests(this.getActivity(), R.id.top_fragment_holder, this.backgroundFragment);
        NavigationFactory.getInstance().replaceFragmentAfterPermissionRequests(this.getActivity(), R.id.bottom_fragment_holder, this.foregroundFragment);

        this.componentIsReady();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        this.lastTouchedView = view;
        this.lastMotionEvent = motionEvent;

        // A detected tap is acted on only when it lands inside the track's current band, from its
        // translationY to translationY + track_height.
        if (this.gestureDetector != null && this.gestureDetector.onTouchEvent(motionEvent)) {
            if (motionEvent.getY() >= this.track.getTranslationY() && motionEvent.getY() <= this.track.getTranslationY() + this.track_height) {
                Logger.onChannel(Channel.DEBUG, "# tap detected on " + (int) track.getTranslationY());
                ClampDestination destination = getClampDestination(this.track.getTranslationY());

                int fromValue = (int) this.track.getTranslationY();
                int toValue = -1;

                // With root_height 1000 and track_height 40, TOP animates to 0, CENTER to 480 and
                // BOTTOM to 960.
                switch (destination) {
                    case TOP:
                        toValue = 0;
                        break;
                    case CENTER:
                        toValue = (this.root_height / 2) - (this.track_height / 2);
                        break;
                    case BOTTOM:
                        toValue = this.root_height - this.track_height;
                        break;
                    default:
                        return false;
                }

                // The animator is built once with a 400 ms duration and a fast-out-slow-in curve.
                if (this.valueAnimator == null) {
                    this.valueAnimator = ValueAnimator.ofInt(0, 0);
                    this.valueAnimator.setStartDelay(0);
                    this.valueAnimator.setDuration(400);
                    this.valueAnimator.setInterpolator(new FastOutSlowInInterpolator());
                    this.valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                        int value, y1, y2;

                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            value = (Integer) animation.getAnimatedValue();

                            // Each frame clamps the animated track position and gives the
                            // foreground the remaining height, the same math a drag uses.
                            y1 = clamp(value);
                            y2 = clamp(root_height - y1 - track_height);

                            fixHeights(y1, y2 + 1);

                            MessageModel messageModel = new MessageModel();
                            messageModel.setTrigger_event("canMeasure");
                            messageModel.setMessage("true");
                        }
                    });
                }

                // Nulling the detector makes the ACTION_CANCEL re-entry below skip the tap check.
                gestureDetector = null;
                // A tap during an animation cancels it and restarts from the track's current
                // position.
                if (this.valueAnimator.isRunning()) {
                    this.valueAnimator.cancel();
                }
                this.valueAnimator.setIntValues(fromValue, toValue);
                this.valueAnimator.start();
            }

            // Turns this event into a cancel and runs it through onTouch again; if a drag is in
            // progress, the last branch ends it, resets offset and y, and builds a new detector.
            // This runs for every detected tap, whether or not it hit the track.
            motionEvent.setAction(MotionEvent.ACTION_CANCEL);
            this.onTouch(view, motionEvent);

        } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && !this.moving) {
            this.moving = true;
            // The finger position is clamped to [0, root_height].
            y = ((int) Math.max(0, Math.min(motionEvent.getY(), this.root_height)));

            // offset keeps the grab point: with the track at 480 and track_height 40, its centre
            // is 500, so a finger at 510 gives offset 10 and the track does not jump under the
            // finger.
            int top = (int) this.track.getTranslationY() + (this.track_height / 2);
            offset = (y - top);

        } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE && this.moving) {
            y = ((int) Math.max(0, Math.min(motionEvent.getY(), this.root_height)));

            // Continuing the example, a finger at 610 gives y1 = clamp(610 - 20 - 10) = 580 and y2
            // = clamp(1000 - 580 - 40) = 380.
            int y1 = clamp(y - (this.track_height / 2) - offset);
            int y2 = clamp(this.root_height - y1 - this.track_height);

            fixHeights(y1, y2 + 1);

        } else if (this.moving) {
            // Any other event while dragging, such as UP or CANCEL, ends the drag.
            this.moving = false;
            offset = 0;
            y = 0;

            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                MessageModel messageModel = new MessageModel();
                messageModel.setTrigger_event("updateRegion");
            }

            this.gestureDetector = new GestureDetector(getContext(), new SingleTapGesture());
        }
        // Returning true consumes the event, which keeps the rest of the gesture coming to this
        // listener while a drag is in progress.
        return this.moving;
    }

    /**
     * Keeps a value within [0, root_height - track_height]: with 1000 and 40, 1200 becomes 960 and
     * -5 becomes 0. Callers also pass the foreground height through it, which bounds that height
     * the same way.
     */
    private int clamp(int y) {
        if (y > (this.root_height - this.track_height)) {
            y = (this.root_height - this.track_height);
        } else if (y < 0) {
            y = 0;
        }
        return y;
    }

    /**
     * Sets the background height to y1 and the foreground height to y2, then moves the track to y1
     * and the foreground to y1 + track_height, so the three stack without a gap. Every caller
     * passes y2 + 1.
     */
    private void fixHeights(int y1, int y2) {
        FrameLayout.LayoutParams topParams = (FrameLayout.LayoutParams) this.backgroundContainer.getLayoutParams();
        topParams.height = y1;
        this.backgroundContainer.setLayoutParams(topParams);

        FrameLayout.LayoutParams bottomParams = (FrameLayout.LayoutParams) this.foregroundContainer.getLayoutParams();
        bottomParams.height = y2;
        this.foregroundContainer.setLayoutParams(bottomParams);

        this.track.setTranslationY(y1);
        this.foregroundContainer.setTranslationY(this.track_height + y1);
    }

    // A track resting at top or bottom moves to the center, one at the center moves to the bottom;
    // anywhere else it snaps to the nearest region.
    private ClampDestination getClampDestination(float y) {
        // With root_height 1000, track_height 40 and density 1, the tolerance is 4 px and the
        // checks give: y <= 4 CENTER, 476 to 484 BOTTOM, >= 956 CENTER, <= 230 TOP, > 730 BOTTOM,
        // otherwise CENTER. The resting-point bands are tested before the quarter thresholds, so
        // their order matters.
        float tollerance = (4 * this.getContext().getResources().getDisplayMetrics().density);
        ClampDestination pointDestination = ClampDestination.NONE;

        if (y <= 0 + tollerance) {
            pointDestination = ClampDestination.CENTER;
        } else if (y >= (this.root_height * 0.50f) - (this.track_height * 0.50f) - tollerance && y <= (this.root_height * 0.50f) - (this.track_height * 0.50f) + tollerance) {
            pointDestination = ClampDestination.BOTTOM;
        } else if (y >= this.root_height - this.track_height - tollerance) {
            pointDestination = ClampDestination.CENTER;
        } else if (y <= (this.root_height * 0.25f) - (this.track_height * 0.50f)) {
            pointDestination = ClampDestination.TOP;
        } else if (y > (this.root_height * 0.75f) - (this.track_height * 0.50f)) {
            pointDestination = ClampDestination.BOTTOM;
        } else if (y > (this.root_height * 0.25f) - (this.track_height * 0.50f) && y <= (this.root_height * 0.75f) - (this.track_height * 0.50f)) {
            pointDestination = ClampDestination.CENTER;
        }

        return pointDestination;
    }

    /**
     * A message that is not a MessageModel is replaced by an empty one; only dataChanged leads to
     * any action.
     */
    @Override
    public Object onMessageReceived(String componentId, String componentName, Object message) {
        MessageModel requestMessage = new MessageModel();
        if (message instanceof MessageModel) {
            requestMessage = (MessageModel) message;
        }
        String trigger_event = requestMessage.getTrigger_event();

        if (trigger_event.equalsIgnoreCase("updateRegion")) {

        }

        if (trigger_event.equalsIgnoreCase("dataChanged")) {
            JSONObject value =  (JSONObject) requestMessage.getMessage();
            String extra_info = requestMessage.getExtra_info().toString();
            boolean isEventDataChanged = Boolean.valueOf(extra_info);

            // The same message object is sent once per target to each child dispatcher that
            // exists, so a target listed twice receives it twice.
            for (String target : this.targets) {
                if (this.backgroundFragment != null && this.backgroundFragment.getDispatcher() != null) {
                    this.backgroundFragment.getDispatcher().dispatchMessageToAllTargeting(target, message);
                }
                if (this.foregroundFragment != null && this.foregroundFragment.getDispatcher() != null) {
                    this.foregroundFragment.getDispatcher().dispatchMessageToAllTargeting(target, message);
                }
            }
        }
        return null;
    }

    @Override
    public void onComponentsReady() {

    }

    /**
     * Reports every single tap-up as handled, which is what makes gestureDetector.onTouchEvent
     * return true for a tap in onTouch.
     */
    private class SingleTapGesture extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent ev) {
            return true;
        }
    }

    /**
     * Only list_view entries in the components array count. Every "parent." in target_uid is
     * removed, so "parent.orders" becomes "orders", and an entry without target_uid adds an empty
     * string.
     */
    private ArrayList<String> getTargetsForController(JSONObject controller) {
        ArrayList<String> targets = new ArrayList<>();

        JSONArray components = controller.optJSONArray("components");
        if (components != null) {
            for (int i = 0; i < components.length(); i++) {
                JSONObject component = components.optJSONObject(i);
                if (component != null && component.optString("name") != null && component.optString("name").equalsIgnoreCase("list_view") && component.optString("target_uid") != null) {
                    targets.add(component.optString("target_uid").replace("parent.", ""));
                }
            }
        }

        return targets;
    }
}
