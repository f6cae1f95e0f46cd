/*
 * Renders list rows for purchasable products, each showing a title, subtitle, price and a
 * thumbnail loaded from a CDN, styled from the global IPConstants.app_settings. getView reuses a
 * recycled row or inflates one through newView, which builds a ViewHolder, applies fonts, sizes,
 * colours and margins, and stores the holder as the view tag. setCustomView then applies
 * per-view-type colours, a background and a disclosure icon, and finally calls bindView to restyle
 * the row, set its tags and fill its texts and image. Both setCustomView and bindView read the
 * holder back from the tag, so every row must first pass through newView.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * Each row's data is a string map read by the keys "title", "subtitle", "price", "image", "value"
 * and "uniqueid".
 */
public final class PuchagesableProductsAdapter extends CustomArrayAdapter {

    /**
     * The row layout resource passed as res is inflated once for each new row in newView.
     */
    public PuchagesableProductsAdapter(Context context, int res, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
        super(context, res, dataSet, "");
    }

    /**
     * Left empty; nothing in this adapter depends on state set up here.
     */
    @Override
    public void init() {
        //here used to initialize class variables if you need them
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The item is looked up by position, so the position must lie within mDataSet.
        final ConcurrentHashMap<String, String> currentItem = mDataSet.get(position);

        View v;
        // A recycled convertView already carries a ViewHolder tag from newView, so only a null
        // view needs inflating.
        if (convertView == null) {
            v = newView(parent);
        } else {
            v = convertView;
        }

        // The view type is used as an index into title_colors, subtitle_colors, colorDrawables,
        // rowBackgrounds and disclosureIcons in setCustomView, so it must be within the range of
        // each.
        int type = getItemViewType(position);
        setCustomView(v, type, currentItem);
        return v;
    }

