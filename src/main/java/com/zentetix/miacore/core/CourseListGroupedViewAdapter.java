/*
 * List adapter over SectionListItem rows, each carrying a string map, built on CustomArrayAdapter.
 * getView reuses a row or builds one with newView, then calls setCustomView for any item that has
 * a map. newView applies the title font, size, colour, margins and image size from IPConstants
 * settings once per inflated row, and stores a CourseViewHolder in the row's tag. setCustomView
 * applies per-view-type colours and disclosure icons from the base class arrays, then calls
 * bindView. bindView sets the name, shows or hides the image and arrow from hasDetails, and loads
 * the thumbnail with Glide.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.R;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CourseListGroupedViewAdapter extends CustomArrayAdapter {

    /**
     * This value is compared with "NO" ignoring case, and any other value shows the image and
     * arrow. It must not be null, because bindView calls equalsIgnoreCase on it.
     */
    private String hasDetails = "";

    public CourseListGroupedViewAdapter(Context context, int resourceId, CopyOnWriteArrayList<SectionListItem> items, String hasDetails) {
        super(context, resourceId, items);
        this.hasDetails = hasDetails;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        if(view == null){
            view = newView(parent);
        }

        SectionListItem sectItem = mObjDataSet.get(position);
        Map<String, String> currentItem = sectItem.map;

        // A row whose map is null is returned without binding, so a recycled view keeps whatever
        // it showed before.
        if (currentItem != null){

            // The view type indexes title_colors, bookingRowColors and disclosureIcons in
            // setCustomView, so it must be within each of those lengths.
            int type = getItemViewType(position);
            setCustomView(view, type, currentItem);
        }

        return view;
    }

    @Override
    protected View newView(ViewGroup parent) {

        final View v = mInflater.inflate(mRowLayout, parent, false);

        CourseViewHolder holder = new CourseViewHolder();
        holder.smallpic = (ImageView) v.findViewById(R.id.smallpic);
        holder.title = (TextView) v.findViewById(R.id.name);
        holder.disclosureIcon = (ImageView) v.findViewById(R.id.disclosure_icon);
        holder.rowContainer = (FrameLayout) v.findViewById(R.id.row_layout);
        holder.rowBg =  (ImageView) v.findViewById(R.id.row_bg);

        // The font, size and colour are each applied only when their setting key exists.
        if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")){

            Typeface tvTitleTypeface = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_title_table_font_android"));
            holder.title.setTypeface(tvTitleTypeface);
        }

        if (IPConstants.app_settings.containsKey("app_std_title_table_size")){

            // The size setting is parsed as a float, so a non-numeric value throws
            // NumberFormatException.
            holder.title.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_table_size")));
        }

        if (IPConstants.app_settings.containsKey("app_std_title_table_color")) {

            holder.title.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_table_color")));
        }

        // MARGINI
        int left_margin = 0;
        int right_margin = 0;

        // Margins are raw pixels plus a fixed pad. If full width is "NO" and both settings are
        // "10", the right margin is 30 and the left is 32. Otherwise both are 15. A missing key
        // leaves that margin at 0.
        if (IPConstants.app_settings.containsKey("app_std_table_full_width") && IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase("NO")) {

            if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")) {

                right_margin = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_right_margin_android")) + 20 ;
            }

            if (IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {

                left_margin = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_left_margin_android")) + 22 ;
            }

        } else {

            if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")) {

                right_margin = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_right_margin_android")) + 5;
            }

            if (IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {

                left_margin = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_left_margin_android")) + 5;
            }
        }

        // View
        RelativeLayout.LayoutParams pictureParams = new RelativeLayout.LayoutParams(
                Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_width")) * mDensity),
                Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_height")) * mDensity));
        // The left margin goes on the thumbnail, and the right margin goes on the disclosure icon
        // below.
        pictureParams.setMargins(left_margin, 5, 5, 5);
        holder.smallpic.setLayoutParams(pictureParams);

        RelativeLayout.LayoutParams disclosureParams = (RelativeLayout.LayoutParams) holder.disclosureIcon.getLayoutParams();
        disclosureParams.setMargins(10, 0, right_margin, 0);
        holder.disclosureIcon.setLayoutParams(disclosureParams);

        // setCustomView and bindView read the holder from this tag, so they only work on views
        // created by newView.
        v.setTag(holder);

        return v;
    }

    @Override
    protected void setCustomView(View v, int type, Map<String, String> currentItem) {

        CourseViewHolder holder = (CourseViewHolder) v.getTag();
        // The title colour is chosen per view type, replacing the colour set in newView.
        holder.title.setTextColor(title_colors[type]);

        // An empty colour array leaves the row backgrounds as inflated. Otherwise the background
        // image and container both take the type's colour, and the image gets the shared alpha.
        if (bookingRowColors.length > 0){

            holder.rowBg.setAlpha(bookingRowAlpha);
            holder.rowBg.setBackgroundColor(bookingRowColors[type]);
            holder.rowContainer.setBackgroundColor(bookingRowColors[type]);
        }

        if (disclosureIcons.size() > 0){

            holder.disclosureIcon.setImageDrawable(disclosureIcons.get(type));
        }

        // Binding runs after the type styling, so the text colour set here stays on the title.
        bindView(v, currentItem);
    }

    @Override
    protected void bindView(View view, Map<String, String> currentItem) {

        CourseViewHolder holder = (CourseViewHolder) view.getTag();

        String name = currentItem.get("name");

        // A missing name leaves the title text from a previous binding of a recycled row.
        if (name != null){

            name = name.trim();

            // The uppercase setting must equal "YES" exactly, because this comparison is
            // case-sensitive.
            if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase") && IPConstants.getKeySafely("app_std_title_table_uppercase").equals("YES")){

                name = name.toUpperCase();
            }

            holder.title.setText(name);
        }

        // Visual control
        if (hasDetails.equalsIgnoreCase("NO")){

            holder.smallpic.setVisibility(View.GONE);
            holder.disclosureIcon.setVisibility(View.GONE);

        } else {

            holder.smallpic.setVisibility(View.VISIBLE);
            holder.disclosureIcon.setVisibility(View.VISIBLE);
        }

        // Caricamento dell'immagine e bordo intorno all'immagine, se previsto
        String imageUrl = "";
        // Every item must have an "image" entry, since trim is called on it directly.
        String image = currentItem.get("image").trim();

        if (image.length() > 0) {

            // With width "60", height "40" and density 2.0, imageSize is "120x80c". The URL then
            // becomes base_cdn + userid + "/120x80c/" + image.
            String imageSize = String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_width")) * mDensity)) +
                    "x" +
                    String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_height")) * mDensity)) + "c";

            imageUrl = IPConstants.getKeySafely("base_cdn") + IPConstants.getKeySafely("userid") + "/" + imageSize + "/" + image;

            // Any border value other than "clear" is parsed as a colour and set as the thumbnail
            // background.
            if (!IPConstants.getKeySafely("app_std_img_border_color").equals("clear")) {
                holder.smallpic.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_img_border_color")));
            } else {
                holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
            }

        } else {
            // With no image, imageUrl stays empty, but Glide is still called below. This replaces
            // any earlier request on this recycled ImageView.
            holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
        }

        // Set the image
        Drawable appIcon = ImageUtils.getAppIcon(mContext);

        // The app icon is the placeholder shown while the request runs.
        Glide.with(getContext())
                .load(imageUrl)
                .placeholder(appIcon)
                .into(holder.smallpic);
    }

    /**
     * Holders are reached through the view tag in this adapter, and this override returns null.
     */
    @Override
    public Object resolveLayoutItems(Object holder, View view) {
        return null;
    }

    @Override
    public void init() {

    }

    /**
     * Holds the row subviews found once in newView, so binding avoids repeated findViewById calls.
     */
    private static class CourseViewHolder {

        FrameLayout rowContainer;
        ImageView smallpic;
        TextView title;
        ImageView disclosureIcon;

        ImageView rowBg;

    }
}
