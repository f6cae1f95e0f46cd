/*
 * Adapter for a two-level expandable list in which each group is a String label and each child row
 * is a map with "title" and "subtitle" entries. The group labels come from groupItem, and the
 * child rows come from the entry at the same index in childItem, which must be a list of maps.
 * getChildView fills the child row and picks either bitmap icons or font icons from the
 * app_booking_has_image_icon setting. It hides the subtitle block when there is no subtitle, and
 * it colours the divider on every row except the last. getGroupView styles a CheckedTextView whose
 * checked state follows expansion. Every bind reads colours and icon keys from
 * IPConstants.app_settings.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class CourseBookingExpandableAdapter extends BaseExpandableListAdapter  implements ITable {

    private Context mContext;
    /**
     * This empty list is always replaced by the constructor argument. Index i must hold an
     * ArrayList<HashMap<String, String>> for group i of groupItem.
     */
    private ArrayList<Object> childItem = new ArrayList<Object>();
    private ArrayList<Object> groupItem;
    private LayoutInflater minflater;
    /**
     * This field is overwritten on every getChildView call, so it only ever holds the child list
     * of the group bound last.
     */
    private ArrayList<HashMap<String, String>> groupChildren;

    /**
     * Both lists are stored as the references the caller passes in. Group and child counts are
     * read from them on every query.
     */
    public CourseBookingExpandableAdapter(Context context, ArrayList<Object> grList, ArrayList<Object> childItem) {
        mContext = context;
        minflater = LayoutInflater.from(mContext);
        groupItem = grList;
        this.childItem = childItem;

    }


    /**
     * The group's list is cast and indexed directly, so an index outside either list throws
     * IndexOutOfBoundsException.
     */
    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        return ((ArrayList<Object>) childItem.get(groupPosition)).get(childPosititon);
    }


    /**
     * The id is just the position within the group. hasStableIds still reports true.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        groupChildren = (ArrayList<HashMap<String, String>>) childItem.get(groupPosition);
        // A recycled row is reused as-is, so every view state set below must be set on both
        // branches.
        if (convertView == null) {
            convertView = minflater.inflate(R.layout.childrow, parent,false);
        }

        // This flag is recomputed on every call because rows are recycled across groups.
        boolean hasBookingLabelImage = false;

        TextView title = convertView.findViewById(R.id.titleCell);
        title.setText((CharSequence) groupChildren.get(childPosition).get("title"));

        // Image icons need the key to be present and its value to equal "yes" ignoring case, so
        // "YES" enables them. A missing key or any other value falls back to font icons.
        if (IPConstants.app_settings.containsKey("app_booking_has_image_icon")){
            if (IPConstants.getKeySafely("app_booking_has_image_icon").equalsIgnoreCase("yes")){
                hasBookingLabelImage = true;
            }
        }

        // ICON ORARIO
        ImageView hrIcon = convertView.findViewById(R.id.title_icon);
        AwesomeTextView hrTvIcon = convertView.findViewById(R.id.title_tvicon);

        // The branch shows one icon view and hides the other, so a recycled row never shows both.
        if (hasBookingLabelImage){
            hrIcon.setVisibility(View.VISIBLE);
            hrTvIcon.setVisibility(View.GONE);

            hrIcon.setImageDrawable(
                    BitmapLoader.getImage(
                            IPConstants.getKeySafely("app_std_booking_internal_hour_ico"), parent.getContext()));

        } else {
            hrIcon.setVisibility(View.GONE);
            hrTvIcon.setVisibility(View.VISIBLE);

            hrTvIcon.setIconByKey("icon_timetable");
            hrTvIcon.setIconColorByKey("app_booking_label_color");
            hrTvIcon.setIconSize(16);
        }

        TextView subtitle = convertView.findViewById(R.id.subtitleCell);
        String subTitleString = groupChildren.get(childPosition).get("subtitle");

        // Visual control for sub-title
        if (Utils.isEmpty(subTitleString)){

            ImageView areaIcon = convertView.findViewById(R.id.subtitle_icon);
            AwesomeTextView areaTvIcon = convertView.findViewById(R.id.subtitle_tvicon);
            areaIcon.setVisibility(View.GONE);
            subtitle.setVisibility(View.GONE);
            areaTvIcon.setVisibility(View.GONE);

        } else {

            ImageView areaIcon = convertView.findViewById(R.id.subtitle_icon);
            AwesomeTextView areaTvIcon = convertView.findViewById(R.id.subtitle_tvicon);

            // The same flag picks the area icon type, keeping it consistent with the hour icon
            // above.
            if (hasBookingLabelImage){

                areaIcon.setVisibility(View.VISIBLE);
                areaTvIcon.setVisibility(View.GONE);

                areaIcon.setImageDrawable(
                        BitmapLoader.getImage(
                                IPConstants.getKeySafely("app_std_booking_internal_sala_ico"), parent.getContext()));

            } else {

                areaIcon.setVisibility(View.GONE);
                areaTvIcon.setVisibility(View.VISIBLE);
                areaTvIcon.setIconByKey("icon_home");
                areaTvIcon.setIconColorByKey("app_booking_label_color");
                areaTvIcon.setIconSize(16);
            }

            // Visibility is restored here because a recycled row may have had the subtitle hidden.
            subtitle.setVisibility(View.VISIBLE);
            subtitle.setText(Utils.capitalizeFirstLetters(subTitleString));

        }

        ImageView disclosureIcon = convertView.findViewById(R.id.disclosure_icon);
        disclosureIcon.setImageDrawable(
                BitmapLoader.getImage(
                        IPConstants.getKeySafely("app_arrow_svc_ico"), parent.getContext()));

        View divider = convertView.findViewById(R.id.dividerCell);

        // The last child of a group gets a transparent divider so no line is drawn under the final
        // row. Every other row uses the booking button text colour.
        if (isLastChild) {
            divider.setBackgroundColor(Color.TRANSPARENT);
        } else {
            divider.setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_booking_day_internal_button_text_color")));
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        ArrayList<HashMap<String, String>> chList = (ArrayList<HashMap<String, String>>) childItem.get(groupPosition);

        return chList.size();
    }

    @Override
    public Object getGroup(int groupPosition) {

        return groupItem.get(groupPosition);
    }

    @Override
    public int getGroupCount() {

        return groupItem.size();
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {

        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        // The background and text colours are applied only when the row is inflated. Recycled
        // group views keep the colours they already have.
        if (convertView == null) {
            convertView = minflater.inflate(R.layout.grouprow, parent,false);
            convertView.setBackgroundDrawable(new ColorDrawable(ColorParser.parseColor(IPConstants.getKeySafely("app_std_booking_day_internal_button_bg_color"))));
            ((CheckedTextView) convertView).setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_booking_day_internal_button_text_color")));
        }

        ((CheckedTextView) convertView).setText((String) groupItem.get(groupPosition));
        ((CheckedTextView) convertView).setChecked(isExpanded);

        return convertView;
    }

    /**
     * Every child reports itself as selectable, so each child row can receive clicks.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {

        return true;
    }

    @Override
    public boolean hasStableIds() {

        return true;
    }


    /**
     * Returning false tells the list that some items may be disabled, instead of assuming all are
     * enabled.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }
}
