/*
 * Decodes a JSON option list from the intent, shows each entry's "option" text in a ListView and
 * reports the tapped entry. The name extra is the key under which MIAGlobalMessageDispatcher
 * delivers the choice. The whole selected map is sent as a MessageModel, after which the screen
 * closes.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class MIAOptionTable extends Activity {

    public static String PARAMS_VALUE = "values";
    public static String NAME = "name";

    public interface OnListListener {
        public void onItemSelected(String name, String value);
    }

    private IntentSerializableData intent_data;
    private ArrayList<LinkedTreeMap> items = new ArrayList<LinkedTreeMap>();

    private OnListListener onListListener;
    private String name = "";


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        name = getIntent().getExtras().getString(NAME);
        // Both extras must be present. The parsed map's "items" entry becomes the list shared by
        // the activity and its adapter.
        String data_s = getIntent().getExtras().getString(PARAMS_VALUE);
        HashMap hashMap = (HashMap)JSONParser.getInstance().parse(data_s, HashMap.class);
        items = (ArrayList<LinkedTreeMap>) hashMap.get("items");

        init();

    }


    private void init() {


        ListView list = new ListView(this);
        list.setBackgroundColor(getResources().getColor(android.R.color.white));
        list.setDivider(new ColorDrawable(Color.parseColor("#333333")));
        // The divider is 1 dp thick, converted to pixels, for example 2 px at density 2.0.
        int pixel = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        list.setDividerHeight(pixel);

        setContentView(list);

        // The adapter holds the very list the click handler indexes, so the row position and the
        // item index always agree.
        ListAdapter adapter = new ListAdapter(getLayoutInflater(), items);

        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                LinkedTreeMap item = items.get(index);

                String s = (String) item.get("option");
                Object val_o = item.get("value");

                String value = Utils.parseObjectToString(val_o);

                // The receiver gets the full map with both "option" and "value", tagged
                // "optionListSelected".
                MessageModel message = new MessageModel(item, null, "optionListSelected");
                MIAGlobalMessageDispatcher.getInstance().dispatch(name, message );

                // No result intent is set; callers learn the choice only through the dispatched
                // message.
                finish();

            }
        });

    }


    private class  ListAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private ArrayList<LinkedTreeMap> items = new ArrayList<LinkedTreeMap>(0);

        public ListAdapter(LayoutInflater inflater, ArrayList<LinkedTreeMap> items) {
            this.inflater = inflater;
            this.items = items;
        }

        @Override
        public int getCount() {
            // Null-safe: when the JSON lacks "items" the list simply shows no rows.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int index) {
            return items.get(index);
        }

        @Override
        public long getItemId(int index) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            // An existing row view is reused, and only its label text is replaced.
            if(view == null){
                view = inflater.inflate(R.layout.simple_list_row, viewGroup, false);
            }

            TextView label = (TextView) view.findViewById(R.id.label);

            LinkedTreeMap hashMap = items.get(i);
            // Only "option" is displayed; "value" matters only to the receiver of the message.
            String option = (String) hashMap.get("option");

            label.setText(option);

            return view;
        }
    }


}
