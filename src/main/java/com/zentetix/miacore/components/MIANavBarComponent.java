/*
 * Builds a 56dp navigation bar view from the component's JSON arguments, app constants and the
 * "navbar" style rules: a coloured RelativeLayout with an optional background image, a left
 * button, a row of right buttons and a centred text or image title. onCreateView reads the
 * settings and then runs the build methods in a fixed order, because later steps read fields set
 * by earlier ones (height, leftButton, titleText, tintColor). Each right button dispatches a
 * "dispatch_segue" message and fires "onPressed_<id>" and "onSend_<id>" signals, which
 * makeJunctionableAtRuntime registers as runtime signals. After creation the bar changes through
 * onMessageReceived, the changeInfo receptor, and addChildRightButtons/removeAllChildRightButtons.
 * A right button with id "cart_nav_button" gets a counter that the shop cart service updates
 * through OnCartUpdated, posted to the main thread.
 */
package com.zentetix.miacore.components;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.BitmapLoader;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.CustomNavButton;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.ImageManager;
import com.zentetix.miacore.core.NavigationHelper;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.mcommerce.MIAShopCart;
import com.zentetix.miacore.mcommerce.MIAShopCartManager;
import com.zentetix.miacore.mcommerce.interfaces.OnCartUpdated;
import com.zentetix.miacore.mcommerce.interfaces.ShopCartBlock;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Receptor annotation pairs the signal name "nav_bar:change_info" with the method name
 * changeInfo, the private handler below that takes the signal's payload object.
 */
@Receptors
        ({
                @Receptor({"nav_bar:change_info", "changeInfo"})
        })
public class MIANavBarComponent extends MIABaseComponent implements OnCartUpdated
{
    public enum NavbarActions
    {
        NONE,
        LEFT_BUTTON_ACTION_BACK,
        LEFT_BUTTON_ACTION_MENU
    }

    // Configured right buttons, read once in onCreateView from args.right_buttons. A null value is
    // treated as an empty list by buildRightButtons.
    private JSONArray arg_right_buttons;
    private String arg_title_text;
    private String arg_title_image;

    // Root view returned by onCreateView; every build step and onComponentsReady add their views
    // into it, and later children draw over earlier ones.
    private RelativeLayout container;
    private LinearLayout rightButtonsContainer;
    // Built before the right buttons because buildRightButtons copies this button's text size onto
    // every non-cart right button.
    private CustomNavButton leftButton;
    private ImageView titleImage;
    private TextView titleText;
    private ImageView backgroundImage;
    // Holds configured and child right buttons alike. It is null until buildRightButtons runs, and
    // is then used for duplicate checks, message handling, changeInfo and child removal.
    private ArrayList<RightButton> rightButtons;
    // Placeholder slot in the right-hand row, shown only while the bar has no right buttons.
    private RelativeLayout emptyRightContainer;
    // Zero means "no tint", so a tint colour that parses to 0 cannot be told apart from no tint
    // and is not applied.
    private int tintColor;

    private int arg_color;
    // Bar height in pixels, set by buildContainer and read by buildImageTitle to size the title
    // image.
    private int height;
    private boolean hideShadow = false;
    private boolean haveBackgroundImage;
    private boolean leftButtonVisible;

    @Override
    public boolean hasUI()
    {
        return true;
    }

    // Latest count from the cart service, written on the caller's thread and read by
    // cartCounterUpdater on the main thread.
    private int newCartCount = 0;

    // Bound to the main looper so that cart counts reported from any thread update the views on
    // the UI thread.
    private Handler handler = new Handler(Looper.getMainLooper());

