/*
 * Renders staff rows for a list. getView either reuses a recycled row or has newView inflate one,
 * which caches its child views in a ViewHolder stored as the row's tag and applies fonts, sizes
 * and margins from IPConstants.app_settings. setCustomView then applies the colours, backgrounds
 * and disclosure icon for the row's view type, and finally calls bindView. bindView fills in the
 * name and role, shows either a distance or the disclosure icon, and loads the thumbnail with
 * Glide. The tag must be set by newView before setCustomView or bindView run, since both read the
 * holder from it.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StaffsArrayAdapter extends CustomArrayAdapter {

    /**
     * Caches the row's child views so recycled rows skip findViewById; newView fills it and stores
     * it as the row tag, and setCustomView and bindView read it back.
     */
    private static class ViewHolder {
        ImageView smallpic;
        FrameLayout rowContainer;
        ImageView rowBg;
        TextView title;
        TextView subtitle;
        TextView distance;
        ImageView disclosureIcon;
    }


    /**
     * Passes the GPS flags and tracker to the parent; bindView shows a distance only when hasNet
     * and wantGPS are both true and gps is not null.
     */
    public StaffsArrayAdapter(
            Context context,
            int textViewResourceId,
            CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet,
            final boolean wantGPS,
            final boolean hasNet,
            GPSTracker gps) {
        super(context, textViewResourceId, dataSet, wantGPS, hasNet, gps, "");
        init();
    }

    /**
     * Builds an adapter without GPS data, so it relies on the parent's default flags and tracker.
     */
    public StaffsArrayAdapter(
            Context context,
            int textViewResourceId,
            CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
        super(context, textViewResourceId, dataSet, "");
        init();
    }

    /**
     * Empty hook run by both constructors right after the parent constructor.
     */
    @Override
    public void init() {
        // if you have to add few code while "init" call them here
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ConcurrentHashMap<String, String> currentItem = mDataSet.get(position);

        View v = null;

        // A recycled view already carries the ViewHolder that newView set as its tag.
        if (convertView == null) {
            v = newView(parent);
        } else {
            v = convertView;
        }

        // The row type is the index into title_colors, subtitle_colors, colorDrawables,
        // rowBackgrounds and disclosureIcons.
        int rowType = getItemViewType(position);

        setCustomView(v, rowType, currentItem);
        return v;
    }

    @Override
    public void setCustomView(View v, int rowType, Map<String, String> currentItem) {


        ViewHolder holder = (ViewHolder) v.getTag();

        holder.title.setTextColor(title_colors[rowType]);
        holder.subtitle.setTextColor(subtitle_colors[rowType]);

        // The inherited distanceBg wins; otherwise a rounded shape is built only when the radius,
        // fill and border colour settings are all present, and a non-numeric radius makes
        // parseFloat throw.
        if (distanceBg != null) {
            holder.distance.setBackgroundDrawable(distanceBg);
        } else if (IPConstants.app_settings.containsKey("app_std_distance_border_radius")
                && IPConstants.app_settings.containsKey("app_std_distance_bg_color")
                && IPConstants.app_settings.containsKey("app_std_distance_border_color")) {

            float radius = Float.parseFloat(IPConstants.getKeySafely("app_std_distance_border_radius"));
            int fill = ColorParser.parseColor(IPConstants.getKeySafely("app_std_distance_bg_color"));
            int stroke = ColorParser.parseColor(IPConstants.getKeySafely("app_std_distance_border_color"));
            GradientDrawable distanceBg = CustomGradientDrawable.getShapedDrawable(radius, fill, stroke, 1, null);
            holder.distance.setBackgroundDrawable(distanceBg);
        }

        // When row background images exist, the one for this row type is used; a null entry sets
        // hasExceptRow so that row falls back to a plain colour.
        boolean hasRowBgImg = rowBackgrounds.size() > 0;
        boolean hasExceptRow = false;

        if (hasRowBgImg) {

            BitmapDrawable bitmap = rowBackgrounds.get(rowType);

            if (bitmap != null) {
                holder.rowBg.setImageDrawable(bitmap);
            } else {
                hasExceptRow = true;
            }
        }

        if (!hasRowBgImg || hasExceptRow) {
            // The ColorDrawable comes from the shared array, so setAlpha changes it for every row
            // of this type.
            ColorDrawable color = this.colorDrawables[rowType];
            color.setAlpha(this.alpha);
            holder.rowContainer.setBackgroundDrawable(color);
        }

        if (disclosureIcons.size() > 0) {
            holder.disclosureIcon.setImageDrawable(disclosureIcons.get(rowType));
        }

        // Per-row content is bound last, after the type-level styling.
        bindView(v, currentItem);
    }


    @Override
    public View newView(ViewGroup parent) {

        // Passing false inflates against the parent's layout params without attaching, as an
        // adapter row must.
        View v = mInflater.inflate(mRowLayout, parent, false);

        ViewHolder holder = new ViewHolder();

        holder.smallpic = (ImageView) v.findViewById(R.id.smallpic);
        holder.title = (TextView) v.findViewById(R.id.name);
        holder.subtitle = (TextView) v.findViewById(R.id.subtitle);
        holder.disclosureIcon = (ImageView) v.findViewById(R.id.disclosure_icon);
        holder.rowContainer = (FrameLayout) v.findViewById(R.id.row_layout);
        holder.rowBg = (ImageView) v.findViewById(R.id.row_bg);
        holder.distance = (TextView) v.findViewById(R.id.distance);
        if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")) {
            Typeface tvTitleTypeface = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_title_table_font_android"));
            holder.title.setTypeface(tvTitleTypeface);
        }
        if (IPConstants.app_settings.containsKey("app_std_title_table_size")) {
            holder.title.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_table_size")));
        }
        // Title and subtitle colours are always applied; only font and size depend on their
        // settings being present.
        holder.title.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_table_color")));
        if (IPConstants.app_settings.containsKey("app_std_subtitle_table_font_android")) {
            Typeface tvSubtitleTypeface = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_subtitle_table_font_android"));
            holder.subtitle.setTypeface(tvSubtitleTypeface);
        }
        if (IPConstants.app_settings.containsKey("app_std_subtitle_table_size")) {
            holder.subtitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_subtitle_table_size")));
        }
        holder.subtitle.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_subtitle_table_color")));
        // Margins are raw pixels. If app_std_table_full_width is "NO", the configured values get
        // 20 added on the right and 22 on the left, otherwise 5 on each side; for example, a right
        // setting of "10" gives 30 or 15.
        int left_margin = 0;
        int right_margin = 0;
        if (IPConstants.app_settings.containsKey("app_std_table_full_width") && IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase("NO")) {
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
        // Thumbnail size is the configured width and height scaled by mDensity, e.g. "60" at
        // density 2.0 gives 120 pixels; a non-numeric value makes parseInt throw.
        RelativeLayout.LayoutParams pictureParams = new RelativeLayout.LayoutParams(
                Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_width")) * mDensity),
                Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_height")) * mDensity));
        pictureParams.setMargins(left_margin, 5, 5, 5);
        holder.smallpic.setLayoutParams(pictureParams);
        // Reuses the inflated layout params of the disclosure icon and changes only its margins.
        RelativeLayout.LayoutParams disclosureParams = (RelativeLayout.LayoutParams) holder.disclosureIcon.getLayoutParams();
        disclosureParams.setMargins(10, 0, right_margin, 0);
        holder.disclosureIcon.setLayoutParams(disclosureParams);
        v.setTag(holder);
        return v;
    }

    @Override
    public void bindView(View v, Map<String, String> currentItem) {
        ViewHolder holder = (ViewHolder) v.getTag();

        // The title is uppercased only when the uppercase setting equals "YES", ignoring case.
        if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase") && IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("YES")) {
            holder.title.setText(currentItem.get("name").toUpperCase());
        } else {
            holder.title.setText(currentItem.get("name"));
        }

        // The role is trimmed, and a blank role hides the subtitle; any exception, such as a
        // missing "role" key making trim throw, is logged and also hides it.
        try {
            String subtitleString = currentItem.get("role").trim();
            if (subtitleString.length() == 0 || subtitleString == null) {
                holder.subtitle.setVisibility(View.GONE);
            } else {
                holder.subtitle.setText(Utils.capitalizeFirstLetters(subtitleString));
                holder.subtitle.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            holder.subtitle.setVisibility(View.GONE);
        }

        // The distance replaces the disclosure icon only if there is a network, GPS is wanted, the
        // tracker has a non-zero latitude or longitude, and the item's distance is non-empty and
        // not "0", "0.0" or "0.00".
        Boolean gotoDisclosure = true;

        if (hasNet && wantGPS && gpsTracker != null
                && (gpsTracker.getLatitude() != 0 || gpsTracker.getLongitude() != 0)
                && currentItem.containsKey("distance")
                && !Utils.isEmpty(currentItem.get("distance"))
                && !currentItem.get("distance").equals("0")
                && !currentItem.get("distance").equals("0.00")
                && !currentItem.get("distance").equals("0.0")) {
            gotoDisclosure = false;
        }

        if (!gotoDisclosure) {
            String distance = currentItem.get("distance");
            if (Utils.isNotEmpty(distance)) {
                setPairVisibility(holder, "distance");
                // A distance with a comma is taken as preformatted and shown as it is.
                if (!distance.contains(",")) {
                    try {
                        // A plain number such as "3.456" goes through NumberUtils.round with scale
                        // 2 and is shown with " Km" appended.
                        distance = NumberUtils.round(new BigDecimal(distance), 2, true).toString();
                        holder.distance.setText(distance + " Km");
                    } catch (NumberFormatException e) {
                        // A non-numeric distance is only logged, so the view keeps whatever text
                        // it already had.
                        e.printStackTrace();
                    }
                } else {
                    holder.distance.setText(distance);
                }
            }
        }

        // setPairVisibility shows exactly one of the disclosure icon and the distance.
        if (gotoDisclosure) setPairVisibility(holder, "disclosure");

        // Distance styling runs only when the distance is visible; its layout is replaced, placed
        // below the name and against the right edge, only when a right-margin setting exists.
        if (holder.distance.getVisibility() == View.VISIBLE) {
            if (IPConstants.app_settings.containsKey("app_std_distance_color"))
                holder.distance.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_distance_color")));
            if (IPConstants.app_settings.containsKey("app_std_distance_size"))
                holder.distance.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_distance_size")));
            RelativeLayout.LayoutParams distanceParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_distance")) {
                int distance_right_margin = Integer.valueOf(IPConstants.app_settings.get("app_std_table_row_right_margin_distance"));
                distanceParams.setMargins(0, 0, distance_right_margin, 0);
                distanceParams.addRule(RelativeLayout.BELOW, R.id.name);
                distanceParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                holder.distance.setPadding(5, 5, 5, 5);
                holder.distance.setLayoutParams(distanceParams);
            }
        }

        // The subtitle sits under the name and stops to the left of whichever trailing view is
        // visible, so the two don't overlap.
        RelativeLayout.LayoutParams subtitleParams = (RelativeLayout.LayoutParams) holder.subtitle.getLayoutParams();
        subtitleParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.name);
        subtitleParams.addRule(RelativeLayout.BELOW, R.id.name);

        if (holder.distance.getVisibility() == View.VISIBLE) {
            subtitleParams.addRule(RelativeLayout.LEFT_OF, R.id.distance);
        } else if (holder.disclosureIcon.getVisibility() == View.VISIBLE) {
            subtitleParams.addRule(RelativeLayout.LEFT_OF, R.id.disclosure_icon);
        }

        holder.subtitle.setLayoutParams(subtitleParams);


        String imgSmall = "";

        String imageUrl = "";

        // With no image name the URL stays empty and only the background is cleared. Otherwise the
        // URL is base_cdn + userid + "/" + size + "/" + name, where the size is the scaled pixel
        // pair plus "c", e.g. "120x120c".
        imgSmall = currentItem.get("image").trim();
        if (imgSmall.length() > 0) {
            String imageSize = String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_width")) * mDensity)) + "x" + String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_height")) * mDensity)) + "c";

            imageUrl = IPConstants.getKeySafely("base_cdn") + IPConstants.getKeySafely("userid") + "/" + imageSize + "/" + imgSmall;

            // The image background acts as a border colour unless the setting is "clear".
            if (!IPConstants.getKeySafely("app_std_img_border_color").equals("clear")) {
                holder.smallpic.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_img_border_color")));
            } else {
                holder.smallpic.setBackgroundColor(Color.TRANSPARENT);

            }
        } else {
            holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
        }

        // The app icon is the placeholder shown while Glide loads the row image.
        final Drawable appIcon = ImageUtils.getAppIcon(mContext);


        Glide.with(mContext)
                .load(imageUrl)
                .placeholder(appIcon)
                .into(holder.smallpic);


    }


    /**
     * Always returns null; none of this adapter's own methods call it.
     */
    @Override
    public Object resolveLayoutItems(Object holder, View v) {
        return null;
    }


    /**
     * Shows exactly one of the disclosure icon and the distance. A null or empty status falls back
     * to "disclosure", and any other unmatched status changes nothing.
     */
    private void setPairVisibility(ViewHolder holder, String status) {
        if (Utils.isNotEmpty(status)) {
            if (status.equalsIgnoreCase("disclosure")) {

                holder.disclosureIcon.setVisibility(View.VISIBLE);
                holder.distance.setVisibility(View.GONE);

            } else if (status.equalsIgnoreCase("distance")) {

                holder.disclosureIcon.setVisibility(View.GONE);
                holder.distance.setVisibility(View.VISIBLE);

            }
        } else {

            setPairVisibility(holder, "disclosure");
        }
    }


}
