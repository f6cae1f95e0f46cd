/*
 * Full-screen popup where the user picks a payment system from up to three names. The choice is
 * stored in AppPreference as "paysystem", and whether to remember it as "save_preference". With
 * exactly one entry, init stores that entry at once and dismisses without showing anything.
 * Otherwise it clears "paysystem", styles the layout from the style map for STYLE_KEY, fills one
 * row per entry and shows the popup centred. The row listeners make the three checkboxes act as a
 * single-choice group through checkBoxManager. Save and OK set "save_preference" to true or false,
 * then dismissPopup writes the checked box's tag.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;

public class PaymentCriteriaPopup extends PopupWindow implements IWidget,IStyleKey {

	private CheckBox chkOne;
	private CheckBox chkTwo;
	private CheckBox chkThree;
	private final Context mContext;
	/**
	 * Payment system names; only indices 0 to 2 get a row.
	 */
	private final ArrayList<String> mDataset;
	private static final String STYLE_KEY = "popup_list_view_style_key";
	/**
	 * Replaced in the constructor by the map from StyleJSONParser; init reads colours and sizes
	 * from it.
	 */
	protected HashMap<String, String> styleMap = new HashMap<String, String>();
	private AppPreference mAppPreference;
	/**
	 * Holds all three checkboxes once init fills the rows; dismissPopup and checkBoxManager
	 * iterate it.
	 */
	private ArrayList<CheckBox> listChks = new ArrayList<CheckBox>();
	
	public PaymentCriteriaPopup(Context ctx, ArrayList<String> dataset) {
		super(ctx);
		mContext = ctx;
		mDataset = dataset;
		// Must run before init, which reads styleMap.
		styleMap = StyleJSONParser.getStyleMap(STYLE_KEY);
		init();
	}

	@Override
	public void init() {
		if(mDataset != null && mDataset.size() == 1){
			mAppPreference = AppPreference.getInstance(mContext);
			// e.g. ["PayPal"] stores "paypal" and dismisses a popup that was never shown.
			mAppPreference.putString("paysystem", mDataset.get(0).toLowerCase());
			dismiss();
		}else{
			LayoutInflater layoutInflater = (LayoutInflater) mContext
				    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = layoutInflater.inflate(R.layout.change_payment_criteria_layout, null, false);
			mAppPreference = AppPreference.getInstance(mContext);
			// Cleared so that closing without a selection leaves "paysystem" as "".
			mAppPreference.putString("paysystem", "");
			setContentView(layout);
			setHeight(ViewGroup.LayoutParams.FILL_PARENT);
			setWidth(ViewGroup.LayoutParams.FILL_PARENT);
			setFocusable(true);
			setOutsideTouchable(false);
			setBackgroundDrawable(new ColorDrawable(ColorParser.parseColor(styleMap.get("sorounding_color"))));
			setAnimationStyle(R.style.MIABaseStyle);
			int listBg = ColorParser.parseColor(styleMap.get("bg_color"));
			// corner_radius must be an integer string, or Integer.valueOf throws
			// NumberFormatException; headline_size below is parsed the same way as a float.
			int cornerRadius = Integer.valueOf(styleMap.get("corner_radius")).intValue();
			
			//HEADER
			int headeBg = ColorParser.parseColor(styleMap.get("header_bg_color"));
			LinearLayout header = (LinearLayout) layout.findViewById(R.id.popup_header);
			GradientDrawable gdHeader = CustomGradientDrawable.getShapedDrawable(cornerRadius, headeBg, listBg, 2, "round_top");
			header.setBackgroundDrawable(gdHeader);
			TextView tvHeader = (TextView) layout.findViewById(R.id.tvHeader);
			tvHeader.setText(mContext.getString(R.string.paypal_system_criteria));
			tvHeader.setTextColor(ColorParser.parseColor(styleMap.get("headline_color")));
			tvHeader.setTextSize(Float.valueOf(styleMap.get("headline_size")).floatValue());
			//FOOTER
			
			Button btnSave = (Button) layout.findViewById(R.id.btnSave);
			Button btnOkay = (Button) layout.findViewById(R.id.btnOkay);
			btnSave.setOnClickListener(savePrefListener);
			btnOkay.setOnClickListener(okListener);
			
			LinearLayout popup_footer = (LinearLayout) layout.findViewById(R.id.popup_footer);
			int footerBg = ColorParser.parseColor(styleMap.get("footer_bg_color"));
			GradientDrawable gdFooterView = CustomGradientDrawable.getShapedDrawable(cornerRadius, footerBg, listBg, 2, "round_bottom");
			popup_footer.setBackgroundDrawable(gdFooterView);
			
			// A null or empty dataset still shows the popup, with header and footer only.
			if(mDataset != null && mDataset.size() > 0){
				//rowOne
				RelativeLayout layoutOne = (RelativeLayout) layout.findViewById(R.id.rowOne);
				TextView tvOne = (TextView) layout.findViewById(R.id.titleOne);
				chkOne = (CheckBox) layout.findViewById(R.id.checkBoxOne);
				listChks.add(chkOne);
				//rowTwo
				RelativeLayout layoutTwo = (RelativeLayout) layout.findViewById(R.id.rowTwo);
				TextView tvTwo = (TextView) layout.findViewById(R.id.titleTwo);
				chkTwo = (CheckBox) layout.findViewById(R.id.checkBoxTwo);
				listChks.add(chkTwo);
				//rowThree
				RelativeLayout layoutThree = (RelativeLayout) layout.findViewById(R.id.rowThree);
				TextView tvThree = (TextView) layout.findViewById(R.id.titleThree);
				chkThree = (CheckBox) layout.findViewById(R.id.checkBoxThree);
				listChks.add(chkThree);
				
				// Entries past index 2 are ignored, and an empty entry leaves its row untouched.
				for (int i = 0; i < mDataset.size(); i++) {
					String str = mDataset.get(i);
					if(StringUtils.isNotEmpty(str)){
						if(i == 0){
							tvOne.setText(modifyString(str));
							layoutOne.setVisibility(View.VISIBLE);
							tvOne.setOnClickListener(checkBoxOneListener);
							chkOne.setOnClickListener(checkBoxOneListener);
							// The tag keeps the raw name, so the stored value is the raw name
							// lowercased, not the capitalised label.
							chkOne.setTag(str);
						}else if(i == 1){
							tvTwo.setText(modifyString(str));
							layoutTwo.setVisibility(View.VISIBLE);
							tvTwo.setOnClickListener(checkBoxTowListener);
							chkTwo.setOnClickListener(checkBoxTowListener);
							chkTwo.setTag(str);
						}else if(i == 2){
							tvThree.setText(modifyString(str));
							layoutThree.setVisibility(View.VISIBLE);
							tvThree.setOnClickListener(checkBoxThreeListener);
							chkThree.setOnClickListener(checkBoxThreeListener);
							chkThree.setTag(str);
						}
					}
				}
				if(mDataset.size() == 1){
					layout.findViewById(R.id.btnSave).setVisibility(View.GONE);
				}
			}
			showAtLocation(layout, Gravity.CENTER, 0, 0);
		}
	}
	
	/**
	 * Replaces underscores and capitalises each word fully: "CREDIT_CARD" gives "Credit Card".
	 * Empty or null input gives "".
	 */
	private String modifyString(String str){
		String modified = "";
		if(StringUtils.isNotEmpty(str)){
			modified = WordUtils.capitalizeFully(str.replace("_", " "));
		}
		return modified;
	}
	
	/**
	 * Checks the passed box and unchecks the rest, so tapping an already checked box leaves it
	 * checked rather than clearing the choice.
	 */
	private void checkBoxManager(View view){
		if(view != null){
			CheckBox clikedChk = (CheckBox)view;
			for (CheckBox chk : listChks) {
				if(clikedChk.equals(chk)){
					chk.setChecked(true);
				} else {
					chk.setChecked(false);
				}
			}
		}
	}
	
	/**
	 * The label and the box share this listener, which always passes chkOne so both taps act the
	 * same.
	 */
	private View.OnClickListener checkBoxOneListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			checkBoxManager(chkOne);
            
		}
	};
	
	private View.OnClickListener checkBoxTowListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			checkBoxManager(chkTwo);
		}
	};
	
	private View.OnClickListener checkBoxThreeListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			checkBoxManager(chkThree);
		}
	};
	
	/**
	 * OK stores the chosen system without asking to remember it.
	 */
	private View.OnClickListener okListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if(view != null){
				mAppPreference.putBoolean("save_preference", false);
				dismissPopup();
			}
		}
	};
	
	private View.OnClickListener savePrefListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if(view != null){
				mAppPreference.putBoolean("save_preference", true);
				dismissPopup();
			}
		}
	};
	
	/**
	 * Writes the lowercased tag of any checked box; if none is checked, "paysystem" keeps the
	 * value init set.
	 */
	private void dismissPopup(){
		for (CheckBox tempChkBox : listChks) {
			if(tempChkBox != null && tempChkBox.isChecked()){
				try {
					// The try catches a checked box with no tag, whose getTag().toString() would
					// throw, and skips it.
					String tagTempStr = tempChkBox.getTag().toString();
					if(Utils.isNotEmpty(tagTempStr)){
						mAppPreference.putString("paysystem", tagTempStr.toLowerCase());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		dismiss();
	}

}
