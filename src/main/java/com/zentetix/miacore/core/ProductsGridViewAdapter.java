/*
 * Turns a list of string maps, one per product, into grid cells that show an image, a title and an
 * optional price, all styled from app_settings. getView inflates a cell through newView or reuses
 * the one given, then hands it to setCustomView. newView stores a ViewHolder as the view's tag and
 * applies fonts. setCustomView applies per-type colours and gradient backgrounds, then calls
 * bindView to fill in the text and the image, and both read that tag, so every row must come from
 * newView.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.text.WordUtils;

public class ProductsGridViewAdapter extends CustomArrayAdapter {
    /**
     * Holds the primary icon, plus the alternate one when its key exists, so it ends with 0, 1 or
     * 2 entries; categoryIcons is filled the same way.
     */
    private ArrayList<BitmapDrawable> priceIcons = new ArrayList<BitmapDrawable>();
    private ArrayList<BitmapDrawable> categoryIcons = new ArrayList<BitmapDrawable>();
    private FontManager fontManager;

    /**
     * Caches a cell's child views so binding a reused cell needs no findViewById lookups.
     */
    private static class ViewHolder {
        AsyncImageView smallpic;
        TextView title;
        TextView price;
        LinearLayout  topLayout;
        LinearLayout  bottomLayout;
    }

    public ProductsGridViewAdapter(Context context, int layoutResourceId, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data) {
        super(context,layoutResourceId,data,"");
        init();
    }

    public ProductsGridViewAdapter(Context context, int layoutResourceId, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data, boolean wantGps, boolean hasNet, GPSTracker gps) {
        super(context,layoutResourceId,data,wantGps,hasNet,gps,"");
        init();
    }

    @Override
    public void init(){
        fontManager = FontManager.getInstance(mContext);

        // With hasLabelImage false, both icon lists stay empty.
        if(hasLabelImage){
            priceIcons.add((BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_price_svc_ico"), mContext));
            categoryIcons.add((BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_category_svc_ico"), mContext));
            // The alternate icon is appended only after the primary one, so index 0 is always the
            // primary icon.
            if(IPConstants.app_settings.containsKey("app_price_svc_ico_alternate")){
                priceIcons.add((BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_price_svc_ico_alternate"), mContext));
            }
            if(IPConstants.app_settings.containsKey("app_category_svc_ico_alternate")){
                categoryIcons.add((BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_category_svc_ico_alternate"), mContext));
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = null;

        // Any exception is printed and swallowed. If mDataSet.get fails, for example on a position
        // past the end, row stays null and null is returned.
        try {
            ConcurrentHashMap<String, String> currentItem = mDataSet.get(position);

            if (convertView == null) {
                row = newView(parent);
            } else {
                row = convertView;
            }

            // determine current style based on evaluating rules
            int type = getItemViewType(position);
            setCustomView(row, type, currentItem);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return row;
    }

    @Override
    protected void setCustomView(View row, int type, Map<String, String> currentItem) {
        try {
            ViewHolder holder = (ViewHolder)row.getTag();
            // type must be a valid index into both title_colors and label_colors. Otherwise the
            // exception is caught below, and the backgrounds and the binding are skipped for this
            // row.
            holder.title.setTextColor(title_colors[type]);
            holder.price.setTextColor(label_colors[type]);

            // Gradient color parameters
            int fillStart = ColorParser.parseColor("f5f5f5");
            int fillEnd = ColorParser.parseColor("f4f5f7");

            GradientDrawable gdDefault = CustomGradientDrawable.getShapedDrawable(null, 4.0f, fillStart, fillEnd, 0, 0, "round_top");
            holder.topLayout.setBackgroundDrawable(gdDefault);

            int fillStartBtm = ColorParser.parseColor(IPConstants.getKeySafely("app_std_row_table_color"));

            GradientDrawable gdDefaultBtm = CustomGradientDrawable.getShapedDrawable(4.0f, fillStartBtm,0, 0, "round_bottom");
            holder.bottomLayout.setBackgroundDrawable(gdDefaultBtm);

            row.setTag(holder);

            bindView(row, currentItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public Object resolveLayoutItems(Object holder, View row) {
        // Returns null because the child views are looked up in newView instead.
        return null;
    }

    @Override
    protected View newView(ViewGroup parent) {

        View v = mInflater.inflate(mRowLayout, parent, false);

        try {

            ViewHolder holder = new ViewHolder();
            holder.smallpic = (AsyncImageView)v.findViewById(R.id.smallpic);
            holder.title = (TextView)v.findViewById(R.id.name);
            // A title may wrap to two lines and ends with an ellipsis; bindView makes it
            // single-line when a price is shown.
            holder.title.setMaxLines(2);
            holder.title.setEllipsize(TextUtils.TruncateAt.END);
            holder.price = (TextView)v.findViewById(R.id.price);
            holder.topLayout = (LinearLayout) v.findViewById(R.id.top_layout);
            holder.bottomLayout = (LinearLayout) v.findViewById(R.id.bottom_layout);

            if(IPConstants.app_settings.containsKey("app_std_title_table_font_android")){
                Typeface tvTitleTypeface = fontManager.getFont(IPConstants.getKeySafely("app_std_title_table_font_android"));
                holder.title.setTypeface(tvTitleTypeface);
            }
            if(IPConstants.app_settings.containsKey("app_std_title_table_size")){
                // A non-numeric size makes Float.valueOf throw, which the catch below handles.
                // v.setTag is then skipped, so getTag in setCustomView returns null and the
                // failure is caught there.
                holder.title.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_table_size")));
            }
            // This colour is replaced on every bind by title_colors[type] in setCustomView.
            holder.title.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_table_color")));

            if(IPConstants.app_settings.containsKey("app_std_label_table_font_android")){
                Typeface tvLabelTypeface = fontManager.getFont(IPConstants.getKeySafely("app_std_label_table_font_android"));
                holder.price.setTypeface(tvLabelTypeface);
            }

            v.setTag(holder);
        }catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return v;
    }

    @Override
    protected void bindView(View row, Map<String, String> currentItem) {
        try {
            ViewHolder holder = (ViewHolder)row.getTag();

            String title = currentItem.get("title");

            if(Utils.isNotEmpty(title)){
                holder.title.setVisibility(View.VISIBLE);
                // The title is upper-cased when the setting equals "YES" in any case. Otherwise
                // WordUtils.capitalize capitalises each space-separated word, for example "red
                // shoes" becomes "Red Shoes".
                if(IPConstants.app_settings.containsKey("app_std_title_table_uppercase") && IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("YES"))
                    holder.title.setText(title.toUpperCase());
                else
                    holder.title.setText(WordUtils.capitalize(title));
            } else {
                // INVISIBLE keeps the title's space so the cells stay aligned, while an empty
                // price below uses GONE and collapses.
                holder.title.setVisibility(View.INVISIBLE);
            }

            String price = currentItem.get("price");
            if(Utils.isEmpty(price)) {
                holder.price.setVisibility(View.GONE);
            }
            else{
                holder.price.setVisibility(View.VISIBLE);
                holder.price.setText(price);
                holder.title.setSingleLine(true);
            }

            String image_link = "";
            String thumb = currentItem.get("image");
            if(Utils.isNotEmpty(thumb)){
                final String imageSize = "150x150c";
                // The link is built by plain concatenation. For thumb "a.jpg" it is base_cdn +
                // userid + "/150x150c/a.jpg", so base_cdn must already end with its own separator.
                image_link = IPConstants.getKeySafely("base_cdn") + IPConstants.getKeySafely("userid") + "/" + imageSize + "/" + thumb;

                // A border colour of "clear", in any case, gives a transparent background; any
                // other value is parsed as a colour.
                if (!IPConstants.getKeySafely("app_std_img_border_color").equalsIgnoreCase("clear")) {
                    holder.smallpic.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_img_border_color")));
                }
                else{
                    holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
                }
            }
            else
                holder.smallpic.setBackgroundColor(Color.TRANSPARENT);

            // This is called even when there is no image, in which case image_link is the empty
            // string.
            holder.smallpic.loadImage(image_link);
            holder.smallpic.setScaleType(ImageView.ScaleType.FIT_XY);

        }catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }
}
