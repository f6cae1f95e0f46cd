/*
 * Turns each gallery entry, a map of string fields, into a list row with a cover thumbnail, a
 * title and a photo count. getView reuses a recycled row when one is given. Otherwise newView
 * inflates the layout, caches its child views in a ViewHolder stored as the view tag, and applies
 * fonts, sizes and margins from the shared IPConstants.app_settings map. setCustomView then colors
 * the row by its view type and calls bindView last, which fills in the text and starts a Glide
 * load from a URL built out of settings.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.text.WordUtils;

public class PhotoGalleriesArrayAdapter extends CustomArrayAdapter {

	public PhotoGalleriesArrayAdapter(Context context, int res,CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
		super(context, res, dataSet, "");
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The position indexes mDataSet directly, so it must be within the list's size.
		ConcurrentHashMap<String, String> currentItem = mDataSet.get(position);

        View v;
        if (convertView == null) {
            // newView() is where the layout is created, setCustomView() is for formatting different layouts.
            // bindView is where the data is inserted
        	v = this.newView(parent);
        } else {
            v = convertView;
        }

        // The type indexes title_colors, listLabelColors, colorDrawables, rowBackgrounds and
        // disclosureIcons, so each of them needs an entry for every type this returns.
        int type = this.getItemViewType(position);
        
        // Styling and binding run on every call, recycled views included, so values left from a
        // previous item are overwritten.
        this.setCustomView(v, type, currentItem);
        
        return v;
    }

	@Override
	protected void setCustomView(View v, int type, Map<String, String> currentItem) {
		try {
	        // The holder was tagged in newView, and setCustomView and bindView both depend on it.
	        ViewHolder holder = (ViewHolder) v.getTag();
	        
			//list view title
			holder.title.setTextColor(title_colors[type]);
			
			//set label icon color
			holder.photoTvIcon.setTextColor(listLabelColors.get(type));
			
            // A row background image for the type wins over the color. When the list is empty or
            // the entry is null, the colored background is used instead.
            int rowBgSize = rowBackgrounds.size();
			//test check if row override exists
			boolean isNullBg = false;
			if (rowBgSize > 0) {				
				BitmapDrawable bitmap = rowBackgrounds.get(type);
				if (bitmap != null)
					holder.rowBg.setImageDrawable(bitmap);
				else
					isNullBg = true;
			}
			
			
			//test if row override does not exist
			if ( (rowBgSize == 0) || (isNullBg) ) {
				//repeat for default row background
				ColorDrawable color = colorDrawables[type];
		        // The ColorDrawable is the array element itself, so this alpha applies to every
		        // row of this type.
		        color.setAlpha(alpha);				
				holder.rowContainer.setBackgroundDrawable(color);
			}
						
			// Without a label image, the text icon shows the camera glyph at size 12.
			if(!hasLabelImage){
				holder.photoTvIcon.setIconByKey("icon_photo_camera");
				holder.photoTvIcon.setIconSize(12);
			}
			//set disclosure icons based on row
			if (disclosureIcons.size()>0)
			holder.disclosureIcon.setImageDrawable(disclosureIcons.get(type));
	        //bind the view 
	        this.bindView(v, currentItem);
	
		} catch (Exception e) {
			// Any failure is only printed. Because bindView is the last step, a failure before it
			// leaves the row unbound.
			e.printStackTrace();
		}
				
	}

	@Override
	protected View newView(ViewGroup parent) {
	    // attachToRoot is false so that the list adds the row itself, while the parent still
	    // supplies the layout params.
	    View v = mInflater.inflate(mRowLayout, parent, false);
        final ViewHolder holder = new ViewHolder();
        
        try {
	        holder.smallpic = (ImageView)v.findViewById(R.id.smallpic);
	        holder.title = (TextView)v.findViewById(R.id.name);
	        holder.count=(TextView)v.findViewById(R.id.count);
	        holder.photoIcon = (ImageView)v.findViewById(R.id.icon_1);
	        holder.photoTvIcon = (AwesomeTextView)v.findViewById(R.id.tvicon_1);
	        holder.disclosureIcon = (ImageView)v.findViewById(R.id.disclosure_icon);
			holder.rowBg = (ImageView)v.findViewById(R.id.row_bg);	
			holder.rowContainer = (FrameLayout)v.findViewById(R.id.row_layout);
			
			//set custom fonts
			if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")) {
				Typeface tvTitleTypeface = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_title_table_font_android"));				
				holder.title.setTypeface(tvTitleTypeface);
			}
			
			//get the font size
			if (IPConstants.app_settings.containsKey("app_std_title_table_size")) {
				holder.title.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_table_size")));
			}
				
			//get the title color
			holder.title.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_table_color")));

			//get the text label font
			if (IPConstants.app_settings.containsKey("app_std_label_table_font_android")) {
				Typeface tvLabelTypeface = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_label_table_font_android"));				
				holder.count.setTypeface(tvLabelTypeface);
			}
			
			
			//test for full width
			int left_margin = 0;
			int right_margin = 0;
			// When full width is exactly "NO" (any case), the configured margins get +20 on the
			// right and +22 on the left. In every other case they get +5. Example: a left setting
			// of 10 gives 32 in the first case and 15 otherwise. A margin whose key is absent
			// stays 0.
			if (IPConstants.app_settings.containsKey("app_std_table_full_width")) {
				if (IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase("NO")) {
					if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android"))
						right_margin = Integer.valueOf(IPConstants.app_settings.get("app_std_table_row_right_margin_android")) + 20;

					if (IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android"))
						left_margin = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_left_margin_android"))+ 22;
				} else {
					if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android"))
						right_margin = Integer.valueOf(IPConstants.app_settings.get("app_std_table_row_right_margin_android")) + 5;

					if (IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android"))
						left_margin = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_left_margin_android")) + 5;
						
				}
			} else {
				if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android"))
					right_margin = Integer.valueOf(IPConstants.app_settings.get("app_std_table_row_right_margin_android")) + 5;

				if (IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android"))
					left_margin = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_left_margin_android")) + 5;
			}

			
			//set image portions
			
			RelativeLayout.LayoutParams pictureParams = new RelativeLayout.LayoutParams (Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_width"))*mDensity),Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_height"))*mDensity));					
			// The picture size is the width and height settings times mDensity, rounded. For
			// example, 60 at density 2.0 gives 120. Only the left margin varies, and the other
			// sides are 5.
			pictureParams.setMargins(left_margin, 5, 5, 5);
			holder.smallpic.setLayoutParams(pictureParams);
			
			//set the disclosure icon
			RelativeLayout.LayoutParams disclosureParams = (RelativeLayout.LayoutParams) holder.disclosureIcon.getLayoutParams();
			// The layout params come from the XML and are only given new margins, with the right
			// one taken from the computed value.
			disclosureParams.setMargins(10, 0, right_margin, 0);
			holder.disclosureIcon.setLayoutParams(disclosureParams);			
			
		} catch (NumberFormatException e) {
			// A non-numeric setting skips the rest of the setup. The holder is still tagged below,
			// so later steps can still read it.
			e.printStackTrace();
		}
			        
	    v.setTag(holder);
	    	    
	    return v;
	}

	@Override
	protected void bindView(View view, Map<String, String> currentItem) {
		try {
			PhotoGalleriesArrayAdapter.ViewHolder holder = (PhotoGalleriesArrayAdapter.ViewHolder) view.getTag();
	        
			// An empty title hides the text with INVISIBLE, which keeps its space in the row.
			final String title = currentItem.get("name");
			// When the uppercase setting is "YES", the title is fully uppercased. Otherwise the
			// first letter of each word is capitalized, for example "summer trip" becomes "Summer
			// Trip".
			if (Utils.isNotEmpty(title)) {
				holder.title.setVisibility(View.VISIBLE);
				// make sure first letter is capitalized if no upper case available
				if ((IPConstants.app_settings.containsKey("app_std_title_table_uppercase"))
						&& (IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("YES")))
					holder.title.setText(title.toUpperCase());
				else
					holder.title.setText(WordUtils.capitalize(title));
			}
			else
				holder.title.setVisibility(View.INVISIBLE);
			
			

	        
			// Exactly one of the image icon and the text icon is shown, depending on
			// hasLabelImage.
			if(hasLabelImage)
			{
				holder.photoIcon.setVisibility(View.VISIBLE);
				holder.photoTvIcon.setVisibility(View.GONE);
			}else
			{
				holder.photoIcon.setVisibility(View.GONE);
				holder.photoTvIcon.setVisibility(View.VISIBLE);
				holder.count.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
				holder.photoTvIcon.setGravity(Gravity.BOTTOM|Gravity.LEFT);
			}
			
			//-------------------------------
	        // Photos Child Count
	        //-------------------------------
	        final String imgCount = currentItem.get("imagescount");
	        // A missing, empty or "0" count shows the no-photos label. Otherwise the text is the
	        // number, a space and the photos label, for example "12 " followed by the label.
	        if (Utils.isEmpty(imgCount) || imgCount.equals("0"))
				holder.count.setText(mContext.getString( R.string.std_nessuna_photos_label));
			else
			{
				final String countLabel = imgCount + " " + mContext.getString( R.string.std_photos_label );
				holder.count.setText(countLabel);
			}

			
			//set the image data according to size and cover.
			String imageUrl = "";
			final String image = currentItem.get("cover");
			if (Utils.isNotEmpty(image)){
				// The size segment is the density-scaled width and height followed by "c". For
				// example, 60 by 40 at density 2.0 gives "120x80c". The URL is then base_cdn +
				// userid + "/" + size + "/" + cover.
				final String imageSize = String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_width"))*mDensity)) + "x" + String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_height"))*mDensity))+"c";
				imageUrl = IPConstants.getKeySafely("base_cdn") + IPConstants.getKeySafely("userid") + "/" + imageSize + "/" + image;
				// The border color is applied unless the setting is "clear". Rows without a cover
				// always get a transparent background.
				if (!IPConstants.getKeySafely("app_std_img_border_color").equalsIgnoreCase("clear"))
					holder.smallpic.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_img_border_color")));
				else
					holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
					
			} else {
				holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
			}

			
			// The load is issued for every row, including rows without a cover, where imageUrl
			// stays as initialized above.
			Glide.with(mContext).load(imageUrl).into(holder.smallpic);					
				
	        
		} catch (NumberFormatException e) {
			// Parse and resource failures are only printed, so the row keeps whatever was set
			// before the failure.
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
				
	}
	

    /**
     * Holds the row's child views so that findViewById runs only once per inflated row and not on
     * each rebind.
     */
    private static class ViewHolder {
        ImageView smallpic;
        TextView title;
        TextView count;
        ImageView photoIcon;
        AwesomeTextView photoTvIcon;
        ImageView disclosureIcon;
		ImageView rowBg;		
		FrameLayout rowContainer;
        
    }


	/**
	 * There is no setup to do, and the method is left empty.
	 */
	@Override
	public void init() {
	}

	/**
	 * Always returns null, because holders are resolved through the view tag.
	 */
	@Override
	public Object resolveLayoutItems(Object holder, View view) {
		//NOTUSED
		return null;
	}

}
