/*
 * Builds and maintains an Android side menu: it inflates a layout, adds one row per controller map
 * (optionally under category header rows), styles every row, header and the login/logout areas
 * from configuration keys, and turns row taps into intents handed to the menu listener.
 * createMenuView fills root, itemsContainer, sectionViews, itemViews and cellMenuStyles, and the
 * styling methods then read these fields, so root must exist before any of them runs; createView
 * and styleView both build it lazily. cellMenuStyles and itemViews grow in the same order, so
 * index i of one matches index i of the other, and that shared index is also the position compared
 * with the selected position. Login state is re-read from the session provider whenever the menu
 * is built, restyled, shown or logged out, switching between the login prompt and the user details
 * with a logout footer.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Side menu that lists controllers as tappable rows, either flat or grouped by each map's
 * main_category value, on top of the base sliding container that supplies the controller list, the
 * activity, the listener and the selected position.
 */
public class MIAMenuCategorizedContainer extends MIABaseMenuSlidingContainer{

    /**
     * Text style for rows that are not selected; forced to an empty map in the constructor, so
     * each later get just returns null for a missing key.
     */
    private HashMap styleText = null;
    /**
     * Text style for the selected row in the shared-style branches; an empty map when nothing is
     * configured.
     */
    private HashMap styleSelectedText = null;
    /**
     * Background style for the selected row when custom highlighting is on; turned into a layered
     * drawable by wrapBackgroundItemStyleAndGetDrawable.
     */
    private HashMap styleSelectedBackground = null;
    /**
     * Set to true by setLoginLogoutViewsVisibility when the side-menu config names the noaccount
     * login instance; both button listeners then do nothing, and no code here sets it back to
     * false.
     */
    private boolean isLoginDisabled = false;

    /**
     * When this reads YES in any case, createMenuView groups rows under category headers; any
     * other value gives a flat list.
     */
    private final String app_std_sidemenu_has_split_category = IPConstants.getKeySafely("app_std_sidemenu_has_split_category");
    /**
     * JSON text whose ordering array gives the category order applied in getControllerGroups.
     */
    private final String app_std_json_category_controller_ordering = IPConstants.getKeySafely("app_std_json_category_controller_ordering");

    // TABLE_VIEW
    private final String app_std_sidemenu_use_table_menu_tmpl1 = IPConstants.getKeySafely("app_std_sidemenu_use_table_menu_tmpl1");

    // ANIMATION TYPE
    private final String app_std_side_menu_animation_type_left = IPConstants.getKeySafely("app_std_side_menu_animation_type_left");
    private final String app_std_side_menu_animation_scale_factor_left = IPConstants.getKeySafely("app_std_side_menu_animation_scale_factor_left");

    // COLOR ANDE ALPHA
    private float app_std_side_menu_left_color_alpha = 1;
    /**
     * Background color used when no background image loads or a plain color is forced; white when
     * it cannot be parsed.
     */
    private final String app_std_side_menu_bg_color = IPConstants.getKeySafely("app_std_side_menu_bg_color");
    private final String app_std_side_menu_bg_image_ldpi = IPConstants.getKeySafely("app_std_side_menu_bg_image_ldpi");
    private final String app_std_side_menu_bg_image_hdpi = IPConstants.getKeySafely("app_std_side_menu_bg_image_hdpi");
    private final String app_std_side_menu_bg_image_xdpi = IPConstants.getKeySafely("app_std_side_menu_bg_image_xdpi");

    // ICONS
    private final String app_std_side_menu_titles_controller_font = IPConstants.getKeySafely("app_std_side_menu_titles_controller_font");
    /**
     * YES in any case switches on the highlighting branch checked by isStyleHighlightning.
     */
    private final String app_std_side_menu_titles_has_custom_highlighting = IPConstants.getKeySafely("app_std_side_menu_titles_has_custom_highlighting");
    private final String app_std_side_menu_titles_controller_font_selected = IPConstants.getKeySafely("app_std_side_menu_titles_controller_font_selected");
    private final String app_std_side_menu_item_selected_bg_color = IPConstants.getKeySafely("app_std_side_menu_item_selected_bg_color");
    /**
     * yes in any case shows an icon in each row; any other value hides the row's icon container.
     */
    private final String app_std_sidemenu_use_icon = IPConstants.getKeySafely("app_std_sidemenu_use_icon");
    /**
     * Tint for image icons; an empty value leaves the tint transparent.
     */
    private final String navigation_icon_tint_color = IPConstants.getKeySafely("navigation_icon_tint_color");
    private final String app_std_side_menu_top_container_bg_color = IPConstants.getKeySafely("app_std_side_menu_top_container_bg_color");
    private final String app_std_side_menu_account_table_top_line_color = IPConstants.getKeySafely("app_std_side_menu_account_table_top_line_color");
    private final String app_std_side_menu_bottom_container_bg_color = IPConstants.getKeySafely("app_std_side_menu_bottom_container_bg_color");
    private final String app_std_side_menu_account_table_bottom_line_color = IPConstants.getKeySafely("app_std_side_menu_account_table_bottom_line_color");
    private final String app_std_header_table_menu_color = IPConstants.getKeySafely("app_std_header_table_menu_color");
    private final String app_std_header_title_table_menu_color = IPConstants.getKeySafely("app_std_header_title_table_menu_color");
    private final String app_std_line_header_table_menu_color = IPConstants.getKeySafely("app_std_line_header_table_menu_color");
    private final String app_std_side_menu_back_button_ldpi = IPConstants.getKeySafely("app_std_side_menu_back_button_ldpi");
    private final String app_std_side_menu_back_button_hdpi = IPConstants.getKeySafely("app_std_side_menu_back_button_hdpi");
    private final String app_std_side_menu_profile_image_border_color = IPConstants.getKeySafely("app_std_side_menu_profile_image_border_color");
    private final String app_std_side_menu_profile_image_bg_color = IPConstants.getKeySafely("app_std_side_menu_profile_image_bg_color");
    private final String app_std_side_menu_account_table_status_color = IPConstants.getKeySafely("app_std_side_menu_account_table_status_color");
    /**
     * This and the next two keys hold raw strings; setUserDetailsStyle passes the key names
     * themselves to StyleJSONParser.getStyleMap, and the login key's value to
     * StyleJSONParser.getButtonStyle.
     */
    private final String customButton_default_style = IPConstants.getKeySafely("customButton_default_style");
    private final String app_std_side_menu_custom_login_button = IPConstants.getKeySafely("app_std_side_menu_custom_login_button");
    private final String app_std_side_menu_custom_logout_button = IPConstants.getKeySafely("app_std_side_menu_custom_logout_button");
    /**
     * YES in any case stretches the login button to full width and flattens the logout button
     * layout in setUserDetailsStyle.
     */
    private final String app_std_sidemenu_expand_login_button = IPConstants.getKeySafely("app_std_sidemenu_expand_login_button");

    // LAYOUT COMPONENTS
    private AwesomeImageView backgroundImage;
    /**
     * Inflated menu root; null until createMenuView runs and reused afterwards, so repeated
     * createView calls return the same view.
     */
    private CantTouchThisRelativeLayout root;
    /**
     * Vertical container that receives header and item rows in display order.
     */
    private LinearLayout itemsContainer;
    /**
     * Per-item cell style maps, appended in instantiateItemView in the same order as itemViews, so
     * styleItemView can index both with the same position; an item without a style gets an empty
     * map.
     */
    private ArrayList<LinkedTreeMap<String, Object>> cellMenuStyles = new ArrayList<LinkedTreeMap<String, Object>>();

    /**
     * Category header rows, filled only in split-category mode.
     */
    private ArrayList<View> sectionViews = new ArrayList<View>();
    /**
     * Tappable item rows; the list index is the position used for selection and for the click
     * range check.
     */
    private ArrayList<View> itemViews = new ArrayList<View>();

    private AsyncTask<Void, Void, Void> mRegisterTask;

