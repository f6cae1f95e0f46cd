/*
 * Shows a stamp loyalty card as a grid of cells with a redeem button, configured from the JSON at
 * args.lc_args of this component. onCreateView parses that JSON into fields and chooses the card.
 * It takes a config loaded through the context manager if there is one, then an uncompleted card
 * held by LCDataWrapper, and otherwise a new card that it saves at once. onViewCreated then runs
 * style() to size the grid and bind() to set up the button and the LCAdapter, which draws one cell
 * per stamp, locked or unlocked by each item's unlock_date. Button and locked-cell taps open a pin
 * screen, and onResume applies the returned pin form: it adds stamps or marks the card used, saves
 * through the wrapper and rebinds. The card's redeemed value goes from "0" to "1" (ready) when
 * full and to "2" once used, and that state picks the button's title, style and tap target.
 */
package com.zentetix.miacore.components.lccard;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIAStyler;
import com.zentetix.miacore.components.actions.BaseAction;
import com.zentetix.miacore.components.actions.MIAActionsManager;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.core.BitmapLoader;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.MIAImageView;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.utils.BitmapUtils;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.UXUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.Iterator;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one current card in the card field. Every handler reads and changes that JSON object in
 * place and then saves it with wrapper.setCard followed by wrapper.storeCards.
 */
public class LCCardComponent extends MIABaseComponent {

    /**
     * Pixel sizes of one grid cell and the spacing around it. style() computes them and
     * LCAdapter.onCreateViewHolder reads them, so they stay 0 until style() has run.
     */
    private float grid_item_margin = 0f;
    private float grid_item_width = 0f;
    /**
     * The finished-card popup. It is kept in a field so that hideDialog can dismiss an earlier one
     * before showFinishedPopup builds a new one.
     */
    private LCDialog lcDialog;

    @Override
    public boolean hasUI() {
        return true;
    }

    /**
     * Redeem button card view. bind() sets its title, style and click handler from the card's
     * redeemed and used_date values.
     */
    private CardView button;

    /**
     * Compared case-insensitively with the pin the user enters, and passed to both pin screens. It
     * is null when lc_args or user_data is missing.
     */
    private String card_private_key;
    /**
     * Number of stamp cells on a card. It is also the adapter's item count and the total that
     * marks a card as complete.
     */
    private int card_stamps_count;
    private String card_standard_template;
    /**
     * Entries that each hold a 1-based tag and a cell_identifier; an entry overrides
     * card_standard_template for the cell at that tag.
     */
    private JSONArray card_custom_cells;
    /**
     * Read from main_style.redeem_button.redeem_values, and an empty array when that path is
     * missing.
     */
    private JSONArray card_redeem_values;

    private JSONObject style_collection;
    private JSONArray style_cells;
    private JSONObject style_redeem_button;
    private JSONObject style_pop_up;
    private LinearLayout root;
    private RecyclerView list;
    private JSONObject ui_configuration;
    private JSONObject redeemed_action;
    private JSONObject defaultStyle;
    private JSONObject styles;
    private JSONObject user_data;
    private JSONObject main_style;
    private LCDataWrapper wrapper;
    /**
     * Current card JSON: unlocked_items (one entry per stamp, whose unlock_date is "0" while
     * locked), redeemed ("0", "1" ready, "2" used), saved_date and used_date, with dates stored as
     * millisecond strings.
     */
    private JSONObject card;
    /**
     * Spacing in pixels; style() fills it from dp values in styles.collection.
     */
    private int inter_line_spacing = 0;
    private int inter_item_spacing = 0;
    /**
     * Pixel paddings in the order setPadding expects them, after style() rotates the configured
     * arrays.
     */
    private int[] edge_insets = {0, 0, 0, 0};
    private int[] collection_paddings = {0, 0, 0, 0};
    private int[] button_paddings = {0, 0, 0, 0};

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        try {
            // Each setting is read in its own try, so a missing level under args.lc_args resets
            // only that one field. optJSONObject returns null for an absent key, so the next call
            // in the chain throws and the catch supplies the default.
            main_style = getComponent().optJSONObject("args").optJSONObject("lc_args").optJSONObject("main_style");
            if (main_style == null) {
                main_style = new JSONObject();
            }
        } catch (Exception e) {
            main_style = new JSONObject();
        }

        // If lc_args exists but has no user_data, this assignment leaves null without throwing.
        // The private_key read below then throws, and card_private_key becomes null.
        try {
            user_data = getComponent().optJSONObject("args").optJSONObject("lc_args").optJSONObject("user_data");
        } catch (Exception e) {
            user_data = new JSONObject();
        }

        try {
            ui_configuration = getComponent().optJSONObject("args").optJSONObject("lc_args")
                    .optJSONObject("ui_configuration");
        } catch (Exception e) {
            ui_configuration = new JSONObject();
        }

        try {
            styles = getComponent().optJSONObject("args").optJSONObject("lc_args")
                    .optJSONObject("styles");
        } catch (Exception e) {
            styles = new JSONObject();
        }

        try {
            redeemed_action = getComponent().optJSONObject("args").optJSONObject("lc_args")
                    .optJSONObject("redeemed_action");
            // Adds this component's name under "from" before raiseAction sends the action. If
            // redeemed_action is absent, the put throws and an empty action is used instead.
            redeemed_action.put("from", onNameRequested());
        } catch (Exception e) {
            redeemed_action = new JSONObject();
        }

        try {
            card_redeem_values = main_style.optJSONObject("redeem_button")
                    .optJSONArray("redeem_values");
        } catch (Exception e) {
            card_redeem_values = new JSONArray();
        }

        try {
            card_private_key = user_data.optString("private_key");
        } catch (Exception e) {
            card_private_key = null;
        }

