/*
 * Builds and styles a sliding side-menu view: it inflates a layout with a login/account header,
 * fills a vertical container with one row per controller map (optionally preceded by category
 * header rows), and adds a logout area. createView and styleView build the view tree once through
 * createMenuView and restyle it on later calls. The lists itemViews and cellMenuStyles are filled
 * together, so a row's index in itemViews is also its position for styling, selection and clicks.
 * Row clicks resolve an Intent and hand it to the menu listener. The login and logout handlers
 * change the session and refresh the header's visibility. Configuration strings come from
 * IPConstants keys read when the instance is created.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.Utils;
import com.zentetix.miacore.utils.canttouchthis.CantTouchThisRelativeLayout;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.listeners.OnLogoutListener;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Relies on the sliding-container base class for the controller list, the activity, the menu
 * listener and the selected position, and fills in its view creation and styling hooks.
 */
public class MIAMenuExpandedContainer extends MIABaseMenuSlidingContainer {

    /*
        ====> CONTAINERS
     */
    private AwesomeImageView backgroundImage;
    /**
     * Vertical list that receives section header rows and item rows in the order they are added in
     * createMenuView; display order is insertion order.
     */
    private LinearLayout itemsContainer;
    /**
     * Set only by createMenuView; most methods here call root.findViewById directly, so
     * createMenuView must have run before them, which createView and styleView ensure.
     */
    private CantTouchThisRelativeLayout root;
    private AsyncTask<Void, Void, Void> mRegisterTask;

    /*
        ====> OTHER VIEWS
     */
    private ArrayList<LinkedTreeMap<String, Object>> cellMenuStyles = new ArrayList<>();
    private ArrayList<View> sectionViews = new ArrayList<>();
    /**
     * One entry per item row, in display order; its index is the position passed to styleItemView
     * and used in the click handler, and it matches the index in cellMenuStyles because
     * instantiateItemView appends one style per row.
     */
    private ArrayList<View> itemViews = new ArrayList<>();

    /*
        ====> JSON OBJECTS
     */
    private HashMap styleText = null;
    /**
     * These three maps are looked up by key in the constructor; any null result is replaced with
     * an empty map, so later get() calls return null for absent keys instead of failing on a null
     * map.
     */
    private HashMap styleSelectedText = null;
    private HashMap styleSelectedBackground = null;


    /**
     * Becomes true in setLoginLogoutViewsVisibility when the side-menu config names "noaccount" as
     * the login instance; no shown code sets it back to false, and while true the login and logout
     * click handlers do nothing.
     */
    private boolean isLoginDisabled = false;

    /**
     * Configuration values are read once per instance during field initialization; later code
     * calls equalsIgnoreCase and length on several of them directly, so those lookups are expected
     * to return non-null strings.
     */
    private final String app_std_sidemenu_has_split_category = IPConstants.getKeySafely("app_std_sidemenu_has_split_category");
    /**
     * Expected to hold a JSON object with an "ordering" array of category names;
     * getControllerGroups parses it on every call.
     */
    private final String app_std_json_category_controller_ordering = IPConstants.getKeySafely("app_std_json_category_controller_ordering");

    /**
     * useCellStyle reads this key again into a local variable of the same name, so that method
     * does not use this field.
     */
    private final String app_std_sidemenu_use_table_menu_tmpl1 = IPConstants.getKeySafely("app_std_sidemenu_use_table_menu_tmpl1");


    private final String app_std_side_menu_animation_type_left = IPConstants.getKeySafely("app_std_side_menu_animation_type_left");
    private final String app_std_side_menu_animation_scale_factor_left = IPConstants.getKeySafely("app_std_side_menu_animation_scale_factor_left");