    /**
     * Reads the alpha and the three shared style maps here; the view itself is built later, on the
     * first createView or styleView call.
     */
    public MIAMenuCategorizedContainer(CopyOnWriteArrayList<ConcurrentHashMap<String,String>> controllers, MIABaseMenuSlidingContainer.OnMenuListener onMenuListener, Activity activity, int selected_position) {
        super(controllers, activity, onMenuListener, selected_position);

        // Alpha for the top and bottom containers; if the key cannot be parsed as a float, the
        // exception is printed and the default of 1 stays.
        try{app_std_side_menu_left_color_alpha = Float.parseFloat(IPConstants.getKeySafely("app_std_side_menu_left_color_alpha"));}
        catch(Exception e){e.printStackTrace();}

        // The key names are passed as literals, not the field values, so StyleJSONParser resolves
        // them itself.
        styleText = StyleJSONParser.getStyleMap("app_std_side_menu_titles_controller_font");
        styleSelectedText = StyleJSONParser.getStyleMap("app_std_side_menu_titles_controller_font_selected");
        styleSelectedBackground = StyleJSONParser.getStyleMap("app_std_side_menu_item_selected_bg_color");

        // Null maps become empty ones, so styling code can call get without null checks; a missing
        // key then just skips that style step.
        if(styleText == null) styleText = new HashMap();
        if(styleSelectedText == null) styleSelectedText = new HashMap();
        if(styleSelectedBackground == null) styleSelectedBackground = new HashMap();

    }

    /**
     * Builds the view only on the first call, then restyles rows and login areas. styleView
     * already ends with styleLoginViews, so the login state is applied twice per call, each time
     * re-reading the session.
     */
    @Override
    public View createView() {
        if (root == null) createMenuView();
        styleView();
        styleLoginViews();
        return root;
    }

    @Override
    public void styleView() {
        // Covers callers that restyle before createView; createMenuView styles the rows itself
        // too, so in that case the rows are styled twice.
        if(root == null){
            createMenuView();
        }

        styleAllSectionViews();
        styleAllItemViews();

        styleLoginViews();

    }
    /**
     * Shows the login prompt, or the user details with the logout footer, depending on whether the
     * session holds a login token.
     */
    @Override
    public void styleLoginViews() {
        Logger.onChannel(Channel.DEBUG, "$ styleLoginViews() calls setLoginLogoutViewsVisibility() = " + isUserLogged());
        setLoginLogoutViewsVisibility(isUserLogged());
    }

    /**
     * Login state can change while the menu is hidden, so it is re-read each time the menu becomes
     * visible.
     */
    @Override
    public void onMenuVisible() {
        Logger.onChannel(Channel.DEBUG, "$ onMenuVisible() calls setLoginLogoutViewsVisibility() = " + isUserLogged());
        setLoginLogoutViewsVisibility(isUserLogged());
    }

    /**
     * Forwards the close event unchanged to the listener held by the base container.
     */
    @Override
    public void onMenuClosed() {
        getMenuListener().onMenuClosed();
    }

    /**
     * Rebuilds everything from scratch: clears the three parallel lists, inflates the layout,
     * styles the fixed parts, then adds rows. Clearing first matters because instantiateItemView
     * appends to cellMenuStyles, and leftover entries would shift the index it shares with
     * itemViews.
     */
    private void createMenuView() {
        // init empty array
        cellMenuStyles.clear();
        sectionViews.clear();
        itemViews.clear();

        // inflate the parent layout
        root = (CantTouchThisRelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.categorized_menu_layout,null,false);
        // backgroundImage must be looked up before styleContainerView, which hides it or sets its
        // drawable.
        backgroundImage = (AwesomeImageView) root.findViewById(R.id.background_image);
        itemsContainer = (LinearLayout) root.findViewById(R.id.items_container);

        // The top, bottom and user-details styling that follows reads views from root, so it can
        // run only after inflation.
        styleContainerView(root);

        setTopViewStyle();
        setBottomViewStyle();
        setUserDetailsStyle();
        // Sets the first login state; through updateUserInformation this also fills name, surname
        // and picture.
        setLoginLogoutViewsVisibility(isUserLogged());

        // recuperiamo l'item associato al controller corrente
        ConcurrentHashMap<String, String> map = getSelectedPosition() >= 0 && getSelectedPosition() < getControllers().size() ? getControllers().get(getSelectedPosition()) : null;

        // add menu section
        if (app_std_sidemenu_has_split_category.equalsIgnoreCase("YES")) {
            // recupero la collection-map con la prima key a categoria e per ogni categoria "nella mappa" i suoi ITEM
            MIAMenuCollectionGroup collection = getControllerGroups();
            // for each category aggiungo la categoria view + gli items di quella categoria
            for (int i = 0; i < collection.getItems().size(); i++) {
                // create section view
                View sectionView = instantiateSectionView(itemsContainer, collection.getItems().get(i));
                // add view + section
                itemsContainer.addView(sectionView);
                // In split mode each category adds one header row followed by its own item rows,
                // all in the same container; the header is kept in sectionViews so it is styled by
                // styleSectionView, not styleItemView.
                sectionViews.add(sectionView);

                // for each categoryn create its item view
                for (int j = 0; j < collection.getItems().get(i).getChilds().size(); j++) {
                    // j restarts at 0 in each category, but instantiateItemView does not read it;
                    // the click position comes from the row's index in itemViews, which counts
                    // across all categories. Example: categories with 2 and 3 items give item
                    // positions 0 to 4.
                    View itemView =  instantiateItemView(j, itemsContainer, collection.getItems().get(i).getChilds().get(j));
                    // add view + section
                    itemsContainer.addView(itemView);
                    itemViews.add(itemView);
                }
            }
        }
        else{
            // Flat mode: one row per controller map, in the order of getControllers, with no
            // headers.
            CopyOnWriteArrayList<ConcurrentHashMap<String,String>> collection = getControllers();
            // for each category aggiungo la categoria view + gli items di quella categoria
            for (int i = 0; i < collection.size(); i++) {
                // for each categoryn create its item view
                View itemView =  instantiateItemView(i, itemsContainer, collection.get(i));
                // add view + section
                itemsContainer.addView(itemView);
                itemViews.add(itemView);
            }
        }
        // Styles the rows only after all are added, so styleItemView finds a cellMenuStyles entry
        // for each itemViews index.
        styleAllSectionViews();
        styleAllItemViews();
    }

    /**
     * Groups controller maps by their main_category value, then sorts the groups with the
     * configured ordering. Maps with no main_category share a null key, which
     * instantiateSectionView shows as an empty header. With no activity or no controllers the
     * result has no groups.
     */
    private MIAMenuCollectionGroup getControllerGroups() {
        HashMap<String, ArrayList<ConcurrentHashMap> > grouped = new HashMap<>();
        MIAMenuCollectionGroup itemGroup = new MIAMenuCollectionGroup();

        // Without an activity nothing is grouped, and an empty collection is returned after the
        // ordering step.
        if(getActivity() != null){
            if(getControllers().size() > 0){
                for(ConcurrentHashMap<String,String> controller_map : getControllers()){
                    // Inside a group the maps keep the order of getControllers, because each is
                    // appended when it is met.
                    String category_ = controller_map.get("main_category");
                    ArrayList<ConcurrentHashMap> menu_list = grouped.get(category_);
                    if(menu_list == null){
                        menu_list = new ArrayList<ConcurrentHashMap>();
                    }
                    menu_list.add(controller_map);
                    // Putting the list back matters only for a new category; for an existing one
                    // it stores the same list again.
                    grouped.put(category_, menu_list);
                }
            }
        }

        // HashMap iteration order is unspecified, so the group order is arbitrary until orderList
        // runs.
        if (grouped != null && grouped.size() > 0) {
            Iterator it = grouped.entrySet()
                    .iterator();
            while (it.hasNext()) {
                Map.Entry<String, ArrayList<ConcurrentHashMap>> pair = (Map.Entry) it
                        .next();
                itemGroup.addItem(pair.getKey(), pair.getValue());
            }
        }

        // The ordering config must parse to an object with an ordering array; anything else leaves
        // the HashMap order in place.
        Object ordering_o = JSONParser.getInstance().parse(app_std_json_category_controller_ordering, HashMap.class);
        if(ordering_o instanceof HashMap){
            Object ordering_list_o = ((HashMap)ordering_o).get("ordering");
            if(ordering_list_o instanceof ArrayList){
                ArrayList<String> ordering_list = (ArrayList<String>)ordering_list_o;
                // Unchecked cast: the entries are taken as category strings that match the
                // main_category values.
                itemGroup.orderList(ordering_list);
            }
        }

        return itemGroup;
    }

