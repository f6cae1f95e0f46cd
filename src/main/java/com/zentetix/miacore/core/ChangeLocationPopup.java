/*
 * Full-screen, focusable popup that lists locations through ChangeLocationArrayAdapter so the user
 * can pick a default one. Its rows come either from a prebuilt list of maps or from a
 * LocationFilterItem flattened by setLocations(), which puts an all entry first. Each run of
 * init() rebuilds the content view, styling and adapter from the current mDataSet. setLocations()
 * calls init() again, so a later call replaces what is shown. Nothing appears until show(), and
 * the adapter dismisses this popup once a row is checked.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.LocationFilterItem.Data;
import com.zentetix.miacore.core.LocationFilterItem.Filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChangeLocationPopup extends PopupWindow implements IWidget, IStyleKey {
    private static String STYLE_KEY = "popup_list_view_style_key";

    private final Context mContext;
    private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = null;
    protected HashMap<String, String> styleMap = new HashMap();
    /**
     * Collects every Data item that setLocations() adds; it is never cleared, so repeated calls
     * keep appending to it.
     */
    private ArrayList<Data> alldata = new ArrayList<LocationFilterItem.Data>();
    private View popupLayout;
    public ChangeLocationPopup(Context ctx, LocationFilterItem filters) {
        super(ctx);
        mContext = ctx;
        // setLocations() builds the view, so the style has to be loaded first
        styleMap = StyleJSONParser.getStyleMap(STYLE_KEY);
        this.setLocations(filters);
        init();
    }

    /**
     * Takes the list as given; each map must hold a uniqueid, because the adapter compares it for
     * every row.
     */
    public ChangeLocationPopup(Context ctx,
                               CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataset) {
        super(ctx);
        mContext = ctx;
        mDataSet = dataset;
        styleMap = StyleJSONParser.getStyleMap(STYLE_KEY);
        init();
    }

    public void setLocations(LocationFilterItem filters) {
        Filter[] filterArray = filters.getFilters();
        // Replaces any earlier rows. Two filters holding 3 and 1 locations give 5 entries: Tutte
        // with an empty address and id, then the 4 locations in filter order.
        mDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
        // Because its uniqueid is empty, this row is the checked one when the stored default id is
        // empty, and choosing it stores an empty id and address.
        ConcurrentHashMap<String, String> emptyItem = new ConcurrentHashMap<String, String>();
        emptyItem.put("name", "Tutte");
        emptyItem.put("address", "");
        emptyItem.put("uniqueid", "");
        mDataSet.add(emptyItem);
        for (Filter filter : filterArray) {
            Data[] data = filter.getData();
            for (Data dataItem : data) {
                alldata.add(dataItem);
                String name = dataItem.getName();
                String address = dataItem.getAddress();
                String uniqueid = dataItem.getUniqueid();
                ConcurrentHashMap<String, String> item = new ConcurrentHashMap<String, String>();
                item.put("name", name);
                item.put("address", address);
                item.put("uniqueid", uniqueid);
                mDataSet.add(item);
            }
        }
        init();
    }

    @Override
    public void init() {

        LayoutInflater layoutInflater =
            (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupLayout = layoutInflater.inflate(R.layout.change_location_layout, null, false);
        setContentView(popupLayout);

        setHeight(LayoutParams.MATCH_PARENT);
        setWidth(LayoutParams.MATCH_PARENT);

        setFocusable(true);
        setOutsideTouchable(false);
        setBackgroundDrawable(new ColorDrawable(ColorParser.parseColor(styleMap.get("sorounding_color"))));
        setAnimationStyle(R.style.MIABaseStyle);

        ListView mPopupList = (ListView) popupLayout.findViewById(R.id.listViewLocations);

        // With the scrolling cache off and a transparent cache hint, the list keeps drawing over
        // its rounded background drawable while it scrolls instead of filling with a solid cache
        // color.
        mPopupList.setScrollingCacheEnabled(false);
        mPopupList.setCacheColorHint(Color.TRANSPARENT);

        int listBg =  ColorParser.parseColor(styleMap.get("bg_color"));
        int cornerRadius = Integer.valueOf(styleMap.get("corner_radius"));
        int headeBg = ColorParser.parseColor(styleMap.get("header_bg_color"));

        // The list rounds its bottom corners and the header rounds its top corners with the same
        // radius, so together they form one rounded panel.
        GradientDrawable gdListView =
            CustomGradientDrawable.getShapedDrawable(cornerRadius, listBg, listBg, 0, "round_bottom");
        mPopupList.setBackgroundDrawable(gdListView);

        LinearLayout header = (LinearLayout) popupLayout.findViewById(R.id.popup_header);
        GradientDrawable gdHeader =
            CustomGradientDrawable.getShapedDrawable(cornerRadius, headeBg, listBg, 2, "round_top");
        header.setBackgroundDrawable(gdHeader);

        TextView tvHeader = (TextView) popupLayout.findViewById(R.id.tvHeader);
        tvHeader.setTextColor(ColorParser.parseColor(styleMap.get("headline_color")));
        tvHeader.setTextSize(Float.valueOf(styleMap.get("headline_size")));

        // The popup passes itself so that the adapter can dismiss it after a selection.
        mPopupList.setAdapter(new ChangeLocationArrayAdapter(mContext, mDataSet, this));

    }

    /**
     * popupLayout is the view set last by init(), so show() has to come after construction.
     */
    public void show() {
        showAtLocation(popupLayout, Gravity.CENTER, 0, 0);
    }
}
