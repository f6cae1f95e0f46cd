package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Adapter showing the users who booked, with their picture and full name.
 */
public final class BookedUsersArrayAdapter extends CustomArrayAdapter {

    /**
     * Holds the references to the views of a row so they can be reused.
     */
    private static class ViewHolder {

        TextView fullname;
        CircularImageView smallpic;
        RelativeLayout imageContainer;
        RelativeLayout rowContainer;
    }

    /**
     * @param context - The current context.
     * @param res     - The resource id for the row layout.
     * @param dataSet - List of entities to display, assumes that each entity is a HashMap.
     */
    public BookedUsersArrayAdapter(final Context context, final int res, final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
        // The empty string is passed to the base class as its fourth argument.
        super(context, res, dataSet, "");
    }

    /** {@inheritDoc} */
    @Override
    public void init() {
    }

    /** {@inheritDoc} */
    @Override
    protected void setCustomView(final View v, final int type, final Map<String, String> currentItem) {
        final ViewHolder holder = (ViewHolder) v.getTag();
        boolean isNullBg = false;
        // set background according to the type
        final int rowBgSize = rowBackgrounds.size();
        // A per-type background bitmap is used when one is configured; otherwise the row falls
        // back to the colour drawable for that type.
        if (rowBgSize > 0) {
            final BitmapDrawable bitmap = rowBackgrounds.get(type);
            if (bitmap != null) {
                holder.rowContainer.setBackgroundDrawable(bitmap);
            } else {
                isNullBg = true;
            }
        }
        // The colour path is reached both when no bitmaps exist and when the bitmap for this type
        // is null; type must be a valid index into colorDrawables.
        if (rowBgSize == 0 || isNullBg) {
            final ColorDrawable color = colorDrawables[type];

            // The alpha is set on the shared ColorDrawable for the type, so every row of that type
            // uses the same instance and the same alpha.
            color.setAlpha(alpha);
            holder.rowContainer.setBackgroundDrawable(color);
        }
        bindView(v, currentItem);
    }

    /** {@inheritDoc} */
    @Override
    public Object resolveLayoutItems(final Object obj, final View vi) {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final ConcurrentHashMap<String, String> currentItem = mDataSet.get(position);

        View view;
        if (convertView == null) {
            // A recycled row already carries its ViewHolder tag from newView(), so styling is done
            // only once per inflated view.
            view = newView(parent);
        } else {
            view = convertView;
        }
        final int type = getItemViewType(position);
        // The background is reapplied on every bind because a recycled view may come from a row of
        // another type.
        setCustomView(view, type, currentItem);
        return view;
    }

    /**
     * Inflates a new row and stores the references to its views in a ViewHolder.
     */
    @Override
    protected View newView(final ViewGroup parent) {
        final View v = mInflater.inflate(mRowLayout, parent, false);
        // We create an object to store references to the items view so we can
        // reuse it later
        final ViewHolder holder = new ViewHolder();

        // Reference to the User image
        holder.smallpic = (CircularImageView) v.findViewById(R.id.user_image);

        // Reference to the image container
        holder.imageContainer = (RelativeLayout) v.findViewById(R.id.user_image_container);

        // Reference to the user name
        holder.fullname = (TextView) v.findViewById(R.id.user_full_name);

        // Reference to the Booking rows container (RelativeLayout)
        holder.rowContainer = (RelativeLayout) v.findViewById(R.id.booked_users_layout);

        // Set user name font
        if (IPConstants.app_settings.containsKey("app_std_booking_texts_font_bold")) {
            final Typeface tvTitleTypeface = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_booking_texts_font_bold"));
            holder.fullname.setTypeface(tvTitleTypeface);
        }
        // Set user name font size
        if (IPConstants.app_settings.containsKey("app_std_booked_user_fullname_text_size") && Utils.isNotEmpty(IPConstants.getKeySafely("app_std_booked_user_fullname_text_size"))) {
            holder.fullname.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_booked_user_fullname_text_size")));
        }
        // Set user name font color
        if (IPConstants.app_settings.containsKey("app_std_booked_user_name_text_color") && Utils.isNotEmpty(IPConstants.getKeySafely("app_std_booked_user_name_text_color"))) {
            final int color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_booked_user_name_text_color"));
            holder.fullname.setTextColor(color);
        }

        // Get the text margin
        int left_margin = 0, right_margin = 0;
        // A table that is not full width gets a larger margin offset than a full-width one: 20 on
        // the right and 22 on the left, against 5 on each side. For example, a setting of 10 gives
        // 30 or 15.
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

        // The image size is given in dp and converted with the density, for example 40 at density
        // 2.0 gives 80 px; a missing or non-numeric setting throws.
        final RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_width")) * mDensity), Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_height")) * mDensity));

        // These params are only built here and never attached to any view.
        imageParams.setMargins(left_margin, 0, 5, 0);
        v.setTag(holder);

        return v;

    }

    /** {@inheritDoc} */
    @Override
    protected void bindView(final View view, final Map<String, String> currentItem) {
        // We recover the ViewHolder from the view we passed to this method
        final ViewHolder holder = (ViewHolder) view.getTag();
        // A missing name or surname appears as the text "null" in the full name.
        String userfullname = (String) currentItem.get("name") + " " + (String) currentItem.get("surname");
        // Capitalize the user Firstname and Lastname
        if (IPConstants.app_settings.containsKey("app_std_booked_user_name_uppercase") && IPConstants.getKeySafely("app_std_booked_user_name_uppercase").equalsIgnoreCase("YES")) {
            holder.fullname.setText(userfullname.toUpperCase());
        } else {
            holder.fullname.setText(Utils.capitalizeFirstLetters(userfullname));
        }

        String sex = (String) currentItem.get("sex");
        // The "sex" value must be present, because a null throws here; it is normalised before
        // being passed to the image loader.
        sex = sex.toLowerCase().trim();
        String imageUrl = currentItem.get("image");
        final String fb_user_id = (String) currentItem.get("fb_user_id");
        if (Utils.isNotEmpty(imageUrl)) {
            // The border defaults to 5 when the setting is absent or is not an integer.
            int boarder = 5;
            if (IPConstants.app_settings.containsKey("app_std_circular_image_border") && IPConstants.getKeySafely("app_std_circular_image_border") != null) {
                try {
                    boarder = Integer.valueOf(IPConstants.getKeySafely("app_std_circular_image_border"));
                } catch (final NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            // The URL is stored as the view's tag, so a recycled row can tell which image it is
            // expecting.
            holder.smallpic.setTag(imageUrl);
            // A booking with a Facebook user id uses the five-argument loader constructor with a
            // trailing true.
            final LoadImageForBookedUser loadImage = Utils.isEmpty(fb_user_id) ? new LoadImageForBookedUser(mContext, boarder, sex, false) : new LoadImageForBookedUser(mContext, boarder, sex, false, true);
            loadImage.execute(holder.smallpic);
        } else {
            // A row with no image gets a transparent background.
            holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