    /**
     * Stays at 1.0 (fully opaque) when the configured value is missing or not a number, because
     * Float.parseFloat throws on such input and the catch below keeps the default; it is passed as
     * the alpha argument for the top and bottom container colors.
     */
    private float app_std_side_menu_left_color_alpha = 1.0f;
    {
        try {
            // Runs as an instance initializer in textual order, after the fields declared above it
            // and before the constructor body.
            app_std_side_menu_left_color_alpha = Float.parseFloat(IPConstants.getKeySafely("app_std_side_menu_left_color_alpha"));
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Background color used by styleContainerView when no background image is shown; white is the
     * fallback when it cannot be parsed.
     */
    private final String app_std_side_menu_bg_color = IPConstants.getKeySafely("app_std_side_menu_bg_color");
    private final String app_std_side_menu_bg_image_ldpi = IPConstants.getKeySafely("app_std_side_menu_bg_image_ldpi");
    private final String app_std_side_menu_bg_image_hdpi = IPConstants.getKeySafely("app_std_side_menu_bg_image_hdpi");
    private final String app_std_side_menu_bg_image_xdpi = IPConstants.getKeySafely("app_std_side_menu_bg_image_xdpi");

    private final String app_std_side_menu_titles_controller_font = IPConstants.getKeySafely("app_std_side_menu_titles_controller_font");
    /**
     * Compared case-insensitively with "yes" by isStyleHighlightning to choose between a
     * background highlight and a text-style swap for the selected row.
     */
    private final String app_std_side_menu_titles_has_custom_highlighting = IPConstants.getKeySafely("app_std_side_menu_titles_has_custom_highlighting");
    private final String app_std_side_menu_titles_controller_font_selected = IPConstants.getKeySafely("app_std_side_menu_titles_controller_font_selected");

    private final String app_std_side_menu_item_selected_bg_color = IPConstants.getKeySafely("app_std_side_menu_item_selected_bg_color");

    /**
     * "yes" (any case) turns on icons in item rows; any other value hides the icon container of
     * every row.
     */
    private final String app_std_sidemenu_use_icon = IPConstants.getKeySafely("app_std_sidemenu_use_icon");
    /**
     * Tint for image icons; an empty value leaves the tint color at 0, which is fully transparent.
     */
    private final String navigation_icon_tint_color = IPConstants.getKeySafely("navigation_icon_tint_color");



    /**
     * Colors for the account header (top) and logout area (bottom) containers and their separator
     * lines, applied by setTopViewStyle and setBottomViewStyle.
     */
    private final String app_std_side_menu_top_container_bg_color = IPConstants.getKeySafely("app_std_side_menu_top_container_bg_color");
    private final String app_std_side_menu_account_table_top_line_color = IPConstants.getKeySafely("app_std_side_menu_account_table_top_line_color");
    private final String app_std_side_menu_bottom_container_bg_color = IPConstants.getKeySafely("app_std_side_menu_bottom_container_bg_color");
    private final String app_std_side_menu_account_table_bottom_line_color = IPConstants.getKeySafely("app_std_side_menu_account_table_bottom_line_color");
    /**
     * Colors for category section headers: header background, header title text and the separator
     * line, applied in styleSectionView.
     */
    private final String app_std_header_table_menu_color = IPConstants.getKeySafely("app_std_header_table_menu_color");
    private final String app_std_header_title_table_menu_color = IPConstants.getKeySafely("app_std_header_title_table_menu_color");
    private final String app_std_line_header_table_menu_color = IPConstants.getKeySafely("app_std_line_header_table_menu_color");
    private final String app_std_side_menu_back_button_ldpi = IPConstants.getKeySafely("app_std_side_menu_back_button_ldpi");
    private final String app_std_side_menu_back_button_hdpi = IPConstants.getKeySafely("app_std_side_menu_back_button_hdpi");
    /**
     * Border color for the round profile image and text color for the online status label in the
     * account header.
     */
    private final String app_std_side_menu_profile_image_border_color = IPConstants.getKeySafely("app_std_side_menu_profile_image_border_color");
    private final String app_std_side_menu_profile_image_bg_color = IPConstants.getKeySafely("app_std_side_menu_profile_image_bg_color");
    private final String app_std_side_menu_account_table_status_color = IPConstants.getKeySafely("app_std_side_menu_account_table_status_color");


    private final String customButton_default_style = IPConstants.getKeySafely("customButton_default_style");

    /**
     * The login key is also passed as a raw value to StyleJSONParser.getButtonStyle when the login
     * button is not expanded.
     */
    private final String app_std_side_menu_custom_login_button = IPConstants.getKeySafely("app_std_side_menu_custom_login_button");
    private final String app_std_side_menu_custom_logout_button = IPConstants.getKeySafely("app_std_side_menu_custom_logout_button");

    /**
     * "YES" (any case) stretches the login button to full width with a flat color and left-aligns
     * the logout text with no icon.
     */
    private final String app_std_sidemenu_expand_login_button = IPConstants.getKeySafely("app_std_sidemenu_expand_login_button");


    /**
     * Hands the arguments to the base class in the order it expects (controllers, activity,
     * listener, position), then loads the normal, selected and selected-background text styles for
     * menu titles.
     */
    public MIAMenuExpandedContainer(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers,
                            OnMenuListener onMenuListener, Activity activity, int selected_position) {
        super(controllers, activity, onMenuListener, selected_position);


        // The string literals here name the same configuration keys as the fields above; the style
        // maps come from StyleJSONParser rather than from the field values.
        styleText = StyleJSONParser.getStyleMap("app_std_side_menu_titles_controller_font");
        styleSelectedText = StyleJSONParser.getStyleMap("app_std_side_menu_titles_controller_font_selected");
        styleSelectedBackground = StyleJSONParser.getStyleMap("app_std_side_menu_item_selected_bg_color");

        // Empty maps stand in for missing styles so styleItemView and styleSectionView can test
        // keys without a null check on the map.
        if (styleText == null) {
            styleText = new HashMap();
        }

        if (styleSelectedText == null) {
            styleSelectedText = new HashMap();
        }

        if (styleSelectedBackground == null) {
            styleSelectedBackground = new HashMap();
        }
    }

    /**
     * Builds the view tree only on the first call; later calls reuse the same root, re-apply all
     * styles and refresh the login header before returning it.
     */
    @Override
    public View createView() {
        if (root == null) {
            createMenuView();
        }
        styleView();
        styleLoginViews();
        return root;
    }

    /**
     * Restyles every section and item row and the login header; builds the menu first if it does
     * not exist yet, since the style methods read views from root.
     */
    @Override
    public void styleView() {
        if (root == null) {
            createMenuView();
        }
        styleAllSectionViews();
        styleAllItemViews();
        styleLoginViews();
    }

    @Override
    public void styleLoginViews() {

        Logger.onChannel(Channel.DEBUG,
                "$ styleLoginViews() calls " +
                        "setLoginLogoutViewsVisibility() = " + this.isUserLogged());
        setLoginLogoutViewsVisibility(this.isUserLogged());
    }

    /**
     * Runs the same header refresh each time the menu becomes visible, reading the session token
     * again at that moment.
     */
    @Override
    public void onMenuVisible() {

        Logger.onChannel(Channel.DEBUG,
                "$ onMenuVisible() calls " +
                        "setLoginLogoutViewsVisibility() = " + this.isUserLogged());
        setLoginLogoutViewsVisibility(this.isUserLogged());
    }

    /**
     * Only forwards the event to the menu listener; no view state changes here.
     */
    @Override
    public void onMenuClosed() {
        getMenuListener().onMenuClosed();
    }


    /**
     * Clears the three parallel lists first so a rebuild starts position numbering at 0 again and
     * cellMenuStyles stays aligned with itemViews.
     */
    private void createMenuView() {
        cellMenuStyles.clear();
        sectionViews.clear();
        itemViews.clear();

        // Inflated with no parent and not attached; createView returns this root for the caller to
        // place.
        root = (CantTouchThisRelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.categorized_menu_layout, null, false);
        backgroundImage = (AwesomeImageView) root.findViewById(R.id.background_image);
        itemsContainer = (LinearLayout) root.findViewById(R.id.items_container);

        // backgroundImage must be looked up before styleContainerView, which either sets its
        // drawable or hides it.
        styleContainerView(root);
        setTopViewStyle();

        setBottomViewStyle();

        setUserDetailsStyle();

        // The header is set up before any rows exist; it does not depend on the menu rows.
        setLoginLogoutViewsVisibility(this.isUserLogged());

        /*
         *       TABLE MENU CODE
         */

        ConcurrentHashMap<String, String> map = getSelectedPosition() >= 0 && getSelectedPosition() < getControllers().size() ? getControllers().get(getSelectedPosition()) : null;

        // With split categories on, each group adds one header row followed by its controller
        // rows, so item positions count only item rows. Example: controllers c0(A), c1(B), c2(A)
        // grouped as A:[c0,c2], B:[c1] give rows header A, c0, c2, header B, c1, and c2 is item
        // position 1 although it is controller index 2.
        if (app_std_sidemenu_has_split_category.equalsIgnoreCase("YES"))
        {
            MIAMenuCollectionGroup collection = getControllerGroups();

            for (int i = 0; i < collection.getItems().size(); i++) {
                View sectionView = instantiateSectionView(itemsContainer, collection.getItems().get(i));
                itemsContainer.addView(sectionView);
                sectionViews.add(sectionView);

                for (int j = 0; j < collection.getItems().get(i).getChilds().size(); j++) {

                    View itemView = instantiateItemView(itemsContainer, collection.getItems().get(i).getChilds().get(j));
                    itemsContainer.addView(itemView);
                    itemViews.add(itemView);
                }
            }

        } else {
            // Without categories each controller gets one row in list order, so item position
            // equals the controller's index in getControllers().
            CopyOnWriteArrayList<ConcurrentHashMap<String, String>> collection = getControllers();

            for (int i = 0; i < collection.size(); i++) {
                View itemView = instantiateItemView(itemsContainer, collection.get(i));
                itemsContainer.addView(itemView);
                itemViews.add(itemView);
            }
        }

        // Styling runs after all rows exist because styleItemView reads cellMenuStyles by position
        // and may apply the selected style to any row.
        styleAllSectionViews();
        styleAllItemViews();
    }


    /**
     * Groups controllers by their "main_category" value, keeping each group's members in original
     * list order. Groups are added from a HashMap, so their order is unspecified until orderList
     * applies the configured ordering. Controllers with no category share the null key, which
     * HashMap allows, and instantiateSectionView shows that group's header as an empty string.
     */
    private MIAMenuCollectionGroup getControllerGroups() {

        HashMap<String, ArrayList<ConcurrentHashMap>> grouped = new HashMap<>();
        MIAMenuCollectionGroup itemGroup = new MIAMenuCollectionGroup();

        // With no activity or no controllers the map stays empty and an empty group collection is
        // returned, so no section or item rows are built.
        if (getActivity() != null && getControllers().size() > 0) {
            for (ConcurrentHashMap<String, String> controller_map : getControllers()) {
                String category_ = controller_map.get("main_category");
                // A new list is created the first time a category appears; later controllers of
                // the same category are appended to it.
                ArrayList<ConcurrentHashMap> menu_list = grouped.get(category_);
                if (menu_list == null) {
                    menu_list = new ArrayList<>();
                }
                menu_list.add(controller_map);
                grouped.put(category_, menu_list);
            }
        }

        if (grouped != null && grouped.size() > 0) {
            Iterator<Map.Entry<String, ArrayList<ConcurrentHashMap>>> iterator = grouped.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, ArrayList<ConcurrentHashMap>> next = iterator.next();
                itemGroup.addItem(next.getKey(), next.getValue());
            }
        }


        // Only a JSON object whose "ordering" value parses to a list is used, for example
        // {"ordering":["News","Shop"]}; any other shape leaves the groups in map iteration order.
        Object ordering_o = JSONParser.getInstance().parse(app_std_json_category_controller_ordering, HashMap.class);

        if (ordering_o instanceof HashMap) {
            Object ordering_list_o = ((HashMap) ordering_o).get("ordering");
            if (ordering_list_o instanceof ArrayList) {
                ArrayList<String> ordering_list = (ArrayList<String>) ordering_list_o;
                itemGroup.orderList(ordering_list);
            }
        }

        return itemGroup;
    }

    /**
     * Configura il background dell'activity color e immagine
     */
    @Override
    public void styleContainerView(View view) {
        Drawable drawable = BitmapLoader.getImage(IPConstants.getKeySafely("app_std_side_menu_bg_image"), getActivity());
        if (drawable != null &&
                !IPConstants.getKeySafely("app_std_side_menu_use_background_color").equalsIgnoreCase("YES")) {
            backgroundImage.setImageDrawable(drawable);
        } else {
            backgroundImage.setVisibility(View.GONE);
            view.setBackgroundColor(ColorParser.parseColor(app_std_side_menu_bg_color,Color.WHITE));
        }

    }

    /**
     * Applies one of three style sets to an item row, then installs its click listener. Cell-style
     * mode uses the row's own "cell_menu_style" map from cellMenuStyles at this position; other
     * rows use the global title styles. A row counts as selected only when its position equals the
     * selected position and isCurrentController also holds for it.
     */
    @Override
    public void styleItemView(View view, final int position) {
        // The cell-style branch needs cellMenuStyles to have an entry at this position, which
        // instantiateItemView guarantees for each row it built.
        if (useCellStyle()) {

            // A missing or non-String identifier skips all styling on this path; the click
            // listener below is still installed.
            Object identifier_object =  cellMenuStyles.get(position).get("identifier");

            if (identifier_object != null && identifier_object instanceof String) {

                String idt = ((String) identifier_object);

                // "defaultCellMenu" (any case) makes a cell-style row use the same global title
                // styles as the non-cell path.
                if (idt.equalsIgnoreCase("defaultCellMenu")) {

                    // Resets the title background each pass so a row that lost the selection no
                    // longer shows the highlight drawable.
                    view.findViewById(com.zentetix.miacore.R.id.name).setBackgroundColor(Color.TRANSPARENT);

                    // In highlight mode every row gets the normal text style, and the selected row
                    // additionally gets the selected-background drawable behind its title;
                    // "family" is applied after "font_name", so it wins when both are set.
                    if (isStyleHighlightning()) {
                        //normal style
                        if (styleText.get("font_name") != null)
                            ((TextView) view.findViewById(com.zentetix.miacore.R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("font_name").toString()));
                        if (styleText.get("family") != null)
                            ((TextView) view.findViewById(com.zentetix.miacore.R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("family").toString()));
                        if (styleText.get("size") != null)
                            ((TextView) view.findViewById(com.zentetix.miacore.R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleText.get("size").toString()));
                        if (styleText.get("color") != null)
                            ((TextView) view.findViewById(com.zentetix.miacore.R.id.name)).setTextColor(ColorParser.parseColor(styleText.get("color").toString()));

                        if (getSelectedPosition() == position && isCurrentController(getActivity(), view)) {
                            ((TextView) view.findViewById(com.zentetix.miacore.R.id.name)).setBackgroundDrawable(wrapBackgroundItemStyleAndGetDrawable(styleSelectedBackground));
                        }

                    } else {
                        // Without highlighting, the selected row gets the selected text style
                        // instead of the normal one and no background drawable.
                        if (getSelectedPosition() == position && isCurrentController(getActivity(), view)) {
                            //selected style
                            if (styleSelectedText.get("font_name") != null)
                                ((TextView) view.findViewById(com.zentetix.miacore.R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("font_name").toString()));
                            if (styleSelectedText.get("family") != null)
                                ((TextView) view.findViewById(com.zentetix.miacore.R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("family").toString()));
                            if (styleSelectedText.get("size") != null)
                                ((TextView) view.findViewById(com.zentetix.miacore.R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleSelectedText.get("size").toString()));
                            if (styleSelectedText.get("color") != null)
                                ((TextView) view.findViewById(com.zentetix.miacore.R.id.name)).setTextColor(ColorParser.parseColor(styleSelectedText.get("color").toString()));
                        } else {
                            //normal style
                            if (styleText.get("font_name") != null)
                                ((TextView) view.findViewById(com.zentetix.miacore.R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("font_name").toString()));
                            if (styleText.get("family") != null)
                                ((TextView) view.findViewById(com.zentetix.miacore.R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("family").toString()));
                            if (styleText.get("size") != null)
                                ((TextView) view.findViewById(com.zentetix.miacore.R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleText.get("size").toString()));
                            if (styleText.get("color") != null)
                                ((TextView) view.findViewById(com.zentetix.miacore.R.id.name)).setTextColor(ColorParser.parseColor(styleText.get("color").toString()));

                        }
                    }
                } else {

                    // Custom cell: the style map supplies its own colors, fonts, sizes and an
                    // optional nested "icon" map for the glyph icon.
                    LinkedTreeMap<String, Object> cellStyle = cellMenuStyles.get(position);
                    LinkedTreeMap<String, Object> iconMap = null;
                    // If "icon" is not a map the cast fails, the exception is logged, iconMap
                    // stays null and the icon text view is left as it was.
                    try {iconMap =  ((LinkedTreeMap<String, Object>) cellStyle.get("icon"));} catch (Exception e) {e.printStackTrace();}


                    // Selected keys are "bg_color_selected", "selected_text_color",
                    // "font_name_selected", "size_selected" and, in the icon map,
                    // "selected_icon_color"; unparseable colors fall back to transparent.
                    if (getSelectedPosition() == position && isCurrentController(getActivity(), view)) {
                        if(cellStyle.get("bg_color_selected") != null) {
                            view.setBackgroundColor(ColorParser.parseColor(cellStyle.get("bg_color_selected").toString(), Color.TRANSPARENT));
                        }

                        if (cellStyle.get("selected_text_color") != null) {
                            ((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(cellStyle.get("selected_text_color").toString(), Color.TRANSPARENT));
                        }

                        if (cellStyle.get("font_name_selected") != null) {
                            ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(cellStyle.get("font_name_selected").toString()));
                        }
                        if (cellStyle.get("size_selected") != null) {
                            ((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(cellStyle.get("size_selected").toString()));
                        }

                        if(iconMap != null) {
                            // Icon keys: a color, a "font" name that defaults to "FontAwesome"
                            // when absent, a "size" in sp and the "icon_text" glyph.
                            if(iconMap.get("selected_icon_color") != null) {
                                ((TextView) view.findViewById(R.id.icon_text)).setTextColor(ColorParser.parseColor(iconMap.get("selected_icon_color").toString(), Color.TRANSPARENT));
                            }

                            //font name
                            if(iconMap.get("font") != null) {
                                ((TextView) view.findViewById(R.id.icon_text)).setTypeface(FontManager.getInstance(getActivity()).getFont(iconMap.get("font").toString()));
                            }
                            else {
                                ((TextView) view.findViewById(R.id.icon_text)).setTypeface(FontManager.getInstance(getActivity()).getFont("FontAwesome"));
                            }

                            if (iconMap.get("size") != null) {
                                ((TextView) view.findViewById(R.id.icon_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(iconMap.get("size").toString()));
                            }

                            // The glyph text goes through Html.fromHtml, so HTML character
                            // entities in the configuration become the actual character shown.
                            if (iconMap.get("icon_text") != null) {
                                String icon_char = iconMap.get("icon_text") != null ? iconMap.get("icon_text").toString() : "";
                                ((TextView) view.findViewById(R.id.icon_text)).setText(Html.fromHtml(icon_char));
                            }

                        }



                    } else {

                        // Unselected keys are "bg_color", "color", "font_name", "size" and, in the
                        // icon map, "color"; a key that is absent leaves that property as it was.
                        if(cellStyle.get("bg_color") != null) {
                            view.setBackgroundColor(ColorParser.parseColor(cellStyle.get("bg_color").toString(), Color.TRANSPARENT));
                        }

                        if(cellStyle.get("color") != null) {
                            ((TextView)view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(cellStyle.get("color").toString(), Color.TRANSPARENT));
                        }


                        if (cellStyle.get("font_name") != null) {
                            ((TextView)view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(cellStyle.get("font_name").toString()));
                        }
                        if (cellStyle.get("size") != null) {
                            ((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(cellStyle.get("size").toString()));
                        }

                        if(iconMap != null) {
                            if(iconMap.get("color") != null) {
                                ((TextView)view.findViewById(R.id.icon_text)).setTextColor(ColorParser.parseColor(iconMap.get("color").toString(), Color.TRANSPARENT));
                            }

                            //font name
                            if(iconMap.get("font") != null) {
                                ((TextView) view.findViewById(R.id.icon_text)).setTypeface(FontManager.getInstance(getActivity()).getFont(iconMap.get("font").toString()));
                            }
                            else {
                                ((TextView) view.findViewById(R.id.icon_text)).setTypeface(FontManager.getInstance(getActivity()).getFont("FontAwesome"));
                            }

                            if (iconMap.get("size") != null) {
                                ((TextView) view.findViewById(R.id.icon_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(iconMap.get("size").toString()));
                            }

                            if(iconMap.get("icon_text") != null) {
                                String icon_char = iconMap.get("icon_text") != null ? iconMap.get("icon_text").toString() : "";
                                ((TextView) view.findViewById(R.id.icon_text)).setText(Html.fromHtml(icon_char));
                            }
                        }

                    }

                    // "cell_height" is in dp and converted with the screen density, for example 48
                    // at density 2.0 gives 96 px; the new params use full width and replace the
                    // row's existing layout params in both states.
                    if (cellStyle.get("cell_height") != null) {
                        float cell_height = Float.parseFloat(cellStyle.get("cell_height").toString());
                        LinearLayout.LayoutParams newHeightParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                (int) (cell_height * getActivity().getResources().getDisplayMetrics().density)
                        );
                        view.setLayoutParams(newHeightParams);
                    }
                }
            }
        } else {

            // Path for rows when cell-style mode is off; it uses only the three global style maps
            // loaded in the constructor.
            view.findViewById(com.zentetix.miacore.R.id.name).setBackgroundColor(Color.TRANSPARENT);

            // In highlight mode the normal text style is applied first, so for the selected row
            // the selected style below overrides any key both maps define.
            if (isStyleHighlightning()) {
                //normal style
                if (styleText.get("font_name") != null)
                    ((TextView) view.findViewById(com.zentetix.miacore.R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("font_name").toString()));
                if (styleText.get("family") != null)
                    ((TextView) view.findViewById(com.zentetix.miacore.R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("family").toString()));
                if (styleText.get("size") != null)
                    ((TextView) view.findViewById(com.zentetix.miacore.R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleText.get("size").toString()));
                if (styleText.get("color") != null)
                    ((TextView) view.findViewById(com.zentetix.miacore.R.id.name)).setTextColor(ColorParser.parseColor(styleText.get("color").toString()));

                // Selected row in highlight mode: gets the background drawable and, unlike the
                // default-cell path, also the selected text style.
                if (getSelectedPosition() == position && isCurrentController(getActivity(), view)) {
                    ((TextView) view.findViewById(com.zentetix.miacore.R.id.name)).setBackgroundDrawable(wrapBackgroundItemStyleAndGetDrawable(styleSelectedBackground));

                    if (styleSelectedText.get("font_name") != null)
                        ((TextView) view.findViewById(com.zentetix.miacore.R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("font_name").toString()));
                    if (styleSelectedText.get("family") != null)
                        ((TextView) view.findViewById(com.zentetix.miacore.R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("family").toString()));
                    if (styleSelectedText.get("size") != null)
                        ((TextView) view.findViewById(com.zentetix.miacore.R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleSelectedText.get("size").toString()));
                    if (styleSelectedText.get("color") != null)
                        ((TextView) view.findViewById(com.zentetix.miacore.R.id.name)).setTextColor(ColorParser.parseColor(styleSelectedText.get("color").toString()));

                }

            } else {
                // Without highlighting the selected row gets only the selected text style; other
                // rows get the normal one.
                if (getSelectedPosition() == position && isCurrentController(getActivity(), view)) {
                    //selected style
                    if (styleSelectedText.get("font_name") != null)
                        ((TextView) view.findViewById(com.zentetix.miacore.R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("font_name").toString()));
                    if (styleSelectedText.get("family") != null)
                        ((TextView) view.findViewById(com.zentetix.miacore.R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("family").toString()));
                    if (styleSelectedText.get("size") != null)
                        ((TextView) view.findViewById(com.zentetix.miacore.R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleSelectedText.get("size").toString()));
                    if (styleSelectedText.get("color") != null)
                        ((TextView) view.findViewById(com.zentetix.miacore.R.id.name)).setTextColor(ColorParser.parseColor(styleSelectedText.get("color").toString()));
                } else {
                    //normal style
                    if (styleText.get("font_name") != null)
                        ((TextView) view.findViewById(com.zentetix.miacore.R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("font_name").toString()));
                    if (styleText.get("family") != null)
                        ((TextView) view.findViewById(com.zentetix.miacore.R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("family").toString()));
                    if (styleText.get("size") != null)
                        ((TextView) view.findViewById(com.zentetix.miacore.R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleText.get("size").toString()));
                    if (styleText.get("color") != null)
                        ((TextView) view.findViewById(com.zentetix.miacore.R.id.name)).setTextColor(ColorParser.parseColor(styleText.get("color").toString()));

                }
            }
        }

        // A new listener replaces the previous one on each styling pass; it captures this call's
        // position, which is the row's index in itemViews.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stored data is removed on every click, before deciding whether to navigate or
                // only close the menu.
                Utils.removeStoredData(getActivity());

                // Navigation happens only when the clicked row is not the current controller and
                // its position is within itemViews; otherwise, or when the row's tag is not the
                // expected map, the menu is just closed.
                if (!isCurrentController(getActivity(), v) && position >= 0 && position <= itemViews.size() - 1) {
                    // The tag is the map set in instantiateItemView, holding the controller map
                    // under "item".
                    if (v.getTag() != null && v.getTag() instanceof HashMap) {
                        if (((HashMap) v.getTag()).get("item") != null && ((HashMap) v.getTag()).get("item") instanceof ConcurrentHashMap) {
                            ConcurrentHashMap controller = (ConcurrentHashMap) ((HashMap) v.getTag()).get("item");
                            String activityName = (String) controller.get("android_controller");
                            String instanceId = (String) controller.get("instance_id");
                            // Looks up the Intent by instance id first; a null result is retried
                            // by controller name further down on the normal navigation path.
                            Intent intent = NavigationFactory.getInstance().getIntentByInstance(getActivity(), instanceId);

                            // A tutorial controller is started directly, marked with "is_child";
                            // the selection is not changed and the listener is not notified.
                            if (activityName != null && activityName.equalsIgnoreCase("TutorialViewController")) {
                                Utils.copyBundleValue("is_child", true, intent);
                                getActivity().startActivity(intent);
                            } else {
                                // The selection moves and every row is restyled before navigation,
                                // so the new highlight shows while the target is opening.
                                setSelectedPosition(position);
                                styleAllItemViews();
                                styleAllSectionViews();

                                if (intent == null) {
                                    intent = NavigationFactory.getInstance().getIntentByName(getActivity(), activityName);
                                }

                                /* Stay on the login screen if the target service needs a logged user */
                                try {
                                    // If the activity is not a UIServiceBaseActivity the cast
                                    // throws, the exception is logged and navigation continues.
                                    // When the target needs login and the current screen is one of
                                    // the two login activities, the method returns without
                                    // notifying the listener.
                                    UIServiceBaseActivity activity_ = ((UIServiceBaseActivity) (getActivity()));
                                    boolean needsLogin = UIServiceBaseActivity.getUiservice().isLoginNeeded(intent);
                                    if (needsLogin) {
                                        if (getActivity() instanceof LoginViewActivity) {
                                            return;
                                        } else if (getActivity() instanceof LoginViewActivityNew) {
                                            return;
                                        }
                                    }
                                }
                                catch (Exception e) {e.printStackTrace();}

                                // All controller entries are copied into the Intent as extras, so
                                // the target receives the controller's configuration.
                                if (intent != null) {
                                    Utils.copyBundleValues(HashMapUtils.concurrentHashMapToHashMap(controller), intent);
                                }

                                // Carries a "closePreviousActivityOnBackPressed" value of "true"
                                // (any case) from the current activity's Intent over to the new
                                // Intent.
                                if (Utils.hasBundleValue(getActivity()
                                                .getIntent(), "closePreviousActivityOnBackPressed")
                                        && Utils.getBundleValue(getActivity().getIntent(),
                                        "closePreviousActivityOnBackPressed") != null &&
                                        Utils.getBundleValue(getActivity().getIntent(),
                                                "closePreviousActivityOnBackPressed").toString().equalsIgnoreCase("true") &&
                                        intent != null) {

                                    Utils.copyBundleValue("closePreviousActivityOnBackPressed", "true", intent);

                                }

                                // The listener receives the Intent even when both lookups returned
                                // null, together with the instance id, controller name and
                                // position.
                                getMenuListener().onSectionSelected(instanceId, activityName, position, intent);
                            }
                        } else {
                            // Reached when the "item" entry is missing or not a ConcurrentHashMap.
                            getMenuListener().onCloseMenu();
                        }
                    } else {
                        getMenuListener().onCloseMenu();
                    }
                } else {
                    getMenuListener().onCloseMenu();
                }
            }
        });
    }


    /**
     * Section headers use the configured header colors, a fixed "HelveticaNeue-Bold" font and the
     * item title size from styleText. The separator is looked up on root rather than on the header
     * view, so every call styles the same separator.
     */
    @Override
    public void styleSectionView(View view) {
        view.setBackgroundColor(ColorParser.parseColor(app_std_header_table_menu_color,Color.TRANSPARENT));
        ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont("HelveticaNeue-Bold"));
        ((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(app_std_header_title_table_menu_color,Color.BLACK));

        if (styleText.get("size") != null)
            ((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleText.get("size").toString()));

        view.findViewById(R.id.name).setBackgroundColor(ColorParser.parseColor(app_std_header_table_menu_color,Color.TRANSPARENT));

        root.findViewById(R.id.separator).setBackgroundColor(ColorParser.parseColor(app_std_line_header_table_menu_color,Color.TRANSPARENT));
    }

    /**
     * Nothing to do when split categories are off, since sectionViews stays empty then.
     */
    private void styleAllSectionViews() {
        if (sectionViews == null || sectionViews.size() == 0)
            return;
        for (int i = 0; i < sectionViews.size(); i++) {
            styleSectionView(sectionViews.get(i));
        }
    }

    /**
     * Passes each row's index as its position, which is what styleItemView and its click handler
     * compare with the selected position.
     */
    private void styleAllItemViews() {
        if (itemViews == null || itemViews.size() == 0)
            return;
        for (int i = 0; i < itemViews.size(); i++) {
            styleItemView(itemViews.get(i), i);
        }
    }

    /**
     * Reuses the item row layout for headers: the category name is upper-cased with the default
     * locale, the icon area is removed and the String tag "sticky" differs from the HashMap tag
     * that item rows carry.
     */
    private View instantiateSectionView(ViewGroup viewGroup, MIAMenuCollectionGroup.MIAMenuCollectionItem miaMenuCollectionItem) {
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.categorized_menu_item, viewGroup, false);

        String sectionName = miaMenuCollectionItem.getCategory();

        ((TextView) root.findViewById(R.id.name)).setText((sectionName != null ? sectionName.toUpperCase() : ""));

        root.findViewById(R.id.icon_container).setVisibility(View.GONE);

        root.setTag("sticky");
        
        return root;
    }

