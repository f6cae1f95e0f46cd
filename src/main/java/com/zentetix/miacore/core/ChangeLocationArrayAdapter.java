/*
 * Turns a list of location maps with the keys name, address and uniqueid into checkbox rows for a
 * location-choosing popup. Each row shows the capitalized name and address. A row is pre-checked
 * when its uniqueid matches the stored default location id. Checking a row, whether by tapping the
 * row or the box, writes that row's id, name and address into AppPreference as the new default and
 * dismisses the popup passed to the constructor.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ChangeLocationArrayAdapter extends ArrayAdapter<ConcurrentHashMap<String, String>>
        implements ITable {
    private int layoutResource;
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * May be null, in which case a selection only updates the preferences.
     */
    private PopupWindow mPopup;
    private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet =
        new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
    private static class Holder {
        TextView title;
        TextView subtitle;
        CheckBox checkBox;
    }

    public ChangeLocationArrayAdapter(final Context context, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet,
                                      PopupWindow popup) {
        super(context, R.layout.change_location_row, dataSet);
        layoutResource = R.layout.change_location_row;
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mDataSet = dataSet;
        mPopup = popup;
    }


    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // convertView is not reused: every call inflates a fresh row through newView, so each row
        // gets its own listeners and check state.
        ConcurrentHashMap<String, String> currentItem = mDataSet.get(position);
        View row = newView(mContext, currentItem, parent);
        return row;
    }

    public View newView(final Context context, final ConcurrentHashMap<String, String> data,
                        ViewGroup parent) {
        final View row = mInflater.inflate(layoutResource, parent, false);
        final Holder holder = new Holder();
        holder.title = (TextView) row.findViewById(R.id.name);
        holder.title.setText(Utils.capitalizeFirstLetters(data.get("name")));

        holder.subtitle = (TextView) row.findViewById(R.id.subtitle);
        holder.subtitle.setText(Utils.capitalizeFirstLetters(data.get("address")));

        holder.checkBox = (CheckBox) row.findViewById(R.id.checkBox);
        // The row's map travels with the box as its tag, so the change listener reads the values
        // of the row it belongs to.
        holder.checkBox.setTag(data);

        String default_location = AppPreference.getInstance(mContext).getString("default_location_id");

        row.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This only checks the box; a tap on a row whose box is already checked fires no
                // change event, so nothing is saved or dismissed.
                holder.checkBox.setChecked(true);
            }
        });

        // Pre-checking happens before the change listener is attached, so marking the current
        // default neither rewrites the preferences nor dismisses the popup. The comparison ignores
        // case, and a null stored id never matches.
        if (data.get("uniqueid").equalsIgnoreCase(default_location)) {
            holder.checkBox.setChecked(true);
        }

        holder.checkBox.setOnCheckedChangeListener(
          new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ConcurrentHashMap<String, String> tag = (ConcurrentHashMap<String, String>) buttonView.getTag();
                String uniqueid = tag.get("uniqueid");
                String name = tag.get("name");
                String address = tag.get("address");

                // Fires on every state change of the box and stores the tagged row's values under
                // the three default_location keys that ChangeLocationView.updateUI reads back.
                AppPreference.getInstance(mContext).putString("default_location_id", uniqueid);
                AppPreference.getInstance(mContext).putString("default_location_name", name);
                AppPreference.getInstance(mContext).putString("default_location_address", address);

                if (mPopup != null) {
                    mPopup.dismiss();
                }

            }
        });

        row.setTag(holder);
        row.setClickable(true);
        return row;
    }


    /**
     * Refills a row made by newView from its Holder tag; unlike newView it sets the name and
     * address without capitalizing them and leaves the checkbox as it is.
     */
    public void bindView(View view, Context context, ConcurrentHashMap<String, String> data) {
        Holder holder = (Holder) view.getTag();
        holder.title.setText(data.get("name"));
        holder.subtitle.setText(data.get("address"));
        view.setTag(holder);
    }

}
