/*
 * A dialog that lists options and reports the tapped one. loadData swaps the adapter's array of
 * maps and refreshes the list. Each row is a TextView whose text comes from the map's "option" and
 * whose tag holds its "value". The click listener reads that tag back and passes the index and
 * value to the OnOptionSelectedListener before dismissing.
 */
package com.zentetix.miacore.core;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;

public class MIAOptionDialog extends Dialog {

    public interface OnOptionSelectedListener {
        public void onItemSelected(int position, String value);
    }

    private ListView list;
    private OnOptionSelectedListener onOptionSelectedListener;

    private OptionListAdapter adapter;

    /**
     * This constructor and the next one leave the selection listener null, so taps neither report
     * a choice nor dismiss the dialog.
     */
    public MIAOptionDialog(Context context, int theme) {
        super(context, theme);
        init();
    }

    public MIAOptionDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init();
    }

    public MIAOptionDialog(Context context, OnOptionSelectedListener onOptionSelectedListener) {
        super(context);
        this.onOptionSelectedListener = onOptionSelectedListener;
        init();
    }

    /**
     * Called from every constructor; the adapter starts with an empty array, so the list shows
     * nothing until loadData.
     */
    private void init(){
        setTitle("Ordina per");

        list = new ListView(getContext());
        adapter = new OptionListAdapter(new HashMap[]{});
        list.setAdapter(adapter);

        setContentView(list);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                if(onOptionSelectedListener != null){
                    // The value is read from the row's tag set in getView, not from the data
                    // array.
                    String value = Utils.parseObjectToString(view.getTag());
                    onOptionSelectedListener.onItemSelected(index, value);
                    dismiss();
                }
            }
        });
    }

    public void loadData(HashMap[] data){
        adapter.setData(data);
        adapter.notifyDataSetChanged();
    }

    public class OptionListAdapter extends BaseAdapter {
        private HashMap[] data = new HashMap[]{};
        private int padding = 0;
        private Resources resources;

        public OptionListAdapter(HashMap[] data) {
            this.data = data;
            resources = getContext().getResources();
            // 10 dp is converted to pixels once; at density 2.0 this gives 20 px on each side.
            padding = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    10,
                    resources.getDisplayMetrics()
            );
        }

        @Override
        public int getCount() {
            return data.length;
        }

        @Override
        public Object getItem(int i) {
            return data[i];
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }
        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // A new TextView is built for every row; convertView is not reused.
            TextView label = new TextView(getContext());
            label.setPadding(padding, padding, padding, padding);
            
            HashMap hashMap = data[i];
            String value = Utils.parseObjectToString(hashMap.get("value"));
            String option = Utils.parseObjectToString(hashMap.get("option"));
            int id = 0;
            try {
                // "option" is treated as the name of a string resource in the app package. If it
                // is empty or no resource matches, id stays 0 and getString throws. The exception
                // is swallowed and the raw option text is shown instead.
                if(option != null && option.length() > 0) {
                    id = resources.getIdentifier(option, "string", getContext().getPackageName());
                }
                option = resources.getString(id);
            }catch (Exception ignored){

            }

            label.setText(option);
            label.setTag(value);

            return label;
        }

        public HashMap[] getData() {
            return data;
        }

        public void setData(HashMap[] data) {
            // Does not refresh the list on its own; loadData calls notifyDataSetChanged right
            // after.
            this.data = data;
        }
        
        @Override
        protected void finalize() throws Throwable {
        	resources = null;
        	super.finalize();
        }
        
    }
}
