/*
 * Wraps a list adapter of section items so that a list shows a header row above each run of items
 * that share a section. updateSectionCache turns the linked adapter's items into two position
 * maps, one from list position to section name and one from list position to linked position. It
 * rebuilds them when the adapter is built and whenever the linked adapter reports a change. The
 * list methods, click routing and view creation all read these maps to decide whether a position
 * is a header or an item. Header views are styled from app settings keyed by the component name,
 * and the adapter tracks which section each view shows so the header matching the top row can be
 * hidden behind a separate overlay header view.
 */
package com.zentetix.miacore.core;

import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;

/**
 * Items of the linked adapter must be SectionListItem instances, because the cache rebuild casts
 * each of them.
 */
public final class SectionedListAdapter extends BaseAdapter implements ListAdapter, OnItemClickListener, IView {
    private final ListAdapter linkedAdapter;
    protected LayoutInflater inflater;
    /**
     * List position to section name for header rows; filled in ascending position order, which
     * makeSectionInvisibleIfFirstInList relies on to stop early.
     */
    private final Map<Integer, String> sectionPositions = new LinkedHashMap<>();
    /**
     * List position to position in the linked adapter for item rows; together with
     * sectionPositions it covers every list position exactly once.
     */
    private final Map<Integer, Integer> itemPositions = new LinkedHashMap<>();
    /**
     * One more than the linked adapter's count, so headers get their own view type, the last
     * index.
     */
    private int viewTypeCount;
    /**
     * Rebuilds the position maps whenever the linked adapter's data changes or is invalidated.
     */
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            updateSectionCache();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            updateSectionCache();
        }
    };
    private OnItemClickListener linkedListener;
    private View transparentSectionView;
    private View mHeaderView;
    private String mComponentName, mGravity;

    /**
     * Trims and lowercases the component name for the settings keys; both strings must be non-null
     * or this throws.
     */
    public SectionedListAdapter(final LayoutInflater inflater, final String componentName, final String gravity,
                                final ListAdapter linkedAdapter) {
        this.linkedAdapter = linkedAdapter;
        mComponentName = componentName.trim().toLowerCase();
        mGravity = gravity.toLowerCase();
        this.inflater = inflater;
        linkedAdapter.registerDataSetObserver(dataSetObserver);
        updateSectionCache();
    }

    /**
     * Uses the given view as the first header view; the component name is lowercased but not
     * trimmed, and gravity stays null, so no horizontal alignment rules are applied to inflated
     * headers.
     */
    public SectionedListAdapter(final View headerView, final String componentName, final ListAdapter linkedAdapter) {
        this.linkedAdapter = linkedAdapter;
        mComponentName = componentName.toLowerCase();
        mHeaderView = headerView;
        inflater = LayoutInflater.from(headerView.getContext());
        linkedAdapter.registerDataSetObserver(dataSetObserver);
        updateSectionCache();
    }

    /**
     * Null-safe comparison, so items whose section is null at the start of the list get no header,
     * since the current section starts out null.
     */
    private boolean isTheSame(String previousSection, String newSection) {
        return previousSection == null ? newSection == null : previousSection.equals(newSection);
    }

    // a section header position is inserted whenever the section of consecutive items changes
    private synchronized void updateSectionCache() {
        sectionPositions.clear();
        itemPositions.clear();
        viewTypeCount = linkedAdapter.getViewTypeCount() + 1;
        String currentSection = null;
        int currentPosition = 0;
        // Example: sections A, A, B give header A at 0, items 0 and 1 at 1 and 2, header B at 3
        // and item 2 at 4, so getCount is 5.
        for (int i = 0, count = linkedAdapter.getCount(); i < count; i++) {
            SectionListItem item = (SectionListItem) linkedAdapter.getItem(i);
            if (!isTheSame(currentSection, item.mSection)) {
                sectionPositions.put(currentPosition, item.mSection);
                currentSection = item.mSection;
                currentPosition++;
            }

            itemPositions.put(currentPosition, i);
            currentPosition++;
        }
    }

    @Override
    public synchronized int getCount() {
        return sectionPositions.size() + itemPositions.size();
    }

    @Override
    public synchronized Object getItem(int position) {
        Object item;
        if (isSection(position))
            item = sectionPositions.get(position);
        else {
            Integer linkedItemPosition = getLinkedPosition(position);
            item = linkedAdapter.getItem(linkedItemPosition);
        }
        return item;
    }

    public synchronized boolean isSection(int position) {
        return sectionPositions.containsKey(position);
    }

    public synchronized String getSectionName(int position) {
        return isSection(position) ? sectionPositions.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Header ids come from the section name's hash, so two headers with the same name share an
        // id.
        return isSection(position) ? sectionPositions.get(position).hashCode()
                : linkedAdapter.getItemId(getLinkedPosition(position));
    }

    /**
     * Returns null for header positions or positions out of range, and callers unbox it, so only
     * item positions may be passed.
     */
    protected Integer getLinkedPosition(int position) {
        return itemPositions.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // A header gets viewTypeCount - 1, a type the linked adapter never uses, so recycled
        // header views are never handed to the linked adapter.
        return isSection(position) ? viewTypeCount - 1 : linkedAdapter.getItemViewType(getLinkedPosition(position));
    }

    private final Map<View, String> currentViewSections = new HashMap<>(); //section views in use and their section names

    /**
     * A recycled view is restyled and re-associated with its new section, so currentViewSections
     * keeps one entry per view.
     */
    private View getSectionView(View convertView, String section) {
        View theView = convertView;
        if (theView == null) {
            theView = createNewSectionView();
        }
        setSectionText(section, theView);
        replaceSectionViewsInMaps(section, theView);
        return theView;
    }

    /**
     * Styling only happens when a component name is set; settings keys are built from it, for
     * example component "news" reads "app_std_news_section_header_bg_color".
     */
    protected void setSectionText(String section, View sectionView) {
        String key_bg_color = "";
        String key_text_color = "";
        String key_icon = "";
        if (StringUtils.isNotEmpty(mComponentName)) {
            key_bg_color = "app_std_" + mComponentName + "_section_header_bg_color";
            key_text_color = "app_std_" + mComponentName + "_section_header_text_color";
            key_icon = "app_std_" + mComponentName + "_section_header_ico";

        }
        if (key_bg_color.length() != 0 && key_text_color.trim().length() != 0 && key_icon.trim().length() != 0) {
            ImageView bgImageView = (ImageView) sectionView.findViewById(R.id.background_container);

            if (IPConstants.app_settings.containsKey(key_bg_color)) {
                String color_s = IPConstants.getKeySafely(key_bg_color);
                // Falls back to black when the setting cannot be parsed; a value without "#" gets
                // one added, so "ff0000" becomes "#ff0000".
                int bgColor = (inflater.getContext().getApplicationContext()).getResources().getColor(R.color.black);
                try {
                    if (!color_s.contains("#")) color_s = "#" + color_s;
                    bgColor = Color.parseColor(color_s);
                } catch (Exception stop) {

                }

                ColorDrawable colorBg = new ColorDrawable(bgColor);
                bgImageView.setImageDrawable(colorBg);
            }
            if (IPConstants.app_settings.containsKey("app_std_header_section_image")) {
                bgImageView.setBackgroundDrawable((BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_std_header_section_image"), sectionView.getContext()));
            }

            TextView textView = (TextView) sectionView.findViewById(R.id.section_title);
            textView.setText(WordUtils.capitalize(section));
            if (IPConstants.app_settings.containsKey(key_text_color))
                textView.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely(key_text_color)));

            ImageView imageView = (ImageView) sectionView.findViewById(R.id.section_icon);
            // When no icon can be loaded for the key, the icon view is hidden instead of keeping
            // an old image.
            Drawable image_icon = BitmapLoader.getImage(IPConstants.getKeySafely(key_icon), sectionView.getContext());
            if (image_icon != null)
                imageView.setImageDrawable(image_icon);
            else
                imageView.setVisibility(View.GONE);
        }
    }

    protected synchronized void replaceSectionViewsInMaps(String section, View theView) {
        if (currentViewSections.containsKey(theView))
            currentViewSections.remove(theView);
        currentViewSections.put(theView, section);
    }

    protected View createNewSectionView() {
        View view;
        // Without a component name, the first call returns the header view passed to the second
        // constructor, and later calls inflate a new one, as a view can show only one header.
        if (mHeaderView != null && (mComponentName == null || mComponentName.equals(""))) {
            view = mHeaderView;
            mHeaderView = null;
        } else {
            // Inflated headers centre icon and title vertically; with gravity "left" the title
            // sits right of the icon, with "center" the icon is centred and the title placed to
            // its left, and any other non-empty value puts the icon at the right edge.
            view = inflater.inflate(R.layout.section_view, null);
            RelativeLayout.LayoutParams ivParams, tvParams;
            ivParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            tvParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            try {
                ImageView icon = (ImageView) view.findViewById(R.id.section_icon);
                TextView title = (TextView) view.findViewById(R.id.section_title);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                ImageView iv = (ImageView) view.findViewById(R.id.section_icon);
                TextView tv = (TextView) view.findViewById(R.id.section_title);
                ivParams.addRule(RelativeLayout.CENTER_VERTICAL);
                tvParams.addRule(RelativeLayout.CENTER_VERTICAL);
                // setMargins takes pixels, so these gaps do not scale with screen density.
                ivParams.setMargins(5, 0, 10, 0); //left, top, right, bottom

                if (StringUtils.isNotEmpty(mGravity)) {
                    if (mGravity.equalsIgnoreCase("left")) { //icon to the left
                        ivParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        tvParams.addRule(RelativeLayout.RIGHT_OF, R.id.section_icon);
                    } else if (mGravity.equalsIgnoreCase("center")) { //icon in center
                        ivParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        tvParams.addRule(RelativeLayout.LEFT_OF, R.id.section_icon);
                    } else { // icon to the right
                        ivParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        tvParams.addRule(RelativeLayout.LEFT_OF, R.id.section_icon);

                    }

                }

                iv.setLayoutParams(ivParams);
                tv.setLayoutParams(tvParams);


            }

        }
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        if (isSection(position)) {
            rowView = getSectionView(convertView, sectionPositions.get(position));
        } else {
            final Integer linkedPosition = getLinkedPosition(position);
            rowView = linkedAdapter.getView(linkedPosition, convertView, parent);
        }
        return rowView;
    }

    @Override
    public int getViewTypeCount() {
        return viewTypeCount;
    }

    @Override
    public boolean hasStableIds() {
        return linkedAdapter.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        return linkedAdapter.isEmpty();
    }

    /**
     * Outside observers are registered on the linked adapter itself, so they hear that adapter's
     * changes directly.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        linkedAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        linkedAdapter.unregisterDataSetObserver(observer);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return linkedAdapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows always report enabled, so clicks on them reach onItemClick and then
        // sectionClicked.
        return isSection(position) ? true : linkedAdapter.isEnabled(getLinkedPosition(position));
    }

    /**
     * Hides the first tracked header view whose section equals the header at firstVisibleItem and
     * shows all others; if firstVisibleItem is an item row the name is null and every header stays
     * visible.
     */
    public void makeSectionInvisibleIfFirstInList(int firstVisibleItem) {
        String section = getSectionName(firstVisibleItem);
        boolean alreadySetFirstSectionIvisible = false;
        for (Entry<View, String> itemView : currentViewSections.entrySet()) {
            if (itemView.getValue().equals(section) && !alreadySetFirstSectionIvisible) {
                itemView.getKey().setVisibility(View.INVISIBLE);
                alreadySetFirstSectionIvisible = true;
            } else
                itemView.getKey().setVisibility(View.VISIBLE);
        }
        for (Entry<Integer, String> entry : sectionPositions.entrySet()) { // update text of transparent section view
            // Sections are walked in position order and each one up to firstVisibleItem + 1
            // overwrites the overlay text; with headers at 0 and 3 and firstVisibleItem 2, the
            // overlay ends with the section at 3.
            if (entry.getKey() > firstVisibleItem + 1)
                break;
            setSectionText(entry.getValue(), getTransparentSectionView());
        }
    }

    /**
     * Built lazily on first call; without a component name this may consume the header view from
     * the second constructor.
     */
    public synchronized View getTransparentSectionView() {
        if (transparentSectionView == null) {
            transparentSectionView = createNewSectionView();
        }
        return transparentSectionView;
    }

    protected void sectionClicked(String section) {
    }

    /**
     * Item clicks are forwarded with the linked adapter's position but the list's id unchanged.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (isSection(position)) {
            sectionClicked(getSectionName(position));
        } else if (linkedListener != null) {
            linkedListener.onItemClick(parent, view, getLinkedPosition(position), id);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        linkedListener = listener;
    }
}