    // Finds the counter TextView by its "cartCounterText" tag inside the cart button's container.
    // It does nothing when no cart button was built. Because it reads newCartCount when it runs,
    // several quick posts all show the last reported count.
    private Runnable cartCounterUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if(cartNavButtonContainer != null)
            {
                TextView counter = (TextView) cartNavButtonContainer.findViewWithTag("cartCounterText");

                if(counter != null)
                    counter.setText("" + newCartCount);
            }
        }
    };

    @Override
    public void onCartItemsCountChanged(int count)
    {
        newCartCount = count;
        handler.post(cartCounterUpdater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container_group, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container_group, savedInstanceState);
        try
        {
            // The bar background comes from the app constant "app_navbar_color", not from the
            // component rules.
            arg_color = ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_color"));
            // With no args object this becomes an empty array. With args that lack
            // "right_buttons", optJSONArray gives null, which buildRightButtons handles the same
            // as empty.
            this.arg_right_buttons = getComponent().optJSONObject("args") != null ? getComponent().optJSONObject("args").optJSONArray("right_buttons") : new JSONArray();
            this.arg_title_image = getComponent().optJSONObject("args") != null ? (getComponent().optJSONObject("args").optString("title_image") != null ? getComponent().optJSONObject("args").optString("title_image") : "title_image") : "";
            this.arg_title_text = getComponent().optJSONObject("args") != null ? (getComponent().optJSONObject("args").optString("title") != null ? getComponent().optJSONObject("args").optString("title") : "title") : "";
            // A title of zero or one character counts as missing. It is replaced by the activity
            // intent's "title" value when present, otherwise by the container context's "title".
            if (this.arg_title_text == null || this.arg_title_text.length() <= 1)
            {
                Object titleObj = Utils.getBundleValue(getActivity().getIntent(), "title");
                if(titleObj != null)
                    this.arg_title_text = titleObj.toString();
                else
                    this.arg_title_text = getMiaBaseComponentContainer().getContextManager().get().optString("title");
            }
            // Computed before any view is built because buildLeftButton needs it.
            this.leftButtonVisible = isLeftButtonVisible();
            this.haveBackgroundImage = new ImageManager(getActivity()).haveImage("app_std_navbar_image_bg");
        }
        catch (Exception e)
        {
            // Any failure above leaves the remaining fields at their defaults: a null right-button
            // array builds no right buttons, and a null title builds no title text.
            e.printStackTrace();
        }
        // tint navbar if it is set
        try
        {
            // A missing "navbar" rule makes optJSONObject return null, so the call throws and the
            // catch below treats it like an absent tint.
            if (this.getRules().optJSONObject("navbar").has("tint-color"))
            {
                String tintColorString = this.getRules().optJSONObject("navbar").optString("tint-color");
                Logger.onChannel(Channel.DEBUG, "# NAVBAR COLOR TINT : "+tintColorString);
                this.tintColor = ColorParser.parseColor(tintColorString);
            }
            else
                this.tintColor = 0;
        }
        catch (Exception e)
        {
            this.tintColor = 0;
        }
        // Construct UI
        this.container = new RelativeLayout(getActivity());
        try
        {
            // The order matters: buildContainer sets height for buildImageTitle, buildLeftButton
            // creates the button whose text size buildRightButtons reads, and buildImageTitle must
            // follow buildTextTitle so it can hide or show titleText.
            this.buildContainer(arg_color);
            this.buildBackgroundImage(arg_color);
            this.buildLeftButton(leftButtonVisible);
            this.buildRightButtons(this.arg_right_buttons);
            this.buildTextTitle(this.arg_title_text);
            this.buildImageTitle(this.arg_title_image);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        this.styleComponent(this.container);
        return container == null ? new View(getContext()) : container;
    }

    //  onViewCreated
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Readiness is reported only after the base class has handled the newly created view.
        this.componentIsReady();
    }

    //  onResume
    @Override
    public void onResume()
    {
        super.onResume();

        // Refreshes the cart counter each time the screen resumes, but only when a cart button
        // exists. When the service and channel are present, the refreshed count goes to the cart
        // listeners; a failed refresh, or a missing service or channel, resets the counter to 0.
        if (cartNavButtonContainer != null && MIAShopCartManager.getService() != null && MIAShopCartManager.getService().getChannelWithId("testChannel") != null)
        {
            MIAShopCartManager.getService().updateCartForChannel(MIAShopCartManager.getService().getChannelWithId("testChannel"), new ShopCartBlock()
            {
                @Override
                public void onCallback(MIAShopCart miaShopCart, Object error, boolean success)
                {
                    if (success && miaShopCart != null)
                    {
                        MIAShopCartManager.getService().callOnCartUpdatedListeners(miaShopCart.getCount());
                    } else
                        onCartItemsCountChanged(0);
                }
            });
        } else if (cartNavButtonContainer != null)
        {
            onCartItemsCountChanged(0);
        }
    }

    private void buildContainer(int backgroundColor)
    {
        this.container.setBackgroundColor(backgroundColor);
        // The bar is 56dp tall; at a display density of 2.0 this gives 112 pixels.
        this.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, this.getActivity().getResources().getDisplayMetrics());
        this.container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.height));
    }

    // The image key comes from the navbar rule's "background-image". The default key is used only
    // when reading the rules throws and key stays null. A navbar rule without that entry gives an
    // empty key from optString.
    private void buildBackgroundImage(int navBarBackgroundColor)
    {
        this.backgroundImage = new ImageView(getActivity());
        this.backgroundImage.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        int nav_color = ColorParser.parseColor("ffffff4d");
        this.backgroundImage.setBackgroundColor(nav_color);
        String key = null;
        try
        {
            key = this.getRules().optJSONObject("navbar").optString("background-image");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if(key == null)
            key = "app_std_navbar_image_bg";

        Drawable drawable = BitmapLoader.getImage(IPConstants.getKeySafely(key), getActivity());
        // When no drawable loads, the view is hidden but still added. As the first child that
        // fills the parent, it sits behind every later view.
        if (drawable != null)
        {
            this.backgroundImage.setImageDrawable(drawable);
            this.backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        else
            this.backgroundImage.setVisibility(View.GONE);
        this.container.addView(this.backgroundImage);
        // The navbar colour replaces the earlier fixed background colour, so the image is drawn
        // over the bar's own colour.
        this.backgroundImage.setBackgroundColor(navBarBackgroundColor);
    }

    // A child container always shows the left button. Otherwise tab-bar navigation hides it and
    // every other navigation mode keeps it visible. An exception while checking for a child
    // container counts as "not a child".
    private boolean isLeftButtonVisible()
    {
        boolean result = true;
        boolean isChild = false;
        try
        {
            isChild = NavigationHelper.isChildContainer(getActivity());
        }
        catch (Exception e) { e.printStackTrace(); }
        if (!isChild)
        {
            if (NavigationHelper.isTabBarNavigation())
                result = false;
            else if (NavigationHelper.isTileBoardNavigation())
                result = true;
            else if (NavigationHelper.isDashBoardNavigation())
                result = true;
            else if (NavigationHelper.isMenuNavigation())
                result = true;
        }
        return result;
    }

    private void buildLeftButton(boolean leftButtonVisible)
    {
        this.leftButton = new CustomNavButton(getActivity());
        // 48x56dp with 6dp padding; at density 2.0 that is 96x112 pixels with 12-pixel padding.
        int button_size_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
        int button_size_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());
        int margins = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams left_params = new RelativeLayout.LayoutParams(button_size_width, button_size_height);
        left_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        left_params.addRule(RelativeLayout.CENTER_VERTICAL);
        this.leftButton.setBackgroundColor(Color.TRANSPARENT);
        this.leftButton.setLayoutParams(left_params);
        this.leftButton.setPadding(margins, margins, margins, margins);
        this.leftButton.setId(Utils.generateViewId());
        this.leftButton.setGravity(Gravity.CENTER);
        this.leftButton.setTag(this.leftButton.getId());
        this.leftButton.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color")));
        this.leftButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getMiaBaseComponentContainer().onLeftClick();
            }
        });
        // INVISIBLE rather than GONE keeps the button's 48dp slot, so the layout around it does
        // not shift when it is hidden.
        this.leftButton.setVisibility(!leftButtonVisible ? View.INVISIBLE : View.VISIBLE);
        if(leftButtonVisible)
            this.leftButton.setIcon(NavigationHelper.getLeftIcon(getActivity()));
        // The tint overrides the "app_navbar_icons_color" text colour set above.
        if (this.tintColor != 0)
        {
            this.leftButton.setTextColor(this.tintColor);
        }
        this.container.addView(this.leftButton);
    }

    // Builds the right-hand row: a placeholder first, then one 56dp-tall RelativeLayout per unique
    // button id. Each button is recorded as a non-child RightButton so removeAllChildRightButtons
    // leaves it in place. The row is added to the root after the left button and before the
    // titles.
    private void buildRightButtons(JSONArray right_buttons)
    {
        RelativeLayout.LayoutParams rightButtonsContainerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rightButtonsContainerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        this.rightButtonsContainer = new LinearLayout(getActivity());
        this.rightButtonsContainer.setLayoutParams(rightButtonsContainerParams);
        this.rightButtonsContainer.setId(R.id.mia_navbar);
        this.rightButtonsContainer.setOrientation(LinearLayout.HORIZONTAL);
        this.rightButtonsContainer.setGravity(Gravity.CENTER_VERTICAL);
        // The row is at least 48dp wide even when empty, matching the left button's width.
        this.rightButtonsContainer.setMinimumWidth((int) (48 * getResources().getDisplayMetrics().density));
        this.rightButtonsContainer.bringToFront();
        int button_size_width = ViewGroup.LayoutParams.WRAP_CONTENT;
        int button_size_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());
        int margins = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        LinearLayout.LayoutParams right_params = new LinearLayout.LayoutParams(button_size_width, button_size_height);
        // The placeholder is added first, so it sits at the left end of the row ahead of any real
        // button.
        addEmptyViewInRightButtonsContainer(margins, right_params);
        this.rightButtons = new ArrayList<>();
        if(right_buttons != null && right_buttons.length() > 0)
        {
            for (int i = 0; i < right_buttons.length(); ++i)
            {
                final JSONObject right_button = right_buttons.optJSONObject(i);
                final String buttonId = right_button.optString("id");

                // Ids are compared case-insensitively with those already built, so "Cart" and
                // "cart" give one button. Entries without an id both read as "" and only the first
                // is kept.
                boolean alreadyAdded = false;
                for (RightButton rightButton : rightButtons)
                {
                    if(rightButton != null && rightButton.getData() != null && rightButton.getData().optString("id") != null && buttonId.equalsIgnoreCase(rightButton.getData().optString("id")))
                        alreadyAdded = true;
                }
                if (alreadyAdded)
                    continue;

                final String icon = right_button.optString("icon");
                final String style_name = right_button.optString("style_name");
                right_button.optString("segue_route");
                // Reached only when args exists, because without args the right-button array is
                // empty and this loop never runs.
                final JSONObject button_style = JSONUtils.getStyleByName(this.getComponent().optJSONObject("args").optJSONArray("styles"), style_name);

                RelativeLayout buttonContainer = new RelativeLayout(this.getContext());
                buttonContainer.setLayoutParams(right_params);
                final CustomNavButton button = new CustomNavButton(getActivity());
                button.setMinimumWidth((int) (48 * getResources().getDisplayMetrics().density));
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                button.setBackgroundColor(Color.TRANSPARENT);
                // Ids follow i*11+13, so the first three entries get 13, 24 and 35.
                button.setId(i * 11 + 13);
                button.setPadding(margins, margins, margins, margins);
                button.setGravity(Gravity.CENTER);
                // The button's JSON is kept as its tag. onMessageReceived and changeInfo find
                // buttons by the "id" inside this tag.
                button.setTag(right_button);
                // The icon name is set as the button text and drawn with this icon font.
                button.setTypeface(FontManager.getInstance(this.getContext()).getFont("webFont.ttf"));
                if (button_style != null)
                {
                    JSONArray button_items = button_style.optJSONArray("items");
                    JSONObject button_rule = new JSONObject();
                    // Each style item with a "#" rule replaces button_rule, so the last such item
                    // is the one bound below. If any pass sees a colour that parses to 0, the
                    // button is hidden.
                    for (int j = 0; j < button_items.length(); ++j)
                    {
                        JSONObject rules = button_items.optJSONObject(j).optJSONObject("rules");
                        if (rules.has("#"))
                            button_rule = rules.optJSONObject("#");
                        if (button_rule != null && button_rule.has("color") && (ColorParser.parseColor(button_rule.optString("color")) == 0))
                            button.setVisibility(View.GONE);
                    }
                    // When no item carries a "#" rule, an empty rule object is bound.
                    MIAStyler.bindStyle(getActivity(), button, button_rule);
                }
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                button.setLayoutParams(params);
                // A tap sends the button's JSON as a "dispatch_segue" message to every target of
                // this component, then fires the press signal with the id and the send signal with
                // the whole JSON.
                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        MessageModel messageModel = new MessageModel(right_button, null, "dispatch_segue");
                        getDispatcher().dispatchMessageToAllTargeting(onUidRequested(), messageModel);
                        fireSignal("onPressed_" + buttonId, buttonId);
                        fireSignal("onSend_" + buttonId, right_button);
                    }
                });
                // The tint applies only to unstyled buttons, so a style's own colour is never
                // overridden.
                if (button_style == null)
                {
                    if (this.tintColor != 0)
                    {
                        button.setTextColor(this.tintColor);
                    }
                }
                button.setText(icon);
                // The icon name "share" is replaced by a fixed glyph string instead of being used
                // as text.
                if (icon.equalsIgnoreCase("share"))
                    button.setText(Html.fromHtml("\uf1e0"));

                TextView counter = null;
                // The cart button is drawn at 36sp and keeps a counter in its own container. The
                // container reference lets cartCounterUpdater find the counter. If a second cart
                // button is built, the reference points to the latest one.
                if (buttonId!=null && buttonId.equalsIgnoreCase("cart_nav_button"))
                {
                    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
                    this.cartNavButtonContainer = buttonContainer;
                    counter = new TextView(this.getContext());
                    RelativeLayout.LayoutParams counterParams = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    counterParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    // This tag is the only link cartCounterUpdater uses to find the counter.
                    counter.setTag("cartCounterText");
                    counter.setLayoutParams(counterParams);
                    counter.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_nav_cart_number_color")));
                    counter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    counter.setTypeface(FontManager.getInstance(this.getContext()).getFont(""));
                    counter.setText("0");
                    counter.setPadding((int) (5 * getResources().getDisplayMetrics().density), 0, 0,
                            (int) (7 * getResources().getDisplayMetrics().density));
                    counter.setLines(1);
                    counter.setGravity(Gravity.CENTER);

                    // The matching removal happens in onDestroy.
                    if (MIAShopCartManager.getService() != null)
                        MIAShopCartManager.getService().addOnCartUpdatedListener(this);
                }
                else
                {
                    // Converts the left button's pixel size back to sp, since setTextSize(float)
                    // takes sp. For example, 24 pixels at a scaled density of 2.0 gives 12sp.
                    float scaledPixels = this.leftButton.getTextSize() / this.getActivity().getResources().getDisplayMetrics().scaledDensity;
                    button.setTextSize(scaledPixels);
                }
                buttonContainer.addView(button);
                if(counter != null)
                {
                    this.cartNavButtonContainer.addView(counter);
                    // The reset runs after the counter is attached, so the posted update can find
                    // it by its tag.
                    onCartItemsCountChanged(0);
                }
                this.rightButtonsContainer.addView(buttonContainer);
                this.rightButtons.add(new RightButton(buttonContainer, button, right_button, false));
            }
            // Any configured entry hides the placeholder, even if every entry was skipped as a
            // duplicate.
            this.emptyRightContainer.setVisibility(View.GONE);
        }
        else
        {
            this.emptyRightContainer.setVisibility(View.VISIBLE);
        }
        this.container.addView(this.rightButtonsContainer);
    }

    // The placeholder is built like a real button, with the same slot size, minimum width and the
    // left icon, but its text colour is transparent. It therefore takes up space without showing
    // anything. It starts hidden and buildRightButtons decides whether to show it.
    private void addEmptyViewInRightButtonsContainer(int margins, LinearLayout.LayoutParams right_params)
    {
        this.emptyRightContainer = new RelativeLayout(this.getContext());
        this.emptyRightContainer.setLayoutParams(right_params);
        CustomNavButton button = new CustomNavButton(getActivity());
        button.setId(46);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        button.setLayoutParams(params);
        button.setMinimumWidth((int) (48 * getResources().getDisplayMetrics().density));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setPadding(margins, margins, margins, margins);
        button.setGravity(Gravity.CENTER);
        button.setTag(button.getId());
        button.setIcon(NavigationHelper.getLeftIcon(getActivity()));
        button.setTextColor(Color.TRANSPARENT);
        this.emptyRightContainer.addView(button);
        this.emptyRightContainer.setVisibility(View.GONE);
        this.rightButtonsContainer.addView(this.emptyRightContainer);
    }

    // Resolves the title text in steps and adds a centred TextView only if the result is
    // non-empty. A null argument builds nothing, and an empty one ends up null. Because any
    // earlier view tagged "titleText" is removed first, repeated calls from "set_title" replace
    // the title instead of stacking it.
    private void buildTextTitle(String titleTextResource)
    {
        if (titleTextResource != null)
        {
            RelativeLayout.LayoutParams title_params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            title_params.addRule(RelativeLayout.CENTER_IN_PARENT);
            // localize title
            String titleTextObj = titleTextResource;
            if (titleTextObj != null && titleTextObj.length() > 0)
            {
                try
                {
                    String title_squid;
                    // first localize title
                    if(MIASquid.isSquid(titleTextObj))
                    {
                        // if is sketched, then localize by key or from context
                        title_squid = MIASquid.get(this.getContext(), titleTextObj);
                        if (title_squid == null || title_squid.length() == 0 || title_squid.equalsIgnoreCase(titleTextObj))
                        {
                            title_squid = MIASquid.getContext(this.getMiaBaseComponentContainer(), titleTextObj);
                            if (title_squid != null && title_squid.length() > 0 && !title_squid.equalsIgnoreCase(titleTextObj))
                            {
                                titleTextObj = title_squid;
                            }
                        }
                    }
                    // localize to current language
                    String loc_s;
                    try
                    {
                        // StringUtils.localize is tried first. localizeRaw is used only when that
                        // throws or returns empty, and the text stays as it is when both give
                        // nothing.
                        loc_s = StringUtils.localize(getContext(), titleTextObj);
                    }
                    catch (Exception ex)
                    {
                        loc_s = null;
                    }
                    if (loc_s == null || loc_s.length() <= 0)
                    {
                        try
                        {
                            loc_s = StringUtils.localizeRaw(getContext(), titleTextObj);
                        }
                        catch (Exception ex)
                        {
                            loc_s = null;
                        }
                        if (loc_s != null && loc_s.length() > 0)
                            titleTextObj = loc_s;
                    }
                    else
                    {
                        titleTextObj = loc_s;
                    }
                }
                catch (Exception e)
                {
                    // Any failure in the steps above leaves the title null, so no title view is
                    // added.
                    e.printStackTrace();
                    titleTextObj = null;
                }
                // check again if is squid
                if(MIASquid.isSquid(titleTextObj))
                {
                    String title_squid = MIASquid.get(this.getContext(), titleTextObj);
                    if (titleTextObj == null || titleTextObj.length() == 0 || title_squid == null || title_squid.equalsIgnoreCase(titleTextObj))
                    {
                        // if fail from key from params then obtain by search context in receiver
                        titleTextObj = MIASquid.getContext(this.getActivity(), titleTextObj);
                    }
                }
            }
            else
                titleTextObj = null;

            if (titleTextObj != null && titleTextObj.length() > 0)
            {
                this.titleText = new TextView(getActivity());
                this.titleText.setLayoutParams(title_params);
                this.titleText.setTag("titleText");
                this.titleText.setText(titleTextObj);
                try
                {
                    // A missing navbar rule throws here and the font stays the TextView default.
                    // The same holds for the size below.
                    this.titleText.setTypeface(FontManager.getInstance(this.getContext()).getFont(this.getRules().optJSONObject("navbar").optString("font-family")));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                try
                {
                    // The size is truncated to whole sp, so "17.5" gives 17sp. A missing
                    // "font-size" gives "", which parseFloat rejects, leaving the default size.
                    this.titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int)Float.parseFloat(this.getRules().optJSONObject("navbar").optString("font-size")));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                this.titleText.setGravity(Gravity.CENTER);
                // The tint sets the title colour only when one was configured.
                if (this.tintColor != 0)
                {
                    this.titleText.setTextColor(this.tintColor);
                }
                if (this.container.findViewWithTag("titleText") != null)
                    this.container.removeView(this.container.findViewWithTag("titleText"));
                this.container.addView(this.titleText);
            }
        }
    }

    // Shows an image instead of the text title when a bitmap can be loaded for the key. It tries
    // the key itself, then the key with "_hdpi", then with "_ldpi". A loaded image hides
    // titleText; a failed load or any exception hides the image and shows titleText again. The
    // ImageView is added even when hidden.
    private void buildImageTitle(String arg_title_image)
    {
        if (arg_title_image != null && !arg_title_image.equalsIgnoreCase("") && arg_title_image.length() != 0)
        {
            try
            {
                this.titleImage = new ImageView(getActivity());
                String titleImageKey = arg_title_image;
                Bitmap bitmap = BitmapLoader.getImageBitmap(IPConstants.getKeySafely(titleImageKey), getActivity());
                if (bitmap == null)
                {
                    bitmap = BitmapLoader.getImageBitmap(IPConstants.getKeySafely(titleImageKey + "_hdpi"), getActivity());
                }
                if (bitmap == null)
                {
                    bitmap = BitmapLoader.getImageBitmap(IPConstants.getKeySafely(titleImageKey + "_ldpi"), getActivity());
                }
                if (bitmap != null)
                {
                    titleImage.setImageBitmap(bitmap);
                    // At density 2.0 the pad is 8 pixels. With height 112 this gives maxH 96 and
                    // minH 48, the height limits used below.
                    float pad = (4 * getResources().getDisplayMetrics().density);
                    float maxH = this.height - pad - pad,
                            minH = this.height / 2.0f - pad;
                    float ratio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
                    float bitmapHeight, bitmapWidth;
                    // Tall or square images (width/height ≤ 1) use the full maxH. Images three or
                    // more times wider than tall use minH.
                    if (ratio <= 1.0f)
                        bitmapHeight = maxH;
                    else if (ratio >= 3.0f)
                        bitmapHeight = minH;
                    else
                    {
                        // Between ratios 1 and 3 the factor falls linearly from 1 to 0. At density
                        // 2.0, ratio 1.5 gives factor 0.75 and a height of 48 + 48 × 0.75 = 84
                        // pixels.
                        ratio = 1.0f - 0.5f * (ratio - 1.0f);
                        // Factors within 0.005 of either end snap to exactly 0 or 1.
                        if (ratio <= 0.005f) ratio = 0;
                        if (ratio >= 0.995f) ratio = 1;
                        bitmapHeight = minH + (maxH - minH) * ratio;
                    }
                    // The width keeps the bitmap's aspect ratio, so ratio 2 gives 2 × 72 = 144px
                    // and ratio 4 gives 4 × 48 = 192px.
                    bitmapWidth = bitmapHeight * (float) bitmap.getWidth() / (float) bitmap.getHeight();
                    RelativeLayout.LayoutParams titleImageParams = new RelativeLayout.LayoutParams((int) bitmapWidth, (int) bitmapHeight);
                    titleImageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    titleImage.setLayoutParams(titleImageParams);
                    titleImage.setVisibility(View.VISIBLE);
                    if (this.titleText != null)
                        this.titleText.setVisibility(View.GONE);
                }
                else
                {
                    this.titleImage.setVisibility(View.GONE);
                    if (this.titleText != null)
                    {
                        this.titleText.setVisibility(View.VISIBLE);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                this.titleImage.setVisibility(View.GONE);
                if (this.titleText != null)
                    this.titleText.setVisibility(View.VISIBLE);
            }
            this.container.addView(this.titleImage);
        }
    }

    /**
     * Handles messages sent to the nav bar.
     * @param componentId           Identifier of the component.
     * @param componentName         Name of the component.
     * @param message               Message object, expected to be a MessageModel.
     */
    @Override
    public Object onMessageReceived(String componentId, String componentName, Object message)
    {
        // Returns true only for "navBarExists" and null for every other trigger, so a caller can
        // tell whether a nav bar answered.
        Boolean navBarExists = null;
        MessageModel request = new MessageModel();
        // A message that is not a MessageModel is replaced by an empty one.
        if (message instanceof MessageModel)
            request = (MessageModel) message;
        String trigger_event = request.getTrigger_event();
        if (trigger_event.equalsIgnoreCase("navBarExists"))
        {
            navBarExists = true;
        }
        else if (trigger_event.equalsIgnoreCase("set_title"))
        {
            if (request.getMessage() != null && request.getMessage() instanceof String)
            {
                String newTitleText = request.getMessage().toString();
                this.buildTextTitle(newTitleText);
            }
        }
        else if (trigger_event.equalsIgnoreCase("onClickInterfaceGiven"))
        {
            String rightButtonId = request.getExtra_info() != null ? request.getExtra_info().toString() : "";
            View.OnClickListener onClickListener = null;
            if(request.getMessage() instanceof View.OnClickListener)
                onClickListener = (View.OnClickListener) request.getMessage();

            for (RightButton button : rightButtons)
            {
                if(button.getButton().getTag() != null && button.getButton().getTag() instanceof JSONObject)
                {
                    JSONObject right_button = (JSONObject) button.getButton().getTag();
                    String id = right_button.optString("id") != null ? right_button.optString("id") : "";
                    if(id != null && onClickListener != null && id.equalsIgnoreCase(rightButtonId))
                    {
                        button.getButton().setOnClickListener(onClickListener);
                    }
                }
            }
        }
        return navBarExists;
    }

    @Override
    public void onComponentsReady()
    {
        // The separator is skipped only when args.hide_shadow is the string "1", case-insensitive.
        boolean hide_shadow = this.getComponent().has("args") && this.getComponent().optJSONObject("args").has("hide_shadow") && this.getComponent().optJSONObject("args").optString("hide_shadow").equalsIgnoreCase("1");
        if(!hide_shadow)
        {
            View bottomSeparator = new View(getContext());
            // The line is one density unit tall, cast to int pixels, so density 1.5 gives 1 pixel.
            // It is added last so it draws over the bottom edge of the other views.
            RelativeLayout.LayoutParams bottomSeparatorParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getContext().getResources().getDisplayMetrics().density);
            bottomSeparatorParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bottomSeparator.setBackgroundColor(0x33000000);
            this.container.addView(bottomSeparator, bottomSeparatorParams);
        }
    }

    /**
     * Service to change button info of one of right buttons.
     * @param object
     */
    private void changeInfo(Object object)
    {
        // Payloads that are not JSON objects, or that lack "title" or "button_id", are ignored.
        // Only a button whose tag id matches "button_id", ignoring case, gets its text replaced
        // with the title.
        if (object != null && object instanceof JSONObject)
        {
            JSONObject jsonObject = (JSONObject) object;
            if (jsonObject.has("title") && jsonObject.has("button_id"))
            {
                for (RightButton button : rightButtons)
                {
                    if(button.getButton().getTag() != null && button.getButton().getTag() instanceof JSONObject)
                    {
                        JSONObject right_button = (JSONObject) button.getButton().getTag();
                        String id = right_button.optString("id") != null ? right_button.optString("id") : "";
                        if (id.equalsIgnoreCase(jsonObject.optString("button_id")))
                        {
                            button.getButton().setText(jsonObject.optString("title"));
                        }
                        try
                        {
                            // The payload's "tag" is stored in the data of every right button
                            // visited, whatever its id. A payload without "tag" gives null, and
                            // org.json's put with null removes the key. The tag object is the same
                            // JSON held as the RightButton's data, so both see the change.
                            right_button.put("tag",jsonObject.opt("tag"));
                        }
                        catch (JSONException je)
                        {
                            je.printStackTrace();
                        }
                        button.getButton().setTag(right_button);
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Unregisters the cart listener that buildRightButtons or addChildRightButtons registered
        // for the cart button.
        if (MIAShopCartManager.getService() != null)
            MIAShopCartManager.getService().removeOnCartUpdatedListener(this);
    }

    // holds a right button's views and data
    private class RightButton
    {
        private RelativeLayout container;
        private CustomNavButton button;
        private JSONObject data;
        private boolean child;

        RightButton(RelativeLayout container, CustomNavButton button, JSONObject data, boolean child)
        {
            this.container = container;
            this.button = button;
            this.data = data;
            this.child = child;
        }

        public RelativeLayout getContainer()
        {
            return container;
        }

        public void setContainer(RelativeLayout container)
        {
            this.container = container;
        }

        public CustomNavButton getButton()
        {
            return button;
        }

        public void setButton(CustomNavButton button)
        {
            this.button = button;
        }

        public JSONObject getData()
        {
            return data;
        }

        public void setData(JSONObject data)
        {
            this.data = data;
        }

        public boolean isChild()
        {
            return child;
        }

        public void setChild(boolean child)
        {
            this.child = child;
        }
    }

    // Slot container of the most recently built cart button. It is null when no cart button
    // exists, which makes the counter updates and the onResume refresh no-ops.
    private RelativeLayout cartNavButtonContainer;

    // Removes the views and entries of child buttons only, collecting them first so the list is
    // not changed while it is iterated. The placeholder is then shown only if no buttons at all
    // remain. Nothing happens before buildRightButtons has created the list.
    public void removeAllChildRightButtons()
    {
        if(this.rightButtons != null)
        {
            ArrayList<RightButton> toRemove = new ArrayList<>();
            for (RightButton rightButton : this.rightButtons)
            {
                if(rightButton.isChild())
                {
                    this.rightButtonsContainer.removeView(rightButton.getContainer());
                    toRemove.add(rightButton);
                }
            }
            if(toRemove.size() > 0)
                this.rightButtons.removeAll(toRemove);
            if(this.rightButtons.size() == 0)
                this.emptyRightContainer.setVisibility(View.VISIBLE);
            else
                this.emptyRightContainer.setVisibility(View.GONE);
        }
    }

    // Adds runtime buttons to the existing row. It needs rightButtons, leftButton and the
    // placeholder from onCreateView to exist already. Ids already present, configured or child,
    // are skipped. A null or empty array shows the placeholder.
    public void addChildRightButtons(JSONArray right_buttons)
    {
        if(right_buttons != null && right_buttons.length() > 0)
        {
            int button_size_width = ViewGroup.LayoutParams.WRAP_CONTENT;
            int button_size_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());
            int margins = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
            LinearLayout.LayoutParams right_params = new LinearLayout.LayoutParams(button_size_width, button_size_height);
            for (int i = 0; i < right_buttons.length(); ++i)
            {
                final JSONObject right_button = right_buttons.optJSONObject(i);
                final String id = right_button.optString("id");

                boolean alreadyAdded = false;
                for (RightButton rightButton : rightButtons)
                {
                    if(rightButton != null && rightButton.getData() != null && rightButton.getData().optString("id") != null && id.equalsIgnoreCase(rightButton.getData().optString("id")))
                        alreadyAdded = true;
                }
                if (alreadyAdded)
                    continue;

                final String icon = right_button.optString("icon");
                final String style_name = right_button.optString("style_name");
                right_button.optString("segue_route");
                final JSONObject button_style = JSONUtils.getStyleByName(this.getComponent().optJSONObject("args").optJSONArray("styles"), style_name);
                RelativeLayout buttonContainer = new RelativeLayout(this.getContext());
                buttonContainer.setLayoutParams(right_params);
                final CustomNavButton button = new CustomNavButton(getActivity());
                button.setMinimumWidth((int) (48 * getResources().getDisplayMetrics().density));
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                button.setBackgroundColor(Color.TRANSPARENT);
                // The id numbering restarts at 13 on each call, so a call's first button gets 13
                // like the first configured one.
                button.setId(i * 11 + 13);
                button.setPadding(margins, margins, margins, margins);
                button.setGravity(Gravity.CENTER);
                button.setTag(right_button);
                button.setTypeface(FontManager.getInstance(this.getContext()).getFont("webFont.ttf"));
                if (button_style != null)
                {
                    JSONArray button_items = button_style.optJSONArray("items");
                    JSONObject button_rule = new JSONObject();
                    for (int j = 0; j < button_items.length(); ++j)
                    {
                        JSONObject rules = button_items.optJSONObject(j).optJSONObject("rules");
                        if (rules.has("#"))
                            button_rule = rules.optJSONObject("#");
                        if (button_rule != null && button_rule.has("color") && (ColorParser.parseColor(button_rule.optString("color")) == 0))
                            button.setVisibility(View.GONE);
                    }
                    MIAStyler.bindStyle(getActivity(), button, button_rule);
                }
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                button.setLayoutParams(params);
                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        MessageModel messageModel = new MessageModel(right_button, null, "dispatch_segue");
                        getDispatcher().dispatchMessageToAllTargeting(onUidRequested(), messageModel);
                        fireSignal("onPressed_" + id, id);
                        fireSignal("onSend_" + id, right_button);
                    }
                });
                if (button_style == null)
                {
                    if (this.tintColor != 0)
                    {
                        button.setTextColor(this.tintColor);
                    }
                }
                button.setText(icon);
                if (icon.equalsIgnoreCase("share"))
                    button.setText(Html.fromHtml("\uf1e0"));

                TextView counter = null;
                if (id!=null && id.equalsIgnoreCase("cart_nav_button"))
                {
                    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
                    this.cartNavButtonContainer = buttonContainer;
                    counter = new TextView(this.getContext());
                    RelativeLayout.LayoutParams counterParams = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    counterParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    counter.setTag("cartCounterText");
                    counter.setLayoutParams(counterParams);
                    counter.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_nav_cart_number_color")));
                    counter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    counter.setTypeface(FontManager.getInstance(this.getContext()).getFont(""));
                    counter.setText("0");
                    counter.setPadding((int) (5 * getResources().getDisplayMetrics().density), 0, 0,
                            (int) (7 * getResources().getDisplayMetrics().density));
                    counter.setLines(1);
                    counter.setGravity(Gravity.CENTER);

                    if (MIAShopCartManager.getService() != null)
                        MIAShopCartManager.getService().addOnCartUpdatedListener(this);
                }
                else
                {
                    float scaledPixels = this.leftButton.getTextSize() / this.getActivity().getResources().getDisplayMetrics().scaledDensity;
                    button.setTextSize(scaledPixels);
                }
                buttonContainer.addView(button);
                if(counter != null)
                {
                    this.cartNavButtonContainer.addView(counter);
                    onCartItemsCountChanged(0);
                }
                this.rightButtonsContainer.addView(buttonContainer);
                // Marked as a child so removeAllChildRightButtons can remove it later.
                this.rightButtons.add(new RightButton(buttonContainer, button, right_button, true));
            }
            this.emptyRightContainer.setVisibility(View.GONE);
        }
        else
        {
            this.emptyRightContainer.setVisibility(View.VISIBLE);
        }
    }
    // Registers two runtime signals for each configured right button, named after the strings that
    // the click handlers fire. Buttons added later through addChildRightButtons get none.
    @Override
    public void makeJunctionableAtRuntime(Object objectInstance)
    {
        if(this.getComponent() != null && this.getComponent().optJSONObject("args") != null && this.getComponent().optJSONObject("args").optJSONArray("right_buttons") != null)
        {
            JSONArray rightButtons = this.getComponent().optJSONObject("args").optJSONArray("right_buttons");
            for (int i = 0; i < rightButtons.length(); ++i)
            {
                JSONObject rightButton = rightButtons.optJSONObject(i);
                // For id "search" this adds "navbar.button.search.pressed" mapped to
                // "onPressed_search", and the next line adds "navbar.button.search.send_object"
                // mapped to "onSend_search".
                this.runtimeSignals.add(new Signal.Runtime("navbar.button."+rightButton.opt("id")+".pressed", "onPressed_" + rightButton.opt("id")));
                this.runtimeSignals.add(new Signal.Runtime("navbar.button."+rightButton.opt("id")+".send_object", "onSend_" + rightButton.opt("id")));
            }
        }
    }
}
