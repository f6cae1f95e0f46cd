/*
 * Binds each item map of a dashboard list to one cell of the row layout. Each cell gets an icon
 * looked up through settings and optionally tinted, a title resolved from settings and
 * localization, and a tag holding the item's "id". DashBoardActivity's click listeners read that
 * tag to choose which controller to open.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.StringUtils;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Adapter used to populate gridview with UI Views or Activities
 */
public class DashBoardGridViewAdapter extends BaseAdapter{

    private final Context mContext;
    private LayoutInflater inflater;
    /**
     * Held as passed in; getCount treats null as empty.
     */
    private final List<ConcurrentHashMap<String,String>> mDataSet;
    private final int mRowLayout;

    public DashBoardGridViewAdapter(Context context,int res, List<ConcurrentHashMap<String,String>> dataSet){
        this.mDataSet = dataSet;
        this.mContext = context;
        this.mRowLayout=res;
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled view is reused and only a null one is inflated. Its child views are looked up
        // again on every call.
        if (convertView == null) {
            convertView = inflater.inflate(mRowLayout, parent, false);
        }

        ViewHolder holder= new ViewHolder();

        holder.icon = (ImageView) convertView.findViewById(R.id.ivToolIcon);
        holder.tvViewName = (TextView) convertView.findViewById(R.id.tvToolTitle);
        holder.rowContainer = (LinearLayout) convertView.findViewById(R.id.llToolRow);


        ConcurrentHashMap<String,String> currentItem=mDataSet.get(position);

        holder.rowContainer.setBackgroundColor(Color.TRANSPARENT);

        // A setting of "YES" in any letter case hides titles. Otherwise font, size and colour come
        // from settings, and an unparsable size is printed and skipped.
        if(IPConstants.app_settings.containsKey("app_std_dashboard_hide_title") && IPConstants.getKeySafely("app_std_dashboard_hide_title").equalsIgnoreCase("YES")) {
            holder.tvViewName.setVisibility(View.GONE);
        }else {
            holder.tvViewName.setVisibility(View.VISIBLE);
            try {


                if (IPConstants.app_settings.containsKey("app_std_dashboard_title_table_font_android")) {
                    Typeface tvTitleTypeface = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_dashboard_title_table_font_android"));
                    holder.tvViewName.setTypeface(tvTitleTypeface);
                }
                if (IPConstants.app_settings.containsKey("app_std_dashboard_title_table_font_size"))
                    holder.tvViewName.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_dashboard_title_table_font_size")));
                if (IPConstants.app_settings.containsKey("app_std_dashboard_title_table_font_color"))
                    holder.tvViewName.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_dashboard_title_table_font_color")));

            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // The title starts from the item's title_key and is replaced by that key's setting
            // when one exists. It then passes through localizeRaw and localize, and a failure in
            // either is ignored. If the result is null or empty, the raw title_key is shown.
            String titleValue = null;
            try {
                if (currentItem.containsKey("title_key"))
                    titleValue = currentItem.get("title_key").toString();
                if (IPConstants.hasKeySafely(titleValue)) {
                    titleValue = IPConstants.getKeySafely(titleValue);
                }

                try {
                    titleValue = StringUtils.localizeRaw(mContext, titleValue);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    titleValue = StringUtils.localize(mContext, titleValue);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (titleValue == null || titleValue.length() == 0 || titleValue.equalsIgnoreCase("")) {

                    titleValue = currentItem.get("title_key").toString();
                }
            }catch(Exception e ){
                e.printStackTrace();
            }

            holder.tvViewName.setText(titleValue);
        }


        String iconKey = currentItem.get("icon_key");
        String viewName = currentItem.get("id");

        // tint color for the icon
        int [] colors=null;

        // A tint applies unless the setting is missing, empty or "clear"; both array entries then
        // hold the same colour. Otherwise colors stays null.
        String tintColor=IPConstants.getKeySafely("app_std_root_controller_icon_tint_color1");

        if(tintColor!=null && !tintColor.equalsIgnoreCase("clear") && org.apache.commons.lang3.StringUtils.isNotEmpty(tintColor)){
            int colorToUse= ColorParser.parseColor(IPConstants.getKeySafely("app_std_root_controller_icon_tint_color1"));
            colors=new int[]{colorToUse,colorToUse};
        }

        // icon_key names a setting whose value is passed in as the image. When no drawable comes
        // back, the image view is left unchanged.
        Drawable ico = BitmapLoader.getMaskedImage(IPConstants.getKeySafely(iconKey), mContext,colors);
        if (ico != null)
            holder.icon.setImageDrawable(ico);

        // DashBoardActivity's click listeners read this tag to pick the controller to open.
        convertView.setTag(R.id.uniqueid, viewName);

        return convertView;
    }

    private static class ViewHolder{

        ImageView icon;
        TextView tvViewName;
        LinearLayout rowContainer;
    }

    @Override
    public int getCount() {

        // A null list counts as zero cells.
        return(mDataSet != null ? mDataSet.size():0);

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public String getItem(int position) {
        // The position wraps around the list size, so position 5 in a three-item list reads index
        // 2. The value returned is that item's "url" entry.
        return mDataSet.get(position % mDataSet.size() ).get("url");
    }
}
