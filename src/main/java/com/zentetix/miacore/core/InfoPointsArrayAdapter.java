/*
 * Builds and fills the rows of a list whose items are string maps, each row showing an optional
 * icon, a title, an optional subtitle, an optional value and a disclosure icon. getView reuses a
 * recycled row or inflates a new one through newView, which styles fonts, sizes, colors and
 * margins from IPConstants.app_settings once per inflated row and stores a ViewHolder as the
 * view's tag. setCustomView then applies per-type colors, backgrounds and disclosure drawables
 * held in fields inherited from CustomArrayAdapter, and bindView writes the item's own values.
 * Every view must pass through newView first, because setCustomView and bindView both read the
 * ViewHolder from the tag.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

public final class InfoPointsArrayAdapter extends CustomArrayAdapter {

    private int mLevel;

    public InfoPointsArrayAdapter(Context context, int res, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet, int level) {
        super(context, res, dataSet, "");
        mLevel = level;
    }

    @Override
    public void init() {

    }

    /**
     * A recycled convertView is reused as it is, so it must be a row built by newView; the
     * position's view type then picks the per-type colors and drawables in setCustomView.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ConcurrentHashMap<String, String> currentItem = mDataSet.get(position);
        View view;
        if (convertView == null) {
            view = newView(parent);
        } else {
            view = convertView;
        }
        int type = getItemViewType(position);
        setCustomView(view, type, currentItem);
        return view;
    }

    @Override
    public void setCustomView(View v, int type, Map<String, String> currentItem) {

        ViewHolder holder = (ViewHolder) v.getTag();
        // The view type is used directly as an index into title_colors, subtitle_colors and
        // colorDrawables, so every type returned by getItemViewType must be in range for them.
        holder.title.setTextColor(title_colors[type]);
        holder.subtitle.setTextColor(subtitle_colors[type]);

        // A bitmap background is used only when rowBackgrounds has entries and the entry for this
        // type is non-null; otherwise the color path below runs. For example, an empty list or a
        // null entry at type 1 both make type-1 rows fall back to the color drawable.
        int rowBgSize = rowBackgrounds.size();
        boolean isNullBg = false;
        if (rowBgSize > 0) {
            BitmapDrawable bitmap = rowBackgrounds.get(type);
            if (bitmap != null) {
                holder.rowBg.setImageDrawable(bitmap);
            } else {
                isNullBg = true;
            }
        }

        if (rowBgSize == 0 || isNullBg) {
            ColorDrawable color = colorDrawables[type];
            // The same ColorDrawable instance from the array is set on every row of this type, so
            // the adapter's alpha applies to all of them.
            color.setAlpha(this.alpha);
            holder.rowContainer.setBackgroundDrawable(color);
        }

        // With no disclosure drawables, the icon from the row layout is left as inflated.
        if (disclosureIcons.size() > 0) {
            holder.disclosureIcon.setImageDrawable(disclosureIcons.get(type));
        }

        bindView(v, currentItem);
    }

    public View newView(ViewGroup parent) {
        View v = mInflater.inflate(mRowLayout, parent, false);
        ViewHolder holder = new ViewHolder();

        holder.tvIcon = (AwesomeTextView) v.findViewById(R.id.tvicon);
        holder.value = (TextView)v.findViewById(R.id.tvValue);
        holder.title = (TextView) v.findViewById(R.id.name);
        holder.subtitle = (TextView) v.findViewById(R.id.subtitle);
        holder.disclosureIcon = (ImageView) v.findViewById(R.id.disclosure_icon);
        holder.rowContainer = (FrameLayout) v.findViewById(R.id.row_layout);
        holder.rowHolder = (LinearLayout)v.findViewById(R.id.row_holder); 
        holder.rowBg = (ImageView) v.findViewById(R.id.row_bg);

        // Each font and size is applied only when its key is present, so the layout's own styling
        // stays otherwise.
        if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")) {

            FontManager fm = FontManager.getInstance(mContext);
            Typeface tvTitleTypeface = fm.getFont(IPConstants.getKeySafely("app_std_title_table_font_android"));

            holder.title.setTypeface(tvTitleTypeface);
            
        }
        
        if (IPConstants.app_settings.containsKey("app_std_title_table_size")) {
            // Float.valueOf throws NumberFormatException if the stored size is not a number, which
            // would fail the whole row inflation.
            holder.title.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_table_size")));
        }

        // Unlike font and size, the title color is set whether or not its key exists.
        holder.title.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_table_color")));

        if (IPConstants.app_settings.containsKey("app_std_subtitle_table_font_android")) {
            String fontName = IPConstants.getKeySafely("app_std_subtitle_table_font_android");
            FontManager fm = FontManager.getInstance(mContext);
            Typeface tvSubtitleTypeface = fm.getFont(fontName);
            holder.subtitle.setTypeface(tvSubtitleTypeface);
        }

        if (IPConstants.app_settings.containsKey("app_std_subtitle_table_size")) {
            holder.subtitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_subtitle_table_size")));
        }
        holder.subtitle.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_subtitle_table_color")));

        if (IPConstants.app_settings.containsKey("app_std_price_value_table_font_android")) {
            String fontName = IPConstants.getKeySafely("app_std_price_value_table_font_android");
            FontManager fm = FontManager.getInstance(mContext);
            Typeface tvSubtitleTypeface = fm.getFont(fontName);
            holder.value.setTypeface(tvSubtitleTypeface);
        }

        if (IPConstants.app_settings.containsKey("app_std_price_value_table_size")) {
            holder.value.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_price_value_table_size")));
        }

        holder.value.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_price_value_table_color")));

        int left_margin = 0;
        int right_margin = 0;
        // Margins depend on whether the table is full width. With app_std_table_full_width set to
        // "NO" and a left setting of "10", left_margin becomes 32; with any other value or no key
        // it becomes 15. A missing margin key leaves that margin at 0, and a non-integer value
        // throws NumberFormatException.
        if (IPConstants.app_settings.containsKey("app_std_table_full_width")
                && IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase("NO")) {
            if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")) {
                right_margin = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_right_margin_android")) + 20;
            }

            if (IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {
                left_margin = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_left_margin_android")) + 22;
            }
        } else {
            if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")) {
                right_margin = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_right_margin_android")) + 5;
            }

            if (IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {
                left_margin = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_left_margin_android")) + 5;
            }
        }


        // These casts need tvIcon and disclosureIcon to sit inside LinearLayouts in the row
        // layout; the margins are passed to setMargins as raw pixel values.
        LinearLayout.LayoutParams leftParams = (LinearLayout.LayoutParams) holder.tvIcon.getLayoutParams();
        leftParams.setMargins(left_margin, 0, 5, 0);
        holder.tvIcon.setLayoutParams(leftParams);

        LinearLayout.LayoutParams disclosureParams = (LinearLayout.LayoutParams) holder.disclosureIcon.getLayoutParams();
        disclosureParams.setMargins(10, 0, right_margin, 0);
        holder.disclosureIcon.setLayoutParams(disclosureParams);

        // The holder is attached last, once every child is styled, and later calls read it back
        // from this tag.
        v.setTag(holder);
        return v;
    }

    public void bindView(View view, Map<String, String> currentItem) {
        ViewHolder holder = (ViewHolder) view.getTag();
                
        String icon = currentItem.get("icon");
        String color = currentItem.get("color");
        
        // The icon is shown only for a non-empty "icon" entry; an empty or missing "color" falls
        // back to the fixed default color, and the size is always 22.
        if (Utils.isNotEmpty(icon)) {
            holder.tvIcon.setVisibility(View.VISIBLE);
            holder.tvIcon.setIcon(icon);
            if (Utils.isNotEmpty(color)) {
                holder.tvIcon.setIconColor(color);
            } else {
                holder.tvIcon.setIconColor(ColorParser.parseColor("a2000000"));
            }
            holder.tvIcon.setIconSize(22);

        }
        else {
            holder.tvIcon.setVisibility(View.GONE);
        }

        // Upper-casing happens only when the key exists and its value is "YES" in any case;
        // toUpperCase uses the default locale.
        if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase")) {
            String to_uppercase = IPConstants.getKeySafely("app_std_title_table_uppercase");
            if (to_uppercase.equalsIgnoreCase("YES")) {
                holder.title.setText(currentItem.get("title").toUpperCase());
            } else {
                holder.title.setText(currentItem.get("title"));
            }
        }else{
            holder.title.setText(currentItem.get("title"));
        }

        // The subtitle is hidden when the key is absent, when its value is null or empty, or when
        // formatting throws, so a bad subtitle never stops the rest of the row from binding.
        try{  
            if (currentItem.containsKey("subtitle")) {
                String text = currentItem.get("subtitle");
                if (text == null)
                    text = "";
                if (text.length() > 0) {
                    holder.subtitle.setVisibility(View.VISIBLE);
                    holder.subtitle.setText(Utils.capitalizeFirstLetters(text));
                }else{
                    holder.subtitle.setVisibility(View.GONE);
                }
            } else {
                holder.subtitle.setVisibility(View.GONE);
            }
        }catch(Exception e){
            e.printStackTrace();
            holder.subtitle.setVisibility(View.GONE);
        }

        String value = currentItem.get("value");
        // An empty or missing value hides the value view entirely rather than showing blank text.
        if (StringUtils.isNotEmpty(value)) {
            holder.value.setText(value);
            holder.value.setVisibility(View.VISIBLE);
        }else{
            holder.value.setVisibility(View.GONE);
        }

        String section = currentItem.get("section");

        // A non-empty section stores the section and title on the row under separate keyed tags,
        // which leaves the ViewHolder tag intact, and shows the disclosure icon.
        if (StringUtils.isNotEmpty(section)) {
            view.setTag(R.id.id,currentItem.get("section"));
            view.setTag(R.id.title,currentItem.get("title"));
            holder.disclosureIcon.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so rows with and without a
            // section keep the same layout.
            holder.disclosureIcon.setVisibility(View.INVISIBLE);        
        }

    }


    /**
     * Caches the child views found once in newView so that binding a recycled row needs no further
     * findViewById lookups.
     */
    private static class ViewHolder {
        TextView title;
        TextView subtitle;
        TextView value;
        ImageView disclosureIcon;
        LinearLayout rowHolder;
        FrameLayout rowContainer;
        ImageView rowBg;
        AwesomeTextView tvIcon;
    }

    @Override
    public Object resolveLayoutItems(Object returnObj, View newViewObj) {
        return null;
    }

}