    /**
     * True only when the highlighting key equals "yes" ignoring case; any other value, including
     * empty, selects the text-swap mode.
     */
    private boolean isStyleHighlightning() {
        return app_std_side_menu_titles_has_custom_highlighting.equalsIgnoreCase("yes");
    }

    /**
     * Inflates a menu row for the given controller and records its cell style.
     */
    private View instantiateItemView(ViewGroup viewGroup, ConcurrentHashMap concurrentHashMap) {
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.categorized_menu_item, viewGroup, false);
        // The click handler reads the controller back from this tag under "item".
        HashMap<String, Object> tag_map = new HashMap<>();
        tag_map.put("item", concurrentHashMap);
        root.setTag(tag_map);

        LinkedTreeMap<String, Object> styleMap = null;

        // "controller_args" must be a JSON string; its "cell_menu_style" object is cast to Gson's
        // LinkedTreeMap. A non-String value, a parse failure or a failed cast leaves styleMap null
        // without logging.
        try {
            Object controller_args_object = concurrentHashMap.get("controller_args");
            if(controller_args_object instanceof String) {
                HashMap<String, Object> controller_args = (HashMap<String, Object>) JSONParser.getInstance().parse((String)controller_args_object, HashMap.class);
                if(controller_args != null) {
                    styleMap =  (LinkedTreeMap<String, Object>) controller_args.get("cell_menu_style");
                }
            }
        }
        catch (Exception e) {}


