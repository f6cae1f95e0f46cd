/*
 * Adapter for a flat course list whose rows are ConcurrentHashMap entries from mDataSet, built on
 * CustomArrayAdapter. getView reuses or inflates a row and passes the row's view type to
 * setCustomView. setCustomView applies one shared title colour plus per-type background colours
 * and disclosure icons, then calls bindView. newView does per-row styling once from IPConstants
 * settings, including font, size, title colour, margins and density-scaled image size, and keeps a
 * ViewHolder in the view tag. bindView writes the course name and builds the thumbnail URL from
 * base_cdn, userid, a size string and the image name, then loads it with Glide.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CourseSelectionArrayAdapter extends CustomArrayAdapter {

    public CourseSelectionArrayAdapter(Context context, int res, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet){

        // The data set goes to the base constructor together with an empty string as its fourth
        // argument.
        super(context, res, dataSet, "");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A local reference to the base class data set. The item is fetched before the view is
        // built, so an out-of-range position throws before any inflation.
        final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data = mDataSet;

        ConcurrentHashMap<String, String> currentItem = data.get(position);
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
    protected void setCustomView(View v, int type, Map<String, String> currentItem) {

        ViewHolder holder = (ViewHolder) v.getTag();

        // Every row uses the single booking_title_color, whatever its view type.
        holder.title.setTextColor(booking_title_color);

        // An empty colour array leaves row backgrounds untouched. Otherwise the type index must be
        // within the array.
        if (bookingRowColors.length > 0){

            ColorDrawable backColor = new ColorDrawable(bookingRowColors[type]);

            holder.rowBg.setAlpha(bookingRowAlpha);
            holder.rowBg.setBackgroundColor(bookingRowColors[type]);
            holder.rowContainer.setBackgroundColor(bookingRowColors[type]);
        }

        // The disclosure icon is swapped per type only when icons were loaded. The type must be a
        // valid index into that list.
        if (disclosureIcons.size() > 0){

            holder.disclosureIcon.setImageDrawable(disclosureIcons.get(type));
        }

        // Binding runs last so that name and image settings are applied after the type styling.
        bindView(v, currentItem);
    }

    @Override
    protected View newView(ViewGroup parent) {

        final View v = mInflater.inflate(mRowLayout, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.smallpic = (ImageView) v.findViewById(R.id.smallpic);
        holder.title = (TextView) v.findViewById(R.id.name);
        holder.disclosureIcon = (ImageView) v.findViewById(R.id.disclosure_icon);
        holder.rowContainer = (FrameLayout) v.findViewById(R.id.row_layout);
        holder.rowBg =  (ImageView) v.findViewById(R.id.row_bg);

        // The font and size are applied only when their keys exist.
        if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")){

            Typeface tvTitleTypeface = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_title_table_font_android"));
            // FONT
            holder.title.setTypeface(tvTitleTypeface);
        }

        if (IPConstants.app_settings.containsKey("app_std_title_table_size")){

            holder.title.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_table_size")));
        }

        // Unlike font and size, the title colour is set without first checking that its key
        // exists.
        holder.title.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_table_color")));

        // Margins
        int left_margin = 0;
        int right_margin = 0;

        // Margins are raw pixels plus a fixed pad. If full width is "NO", settings of "10" give
        // right 30 and left 32. Otherwise both get 5 added. Missing keys leave a margin at 0.
        if (IPConstants.app_settings.containsKey("app_std_table_full_width") && IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase("NO")) {

            if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")) {

                // Dammi valore + n pixel per android
                right_margin = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_right_margin_android")) + 20;
            }

            if (IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {

                left_margin = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_left_margin_android")) + 22;
            }
        } else {

            if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")) {

                // Dammi valore + n pixel per android
                right_margin = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_right_margin_android")) + 5;
            }

            if (IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {

                left_margin = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_left_margin_android")) + 5;
            }
        }

        // View
        String width = IPConstants.getKeySafely("app_std_table_row_image_width");
        // A null or empty width or height becomes "0", so the parse cannot fail on it, and the
        // thumbnail then gets zero size.
        if (width == null || width.equalsIgnoreCase("")) width = "0";

        String height = IPConstants.getKeySafely("app_std_table_row_image_height");
        if (height == null || height.equalsIgnoreCase("")) height = "0";

        // The sizes are parsed as floats and scaled by mDensity. For example, "48.5" at density
        // 2.0 rounds to 97 px.
        RelativeLayout.LayoutParams pictureParams = new RelativeLayout.LayoutParams(
                Math.round(Float.parseFloat(width) * mDensity),
                Math.round(Float.parseFloat(height) * mDensity));

        // The left margin pads the thumbnail, and the right margin is applied to the disclosure
        // icon below.
        pictureParams.setMargins(left_margin,5,5,5);

        holder.smallpic.setLayoutParams(pictureParams);

        RelativeLayout.LayoutParams disclosureParams = (RelativeLayout.LayoutParams) holder.disclosureIcon.getLayoutParams();

        disclosureParams.setMargins(10,0,right_margin,0);

        holder.disclosureIcon.setLayoutParams(disclosureParams);

        // setCustomView and bindView cast this tag to ViewHolder, so rows must come from newView.
        v.setTag(holder);

        return v;
    }

    @Override
    protected void bindView(View view, Map<String, String> currentItem) {

        ViewHolder holder = (ViewHolder) view.getTag();

        String course_name = currentItem.get("name");

        // The uppercase setting is matched ignoring case here, so "yes" also enables it. The name
        // is not trimmed.
        if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase") && IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("YES")){

            holder.title.setText(course_name.toUpperCase());

        } else {

            holder.title.setText(course_name);
        }

        // Image Loading
        String imageUrl = "";
        // Every item must contain an "image" key, since trim is called on its value directly.
        String image = currentItem.get("image").trim();

        // The same "0" defaults as newView are applied so the URL size matches the laid-out
        // thumbnail.
        String width = IPConstants.getKeySafely("app_std_table_row_image_width");
        if (width == null || width.equalsIgnoreCase("")) width = "0";

        String height = IPConstants.getKeySafely("app_std_table_row_image_height");
        if (height == null || height.equalsIgnoreCase("")) height = "0";

        // With width "60", height "40" and density 2.0, the size string is "120x80c". The URL is
        // then base_cdn + userid + "/120x80c/" + image.
        if (image.length() > 0) {

            // Set size
            String imageSize = String.valueOf(Math.round(Float.parseFloat(width) * mDensity)) +
                    "x" +
                    String.valueOf(Math.round(Float.parseFloat(height) * mDensity)) + "c";

            imageUrl = IPConstants.getKeySafely("base_cdn") + IPConstants.getKeySafely("userid") + "/" + imageSize + "/" + image;

            // A border value of "clear" means transparent. Any other value is parsed as a colour
            // for the thumbnail background.
            if (!IPConstants.getKeySafely("app_std_img_border_color").equals("clear")){

                holder.smallpic.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_img_border_color")));

            } else {

                holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
            }

        } else {

            // Without an image the URL stays empty. Glide is still called so any pending load on
            // this recycled ImageView is replaced.
            holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
        }

        // Display the image by setting it
        final Drawable appIcon = ImageUtils.getAppIcon(mContext);

        // The app icon is used as the placeholder while Glide loads the thumbnail.
        Glide.with(getContext())
                .load(imageUrl)
                .placeholder(appIcon)
                .into(holder.smallpic);
    }

    @Override
    public Object resolveLayoutItems(Object holder, View view) {
        return null;
    }

    @Override
    public void init() {}

    /**
     * Caches the subviews found in newView. One instance is stored per inflated row in its tag.
     */
    private static class ViewHolder {

        FrameLayout rowContainer;
        ImageView smallpic;
        TextView title;
        ImageView disclosureIcon;

        ImageView rowBg;
    }

}
