/*
 * Builds the rows of a video gallery list. getView either reuses a recycled row or inflates one
 * through newView, then setCustomView styles it for its view type and finally bindView fills in
 * the title, video count and cover image. newView reads the app_settings fonts, sizes and margins
 * once per inflated row and stores the child views in a ViewHolder tag, and both later steps cast
 * that tag. The per-type colour arrays, backgrounds and disclosure icons, together with
 * hasLabelImage, alpha and mDensity, come from CustomArrayAdapter and are indexed by
 * getItemViewType.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoGalleriesArrayAdapter extends CustomArrayAdapter {

    public VideoGalleriesArrayAdapter(Context context, int textViewResourceId,
                                      CopyOnWriteArrayList<ConcurrentHashMap<String, String>> items) {
        super(context, textViewResourceId, items, "");
    }

    @Override
    public void init() {

    }

    /**
     * Cached child views of one row, attached as the row's tag in newView so that recycled rows
     * skip repeated findViewById lookups.
     */
    private static class ViewHolder {
        ImageView smallpic;
        TextView title;
        TextView count;
        AwesomeTextView videoTvIcon;
        ImageView videoIcon;
        ImageView disclosureIcon;
        ImageView rowBg;
        FrameLayout rowContainer;
    }

    @Override
    public View newView(ViewGroup parent) {

        View v = mInflater.inflate(mRowLayout, parent, false);

        final ViewHolder holder = new ViewHolder();
        holder.smallpic = (ImageView) v.findViewById(R.id.smallpic);
        holder.title = (TextView) v.findViewById(R.id.name);
        holder.count = (TextView) v.findViewById(R.id.count);
        holder.videoTvIcon = (AwesomeTextView) v.findViewById(R.id.tvicon_1);
        holder.videoIcon = (ImageView) v.findViewById(R.id.icon_1);
        holder.disclosureIcon = (ImageView) v.findViewById(R.id.disclosure_icon);
        holder.rowBg = (ImageView) v.findViewById(R.id.row_bg);
        holder.rowContainer = (FrameLayout) v.findViewById(R.id.row_layout);

        // The font and the text size are applied only when their keys exist, but the title colour
        // below is always parsed and set.
        if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")) {
            Typeface tvTitleTypeface = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_title_table_font_android"));
            holder.title.setTypeface(tvTitleTypeface);
        }

        if (IPConstants.app_settings.containsKey("app_std_title_table_size")) {
            holder.title.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_table_size")));
        }

        holder.title.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_table_color")));

        if (IPConstants.app_settings.containsKey("app_std_label_table_font_android")) {
            Typeface tvLabelTypeface = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_label_table_font_android"));
            holder.count.setTypeface(tvLabelTypeface);
        }

        int left_margin = 0;
        int right_margin = 0;

        // When full width is "NO", the configured margins get larger offsets (+20 right, +22 left)
        // than otherwise (+5 each); for example, a left setting of 10 gives 32 or 15. These values
        // are not scaled by density, and Integer.valueOf throws on non-numeric settings.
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

        // The cover size setting is multiplied by the screen density, so a width of 60 at density
        // 2.0 gives 120 pixels; both keys must parse as integers or inflation fails.
        RelativeLayout.LayoutParams albumCoverLP = new RelativeLayout.LayoutParams(Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_width")) * mDensity),
                Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_height")) * mDensity));
        albumCoverLP.setMargins(left_margin, 5, 5, 5);
        holder.smallpic.setLayoutParams(albumCoverLP);

        // Edits the params inflated from the layout XML, so the cast requires the disclosure
        // icon's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams disclosureLP = (RelativeLayout.LayoutParams) holder.disclosureIcon.getLayoutParams();
        disclosureLP.setMargins(10, 0, right_margin, 0);
        holder.disclosureIcon.setLayoutParams(disclosureLP);

        // getView relies on this tag being present on every row it recycles.
        v.setTag(holder);
        return v;
    }

    @Override
    protected void bindView(View view, Map<String, String> dataset) {

        final ViewHolder holder = (ViewHolder) view.getTag();

        String titleStr = dataset.get("name");
        // Empty titles are hidden with INVISIBLE rather than GONE, so the row keeps its space.
        if (Utils.isNotEmpty(titleStr)) {
            // recycled rows may have hidden the title before
            holder.title.setVisibility(View.VISIBLE);
            if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase") && IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("YES")) {
                holder.title.setText(titleStr.toUpperCase());
            } else {
                holder.title.setText(titleStr);
            }

        } else {
            holder.title.setVisibility(View.INVISIBLE);
        }

        // hasLabelImage chooses between the image icon and the font-based icon; only one of them
        // is shown.
        if (hasLabelImage) {
            holder.videoIcon.setVisibility(View.VISIBLE);
            holder.videoTvIcon.setVisibility(View.GONE);
        } else {
            holder.videoIcon.setVisibility(View.GONE);
            holder.videoTvIcon.setVisibility(View.VISIBLE);
            holder.count.setGravity(Gravity.LEFT | Gravity.CENTER);
            holder.videoTvIcon.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        }

        // A missing or empty count is shown as "0", giving, for example, "0 " followed by the
        // videos label.
        String countStr = dataset.get("videoscount");
        if (Utils.isEmpty(countStr)) {
            countStr = "0";
        }
        holder.count.setText(countStr + " " + mContext.getString(R.string.std_videos_label));

        Drawable errorDrawable;
        String imgUrl = "";
        String imgFile = dataset.get("cover");

        // Builds the sized cover URL. Width 60, height 40 and density 2.0 give "120x80c", so the
        // URL becomes base_cdn + userid + "/120x80c/" + cover. It must compute the same pixel size
        // as newView so that the image fits its view.
        if (Utils.isNotEmpty(imgFile)) {
            String sizes = String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_width")) * mDensity))
                    + "x"
                    + String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_height")) * mDensity))
                    + "c";

            imgUrl = IPConstants.getKeySafely("base_cdn") + IPConstants.getKeySafely("userid") + "/" + sizes + "/" + imgFile;

            // Any value other than "clear" is treated as a colour, which shows as a border behind
            // the cover.
            if (!IPConstants.getKeySafely("app_std_img_border_color").equalsIgnoreCase("clear")) {
                holder.smallpic.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_img_border_color")));
            } else {
                holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
            }
        } else {
            holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
        }

        // Glide is called even when imgUrl is empty, because into() replaces any earlier request
        // on a recycled ImageView. Without that call, a previous row's cover could remain; in this
        // case the app icon stays as the placeholder.
        errorDrawable = ImageUtils.getAppIcon(mContext);

        Glide.with(mContext)
                .load(imgUrl)
                .placeholder(errorDrawable)
                .into(holder.smallpic);

    }


    @Override
    public Object resolveLayoutItems(Object holder, View itemView) {
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The data is read before the view is resolved; position must be a valid index into
        // mDataSet.
        Map<String, String> dataSet = mDataSet.get(position);

        View v;
        if (convertView == null) {
            v = newView(parent);
        } else {
            v = convertView;
        }

        // The view type is the index into every per-type array and list used in setCustomView.
        int layoutType = getItemViewType(position);
        setCustomView(v, layoutType, dataSet);
        return v;
    }

    @Override
    public void setCustomView(View v, int layoutType, Map<String, String> dataSet) {
        ViewHolder holder = (ViewHolder) v.getTag();

        //Set Text Color
        holder.title.setTextColor(title_colors[layoutType]);
        // title_colors and subtitle_colors must have an entry for every view type that
        // getItemViewType can return.
        holder.count.setTextColor(subtitle_colors[layoutType]);

        holder.videoTvIcon.setIconColorByKey("list_label_color");

        // A bitmap background is used when rowBackgrounds is non-empty and holds an entry for this
        // type; otherwise the type's ColorDrawable, set to the adapter alpha, fills the row
        // container.
        boolean isNullBg = true;
        int rowBgsize = rowBackgrounds.size();

        if (rowBgsize > 0) {
            // Indexing by layoutType requires rowBackgrounds to have at least layoutType + 1
            // entries once it is non-empty.
            BitmapDrawable bitmapDrawable = rowBackgrounds.get(layoutType);
            if (bitmapDrawable != null) {
                holder.rowBg.setImageDrawable(bitmapDrawable);
                isNullBg = false;
            }
        }

        if (rowBgsize == 0 || isNullBg) {
            ColorDrawable colorDrawable = colorDrawables[layoutType];
            colorDrawable.setAlpha(alpha);

            holder.rowContainer.setBackgroundDrawable(colorDrawable);
        }

        // The camera font icon is set only when it is visible, which bindView decides from the
        // same hasLabelImage flag.
        if (!hasLabelImage) {
            holder.videoTvIcon.setIconByKey("icon_video_camera");
            holder.videoTvIcon.setIconSize(12);
        }

        // With no disclosure icons configured, the icon keeps whatever drawable the layout or an
        // earlier use gave it.
        if (disclosureIcons.size() > 0) {
            holder.disclosureIcon.setImageDrawable(disclosureIcons.get(layoutType));
        }

        // Binding runs after styling so that bindView's per-row choices, such as visibility,
        // border colour and cover image, come last.
        bindView(v, dataSet);
    }

}
