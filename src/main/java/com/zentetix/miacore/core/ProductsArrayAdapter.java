/*
 * Builds list rows for items given as string maps with keys such as title, subtitle, price,
 * category, distance and image, styled from the global IPConstants.app_settings. getView reuses or
 * inflates a row. newView caches the child views in a ViewHolder tag and applies the fonts, sizes
 * and margins once per inflated view. setCustomView then applies the colors, backgrounds and icons
 * for the row's view type and hands off to bindView, which fills the texts, picks the distance
 * label or the disclosure icon, positions the subtitle and label table, and loads the thumbnail
 * with Glide. The icon lists that init loads are indexed by the same view type.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.text.WordUtils;

public class ProductsArrayAdapter extends CustomArrayAdapter {
	
	/**
	 * Index 0 holds the primary icon and index 1 the alternate when its setting exists.
	 * setCustomView reads these with get(type), so the view types in use should have an entry
	 * here.
	 */
	private ArrayList<BitmapDrawable> priceIcons= new ArrayList<>();
    private ArrayList<BitmapDrawable> categoryIcons= new ArrayList<>();

    /**
     * Without GPS information. init runs after the super constructor so that hasLabelImage and
     * mContext are available for loading the icons.
     */
    public ProductsArrayAdapter(Context context, int layoutId, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
		super(context, layoutId, dataSet, "");
		init();
	}

	/**
	 * The wantGPS, hasNet and gpsTracker values reach bindView, where they decide between the
	 * distance label and the disclosure icon.
	 */
	public ProductsArrayAdapter(Context context, int layoutId, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet,
                                boolean wantGPS, boolean hasNet, GPSTracker gpsTracker) {
		super(context, layoutId, dataSet, wantGPS, hasNet, gpsTracker, "");
		init();
	}

	/**
	 * Loads icons only when hasLabelImage is set. Primary icons use getKeySafely; alternates are
	 * added only when their key exists. Each call appends, so a second call makes the lists
	 * longer.
	 */
	@Override
    public void init(){
    	if(hasLabelImage){
            priceIcons.add((BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_price_svc_ico"), mContext));
            categoryIcons.add((BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_category_svc_ico"), mContext));
            if(IPConstants.app_settings.containsKey("app_price_svc_ico_alternate"))
                priceIcons.add((BitmapDrawable) BitmapLoader.getImage(IPConstants.app_settings.get("app_price_svc_ico_alternate"), mContext));
            if(IPConstants.app_settings.containsKey("app_category_svc_ico_alternate"))
            	categoryIcons.add((BitmapDrawable) BitmapLoader.getImage(IPConstants.app_settings.get("app_category_svc_ico_alternate"), mContext));
    	}
    }

	/**
	 * Reuses convertView when one is given, otherwise inflates through newView, then styles and
	 * binds. If fetching the item throws, vi is still null and null is returned.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View vi = null;
        try {
            ConcurrentHashMap<String, String> currentItem = mDataSet.get(position);
            if (convertView == null) {
                vi = newView(parent);
            } else {
                vi = convertView;
            }
            // This type indexes title_colors, label_colors, colorDrawables, rowBackgrounds and the
            // icon lists.
            int type = getItemViewType(position);
            setCustomView(vi, type, currentItem);
        } catch (Exception e) {
			e.printStackTrace();
		}
		return vi;
	}
	
	@Override
	protected void setCustomView(View v, int type, Map<String, String> currentItem){
		try {
			// The holder comes from newView's setTag. A view whose setup stopped on a
			// NumberFormatException before setTag has no holder, and the resulting exception is
			// caught below.
			final ViewHolder holder = (ViewHolder) v.getTag();
            Drawable bg;
            GradientDrawable distanceBg;
			
			holder.title.setTextColor(title_colors[type]);
			holder.subtitle.setTextColor(subtitle_colors[type]);
			
			holder.price.setTextColor(label_colors[type]);
			holder.category.setTextColor(label_colors[type]);
			
			holder.priceTvIcon.setTextColor(listLabelColors.get(type));
			holder.categoryTvIcon.setTextColor(listLabelColors.get(type));
			
			//setting default global options for distance
			if( this.distanceBg != null)
				holder.distance.setBackgroundDrawable(this.distanceBg);
			else if(IPConstants.app_settings.containsKey("app_std_distance_border_radius") && IPConstants.app_settings.containsKey("app_std_distance_bg_color") 
					&& IPConstants.app_settings.containsKey("app_std_distance_border_color") ){
				
				//dynamic solid shape xml( create solid shape drawable set to background)
				float  radius = Float.parseFloat(IPConstants.app_settings.get("app_std_distance_border_radius"));
				// Reached only when no shared distanceBg exists and all three settings are
				// present. The local distanceBg shadows the field, so a new shape (stroke width 1,
				// no padding) is built on every bind. A non-numeric radius throws before this line
				// and skips the rest of the styling.
				int fill = ColorParser.parseColor( IPConstants.app_settings.get("app_std_distance_bg_color"));
				int stroke = ColorParser.parseColor( IPConstants.app_settings.get("app_std_distance_border_color"));
			        distanceBg = CustomGradientDrawable.getShapedDrawable(
			        		radius, //radius
							fill, //bgcolor
							stroke, //stroke color
			                1,   //stroke width
			                null      //padding
			                );
			        holder.distance.setBackgroundDrawable(distanceBg);
			}
			
			//setting default global row background
            boolean isNullBg = false;
            // A non-null rowBackgrounds entry for this type is drawn as an image. For example, an
            // empty list or a null entry at type 1 sends those rows to the color fallback below.
            int rowBgSize = rowBackgrounds.size();
			if(rowBgSize > 0){
				bg = rowBackgrounds.get(type);
				if(bg != null) holder.rowBg.setImageDrawable(bg);
                else isNullBg = true;
			}
			
			//fall back to the row background color
			if(rowBgSize == 0 || isNullBg) {
				// The ColorDrawable instance is shared by every row of this type, so setAlpha
				// changes that one instance each time.
				ColorDrawable row_bg_color = colorDrawables[type] ;
				row_bg_color.setAlpha(alpha);
				holder.rowContainer.setBackgroundDrawable(row_bg_color);
			}
			
			// Uses the loaded image icon when there is one; otherwise falls back to a font icon
			// drawn at size 12.
			if(hasLabelImage && priceIcons.size() > 0) {
				holder.priceIcon.setImageDrawable(priceIcons.get(type));
			}else{
				holder.priceTvIcon.setIconByKey("icon_price");
				holder.priceTvIcon.setIconSize(12);
			}
			
			if(hasLabelImage && categoryIcons.size() > 0) {
				holder.categoryIcon.setImageDrawable(categoryIcons.get(type));
			}else{
				holder.categoryTvIcon.setIconByKey("icon_category");
				holder.categoryTvIcon.setIconSize(12);
			}
			
			// The disclosure image is set only when the list has icons, so otherwise the layout's
			// own drawable stays.
			if(disclosureIcons.size() > 0) holder.disclosureIcon.setImageDrawable(disclosureIcons.get(type));
			
			// Runs after the colors above, so in iconless-label mode bindView's price and category
			// colors override label_colors.
			bindView(v, currentItem);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	protected View newView(ViewGroup parent){
		// Everything below runs once per inflated view, not per bind. A NumberFormatException here
		// leaves the view without a tag.
		View v = mInflater.inflate(mRowLayout, parent, false);
        try{
		final ViewHolder holder = new ViewHolder();
		holder.smallpic = (ImageView) v.findViewById(R.id.smallpic);
		holder.title = (TextView) v.findViewById(R.id.name);
		holder.subtitle = (TextView) v.findViewById(R.id.subtitle);
		holder.price = (TextView) v.findViewById(R.id.price);
		holder.category = (TextView) v.findViewById(R.id.category);
		holder.priceIcon = (ImageView) v.findViewById(R.id.icon_1);
		holder.categoryIcon = (ImageView) v.findViewById(R.id.icon_2);
		holder.priceTvIcon = (AwesomeTextView)v.findViewById(R.id.tvicon_1);
		holder.categoryTvIcon = (AwesomeTextView)v.findViewById(R.id.tvicon_2);
		holder.disclosureIcon = (ImageView) v.findViewById(R.id.disclosure_icon);
		holder.rowBg = (ImageView) v.findViewById(R.id.row_bg);
		holder.rowContainer = (FrameLayout) v.findViewById(R.id.row_layout);
		
		holder.distance = (TextView) v.findViewById(R.id.distance);
		holder.tableLabel=(TableLayout)v.findViewById(R.id.row_details);
		
		if(IPConstants.app_settings.containsKey("app_std_title_table_font_android")){
			Typeface  tvTitleTypeface =FontManager.getInstance(mContext).getFont(IPConstants.app_settings.get("app_std_title_table_font_android"));
			holder.title.setTypeface(tvTitleTypeface);
		}
		if(IPConstants.app_settings.containsKey("app_std_title_table_size"))
			holder.title.setTextSize( Float.valueOf(IPConstants.app_settings.get("app_std_title_table_size")) );
		// This title color is overwritten on every bind by setCustomView with title_colors[type];
		// the subtitle color below is handled the same way.
		holder.title.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_table_color")) );
		
		if(IPConstants.app_settings.containsKey("app_std_subtitle_table_font_android")){
			Typeface  tvSubtitleTypeface =FontManager.getInstance(mContext).getFont(IPConstants.app_settings.get("app_std_subtitle_table_font_android"));
			holder.subtitle.setTypeface(tvSubtitleTypeface);
		}
		if(IPConstants.app_settings.containsKey("app_std_subtitle_table_size"))
			holder.subtitle.setTextSize( Float.valueOf(IPConstants.app_settings.get("app_std_subtitle_table_size")) );
		holder.subtitle.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_subtitle_table_color")) );
		
		if(IPConstants.app_settings.containsKey("app_std_label_table_font_android")){
			Typeface  tvLabelTypeface =FontManager.getInstance(mContext).getFont(IPConstants.app_settings.get("app_std_label_table_font_android"));
			holder.price.setTypeface(tvLabelTypeface);
			holder.category.setTypeface(tvLabelTypeface);
		}
		
		// Margins are raw pixels: the configured value plus 20 (right) and 22 (left) when full
		// width is "NO", otherwise plus 5 each. For example, a setting of 10 gives 30/32 or 15/15.
		// A missing setting leaves 0. The left margin goes to the picture and the right margin to
		// the disclosure icon.
		int left_margin =0;int right_margin=0;
        if(IPConstants.app_settings.containsKey("app_std_table_full_width") 
        		&& IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase("NO") )
        {
        	if(IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android"))
                right_margin =Integer.valueOf(IPConstants.app_settings.get("app_std_table_row_right_margin_android")) + 20;
			if(IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android"))
                left_margin =Integer.valueOf(IPConstants.app_settings.get("app_std_table_row_left_margin_android")) + 22;
        }else{
        	if(IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android"))
                right_margin =Integer.valueOf(IPConstants.app_settings.get("app_std_table_row_right_margin_android")) + 5;
			if(IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android"))
                left_margin =Integer.valueOf(IPConstants.app_settings.get("app_std_table_row_left_margin_android")) + 5;
        }
		
		// The thumbnail size is the setting times mDensity, rounded; width 60 at density 2.0 gives
		// 120 px. A missing key makes Integer.parseInt(null) throw NumberFormatException, which
		// the catch below handles.
		RelativeLayout.LayoutParams pictureParams = new RelativeLayout.LayoutParams(Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_width")) * mDensity), 
                Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_height")) * mDensity));
        pictureParams.setMargins(left_margin, 5, 5, 5);
        holder.smallpic.setLayoutParams(pictureParams);
        
	     //set disclosure icon margins
        RelativeLayout.LayoutParams disclosureParams = (RelativeLayout.LayoutParams) holder.disclosureIcon.getLayoutParams();
	     // Keeps 10 px between the disclosure icon and the text, with right_margin from the edge.
	     disclosureParams.setMargins(10, 0, right_margin, 0);
	     holder.disclosureIcon.setLayoutParams(disclosureParams);
	     
        v.setTag(holder);
        }catch(NumberFormatException e){
        	e.printStackTrace();
        }
       return v;
    }
	
	@Override
	protected void bindView(View view, Map<String,String> currentItem)
	{
		String image;
		
		try{
		// Relies on the holder tagged in newView. Only NumberFormatException is caught here; other
		// exceptions propagate to setCustomView's catch.
		ViewHolder holder = (ViewHolder) view.getTag();
		boolean showDisClosure;
	    RelativeLayout.LayoutParams subtitleParams,labelParams;	
		
        //set title
        final String title = currentItem.get("title");
        // Uppercases the title when the setting is "YES", otherwise capitalizes each word. An
        // empty title becomes INVISIBLE, keeping its space, whereas an empty subtitle becomes GONE
        // and collapses.
        if(Utils.isNotEmpty(title)){
        	if(IPConstants.app_settings.containsKey("app_std_title_table_uppercase") && IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("YES"))
        		holder.title.setText(title.toUpperCase());
        	else holder.title.setText(WordUtils.capitalize(title));
        	holder.title.setVisibility(View.VISIBLE);
        } else holder.title.setVisibility(View.INVISIBLE);
		
        //set subtitle
        final String subtitle = currentItem.get("subtitle");
        if(Utils.isNotEmpty(subtitle)){
        	holder.subtitle.setText(Utils.capitalizeFirstLetter(subtitle));
            holder.subtitle.setVisibility(View.VISIBLE);
        } 
        else holder.subtitle.setVisibility(View.GONE);
		 
        //set label
        final String price = currentItem.get("price");
        final String category = currentItem.get("category");
        // An empty price hides its text and both icon variants. Otherwise hasLabelImage picks the
        // image icon or the font icon, and the price text is shown unchanged.
        if(Utils.isEmpty(price)  ) {
           holder.price.setVisibility(View.GONE);
           holder.priceIcon.setVisibility(View.GONE);
           holder.priceTvIcon.setVisibility(View.GONE);
           
        }else {
        	
        	 if(hasLabelImage) {
                 holder.priceIcon.setVisibility(View.VISIBLE);
                 holder.priceTvIcon.setVisibility(View.GONE);
        	 }else{
        		 holder.priceIcon.setVisibility(View.GONE);
                 holder.priceTvIcon.setVisibility(View.VISIBLE);
                 holder.price.setGravity(Gravity.LEFT| Gravity.CENTER_VERTICAL);
                 holder.priceTvIcon.setGravity(Gravity.BOTTOM | Gravity.LEFT );
        		 
        	 }
        	holder.price.setVisibility(View.VISIBLE);
        	holder.price.setText(price);
        }
        
        // Same rule as price, but the category text is shown with its first letters capitalized.
        if(Utils.isEmpty(category)) {
           holder.category.setVisibility(View.GONE);
           holder.categoryIcon.setVisibility(View.GONE);
           holder.categoryTvIcon.setVisibility(View.GONE);
           
        }else {
        	
       	 if(hasLabelImage) {
                holder.categoryIcon.setVisibility(View.VISIBLE);
                holder.categoryTvIcon.setVisibility(View.GONE);
       	 }else{
       		 holder.categoryIcon.setVisibility(View.GONE);
               holder.categoryTvIcon.setVisibility(View.VISIBLE);
               holder.category.setGravity(Gravity.LEFT| Gravity.CENTER_VERTICAL);
               holder.categoryTvIcon.setGravity(Gravity.BOTTOM | Gravity.LEFT );
              
       	 }
       	
       	 holder.category.setVisibility(View.VISIBLE);
       	 holder.category.setText(Utils.capitalizeFirstLetters(category));
        }
        
        // Hides all four icons whatever was chosen above and draws the labels as colored chips;
        // price uses the date color keys. The cast needs price's parent in the layout to be a
        // TableRow.
        if(IPConstants.app_settings.containsKey("iconless_label_settings") && IPConstants.getKeySafely("iconless_label_settings").equalsIgnoreCase("YES")){
        	holder.priceIcon.setVisibility(View.GONE);
            holder.categoryIcon.setVisibility(View.GONE);
            holder.priceTvIcon.setVisibility(View.GONE);
            holder.categoryTvIcon.setVisibility(View.GONE);
        	
            TableRow.LayoutParams priceParams = (TableRow.LayoutParams) holder.price.getLayoutParams();
            priceParams.setMargins(0, 0, 5, 0);
            holder.price.setLayoutParams(priceParams);
            holder.price.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_label_date_text_color")) );
            holder.price.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_label_date_bg_color")) );
            holder.category.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_label_category_text_color")) );
            holder.category.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_label_category_bg_color")) );
            holder.price.setPadding(5,3,5,3);
            holder.category.setPadding(5,3,5,3);
        }
        
        //set disclosure vs distance visibility
		//if GPS is not available or disabled, the device has no internet, or there is no distance, use the disclosure icon
		if( !hasNet || ! wantGPS || gpsTracker == null || 
				( gpsTracker != null && gpsTracker.getLatitude() == 0 
						&& gpsTracker.getLongitude() == 0)||Utils.isEmpty(currentItem.get("distance")) ||
						(Utils.isNotEmpty(currentItem.get("distance")) && currentItem.get("distance").equals("0")) ||
						(Utils.isNotEmpty(currentItem.get("distance")) && currentItem.get("distance").equals("0.00")) ||
						(Utils.isNotEmpty(currentItem.get("distance")) && currentItem.get("distance").equals("0.0"))
				)
			showDisClosure = true;
		else showDisClosure = false;
		
		// The zero strings "0", "0.0" and "0.00" count as no distance, while forms such as "0.000"
		// reach the parsing path.
		if(showDisClosure) setPairVisibility(holder, "disclosure");
        else{
        	String distance = currentItem.get("distance");
        	// The disclosure icon is shown first, so a comma or a non-numeric value, where new
        	// BigDecimal throws and the exception is caught locally, leaves it visible.
        	setPairVisibility(holder, "disclosure");
        	if(Utils.isNotEmpty(distance)){
        		 // A value with a comma is skipped, so the disclosure icon set above stays. The
        		 // number is rounded to 2 decimals and shown in km.
        		 if( !distance.contains(",") ) {
        		        try {
							distance = NumberUtils.round(new BigDecimal(distance), 2, true).toString();
							holder.distance.setText(distance+" Km");
							setPairVisibility(holder, "distance");
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						
					}
				}

		}
        
        // Color and size apply whenever the distance is shown. The margin and placement rules
        // replace the XML layout params only when the right-margin key exists.
        if( holder.distance.getVisibility()== View.VISIBLE ){
        	 if( IPConstants.app_settings.containsKey("app_std_distance_color") ) 
            	 holder.distance.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_distance_color")) );
             if( IPConstants.app_settings.containsKey("app_std_distance_size") )
            	 holder.distance.setTextSize( Float.valueOf(IPConstants.app_settings.get("app_std_distance_size")) );
             RelativeLayout.LayoutParams distanceParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
             
             if(IPConstants.app_settings.containsKey("app_std_table_row_right_margin_distance")){
            	 int distance_right_margin=Integer.valueOf(IPConstants.app_settings.get("app_std_table_row_right_margin_distance"));
            	 distanceParams.setMargins(0, 0, distance_right_margin, 0);
            	 distanceParams.addRule(RelativeLayout.BELOW, R.id.name);
            	 distanceParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            	 holder.distance.setPadding(5, 5, 5, 5);
            	 holder.distance.setLayoutParams(distanceParams);
             }
        }
        
      //place the subtitle below the title, left of the distance or disclosure icon
        subtitleParams = (RelativeLayout.LayoutParams) holder.subtitle.getLayoutParams();
         // When both are present, the distance label takes precedence over the disclosure icon as
         // the right-hand neighbour; the label table below follows the same rule.
         subtitleParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.name);
         subtitleParams.addRule(RelativeLayout.BELOW, R.id.name);
         if(holder.distance.getVisibility() == View.VISIBLE) 
     	  subtitleParams.addRule(RelativeLayout.LEFT_OF, R.id.distance);
         else if(holder.disclosureIcon.getVisibility() == View.VISIBLE) 
        	 subtitleParams.addRule(RelativeLayout.LEFT_OF, R.id.disclosure_icon);
         holder.subtitle.setLayoutParams(subtitleParams);
         
    //place the label table below the subtitle, left of the distance or disclosure icon
     labelParams = (RelativeLayout.LayoutParams) holder.tableLabel.getLayoutParams();
     labelParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.name);
     labelParams.addRule(RelativeLayout.BELOW, R.id.subtitle);
     if(holder.distance.getVisibility() == View.VISIBLE) 
    	 labelParams.addRule(RelativeLayout.LEFT_OF, R.id.distance);
     else if(holder.disclosureIcon.getVisibility() == View.VISIBLE)
    	 labelParams.addRule(RelativeLayout.LEFT_OF, R.id.disclosure_icon);
     holder.tableLabel.setLayoutParams(labelParams);
        
        //Loader Image
		 String finalUrl="";
        image = currentItem.get("image");
		if(Utils.isNotEmpty(image)){
	        // Requests a size that matches the thumbnail's pixel size; width 60, height 40 at
	        // density 2.0 gives "120x80c". The URL is base_cdn + userid + "/" + dim + "/" + image.
	        String dim = String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_width")) * mDensity))+ 
	        "x" + String.valueOf( Math.round( Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_height") ) * mDensity )) + "c";
	        finalUrl =  IPConstants.getKeySafely("base_cdn") + IPConstants.getKeySafely( "userid")+"/"+dim+"/"+ image ;
	        
	        // The value "clear" means a transparent background instead of a colored border.
	        if(!IPConstants.getKeySafely("app_std_img_border_color").equals("clear"))
	        	holder.smallpic.setBackgroundColor(ColorParser.parseColor( IPConstants.app_settings.get("app_std_img_border_color")) );
            else holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
        }else {
        	holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
        }
            ImageView holderImg = holder.smallpic;
            Drawable defaultImage = ImageUtils.getAppIcon(mContext);
            Glide.with(getContext())
                    .load(finalUrl)
                    .placeholder(defaultImage)
                    .into(holderImg);
     
		}catch(NumberFormatException e){
       	 e.printStackTrace();
        }
	}

    /**
     * Always returns null; rows here get their holders from the view tag set in newView.
     */
    @Override
    public Object resolveLayoutItems(Object holder, View v) {
        return null;
    }

    /**
     * "distance", in any letter case, shows the distance and hides the disclosure icon; any other
     * value does the reverse, so after a call exactly one of the two is visible.
     */
    private void setPairVisibility(ViewHolder holder, String status) {
		if(status.equalsIgnoreCase("distance")){
			holder.disclosureIcon.setVisibility(View.GONE);
			holder.distance.setVisibility(View.VISIBLE);
		}else{
			holder.disclosureIcon.setVisibility(View.VISIBLE);
			holder.distance.setVisibility(View.GONE);
		}
	}
	/**
	 * Static, so it holds no reference to the adapter. Its fields are filled once in newView and
	 * read by setCustomView and bindView.
	 */
	private static class ViewHolder {
		ImageView smallpic;
		ImageView priceIcon;
		ImageView categoryIcon;
		AwesomeTextView priceTvIcon;
		AwesomeTextView categoryTvIcon;
		TextView title;
		TextView subtitle;
		TextView price;
		TextView category;
		ImageView disclosureIcon;
		ImageView rowBg;
		FrameLayout rowContainer;
		TextView distance;
		TableLayout tableLabel;
	}

}
