/*
 * Binds a loyalty entry's status and date into three labels of a list row. bindView reads
 * "redeemed" from the item: "2" marks it used and "1" marks it saved, and each case chooses its
 * own status text, colour and date template from the options. formatDate turns the stored
 * epoch-millisecond timestamp into text with the pattern from "date_format". Rows missing any of
 * the three labels are skipped.
 */
package com.zentetix.miacore.components.viewmodels;

import android.view.View;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoyaltyListItemsViewModel extends MIABaseViewModel{

	@Override
	public View createView(View v, JSONObject miaOptions, JSONObject data) {
		return v;
	}

	@Override
	public void bindView(View v, JSONObject miaOptions, JSONObject data, JSONArray miaContentStyles, JSONArray miaBindingStyles) {
		
	 if(data!=null && data.optString("redeemed")!=null && data.optString("saved_date")!=null && data.optString("used_date")!=null)
	 {
		 TextView statuslabel         = (TextView) v.findViewById(R.id.label0);
		 TextView dateSavedAndUseDate = (TextView) v.findViewById(R.id.label1);
		 TextView dateSaved           = (TextView) v.findViewById(R.id.label2);
		 if(statuslabel == null || dateSavedAndUseDate == null || dateSaved == null){return;}
		 dateSavedAndUseDate.setVisibility(View.VISIBLE);
		 dateSaved.setVisibility(View.VISIBLE);
		 String statusString = null;
		 String dateForamt = null;
		 int color =0;
		 // Values other than "2" and "1" change nothing beyond the visibility set above, so
		 // earlier texts and colours stay.
		 if(data.optString("redeemed").equalsIgnoreCase("2")){//USED
			 // Falls back to "Used" only when options are absent. The chosen text is localized and
			 // shown in the second label, while the first label only gets the colour.
			 statusString      = (miaOptions == null || miaOptions.optString("used_string")==null)?"Used":miaOptions.optString("used_string");
			 if(miaOptions != null){
				 color = ColorParser.parseColor(miaOptions.optString("used_color"));
				 statuslabel.setTextColor(color);
				 dateSavedAndUseDate.setTextColor(color);
				 dateSaved.setTextColor(color);
			 }
			 dateSavedAndUseDate.setText(StringUtils.localizeRaw(v.getContext(), statusString));
			 dateSavedAndUseDate.setVisibility(View.VISIBLE);
			 // The template holds %@ for the date. For example, "Used on %@" becomes "Used on "
			 // followed by the formatted used_date.
			 dateForamt = (miaOptions == null) ? null : miaOptions.optString("date_used_format");//STRING TO BE REPLACE %@
			 try {
				 String date = formatDate(Long.parseLong(data.optString("used_date")), miaOptions.optString("date_format"));
				 dateSaved.setText(dateForamt.replace("%@", date));
				 dateSaved.setVisibility(View.VISIBLE);
			 } catch (Exception e) {
				 dateSaved.setVisibility(View.GONE);
			 }
			 
		 }else if(data.optString("redeemed").equalsIgnoreCase("1")){//SAVED
			 statusString = (miaOptions == null|| miaOptions.optString("saved_string")==null)?"Valid":miaOptions.optString("saved_string");
			 if(miaOptions != null){
				 color = ColorParser.parseColor(miaOptions.optString("inprogress_color"));
				 statuslabel.setTextColor(color);
				 dateSavedAndUseDate.setTextColor(color);
				 dateSaved.setTextColor(color);
			 }
			 dateSavedAndUseDate.setText(StringUtils.localizeRaw(v.getContext(), statusString));
			 dateSavedAndUseDate.setVisibility(View.VISIBLE);
			 dateForamt = (miaOptions == null) ? null : miaOptions.optString("date_saved_format");//STRING TO BE REPLACE %@
			 try {
				 String date = formatDate(Long.parseLong(data.optString("saved_date")), miaOptions.optString("date_format"));
				 dateSaved.setText(dateForamt.replace("%@", date));
				 dateSaved.setVisibility(View.VISIBLE);
			 } catch (Exception e) {
				 dateSaved.setVisibility(View.GONE);
			 }
			 
		 }

	 }
	}
	
	private String formatDate(long date,String formatString){
		// SimpleDateFormat reads Y as week year, so upper-case year letters from the options are
		// turned into calendar-year y. For example, "dd/MM/YYYY" becomes "dd/MM/yyyy".
		String dateFormat = formatString.replace("YYYY", "yyyy");
		dateFormat        = dateFormat.replace("YY","yy");
		SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat, Locale.getDefault());
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(Long.parseLong("" + date));
        return dateFormatter.format(calendar.getTime());
	}

}