        // An empty map replaces a missing style so exactly one entry is added per row, keeping
        // cellMenuStyles indices equal to itemViews indices.
        if(styleMap == null) {
            styleMap = new LinkedTreeMap<>();
        }

        cellMenuStyles.add(styleMap);

        // With icons on, cell-style rows show the glyph text view and hide the image view; other
        // rows show a tinted image loaded from the config key named by "icon_key" and hide the
        // whole icon area when the key is empty or no image loads.
        if (app_std_sidemenu_use_icon.equalsIgnoreCase("yes")) {
            // 0 equals Color.TRANSPARENT, so with no tint configured the SRC_IN filter draws the
            // icon fully transparent.
            int color = 0;
            if (navigation_icon_tint_color != null && navigation_icon_tint_color.length() > 0) {
                color = ColorParser.parseColor(navigation_icon_tint_color,Color.TRANSPARENT);
            }
            if(useCellStyle()) {
                root.findViewById(R.id.icon_image).setVisibility(View.GONE);
                root.findViewById(R.id.icon_text).setVisibility(View.VISIBLE);
            }
            else {
                root.findViewById(R.id.icon_image).setVisibility(View.VISIBLE);
                root.findViewById(R.id.icon_text).setVisibility(View.GONE);

                ((ImageView) root.findViewById(R.id.icon_image)).setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));

