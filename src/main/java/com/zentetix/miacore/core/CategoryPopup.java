/*
 * Builds and immediately shows a full-screen, focusable popup that lists categories. The
 * constructor loads the shared list-popup style map before calling init(), because every color,
 * radius and text size in init() is read from it. init() inflates the layout and styles the list
 * and its non-selectable header. It then turns the cursor into a list of single-key maps and hands
 * that list, together with this popup, to CategoriesPopupArrayAdapter before showing the popup
 * centered. The chosen category is held in mCategory, which starts as an empty string.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CategoryPopup extends PopupWindow implements IWidget, IStyleKey {
    private static final String STYLE_KEY = "popup_list_view_style_key";
    private final Context mContext;
    private final Cursor mCursor;
    private String mCategory = "";

    /**
     * The constructor replaces this with the style map for STYLE_KEY; the empty map only exists
     * until then.
     */
    protected HashMap<String, String> styleMap = new HashMap();

    public CategoryPopup(Context ctx, Cursor cursor) {
        super(ctx);
        mContext = ctx;
        mCursor = cursor;
        styleMap = StyleJSONParser.getStyleMap(STYLE_KEY);
        init();
    }

    @Override
    public void init() {
        LayoutInflater layoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.change_category_layout, null, false);
        setContentView(layout);

        setHeight(LayoutParams.MATCH_PARENT);
        setWidth(LayoutParams.MATCH_PARENT);

        setFocusable(true);
        setOutsideTouchable(false);
        setBackgroundDrawable(new ColorDrawable(ColorParser.parseColor(styleMap.get("sorounding_color"))));
        setAnimationStyle(R.style.MIABaseStyle);

        int listBg = ColorParser.parseColor(styleMap.get("bg_color"));
        // Integer.valueOf throws NumberFormatException if corner_radius is missing or not a whole
        // number, so that style entry must hold a plain integer such as 12.
        int cornerRadius = Integer.valueOf(styleMap.get("corner_radius"));
        int headeBg = ColorParser.parseColor(styleMap.get("header_bg_color"));

        ListView mPopupList = (ListView) layout.findViewById(R.id.lvCategory);

        GradientDrawable gdListView =
            CustomGradientDrawable.getShapedDrawable(cornerRadius, listBg, listBg, 0, null);
        mPopupList.setBackgroundDrawable(gdListView);
        View header = layoutInflater.inflate(R.layout.change_category_view_header, null);
        GradientDrawable gdHeader =
            CustomGradientDrawable.getShapedDrawable(cornerRadius, headeBg, listBg, 2, "round_top");
        header.setBackgroundDrawable(gdHeader);
        // Passing false makes the header non-selectable, and it is added before setAdapter, which
        // older ListView versions require.
        mPopupList.addHeaderView(header, null, false);

        TextView tvHeader = (TextView) layout.findViewById(R.id.tvHeader);
        tvHeader.setTextColor(ColorParser.parseColor(styleMap.get("headline_color")));
        tvHeader.setTextSize(Float.valueOf(styleMap.get("headline_size")));

        mPopupList.setAdapter(new CategoriesPopupArrayAdapter(mContext, cursorToArrayList(mCursor),
                this));
        showAtLocation(layout, Gravity.CENTER, 0, 0);

    }

    /**
     * Returns a synthetic all-categories entry followed by one map for each row whose first column
     * is not empty, so the rows Sport, empty and Food give [all, Sport, Food]. A null cursor
     * yields an empty list without the all entry. If reading fails partway, the exception is
     * printed and the entries collected so far are returned.
     */
    private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> cursorToArrayList(
            Cursor cursor) {
        final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet =
            new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
        if (cursor != null) {
            try {

                ConcurrentHashMap<String, String> seeAllMap = new ConcurrentHashMap<String, String>();
                seeAllMap.put("category", mContext.getString(R.string.all_categories));
                mDataSet.add(seeAllMap);
                // Reading starts at the first row wherever the cursor was left.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    ConcurrentHashMap<String, String> dataMap = new ConcurrentHashMap<String, String>();
                    if (Utils.isNotEmpty(cursor.getString(0))) {
                        dataMap.put("category", cursor.getString(0));
                        mDataSet.add(dataMap);
                    }
                    cursor.moveToNext();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mDataSet;

    }

    public String getCategory() {
        return mCategory;
    }

    public void setCategory(String mCategory) {
        this.mCategory = mCategory;
    }

}
