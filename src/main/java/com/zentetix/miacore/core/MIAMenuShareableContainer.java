/*
 * Builds and styles a sliding side menu from app configuration read through IPConstants and
 * StyleJSONParser. createMenuView inflates shareable_menu_layout and styles its top label and
 * bottom share-button box from the JSON held in "sidemenu_db_conf". It then lists the controllers,
 * either flat or grouped by "main_category" under section headers. It fills three parallel lists
 * as it goes: every item row adds one entry to itemViews and one to cellMenuStyles in the same
 * order, so the row index doubles as the style index and the selection position used by
 * styleItemView. Tapping a row stores the new selection, restyles every row and hands an Intent to
 * the menu listener.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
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
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.Utils;
import com.zentetix.miacore.utils.canttouchthis.CantTouchThisRelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MIAMenuShareableContainer extends MIABaseMenuSlidingContainer {

    private AwesomeImageView backgroundImage;
    private LinearLayout itemsContainer;
    private CantTouchThisRelativeLayout root;
    /**
     * Per-row cell style maps, one per item row in the same order as itemViews; section headers
     * add nothing here, so styleItemView can index this list with the row position.
     */
    private ArrayList<LinkedTreeMap<String, Object>> cellMenuStyles = new ArrayList<LinkedTreeMap<String, Object>>();
    /**
     * Section header rows, restyled by styleAllSectionViews; empty when the menu is not split by
     * category.
     */
    private ArrayList<View> sectionViews = new ArrayList<View>();
    /**
     * Item rows in display order; a row's index here is the position passed to styleItemView and
     * compared with the selected position.
     */
    private ArrayList<View> itemViews = new ArrayList<View>();
    /**
     * Global text, selected-text and selected-background style maps, filled in the instance
     * initializer below and replaced by empty maps when no style is configured, so later get()
     * calls do not need null checks.
     */
    private HashMap styleText = null;
    private HashMap styleSelectedText = null;
    private HashMap styleSelectedBackground = null;
    private boolean isLoginDisabled = false;

    private final String app_std_sidemenu_has_split_category =
            IPConstants.getKeySafely("app_std_sidemenu_has_split_category");
    private final String app_std_json_category_controller_ordering =
            IPConstants.getKeySafely("app_std_json_category_controller_ordering");
    private final String app_std_sidemenu_use_table_menu_tmpl1 =
            IPConstants.getKeySafely(
                    "app_std_sidemenu_use_table_menu_tmpl1");

    private final String app_std_side_menu_animation_type_left =
            IPConstants.getKeySafely("app_std_side_menu_animation_type_left");
    private final String app_std_side_menu_animation_scale_factor_left =
            IPConstants.getKeySafely(
                    "app_std_side_menu_animation_scale_factor_left");
    private float app_std_side_menu_left_color_alpha = 1.0f;
    {
        // Falls back to the 1.0 default when the key is empty or not a number, because
        // Float.parseFloat throws and the catch leaves the initial value in place.
        try {
            app_std_side_menu_left_color_alpha =
                    Float.parseFloat(IPConstants.getKeySafely("app_std_side_menu_left_color_alpha"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private final String app_std_side_menu_bg_color = IPConstants.getKeySafely("app_std_side_menu_bg_color");
    private final String app_std_side_menu_bg_image_ldpi =
            IPConstants.getKeySafely("app_std_side_menu_bg_image_ldpi");
    private final String app_std_side_menu_bg_image_hdpi =
            IPConstants.getKeySafely("app_std_side_menu_bg_image_hdpi");
    private final String app_std_side_menu_bg_image_xdpi =
            IPConstants.getKeySafely("app_std_side_menu_bg_image_xdpi");
    private final String app_std_side_menu_titles_controller_font =
            IPConstants.getKeySafely(
                    "app_std_side_menu_titles_controller_font");
    private final String app_std_side_menu_titles_has_custom_highlighting =
            IPConstants.getKeySafely(
                    "app_std_side_menu_titles_has_custom_highlighting");
    private final String app_std_side_menu_titles_controller_font_selected =
            IPConstants.getKeySafely(
                    "app_std_side_menu_titles_controller_font_selected");
    private final String app_std_side_menu_item_selected_bg_color =
            IPConstants.getKeySafely("app_std_side_menu_item_selected_bg_color");
    private final String app_std_sidemenu_use_icon = IPConstants.getKeySafely("app_std_sidemenu_use_icon");
    private final String navigation_icon_tint_color = IPConstants.getKeySafely("navigation_icon_tint_color");
    private final String app_std_side_menu_top_container_bg_color =
            IPConstants.getKeySafely("app_std_side_menu_top_container_bg_color");
    private final String app_std_side_menu_account_table_top_line_color = IPConstants.getKeySafely(
            "app_std_side_menu_account_table_top_line_color");
    private final String app_std_side_menu_bottom_container_bg_color =
            IPConstants.getKeySafely("app_std_side_menu_bottom_container_bg_color");
    private final String app_std_side_menu_account_table_bottom_line_color = IPConstants.getKeySafely(
            "app_std_side_menu_account_table_bottom_line_color");
    private final String app_std_header_table_menu_color =
            IPConstants.getKeySafely("app_std_header_table_menu_color");
    private final String app_std_header_title_table_menu_color = IPConstants.getKeySafely(
            "app_std_header_title_table_menu_color");
    private final String app_std_line_header_table_menu_color = IPConstants.getKeySafely(
            "app_std_line_header_table_menu_color");

    private String sidemenu_db_conf;
    private JSONObject sidemenu_db_conf_json;

    {
        // Parses the side-menu JSON configuration once per instance; an unparsable string gives an
        // empty JSONObject, so every later optJSONObject lookup on it returns null instead of
        // failing here.
        sidemenu_db_conf = IPConstants.getKeySafely("sidemenu_db_conf");
        try {
            sidemenu_db_conf_json = new JSONObject(sidemenu_db_conf);
        } catch (Exception e) {
            sidemenu_db_conf_json = new JSONObject();
        }
        styleText = StyleJSONParser.getStyleMap("app_std_side_menu_titles_controller_font");
        styleSelectedText = StyleJSONParser.getStyleMap("app_std_side_menu_titles_controller_font_selected");
        styleSelectedBackground = StyleJSONParser.getStyleMap("app_std_side_menu_item_selected_bg_color");

        // StyleJSONParser may return null for an unconfigured key; an empty map keeps the styling
        // code's get() calls working and makes each style attribute simply absent.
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

    public MIAMenuShareableContainer(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers, OnMenuListener onMenuListener, Activity activity, int selected_position) {
        super(controllers,activity, onMenuListener, selected_position);
    }

    @Override
    public View createView() {
        // Builds the view tree only on the first call; later calls reuse the same root and just
        // reapply styles, so the rows and their click listeners are not recreated.
        if (root == null) {
            createMenuView();
        }
        styleView();
        return root;
    }

    @Override
    public void styleView() {
        // Restyling may run before createView, so the tree is built on demand to make sure the row
        // lists exist before they are styled.
        if (root == null)
            createMenuView();
        styleAllSectionViews();
        styleAllItemViews();
    }

    @Override
    public void styleLoginViews() {
    }

    @Override
    public void onMenuVisible() {

    }

    @Override
    public void onMenuClosed() {
        // Forwards the close event to the listener supplied to the constructor; nothing else is
        // reset here.
        this.getMenuListener().onMenuClosed();
    }

    private void createMenuView() {
        //reset menu info
        cellMenuStyles.clear();
        // Clearing the lists before rebuilding keeps itemViews and cellMenuStyles aligned by
        // index; stale entries would shift every style and position lookup.
        sectionViews.clear();
        itemViews.clear();

        root = (CantTouchThisRelativeLayout) LayoutInflater.from(this.getActivity()).inflate(R.layout.shareable_menu_layout, null, false);
        // backgroundImage must be assigned before styleContainerView runs, because that method
        // hides or fills this image view.
        backgroundImage = (AwesomeImageView) root.findViewById(R.id.background_image);
        itemsContainer = (LinearLayout) root.findViewById(R.id.items_container);
        styleContainerView(root);

        // CONFIGURAZIONE
        try {
            // Top and bottom styling are wrapped separately, so a missing or malformed part of the
            // JSON configuration stops only that block and the controller list is still built.
            setTopViewStyle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            setBottomViewStyle();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //controllers listing
        if (app_std_sidemenu_has_split_category.equalsIgnoreCase("YES")) {
            // Split mode: each group adds its header row followed by its controllers' rows, so
            // itemViews holds only item rows while the on-screen order interleaves headers and
            // items.
            MIAMenuCollectionGroup collection = getControllerGroups();

            for (int i = 0; i < collection.getItems().size(); i++) {
                View sectionView = instantiateSectionView(itemsContainer, (MIAMenuCollectionGroup.MIAMenuCollectionItem) collection.getItems().get(i));
                itemsContainer.addView(sectionView);
                sectionViews.add(sectionView);

                for (int j = 0; j < ((MIAMenuCollectionGroup.MIAMenuCollectionItem) collection.getItems().get(i)).getChilds().size(); j++) {
                    View itemView = instantiateItemView(itemsContainer, (ConcurrentHashMap) ((MIAMenuCollectionGroup.MIAMenuCollectionItem) collection.getItems().get(i)).getChilds().get(j));
                    itemsContainer.addView(itemView);
                    itemViews.add(itemView);
                }
            }
        } else {
            // Flat mode: one row per controller, in the order of the controller list.
            CopyOnWriteArrayList<ConcurrentHashMap<String, String>> collection = getControllers();

            for (int i = 0; i < collection.size(); i++) {
                View itemView = instantiateItemView(itemsContainer, collection.get(i));
                itemsContainer.addView(itemView);
                itemViews.add(itemView);
            }
        }

        // Styling runs only after all rows exist, because the selected-state checks inside
        // styleItemView compare against positions across the whole itemViews list.
        styleAllSectionViews();
        styleAllItemViews();
    }

    @SuppressWarnings("unchecked")
	private MIAMenuCollectionGroup getControllerGroups() {
        HashMap<String, ArrayList<ConcurrentHashMap>> grouped = new HashMap<>();
        MIAMenuCollectionGroup itemGroup = new MIAMenuCollectionGroup();

        if (this.getActivity() != null) {
            if (this.getControllers().size() > 0) {
                for (ConcurrentHashMap<String, String> controller_map : this.getControllers()) {                	
                    String category_ = controller_map.get("main_category");
                    ArrayList<ConcurrentHashMap> menu_list = grouped.get(category_);
                    
                    if (menu_list == null)
                        menu_list = new ArrayList<ConcurrentHashMap>();
                    // The list is put back into the map after every add so that newly created
                    // lists get stored; for an existing list the put just replaces it with itself.
                    menu_list.add(controller_map);

                    grouped.put(category_, menu_list);
                }
            }
        }

        if (grouped != null && grouped.size() > 0) {
            for (Map.Entry<String, ArrayList<ConcurrentHashMap>> next : grouped.entrySet()) {
                itemGroup.addItem(next.getKey(), next.getValue());
            }
        }

        // Expects a JSON object such as {"ordering": [...]}; any other shape, or an unparsable
        // value, leaves the groups in map order.
        Object ordering_o = JSONParser.getInstance().parse(
                app_std_json_category_controller_ordering, HashMap.class);
        if (ordering_o instanceof HashMap) {
            Object ordering_list_o = ((HashMap) ordering_o).get("ordering");
            if (ordering_list_o instanceof  ArrayList) {
                ArrayList<String> ordering_list = (ArrayList)ordering_list_o;
                itemGroup.orderList(ordering_list);
            }
        }

        return itemGroup;
    }

    @Override
    public void styleContainerView(View v) {
        // Uses the configured background image unless it cannot be loaded or the
        // use-background-color flag is "YES"; in those cases the image view is removed from layout
        // and the container gets the configured color, which falls back to opaque white.
        Drawable drawable = BitmapLoader.getImage(
                IPConstants.getKeySafely("app_std_side_menu_bg_image"),
                this.getActivity());

        if (drawable == null || IPConstants.getKeySafely("app_std_side_menu_use_background_color").equalsIgnoreCase("YES")) {
            backgroundImage.setVisibility(View.GONE);
            v.setBackgroundColor(ColorParser.parseColor(app_std_side_menu_bg_color, 0xFFFFFFFF));
        }
        else {
            //set image
            backgroundImage.setImageDrawable(drawable);
        }
    }

    @SuppressWarnings("unchecked")
	@Override
    public void styleItemView(View v, final int position) {
        if(this.useCellStyle()) {

            // position must be a valid index into cellMenuStyles, which holds because
            // styleAllItemViews passes itemViews indices and both lists grow together.
            Object identifier_object = cellMenuStyles.get(position).get("identifier");
            if (identifier_object != null && identifier_object instanceof String) {
                String identifier = (String)identifier_object;
                
                if (identifier.equalsIgnoreCase("defaultCellMenu")) {
                    v.findViewById(R.id.name).setBackgroundColor(Color.TRANSPARENT);
                    if (isStyleHighlightning()) {
                        // Both "font_name" and "family" set the typeface; when both are present,
                        // "family" is applied second and wins.
                        if (styleText.get("font_name") != null) {
                            ((TextView) v.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("font_name").toString()));
                        }
                        if (styleText.get("family") != null) {
                            ((TextView) v.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("family").toString()));
                        }
                        if (styleText.get("size") != null) {
                            ((TextView) v.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleText.get("size").toString()));
                        }
                        if (styleText.get("color") != null) {
                            ((TextView) v.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleText.get("color").toString()));
                        }

                        // In highlighting mode the selected row keeps the normal text style and is
                        // marked only by the drawable built from the selected-background style.
                        if (this.getSelectedPosition() == position && isCurrentController(getActivity(), v)) {
                            v.findViewById(R.id.name).setBackgroundDrawable(this.wrapBackgroundItemStyleAndGetDrawable(styleSelectedBackground));
                        }
                    } else {
                        // Without highlighting, the selected row gets the selected text style in
                        // place of the normal one, so each attribute comes from exactly one of the
                        // two maps.
                        if (this.getSelectedPosition() == position && isCurrentController(getActivity(), v)) {
                            if (styleSelectedText.get("font_name") != null) {
                                ((TextView) v.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("font_name").toString()));
                            }
                            if (styleSelectedText.get("family") != null) {
                                ((TextView) v.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("family").toString()));
                            }
                            if (styleSelectedText.get("size") != null) {
                                ((TextView) v.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleSelectedText.get("size").toString()));
                            }
                            if (styleSelectedText.get("color") != null) {
                                ((TextView) v.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleSelectedText.get("color").toString()));
                            }
                        } else {
                            if (styleText.get("font_name") != null) {
                                ((TextView) v.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("font_name").toString()));
                            }
                            if (styleText.get("family") != null) {
                                ((TextView) v.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("family").toString()));
                            }
                            if (styleText.get("size") != null) {
                                ((TextView) v.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleText.get("size").toString()));
                            }
                            if (styleText.get("color") != null) {
                                ((TextView) v.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleText.get("color").toString()));
                            }
                        }
                    }
                } else {
                    LinkedTreeMap<String, Object> cellStyle = cellMenuStyles.get(position);
                    LinkedTreeMap<String, Object> iconMap = null;
                    try {
                        // A missing "icon" entry leaves iconMap null and skips all icon styling; a
                        // value of another type makes the cast throw, which is caught here with
                        // the same result.
                        iconMap = (LinkedTreeMap<String, Object>)cellStyle.get("icon");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    ((TextView)root.findViewById(R.id.icon_text)).setTypeface(FontManager.getInstance(getActivity()).getFont("FontAwesome"));

                    // Selected rows read the "_selected" keys (bg_color_selected,
                    // selected_text_color, font_name_selected, size_selected,
                    // selected_icon_color); unselected rows read bg_color, color, font_name, size
                    // and the icon's color. Unparsable colors fall back to transparent.
                    if (this.getSelectedPosition() == position && isCurrentController(getActivity(), v)) {
                        if (cellStyle.get("bg_color_selected") != null) {
                            v.setBackgroundColor(ColorParser.parseColor(cellStyle.get("bg_color_selected").toString(), Color.TRANSPARENT));
                        }
                        if (cellStyle.get("selected_text_color") != null) {
                            ((TextView) v.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(cellStyle.get("selected_text_color").toString(), Color.TRANSPARENT));
                        }
                        if (cellStyle.get("font_name_selected") != null) {
                            ((TextView) v.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(cellStyle.get("font_name_selected").toString()));
                        }
                        if (cellStyle.get("size_selected") != null) {
                            ((TextView) v.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(cellStyle.get("size_selected").toString()));
                        }


                        if (iconMap != null) {
                            if (iconMap.get("selected_icon_color") != null) {
                                ((TextView) v.findViewById(R.id.icon_text)).setTextColor(ColorParser.parseColor(iconMap.get("selected_icon_color").toString(), Color.TRANSPARENT));
                            }

                            // The icon's typeface is reset on every styling pass, using the
                            // configured font or FontAwesome by default, so restyling after a
                            // selection change cannot leave a previous font behind.
                            if (iconMap.get("font") != null) {
                                ((TextView) v.findViewById(R.id.icon_text)).setTypeface(FontManager.getInstance(getActivity()).getFont(iconMap.get("font").toString()));
                            } else {
                                ((TextView) v.findViewById(R.id.icon_text)).setTypeface(FontManager.getInstance(getActivity()).getFont("FontAwesome"));
                            }

                            if (iconMap.get("size") != null) {
                                ((TextView) v.findViewById(R.id.icon_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(iconMap.get("size").toString()));
                            }

                            // The icon text is passed through Html.fromHtml, so HTML entity
                            // references in the configuration become the characters the icon font
                            // draws.
                            if (iconMap.get("icon_text") != null) {
                                String iconText = "";
                                if (iconMap.get("icon_text") != null) {
                                    iconText = iconMap.get("icon_text").toString();
                                }
                                ((TextView) v.findViewById(R.id.icon_text)).setText(Html.fromHtml(iconText));
                            }
                        }
                    } else {
                        if (cellStyle.get("bg_color") != null) {
                            v.setBackgroundColor(ColorParser.parseColor(cellStyle.get("bg_color").toString(), Color.TRANSPARENT));
                        }
                        if (cellStyle.get("color") != null) {
                            ((TextView) v.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(cellStyle.get("color").toString(), Color.TRANSPARENT));
                        }
                        if (cellStyle.get("font_name") != null) {
                            ((TextView) v.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(cellStyle.get("font_name").toString()));
                        }
                        if (cellStyle.get("size") != null) {
                            ((TextView) v.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(cellStyle.get("size").toString()));
                        }

                        if (iconMap != null) {
                            if (iconMap.get("color") != null) {
                                ((TextView) v.findViewById(R.id.icon_text)).setTextColor(ColorParser.parseColor(iconMap.get("color").toString(), Color.TRANSPARENT));
                            }

                            if (iconMap.get("font") != null) {
                                ((TextView) v.findViewById(R.id.icon_text)).setTypeface(FontManager.getInstance(getActivity()).getFont(iconMap.get("font").toString()));
                            } else {
                                ((TextView) v.findViewById(R.id.icon_text)).setTypeface(FontManager.getInstance(getActivity()).getFont("FontAwesome"));
                            }

                            if (iconMap.get("size") != null) {
                                ((TextView) v.findViewById(R.id.icon_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(iconMap.get("size").toString()));
                            }

                            if (iconMap.get("icon_text") != null) {
                                String iconText = "";
                                if (iconMap.get("icon_text") != null) {
                                    iconText = iconMap.get("icon_text").toString();
                                }
                                ((TextView) v.findViewById(R.id.icon_text)).setText(Html.fromHtml(iconText));
                            }
                        }
                    }

                    // cell_height is given in dp and converted to pixels, then truncated by the
                    // int cast; for example 44 on a 2.0-density screen gives 88 px. The width
                    // fills the parent, and the height is applied whether or not the row is
                    // selected.
                    if (cellStyle.get("cell_height") != null) {
                        float cell_height = Float.parseFloat(cellStyle.get("cell_height").toString());
                        LinearLayout.LayoutParams newHeightParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.FILL_PARENT, (int)(cell_height * this.getActivity().getResources().getDisplayMetrics().density));
                        v.setLayoutParams(newHeightParams);
                    }
                }
            }
        } else {
            // Non-cell-style mode. The name view's background is reset to transparent first, so a
            // row that loses the selection also loses the highlight drawable from an earlier pass.
            v.findViewById(R.id.name).setBackgroundColor(Color.TRANSPARENT);

            if (isStyleHighlightning()) {
                if (styleText.get("font_name") != null) {
                    ((TextView) v.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("font_name").toString()));
                }
                if (styleText.get("family") != null) {
                    ((TextView) v.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("family").toString()));
                }
                if (styleText.get("size") != null) {
                    ((TextView) v.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleText.get("size").toString()));
                }
                if (styleText.get("color") != null) {
                    ((TextView) v.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleText.get("color").toString()));
                }

                // With highlighting on, the selected row gets the background drawable and then the
                // selected text attributes, each overriding the normal style just applied.
                if (this.getSelectedPosition() == position && isCurrentController(getActivity(), v)) {
                    v.findViewById(R.id.name).setBackgroundDrawable(this.wrapBackgroundItemStyleAndGetDrawable(styleSelectedBackground));

                    if (styleSelectedText.get("font_name") != null) {
                        ((TextView) v.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("font_name").toString()));
                    }
                    if (styleSelectedText.get("family") != null) {
                        ((TextView) v.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("family").toString()));
                    }
                    if (styleSelectedText.get("size") != null) {
                        ((TextView) v.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleSelectedText.get("size").toString()));
                    }
                    if (styleSelectedText.get("color") != null) {
                        ((TextView) v.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleSelectedText.get("color").toString()));
                    }
                }

            } else {

                // Without highlighting, the choice between the selected and the normal text style
                // is either/or, as in the default cell-style branch.
                if (this.getSelectedPosition() == position && isCurrentController(getActivity(), v)) {
                    if (styleSelectedText.get("font_name") != null) {
                        ((TextView) v.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("font_name").toString()));
                    }
                    if (styleSelectedText.get("family") != null) {
                        ((TextView) v.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("family").toString()));
                    }
                    if (styleSelectedText.get("size") != null) {
                        ((TextView) v.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleSelectedText.get("size").toString()));
                    }
                    if (styleSelectedText.get("color") != null) {
                        ((TextView) v.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleSelectedText.get("color").toString()));
                    }
                } else {
                    if (styleText.get("font_name") != null) {
                        ((TextView) v.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("font_name").toString()));
                    }
                    if (styleText.get("family") != null) {
                        ((TextView) v.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("family").toString()));
                    }
                    if (styleText.get("size") != null) {
                        ((TextView) v.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleText.get("size").toString()));
                    }
                    if (styleText.get("color") != null) {
                        ((TextView) v.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleText.get("color").toString()));
                    }
                }
            }
        }

        // LISTENER
        v.setOnClickListener(new View.OnClickListener() {
            // Stored data is cleared on every tap, before any branch runs. A tap on the current
            // controller, or on a position outside itemViews, only asks the listener to close the
            // menu. Otherwise the controller map stored in the row tag by instantiateItemView
            // supplies the controller name and the instance id. A row without that tag also just
            // closes the menu.
            @Override
            public void onClick(View v) {
                Utils.removeStoredData(getActivity());
                if (isCurrentController(getActivity(), v) || position < 0 || position > itemViews.size() - 1) {
                    getMenuListener().onCloseMenu();
                } else {
                    if (v.getTag() != null && v.getTag() instanceof HashMap) {
                        if (((HashMap<String, Object>)v.getTag()).get("item") != null &&
                                ((HashMap<String, Object>)v.getTag()).get("item") instanceof ConcurrentHashMap) {
                            ConcurrentHashMap<String, Object> controller = (ConcurrentHashMap<String, Object>)((HashMap)v.getTag()).get("item");
                            String activityName = (String)controller.get("android_controller");
                            String instanceId = (String)controller.get("instance_id");

                            // The Intent is first resolved by instance id; for non-tutorial rows a
                            // null result is retried by controller name before it is used.
                            Intent intent =
                                    NavigationFactory.getInstance().getIntentByInstance(getActivity(), instanceId);
                            // Tutorial rows start their activity straight away with "is_child"
                            // set; the selection, restyling and listener callback are skipped, so
                            // the current highlight stays where it was.
                            if (activityName != null && activityName.equalsIgnoreCase("TutorialViewController")) {
                                //tutorial button
                                Utils.copyBundleValue("is_child", true, intent);
                                getActivity().startActivity(intent);
                            } else {
                                // The new selection is stored before restyling, because
                                // styleItemView compares each row's position with
                                // getSelectedPosition; items are restyled before sections.
                                setSelectedPosition(position);
                                styleAllItemViews();
                                styleAllSectionViews();

                                if (intent == null) {
                                    intent = NavigationFactory.getInstance().getIntentByName(getActivity(), activityName);
                                }

                                //if ui service is active and the view needs login
                                try {
                                    // The cast throws when the host activity is not a
                                    // UIServiceBaseActivity; the catch then lets navigation
                                    // continue without the login check.
                                    UIServiceBaseActivity activity = (UIServiceBaseActivity)getActivity();
                                    if (UIServiceBaseActivity.getUiservice().isLoginNeeded(intent)) {
                                        // When the target needs login and the host is already one
                                        // of the login activities, the method returns before the
                                        // listener is notified, so no navigation happens and the
                                        // menu stays open.
                                        if (getActivity() instanceof LoginViewActivity) {
                                            //do not close the menu
                                            return;
                                        } else if (getActivity() instanceof LoginViewActivityNew) {
                                            //do not close the menu
                                            return;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (intent != null) {
                                    // The controller's entries are copied into the Intent as
                                    // extras, so the target activity receives the same
                                    // configuration values the menu row was built from.
                                    Utils.copyBundleValues(HashMapUtils.concurrentHashMapToHashMap(controller), intent);
                                }

                                // Carries the "closePreviousActivityOnBackPressed" flag forward
                                // only when the current activity's Intent holds it with the text
                                // "true" in any letter case.
                                if (Utils.hasBundleValue(getActivity().getIntent(), "closePreviousActivityOnBackPressed") &&
                                    Utils.getBundleValue(getActivity().getIntent(), "closePreviousActivityOnBackPressed") != null &&
                                    Utils.getBundleValue(getActivity().getIntent(), "closePreviousActivityOnBackPressed")
                                            .toString().equalsIgnoreCase("true")) {
                                    if (intent != null) {
                                        Utils.copyBundleValue("closePreviousActivityOnBackPressed", "true", intent);
                                    }
                                }

                                //controller selected
                                getMenuListener().onSectionSelected(instanceId, activityName, position, intent);
                            }

                        } else {
                            getMenuListener().onCloseMenu();
                        }
                    } else {
                        getMenuListener().onCloseMenu();
                    }
                }
            }
        });
    }

    @Override
    public void styleSectionView(View v) {
        // Section headers use the header colors with a transparent fallback, a fixed bold typeface
        // and a black title fallback. They reuse the item text size from styleText, so headers and
        // rows scale together.
        v.setBackgroundColor(ColorParser.parseColor(app_std_header_table_menu_color, Color.TRANSPARENT));

        ((TextView)v.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont("HelveticaNeue-Bold"));
        ((TextView)v.findViewById(R.id.name)).setTextColor(
                ColorParser.parseColor(app_std_header_title_table_menu_color, 0xFF000000));

        if (styleText.get("size") != null) {
            ((TextView)v.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleText.get("size").toString()));
        }

        v.findViewById(R.id.name).setBackgroundColor(ColorParser.parseColor(app_std_header_table_menu_color, Color.TRANSPARENT));
        root.findViewById(R.id.separator).setBackgroundColor(ColorParser.parseColor(app_std_line_header_table_menu_color, Color.TRANSPARENT));
    }

    private void styleAllSectionViews() {
        // Returns early when the menu is not split by category, since no headers exist then.
        if (sectionViews == null || sectionViews.size() == 0) return;

        for (int i = 0; i < sectionViews.size(); i++) {
            styleSectionView(sectionViews.get(i));
        }
    }

    private void styleAllItemViews() {
        if (itemViews == null || itemViews.size() == 0) return;

        for (int i = 0; i < itemViews.size(); i++) {
            // The loop index is the row position, keeping styleItemView's lookup in cellMenuStyles
            // and its selection test aligned with the order in which rows were created.
            styleItemView(itemViews.get(i), i);
        }
    }

    private View instantiateSectionView(ViewGroup viewGroup, MIAMenuCollectionGroup.MIAMenuCollectionItem miaMenuCollectionItem) {
        // Headers reuse the item row layout with the icon hidden and the category shown in upper
        // case; a null category shows as empty text.
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.categorized_menu_item, viewGroup, false);
        String sectionName = miaMenuCollectionItem.getCategory();
        ((TextView)root.findViewById(R.id.name)).setText(sectionName != null ? sectionName.toUpperCase() : "");
        root.findViewById(R.id.icon_container).setVisibility(View.GONE);
        // A String tag marks the header; item rows carry a HashMap tag instead, which is what the
        // item click handler checks for.
        root.setTag("sticky");
        return root;
    }

    private boolean isStyleHighlightning() {
        // Only the value "yes", in any letter case, turns highlighting on; an empty or any other
        // value leaves it off.
        if (app_std_side_menu_titles_has_custom_highlighting.equalsIgnoreCase("yes")) {
            return true;
        } else {
            return false;
        }
    }

    private View instantiateItemView(ViewGroup viewGroup, ConcurrentHashMap concurrentHashMap) {
        // Inflates one item row, records its controller map in the row tag for the click handler,
        // and adds exactly one style map to cellMenuStyles, even when none is configured. That
        // keeps the style list indexed like itemViews.
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.categorized_menu_item, viewGroup, false);

        HashMap<String, Object> tag_map = new HashMap<String, Object>();
        tag_map.put("item", concurrentHashMap);
        root.setTag(tag_map);

        LinkedTreeMap<String, Object> styleMap = null;

        try {
            // The row style comes from "cell_menu_style" inside the controller's "controller_args"
            // JSON string; a missing, unparsable or wrongly typed value is swallowed and leaves
            // styleMap null.
            Object controller_args_object = concurrentHashMap.get("controller_args");
            if (controller_args_object instanceof String) {
                String args = (String) controller_args_object;
                HashMap<String, Object> controller_args = (HashMap<String, Object>)
                        JSONParser.getInstance().parse(args, HashMap.class);

                if (controller_args != null) {
                    styleMap =
                            (LinkedTreeMap<String, Object>)
                                    controller_args.get("cell_menu_style");
                }
            }
        } catch (Exception e) {}

        // The empty map has no "identifier", so in cell-style mode such a row keeps the layout's
        // look and only gets its click listener.
        if (styleMap == null) {
            styleMap = new LinkedTreeMap<String, Object>();
        }

        cellMenuStyles.add(styleMap);

        if (app_std_sidemenu_use_icon.equalsIgnoreCase("yes")) {
            // ICONS
            int color = 0;
            // The tint color stays 0 when no tint is configured, which as an ARGB int is fully
            // transparent; SRC_IN then gives the icon that color.
            if (navigation_icon_tint_color != null && navigation_icon_tint_color.length() > 0) {
                color = ColorParser.parseColor(navigation_icon_tint_color, Color.TRANSPARENT);
            }

            // Cell-style rows draw their icon as font text styled later by styleItemView, so the
            // image view is hidden here and only the text icon is shown.
            if (this.useCellStyle()) {
                root.findViewById(R.id.icon_image).setVisibility(View.GONE);
                root.findViewById(R.id.icon_text).setVisibility(View.VISIBLE);
            } else {
                //create image and color
                root.findViewById(R.id.icon_image).setVisibility(View.VISIBLE);
                root.findViewById(R.id.icon_text).setVisibility(View.GONE);

                ((ImageView) root.findViewById(R.id.icon_image)).setColorFilter(
                        new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));


                String icon_key = (String) concurrentHashMap.get("icon_key");
                // The icon key is resolved through IPConstants to an image name and loaded with
                // both mask colors set to the tint; the icon container is hidden when there is no
                // key or the image cannot be loaded.
                if (icon_key != null && icon_key.length() > 0) {
                    Drawable imageDrawable = BitmapLoader.getMaskedImage(
                            IPConstants.getKeySafely(icon_key), this.getActivity(), new int[]{color, color});

                    if (imageDrawable != null) {
                        ((ImageView) root.findViewById(R.id.icon_image)).setImageDrawable(imageDrawable);
                    } else {
                        root.findViewById(R.id.icon_container).setVisibility(View.GONE);
                    }
                } else {
                    //no icon found
                    root.findViewById(R.id.icon_container).setVisibility(View.GONE);
                }
            }
        } else {
            root.findViewById(R.id.icon_container).setVisibility(View.GONE);
        }

        // TITLE
        String titleValue = null;
        try {
            // Title resolution: the raw "title_key" value is used as a configuration key when
            // IPConstants has it, then passed through localizeRaw and localize. Each localization
            // step can fail on its own without losing the value gathered so far.
            if (concurrentHashMap.containsKey("title_key")) {
                titleValue = concurrentHashMap.get("title_key").toString();
            }
            if (IPConstants.hasKeySafely(titleValue)) {
                titleValue = IPConstants.getKeySafely(titleValue);
            }

            //localization
            try {
                titleValue = StringUtils.localizeRaw(
                        getActivity(), titleValue);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                titleValue = StringUtils.localize(
                        getActivity(), titleValue);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // When resolution and localization end with an empty or null title, the raw title_key
            // text is shown instead. If title_key is also missing, the call on null throws and the
            // outer catch leaves the title null.
            if (titleValue == null || titleValue.length() == 0 || titleValue.equalsIgnoreCase("")) {
                titleValue = concurrentHashMap.get("title_key").toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ((TextView)root.findViewById(R.id.name)).setText(titleValue);
        if (this.useCellStyle()) {
            // Cell-style rows drop the name view's padding, so spacing comes from the cell style's
            // height and background.
            root.findViewById(R.id.name).setPadding(0, 0, 0, 0);
        }

        return root;
    }

    private void setTopViewStyle() {

        String welcome_label = "";
        try {
            // A missing "topLabel" object throws here; the catch leaves the label as the empty
            // string it started with.
            welcome_label = sidemenu_db_conf_json.
                    optJSONObject("topLabel").
                    optString("label_text");
            welcome_label = StringUtils.localize(getActivity(), welcome_label);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //localization
        try {
            welcome_label = StringUtils.localizeRaw(
                    getActivity(), welcome_label);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Guards against a null result from the localization helpers before the text is set on the
        // label.
        if (welcome_label == null) {
            welcome_label = "";
        }

        // TOP BOX BACKGROUND
        root.findViewById(R.id.topBox).setBackgroundColor(
                ColorParser.parseColor(
                        sidemenu_db_conf_json.
                                optJSONObject("topBox").
                                optString("bg_color"),
                        Color.TRANSPARENT
                )
        );

        // TOP LABEL
        root.findViewById(R.id.topLabel).setBackgroundColor(
                ColorParser.parseColor(
                        sidemenu_db_conf_json.
                                optJSONObject("topLabel").
                                optString("label_bg_color"),
                        Color.TRANSPARENT
                )
        );

        ((TextView) root.findViewById(R.id.topLabel)).setTypeface(
                FontManager.getInstance(getActivity()).getFont(
                        sidemenu_db_conf_json.
                                optJSONObject("topLabel").
                                optJSONObject("label_font").
                                optString("family")
                )
        );

        ((TextView) root.findViewById(R.id.topLabel)).setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                (int)Float.parseFloat(
                        sidemenu_db_conf_json.
                                optJSONObject("topLabel").
                                optJSONObject("label_font").
                                optString("size")
                )
        );

        ((TextView) root.findViewById(R.id.topLabel)).setTextColor(
                ColorParser.parseColor(
                        sidemenu_db_conf_json.
                                optJSONObject("topLabel").
                                optJSONObject("label_font").
                                optString("color"),
                        Color.TRANSPARENT
                )
        );

        ((TextView) root.findViewById(R.id.topLabel)).setText(
                welcome_label
        );

        // TOP LINE
        root.findViewById(R.id.top_separator).setBackgroundColor(
                ColorParser.parseColor(
                        app_std_side_menu_account_table_top_line_color,
                        Color.TRANSPARENT
                )
        );


    }

    /**
     * Fills the bottom area from the "shareBox" and "lastCell" objects of the side-menu JSON: one
     * round share button per entry in "buttons", then a last cell styled like the top label. A
     * missing object, a missing buttons array or an empty font size throws and ends the method
     * where it happens; createMenuView catches the exception.
     */
    private void setBottomViewStyle() {

        String cell_title = "";
        try {
            cell_title = sidemenu_db_conf_json.
                    optJSONObject("lastCell").
                    optString("cell_title");
            cell_title = StringUtils.localize(getActivity(), cell_title);

            //localization
            cell_title = StringUtils.localizeRaw(
                    getActivity(), cell_title);
        } catch (Exception e) {
            e.printStackTrace();

            // This null check runs only after an exception; on the normal path the localization
            // results are used as they are.
            if (cell_title == null) {
                cell_title = "";
            }
        }

        // BOTTOM BUTTONS CONTAINER BACKGROUND
        root.findViewById(R.id.buttonsContainer).setBackgroundColor(
                ColorParser.parseColor(
                        sidemenu_db_conf_json.
                                optJSONObject("shareBox").
                                optString("bg_color"),
                        Color.TRANSPARENT
                )
        );

        // SHARE BUTTONS
        JSONArray buttons =
                sidemenu_db_conf_json.
                        optJSONObject("shareBox").
                        optJSONArray("buttons");

        // Each button is a 36 dp square with a 4 dp right margin, truncated to whole pixels; for
        // example a 3.0-density screen gives 108 px sides and a 12 px margin. Its glyph text is
        // drawn with FontAwesome, and its link travels in the view tag.
        for (int i = 0; i < buttons.length(); i++) {
            TextView btn =  new TextView(getActivity());
            LinearLayout.LayoutParams btnParams =
                    new LinearLayout.LayoutParams(
                            (int)(36 * getActivity().getResources().getDisplayMetrics().density),
                            (int)(36 * getActivity().getResources().getDisplayMetrics().density)
                    );
            btnParams.rightMargin =
                    (int)(4 * getActivity().getResources().getDisplayMetrics().density);

            btn.setLayoutParams(btnParams);
            btn.setGravity(Gravity.CENTER);

            btn.setTypeface(
                    FontManager.getInstance(
                            getActivity()
                    ).getFont("FontAwesome")
            );
            btn.setText(buttons.optJSONObject(i).optString("text"));
            btn.setTag(buttons.optJSONObject(i).optString("urlLink"));

            btn.setBackgroundColor(
                    ColorParser.parseColor(
                            sidemenu_db_conf_json.
                                    optJSONObject("shareBox").
                                    optString("button_bg_color"),
                            Color.TRANSPARENT
                    )
            );
            btn.setTextColor(
                    ColorParser.parseColor(
                            sidemenu_db_conf_json.
                                    optJSONObject("shareBox").
                                    optString("button_text_color"),
                            Color.TRANSPARENT
                    )
            );
            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the tagged link with ACTION_VIEW; an empty or missing "urlLink" gives
                    // an empty URI, and startActivity throws ActivityNotFoundException when no app
                    // handles the Intent.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(view.getTag().toString()));
                    getActivity().startActivity(intent);
                }
            });

            ((LinearLayout)root.findViewById(R.id.buttonsContainer)).addView(btn);
        }

        // LAST CELL
        root.findViewById(R.id.lastCell).setBackgroundColor(
                ColorParser.parseColor(
                        sidemenu_db_conf_json.
                                optJSONObject("topLabel").
                                optString("label_bg_color"),
                        Color.TRANSPARENT
                )
        );

        ((TextView) root.findViewById(R.id.lastCell)).setTypeface(
                FontManager.getInstance(getActivity()).getFont(
                        sidemenu_db_conf_json.
                                optJSONObject("topLabel").
                                optJSONObject("label_font").
                                optString("family")
                )
        );

        ((TextView) root.findViewById(R.id.lastCell)).setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                (int)Float.parseFloat(
                        sidemenu_db_conf_json.
                                optJSONObject("topLabel").
                                optJSONObject("label_font").
                                optString("size")
                )
        );

        ((TextView) root.findViewById(R.id.lastCell)).setTextColor(
                ColorParser.parseColor(
                        sidemenu_db_conf_json.
                                optJSONObject("topLabel").
                                optJSONObject("label_font").
                                optString("color"),
                        Color.TRANSPARENT
                )
        );

        ((TextView) root.findViewById(R.id.lastCell)).setText(
                cell_title
        );
        // The last cell sends the configured "cc_instance_id" to the listener together with the
        // literal name "cc_instance_id", position -1 and no Intent. The -1 lies outside every row
        // position, so no item row matches it as selected.
        root.findViewById(R.id.lastCell).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String instance_id = sidemenu_db_conf_json.optJSONObject("lastCell").optString("cc_instance_id");
                getMenuListener().onSectionSelected(instance_id, "cc_instance_id", -1, null);
            }
        });

        // BOTTOM LINE
        root.findViewById(R.id.bottom_separator).setBackgroundColor(
                ColorParser.parseColor(
                        app_std_side_menu_account_table_bottom_line_color,
                        Color.TRANSPARENT
                )
        );
    }

    /**
     * Returns true only when the paged-category key is empty or "NO" and the table-menu template
     * key is "YES", both in any letter case. For example an empty paged key with "yes" gives true,
     * while a paged value of "YES" gives false whatever the template says. Both keys are read
     * again on every call.
     */
    private boolean useCellStyle() {
        boolean use_cell_style = true;

        String app_std_sidemenu_has_paged_category_menu =
                IPConstants.getKeySafely("app_std_sidemenu_has_paged_category_menu");

        String app_std_sidemenu_use_table_menu_tmpl1 =
                IPConstants.getKeySafely("app_std_sidemenu_use_table_menu_tmpl1");

        boolean pagedMenuOff = false;
        if (app_std_sidemenu_has_paged_category_menu.length() == 0 ||
                app_std_sidemenu_has_paged_category_menu.equalsIgnoreCase("NO")) {
            pagedMenuOff = true;
        }

        boolean bool_app_std_sidemenu_use_table_menu_tmpl1 = false;
        if (app_std_sidemenu_use_table_menu_tmpl1.length() > 0 &&
                app_std_sidemenu_use_table_menu_tmpl1.equalsIgnoreCase("YES")) {
            bool_app_std_sidemenu_use_table_menu_tmpl1 = true;
        }

        if (pagedMenuOff &&
            bool_app_std_sidemenu_use_table_menu_tmpl1) {
            use_cell_style = true;
        } else {
            use_cell_style = false;
        }

        return use_cell_style;
    }


    /**
     * style utils
     */
    private LayerDrawable wrapBackgroundItemStyleAndGetDrawable(HashMap styleMap) {

        int backgroundColor = -1, backgroundSelectedColor = -1,
                strokeColor = -1;
        float strokeWidth = -1, strokeRadius = -1, alpha = 1.0f;

        if (styleMap != null) {
            if (styleMap.get("bg_alpha") != null) {
                alpha = Float.parseFloat(styleMap.get("bg_alpha").toString());
            }
            if (styleMap.get("bg_color") != null) {
                // The alpha is read before the color on purpose, so the parsed color already
                // carries the configured transparency.
                backgroundColor =
                        ColorParser.parseColor(styleMap.get("bg_color").toString(), alpha);
            }
            if (styleMap.get("border_color") != null) {
                strokeColor =
                        ColorParser.parseColor(styleMap.get("border_color").toString(), Color.TRANSPARENT);
            }
            if (styleMap.get("border_width") != null) {
                strokeWidth =
                        Integer.parseInt(styleMap.get("border_width").toString());
            }
            if (styleMap.get("corner_radius") != null) {
                strokeRadius =
                        Integer.parseInt(styleMap.get("corner_radius").toString());
            }
        }

        LayerDrawable layerDrawable =
                Utils.getCustomDrawable(getActivity(), backgroundColor, backgroundSelectedColor,
                        strokeColor, strokeWidth, strokeRadius, 0);
        return layerDrawable;
    }

}