    /**
     * Chooses between a background image and a plain color for the whole menu.
     */
    @Override
    public void styleContainerView(View view) {

        // 2) BACKGROUND
        // check if background is image or Color
        Drawable drawable = BitmapLoader.getImage(IPConstants.getKeySafely("app_std_side_menu_bg_image"), getActivity());
        // A color is used when the image key yields no drawable or the use-background-color key
        // reads YES in any case; the image view is then hidden so the color shows through.
        if (drawable == null || IPConstants.getKeySafely("app_std_side_menu_use_background_color").equalsIgnoreCase("YES")) {
            // background color: project customization
            backgroundImage.setVisibility(View.GONE);
            // White when the configured color cannot be parsed.
            view.setBackgroundColor(ColorParser.parseColor(app_std_side_menu_bg_color,Color.WHITE));
        } else {
            // background image: project cutomization
            backgroundImage.setImageDrawable(drawable);
        }

    }

    /**
     * Styles one item row and installs its click handler. With cell style on, the row's own
     * cell_menu_style map drives colors, fonts, icon and height; otherwise the shared text and
     * selected maps apply. A row counts as selected only when position equals the stored selected
     * position and isCurrentController also accepts the row.
     */
    @Override
    public void styleItemView(View view, final int position) {
        //cellMenuStyle
        if(useCellStyle()){

            // checking case in which the cell style has not been populated by a valid array object
            Object identifier_object = cellMenuStyles.get(position).get("identifier");
            // Only rows whose style map has a String identifier are styled here; an empty default
            // map has none, so such a row keeps its inflated look but still gets the click
            // handler.
            if(identifier_object != null && identifier_object instanceof String){

                // default cell menu style
                if(((String) identifier_object).equalsIgnoreCase("defaultCellMenu")){
                    // setup default style
                    view.findViewById(R.id.name).setBackgroundColor(Color.TRANSPARENT);

                    // application of styles
                    if(isStyleHighlightning()){

                        // 1) styling con alcuni interventi nella background lista/cella
                        // set default style values
                        if(styleText.get("font_name") != null) {
                            ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("font_name").toString()));
                        }
                        // family is applied after font_name, so when both are set the family
                        // typeface wins; the same order holds in every branch of this method.
                        if(styleText.get("family") != null) {
                            ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("family").toString()));
                        }
                        if(styleText.get("size") != null){
                            ((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleText.get("size").toString()));
                        }
                        // Uses the one-argument color parse, with no explicit fallback color.
                        if(styleText.get("color") != null){
                            ((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleText.get("color").toString()));
                        }

                        // since they are sticked, the current controller might be unchanged and the style will not be applied to the item
                        // the default style must be overwritten
                        if(getSelectedPosition() == position && isCurrentController(getActivity(), view)){
                            // set current style
                            view.findViewById(R.id.name).setBackgroundDrawable(wrapBackgroundItemStyleAndGetDrawable(styleSelectedBackground));
                        }
                    }
                    else{

                        // 2) styling semplicemente con interventi di largo spettro e globali alla view
                        // since they are sticked, the current controller might be unchanged and the style will not be applied to the item
                        // the default style must be overwritten
                        if (getSelectedPosition() == position && isCurrentController(getActivity(), view)) {
                            // selected item
                            if(styleSelectedText.get("font_name") != null) {
                                ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("font_name").toString()));
                            }
                            // Same order as the unselected branch: font_name, then family, then
                            // size in sp, then color.
                            if(styleSelectedText.get("family") != null) {
                                ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("family").toString()));
                            }
                            if(styleSelectedText.get("size") != null) {
                                ((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleSelectedText.get("size").toString()));
                            }
                            if(styleSelectedText.get("color") != null) {
                                ((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleSelectedText.get("color").toString()));
                            }
                        } else {
                            // non-selected item
                            if (styleText.get("font_name") != null) {
                                ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("font_name").toString()));
                            }
                            if (styleText.get("family") != null) {
                                ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("family").toString()));
                            }
                            if (styleText.get("size") != null) {
                                ((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleText.get("size").toString()));
                            }
                            if (styleText.get("color") != null) {
                                ((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleText.get("color").toString()));
                            }
                        }
                    }
                }
                else{

                    // custom cell menu style
                    // recupera le info di stile da "cell_menu_style" che è stata recuperata dall'array
                    LinkedTreeMap<String, Object> cellStyle = cellMenuStyles.get(position);
                    // icon must be a nested JSON object; another type makes the cast throw, which
                    // is printed and leaves iconMap null, so icon styling is skipped.
                    LinkedTreeMap<String, Object> iconMap = null;
                    try{iconMap = (LinkedTreeMap<String, Object>) cellStyle.get("icon");}catch(Exception e ){e.printStackTrace();}

                    // logic support: fontawesome obligated
                    ((TextView) root.findViewById(R.id.icon_text)).setTypeface(FontManager.getInstance(getActivity()).getFont("FontAwesome"));

                    // Selected row: the selected variants of each key apply (bg_color_selected,
                    // selected_text_color, font_name_selected, size_selected); an absent key
                    // leaves the row's current value.
                    if (getSelectedPosition() == position && isCurrentController(getActivity(), view)) {

                        // a) selected background
                        if(cellStyle.get("bg_color_selected") != null) {
                            // Unparseable colors fall back to transparent here and throughout the
                            // cell-style branch.
                            view.setBackgroundColor(ColorParser.parseColor(cellStyle.get("bg_color_selected").toString(), Color.TRANSPARENT));
                        }

                        // b) selected text color
                        if(cellStyle.get("selected_text_color") != null) {
                            ((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(cellStyle.get("selected_text_color").toString(), Color.TRANSPARENT));
                        }
                        if(cellStyle.get("font_name_selected") != null) {
                            ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(cellStyle.get("font_name_selected").toString()));
                        }
                        if(cellStyle.get("size_selected") != null) {
                            ((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(cellStyle.get("size_selected").toString()));
                        }

                        // c) selected icon
                        if(iconMap != null){
                            // A selected icon uses selected_icon_color; the unselected branch
                            // reads color instead.
                            if(iconMap.get("selected_icon_color") != null) {
                                ((TextView) view.findViewById(R.id.icon_text)).setTextColor(ColorParser.parseColor(iconMap.get("selected_icon_color").toString(), Color.TRANSPARENT));
                            }
                            // Without an icon font the icon falls back to FontAwesome.
                            if(iconMap.get("font") != null) {
                                ((TextView) view.findViewById(R.id.icon_text)).setTypeface(FontManager.getInstance(getActivity()).getFont(iconMap.get("font").toString()));
                            }
                            else{
                                ((TextView) view.findViewById(R.id.icon_text)).setTypeface(FontManager.getInstance(getActivity()).getFont("FontAwesome"));
                            }
                            if(iconMap.get("size") != null) {
                                ((TextView) view.findViewById(R.id.icon_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(iconMap.get("size").toString()));
                            }
                            if(iconMap.get("icon_text") != null) {
                                // Icon text goes through Html.fromHtml, so HTML entities in the
                                // config render as characters of the icon font.
                                String iconText = iconMap.get("icon_text") != null ? iconMap.get("icon_text").toString() : "";
                                ((TextView) view.findViewById(R.id.icon_text)).setText(Html.fromHtml(iconText));
                            }
                        }
                    }
                    else{

                        // a) background
                        if(cellStyle.get("bg_color") != null) {
                            // Unselected row: the plain keys bg_color, color, font_name and size,
                            // counterparts of the selected keys.
                            view.setBackgroundColor(ColorParser.parseColor(cellStyle.get("bg_color").toString(), Color.TRANSPARENT));
                        }

                        // b) text color
                        if(cellStyle.get("color") != null) {
                            ((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(cellStyle.get("color").toString(), Color.TRANSPARENT));
                        }
                        if(cellStyle.get("font_name") != null) {
                            ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(cellStyle.get("font_name").toString()));
                        }
                        if(cellStyle.get("size") != null) {
                            ((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(cellStyle.get("size").toString()));
                        }

                        // c) icon
                        if(iconMap != null) {
                            if(iconMap.get("color") != null) {
                                ((TextView) view.findViewById(R.id.icon_text)).setTextColor(ColorParser.parseColor(iconMap.get("color").toString(), Color.TRANSPARENT));
                            }
                            if(iconMap.get("font") != null) {
                                ((TextView) view.findViewById(R.id.icon_text)).setTypeface(FontManager.getInstance(getActivity()).getFont(iconMap.get("font").toString()));
                            }
                            else{
                                ((TextView) view.findViewById(R.id.icon_text)).setTypeface(FontManager.getInstance(getActivity()).getFont("FontAwesome"));
                            }
                            if(iconMap.get("size") != null) {
                                ((TextView) view.findViewById(R.id.icon_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(iconMap.get("size").toString()));
                            }
                            if(iconMap.get("icon_text") != null) {
                                String iconText = iconMap.get("icon_text") != null ? iconMap.get("icon_text").toString() : "";
                                ((TextView) view.findViewById(R.id.icon_text)).setText(Html.fromHtml(iconText));
                            }
                        }
                    }

                    // cell height definition
                    if(cellStyle.get("cell_height") != null){
                        // cell_height is in dp and is converted to pixels with the display
                        // density. Example: 48 at density 2.0 gives 96 px. A non-numeric value
                        // throws NumberFormatException, which is not caught here.
                        float cell_height = Float.parseFloat(cellStyle.get("cell_height").toString());
                        // The new LayoutParams replace the inflated ones with width match_parent;
                        // margins from the layout are not carried over.
                        LinearLayout.LayoutParams newHeightParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int)(cell_height * getActivity().getResources().getDisplayMetrics().density));
                        view.setLayoutParams(newHeightParams);
                    }

                }
            }
        }
        else{

            // setup default style
            view.findViewById(R.id.name).setBackgroundColor(Color.TRANSPARENT);

            // application of styles
            if(isStyleHighlightning()){

                // 1) styling con alcuni interventi nella background lista/cella

                // set default style values
                if(styleText.get("font_name") != null) {
                    ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("font_name").toString()));
                }
                // Without cell style the unselected text style is applied first; for the selected
                // row it is then overlaid by the background and selected text style.
                if(styleText.get("family") != null) {
                    ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("family").toString()));
                }
                if(styleText.get("size") != null){
                    ((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleText.get("size").toString()));
                }
                if(styleText.get("color") != null){
                    ((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleText.get("color").toString()));
                }

                // since they are sticked, the current controller might be unchanged and the style will not be applied to the item
                // the default style must be overwritten
                if(getSelectedPosition() == position && isCurrentController(getActivity(), view)){
                    // set current style
                    view.findViewById(R.id.name).setBackgroundDrawable(wrapBackgroundItemStyleAndGetDrawable(styleSelectedBackground));

                    // selected item
                    if(styleSelectedText.get("font_name") != null) {
                        ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("font_name").toString()));
                    }
                    // The selected text style is layered on the defaults just set, so keys it
                    // lacks keep the unselected values.
                    if(styleSelectedText.get("family") != null) {
                        ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("family").toString()));
                    }
                    if(styleSelectedText.get("size") != null) {
                        ((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleSelectedText.get("size").toString()));
                    }
                    if(styleSelectedText.get("color") != null) {
                        ((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleSelectedText.get("color").toString()));
                    }
                }
            }
            else{

                // 2) styling semplicemente con interventi di largo spettro e globali alla view
                // since they are sticked, the current controller might be unchanged and the style will not be applied to the item
                // the default style must be overwritten
                if (getSelectedPosition() == position && isCurrentController(getActivity(), view)) {
                    // selected item
                    if(styleSelectedText.get("font_name") != null) {
                        ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("font_name").toString()));
                    }
                    // With highlighting off, the selected row gets only the selected text style
                    // and no background drawable.
                    if(styleSelectedText.get("family") != null) {
                        ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("family").toString()));
                    }
                    if(styleSelectedText.get("size") != null) {
                        ((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleSelectedText.get("size").toString()));
                    }
                    if(styleSelectedText.get("color") != null) {
                        ((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleSelectedText.get("color").toString()));
                    }
                } else {
                    // non-selected item
                    if (styleText.get("font_name") != null) {
                        ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("font_name").toString()));
                    }
                    if (styleText.get("family") != null) {
                        ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("family").toString()));
                    }
                    if (styleText.get("size") != null) {
                        ((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleText.get("size").toString()));
                    }
                    if (styleText.get("color") != null) {
                        ((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleText.get("color").toString()));
                    }
                }
            }
        }

        // click section
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored data is cleared on every tap, before any checks, so it also happens when
                // the tap only closes the menu.
                Utils.removeStoredData(getActivity());

                // Tapping the row of the current controller, or a position outside itemViews, only
                // closes the menu.
                if(!isCurrentController(getActivity(),v) && (position >= 0 && position <= itemViews.size()-1)) {
                    // The tag is the map set in instantiateItemView; a row with any other tag just
                    // closes the menu.
                    if (v.getTag() != null && v.getTag() instanceof HashMap) {
                        if (((HashMap)v.getTag()).get("item") != null && ((HashMap)v.getTag()).get("item") instanceof ConcurrentHashMap) {

                            // The controller map supplies android_controller, used as the activity
                            // name, and instance_id, both read as strings.
                            ConcurrentHashMap controller = (ConcurrentHashMap) ((HashMap)v.getTag()).get("item");
                            String activityName = (String) controller.get("android_controller");
                            String instanceId = (String) controller.get("instance_id");
                            // The intent is looked up by instance id first; a null result is
                            // retried by name further on, but not in the tutorial case.
                            Intent intent = NavigationFactory.getInstance().getIntentByInstance(getActivity(), instanceId);

                            // Tutorial rows start their activity directly with is_child set,
                            // without changing the selection or notifying the listener.
                            if (activityName != null && activityName.equalsIgnoreCase("TutorialViewController")) {
                                Utils.copyBundleValue("is_child", true, intent);
                                getActivity().startActivity(intent);
                            } else {

                                // Selection is updated and every row restyled before navigation,
                                // so the highlight moves to the tapped row at once.
                                setSelectedPosition(position);

                                styleAllItemViews();
                                styleAllSectionViews();

                                // Falls back to a lookup by activity name when no intent exists
                                // for the instance id.
                                if (intent == null) {
                                    intent = NavigationFactory.getInstance().getIntentByName(getActivity(), activityName); // fallback
                                }

                                // stop if login is needed and a login screen is already shown
                                try {
                                    // The cast throws ClassCastException for activities of another
                                    // type; it is caught and printed, and the tap goes on as if no
                                    // login were needed.
                                    UIServiceBaseActivity activity = (UIServiceBaseActivity) getActivity();
                                    // If the target needs login and a login screen is already the
                                    // current activity, the tap ends here with no navigation and
                                    // no listener call.
                                    if (UIServiceBaseActivity.getUiservice().isLoginNeeded(intent)) {
                                        if (getActivity() instanceof LoginViewActivity) return;
                                        else if(getActivity() instanceof LoginViewActivityNew) return;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Every entry of the controller map is copied into the intent
                                // extras, after conversion to a plain HashMap.
                                if(intent != null) Utils.copyBundleValues(HashMapUtils.concurrentHashMapToHashMap(controller), intent);

                                // closePreviousActivityOnBackPressed passes from the current
                                // activity's intent to the new one only when its value reads true
                                // in any case and an intent exists.
                                if (Utils.hasBundleValue(getActivity().getIntent(), "closePreviousActivityOnBackPressed") && //
                                        Utils.getBundleValue(getActivity().getIntent(), "closePreviousActivityOnBackPressed") != null && //
                                        Utils.getBundleValue(getActivity().getIntent(), "closePreviousActivityOnBackPressed").toString().equalsIgnoreCase("true") && //
                                        intent != null) {
                                    Utils.copyBundleValue("closePreviousActivityOnBackPressed", "true", intent);
                                }

                                // The listener receives instance id, activity name, position and
                                // the prepared intent; the intent is null if both lookups returned
                                // null.
                                getMenuListener().onSectionSelected(instanceId, activityName, position, intent);

                            }
                        } else {
                            getMenuListener().onCloseMenu();
                        }
                    } else {
                        getMenuListener().onCloseMenu();
                    }
                }else{
                    getMenuListener().onCloseMenu();
                }
            }
        });
    }

    /**
     * All header rows get one style: header background on row and title, a bold font, the header
     * title color (black on parse failure) and the item text size from styleText so headers match
     * the rows.
     */
    @Override
    public void styleSectionView(View view) {

        view.setBackgroundColor(ColorParser.parseColor(app_std_header_table_menu_color, Color.TRANSPARENT));
        ((TextView)view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont("HelveticaNeue-Bold"));
        ((TextView)view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(app_std_header_title_table_menu_color, Color.BLACK));
        if(styleText.get("size") != null){
            ((TextView)view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleText.get("size").toString()));
        }
        // The title gets the same background as its row, so no other color shows behind the text.
        view.findViewById(R.id.name).setBackgroundColor(ColorParser.parseColor(app_std_header_table_menu_color, Color.TRANSPARENT));

        // separator is looked up in root, not in the header, so each call colors the same
        // separator with the header line color.
        root.findViewById(R.id.separator).setBackgroundColor(ColorParser.parseColor(app_std_line_header_table_menu_color, Color.TRANSPARENT));
    }

    /**
     * Restyles every header; also called after a tap so headers repaint together with the rows.
     */
    private void styleAllSectionViews() {

        // guard
        if(sectionViews == null || sectionViews.size() == 0)
            return;

        // style all sections
        for(int i = 0; i < sectionViews.size(); i++)
            styleSectionView(sectionViews.get(i));
    }

    /**
     * Passes each row's list index as its position, the value styleItemView compares with the
     * selected position and range-checks in its click handler.
     */
    private void styleAllItemViews() {

        // guard
        if(itemViews == null || itemViews.size() == 0)
            return;

        // style all views
        for(int i = 0; i < itemViews.size(); i++)
            styleItemView(itemViews.get(i), i);
    }

    /**
     * Header rows reuse the item layout: the category name upper-cased (empty for a null category)
     * and the icon hidden.
     */
    private View instantiateSectionView(ViewGroup viewGroup, MIAMenuCollectionGroup.MIAMenuCollectionItem miaMenuCollectionItem){
        // inflate view
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.categorized_menu_item, viewGroup, false);

        // fill the section
        String sectionName = miaMenuCollectionItem.getCategory();
        ((TextView) root.findViewById(R.id.name)).setText(sectionName != null ? sectionName.toUpperCase() : "");

        // hide icon container
        root.findViewById(R.id.icon_container).setVisibility(View.GONE);

        // tag
        root.setTag("sticky");

        // The String tag marks the row as a header; item rows carry a HashMap tag instead.
        return root;
    }

    /**
     * True when the highlighting key reads yes in any case.
     */
    private boolean isStyleHighlightning(){
        return app_std_side_menu_titles_has_custom_highlighting.equalsIgnoreCase("yes");
    }

    /**
     * Creates one item row: tags it with its controller map, appends its cell style to
     * cellMenuStyles, sets up the icon and fills the localized title. The index argument is not
     * read here.
     */
    private View instantiateItemView(int index, ViewGroup viewGroup, ConcurrentHashMap concurrentHashMap){
        // inflate view
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.categorized_menu_item, viewGroup, false);

        // tagging
        HashMap<String,Object> tag_map = new HashMap<String,Object>();
        // The click handler reads the controller back from this tag under the item key.
        tag_map.put("item", concurrentHashMap);
        root.setTag(tag_map);

        // collecting json ggregatee to cellMenuStyle eventually present
        LinkedTreeMap<String,Object> styleMap = null;
        // controller_args must be a JSON string whose cell_menu_style member is an object; any
        // failure, such as bad JSON or a wrong type, is swallowed silently and the row gets the
        // empty default.
        try{
            Object controller_args_object = concurrentHashMap.get("controller_args");
            if(controller_args_object instanceof String){
                HashMap<String,Object> controller_args = (HashMap<String, Object>) JSONParser.getInstance().parse((String)controller_args_object, HashMap.class);
                if(controller_args != null){
                    styleMap = (LinkedTreeMap<String, Object>) controller_args.get("cell_menu_style");
                }
            }
        }catch(Exception e){}

        // providing a defaul styling map
        if(styleMap == null){
            // An empty style has no identifier, so styleItemView skips cell-style styling for this
            // row.
            styleMap = new LinkedTreeMap<String, Object>();
        }

        // a) adding the style map to the customization array
        cellMenuStyles.add(styleMap);

        // b) icon
        if(app_std_sidemenu_use_icon.equalsIgnoreCase("yes")){
            // The icon tint stays transparent unless a tint color is configured.
            int color = Color.TRANSPARENT;
            if(navigation_icon_tint_color != null && navigation_icon_tint_color.length() > 0) {
                color = ColorParser.parseColor(navigation_icon_tint_color, Color.TRANSPARENT);
            }

            // With cell style the icon is a text glyph, styled later from the cell style, and the
            // image view is hidden.
            if(useCellStyle()){
                root.findViewById(R.id.icon_image).setVisibility(View.GONE);
                root.findViewById(R.id.icon_text).setVisibility(View.VISIBLE);

            }
            else{
                // just show icon
                root.findViewById(R.id.icon_image).setVisibility(View.VISIBLE);
                // Otherwise an image icon is shown, tinted with SRC_IN so its shape keeps its
                // alpha and takes the tint color.
                root.findViewById(R.id.icon_text).setVisibility(View.GONE);

                ((ImageView)root.findViewById(R.id.icon_image)).setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));

                // icon_key names a config key whose value is the image; a missing or empty key, or
                // an image that fails to load, hides the whole icon container.
                String icon_key = (String) concurrentHashMap.get("icon_key");
                if(icon_key != null && icon_key.length() > 0) {
                    // The masked image gets the tint color for both entries of its color array.
                    Drawable imageDrawable = BitmapLoader.getMaskedImage(IPConstants.getKeySafely(icon_key), getActivity(), new int[]{color, color});
                    if (imageDrawable != null) {
                        ((ImageView) root.findViewById(R.id.icon_image)).setImageDrawable(imageDrawable);
                    } else {
                        root.findViewById(R.id.icon_container).setVisibility(View.GONE);
                    }
                }
                else {
                    root.findViewById(R.id.icon_container).setVisibility(View.GONE);
                }
            }
        } else {
            // With icons switched off the container is hidden in every row.
            root.findViewById(R.id.icon_container).setVisibility(View.GONE);
        }

        // c) localized title
        String titleValue = null;
        // Title lookup: title_key, then its config value if such a key exists, then raw
        // localization, then string localization. An exception in either localization step is
        // printed and the previous value kept; a null or empty result falls back to the raw
        // title_key.
        try{
            if(concurrentHashMap.containsKey("title_key"))
                titleValue = concurrentHashMap.get("title_key").toString();
            if(IPConstants.hasKeySafely(titleValue))
                titleValue = IPConstants.getKeySafely(titleValue);
            try{
                titleValue = StringUtils.localizeRaw(getActivity(), titleValue);
            }catch(Exception e){e.printStackTrace();}
            try{
                titleValue = StringUtils.localize(getActivity(), titleValue);
            }catch(Exception e){e.printStackTrace();}

            // failsafe: if the localized title is empty, fall back to the raw title key
            if(titleValue == null || titleValue.length() == 0 || titleValue.equalsIgnoreCase("")) titleValue = concurrentHashMap.get("title_key").toString();
        }
        catch(Exception e){
            // Reached, for example, when title_key is missing and the fallback calls toString on
            // null; the row then shows whatever titleValue held at that point, possibly nothing.
            e.printStackTrace();
        }

        // setting text
        ((TextView) root.findViewById(R.id.name)).setText(titleValue);

        // obligated case control
        if(useCellStyle()){
            // attuiamo lo stile table menu --> nel caso in icona quindi già separa il titolo dall'icona attraverso il FontAwesome
            root.findViewById(R.id.name).setPadding(0,0,0,0);
        }

        return root;
    }

    /**
     * Top login area and its separator, each colored with the alpha read in the constructor.
     */
    private void setTopViewStyle() {
        root.findViewById(R.id.login_container).setBackgroundColor(ColorParser.parseColor(app_std_side_menu_top_container_bg_color, app_std_side_menu_left_color_alpha));
        root.findViewById(R.id.top_separator).setBackgroundColor(ColorParser.parseColor(app_std_side_menu_account_table_top_line_color, app_std_side_menu_left_color_alpha));
    }

    /**
     * Bottom logout area and its separator, colored the same way as the top.
     */
    private void setBottomViewStyle() {
        root.findViewById(R.id.logout_container).setBackgroundColor(ColorParser.parseColor(app_std_side_menu_bottom_container_bg_color, app_std_side_menu_left_color_alpha));
        root.findViewById(R.id.bottom_separator).setBackgroundColor(ColorParser.parseColor(app_std_side_menu_account_table_bottom_line_color, app_std_side_menu_left_color_alpha));
    }

    /**
     * Builds the login and logout button styles by applying the default button style and
     * overwriting it with each button's own style, then styles the profile picture, labels and
     * icons, and installs both click handlers.
     */
    private void setUserDetailsStyle() {

        // a) STYLE
        HashMap<String, String> defaultLoginButtonStyle = StyleJSONParser
                .getStyleMap("customButton_default_style");
        HashMap<String, String> loginButtonStyle = StyleJSONParser
                .getStyleMap("app_std_side_menu_custom_login_button");
        HashMap<String, String> logoutButtonStyle = StyleJSONParser
                .getStyleMap("app_std_side_menu_custom_logout_button");

        // Default values go in first and the button map on top, so only the keys it sets replace
        // the defaults.
        CustomButtonStyle loginStyle = new CustomButtonStyle();
        loginStyle.applyValues(defaultLoginButtonStyle);
        loginStyle.overwrite(loginButtonStyle);

        CustomButtonStyle logoutStyle = new CustomButtonStyle();
        logoutStyle.applyValues(defaultLoginButtonStyle);
        logoutStyle.overwrite(logoutButtonStyle);

        // b) set profile image:
        ((RoundedImageView)root.findViewById(R.id.user_image)).setBorderColor(ColorParser.parseColor(app_std_side_menu_profile_image_border_color,Color.BLACK));
        ((RoundedImageView)root.findViewById(R.id.user_image)).setBorderWidth((int)(3 * getActivity().getResources().getDisplayMetrics().density));
        // The border above is 3 dp converted to pixels; the picture view itself gets a transparent
        // background.
        root.findViewById(R.id.user_image).setBackgroundColor(Color.TRANSPARENT);
        ((TextView)root.findViewById(R.id.online_status)).setTextColor(ColorParser.parseColor(app_std_side_menu_account_table_status_color, Color.WHITE));
        ((TextView)root.findViewById(R.id.online_status)).setTypeface(FontManager.getInstance(getActivity()).getFont(loginStyle.getFontFamily()));

        // IF YOU NEED TO SWITCH
        // if and only if I want to expand the login button/logoutbutton
        if(app_std_sidemenu_expand_login_button.length() > 0 && app_std_sidemenu_expand_login_button.equalsIgnoreCase("YES")){
            // just a layout alteration
            root.findViewById(R.id.login_button).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
            // Vertical padding of 4 dp on each side. Example: density 3.0 gives 12 px.
            root.findViewById(R.id.login_button).setPadding(0, (int)(4 * getActivity().getResources().getDisplayMetrics().density), 0,(int)(4 * getActivity().getResources().getDisplayMetrics().density));
            // The expanded button is a flat color taken from the first background color of the
            // login style.
            root.findViewById(R.id.login_button).setBackgroundColor(ColorParser.parseColor(loginStyle.getBackgroundColor()[0]));
        }else{
            root.findViewById(R.id.login_button).setBackgroundDrawable(StyleJSONParser.getButtonStyle(app_std_side_menu_custom_login_button));
            root.findViewById(R.id.logout_button).setBackgroundDrawable(StyleJSONParser.getButtonStyle(app_std_side_menu_custom_login_button));
            // The login button ends up with the layered drawable built from the merged login
            // style.
            root.findViewById(R.id.login_button).setBackgroundDrawable(wrapCustomButtonStyleAndGetDrawable(loginStyle));
        }

        // An icon character shows the icon with optional font, size in sp and color (white on
        // parse failure); with none the icon view is hidden.
        if (loginStyle.getIconChar() != null
                && loginStyle.getIconChar().length() > 0) {
            ((TextView) root.findViewById(R.id.login_icon)).setText(loginStyle
                    .getIconChar());
            if (loginStyle.getIconFontFamily() != null) {
                ((TextView) root.findViewById(R.id.login_icon))
                        .setTypeface(FontManager.getInstance(getActivity())
                                .getFont(loginStyle.getIconFontFamily()));
            }
            if (loginStyle.getIconFontSize() != null) {
                ((TextView) root.findViewById(R.id.login_icon))
                        .setTextSize(
                                TypedValue.COMPLEX_UNIT_SP,
                                Float.parseFloat(loginStyle.getIconFontSize()));
            }
            if (loginStyle.getIconFontColor() != null) {
                ((TextView) root.findViewById(R.id.login_icon))
                        .setTextColor(ColorParser.parseColor(
                                loginStyle.getIconFontColor(),
                                Color.WHITE));
            }
        } else {
            root.findViewById(R.id.login_icon).setVisibility(View.GONE);
        }

        // The login font family also applies to the name and surname labels shown when logged in.
        if (loginStyle.getFontFamily() != null) {
            ((TextView) root.findViewById(R.id.login_text))
                    .setTypeface(FontManager.getInstance(getActivity()).getFont(
                            loginStyle.getFontFamily()));
            ((TextView) root.findViewById(R.id.name))
                    .setTypeface(FontManager.getInstance(getActivity()).getFont(
                            loginStyle.getFontFamily()));
            ((TextView) root.findViewById(R.id.surname))
                    .setTypeface(FontManager.getInstance(getActivity()).getFont(
                            loginStyle.getFontFamily()));
        }
        // The font size in sp applies only to the login text.
        if (loginStyle.getFontSize() != null) {
            ((TextView) root.findViewById(R.id.login_text))
                    .setTextSize(
                            TypedValue.COMPLEX_UNIT_SP,
                            Float.parseFloat(loginStyle.getFontSize()));
        }
        // The login font color also applies to name and surname; white on parse failure.
        if (loginStyle.getFontColor() != null) {
            ((TextView) root.findViewById(R.id.name))
                    .setTextColor(ColorParser.parseColor(
                            loginStyle.getFontColor(), Color.WHITE));
            ((TextView) root.findViewById(R.id.surname))
                    .setTextColor(ColorParser.parseColor(
                            loginStyle.getFontColor(),
                            Color.WHITE));
            ((TextView) root.findViewById(R.id.login_text))
                    .setTextColor(ColorParser.parseColor(
                            loginStyle.getFontColor(),
                            Color.WHITE));
        }

        root.findViewById(R.id.login_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Does nothing when login is disabled, so the menu also stays open.
                        if (!isLoginDisabled) {
                            // open the login screen unless one is already shown
                            if (!(getActivity() instanceof LoginViewActivity)&&!(getActivity() instanceof LoginViewActivityNew)) {
                                // The login screen class comes from the controller factory under
                                // LoginViewController.
                                Intent intent = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("LoginViewController"));
                                getActivity().startActivity(intent);
                                // The menu closes whether or not a new login screen was started.
                                getMenuListener().onCloseMenu();
                            } else {
                                getMenuListener().onCloseMenu();
                            }
                        }
                    }
                });

        // The logout icon follows the same rules as the login icon, with values from the logout
        // style.
        if (logoutStyle.getIconChar() != null
                && logoutStyle.getIconChar().length() > 0) {
            ((TextView) root.findViewById(R.id.logout_icon)).setText(logoutStyle
                    .getIconChar());
            if (logoutStyle.getIconFontFamily() != null) {
                ((TextView) root.findViewById(R.id.logout_icon))
                        .setTypeface(FontManager.getInstance(getActivity())
                                .getFont(logoutStyle.getIconFontFamily()));
            }
            if (logoutStyle.getIconFontSize() != null) {
                ((TextView) root.findViewById(R.id.logout_icon))
                        .setTextSize(
                                TypedValue.COMPLEX_UNIT_SP,
                                Float.parseFloat(logoutStyle.getIconFontSize()));
            }
            if (logoutStyle.getIconFontColor() != null) {
                ((TextView) root.findViewById(R.id.logout_icon))
                        .setTextColor(ColorParser.parseColor(
                                logoutStyle.getIconFontColor(),
                                Color.WHITE));
            }
        } else {
            root.findViewById(R.id.logout_icon).setVisibility(View.GONE);
        }
        if (logoutStyle.getFontFamily() != null) {
            ((TextView) root.findViewById(R.id.logout_text))
                    .setTypeface(FontManager.getInstance(getActivity()).getFont(
                            logoutStyle.getFontFamily()));
        }
        if (logoutStyle.getFontSize() != null) {
            ((TextView) root.findViewById(R.id.logout_text))
                    .setTextSize(
                            TypedValue.COMPLEX_UNIT_SP,
                            Float.parseFloat(logoutStyle.getFontSize()));
        }
        if (logoutStyle.getFontColor() != null) {
            ((TextView) root.findViewById(R.id.logout_text))
                    .setTextColor(ColorParser.parseColor(
                            logoutStyle.getFontColor(),
                            Color.WHITE));
        }

        // disattivazione dell'iconica dinamicamente quando non ne ha alcuna
        if(((TextView)root.findViewById(R.id.logout_icon)).getText().length() == 0){
            // Hides the icon whenever its text is empty after styling.
            root.findViewById(R.id.logout_icon).setVisibility(View.GONE);
        }

        // IF YOU NEED TO SWITCH
        // if and only if I want to expand the login button/logoutbutton
        if(app_std_sidemenu_expand_login_button.length() > 0 && app_std_sidemenu_expand_login_button.equalsIgnoreCase("YES")){

            // hide the Icon
            root.findViewById(R.id.logout_icon).setVisibility(View.GONE);

            // set style of logout button+container
            ((LinearLayout)root.findViewById(R.id.logout_button)).setPadding(0,0,0,0);
            ((LinearLayout)root.findViewById(R.id.logout_button)).setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

            // set style of logout text row
            // style of the gravity
            ((TextView)root.findViewById(R.id.logout_text)).setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            // In expanded mode the logout text loses its margins and is left-aligned and
            // vertically centered.
            LinearLayout.LayoutParams logoutTextParams = (LinearLayout.LayoutParams) root.findViewById(R.id.logout_text).getLayoutParams();
            logoutTextParams.leftMargin = 0;
            logoutTextParams.topMargin = 0;
            logoutTextParams.rightMargin = 0;
            logoutTextParams.bottomMargin = 0;
            logoutTextParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            // Setting the edited params back makes the layout apply them.
            root.findViewById(R.id.logout_text).setLayoutParams(logoutTextParams); // set the dimension
        }

        // The logout background always comes from the merged logout style, in both layout modes.
        root.findViewById(R.id.logout_button).setBackgroundDrawable(wrapCustomButtonStyleAndGetDrawable(logoutStyle));

        // c) logout click
        root.findViewById(R.id.logout_container).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Ignored when login is disabled; otherwise the user details are cleared
                        // at once, before any logout finishes.
                        if (!isLoginDisabled) {

                            // a) DELETE OLD VALUES
                            ((TextView) root.findViewById(R.id.name))
                                    .setText("");
                            ((TextView) root.findViewById(R.id.surname))
                                    .setText("");
                            ((RoundedImageView) root
                                    .findViewById(R.id.user_image))
                                    .setImageResource(R.drawable.fb_default_pp);

                            // With an active SimpleFacebook login, the session is cleared only in
                            // the logout callback, after the library completes its own logout;
                            // otherwise it is cleared at once.
                            if (SimpleFacebook.getInstance().isLogin()) {
                                SimpleFacebook.getInstance().logout(new OnLogoutListener() {
                                            @Override
                                            public void onLogout() {
                                                // Session values and the full_name preference are
                                                // removed before the views are refreshed, so
                                                // isUserLogged sees the logged-out state.
                                                SessionProvider.logout(getActivity()); // eliminazione di tutti i valori statici
                                                AppPreference.getInstance(getActivity()).removeString("full_name"); // cancellazione campi ausiliari

                                                setLoginLogoutViewsVisibility(isUserLogged());

                                                // An account screen rebuilds its content; any other
                                                // activity asks the UI service whether to launch a
                                                // login.
                                                if (getActivity() instanceof AccountActivity) {
                                                    AccountActivity accountActivity = (AccountActivity) getActivity();
                                                    // inerisco l'action forzatamente
                                                    accountActivity.onCreateContentView();
                                                } else {

                                                    // try LOGIN NEEDED LAUNCH
                                                    try {
                                                        // A cast failure is printed and skipped, as in the
                                                        // row click handler.
                                                        UIServiceBaseActivity activity = (UIServiceBaseActivity) getActivity();
                                                        UIServiceBaseActivity.getUiservice().launchLoginIfNeeded(getActivity().getIntent());
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                // Then a full login screen opens if login is
                                                // required at startup.
                                                launchLoginIfRequiredAtStartup();
                                            }
                                        });
                            } else {
                                // No SimpleFacebook session: the same steps run synchronously, but
                                // without the account-screen case, so the UI service is always
                                // asked.
                                SessionProvider.logout(getActivity()); // eliminazione di tutti i valori statici
                                AppPreference.getInstance(getActivity()).removeString("full_name"); // cancellazione campi ausiliari
                                setLoginLogoutViewsVisibility(isUserLogged());

                                // try LOGIN NEEDED LAUNCH
                                try {
                                    UIServiceBaseActivity activity = (UIServiceBaseActivity) getActivity();
                                    UIServiceBaseActivity.getUiservice().launchLoginIfNeeded(getActivity().getIntent());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                launchLoginIfRequiredAtStartup();
                            }

                        }
                    }
                });
    }

    /**
     * Opens the login screen on a fresh task when the startup-login key exists in app_settings,
     * reads YES in any case and no login token is stored.
     */
    private void launchLoginIfRequiredAtStartup() {
        // login required at startup: go back to the login screen
        if(IPConstants.app_settings.containsKey("app_std_require_login_at_startup") && IPConstants.getKeySafely("app_std_require_login_at_startup").equalsIgnoreCase("YES") && !SessionProvider.haveLoginToken(getActivity())){
            // Uses the application context, so FLAG_ACTIVITY_NEW_TASK is required to start an
            // activity from it.
            Intent loginIntent = new Intent(getActivity().getApplicationContext(), Factory.of(Controller.class).getControllerClass("LoginViewController"));
            // CLEAR_TOP removes activities above an existing login instance in that task.
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Marks the login screen so its back press closes the previous activity.
            Utils.copyBundleValue("closePreviousActivityOnBackPressed", "true", loginIntent);
            getActivity().getApplicationContext().startActivity(loginIntent);
        }
    }

    /**
     * Cell style applies only when the paged-category key is empty or NO and the table-template
     * key reads YES. Example: paged empty and template yes gives true; paged YES gives false
     * whatever the template. Both keys are read from config on each call.
     */
    private boolean useCellStyle(){
        String app_std_sidemenu_has_paged_category_menu = IPConstants.getKeySafely("app_std_sidemenu_has_paged_category_menu");
        String app_std_sidemenu_use_table_menu_tmpl1 = IPConstants.getKeySafely("app_std_sidemenu_use_table_menu_tmpl1");

        boolean pagedMenuOff = app_std_sidemenu_has_paged_category_menu.length() == 0 || app_std_sidemenu_has_paged_category_menu.equalsIgnoreCase("NO") ? true : false;
        boolean bool_app_std_sidemenu_use_table_menu_tmpl1 = app_std_sidemenu_use_table_menu_tmpl1.length() > 0 && app_std_sidemenu_use_table_menu_tmpl1.equalsIgnoreCase("YES") ? true : false;

        return pagedMenuOff && bool_app_std_sidemenu_use_table_menu_tmpl1;
    }

    /**
     * A login token in the session is the only test of being logged in; the check runs twice, once
     * for the log line.
     */
    private boolean isUserLogged() {
        Logger.onChannel(Channel.DEBUG, "$ HAVE LOGIN TOKEN ? " + SessionProvider.haveLoginToken(getActivity()));
        return SessionProvider.haveLoginToken(getActivity());
    }

    /**
     * Reads first name, surname and image URL from the session, then writes them to the views on
     * the UI thread. runOnUiThread runs the block at once when already on that thread and posts it
     * otherwise.
     */
    private void updateUserInformation() {
        // b) UI UPDATING:
        final String name = SessionProvider.sessionManager(getActivity()).get(UserData.KEY_USER_FIRST_NAME);
        final String surname = SessionProvider.sessionManager(getActivity()).get(UserData.KEY_USER_SURNAME);
        final String image = SessionProvider.sessionManager(getActivity()).get(UserData.KEY_IMAGE_URL);

        Logger.onChannel(Channel.DEBUG, "$ HAVE name ? " + name);
        Logger.onChannel(Channel.DEBUG, "$ HAVE surname ? " + surname);
        Logger.onChannel(Channel.DEBUG, "$ HAVE image ? " + image);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // user image
                if (image != null) {
                    ImageManager im = new ImageManager(getActivity());
                    String highRes = IPConstants.getKeySafely("app_std_side_menu_placeholder_image_user_login_hdpi");
                    String lowRes = IPConstants.getKeySafely("app_std_side_menu_placeholder_image_user_login_ldpi");

                    // The placeholder prefers the hdpi key, then ldpi; with neither, the picture
                    // keeps its content until the load or default that follows.
                    Bitmap placeholder = im.getImageFromLocal(highRes);
                    if(placeholder == null) placeholder = im.getImageFromLocal(lowRes);
                    if(placeholder != null)
                        ((RoundedImageView) root.findViewById(R.id.user_image)).setImageBitmap(placeholder);

                    // A non-empty URL is loaded over the placeholder; an empty one shows the
                    // default picture.
                    if (image.length() > 0) {
                        ((RoundedImageView) root.findViewById(R.id.user_image)).loadImage(image, true);
                    } else {
                        ((RoundedImageView) root.findViewById(R.id.user_image)).setImageResource(R.drawable.fb_default_pp);
                    }

                    // postInvalidate requests a redraw and may be called from any thread.
                    root.findViewById(R.id.user_image).postInvalidate();
                } else {
                    ((RoundedImageView) root.findViewById(R.id.user_image)).setImageResource(R.drawable.fb_default_pp);
                }

                // text details
                if (name != null) {
                    ((TextView) root.findViewById(R.id.name)).setText(name);
                } else {
                    ((TextView) root.findViewById(R.id.name)).setText("");
                }
                // A null name or surname clears the label instead of leaving a previous user's
                // text.
                if (surname != null) {
                    ((TextView) root.findViewById(R.id.surname)).setText(surname);
                } else {
                    ((TextView) root.findViewById(R.id.surname)).setText("");
                }

                // refresh
                root.invalidate();
            }
        });
    }

    /**
     * Refreshes user details, then toggles: logged in shows info, picture and logout footer and
     * hides the login prompt; logged out does the reverse and makes the status text transparent.
     * It then checks the noaccount setting, which can hide both containers.
     */
    private void setLoginLogoutViewsVisibility(boolean logged) {
        // refresh user details
        updateUserInformation();

        // visibility of profile info container
        root.findViewById(R.id.login_wrapper).setVisibility(logged ? View.GONE : View.VISIBLE);
        root.findViewById(R.id.info_wrapper).setVisibility(logged ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.user_image).setVisibility(logged ? View.VISIBLE : View.GONE);

        // visibility of logout container
        root.findViewById(R.id.logout_container).setVisibility(!logged ? View.GONE : View.VISIBLE);

        // online status color
        ((TextView) root.findViewById(R.id.online_status)).setTextColor(logged ? ColorParser.parseColor(app_std_side_menu_account_table_status_color, Color.WHITE) : Color.TRANSPARENT);

        // Noac case control
        try {
            // sidemenu_db_conf holds JSON; a parse failure or a non-object result is printed and
            // leaves isLoginDisabled unchanged.
            HashMap<String, Object> sidemenu_db_conf = (HashMap<String, Object>) JSONParser.getInstance().parse(IPConstants.getKeySafely("sidemenu_db_conf").toString(), HashMap.class);
            Object login_instance_id_object = sidemenu_db_conf != null && sidemenu_db_conf.containsKey("login_instance_id") ? sidemenu_db_conf.get("login_instance_id") : null;
            if (login_instance_id_object != null && login_instance_id_object instanceof String) {
                String login_instance_id_string = (String) login_instance_id_object;

                // noaccount in any case as login_instance_id disables login.
                if (login_instance_id_string.equalsIgnoreCase("noaccount")) {
                    isLoginDisabled = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isLoginDisabled) {
            // INVISIBLE rather than GONE: both containers go out of sight but keep their space in
            // the layout, overriding the visibility set above.
            root.findViewById(R.id.login_container).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.logout_container).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Turns a style map into a layered drawable for the selected row background. Unset values stay
     * white with -1 width and radius, and the selected color passed on is always white.
     */
    private LayerDrawable wrapBackgroundItemStyleAndGetDrawable(HashMap styleMap){
        //2) WRAPPER dello stile del background dell'item
        int backgroundColor = Color.WHITE;
        int backgroundSelectedColor = Color.WHITE;
        int strokeColor = Color.WHITE;
        // -1 width and radius are passed as is when the style has no border_width or
        // corner_radius.
        float strokeWidth = -1;
        float strokeRadius = -1;
        float alpha = 1;

        if(styleMap != null){
            // Alpha is read before bg_color because the color parse takes it as an argument;
            // reading it later would ignore bg_alpha.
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
                // border_width and corner_radius must be integer strings; a value such as 2.5
                // throws NumberFormatException, which is not caught here.
                strokeWidth = Integer.parseInt(styleMap.get("border_width").toString());
            }
            if(styleMap.get("corner_radius") != null) {
                strokeRadius = Integer.parseInt(styleMap.get("corner_radius").toString());
            }
        }

        // drawable specter of customization
        LayerDrawable layerDrawable = Utils.getCustomDrawable(getActivity(), backgroundColor,backgroundSelectedColor,strokeColor, strokeWidth, strokeRadius, 0);
        return layerDrawable;
    }

    /**
     * Turns a CustomButtonStyle into a layered drawable for the login and logout buttons, using
     * the first entry of each color array.
     */
    private LayerDrawable wrapCustomButtonStyleAndGetDrawable(CustomButtonStyle customButtonStyle){
        //2) WRAPPER dello stile della custom button
        int backgroundColor = Color.WHITE;
        int backgroundSelectedColor = Color.WHITE;
        int strokeColor = Color.WHITE;
        float strokeWidth = -1;
        float strokeRadius = -1;
        // Always false here, so each icon-prefixed branch is skipped and values come from the
        // plain button fields.
        boolean takeStyleFromIconStyle = false;

        if(customButtonStyle != null){
            // bg color
            backgroundColor = Color.WHITE;
            backgroundSelectedColor = Color.WHITE;
            if (takeStyleFromIconStyle && customButtonStyle.getIconBackgroundColor() != null && customButtonStyle.getSelectedBackgroundColor() != null) {
                backgroundColor = ColorParser.parseColor(customButtonStyle.getIconBackgroundColor()[0], Color.WHITE);
                backgroundSelectedColor = ColorParser.parseColor(customButtonStyle.getSelectedBackgroundColor()[0], Color.TRANSPARENT);
            } else if (customButtonStyle.getBackgroundColor() != null && customButtonStyle.getSelectedBackgroundColor() != null) {
                // Both normal and selected colors must be present; if either is missing, both stay
                // white.
                backgroundColor = ColorParser.parseColor(customButtonStyle.getBackgroundColor()[0], Color.WHITE);
                backgroundSelectedColor = ColorParser.parseColor(customButtonStyle.getSelectedBackgroundColor()[0], Color.TRANSPARENT);
            }

            // stroke width
            if (takeStyleFromIconStyle && customButtonStyle.getIconBorderWidth() != null && customButtonStyle.getIconBorderColor() != null) {
                strokeWidth = Integer.parseInt(customButtonStyle.getIconBorderWidth());
            } else if (customButtonStyle.getBorderWidth() != null && customButtonStyle.getBorderColor() != null) {
                // Border width needs a border color too; the color is read on its own next, so a
                // color without a width still sets the stroke color.
                strokeWidth = Integer.parseInt(customButtonStyle.getBorderWidth());
            }

            // stroke color
            if (takeStyleFromIconStyle && customButtonStyle.getIconBorderColor() != null) {
                strokeColor = ColorParser.parseColor(customButtonStyle.getIconBorderColor(),Color.TRANSPARENT);
            } else if (customButtonStyle.getBorderColor() != null) {
                strokeColor = ColorParser.parseColor(customButtonStyle.getBorderColor(),Color.TRANSPARENT);
            }

            // stroke radius
            if (takeStyleFromIconStyle && customButtonStyle.getIconBorderColor() != null) {
                strokeRadius = Integer.parseInt(customButtonStyle.getIconBorderRadius());
            } else if (customButtonStyle.getBorderRadius() != null) {
                // The radius must parse as an integer; a missing radius leaves -1.
                strokeRadius = Integer.parseInt(customButtonStyle.getBorderRadius());
            }
        }

        // drawable specter of customization
        LayerDrawable layerDrawable = Utils.getCustomDrawable(getActivity(), backgroundColor,backgroundSelectedColor,strokeColor, strokeWidth, strokeRadius, 0);
        return layerDrawable;
    }
}
