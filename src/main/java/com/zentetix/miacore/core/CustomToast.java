/*
 * Builds a styled Toast from custom_toast_layout, holding an icon-font glyph and a capitalised
 * message on a rounded background. Nothing is shown; the caller must call show() on the result,
 * which is null when the message is blank, the context is null or any step throws.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

public class CustomToast implements IView{
	/**
	 * The layout is inflated against R.id.toast_layout_root found in the given view, so a null
	 * view throws and returns null.
	 */
	@SuppressWarnings("deprecation")
	public static Toast getToast(Context mContext, View view, String msg, int time,
			String icon, int gravity,int y,String mode) {
		Toast toast = null;
		try {
			if (Utils.isNotEmpty(msg) && mContext != null) {
				LayoutInflater mLayoutInflater = LayoutInflater
						.from(mContext);
				Resources mResources = mContext.getApplicationContext()
						.getResources();
				View toastLayout = mLayoutInflater.inflate(
						R.layout.custom_toast_layout,
						(ViewGroup) view.findViewById(R.id.toast_layout_root));

				TextView tvIcon = ((TextView) toastLayout.findViewById(R.id.idIcon));
				if (Utils.isNotEmpty(msg)) {
					tvIcon.setVisibility(View.GONE);
					tvIcon.setText(icon);
					FontManager fontManger = FontManager.getInstance(mContext);
					Typeface font = fontManger.getFont("fonts/webFont.ttf");
					if (font != null) {
						tvIcon.setTypeface(font);
						tvIcon.setText(Html.fromHtml(Utils.getIconCharacter(icon)));
						if(Utils.isNotEmpty(mode)){
							// Only "+ve" gives a green icon; "-ve", any other mode and a blank
							// mode all give grey.
							if (mode.equalsIgnoreCase("+ve")) {
								tvIcon.setTextColor(mResources.getColor(R.color.green));
							}else if(mode.equalsIgnoreCase("-ve")){
								tvIcon.setTextColor(mResources.getColor(R.color.grey));
							}else{
								tvIcon.setTextColor(mResources.getColor(R.color.grey));
							}
						}else{
							tvIcon.setTextColor(mResources.getColor(R.color.grey));
						}
						tvIcon.setTextSize(15f);
					}else{
						tvIcon.setVisibility(View.GONE);
					}
				} else {
					tvIcon.setVisibility(View.GONE);
				}
				TextView tvMessage = ((TextView) toastLayout.findViewById(R.id.idMsg));
				tvMessage.setTextColor(mResources.getColor(R.color.dark_slate_gray));
				tvMessage.setText(Utils.capitalizeFirstLetter(msg));
				FontManager fontManager =FontManager.getInstance(mContext);
				Typeface dashboardFont = fontManager.getFont("helvetica-bold.ttf");
				if (dashboardFont != null) {
					tvMessage.setTypeface(dashboardFont);
				}
				GradientDrawable gd = CustomGradientDrawable.getShapedDrawable(6f, mResources.getColor(R.color.login_view_bg_color), 
						mResources.getColor(R.color.grey),3,null);
				toastLayout.setBackgroundDrawable(gd);

				// The vertical offset is at least 75, so a request of 20 becomes 75.
				if(y<75){
					y=75;
				}

				toast = new Toast(mContext.getApplicationContext());
				toast.setGravity(gravity, 0, y);

				// Any duration other than the two Toast constants, such as 3000, falls back to
				// LENGTH_SHORT.
				if (time == Toast.LENGTH_SHORT
						|| time == Toast.LENGTH_LONG) {
					toast.setDuration(time);
				} else {
					toast.setDuration(Toast.LENGTH_SHORT);
				}

				toast.setView(toastLayout);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return toast;
	}
}
