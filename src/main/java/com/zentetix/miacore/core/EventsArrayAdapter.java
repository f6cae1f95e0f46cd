/*
 * Binds event rows, each a map of string fields, to recycled list row views whose look comes from
 * the app_settings keys. getView reuses a row or inflates one with newView, which builds a
 * ViewHolder and applies the fonts, sizes and picture layout once per view. setCustomView then
 * applies per-view-type colors and icons. bindView fills the texts, date and city-or-category
 * labels, row background, distance-or-disclosure slot and picture. The icon lists loaded in init
 * are indexed by view type. getView must store position before binding, because bindView reads
 * that field to find the type.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.text.WordUtils;

public final class EventsArrayAdapter extends CustomArrayAdapter {


    /**
     * Icons for the date label, indexed by the row's view type: entry 0 comes from the primary
     * calendar key and entry 1 from the alternate key when that key exists.
     */
    private ArrayList<BitmapDrawable> dateIcons = new ArrayList<BitmapDrawable>();
    /**
     * Filled by init only when labels are not locations; setCustomView indexes it by view type in
     * the same way as the date icons.
     */
    private ArrayList<BitmapDrawable> categoryIcons = new ArrayList<BitmapDrawable>();
    /**
     * Filled by init only when the label-is-location setting is YES; holds the primary icon, then
     * the optional alternate.
     */
    private ArrayList<BitmapDrawable> locationIcons = new ArrayList<BitmapDrawable>();
    /**
     * Empty unless the second constructor gets a title. When non-empty, bindView compares it with
     * the "ocurrent" tab string to choose between the start date and an "until" stop date.
     */
    private String mPageTitle = "";
    /**
     * When true, the second label shows the item's "city" with a location icon; otherwise it shows
     * "category" with a category icon. Nothing in this class resets it to false.
     */
    private boolean labelIsLocation;

    /**
     * Builds the adapter without GPS data, so mPageTitle stays empty and bindView formats only the
     * start date for the first label.
     */
    public EventsArrayAdapter(Context context, int textViewResourceId, CopyOnWriteArrayList<ConcurrentHashMap<String,String>> items) {
        super(context, textViewResourceId, items, "");

        init();
    }

    /**
     * The network flag, GPS wish and tracker go to the base class; bindView shows a distance only
     * when all three are usable and the tracker has a non-zero position.
     */
    public EventsArrayAdapter(Context context, int resource, CopyOnWriteArrayList<ConcurrentHashMap<String,String>> aData, boolean wantGPS, boolean hasNet, GPSTracker gps, String pageTitle) {
        super(context, resource, aData, wantGPS, hasNet, gps, "");
        mPageTitle = pageTitle;
        init();
    }

    /**
     * Loads label icons as bitmaps only when hasLabelImage is set; otherwise setCustomView falls
     * back to key-named text icons and these lists stay empty.
     */
    @Override
    public void init() {

        if (hasLabelImage) {
            dateIcons.add((BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_calendar_svc_ico"), mContext));
            if (IPConstants.app_settings.containsKey("app_calendar_svc_ico_alternate"))
                dateIcons.add((BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_calendar_svc_ico_alternate"), mContext));



            // The location flag is set here only inside the label-image branch, which is why
            // setCustomView checks the same setting again for rows without label images.
            if (IPConstants.app_settings.containsKey("app_eventlist_label_is_locationname") && IPConstants.getKeySafely("app_eventlist_label_is_locationname").equalsIgnoreCase("YES")) {
                labelIsLocation = true;
            }

            if (labelIsLocation) {
                locationIcons.add((BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_location_svc_ico"), mContext));
                // The location-alternate key decides whether the alternate location icon is loaded
                // and supplies the image.
                if (IPConstants.app_settings.containsKey("app_location_svc_ico_alternate"))
                    locationIcons.add((BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_location_svc_ico_alternate"), mContext));
            } else {
                // Category icons are loaded only when labels are not locations, so categoryIcons
                // and locationIcons are never both filled.
                categoryIcons.add((BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_category_svc_ico"), mContext));
                if (IPConstants.app_settings.containsKey("app_category_svc_ico_alternate"))
                    categoryIcons.add((BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_category_svc_ico_alternate"), mContext));
            }
        }


    }

    /**
     * Stores position in the field first, since bindView later calls getItemViewType(position) on
     * that field rather than taking the index as an argument.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        this.position = position;

        View v = convertView;

        Map<String, String> currentItem=mDataSet.get(position);

        // A recycled convertView already carries its ViewHolder tag from newView, so inflation and
        // the one-time styling happen only for new rows.
        if (v == null) {
            v = newView(parent);

        }

        // The view type indexes every per-type color array and icon list that setCustomView reads.
        int type = getItemViewType(position);

        setCustomView(v, type, currentItem);

        //tag for filter
        v.setTag(R.id.uniqueid, currentItem.get("uniqueid"));

        return v;

    }


    /**
     * Expects a row made by newView, because the ViewHolder is read back from the view's plain
     * tag. Applies the per-type colors and icons, calls bindView, and then applies the
     * hide-label-icon setting last so it overrides what bindView set.
     */
    @Override
    protected void setCustomView(View v, int type, Map<String, String> currentItem) {
        ViewHolder holder = (ViewHolder) v.getTag();

        holder.title.setTextColor(title_colors[type]);
        holder.subtitle.setTextColor(subtitle_colors[type]);
        holder.subtitleExtra.setTextColor(subtitle_extra_colors[type]);
        holder.tvLabel1.setTextColor(label_colors[type]);
        holder.tvLabel2.setTextColor(label_colors[type]);

        // The label icon color is applied only when listLabelColors has an entry for this type.
        // For example, with two colors, types 0 and 1 get one and type 2 keeps its earlier color.
        if (listLabelColors.size() > type) {
            holder.label1TvIcon.setTextColor(listLabelColors.get(type));
        }
        if (listLabelColors.size() > type) {
            holder.label2TvIcon.setTextColor(listLabelColors.get(type));
        }

        // A prepared distanceBg is preferred. Otherwise a rounded background with a stroke width
        // of 1 is built on each bind, but only when all three distance style keys exist.
        if (distanceBg != null) {
            holder.distance.setBackgroundDrawable(distanceBg);
        } else {
            if (IPConstants.app_settings.containsKey("app_std_distance_border_radius") && IPConstants.app_settings.containsKey("app_std_distance_bg_color") && IPConstants.app_settings.containsKey("app_std_distance_border_color")) {
                float radius = Float.parseFloat(IPConstants.getKeySafely("app_std_distance_border_radius"));
                int fill = ColorParser.parseColor(IPConstants.getKeySafely("app_std_distance_bg_color"));
                int stroke = ColorParser.parseColor(IPConstants.getKeySafely("app_std_distance_border_color"));
                GradientDrawable distanceBg = CustomGradientDrawable.getShapedDrawable(radius, fill, stroke, 1, null);
                holder.distance.setBackgroundDrawable(distanceBg);
            }
        }
        // With label images loaded, the date icon is the bitmap for this type; otherwise the text
        // icon draws the "icon_date_calendar" glyph at size 12.
        if (hasLabelImage && dateIcons.size() > 0) {
            holder.label1Icon.setImageDrawable(dateIcons.get(type));
        } else {
            holder.label1TvIcon.setIconByKey("icon_date_calendar");
            holder.label1TvIcon.setIconSize(12);
        }


        // Re-reads the setting on each bind, so location labels also work when hasLabelImage is
        // false and init skipped this check.
        if (IPConstants.app_settings.containsKey("app_eventlist_label_is_locationname") && IPConstants.getKeySafely("app_eventlist_label_is_locationname").equalsIgnoreCase("YES")) {
            labelIsLocation = true;
        }
        if (hasLabelImage) {
            if (labelIsLocation) {
                holder.label2Icon.setImageDrawable(locationIcons.get(type));
            } else {
                holder.label2Icon.setImageDrawable(categoryIcons.get(type));
            }

        } else {
            if (labelIsLocation) {
                holder.label2TvIcon.setIconByKey("icon_marker_location");

            } else {
                holder.label2TvIcon.setIconByKey("icon_category");

            }
            holder.label2TvIcon.setIconSize(12);
        }

        // The disclosure icon image is set only when the base class has disclosure icons; bindView
        // still decides whether it is visible.
        if (disclosureIcons.size() > 0) {
            holder.disclosureIcon.setImageDrawable(disclosureIcons.get(type));
        }

        // bindView runs after the icons are set and chooses which of them are visible for this
        // item's data.
        bindView(v, currentItem);

        // Runs after bindView, so these GONE settings win over the visibility bindView chose. The
        // 10 dp side padding is converted to pixels by screen density, for example 20 px at
        // density 2, and the label colors come from the date and category label keys.
        if (IPConstants.app_settings.containsKey("app_std_hide_label_icon") && IPConstants.getKeySafely("app_std_hide_label_icon").compareToIgnoreCase("YES") == 0) {
            holder.label1TvIcon.setVisibility(View.GONE);
            holder.label2Icon.setVisibility(View.GONE);
            holder.label2TvIcon.setVisibility(View.GONE);
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, mContext.getResources().getDisplayMetrics());
            holder.tvLabel1.setPadding(padding, holder.tvLabel1.getPaddingTop(), padding, holder.tvLabel1.getPaddingBottom());
            holder.tvLabel2.setPadding(padding, holder.tvLabel2.getPaddingTop(), padding, holder.tvLabel2.getPaddingBottom());

            int tvLabel1_bg = ColorParser.parseColor(IPConstants.getKeySafely("app_std_label_date_bg_color"));
            int tvLabel2_bg = ColorParser.parseColor(IPConstants.getKeySafely("app_std_label_category_bg_color"));
            int tvLabel1_txt_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_label_date_text_color"));
            int tvLabel2_txt_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_label_category_text_color"));

            holder.tvLabel1.setBackgroundColor(tvLabel1_bg);
            holder.tvLabel2.setBackgroundColor(tvLabel2_bg);
            holder.tvLabel1.setTextColor(tvLabel1_txt_color);
            holder.tvLabel2.setTextColor(tvLabel2_txt_color);
        }

    }

    /**
     * Inflates the row layout against the parent without attaching it. Collects the subviews into
     * a ViewHolder and applies the styling that does not depend on the item, so recycled rows skip
     * this work.
     */
    @Override
    protected View newView(ViewGroup parent) {
        View v = mInflater.inflate(mRowLayout, parent, false);
        ViewHolder holder = new ViewHolder();

        holder.smallpic = (ImageView) v.findViewById(R.id.smallpic);
        holder.title = (TextView) v.findViewById(R.id.name);
        holder.subtitle = (TextView) v.findViewById(R.id.subtitle);
        holder.subtitleExtra = (TextView) v.findViewById(R.id.subtitle_extra);
        holder.tvLabel1 = (TextView) v.findViewById(R.id.label1);
        holder.tvLabel2 = (TextView) v.findViewById(R.id.label2);
        holder.label1Icon = (ImageView) v.findViewById(R.id.row_icon_1);
        holder.label2Icon = (ImageView) v.findViewById(R.id.row_icon_2);
        holder.label1TvIcon = (AwesomeTextView) v.findViewById(R.id.row_tvicon_1);
        holder.label2TvIcon = (AwesomeTextView) v.findViewById(R.id.row_tvicon_2);
        holder.disclosureIcon = (ImageView) v.findViewById(R.id.disclosure_icon);
        holder.rowBg = (ImageView) v.findViewById(R.id.row_bg);
        holder.rowContainer = (FrameLayout) v.findViewById(R.id.row_layout);
        holder.distance = (TextView) v.findViewById(R.id.distance);
        holder.tableLabel = (TableLayout) v.findViewById(R.id.row_details);

        // Font and size are applied only when their keys exist; the title color below is parsed
        // even when its key is absent.
        if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")) {
            Typeface tvTitleTypeface = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_title_table_font_android"));
            holder.title.setTypeface(tvTitleTypeface);
        }
        if (IPConstants.app_settings.containsKey("app_std_title_table_size")) {
            holder.title.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_table_size")));
        }
        holder.title.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_table_color")));


        if (IPConstants.app_settings.containsKey("app_std_subtitle_table_font_android")) {
            String fontName = IPConstants.getKeySafely("app_std_subtitle_table_font_android");
            Typeface tvSubtitleTypeface = FontManager.getInstance(mContext).getFont(fontName);
            holder.subtitle.setTypeface(tvSubtitleTypeface);
        }

        if (IPConstants.app_settings.containsKey("app_std_subtitle_table_size")) {
            holder.subtitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_subtitle_table_size")));
        }

        holder.subtitle.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_subtitle_table_color")));

        if (IPConstants.app_settings.containsKey("app_std_subtitle_extra_table_font_android")) {
            String fontName = IPConstants.getKeySafely("app_std_subtitle_extra_table_font_android");
            Typeface tvSubtitleTypeface = FontManager.getInstance(mContext).getFont(fontName);
            holder.subtitleExtra.setTypeface(tvSubtitleTypeface);
        }


        if (IPConstants.app_settings.containsKey("app_std_subtitle_extra_table_size")) {
            holder.subtitleExtra.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_subtitle_extra_table_size")));
        }

        if (IPConstants.app_settings.containsKey("app_std_subtitle_extra_table_color")) {
            holder.subtitleExtra.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_subtitle_extra_table_color")));
        }

        if (IPConstants.app_settings.containsKey("app_std_label_table_font_android")) {
            Typeface tvLabelTypeface = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_label_table_font_android"));
            holder.tvLabel1.setTypeface(tvLabelTypeface);
            holder.tvLabel2.setTypeface(tvLabelTypeface);
        }


        // The picture's left margin is 0 unless both row margin keys exist. Full-width mode, the
        // default unless the key says NO, adds 5 to the left-margin setting and the NO mode adds
        // 22. For example, a setting of 10 gives 15 or 32 px.
        int left_margin = 0;

        if (!IPConstants.app_settings.containsKey("app_std_table_full_width") || !IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase("NO")) {
            if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android") && IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {
                left_margin = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_left_margin_android"));
                left_margin = left_margin + 5;
            }

        } else {
            if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android") && IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {

                left_margin = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_left_margin_android"));
                left_margin = left_margin + 22;
            }

        }

        // The picture size is the width and height settings multiplied by mDensity and rounded to
        // whole pixels; for example, 60 × 1.5 gives 90 px. Both keys must hold integers, or
        // parseInt throws.
        RelativeLayout.LayoutParams pictureParams = new RelativeLayout.LayoutParams(Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_width")) * mDensity), Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_height")) * mDensity));
        int right_margin = 5;
        int top_margin = 5;
        int bottom_margin = 5;
        pictureParams.setMargins(left_margin, top_margin, right_margin, bottom_margin);
        holder.smallpic.setLayoutParams(pictureParams);

        // setCustomView and bindView read this holder back from the plain tag; getView uses a
        // separate keyed tag for the unique id, so the two do not collide.
        v.setTag(holder);
        return v;
    }

    /**
     * Rows are recycled, so every view is set both visible and hidden here from the item's data
     * instead of relying on the layout defaults. The order matters: the iconless setting overrides
     * the label icon choices, and the distance visibility decides the later layout anchors.
     */
    @Override
    protected void bindView(View view, Map<String, String> currentItem) {
        ViewHolder holder = (ViewHolder) view.getTag();
        String titleString = currentItem.get("title");
        // An empty title is hidden, and a non-empty title is made visible again for recycled rows.
        if (Utils.isEmpty(titleString)) {
            holder.title.setVisibility(View.GONE);
        } else {
            holder.title.setVisibility(View.VISIBLE);
            // Uppercasing applies only to the displayed text; the item map keeps its original
            // title.
            if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase") && IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("YES")) {
                holder.title.setText(titleString.toUpperCase());
            } else {
                holder.title.setText(titleString);
            }
        }

        String subtitleString = currentItem.get("subtitle");
        if (Utils.isEmpty(subtitleString)) {
            holder.subtitle.setVisibility(View.GONE);
        } else {
            holder.subtitle.setVisibility(View.VISIBLE);
            holder.subtitle.setText(currentItem.get("subtitle"));
        }

        String subtitleExtraString = currentItem.get("subtitle_extra");

        if (Utils.isEmpty(subtitleExtraString)) {
            holder.subtitleExtra.setVisibility(View.GONE);
        } else {
            holder.subtitleExtra.setVisibility(View.VISIBLE);
            holder.subtitleExtra.setText(subtitleExtraString);
        }

        // The first label draws on both "date" and "date_stop", and the second label on "city" or
        // "category" depending on labelIsLocation.
        String label1String = "";
        String label1ExtraString = "";
        String label2String = "";
        label1String = currentItem.get("date");
        label1ExtraString = currentItem.get("date_stop");
        if (labelIsLocation) {
            label2String = currentItem.get("city");
        } else {
            label2String = currentItem.get("category");
        }

        // The date label is hidden only when both start and stop dates are empty; one of them is
        // enough to show it.
        if (Utils.isEmpty(label1String) && Utils.isEmpty(label1ExtraString)) {
            holder.tvLabel1.setVisibility(View.GONE);
            holder.label1Icon.setVisibility(View.GONE);
            holder.label1TvIcon.setVisibility(View.GONE);
        } else {
            if (hasLabelImage) {
                holder.label1Icon.setVisibility(View.VISIBLE);
                holder.label1TvIcon.setVisibility(View.GONE);
            } else {
                holder.label1Icon.setVisibility(View.GONE);
                holder.label1TvIcon.setVisibility(View.VISIBLE);
                holder.tvLabel1.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                holder.label1TvIcon.setGravity(Gravity.LEFT | Gravity.BOTTOM);
            }
            holder.tvLabel1.setVisibility(View.VISIBLE);

            // With a page title, the "ocurrent" tab shows "until" plus the formatted stop date,
            // and any other tab shows the formatted start date. For example, an item with only a
            // start date on the "ocurrent" tab keeps the label visible with empty text. Without a
            // page title, only the start date is used.
            String dateText = "";
            if (Utils.isNotEmpty(mPageTitle)) {
                String occurantTitle = mContext.getString(R.string.app_events_tab_name_ocurrent);
                if (Utils.isNotEmpty(label1String) && !mPageTitle.equalsIgnoreCase(occurantTitle)) {
                    dateText = TimeDateUtils.formatDateWithLocale2(label1String, mContext);
                } else if (Utils.isNotEmpty(label1ExtraString) && mPageTitle.equalsIgnoreCase(occurantTitle)) {
                    dateText = mContext.getString(R.string.until) + " " + TimeDateUtils.formatDateWithLocale2(label1ExtraString, mContext);
                }
            } else {
                if (Utils.isNotEmpty(label1String)) {
                    dateText = TimeDateUtils.formatDateWithLocale2(label1String, mContext);
                }
            }
            holder.tvLabel1.setText(dateText);
        }



        if (Utils.isEmpty(label2String)) {
            holder.tvLabel2.setVisibility(View.GONE);
            holder.label2Icon.setVisibility(View.GONE);
            holder.label2TvIcon.setVisibility(View.GONE);
        } else {
            if (hasLabelImage) {
                holder.label2Icon.setVisibility(View.VISIBLE);
                holder.label2TvIcon.setVisibility(View.GONE);
            } else {
                holder.label2Icon.setVisibility(View.GONE);
                holder.label2TvIcon.setVisibility(View.VISIBLE);
                holder.tvLabel2.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                holder.label2TvIcon.setGravity(Gravity.LEFT | Gravity.BOTTOM);
            }

            holder.tvLabel2.setVisibility(View.VISIBLE);

            // Lowercases and then capitalizes each whitespace-separated word, so "NEW YORK" or
            // "new york" both display as "New York".
            holder.tvLabel2.setText(WordUtils.capitalize(label2String.toLowerCase()));
        }






        // Iconless label settings
        if (IPConstants.app_settings.containsKey("iconless_label_settings") && IPConstants.getKeySafely("iconless_label_settings").equalsIgnoreCase("YES")) {
            // Hides all four label icons after the choices above, and sets the date label's right
            // margin to 5 px. The cast requires tvLabel1 to sit inside a TableRow in the row
            // layout.
            holder.label1Icon.setVisibility(View.GONE);
            holder.label2Icon.setVisibility(View.GONE);
            holder.label1TvIcon.setVisibility(View.GONE);
            holder.label2TvIcon.setVisibility(View.GONE);

            TableRow.LayoutParams dateLabelParams = (TableRow.LayoutParams) holder.tvLabel1.getLayoutParams();
            dateLabelParams.setMargins(0, 0, 5, 0);
            holder.tvLabel1.setLayoutParams(dateLabelParams);

            holder.tvLabel1.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_label_date_text_color")));
            holder.tvLabel1.setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_label_date_bg_color")));

            holder.tvLabel2.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_label_category_text_color")));
            holder.tvLabel2.setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_label_category_bg_color")));

            holder.tvLabel1.setPadding(5, 3, 5, 3);
            holder.tvLabel2.setPadding(5, 3, 5, 3);
        }

        // Uses the position field that getView stored just before this bind, so it matches the
        // type setCustomView used.
        int type = getItemViewType(position);

        // A bitmap background is used when the list has one for this type. When the item has both
        // subtitle and subtitle_extra, a new bitmap is created 15 dp taller to fit the extra line,
        // for example 30 px more at density 2, so a 100 px image becomes 130 px.
        int rowBgSize = rowBackgrounds.size();
        boolean isNullBg = false;
        if (rowBgSize > 0) {
            BitmapDrawable rowBackground = rowBackgrounds.get(type);
            if (rowBackground != null) {
                if (currentItem.containsKey("subtitle_extra")) {
                    if (Utils.isNotEmpty(currentItem.get("subtitle")) && Utils.isNotEmpty(currentItem.get("subtitle_extra"))) {
                        Bitmap b = rowBackground.getBitmap();
                        int extra = 15;
                        if (mDensity > 0) {
                            extra = Math.round(extra * mDensity);
                        }
                        Bitmap bigger = Bitmap.createScaledBitmap(b, b.getWidth(), b.getHeight() + extra, true);
                        rowBackground = new BitmapDrawable(mContext.getApplicationContext().getResources(), bigger);
                        holder.rowBg.setImageDrawable(rowBackground);
                    } else {
                        holder.rowBg.setImageDrawable(rowBackground);
                    }
                } else {
                    holder.rowBg.setImageDrawable(rowBackground);
                }
            } else {
                isNullBg = true;
            }
        }
        // Falls back to the per-type color drawable when there are no bitmap backgrounds or this
        // type's entry is null. The drawable is shared through colorDrawables[type], so setAlpha
        // affects every row of that type.
        if (rowBgSize == 0 || isNullBg) {
            ColorDrawable colorDr = colorDrawables[type];
            colorDr.setAlpha(alpha);
            holder.rowContainer.setBackgroundDrawable(colorDr);
        }


        // The disclosure icon is chosen when any of these hold: no network, no GPS wish, no
        // tracker, the tracker at 0,0, or a distance that is missing, empty, or exactly "0", "0.0"
        // or "0.00". A value such as "0.000" still goes on to parsing.
        boolean setToDisclosure = false;

        if (!hasNet || !wantGPS || gpsTracker == null || (gpsTracker.getLatitude() == 0 && gpsTracker.getLongitude() == 0) ||
                Utils.isEmpty(currentItem.get("distance")) || !currentItem.containsKey("distance") ||
                currentItem.get("distance").equals("0") ||
                currentItem.get("distance").equals("0.0") ||
                currentItem.get("distance").equals("0.00")) {
            setToDisclosure = true;
        }

        String distance;

        // Both branches start with the disclosure icon, so a row shows a distance only after its
        // value parses successfully below.
        if (setToDisclosure) {
            setPairVisibility(holder, "disclosure");
        } else {
            setPairVisibility(holder, "disclosure");
            distance = currentItem.get("distance");
            // A comma-formatted distance is skipped, and so is one that fails to parse. In both
            // cases the disclosure icon set above stays.
            if (Utils.isNotEmpty(distance) && !distance.contains(",")) {
                try {
                    BigDecimal decimal = new BigDecimal(distance);
                    // Rounded by NumberUtils to two decimal places; the BigDecimal's string form
                    // followed by " Km" becomes the distance text.
                    decimal = NumberUtils.round(decimal, 2, true);
                    distance = decimal.toString();
                    holder.distance.setText(distance + " Km");
                    setPairVisibility(holder, "distance");
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }


        // Distance styling applies only to rows that show a distance. The layout params are
        // replaced only when the right-margin key exists, which places the text below the title
        // and against the parent's right edge.
        if (holder.distance.getVisibility() == View.VISIBLE) {
            if (IPConstants.app_settings.containsKey("app_std_distance_color")) {
                holder.distance.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_distance_color")));
            }
            if (IPConstants.app_settings.containsKey("app_std_distance_size")) {
                holder.distance.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_distance_size")));
            }
            RelativeLayout.LayoutParams distanceParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_distance")) {
                int distance_right_margin = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_right_margin_distance"));
                distanceParams.setMargins(0, 0, distance_right_margin, 0);
                distanceParams.addRule(RelativeLayout.BELOW, R.id.name);
                distanceParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                holder.distance.setPadding(5, 5, 5, 5);

                holder.distance.setLayoutParams(distanceParams);
            }

        }


        // addRule replaces an earlier anchor for the same verb, so on a recycled row the
        // subtitle's right edge is moved to whichever of the distance or disclosure icon is
        // visible now.
        RelativeLayout.LayoutParams subtLayout = (RelativeLayout.LayoutParams) holder.subtitle.getLayoutParams();
        subtLayout.addRule(RelativeLayout.ALIGN_LEFT, R.id.name);
        subtLayout.addRule(RelativeLayout.BELOW, R.id.name);
        if (holder.distance.getVisibility() == View.VISIBLE) {
            subtLayout.addRule(RelativeLayout.LEFT_OF, R.id.distance);
        } else if (holder.disclosureIcon.getVisibility() == View.VISIBLE) {
            subtLayout.addRule(RelativeLayout.LEFT_OF, R.id.disclosure_icon);
        }

        holder.subtitle.setLayoutParams(subtLayout);


        // The label table sits below subtitle_extra and is aligned with the title, and uses the
        // same right-side anchor choice as the subtitle.
        RelativeLayout.LayoutParams tableLabelParams = (RelativeLayout.LayoutParams) holder.tableLabel.getLayoutParams();
        tableLabelParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.name);
        tableLabelParams.addRule(RelativeLayout.BELOW, R.id.subtitle_extra);

        if (holder.distance.getVisibility() == View.VISIBLE) {
            tableLabelParams.addRule(RelativeLayout.LEFT_OF, R.id.distance);
        } else if (holder.disclosureIcon.getVisibility() == View.VISIBLE) {
            tableLabelParams.addRule(RelativeLayout.LEFT_OF, R.id.disclosure_icon);
        }

        holder.tableLabel.setLayoutParams(tableLabelParams);




        // Items must carry an "image" key, since its value is trimmed without a null check. An
        // empty value leaves the URL empty and the picture background transparent.
        String fullImageUrl = "";
        String imgSmall = currentItem.get("image").trim();
        if (imgSmall.length() > 0) {

            // The size segment uses the same density-scaled size as the picture view plus a
            // trailing "c". For example, width 60, height 40 and density 2 give "120x80c", and the
            // URL becomes base_cdn + userid + "/120x80c/" + image.
            String imageSize = String.valueOf(Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_width")) * mDensity)) + "x" + String.valueOf(Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_height")) * mDensity)) + "c";

            fullImageUrl = IPConstants.getKeySafely("base_cdn") + IPConstants.getKeySafely("userid") + "/" + imageSize + "/" + imgSmall;

            // The border color setting "clear" means a transparent background; any other value is
            // parsed as a color and shows around the picture.
            if (!IPConstants.getKeySafely("app_std_img_border_color").equals("clear")) {
                holder.smallpic.setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_img_border_color")));
            } else {
                holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
            }
        } else {
            holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
        }

        // The app icon is the placeholder while Glide loads; when fullImageUrl is empty, Glide is
        // still called with the empty string.
        Drawable d = ImageUtils.getAppIcon(mContext);

        // Any Throwable from Glide is caught and printed, so a failed image request does not
        // interrupt binding of the row.
        try {
            Glide.with(getContext())
                    .load(fullImageUrl)
                    .placeholder(d)
                    .into(holder.smallpic);
        } catch (final Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Makes exactly one of the disclosure icon and the distance text visible. A null or empty
     * status means disclosure, and any other unknown string leaves both as they were.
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


    /**
     * Holds the row's subviews, found once in newView and stored as the view's tag, so binding
     * avoids repeated findViewById calls.
     */
    private static class ViewHolder {
        ImageView smallpic;
        TextView title;
        TextView subtitle;
        TextView subtitleExtra;
        TextView tvLabel1;
        TextView tvLabel2;
        AwesomeTextView label2TvIcon;
        AwesomeTextView label1TvIcon;
        ImageView label2Icon;
        ImageView label1Icon;
        ImageView disclosureIcon;
        TextView distance;
        ImageView rowBg;
        FrameLayout rowContainer;
        TableLayout tableLabel;
    }

    /**
     * Ignores both arguments and returns null for every call.
     */
    @Override
    public Object resolveLayoutItems(Object object, View v) {

        return null;
    }
}