    @Override
    public View newView(ViewGroup parent) {
        // Passing false for attachToRoot lets the list attach the row itself while the parent's
        // layout params still apply.
        View v = mInflater.inflate(mRowLayout, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.smallpic = (CircularImageView) v.findViewById(R.id.smallpic);
        holder.title = (TextView) v.findViewById(R.id.name);
        holder.subtitle = (TextView) v.findViewById(R.id.subtitle);
        holder.disclosureIcon = (ImageView) v.findViewById(R.id.disclosure_icon);
        holder.rowContainer = (FrameLayout) v.findViewById(R.id.row_layout);
        holder.rowBg = (ImageView) v.findViewById(R.id.row_bg);
        holder.price = (TextView) v.findViewById(R.id.price);

        // Each style key is applied only when it is present, so a missing key keeps the layout's
        // own value. Size values go through Float.valueOf, so a non-numeric setting throws
        // NumberFormatException.
        if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")) {
            Typeface tvTitleTypeface = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_title_table_font_android"));
            holder.title.setTypeface(tvTitleTypeface);
        }
        if (IPConstants.app_settings.containsKey("app_std_title_table_size")) {
            holder.title.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_table_size")));
        }
        if (IPConstants.app_settings.containsKey("app_std_title_table_color")) {
            holder.title.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_table_color")));
        }
        //subtitle
        if (IPConstants.app_settings.containsKey("app_std_subtitle_table_font_android")) {
            Typeface tvSubtitleTypeface = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_subtitle_table_font_android"));
            holder.subtitle.setTypeface(tvSubtitleTypeface);
        }
        if (IPConstants.app_settings.containsKey("app_std_subtitle_table_size")) {
            holder.subtitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_subtitle_table_size")));
        }
        if (IPConstants.app_settings.containsKey("app_std_subtitle_table_color")) {
            holder.subtitle.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_subtitle_table_color")));
        }
        //price
        if (IPConstants.app_settings.containsKey("app_std_price_table_font_android")) {
            Typeface tvSubtitleTypeface = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_price_table_font_android"));
            holder.price.setTypeface(tvSubtitleTypeface);
        }
        if (IPConstants.app_settings.containsKey("app_std_price_table_size")) {
            holder.price.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_price_table_size")));
        }
        if (IPConstants.app_settings.containsKey("app_std_price_table_color")) {
            holder.price.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_price_table_color")));
        }
        // The right-margin setting feeds margin_left and the left-margin setting feeds
        // margin_right. For example, with full width set to "NO" and both settings at 10,
        // margin_left is 30 and margin_right is 32. With any other full-width value, or no key,
        // the same settings give 15 and 15. These are raw pixel values and are not scaled by
        // mDensity.
        int margin_left = 0, margin_right = 0;
        if (IPConstants.app_settings.containsKey("app_std_table_full_width") && IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase("NO")) {
            if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")) {
                margin_left = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_right_margin_android")) + 20;
            }
            if (IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {
                margin_right = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_left_margin_android")) + 22;
            }
        } else {
            if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")) {
                margin_left = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_right_margin_android")) + 5;
            }
            if (IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {
                margin_right = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_left_margin_android")) + 5;
            }
        }
        //image
        RelativeLayout.LayoutParams pictureParams = new RelativeLayout.LayoutParams(Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_width")) * mDensity), Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_height")) * mDensity));
        // margin_right becomes the picture's left margin, with 5 pixels on each of the other
        // sides.
        pictureParams.setMargins(margin_right, 5, 5, 5);
        holder.smallpic.setLayoutParams(pictureParams);

        //disclose icon
        RelativeLayout.LayoutParams disclosureParams = (RelativeLayout.LayoutParams) holder.disclosureIcon.getLayoutParams();
        disclosureParams.setMargins(10, 0, margin_left, 0);
        holder.disclosureIcon.setLayoutParams(disclosureParams);

        // setCustomView and bindView cast this tag back to ViewHolder, so no row may reach them
        // without coming from here.
        v.setTag(holder);
        return v;
    }

    @Override
    public void bindView(View view, Map<String, String> currentItem) {
        // The styling from newView is repeated on every bind. Because bindView runs after
        // setCustomView, a title or subtitle colour found in the settings replaces the per-type
        // colour set there.
        ViewHolder holder = (ViewHolder) view.getTag();

        //title
        if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")) {
            Typeface tvTitleTypeface = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_title_table_font_android"));
            holder.title.setTypeface(tvTitleTypeface);
        }
        if (IPConstants.app_settings.containsKey("app_std_title_table_size")) {
            holder.title.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_table_size")));
        }
        if (IPConstants.app_settings.containsKey("app_std_title_table_color")) {
            holder.title.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_table_color")));
        }
        //subtitle
        if (IPConstants.app_settings.containsKey("app_std_subtitle_table_font_android")) {
            Typeface tvSubtitleTypeface = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_subtitle_table_font_android"));
            holder.subtitle.setTypeface(tvSubtitleTypeface);
        }
        if (IPConstants.app_settings.containsKey("app_std_subtitle_table_size")) {
            holder.subtitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_subtitle_table_size")));
        }
        if (IPConstants.app_settings.containsKey("app_std_subtitle_table_color")) {
            holder.subtitle.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_subtitle_table_color")));
        }
        //price
        if (IPConstants.app_settings.containsKey("app_std_price_table_font_android")) {
            Typeface tvSubtitleTypeface = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_price_table_font_android"));
            holder.price.setTypeface(tvSubtitleTypeface);
        }
        if (IPConstants.app_settings.containsKey("app_std_price_table_size")) {
            holder.price.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_price_table_size")));
        }
        if (IPConstants.app_settings.containsKey("app_std_price_table_color")) {
            holder.price.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_price_table_color")));
        }

        int margin_left = 0, margin_right = 0;
        if (IPConstants.app_settings.containsKey("app_std_table_full_width") && IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase("NO")) {
            if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")) {
                margin_left = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_right_margin_android")) + 20;
            }
            if (IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {
                margin_right = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_left_margin_android")) + 22;
            }
        } else {
            if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")) {
                margin_left = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_right_margin_android")) + 5;
            }
            if (IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {
                margin_right = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_left_margin_android")) + 5;
            }
        }

        // Storing the item's uniqueid, value and title as tags under resource ids lets other code
        // read them from the row view without touching the adapter.
        if (currentItem.containsKey("uniqueid")) {
            view.setTag(R.id.uniqueid, currentItem.get("uniqueid"));
        }
        view.setTag(R.id.id, currentItem.get("value"));
        view.setTag(R.id.titleName, currentItem.get("title"));

        // Everything is made visible first because a recycled row may have had its subtitle, price
        // or picture hidden by an earlier bind.
        holder.title.setVisibility(View.VISIBLE);
        holder.subtitle.setVisibility(View.VISIBLE);
        holder.price.setVisibility(View.VISIBLE);
        holder.smallpic.setVisibility(View.VISIBLE);

        String title = "";
        // Uppercasing happens only when the setting equals "YES", ignoring case. The title is used
        // without a null check, so every item needs a "title" entry on this path.
        if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase") && IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("YES")) {
            title = currentItem.get("title").toUpperCase();
            holder.title.setText(title);
        } else {
            title = currentItem.get("title");
            holder.title.setText(title);
        }

        String subtitle = "";
        // StringUtils.isNotEmpty is false for both null and "", so a missing or empty subtitle
        // hides the view. Otherwise Utils.capitalizeFirstLetters formats the text, and any
        // exception raised along the way also hides the subtitle.
        try {
            subtitle = currentItem.get("subtitle");
            if (StringUtils.isNotEmpty(subtitle)) {
                subtitle = Utils.capitalizeFirstLetters(subtitle);
                holder.subtitle.setText(subtitle);
            } else {
                holder.subtitle.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            holder.subtitle.setVisibility(View.GONE);
        }
        //price
        String price = "";
        try {
            price = currentItem.get("price");
            // The price is shown only when Utils.isNotEmpty accepts it, and it is formatted with
            // the same capitalising helper as the subtitle.
            if (Utils.isNotEmpty(price)) {
                holder.price.setVisibility(View.VISIBLE);
                holder.price.setText(Utils.capitalizeFirstLetters(price));
            } else {
                holder.price.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            holder.subtitle.setVisibility(View.GONE);
        }

        //picture
        String imgSmall = "";
        imgSmall = currentItem.get("image");
        // The URL is base_cdn + userid + "/" + size + "/" + image, where size is the scaled box
        // plus "c". For example, a 60x60 setting at density 2.0 gives "120x120c". An empty image
        // name makes the picture INVISIBLE rather than GONE, so it still takes up its space in the
        // row.
        if (imgSmall.length() > 0) {
            String imageSize = String.valueOf(Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_width")) * mDensity)) + "x" + String.valueOf(Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_height")) * mDensity)) + "c";
            String images = IPConstants.getKeySafely("base_cdn") + IPConstants.getKeySafely("userid") + "/" + imageSize + "/" + imgSmall;
            holder.smallpic.setBorderColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_voucher_list_image_border_color")));
            holder.smallpic.setBorderWidth(3);
            holder.smallpic.loadImage(images);
        } else {
            holder.smallpic.setBackgroundColor(0);
            holder.smallpic.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void setCustomView(View v, int type, Map<String, String> currentItem) {
        ViewHolder holder = (ViewHolder) v.getTag();
        // Per-type colours are set here, but bindView runs afterwards and may override them from
        // the settings.
        holder.title.setTextColor(title_colors[type]);
        holder.subtitle.setTextColor(subtitle_colors[type]);

        boolean setDefBgColors = false;
        // When row backgrounds are configured, the bitmap for this type is used. If that entry is
        // null, the row falls back to the colour drawable, just as it does when there are no
        // backgrounds at all.
        if (rowBackgrounds.size() > 0) {
            BitmapDrawable bitmap = rowBackgrounds.get(type);
            if (bitmap != null) {
                holder.rowBg.setImageDrawable(bitmap);
            } else {
                setDefBgColors = true;
            }
        }

        if (rowBackgrounds.size() == 0 || setDefBgColors) {
            ColorDrawable color = colorDrawables[type];
            // colorDrawables[type] is the same object for every row of this type, so setting its
            // alpha affects all of them.
            color.setAlpha(alpha);
            holder.rowContainer.setBackgroundDrawable(color);
        }

        // The layout's own disclosure icon is replaced only when icons have been configured.
        if (disclosureIcons.size() > 0) {
            holder.disclosureIcon.setImageDrawable(disclosureIcons.get(type));
        }
        // Binding runs last so that item data and the settings-based styling are applied on top of
        // the per-type look.
        bindView(v, currentItem);
    }

    @Override
    public Object resolveLayoutItems(Object holder, View view) {
        return null;
    }

    /**
     * Caches the findViewById results from newView so that binding a recycled row needs no further
     * lookups.
     */
    private static class ViewHolder {
        CircularImageView smallpic;
        ImageView disclosureIcon;
        TextView title, subtitle, price;
        FrameLayout rowContainer;
        ImageView rowBg;
    }

}