        try {
            // The count is parsed as a float and truncated, so "10.0" gives 10 cells. A missing
            // key yields "", which fails to parse and leaves the card with 0 cells.
            card_stamps_count = (int) Float.parseFloat(ui_configuration.optString("count"));
        } catch (Exception e) {
            card_stamps_count = 0;
        }

        try {
            // Template identifier for every cell that has no entry in card_custom_cells.
            card_standard_template = ui_configuration.optString("cell_identifier");
        } catch (Exception e) {
            card_standard_template = "";
        }

        try {
            card_custom_cells = ui_configuration.optJSONArray("custom_cells");
        } catch (Exception e) {
            card_custom_cells = new JSONArray();
        }

        try {
            style_cells = styles.optJSONArray("cells");
        } catch (Exception e) {
            style_cells = new JSONArray();
        }

        try {
            style_collection = styles.optJSONObject("collection");
        } catch (Exception e) {
            style_collection = new JSONObject();
        }

        try {
            style_redeem_button = styles.optJSONObject("redeem_button");
        } catch (Exception e) {
            style_redeem_button = new JSONObject();
        }

        try {
            style_pop_up = styles.optJSONObject("pop_up");
        } catch (Exception e) {
            style_pop_up = new JSONObject();
        }

        try {
            // Base style for the redeem button in all states, taken from
            // styles.redeem_button.default_style["#"]. getButtonStyle layers the state styles on
            // top of it.
            defaultStyle = getComponent().optJSONObject("args").optJSONObject("lc_args")
                    .optJSONObject("styles").optJSONObject("redeem_button").
                            optJSONObject("default_style").optJSONObject("#");
        } catch (Exception e) {
            defaultStyle = new JSONObject();
        }

        // The layout must contain a RecyclerView with id list and a CardView with id button; the
        // casts below depend on those types.
        root = (LinearLayout) LayoutInflater.from(getContext())
                .inflate(R.layout.lc_card_layout, container, false);

        list = (RecyclerView) root.findViewById(R.id.list);
        button = (CardView) root.findViewById(R.id.button);

        // Wrapper that loads and saves the stored cards; it is created before the card is chosen
        // because both fallbacks use it.
        wrapper = new LCDataWrapper(getContext());

        // LOAD LAST SAVED CARD IF CONFIGURED TO MANAGE IT
        JSONObject context = getMiaBaseComponentContainer().getContextManager().get();

        // optString returns "" for a missing key, so this test passes whenever a context exists.
        // An empty or malformed value then fails to parse, card stays null, and the stored cards
        // are tried next.
        if (context != null && context.optString("loadedConfig") != null) {
            try {
                card = new JSONObject(context.optString("loadedConfig"));
            } catch (Exception e) {
                card = null;
            }
        }

        //IF THERE IS NO CARD
        if (card == null) {
            // CHECK IF THERE IS AN UNCOMPLETED CARD
            if (!wrapper.hasUncompletedCards()) {
                // When no uncompleted card is stored, a new one is built from the stamp count,
                // template and custom cells and saved straight away. Otherwise the stored
                // uncompleted card is resumed, so earlier stamps carry over.
                card = wrapper.initializeNewCard(card_stamps_count,
                        card_standard_template, card_custom_cells);
                wrapper.setCard(card);
                wrapper.storeCards();
            } else {
                card = wrapper.getUncompleteCard();
            }
        }

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // style() must run before bind(-1, -1). It computes grid_item_width and grid_item_margin,
        // which the adapter reads when it creates cell views, and it sets the list paddings.
        componentIsReady();
        style();
        bind(-1, -1);
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    @Override
    public Object onMessageReceived(String uid, String name, Object message) {
        // Incoming messages are ignored, and the answer is always null.
        return null;
    }