                String icon_key = ((String) concurrentHashMap.get("icon_key"));
                if (icon_key != null && icon_key.length() > 0) {
                    // The image is loaded with both mask colors set to the tint.
                    Drawable imageDrawable = BitmapLoader.getMaskedImage(IPConstants.getKeySafely(icon_key), getActivity(),
                            new int[] { color, color } );
                    if (imageDrawable != null) {
                        ((ImageView) root.findViewById(R.id.icon_image)).setImageDrawable(imageDrawable);
                    } else {
                        root.findViewById(R.id.icon_container).setVisibility(View.GONE);
                    }
                } else {
                    root.findViewById(R.id.icon_container).setVisibility(View.GONE);
                }
            }


        } else {
            root.findViewById(R.id.icon_container).setVisibility(View.GONE);
        }

        /*
            ADD LOCALIZATION
         */

        String titleValue = null;

        try {
            if (concurrentHashMap.containsKey("title_key")) {
                titleValue = concurrentHashMap.get("title_key").toString();
            }

            if(IPConstants.hasKeySafely(titleValue)) {
                titleValue = IPConstants.getKeySafely(titleValue);
            }

            try {
                titleValue = StringUtils.localizeRaw(getActivity(), titleValue);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                titleValue = StringUtils.localize(getActivity(), titleValue);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (titleValue == null || titleValue.length() == 0 || titleValue.equalsIgnoreCase("")) {
                titleValue = concurrentHashMap.get("title_key").toString();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }


        ((TextView) root.findViewById(R.id.name)).setText(titleValue);

        // Cell-style rows drop the title's padding so the cell style's own sizing controls
        // spacing.
        if(useCellStyle()) {
            ((TextView)root.findViewById(R.id.name)).setPadding(0, 0, 0, 0);
        }

        return root;
    }

    /**
     * Both colors are parsed with the configured alpha, which is 1.0 unless the alpha key holds a
     * valid number.
     */
    private void setTopViewStyle() {
        root.findViewById(R.id.login_container).setBackgroundColor(ColorParser.parseColor(app_std_side_menu_top_container_bg_color,app_std_side_menu_left_color_alpha));
        root.findViewById(R.id.top_separator).setBackgroundColor(ColorParser.parseColor(app_std_side_menu_account_table_top_line_color,app_std_side_menu_left_color_alpha));
    }

    private void setBottomViewStyle() {
        root.findViewById(R.id.logout_container).setBackgroundColor(ColorParser.parseColor(app_std_side_menu_bottom_container_bg_color,app_std_side_menu_left_color_alpha));
        root.findViewById(R.id.bottom_separator).setBackgroundColor(ColorParser.parseColor(app_std_side_menu_account_table_bottom_line_color,app_std_side_menu_left_color_alpha));
    }

    /**
     * Styles the account header and both buttons and installs the login and logout click handlers.
     * Each button style starts from the default button style and is then overwritten by the
     * button-specific map, so a specific key wins over the default. The button font, size and
     * color also apply to the header's name and surname labels.
     */
    private void setUserDetailsStyle() {
        HashMap<String, String> defaultButtonStyle = StyleJSONParser.getStyleMap("customButton_default_style");
        HashMap<String, String> loginButtonStyle = StyleJSONParser.getStyleMap("app_std_side_menu_custom_login_button");
        HashMap<String, String> logoutButtonStyle = StyleJSONParser.getStyleMap("app_std_side_menu_custom_logout_button");

        CustomButtonStyle customLoginButtonStyle = new CustomButtonStyle();
        customLoginButtonStyle.applyValues(defaultButtonStyle);
        customLoginButtonStyle.overwrite(loginButtonStyle);

        CustomButtonStyle customLogoutButtonStyle = new CustomButtonStyle();
        customLogoutButtonStyle.applyValues(defaultButtonStyle);
        customLogoutButtonStyle.overwrite(logoutButtonStyle);

        ((RoundedImageView)root.findViewById(R.id.user_image)).setBorderColor(ColorParser.parseColor(app_std_side_menu_profile_image_border_color,Color.BLACK));
        ((RoundedImageView)root.findViewById(R.id.user_image)).setBorderWidth((int)(3 * getActivity().getResources().getDisplayMetrics().density));
        root.findViewById(R.id.user_image).setBackgroundColor(Color.TRANSPARENT);

        ((TextView)root.findViewById(R.id.online_status)).setTextColor(ColorParser.parseColor(app_std_side_menu_account_table_status_color,Color.WHITE));

        ((TextView) root.findViewById(R.id.online_status)).setTypeface( FontManager.getInstance(getActivity()).getFont( customLoginButtonStyle.getFontFamily()));


        // Expanded mode: the login button fills the width with 4 dp vertical padding and a flat
        // color taken from the first background color entry.
        if (app_std_sidemenu_expand_login_button.length() > 0 && app_std_sidemenu_expand_login_button.equalsIgnoreCase("YES")) {
            root.findViewById(R.id.login_button).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            root.findViewById(R.id.login_button).setPadding(0, (int)(4 * getActivity().getResources().getDisplayMetrics().density), 0, (int)(4 * getActivity().getResources().getDisplayMetrics().density));
            root.findViewById(R.id.login_button).setBackgroundColor(ColorParser.parseColor(customLoginButtonStyle.getBackgroundColor()[0]));
        } else {
            // Three background calls run here; the last one replaces the earlier login background,
            // so the login button ends with the drawable built from customLoginButtonStyle. The
            // logout button's background is set again further down in any case.
            root.findViewById(R.id.login_button).setBackgroundDrawable(StyleJSONParser.getButtonStyle(app_std_side_menu_custom_login_button));
            root.findViewById(R.id.logout_button).setBackgroundDrawable(StyleJSONParser.getButtonStyle(app_std_side_menu_custom_login_button));
            root.findViewById(R.id.login_button).setBackgroundDrawable(wrapCustomButtonStyleAndGetDrawable(customLoginButtonStyle));
        }

        //Styling Login Icon & Text
        if (customLoginButtonStyle.getIconChar() != null && customLoginButtonStyle.getIconChar().length() > 0) {
            ((TextView) root.findViewById(R.id.login_icon)).setText(customLoginButtonStyle.getIconChar());
            if (customLoginButtonStyle.getIconFontFamily() != null)
                ((TextView) root.findViewById(R.id.login_icon)).setTypeface( FontManager.getInstance(getActivity()).getFont( customLoginButtonStyle.getIconFontFamily()));
            if (customLoginButtonStyle.getIconFontSize() != null)
                ((TextView) root.findViewById(R.id.login_icon)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(customLoginButtonStyle.getIconFontSize()));
            if (customLoginButtonStyle.getIconFontColor() != null)
                ((TextView) root.findViewById(R.id.login_icon)).setTextColor(ColorParser.parseColor(customLoginButtonStyle.getIconFontColor(),Color.WHITE));
        } else {
            root.findViewById(R.id.login_icon).setVisibility(View.GONE);
        }

        if (customLoginButtonStyle.getFontFamily() != null) {
            ((TextView) root.findViewById(R.id.login_text)).setTypeface( FontManager.getInstance(getActivity()).getFont( customLoginButtonStyle.getFontFamily()));
            ((TextView) root.findViewById(R.id.name)).setTypeface( FontManager.getInstance(getActivity()).getFont( customLoginButtonStyle.getFontFamily()) );
            ((TextView) root.findViewById(R.id.surname)).setTypeface( FontManager.getInstance(getActivity()).getFont( customLoginButtonStyle.getFontFamily()) );
        }
        if (customLoginButtonStyle.getFontSize() != null)
            ((TextView) root.findViewById(R.id.login_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(customLoginButtonStyle.getFontSize()));
        if (customLoginButtonStyle.getFontColor() != null) {
            ((TextView) root.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(customLoginButtonStyle.getFontColor(),Color.WHITE));
            ((TextView) root.findViewById(R.id.surname)).setTextColor(ColorParser.parseColor(customLoginButtonStyle.getFontColor(),Color.WHITE));
            ((TextView) root.findViewById(R.id.login_text)).setTextColor(ColorParser.parseColor(customLoginButtonStyle.getFontColor(),Color.WHITE));
        }

        // Ignored while login is disabled. On either login screen the menu only closes; elsewhere
        // the login controller class from the Controller factory is started and the menu closes.
        root.findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isLoginDisabled) {
                    if (getActivity() instanceof LoginViewActivity || getActivity() instanceof LoginViewActivityNew) {
                        getMenuListener().onCloseMenu();
                    } else {
                        Intent intent = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("LoginViewController"));
                        getActivity().startActivity(intent);
                        getMenuListener().onCloseMenu();
                    }
                }
            }
        });

        //Styling Logout Icon & Text
        if (customLogoutButtonStyle.getIconChar() != null && customLogoutButtonStyle.getIconChar().length() > 0) {
            ((TextView) root.findViewById(R.id.logout_icon)).setText(customLogoutButtonStyle.getIconChar());
            if (customLogoutButtonStyle.getIconFontFamily() != null)
                ((TextView) root.findViewById(R.id.logout_icon)).setTypeface( FontManager.getInstance(getActivity()).getFont( customLogoutButtonStyle.getIconFontFamily()));
            if (customLogoutButtonStyle.getIconFontSize() != null)
                ((TextView) root.findViewById(R.id.logout_icon)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(customLogoutButtonStyle.getIconFontSize()));
            if (customLogoutButtonStyle.getIconFontColor() != null)
                ((TextView) root.findViewById(R.id.logout_icon)).setTextColor(ColorParser.parseColor(customLogoutButtonStyle.getIconFontColor(),Color.WHITE));
        } else {
            root.findViewById(R.id.logout_icon).setVisibility(View.GONE);
        }

        if (customLogoutButtonStyle.getFontFamily() != null)
            ((TextView) root.findViewById(R.id.logout_text)).setTypeface( FontManager.getInstance(getActivity()).getFont( customLogoutButtonStyle.getFontFamily()) );
        if (customLogoutButtonStyle.getFontSize() != null)
            ((TextView) root.findViewById(R.id.logout_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(customLogoutButtonStyle.getFontSize()));
        if (customLogoutButtonStyle.getFontColor() != null)
            ((TextView) root.findViewById(R.id.logout_text)).setTextColor(ColorParser.parseColor(customLogoutButtonStyle.getFontColor(),Color.WHITE));

        // Also hides the logout icon when its label text is empty, even if the icon character
        // check above left it visible.
        if (((TextView) root.findViewById(R.id.logout_icon)).getText().length() == 0)
            root.findViewById(R.id.logout_icon).setVisibility(View.GONE);

        // Expanded mode hides the logout icon and left-aligns the text with all margins set to
        // zero.
        if (app_std_sidemenu_expand_login_button.length() > 0 && app_std_sidemenu_expand_login_button.equalsIgnoreCase("YES")) {
            root.findViewById(R.id.logout_icon).setVisibility(View.GONE);
            ((LinearLayout)root.findViewById(R.id.logout_button)).setPadding(0, 0, 0, 0);
            ((LinearLayout)root.findViewById(R.id.logout_button)).setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
            ((TextView)root.findViewById(R.id.logout_text)).setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);

            LinearLayout.LayoutParams logoutTextParams = (LinearLayout.LayoutParams)((TextView)root.findViewById(R.id.logout_text)).getLayoutParams();
            logoutTextParams.leftMargin = 0;
            logoutTextParams.topMargin = 0;
            logoutTextParams.rightMargin = 0;
            logoutTextParams.bottomMargin = 0;

            logoutTextParams.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;

            ((TextView)root.findViewById(R.id.logout_text)).setLayoutParams(logoutTextParams);
        }

        // Runs in both modes, replacing any logout background set earlier in this method.
        root.findViewById(R.id.logout_button).setBackgroundDrawable(wrapCustomButtonStyleAndGetDrawable(customLogoutButtonStyle));


        // The listener sits on the logout container, not on the logout button. It clears the name,
        // surname and profile image right away, then ends the session.
        root.findViewById(R.id.logout_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isLoginDisabled) {
                    ((TextView) root.findViewById(R.id.name)).setText("");
                    ((TextView) root.findViewById(R.id.surname)).setText("");

                    ((RoundedImageView) root.findViewById(R.id.user_image)).setImageResource(R.drawable.fb_default_pp);

                    // With a Facebook session, the session cleanup runs in the library's logout
                    // callback, after Facebook logout completes, rather than immediately.
                    if (SimpleFacebook.getInstance().isLogin()) {
                        SimpleFacebook.getInstance().logout(new OnLogoutListener() {
                            @Override
                            public void onLogout() {

                                // Clears the app session and stored full name, then refreshes the
                                // header, which now reads the session as logged out.
                                SessionProvider.logout(getActivity());
                                AppPreference.getInstance(getActivity()).removeString("full_name");

                                setLoginLogoutViewsVisibility(isUserLogged());

                                // Refreshes the current screen: an AccountActivity rebuilds its
                                // content; other activities get a reflective call, and if none
                                // matches the UI service is asked to launch login if needed.
                                if (getActivity() instanceof AccountActivity) {
                                    AccountActivity ac = (AccountActivity)getActivity();
                                    ac.onCreateContentView();
                                } else {
                                    boolean invoked = false;

                                    try {
                                        // getDeclaredMethods lists only methods declared on the
                                        // activity's own class, not inherited ones; every method
                                        // whose name matches ignoring case is invoked with no
                                        // arguments, and a failure is logged.
                                        Method[] methods = getActivity().getClass().getDeclaredMethods();
                                        for (Method method : methods) {
                                            if (method.getName().equalsIgnoreCase("onExternalCreateContentView")) {
                                                method.invoke(getActivity());
                                                invoked = true;
                                            }
                                        }
                                    }
                                    catch (Exception e) {e.printStackTrace();}
                                    if (!invoked) {


                                        try {
                                            UIServiceBaseActivity activity_ = ((UIServiceBaseActivity) (getActivity()));
                                            UIServiceBaseActivity.getUiservice().launchLoginIfNeeded(getActivity().getIntent());
                                        }
                                        catch (Exception e) {e.printStackTrace();}

                                    }
                                }

                            }
                        });
                    } else {
                        // Without a Facebook session the same cleanup runs at once, followed by
                        // the launch-login check; the content-refresh step of the Facebook path is
                        // not run here.
                        SessionProvider.logout(getActivity());
                        AppPreference.getInstance(getActivity()).removeString("full_name");


                        setLoginLogoutViewsVisibility(isUserLogged());

                        try {
                            UIServiceBaseActivity activity_ = ((UIServiceBaseActivity) (getActivity()));
                            UIServiceBaseActivity.getUiservice().launchLoginIfNeeded(getActivity().getIntent());
                        }
                        catch (Exception e) {e.printStackTrace();}

                    }
                }
            }
        });
    }

    /**
     * Re-reads both keys on every call. True only when the paged category menu is off (empty or
     * "NO") and the table template key is "YES"; for example paged "" with table "yes" gives true,
     * while paged "YES" gives false whatever the table key says.
     */
    private boolean useCellStyle() {
        boolean pagedMenuOff;
        boolean tablestyle = false;

        String app_std_sidemenu_has_paged_category_menu = IPConstants.getKeySafely("app_std_sidemenu_has_paged_category_menu");
        String app_std_sidemenu_use_table_menu_tmpl1 = IPConstants.getKeySafely("app_std_sidemenu_use_table_menu_tmpl1");
        if (app_std_sidemenu_has_paged_category_menu.length() == 0 ||
                app_std_sidemenu_has_paged_category_menu.equalsIgnoreCase("NO")) {
            pagedMenuOff = true;
        } else {
            pagedMenuOff = false;
        }

        if (app_std_sidemenu_use_table_menu_tmpl1.length() > 0 && app_std_sidemenu_use_table_menu_tmpl1.equalsIgnoreCase("YES")) {
            tablestyle = true;
        }

        return pagedMenuOff && tablestyle;
    }

    /**
     * Queries SessionProvider once for the debug log and again for the returned value.
     */
    private boolean isUserLogged() {
        Logger.onChannel(Channel.DEBUG,"$ HAVE LOGIN TOKEN ? "+SessionProvider.haveLoginToken(getActivity()));
        return SessionProvider.haveLoginToken(getActivity());
    }

    /**
     * Reads the user's first name, surname and image URL from the session on the calling thread,
     * then applies them on the UI thread through runOnUiThread.
     */
    private void updateUserInformation() {
        final String name = SessionProvider.sessionManager(getActivity()).get(UserData.KEY_USER_FIRST_NAME);
        final String surname = SessionProvider.sessionManager(getActivity()).get(UserData.KEY_USER_SURNAME);
        final String image = SessionProvider.sessionManager(getActivity()).get(UserData.KEY_IMAGE_URL);

        Logger.onChannel(Channel.DEBUG,"$ HAVE name ? "+name);
        Logger.onChannel(Channel.DEBUG,"$ HAVE surname ? "+surname);
        Logger.onChannel(Channel.DEBUG,"$ HAVE image ? "+image);


        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With an image value, a local placeholder is shown first (high resolution, else
                // low resolution), then the URL is loaded; an empty URL or a failed load shows the
                // default profile drawable.
                if (image != null) {

                    ImageManager im = new ImageManager(getActivity());
                    String highRes = IPConstants.getKeySafely("app_std_side_menu_placeholder_image_user_login_hdpi");
                    String lowRes = IPConstants.getKeySafely("app_std_side_menu_placeholder_image_user_login_ldpi");
                    Bitmap placeholder = im.getImageFromLocal(highRes);
                    if(placeholder == null)  {
                        placeholder = im.getImageFromLocal(lowRes);
                    }
                    if(placeholder != null) {
                        ((RoundedImageView) root.findViewById(R.id.user_image)).setImageBitmap(placeholder);
                    }

                    if (image.length() > 0) {
                        boolean ret = ((RoundedImageView) root.findViewById(R.id.user_image)).loadImage(image, true);
                        if (ret == false) {
                            ((RoundedImageView) root.findViewById(R.id.user_image)).setImageResource(R.drawable.fb_default_pp);
                        }
                    } else {
                        ((RoundedImageView) root.findViewById(R.id.user_image)).setImageResource(R.drawable.fb_default_pp);
                    }

                    root.findViewById(R.id.user_image).postInvalidate();
                } else {
                    ((RoundedImageView)root.findViewById(R.id.user_image)).setImageResource(R.drawable.fb_default_pp);
                }

                // Null name or surname is shown as empty text rather than left unchanged.
                if (name != null) {
                    ((TextView)root.findViewById(R.id.name)).setText(name);
                } else {
                    ((TextView)root.findViewById(R.id.name)).setText("");
                }

                if (surname != null) {
                    ((TextView)root.findViewById(R.id.surname)).setText(surname);
                } else {
                    ((TextView)root.findViewById(R.id.surname)).setText("");
                }
                root.invalidate();
            }
        });
    }

    /**
     * Called from several places, including the logout callback. It schedules the user-info
     * update, switches the login and account wrappers, the profile image and the logout container
     * by login state, and makes the status text transparent when logged out.
     */
    private void setLoginLogoutViewsVisibility(boolean logged) {
        updateUserInformation();

        root.findViewById(R.id.login_wrapper).setVisibility(logged ? View.GONE : View.VISIBLE);
        root.findViewById(R.id.info_wrapper).setVisibility(logged ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.user_image).setVisibility(logged ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.logout_container).setVisibility(!logged ? View.GONE : View.VISIBLE);
        ((TextView)root.findViewById(R.id.online_status)).setTextColor(logged ? ColorParser.parseColor(app_std_side_menu_account_table_status_color, Color.WHITE) : Color.TRANSPARENT);

        try {
            // The side-menu configuration is parsed on every call; a missing or invalid value is
            // logged and leaves isLoginDisabled as it was.
            HashMap<String, Object> sidemenu_db_conf = (HashMap<String, Object>) JSONParser.getInstance().parse(IPConstants.getKeySafely("sidemenu_db_conf").toString(), HashMap.class);
            Object login_instance_id_object = null;
            if(sidemenu_db_conf != null && sidemenu_db_conf.containsKey("login_instance_id")) {
                login_instance_id_object = sidemenu_db_conf.get("login_instance_id");
            }

            if(login_instance_id_object != null && login_instance_id_object instanceof String) {
                String login_instance_id_string = (String) login_instance_id_object;
                // "noaccount" (any case) disables login for the rest of this instance's life.
                if(login_instance_id_string.equalsIgnoreCase("noaccount")) {
                    isLoginDisabled = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // INVISIBLE rather than GONE keeps the space both containers occupy in the layout.
        if(isLoginDisabled) {
            root.findViewById(R.id.login_container).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.logout_container).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds the selected-row highlight. "bg_alpha" is parsed first and applied to "bg_color", for
     * example alpha "0.5"; white and -1 (unset) are the defaults for absent keys, and the selected
     * background color stays white. "border_width" and "corner_radius" go through
     * Integer.parseInt, so a fractional value such as "1.5" throws.
     */
    private LayerDrawable wrapBackgroundItemStyleAndGetDrawable(HashMap styleMap) {
        int backgroundColor = Color.WHITE;
        int backgroundSelectedColor = Color.WHITE;
        int strokeColor = Color.WHITE;
        float strokeWidth = -1;
        float strokeRadius = -1;

        float alpha = 1.0f;

        if(styleMap != null) {
            if(styleMap.get("bg_alpha") != null) {
                alpha = Float.parseFloat(styleMap.get("bg_alpha").toString());
            }

            if(styleMap.get("bg_color") != null) {
                backgroundColor = ColorParser.parseColor(styleMap.get("bg_color").toString(), alpha);
            }

            if(styleMap.get("border_color") != null) {
                strokeColor = ColorParser.parseColor(styleMap.get("border_color").toString(), Color.TRANSPARENT);
            }

            if(styleMap.get("border_width") != null) {
                strokeWidth = Integer.parseInt(styleMap.get("border_width").toString());
            }

            if(styleMap.get("corner_radius") != null) {
                strokeRadius = Integer.parseInt(styleMap.get("corner_radius").toString());
            }
        }

        LayerDrawable layerDrawable = Utils.getCustomDrawable(getActivity(), backgroundColor, backgroundSelectedColor, strokeColor, strokeWidth, strokeRadius, 0.0f);
        return layerDrawable;
    }

    /**
     * Builds a button background from a CustomButtonStyle with the same defaults as the row
     * highlight. With useIconStyle false, each first condition is false and the else-if branch
     * reads the regular fields. Background colors are set only when both normal and selected
     * colors exist, using the first entry of each; the width needs both width and color; the
     * stroke color and radius branches test for a border radius.
     */
    private LayerDrawable wrapCustomButtonStyleAndGetDrawable(CustomButtonStyle customButtonStyle) {
        int backgroundColor = Color.WHITE;
        int backgroundSelectedColor = Color.WHITE;
        int strokeColor = Color.WHITE;
        float strokeWidth = -1;
        float strokeRadius = -1;

        if (customButtonStyle != null) {
            boolean useIconStyle = false;
            if (useIconStyle && customButtonStyle.getIconBackgroundColor() != null && customButtonStyle.getSelectedBackgroundColor() != null) {
                backgroundColor = ColorParser.parseColor(customButtonStyle.getIconBackgroundColor()[0], Color.WHITE);
                backgroundSelectedColor = ColorParser.parseColor(customButtonStyle.getSelectedBackgroundColor()[0], Color.TRANSPARENT);
            } else if (customButtonStyle.getBackgroundColor() != null && customButtonStyle.getSelectedBackgroundColor() != null) {
                backgroundColor = ColorParser.parseColor(customButtonStyle.getBackgroundColor()[0], Color.WHITE);
                backgroundSelectedColor = ColorParser.parseColor(customButtonStyle.getSelectedBackgroundColor()[0], Color.TRANSPARENT);
            }

            if (useIconStyle && customButtonStyle.getIconBorderWidth() != null && customButtonStyle.getIconBorderColor() != null) {
                strokeWidth = Integer.parseInt(customButtonStyle.getIconBorderWidth());
            } else if (customButtonStyle.getBorderWidth() != null && customButtonStyle.getBorderColor() != null) {
                strokeWidth = Integer.parseInt(customButtonStyle.getBorderWidth());
            }

            if (useIconStyle && customButtonStyle.getIconBorderColor() != null) {
                strokeColor = ColorParser.parseColor(customButtonStyle.getIconBorderColor(),Color.TRANSPARENT);
            } else if (customButtonStyle.getBorderRadius() != null) {
                strokeColor = ColorParser.parseColor(customButtonStyle.getBorderColor(),Color.TRANSPARENT);
            }

            if (useIconStyle && customButtonStyle.getIconBorderColor() != null) {
                strokeRadius = Integer.parseInt(customButtonStyle.getIconBorderRadius());
            } else if (customButtonStyle.getBorderRadius() != null) {
                strokeRadius = Integer.parseInt(customButtonStyle.getBorderRadius());
            }

        }

        LayerDrawable layerDrawable = Utils.getCustomDrawable(getActivity(), backgroundColor, backgroundSelectedColor, strokeColor, strokeWidth, strokeRadius, 0.0f);

        return layerDrawable;
    }

}
