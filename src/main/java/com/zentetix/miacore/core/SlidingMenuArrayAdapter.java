/*
 * Side-menu list adapter. The first constructor leaves the fao string empty, so getView reads
 * SectionListItem objects from mObjDataSet. The second sets fao, and getView then reads maps from
 * mDataSet, though an empty fao still selects the first path. init resolves the two alternating
 * row colours from IPConstants.app_settings. newView inflates a row and caches its children in a
 * ViewHolder. setCustomView paints the row background and then calls bindView, which sets the
 * title, icon and indicator. bindView applies the selected or normal style by comparing
 * actual_pos, set by getView, with selected_position.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.Utils;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

public class SlidingMenuArrayAdapter extends CustomArrayAdapter {

    AppPreference               mAppPreference;
    private String mFao = "";
    /**
     * Index of the highlighted row; the row whose position equals it gets the selected style in
     * bindView.
     */
    private int selected_position = 0;
    /**
     * Position of the row currently being bound; getView sets it because bindView takes no
     * position argument.
     */
    private int actual_pos = 0;
    /**
     * Starts as white for both row types until init replaces it with the configured colours.
     */
    private ColorDrawable[] menuRowColors = new ColorDrawable[] { new ColorDrawable(Color.WHITE), new ColorDrawable(Color.WHITE) };
    private Bitmap row_indicator_image;
    private ImageManager im;

    public SlidingMenuArrayAdapter(Context context, int res, CopyOnWriteArrayList<SectionListItem> items) {
        super(context, res, items);
        Logger.onChannel(Channel.DEBUG, "### instantiating SlidingMenuArrayAdapter 2");
        this.im = new ImageManager(context);
        init();
    }

    public SlidingMenuArrayAdapter(Context context, int res, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet,
            String fao, int selected_position) {
        super(context, res, dataSet, "");
        Logger.onChannel(Channel.DEBUG, "### instantiating SlidingMenuArrayAdapter 1");
        this.selected_position = selected_position;
        this.im = new ImageManager(context);
        mFao = fao;
        init();
    }

    @Override
    public void init() {
        String ROW_COLOR = "app_std_menu_row_table_color";
        String ROW_ALTERNATE_COLOR = "app_std_menu_row_table_alternate_color";

        Logger.onChannel(Channel.DEBUG, "#@@ ROW_COLOR : " + ROW_COLOR);
        Logger.onChannel(Channel.DEBUG, "#@@ ROW_ALTERNATE_COLOR : " + ROW_ALTERNATE_COLOR);

        //READ PROPERTIES FROM SETTINGS
        //PARSING COLOR
        int[] colors = new int[] { Color.WHITE, Color.WHITE };
        // The literal value "clear" (any case) means transparent, and anything else goes to
        // ColorParser; for example "clear" gives Color.TRANSPARENT.
        if (IPConstants.app_settings.containsKey(ROW_COLOR)) {
            colors[0] = (IPConstants.getKeySafely(ROW_COLOR).equalsIgnoreCase("clear")) ? Color.TRANSPARENT : ColorParser
                    .parseColor(IPConstants.getKeySafely(ROW_COLOR));
        }

        if (IPConstants.app_settings.containsKey(ROW_ALTERNATE_COLOR)) {
            colors[1] = (IPConstants.getKeySafely(ROW_ALTERNATE_COLOR).equalsIgnoreCase("clear")) ? Color.TRANSPARENT : ColorParser
                    .parseColor(IPConstants.app_settings.get(ROW_ALTERNATE_COLOR));
        }
        menuRowColors = new ColorDrawable[] { new ColorDrawable(colors[0]), new ColorDrawable(colors[1]) };

        mAppPreference = AppPreference.getInstance(mContext);

        Logger.onChannel(Channel.DEBUG, "### printing dataSet");

        // Debug dump of every entry in mDataSet.
        for (int i=0; i<mDataSet.size(); i++) {
            ConcurrentHashMap<String, String> hashMap = mDataSet.get(i);

            Set<Map.Entry<String, String>> hashSet = hashMap.entrySet();

            Logger.onChannel(Channel.DEBUG, "\t### item(" + i +")");

            for (Map.Entry<String, String> entry : hashSet) {
                Logger.onChannel(Channel.DEBUG, "\t\t### " + entry.getKey() + ", " + entry.getValue());
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Must be set before setCustomView, since bindView compares it with selected_position. For
        // example, with selected_position 2, only the row at position 2 gets the selected style.
        actual_pos = position;
        View view;
        if (convertView == null) {
            view = newView(parent);
        } else {
            view = convertView;
        }

        int type = getItemViewType(position);
        Logger.onChannel(Channel.DEBUG, "### mFao : " + mFao);
        // An empty fao picks the SectionListItem list and a non-empty one picks the map list; a
        // null item at either path leaves the recycled view as it was.
        if (Utils.isEmpty(this.mFao)) {
            final SectionListItem sectItem = (SectionListItem)mObjDataSet.get(position);
            final Map<String, String> currentItem = sectItem.map;

            if (currentItem != null) {
                this.setCustomView(view, type, currentItem);
            }
        } else {
            final ConcurrentHashMap<String, String> currentItem = mDataSet.get(position);

            if (currentItem != null) {
                this.setCustomView(view, type, currentItem);
            }
        }

        return view;
    }


    @Override
    protected void setCustomView(View v, int type, Map<String, String> currentItem) {
        ViewHolder holder = (ViewHolder)v.getTag();
        // type indexes the two-entry colour array; any value outside 0..1 throws, is caught, and
        // leaves the background unchanged. Each ColorDrawable is shared by every row of its type,
        // so setAlpha here affects all of them.
        if (menuRowColors.length > 0) {
            try {
                ColorDrawable color = menuRowColors[type];
                color.setAlpha(alpha);
                holder.rowContainer.setBackgroundDrawable(color);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }

        }
        bindView(v, currentItem);
    }

    @Override
    protected View newView(ViewGroup parent) {
        View view = mInflater.inflate(mRowLayout, parent, false);
        ViewHolder holder = new ViewHolder();
        try {


            holder.icon = (ImageView) view.findViewById(R.id.row_icon);
            holder.tvViewName = (TextView) view.findViewById(R.id.row_title);
            holder.rowContainer = (LinearLayout) view.findViewById(R.id.row_layout);
            holder.selection_container = (LinearLayout) view.findViewById(R.id.selection_container);
            holder.row_indicator = (ImageView) view.findViewById(R.id.row_indicator);

            if (IPConstants.app_settings.containsKey("app_std_menubar_title_table_font_android")) {
                Typeface tvTitleTypeface = FontManager.getInstance(mContext).getFont(
                        IPConstants.getKeySafely("app_std_menubar_title_table_font_android"));
                holder.tvViewName.setTypeface(tvTitleTypeface);
            }


            int left_margin = 0;
            if (IPConstants.app_settings.containsKey("app_std_menubar_title_margin_left")) {

                // A non-integer margin throws NumberFormatException here, so the margin and font
                // size steps below are skipped for this row.
                left_margin = Integer.valueOf(IPConstants.getKeySafely("app_std_menubar_title_margin_left"));

            }

            LinearLayout.LayoutParams selectionParams = (LinearLayout.LayoutParams) holder.selection_container.getLayoutParams();
            selectionParams.setMargins(left_margin, 0, 0, 0);
            holder.selection_container.setLayoutParams(selectionParams);
            if (IPConstants.app_settings.containsKey("app_std_menubar_title_table_font_size")) {
                holder.tvViewName.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_menubar_title_table_font_size")));
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The holder is tagged even after an exception above, so setCustomView and bindView can
        // still read it.
        view.setTag(holder);
        return view;
    }

    @Override
    protected void bindView(View view, Map<String, String> currentItem) {
        try {
            ViewHolder holder = (ViewHolder) view.getTag();
            // The title key is looked up in the settings; if it has no non-empty value, the key
            // itself is shown. For example, a key "menu_home" with no setting displays
            // "menu_home".
            String titleKey = currentItem.get("title_key");
            String titleValue = IPConstants.getKeySafely(titleKey);
            if (titleValue != null && titleValue.length() > 0) {
                holder.tvViewName.setText(titleValue);
            }else {
                holder.tvViewName.setText(titleKey);
            }
            String iconKey = currentItem.get("icon_key");

            // Stays null when no tint colour is set; otherwise both entries hold the same parsed
            // colour.
            int[] colors = null;
            if (IPConstants.app_settings.containsKey("navigation_icon_tint_color")) {
                String str = IPConstants.getKeySafely("navigation_icon_tint_color");
                if (StringUtils.isNotEmpty(str)) {
                    int color = ColorParser.parseColor(IPConstants.getKeySafely("navigation_icon_tint_color"));
                    colors = new int[] { color, color };
                }
            }
            Drawable ico = BitmapLoader.getMaskedImage(IPConstants.getKeySafely(iconKey), mContext, colors);
            if (ico != null) {
                holder.icon.setImageDrawable(ico);
            }

            // The icon is hidden only when "app_std_sidemenu_use_icon" equals "NO", ignoring case.
            if (IPConstants.app_settings.containsKey("app_std_sidemenu_use_icon") && IPConstants.getKeySafely("app_std_sidemenu_use_icon").compareToIgnoreCase("NO")==0) {
                holder.icon.setVisibility(View.GONE);
            }

            // The indicator bitmap is fetched on each bind; if it is missing, the indicator is
            // hidden.
            row_indicator_image = im.getImageF("app_std_side_menu_row_indicator");
            if (row_indicator_image == null) {
                holder.row_indicator.setVisibility(View.GONE);
            } else {
                holder.row_indicator.setImageBitmap(row_indicator_image);
            }

            // Both branches set the background, indicator, font, colour and size, so a recycled
            // row that was once selected is restyled correctly.
            if (actual_pos == selected_position) {

                LayerDrawable bg_drawable = null;
                if (IPConstants.app_settings.containsKey("app_std_side_menu_item_selected_bg_color")) {
                    bg_drawable = StyleJSONParser.parseJSONShape(getContext(), "app_std_side_menu_item_selected_bg_color");
                }

                holder.selection_container.setBackgroundDrawable(bg_drawable);
                holder.row_indicator.setVisibility(View.VISIBLE);
                if (IPConstants.app_settings.containsKey("app_std_menubar_title_table_font_android_selected")) {
                    Typeface tvTitleTypeface = FontManager.getInstance(mContext).getFont(
                            IPConstants.getKeySafely("app_std_menubar_title_table_font_android_selected"));
                    holder.tvViewName.setTypeface(tvTitleTypeface);
                }
                if (IPConstants.app_settings.containsKey("app_std_menubar_title_table_font_color_selected")) {
                    holder.tvViewName.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_menubar_title_table_font_color_selected")));
                }
                if (IPConstants.app_settings.containsKey("app_std_menubar_title_table_font_size_selected")) {
                    holder.tvViewName.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_menubar_title_table_font_size_selected")));
                }
            }else {
                holder.selection_container.setBackgroundDrawable(null);
                holder.row_indicator.setVisibility(View.GONE);
                if (IPConstants.app_settings.containsKey("app_std_menubar_title_table_font_android")) {
                    Typeface tvTitleTypeface = FontManager.getInstance(mContext).getFont(
                            IPConstants.getKeySafely("app_std_menubar_title_table_font_android"));
                    holder.tvViewName.setTypeface(tvTitleTypeface);
                }
                if (IPConstants.app_settings.containsKey("app_std_menubar_title_table_font_color")) {
                    holder.tvViewName.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_menubar_title_table_font_color")));
                }
                if (IPConstants.app_settings.containsKey("app_std_menubar_title_table_font_size")) {
                    holder.tvViewName.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_menubar_title_table_font_size")));
                }
            }

            // Stored under its own tag key, so it does not replace the ViewHolder kept by
            // setTag(Object).
            view.setTag(R.id.uniqueid, currentItem.get("instance_id"));

        }catch(Exception e){e.printStackTrace();}
    }

    @Override
    public Object resolveLayoutItems(Object holder, View view) {
        return null;
    }

    /**
     * Caches a row's child views so findViewById runs once for each inflated row, not on every
     * bind.
     */
    private static class ViewHolder {
        ImageView icon;
        TextView tvViewName;
        LinearLayout rowContainer;
        LinearLayout selection_container;
        ImageView row_indicator;
    }

    public int getSelected_position() {
        return selected_position;
    }

    /**
     * The change shows only when rows are next bound through getView.
     */
    public void setSelected_position(int selected_position) {
        this.selected_position = selected_position;
    }
}
