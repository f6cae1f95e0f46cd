/*
 * Binds voucher rows for a list. getView reuses a recycled row or inflates one through newView.
 * setCustomView then applies the colours, row background and disclosure icon chosen by the row's
 * view type, and bindView fills the row from the item's map. newView stores the row's child views
 * in a ViewHolder kept as the row's tag, and both later steps read that tag, so every row must
 * come from newView. Fonts, sizes, margins, colours and image sizes come from the shared
 * IPConstants.app_settings map; per-type drawables, density and the GPS flags are inherited
 * fields.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class VouchersArrayAdapter extends CustomArrayAdapter {
    public VouchersArrayAdapter(Context context, int resource,
                                CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet,
                                boolean wantGPS, boolean hasNet, GPSTracker gpsTracker) {
        super(context, resource, dataSet, wantGPS, hasNet, gpsTracker, "");
    }

    @Override
    public void init() {
        // empty implementation because no needed override parent method
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The item is fetched before any view work; mDataSet is a CopyOnWriteArrayList, so reading
        // it while another thread replaces entries does not throw a
        // ConcurrentModificationException.
        ConcurrentHashMap<String, String> currentItem = mDataSet.get(position);
        View v;
        // A recycled convertView already carries the ViewHolder tag that newView set, so only a
        // brand-new row needs inflating.
        if (convertView == null)
            v = newView(parent);
        else
            v = convertView;
        // The view type is used as an index into title_colors, subtitle_colors and colorDrawables,
        // and as a key into rowBackgrounds and disclosureIcons. Each type the adapter reports
        // therefore needs an entry in every one of these.
        int type = getItemViewType(position);
        setCustomView(v, type, currentItem);
        return v;
    }


    @Override
    public void setCustomView(View v, int type, Map<String, String> currentItem) {
        // This works only for rows built by newView, which is the only place the ViewHolder tag is
        // set.
        ViewHolder holder = (ViewHolder) v.getTag();
        // These per-type colours run on every bind, after newView's colours from settings, so they
        // override them for title and subtitle.
        holder.title.setTextColor(title_colors[type]);
        holder.subtitle.setTextColor(subtitle_colors[type]);
        holder.subtitleExtra.setTextColor(subtitle_colors[type]);

        if (distanceBg != null) {
            holder.distance.setBackgroundDrawable(distanceBg);
        } else {
            //noinspection deprecation
            if (IPConstants.app_settings.containsKey("app_std_distance_border_radius")
                    && IPConstants.app_settings.containsKey("app_std_distance_bg_color")
                    && IPConstants.app_settings.containsKey("app_std_distance_border_color")) {
                // The radius must be a float string; Float.parseFloat throws NumberFormatException
                // otherwise, and nothing here catches it.
                float radius = Float.parseFloat(IPConstants.getKeySafely("app_std_distance_border_radius"));

                int fill = ColorParser.parseColor(IPConstants.getKeySafely("app_std_distance_bg_color"));
                int stroke = ColorParser.parseColor(IPConstants.getKeySafely("app_std_distance_border_color"));

                GradientDrawable distanceBg = CustomGradientDrawable.getShapedDrawable(radius, fill, stroke, 1, null);
                holder.distance.setBackgroundDrawable(distanceBg);
            }
        }


        //row background
        boolean isNullBg = false;
        // Example: with no row backgrounds, or with a null bitmap for this type, the code falls
        // through to the colour drawable. With a bitmap for this type, only the rowBg image is
        // set.
        if (rowBackgrounds.size() > 0) {
            BitmapDrawable bitmap = rowBackgrounds.get(type);
            if (bitmap != null) {
                holder.rowBg.setImageDrawable(bitmap);
            } else {
                isNullBg = true;
            }
        }
        if (rowBackgrounds.size() == 0 || isNullBg) {
            ColorDrawable color = colorDrawables[type];
            // setAlpha mutates the ColorDrawable held in colorDrawables, so every row of this type
            // shares the same alpha.
            color.setAlpha(alpha);
            holder.rowContainer.setBackgroundDrawable(color);
        }
        // setup disclosure icons
        if (disclosureIcons.size() > 0) {
            holder.disclosureIcon.setImageDrawable(disclosureIcons.get(type));
        }
        // Row data is bound last, so item-specific visibility and text are applied after the
        // type-wide styling.
        bindView(v, currentItem);
    }

    /**
     * Holds the row's child views after one findViewById pass in newView, so binding a recycled
     * row needs no further lookups.
     */
    private static class ViewHolder {
        CircularImageView smallpic;
        TextView title;
        TextView subtitle;
        TextView subtitleExtra;
        ImageView disclosureIcon;
        FrameLayout rowContainer;
        ImageView rowBg;
        TextView distance;
    }

    @Override
    public View newView(ViewGroup parent) {
        // attachToRoot is false: the parent's LayoutParams are applied to the inflated row, but
        // adding it is left to the list.
        View v = mInflater.inflate(mRowLayout, parent, false);
        final ViewHolder holder = new ViewHolder();

        holder.smallpic = (CircularImageView) v.findViewById(R.id.smallpic);
        holder.title = (TextView) v.findViewById(R.id.name);
        holder.subtitle = (TextView) v.findViewById(R.id.subtitle);
        holder.subtitleExtra = (TextView) v.findViewById(R.id.subtitleExtra);
        holder.disclosureIcon = (ImageView) v.findViewById(R.id.disclosure_icon);
        holder.rowContainer = (FrameLayout) v.findViewById(R.id.row_layout);
        holder.rowBg = (ImageView) v.findViewById(R.id.row_bg);
        holder.distance = (TextView) v.findViewById(R.id.distance);

        //title font customization

        if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")) {
            Typeface tvTitleTypeface = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_title_table_font_android"));
            holder.title.setTypeface(tvTitleTypeface);
        }

        if (IPConstants.app_settings.containsKey("app_std_title_table_size")) {
            holder.title.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_table_size")));
        }

        // Unlike the font and size, this colour is read without a containsKey check; setCustomView
        // later overrides it with the per-type title colour.
        holder.title.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_table_color")));

        if (IPConstants.app_settings.containsKey("app_std_subtitle_table_font_android")) {
            Typeface tvSubtitleTypeface = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_subtitle_table_font_android"));
            holder.subtitle.setTypeface(tvSubtitleTypeface);
        }

        if (IPConstants.app_settings.containsKey("app_std_subtitle_table_size")) {
            holder.subtitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_subtitle_table_size")));
        }

        holder.subtitle.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_subtitle_table_color")));


        // The margins are used as raw pixels; unlike the picture size below, they are not
        // multiplied by mDensity.
        int left_margin = 0, right_margin = 0;

        // Example: full width set to "NO" with right 10 and left 10 gives right 30 and left 32.
        // Any other value gives 15 and 15. A missing key leaves that margin at 0 in either case.
        if (IPConstants.app_settings.containsKey("app_std_table_full_width")
                && IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase("NO")) {
            if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")) {
                right_margin = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_right_margin_android"))
                        + 20;
            }
            if (IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {
                left_margin = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_left_margin_android")) + 22;
            }
        } else {
            if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")) {
                right_margin = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_right_margin_android"))
                        + 5;
            }
            if (IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {
                left_margin = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_left_margin_android"))
                        + 5;
            }
        }


        // The configured image size is in dp and scaled to pixels: a width of 60 at density 2.0
        // gives 120 px. Both keys must hold integers or Integer.parseInt throws.
        RelativeLayout.LayoutParams pictureParams = new RelativeLayout.LayoutParams(
                Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_width")) * mDensity),
                Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_height")) * mDensity));

        // Only the left margin is configurable; top, right and bottom are fixed at 5 px.
        pictureParams.setMargins(left_margin, 5, 5, 5);
        holder.smallpic.setLayoutParams(pictureParams);

        // The XML layout params are modified in place, so the icon keeps its layout rules and only
        // gets new margins.
        RelativeLayout.LayoutParams disclosureParams = (RelativeLayout.LayoutParams) holder.disclosureIcon.getLayoutParams();

        disclosureParams.setMargins(10, 0, right_margin, 0);

        holder.disclosureIcon.setLayoutParams(disclosureParams);


        // setCustomView and bindView read this tag back, so it must be set before the row is
        // returned.
        v.setTag(holder);
        return v;
    }

    @Override
    public void bindView(View view, Map<String, String> currentItem) {
        ViewHolder holder = (ViewHolder) view.getTag();

        if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase")
                && IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("YES")) {
            // When uppercase is on, the item needs a "title" value, since toUpperCase is called on
            // it directly; it uses the default locale.
            holder.title.setText(currentItem.get("title").toUpperCase());
        } else {
            holder.title.setText(currentItem.get("title"));
        }

        String priceString = currentItem.get("value");
        String currencyString = currentItem.get("currency");

        // The subtitle is shown only when there is a price. Its text comes from the
        // "symboled_currency_end" entry of the formatted map; if that entry is missing, the
        // earlier text stays.
        if (Utils.isNotEmpty(priceString)) {
            holder.subtitle.setVisibility(View.VISIBLE);
            HashMap<String, String> map = Utils.getFormattedCurrencyByCode(mContext, currencyString, priceString);
            if (map != null && map.size() > 0 && map.containsKey("symboled_currency_end")) {
                holder.subtitle.setText(map.get("symboled_currency_end"));
            }
        } else {
            holder.subtitle.setVisibility(View.GONE);
        }

        try {
            String subtitleExtraString = "";
            // A missing or non-numeric status throws here, and the catch below hides the extra
            // line. Statuses 0 and 3 show the expiration date as "valid until", 1 shows the
            // redemption date and 2 the expiry. Any other value leaves the string empty, which
            // also hides the line.
            int status = Integer.valueOf(currentItem.get("status"));
            switch (status) {
                case 0:
                case 3: {
                    subtitleExtraString = mContext.getString(R.string.voucher_valid_until, TimeDateUtils.formatFullDateWithLocale(currentItem.get("expiration_date"), mContext));
                    break;
                }
                case 1: {
                    subtitleExtraString = mContext.getString(R.string.voucher_redempt_at, TimeDateUtils.formatFullDateWithLocale(currentItem.get("redemption_date"), mContext));
                    break;
                }
                case 2: {
                    subtitleExtraString = mContext.getString(R.string.voucher_expried_at, TimeDateUtils.formatFullDateWithLocale(currentItem.get("expiration_date"), mContext));
                    break;
                }
            }
            if (Utils.isNotEmpty(subtitleExtraString)) {
                holder.subtitleExtra.setVisibility(View.VISIBLE);
                holder.subtitleExtra.setText(subtitleExtraString);
            } else {
                holder.subtitleExtra.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Any failure in parsing the status or formatting the date hides the extra line
            // instead of showing stale or partial text.
            e.printStackTrace();
            holder.subtitleExtra.setVisibility(View.GONE);
        }

        boolean showDisclosure;

        // The distance is shown only with network, GPS wanted, a tracker whose fix is not 0,0, and
        // a distance that is non-empty and not "0", "0.0" or "0.00". Example: a fix with "3.456"
        // shows the distance; "0.00", or no network, shows the disclosure icon.
        if (!(hasNet && wantGPS && gpsTracker != null && (gpsTracker.getLatitude() != 0 || gpsTracker.getLongitude() != 0))
                || !currentItem.containsKey("distance") || Utils.isEmpty(currentItem.get("distance"))
                || currentItem.get("distance").equals("0") || currentItem.get("distance").equals("0.00")
                || currentItem.get("distance").equals("0.0")) {
            showDisclosure = true;
        } else {
            showDisclosure = false;
        }
        if (!showDisclosure) {
            String distance = currentItem.get("distance");
            if (Utils.isNotEmpty(distance)) {
                // Here the distance is known to be non-empty, so exactly one of the distance label
                // and the disclosure icon ends up visible after this method.
                setPairVisibility(holder, "distance");
                // Comma-formatted distances are taken as preformatted and shown as they are.
                if (!distance.contains(",")) {

                    try {
                        // The BigDecimal constructor throws NumberFormatException on text that is
                        // not a number. That is caught, and the label then keeps whatever text it
                        // had before.
                        BigDecimal distancebd = NumberUtils.round(new BigDecimal(distance), 2, true);
                        distance = distancebd.toString();
                        holder.distance.setText(distance + " Km");

                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                } else {
                    holder.distance.setText(distance);
                }

            }
        }

        if (showDisclosure) {
            setPairVisibility(holder, "disclosure");
        }

        // Distance styling and placement are applied only while the label is shown. New params
        // with BELOW name and ALIGN_PARENT_RIGHT replace the XML ones only when a right margin is
        // configured.
        if (holder.distance.getVisibility() == View.VISIBLE) {

            if (IPConstants.app_settings.containsKey("app_std_distance_color")) {
                holder.distance.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_distance_color")));
            }

            if (IPConstants.app_settings.containsKey("app_std_distance_size")) {
                holder.distance.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_distance_size")));
            }

            RelativeLayout.LayoutParams distanceParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_distance")) {

                int distance_right_margin = Integer.valueOf(IPConstants.app_settings.get("app_std_table_row_right_margin_distance"));

                distanceParams.setMargins(0, 0, distance_right_margin, 0);

                distanceParams.addRule(RelativeLayout.BELOW, R.id.name);
                distanceParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                holder.distance.setPadding(5, 5, 5, 5);
                holder.distance.setLayoutParams(distanceParams);
            }
        }
        // addRule with the same verb replaces its previous anchor, so repeated binds of a recycled
        // row do not pile up rules.
        RelativeLayout.LayoutParams subtitleParams = (RelativeLayout.LayoutParams) holder.subtitle.getLayoutParams();
        subtitleParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.name);
        subtitleParams.addRule(RelativeLayout.BELOW, R.id.name);

        // Because exactly one of distance and disclosure is visible after the logic above, the
        // subtitle always stops left of whichever one is shown.
        if (holder.distance.getVisibility() == View.VISIBLE) {
            subtitleParams.addRule(RelativeLayout.LEFT_OF, R.id.distance);
        } else {
            if (holder.disclosureIcon.getVisibility() == View.VISIBLE) {
                subtitleParams.addRule(RelativeLayout.LEFT_OF, R.id.disclosure_icon);
            }
        }
        holder.subtitle.setLayoutParams(subtitleParams);

        String imgSmall = currentItem.get("image");
        if (imgSmall != null && imgSmall.length() > 0) {

            // Example: width 60 and height 60 at density 1.5 give "90x90c". The URL is then the
            // base_cdn value, userid, "/90x90c/" and the image name.
            String imageSize = String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_width")) * mDensity)) + "x"
                    + String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_height")) * mDensity)) + "c";
            String imageUrl = IPConstants.getKeySafely("base_cdn") + IPConstants.getKeySafely("userid") + "/" + imageSize + "/" + imgSmall;
            // The border width of 3 is in pixels; the border colour key is read without a
            // containsKey check.
            holder.smallpic.setBorderColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_voucher_list_image_border_color")));
            holder.smallpic.setBorderWidth(3);
            holder.smallpic.loadImage(imageUrl);

        } else {
            // Rows without an image get a transparent background and no picture, so a recycled
            // row does not keep its previous one.
            holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
            holder.smallpic.setImageDrawable(null);
        }
    }

    @Override
    public Object resolveLayoutItems(Object holder, View v) {
        // No needed to implement
        return null;
    }

    /**
     * Shows exactly one of the disclosure icon or the distance label. An empty shownView falls back
     * to the disclosure icon; an unknown non-empty shownView changes nothing.
     */
    private void setPairVisibility(ViewHolder holder, String shownView) {
        // The else branch recurses once with "disclosure", which is non-empty, so the recursion
        // never goes deeper than one call.
        if (Utils.isNotEmpty(shownView)) {
            if (shownView.equalsIgnoreCase("disclosure")) {
                holder.disclosureIcon.setVisibility(View.VISIBLE);
                holder.distance.setVisibility(View.GONE);
            } else if (shownView.equalsIgnoreCase("distance")) {
                holder.disclosureIcon.setVisibility(View.GONE);
                holder.distance.setVisibility(View.VISIBLE);
            }
        } else {
            setPairVisibility(holder, "disclosure");
        }
    }

}