    /**
     * Applies the pin form result each time the component resumes. With number_of_stamps the entry
     * adds stamps to the card; without it, the entry uses a ready card. Both paths require card
     * and wrapper to be set.
     */
    @Override
    public void onResume() {
        super.onResume();

        // HANDLE PIN INPUT FROM USER
        ObjectStore objectStore = new ObjectStore(getContext());

        if (objectStore.contains("dismissSegueData")) {
            if (objectStore.get("dismissSegueData", String.class) != null) {
                if (card != null && wrapper != null) {
                    String dismissSegueData = objectStore.get("dismissSegueData", String.class);
                    try {
                        JSONObject data = new JSONObject(dismissSegueData).
                                optJSONObject("pin_form");

                        // The entry is removed once the stored text parses and before the pin is
                        // checked. A wrong pin therefore still consumes it, and a later resume
                        // will not apply it again.
                        objectStore.remove("dismissSegueData");
                        String pin = data.optString("pin");
                        // MANAGE PIN INPUT WITH STAMPS NUMBER
                        if (data.has("number_of_stamps")) {
                            if (data.optString("number_of_stamps") != null) {

                                // Parsed as a float and truncated, so "3" and "3.0" both add 3
                                // stamps. Text that is not a number throws into the outer catch,
                                // and nothing is added.
                                int number_of_stamps = (int) Float.
                                        parseFloat(data.optString("number_of_stamps"));

                                // equalsIgnoreCase returns false for a null key, so entries never
                                // match when no private key was configured.
                                if (pin.equalsIgnoreCase(card_private_key)) {

                                    int stamps_available = card_stamps_count;

                                    // Counts items whose unlock_date is not "0". stamps_available
                                    // is the complement: 10 cells with 3 unlocked give
                                    // stamps_unlocked 3 and stamps_available 7.
                                    int stamps_unlocked = 0;
                                    JSONArray unlocked_items = card.
                                            optJSONArray("unlocked_items");

                                    for (int i = 0; i < unlocked_items.length(); i++) {
                                        JSONObject unlocked_item = unlocked_items.optJSONObject(i);
                                        if (!unlocked_item.optString("unlock_date").
                                                equalsIgnoreCase("0")) {
                                            stamps_unlocked++;
                                            stamps_available--;
                                        }
                                    }

                                    // Rejects entries that would overfill the card. With 10 cells
                                    // and 3 unlocked, 7 more fit (3 + 7 = 10), but 8 would give 11
                                    // and show the quantity error. New stamps fill the positions
                                    // right after the unlocked count, so unlocked items stay a
                                    // prefix of unlocked_items.
                                    if (stamps_unlocked + number_of_stamps <= card_stamps_count) {
                                        // First position that changes: 3 when three stamps were
                                        // already unlocked. It is passed to bind, which only uses
                                        // it to choose the refresh path.
                                        int bind_index_start = stamps_unlocked;
                                        for (int i = stamps_unlocked; i <
                                                (stamps_unlocked + number_of_stamps); i++) {
                                            // Unlock time is the current time in milliseconds,
                                            // written as a string so that comparisons with "0"
                                            // keep working.
                                            card.optJSONArray("unlocked_items")
                                                    .optJSONObject(i).put("unlock_date", "" + System.currentTimeMillis());
                                        }

                                        // RECOUNT UNLOCKED STAMPS AFTER ADDING THE NEW ONES
                                        stamps_available = card_stamps_count;

                                        stamps_unlocked = 0;
                                        unlocked_items = card.
                                                optJSONArray("unlocked_items");

                                        for (int i = 0; i < unlocked_items.length(); i++) {
                                            JSONObject unlocked_item = unlocked_items.
                                                    optJSONObject(i);
                                            if (!unlocked_item.optString("unlock_date").
                                                    equalsIgnoreCase("0")) {
                                                stamps_unlocked++;
                                                stamps_available--;
                                            }
                                        }

                                        // Both tests hold together only when every cell is
                                        // unlocked; the card is then treated as complete.
                                        if (stamps_unlocked == card_stamps_count &&
                                                stamps_available == 0) {
                                            try {
                                                // saved_date and redeemed change only while they
                                                // read "0". Repeating this on a card that is already
                                                // complete keeps its first completion time and its
                                                // later redeemed state.
                                                if (card.optString("saved_date") == null ||
                                                        card.optString("saved_date").
                                                                equalsIgnoreCase("0")) {
                                                    card.put("saved_date",
                                                            "" + System.currentTimeMillis());
                                                }

                                                if (card.optString("redeemed") != null &&
                                                        card.optString("redeemed").
                                                                equalsIgnoreCase("0")) {
                                                    card.put("redeemed", "1");
                                                }

                                                wrapper.setCard(card);
                                                wrapper.storeCards();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            // The popup offers to use the card now or keep it.
                                            // Either choice saves this card and replaces card with
                                            // a new one.
                                            showFinishedPopup();
                                        }

                                        // The card is saved on every accepted entry, complete or
                                        // not, before the grid refreshes.
                                        wrapper.setCard(card);
                                        wrapper.storeCards();

                                        // With arguments other than (-1, -1), bind only notifies
                                        // the existing adapter, so the first bind(-1, -1) from
                                        // onViewCreated must already have set one.
                                        bind(bind_index_start, number_of_stamps);
                                    } else {
                                        showErrorPopup(null, getResources().
                                                getString(R.string.error_stamps_quantity));
                                    }
                                } else {
                                    showErrorPopup(null, getResources().
                                            getString(R.string.wrong_key));
                                }

                            }
                        } else {
                            // Without number_of_stamps the pin uses a ready card. used_date is
                            // stamped if it reads "0", redeemed becomes "2", the card is saved,
                            // the whole grid is rebuilt and redeemed_action is raised.
                            if (pin.equalsIgnoreCase(card_private_key)) {
                                try {
                                    if (card.optString("used_date") == null ||
                                            card.optString("used_date").equalsIgnoreCase("0")) {
                                        card.put("used_date",
                                                "" + System.currentTimeMillis());
                                    }

                                    card.put("redeemed", "2");

                                    wrapper.setCard(card);
                                    wrapper.storeCards();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                bind(-1, -1);

                                raiseAction();
                            } else {
                                showErrorPopup(null, getResources().
                                        getString(R.string.wrong_key));
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Applies main_style and styles.collection to the root, the button and the list, and computes
     * the pixel sizes the adapter uses. Every size in the JSON is a dp value that is multiplied by
     * the display density.
     */
    private void style() {
        // APPLY BACKGROUND COLOR / IMAGE TO ROOT
        if (main_style.optString("background-color") != null) {
            root.setBackgroundColor(ColorParser.parseColor(main_style.optString("background-color")));
        }

        if (main_style.optString("background-image") != null) {
            String background_image = main_style.optString("background-image");

            Bitmap bitmap = BitmapLoader.getImageBitmap(IPConstants.getKeySafely(background_image), getActivity());

            if (bitmap != null) {
                // The background image is only set when the loader returns a bitmap; otherwise the
                // background colour set above stays.
                root.setBackgroundDrawable(BitmapUtils.bitmapToBitmapDrawable(bitmap));
            }
        }

        if (main_style.optJSONObject("redeem_button") != null) {
            if (main_style.optJSONObject("redeem_button").optString("height") != null) {
                LinearLayout.LayoutParams button_params = (LinearLayout.LayoutParams)
                        button.getLayoutParams();

                // Height is given in dp: "48" on a display with density 2.0 gives 96 px.
                button_params.height = (int) (Float.
                        parseFloat(main_style.optJSONObject("redeem_button").
                                optString("height")) * getResources().getDisplayMetrics().density);

                button.setLayoutParams(button_params);
            }
        }

        if (style_collection.has("inter_line_spacing")) {
            // Stored in pixels: "8" at density 3.0 gives 24 px.
            inter_line_spacing = (int) (getResources().getDisplayMetrics().density *
                    Float.parseFloat(style_collection.optString("inter_line_spacing")));
        }

        if (style_collection.has("inter_item_spacing")) {
            inter_item_spacing = (int) (getResources().getDisplayMetrics().density *
                    Float.parseFloat(style_collection.optString("inter_item_spacing")));
        }

        edge_insets = new int[]{0, 0, 0, 0};
        if (style_collection.has("edge_insets")) {
            try {
                JSONArray edge_insets_array = style_collection.optJSONArray("edge_insets");

                // Each entry is scaled to pixels, then the array is rotated right by one so the
                // last value comes first. At density 1, [10,20,30,40] becomes [40,10,20,30]. A
                // shorter array rotates with zeros in the unfilled places. An array longer than
                // four throws inside the loop, and the rotation is skipped.
                for (int i = 0; i < edge_insets_array.length(); i++) {
                    edge_insets[i] = (int) (getResources().getDisplayMetrics().density *
                            Float.parseFloat(edge_insets_array.optString(i)));
                }

                int temp = edge_insets[3];
                edge_insets[3] = edge_insets[2];
                edge_insets[2] = edge_insets[1];
                edge_insets[1] = edge_insets[0];
                edge_insets[0] = temp;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        collection_paddings = new int[]{0, 0, 0, 0};
        if (style_collection.has("paddings")) {
            try {
                // Same scaling and rotation as edge_insets. Index 0 and index 2 then serve as the
                // left and right padding in both the width calculation and setPadding below.
                JSONArray paddings_array = style_collection.optJSONArray("paddings");

                for (int i = 0; i < paddings_array.length(); i++) {
                    collection_paddings[i] = (int) (getResources().getDisplayMetrics().density *
                            Float.parseFloat(paddings_array.optString(i)));
                }

                int temp = collection_paddings[3];
                collection_paddings[3] = collection_paddings[2];
                collection_paddings[2] = collection_paddings[1];
                collection_paddings[1] = collection_paddings[0];
                collection_paddings[0] = temp;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Usable grid width is the screen width minus the list's left and right paddings and a
        // further 32 dp. At 1080 px, density 3 and zero paddings, this gives 1080 - 96 = 984 px.
        float collections_width = getContext().getResources().getDisplayMetrics().widthPixels -
                collection_paddings[0] - collection_paddings[2]
                - getResources().getDisplayMetrics().density * 32;

        // There is one spacing for each gap between cells and one at each outer edge, hence
        // columns + 1. With 984 px, 4 columns and 24 px spacing: 984 - 120 = 864 px, so cells are
        // 216 px wide.
        float collections_width_minus_margins = collections_width - (inter_item_spacing * (getColumns() + 1));

        // The spacing is applied later as half-margins on every side of each cell, so two
        // neighbouring cells sum to one full spacing.
        grid_item_margin = inter_item_spacing;
        grid_item_width = collections_width_minus_margins / (float) (getColumns());

        // Binds the first non-empty style found under styles.collection.style, tried in the order
        // "#", "collectionView", "tableView". Keys that are empty or missing are skipped, and when
        // none has content the list keeps its default look.
        if (style_collection != null) {
            if (style_collection.optJSONObject("style") != null) {
                if (style_collection.optJSONObject("style").optJSONObject("#") != null) {
                    if (style_collection.optJSONObject("style").optJSONObject("#").length() > 0) {
                        MIAStyler.bindStyle(getContext(), list,
                                style_collection.optJSONObject("style").optJSONObject("#"));
                    } else {
                        if (style_collection.optJSONObject("style").
                                optJSONObject("collectionView") != null) {
                            if (style_collection.optJSONObject("style").
                                    optJSONObject("collectionView").length() > 0) {
                                MIAStyler.bindStyle(getContext(), list,
                                        style_collection.optJSONObject("style").
                                                optJSONObject("collectionView"));
                            } else {
                                if (style_collection.optJSONObject("style").
                                        optJSONObject("tableView") != null) {
                                    if (style_collection.optJSONObject("style").
                                            optJSONObject("tableView").length() > 0) {
                                        MIAStyler.bindStyle(getContext(), list,
                                                style_collection.optJSONObject("style").
                                                        optJSONObject("tableView"));
                                    }
                                }
                            }
                        } else {
                            if (style_collection.optJSONObject("style").
                                    optJSONObject("tableView") != null) {
                                if (style_collection.optJSONObject("style").
                                        optJSONObject("tableView").length() > 0) {
                                    MIAStyler.bindStyle(getContext(), list,
                                            style_collection.optJSONObject("style").
                                                    optJSONObject("tableView"));
                                }
                            }
                        }
                    }
                } else {
                    if (style_collection.optJSONObject("style").
                            optJSONObject("collectionView") != null) {
                        if (style_collection.optJSONObject("style").
                                optJSONObject("collectionView").length() > 0) {
                            MIAStyler.bindStyle(getContext(), list,
                                    style_collection.optJSONObject("style").
                                            optJSONObject("collectionView"));
                        } else {
                            if (style_collection.optJSONObject("style").
                                    optJSONObject("tableView") != null) {
                                if (style_collection.optJSONObject("style").
                                        optJSONObject("tableView").length() > 0) {
                                    MIAStyler.bindStyle(getContext(), list,
                                            style_collection.optJSONObject("style").
                                                    optJSONObject("tableView"));
                                }
                            }
                        }
                    } else {
                        if (style_collection.optJSONObject("style").
                                optJSONObject("tableView") != null) {
                            if (style_collection.optJSONObject("style").
                                    optJSONObject("tableView").length() > 0) {
                                MIAStyler.bindStyle(getContext(), list,
                                        style_collection.optJSONObject("style").
                                                optJSONObject("tableView"));
                            }
                        }
                    }
                }
            }
        }

        list.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // After the rotation, the array holds values in setPadding's left, top, right, bottom
        // order.
        list.setPadding(collection_paddings[0], collection_paddings[1],
                collection_paddings[2], collection_paddings[3]);

        button_paddings = new int[]{0, 0, 0, 0};
        // Values are read from the redeem button's own paddings, but only when the collection
        // style has a paddings key. Missing button paddings throw into the catch, and the button
        // then gets zero padding.
        if (style_collection.has("paddings")) {
            try {
                JSONArray paddings_array = style_redeem_button.optJSONArray("paddings");

                for (int i = 0; i < paddings_array.length(); i++) {
                    button_paddings[i] = (int) (getResources().getDisplayMetrics().density *
                            Float.parseFloat(paddings_array.optString(i)));
                }

                int temp = button_paddings[3];
                button_paddings[3] = button_paddings[2];
                button_paddings[2] = button_paddings[1];
                button_paddings[1] = button_paddings[0];
                button_paddings[0] = temp;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        button.setPadding(button_paddings[0], button_paddings[1],
                button_paddings[2], button_paddings[3]);
    }

    /**
     * Restyles and retitles the redeem button from the current card state, then refreshes the
     * grid. (-1, -1) installs a new grid layout manager and adapter, and any other pair only calls
     * notifyDataSetChanged. The arguments serve only to pick that branch.
     */
    private void bind(int index, int count) {

        // TEXT STYLE IS THE BUTTON STYLE WITHOUT BACKGROUND, BORDER, SHADOW AND TINT KEYS
        JSONObject base = getButtonStyle();
        // Receives every key of the button style except the excluded ones. It is bound to the
        // label in addition to the full style on the button.
        JSONObject enhanced = new JSONObject();

        if (base != null && base.length() > 0) {
            Iterator<String> keys = base.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                Object val = base.opt(key);

                if (!(key.equalsIgnoreCase("hover-background-color") ||
                        key.equalsIgnoreCase("background-color") ||
                        key.equalsIgnoreCase("background-image") ||
                        key.equalsIgnoreCase("linear-gradient") ||
                        key.equalsIgnoreCase("border-radius") ||
                        key.equalsIgnoreCase("shadow-radius") ||
                        key.equalsIgnoreCase("shadow-offset") ||
                        key.equalsIgnoreCase("border-width") ||
                        key.equalsIgnoreCase("border-color") ||
                        key.equalsIgnoreCase("shadow-color") ||
                        key.equalsIgnoreCase("tint-color"))) {

                    try {
                        enhanced.put(key, val);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // The full style goes to the card view and the filtered one to its label, so background,
        // border, shadow and tint appear on the button only once.
        MIAStyler.bindStyle(getContext(), button, base);
        MIAStyler.bindStyle(getContext(), button.findViewById(R.id.text), enhanced);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A used card (redeemed "2" and used_date not "0") ignores taps. A ready card
                // (redeemed "1", or "2" with used_date "0") opens the use_card_pin screen, and any
                // other state opens the stamp pin screen. Both screens receive the private key,
                // and onResume handles the stored pin form.
                if (!(card.optString("redeemed") != null &&
                        card.optString("redeemed").equalsIgnoreCase("2") &&
                        card.optString("used_date") != null &&
                        !card.optString("used_date").equalsIgnoreCase("0"))) {
                    // CARD READY: OPEN PIN INPUT TO USE IT, OTHERWISE PIN INPUT TO ADD STAMPS
                    if ((card.optString("redeemed") != null &&
                            card.optString("redeemed").equalsIgnoreCase("2") &&
                            (card.optString("used_date") == null ||
                                    card.optString("used_date").equalsIgnoreCase("0"))) ||
                            (card.optString("redeemed") != null &&
                                    card.optString("redeemed").equalsIgnoreCase("1"))) {
                        Intent intent = NavigationFactory.getInstance().getIntentByInstance(getContext(),
                                "use_card_pin");
                        Utils.copyBundleValue("isChild", true, intent);
                        Utils.copyBundleValue("card_private_key", card_private_key, intent);
                        NavigationFactory.getInstance().startActivityAfterPermissionRequests(LCCardComponent.this, intent);
                    } else {
                        Intent intent = NavigationFactory.getInstance().getIntentByInstance(getContext(),
                                "pin");
                        Utils.copyBundleValue("isChild", true, intent);
                        Utils.copyBundleValue("card_private_key", card_private_key, intent);
                        NavigationFactory.getInstance().startActivityAfterPermissionRequests(LCCardComponent.this, intent);
                    }
                }
            }
        });

        ((TextView) button.findViewById(R.id.text)).setText(getButtonTitle());

        // BIND DATA IF IS NEEDED
        if (index == -1 && count == -1) {
            // getColumns is called again here and returns the same value that style() used to size
            // the cells, so the cells fill each row.
            list.setLayoutManager(new GridLayoutManager(getContext(),
                    getColumns(), GridLayoutManager.VERTICAL, false));

            list.setAdapter(new LCAdapter());

            // Notifying right after the new adapter is set has no further effect, because the
            // adapter starts empty of views either way.
            list.getAdapter().notifyDataSetChanged();
        } else {
            list.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Chooses used_title, ready_title or add_title from main_style.redeem_button.titles, using the
     * same state tests as the button's click handler, then localizes it. raw stays null when card,
     * main_style or redeem_button is missing.
     */
    private String getButtonTitle() {
        String raw = null;

        if (card != null) {
            if (main_style != null) {
                if (main_style.optJSONObject("redeem_button") != null) {
                    if (card.optString("redeemed") != null &&
                            card.optString("redeemed").equalsIgnoreCase("2") &&
                            card.optString("used_date") != null &&
                            !card.optString("used_date").equalsIgnoreCase("0")) {
                        raw = main_style.optJSONObject("redeem_button").optJSONObject("titles").
                                optString("used_title");

                    } else if ((card.optString("redeemed") != null &&
                            card.optString("redeemed").equalsIgnoreCase("2") &&
                            (card.optString("used_date") == null ||
                                    card.optString("used_date").equalsIgnoreCase("0"))) ||
                            (card.optString("redeemed") != null &&
                                    card.optString("redeemed").equalsIgnoreCase("1"))) {
                        raw = main_style.optJSONObject("redeem_button").optJSONObject("titles").
                                optString("ready_title");

                    } else {
                        raw = main_style.optJSONObject("redeem_button").optJSONObject("titles").
                                optString("add_title");
                    }
                }
            }
        }

        return StringUtils.localizeRaw(getContext(), raw);
    }

    /**
     * Copies default_style["#"], then overlays used_style["#"] or ready_style["#"] depending on
     * the card state. Overlay keys win: a default background-color is replaced by the one in
     * ready_style. A card still collecting stamps gets the defaults alone. Building a new object
     * each call keeps defaultStyle's own keys unchanged between states.
     */
    private JSONObject getButtonStyle() {

        JSONObject base = new JSONObject();
        Iterator<String> keys = defaultStyle.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object val = defaultStyle.opt(key);

            try {
                base.put(key, val);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        JSONObject extra = null;

        if (card != null && style_redeem_button != null) {
            if (card.optString("redeemed") != null &&
                    card.optString("redeemed").equalsIgnoreCase("2") &&
                    card.optString("used_date") != null &&
                    !card.optString("used_date").equalsIgnoreCase("0")) {
                extra = style_redeem_button.optJSONObject("used_style").optJSONObject("#");
            } else if ((card.optString("redeemed") != null &&
                    card.optString("redeemed").equalsIgnoreCase("2") &&
                    (card.optString("used_date") == null ||
                            card.optString("used_date").equalsIgnoreCase("0"))) ||
                    (card.optString("redeemed") != null &&
                            card.optString("redeemed").equalsIgnoreCase("1"))) {
                extra = style_redeem_button.optJSONObject("ready_style").optJSONObject("#");
            }
        }

        if (extra != null) {
            keys = extra.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object val = extra.opt(key);
                try {
                    base.put(key, val);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return base;
    }

    /**
     * Popup texts come from main_style.popup.data and are localized. Any missing level throws
     * inside the try, and the getter returns null. The popup's look is set separately from
     * styles.pop_up.
     */
    private String getPopupTitle() {
        String raw = null;
        try {
            raw = StringUtils.localizeRaw(getContext(),
                    main_style.optJSONObject("popup").optJSONObject("data").optString("title"));
        } catch (Exception e) {

        }
        return raw;
    }

    private String getPopupMessage() {
        String raw = null;
        try {
            raw = StringUtils.localizeRaw(getContext(),
                    main_style.optJSONObject("popup").optJSONObject("data").optString("message"));
        } catch (Exception e) {

        }
        return raw;
    }

    /**
     * button0 is the "use now" action and button1 the "keep" action in showFinishedPopup.
     */
    private String getPopupFirstActionTitle() {
        String raw = null;
        try {
            raw = StringUtils.localizeRaw(getContext(),
                    main_style.optJSONObject("popup").optJSONObject("data").
                            optString("button0_title"));
        } catch (Exception e) {

        }
        return raw;
    }

    private String getPopupSecondActionTitle() {
        String raw = null;
        try {
            raw = StringUtils.localizeRaw(getContext(),
                    main_style.optJSONObject("popup").optJSONObject("data").
                            optString("button1_title"));
        } catch (Exception e) {

        }
        return raw;
    }

    /**
     * An explicit "columns" value wins and is truncated, so "4.0" gives 4. Otherwise the count is
     * derived from cell_size. If neither key is present, or the value does not parse, the result
     * is 0.
     */
    private int getColumns() {
        int columns_count = 0;

        if (style_collection.has("columns")) {
            try {
                columns_count = (int) Float.parseFloat(style_collection.optString("columns"));
            } catch (Exception e) {
                columns_count = 0;
            }
        } else {
            if (style_collection.has("cell_size")) {
                try {
                    StringTokenizer cell_size_split =
                            new StringTokenizer(style_collection.optString("cell_size").
                                    replace("{", "").replace("}", ""), ",");

                    // cell_size is read as "{w,h}" text; only w is used, doubled and scaled.
                    // "{60,60}" at density 3 gives 360 px per column.
                    float width = Float.parseFloat(cell_size_split.nextToken()) * 2 *
                            getResources().getDisplayMetrics().density;

                    // Keeps at least one column when a cell is wider than the screen, which also
                    // keeps the modulo below from dividing by zero.
                    columns_count = Math.max(1, (int) (getResources().getDisplayMetrics().widthPixels / width));

                    // GROW UNTIL THE STAMPS FILL COMPLETE ROWS
                    while (card_stamps_count % columns_count > 0) {
                        // Columns grow until they divide the stamp count. 1080 px / 360 px gives 3
                        // columns; with 10 stamps, 10 % 3 = 1 and 10 % 4 = 2, so the loop stops at
                        // 5. With 0 stamps the count does not change.
                        columns_count++;
                    }
                } catch (Exception e) {

                }
            }
        }
        return columns_count;
    }

    /**
     * Mirrors getColumns for rows, but has no floor of one column. A cell wider than the screen
     * gives 0 columns, the modulo throws, and rows stay 0. Otherwise rows = stamps / columns: 10
     * stamps in 5 columns give 2 rows.
     */
    private int getRows() {
        int rows_count = 0;

        if (style_collection.has("rows")) {
            try {
                rows_count = (int) Float.parseFloat(style_collection.optString("rows"));
            } catch (Exception e) {
                rows_count = 0;
            }
        } else {
            if (style_collection.has("cell_size")) {
                try {
                    StringTokenizer cell_size_split =
                            new StringTokenizer(style_collection.optString("cell_size").
                                    replace("{", "").replace("}", ""), ",");

                    float width = Float.parseFloat(cell_size_split.nextToken()) * 2 *
                            getResources().getDisplayMetrics().density;

                    int columns = (int) (getResources().getDisplayMetrics().widthPixels / width);

                    while (card_stamps_count % columns > 0) {
                        columns++;
                    }

                    rows_count = card_stamps_count / columns;

                } catch (Exception e) {
                }
            }
        }

        return rows_count;
    }

    /**
     * Tags are 1-based, so tag "3" targets position 2. If several entries match, the last one with
     * a non-empty identifier wins. A tag that fails to parse abandons the whole loop, and the
     * standard template is returned even if an earlier entry had matched.
     */
    private String getCellIdentifier(int position) {
        String template = null;
        try {
            for (int i = 0; i < card_custom_cells.length(); i++) {
                JSONObject card_custom_cell = card_custom_cells.optJSONObject(i);
                int tag = (int) Float.parseFloat(card_custom_cell.optString("tag"));
                if (position == tag - 1) {
                    String cell_identifier = card_custom_cell.optString("cell_identifier");
                    if (cell_identifier != null && cell_identifier.length() > 0) {
                        template = cell_identifier;
                    }
                }
            }

            if (template == null) {
                // Thrown so that the catch below also handles the case where no entry matched.
                throw new Exception();
            }
        } catch (Exception e) {
            template = card_standard_template;
        }

        return template;
    }

    /**
     * Returns the first style_cells entry whose identifier equals the template, compared ignoring
     * case, or null when none does.
     */
    private JSONObject getCellDefinition(String template) {
        for (int i = 0; i < style_cells.length(); i++) {
            JSONObject definition = style_cells.optJSONObject(i);
            if (definition != null && definition.optString("identifier") != null) {
                if (definition.optString("identifier").equalsIgnoreCase(template)) {
                    return definition;
                }
            }
        }
        return null;
    }

    /**
     * Resolves the definition's nibname, lowercased, to a layout resource id in this package. The
     * result is 0 when the layout does not exist or the definition is null, because the resulting
     * exception is caught.
     */
    private int getCellView(JSONObject definition) {
        int itemView = 0;

        try {
            itemView = getContext().getResources().
                    getIdentifier(definition.optString("nibname").toLowerCase(),
                            "layout", getContext().getPackageName());
        } catch (Exception e) {

        }

        return itemView;
    }

    /**
     * Null-tolerant so that onBindViewHolder can pass the result of a failed lookup straight
     * through.
     */
    private JSONObject getCellLockedRules(JSONObject definition) {
        if (definition == null) {
            return null;
        } else {
            return definition.optJSONObject("locked_style");
        }
    }

    private JSONObject getCellUnlockedRules(JSONObject definition) {
        if (definition == null) {
            return null;
        } else {
            return definition.optJSONObject("unlocked_style");
        }
    }

    /**
     * Builds a new popup after dismissing any earlier one. Both buttons save the finished card,
     * start a new card and rebuild the grid. Only the first button also marks the card used and
     * raises redeemed_action.
     */
    private void showFinishedPopup() {
        hideDialog();

        lcDialog = new LCDialog(getContext(), R.style.Theme_Dialog);
        lcDialog.setTitle(getPopupTitle());
        lcDialog.setMessage(getPopupMessage());

        lcDialog.setButton0(getPopupFirstActionTitle());
        lcDialog.setButton1(getPopupSecondActionTitle());

        lcDialog.setButton0Listener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Keeps an existing used_date; the date is only written while it reads "0".
                    if (card.optString("used_date") == null || card.optString("used_date").equalsIgnoreCase("0")) {
                        card.put("used_date", "" + System.currentTimeMillis());
                    }
                    card.put("redeemed", "2");
                    wrapper.setCard(card);
                    wrapper.storeCards();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The finished card stays saved in its used state, and a new empty card becomes
                // current and is saved too.
                card = wrapper.initializeNewCard(card_stamps_count,
                        card_standard_template, card_custom_cells);
                wrapper.setCard(card);
                wrapper.storeCards();

                bind(-1, -1);

                hideDialog();

                raiseAction();
            }
        });

        lcDialog.setButton1Listener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Keeping the card sets redeemed to "1" without a used_date, which is the
                    // ready state the button tests for.
                    card.put("redeemed", "1");
                    wrapper.setCard(card);
                    wrapper.storeCards();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                card = wrapper.initializeNewCard(card_stamps_count,
                        card_standard_template, card_custom_cells);
                wrapper.setCard(card);
                wrapper.storeCards();

                bind(-1, -1);

                hideDialog();
            }
        });

        // The popup's styles come from styles.pop_up, separate from the texts read from
        // main_style.popup.
        lcDialog.setStyles(style_pop_up);

        showDialog();
    }

    /**
     * Shows a plain OK dialog; callers pass a null title and a localized message.
     */
    private void showErrorPopup(String title, String message) {

        UXUtils.showOkDialog(getActivity(), title, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Both dialog helpers check isShowing first, so they can be called whatever the popup's
     * current state.
     */
    private void hideDialog() {
        if (lcDialog != null) {
            if (lcDialog.isShowing()) {
                lcDialog.dismiss();
            }
        }
    }

    private void showDialog() {
        if (lcDialog != null) {
            if (!lcDialog.isShowing()) {
                lcDialog.show();
            }
        }
    }

    /**
     * Sends redeemed_action, which carries "from" as set in onCreateView, through the actions
     * manager. Completion is only logged and failure is ignored, so the card's saved state does
     * not depend on the action's outcome.
     */
    private void raiseAction() {
        MIAActionsManager.executeAction(getActivity(), redeemed_action, new BaseAction.OnActionListener() {
            @Override
            public void onActionComplete(String reference) {
                Logger.onChannel(Channel.DEBUG, "# LCCardComponent redeemed_action response : " + reference);
            }

            @Override
            public void onActionFail(String reference) {

            }
        }, getDispatcher());
    }

    /**
     * One cell per stamp. Each position picks its layout from its template, and its locked or
     * unlocked style from the matching unlock_date in card.
     */
    class LCAdapter extends RecyclerView.Adapter<LCViewHolder> {

        public LCAdapter() {
            // Stable ids are simply the positions, which never move because the item count is
            // fixed by card_stamps_count.
            setHasStableIds(true);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * The view type is the layout resource id itself, so cells that share a layout share
         * recycled views. Cells with no resolvable layout all get type 0.
         */
        @Override
        public int getItemViewType(int position) {
            String template = getCellIdentifier(position);
            JSONObject definition = getCellDefinition(template);
            return getCellView(definition);
        }

        @Override
        public int getItemCount() {
            return card_stamps_count;
        }

        @Override
        public LCViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            try {
                // Inflating id 0 or an unknown id throws, and the cellnotfound layout is used
                // instead.
                view = LayoutInflater.from(getContext()).inflate(viewType, parent, false);
            } catch (Exception notFoundException) {
                view = LayoutInflater.from(getContext()).
                        inflate(R.layout.cellnotfound, parent, false);
            }

            GridLayoutManager.LayoutParams params =
                    (GridLayoutManager.LayoutParams) view.getLayoutParams();

            // Cells are square, with both sides set to the width computed in style().
            params.width = (int) grid_item_width;
            params.height = (int) grid_item_width;

            // Half the spacing on every side; with 24 px spacing, each side gets 12 px, so
            // neighbours are 24 px apart.
            params.leftMargin = (int) grid_item_margin / 2;
            params.topMargin = (int) grid_item_margin / 2;
            params.rightMargin = (int) grid_item_margin / 2;
            params.bottomMargin = (int) grid_item_margin / 2;

            view.setLayoutParams(params);

            return new LCViewHolder(view);
        }

        @Override
        public void onBindViewHolder(LCViewHolder holder, int position) {
            JSONObject definition =
                    getCellDefinition(getCellIdentifier(position));

            JSONObject locked = getCellLockedRules(definition);
            JSONObject unlocked = getCellUnlockedRules(definition);

            // Shows the 1-based stamp number: position 0 reads "1".
            holder.tagLabel.setText("" + (position + 1));

            // unlocked_items must have an entry for every position below card_stamps_count. A
            // locked cell opens the stamp pin screen on tap and gets the locked style.
            if (card.optJSONArray("unlocked_items").optJSONObject(position).
                    optString("unlock_date").equalsIgnoreCase("0")) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // OPEN PIN INPUT FOR A LOCKED STAMP
                        Intent intent = NavigationFactory.getInstance().getIntentByInstance(getContext(),
                                "pin");
                        // Marks the pin request as started from a cell rather than from the redeem
                        // button.
                        Utils.copyBundleValue("isChild", true, intent);
                        Utils.copyBundleValue("fromUncompletedCard", true, intent);
                        Utils.copyBundleValue("card_private_key", card_private_key, intent);
                        NavigationFactory.getInstance().startActivityAfterPermissionRequests(LCCardComponent.this, intent);
                    }
                });
                style(holder, locked);
            } else {
                style(holder, unlocked);
            }
        }

        /**
         * The "#" style goes to both the cell and its image, and the image also gets "imageView";
         * the label gets "tagLabel". A missing style becomes an empty object so that each lookup
         * returns null rather than throwing.
         */
        private void style(LCViewHolder holder, JSONObject style) {
            if (style == null) {
                style = new JSONObject();
            }
            MIAStyler.bindStyle(getContext(), holder.itemView, style.optJSONObject("#"));
            MIAStyler.bindStyle(getContext(), holder.tagImage, style.optJSONObject("#"));
            MIAStyler.bindStyle(getContext(), holder.tagImage, style.optJSONObject("imageView"));

            MIAStyler.bindStyle(getContext(), holder.tagLabel, style.optJSONObject("tagLabel"));

            // Clears the image background set by the "#" binding, so that background shows only on
            // the cell itself.
            holder.tagImage.setBackgroundColor(Color.TRANSPARENT);
            holder.tagImage.setBackgroundDrawable(null);
        }
    }

    /**
     * Holds the image and number label that every cell layout is expected to provide under ids
     * tagImage and tagLabel.
     */
    class LCViewHolder extends RecyclerView.ViewHolder {
        public MIAImageView tagImage;
        public TextView tagLabel;

        public LCViewHolder(View itemView) {
            super(itemView);

            tagImage = (MIAImageView) itemView.findViewById(R.id.tagImage);
            tagLabel = (TextView) itemView.findViewById(R.id.tagLabel);
        }
    }
}
