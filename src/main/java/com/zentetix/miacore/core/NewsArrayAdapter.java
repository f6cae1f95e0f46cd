/*
 * Renders each news row of the list from a string map holding title, subtitle, date, category,
 * distance and image values. getView inflates a row through newView only when no recycled view is
 * given. newView caches the child views in a ViewHolder stored as the view's tag and applies
 * fonts, sizes and margins from IPConstants.app_settings. setCustomView then applies per-view-type
 * colors, backgrounds and icons, and finishes with bindView, which fills the texts, picks distance
 * or disclosure icon, fixes relative layout rules and starts the Glide image load. init fills the
 * label icon lists that setCustomView indexes by row type.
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

public final class NewsArrayAdapter extends CustomArrayAdapter {
	
	/**
	 * Label icons indexed by row view type: index 0 is always the main icon, index 1 the
	 * alternate, added only when its setting exists; both lists stay empty when hasLabelImage is
	 * false.
	 */
	private ArrayList<BitmapDrawable> dateIcons = new ArrayList<BitmapDrawable>();
	private ArrayList<BitmapDrawable> categoryIcons = new ArrayList<BitmapDrawable>();
	
	/**
	 * init runs after the superclass constructor, so the inherited hasLabelImage and mContext it
	 * reads have already gone through super.
	 */
	public NewsArrayAdapter(Context context, int res, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
		super(context, res, dataSet, "");
		init();
	}
		
	/**
	 * Also passes the network flag, GPS wish and tracker, which bindView checks before it shows a
	 * distance instead of the disclosure icon.
	 */
	public NewsArrayAdapter(Context context, int res, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet, boolean wantGps, 
			boolean hasNet, GPSTracker gps) {
		super(context, res, dataSet, wantGps, hasNet, gps, "");
		init();
	}

	@Override
	public void init() {
		
		if (hasLabelImage) {
			
			// The main icons are added before the alternates so they land at index 0, the entry
			// used for row type 0.
			dateIcons.add((BitmapDrawable) BitmapLoader.getImage(
					IPConstants.getKeySafely("app_calendar_svc_ico"), mContext));
			
			categoryIcons.add((BitmapDrawable) BitmapLoader.getImage(
					IPConstants.getKeySafely("app_category_svc_ico"), mContext));
			
			if (IPConstants.app_settings
					.containsKey("app_calendar_svc_ico_alternate")) {

				dateIcons.add((BitmapDrawable) BitmapLoader.getImage(
						IPConstants.getKeySafely("app_calendar_svc_ico_alternate"),
						mContext));
			}
			
			if (IPConstants.app_settings
					.containsKey("app_category_svc_ico_alternate")) {
			
				categoryIcons.add((BitmapDrawable) BitmapLoader.getImage(
						IPConstants.getKeySafely("app_category_svc_ico_alternate"),
						mContext));
			}

		}
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ConcurrentHashMap<String, String> currentItem = mDataSet.get(position);
		
		// Only a fresh row goes through newView; a recycled convertView already carries its
		// ViewHolder tag and the fonts and margins set there.
		if (convertView == null) {
					
			convertView = newView(parent);
		}

		int type = getItemViewType(position);
		
		// setCustomView casts the view's default tag to ViewHolder, so it depends on newView
		// having tagged every row view.
		setCustomView(convertView, type, currentItem);
		
		// Stored under R.id.uniqueid so the item id sits next to, not in place of, the ViewHolder
		// kept in the default tag.
		convertView.setTag(R.id.uniqueid, currentItem.get("uniqueid"));
		
		return convertView;
	}
	
    // views container
    private static class ViewHolder {
    	/**
    	 * Child views looked up once per inflated row by newView, so rebinding a recycled row
    	 * needs no findViewById calls.
    	 */
    	ImageView smallpic;
    	TextView title;
    	TextView subtitle;
    	TextView date;
    	TextView category;
    	ImageView dateIcon;
    	ImageView categoryIcon;
    	AwesomeTextView dateTvIcon;
    	AwesomeTextView categoryTvIcon;
    	ImageView disclosureIcon;
    	ImageView rowBg;
    	FrameLayout rowContainer;
    	TextView distance;
    	TableLayout tableLabel;
    	
    }
    
    /**
     * Returns null; this adapter caches its views through its own ViewHolder built in newView.
     */
    @Override
	public Object resolveLayoutItems(Object holder, View view) {
		return null;
	}

	/**
	 * Each per-type color array or list is applied only when it has an entry for the given type;
	 * otherwise the color set by newView or the layout stays.
	 */
	@Override
	protected void setCustomView(View v, int type,
			Map<String, String> currentItem) {
				
		ViewHolder holder = (ViewHolder) v.getTag();
		
		if (title_colors.length > type) holder.title.setTextColor(title_colors[type]);
		if (subtitle_colors.length > type) holder.subtitle.setTextColor(subtitle_colors[type]);
		if (label_colors.length > type) {
			holder.date.setTextColor(label_colors[type]);
			holder.category.setTextColor(label_colors[type]);
		}
		if (listLabelColors.size() > type) {
			holder.dateTvIcon.setIconColor(listLabelColors.get(type));
			holder.categoryTvIcon.setIconColor(listLabelColors.get(type));
		}
		
		// A ready distanceBg drawable is used as is; otherwise a rounded rectangle is built only
		// when radius, fill color and border color are all configured.
		if (distanceBg != null) {
			holder.distance.setBackgroundDrawable(distanceBg);
		} else {
			// apply background based on rounded rect
			if (IPConstants.app_settings.containsKey("app_std_distance_border_radius")
					&& IPConstants.app_settings.containsKey("app_std_distance_bg_color")
					&& IPConstants.app_settings.containsKey("app_std_distance_border_color")) {
		
				float radius = Float.parseFloat(IPConstants.getKeySafely(
						"app_std_distance_border_radius"));
				
				int fill = ColorParser.parseColor(IPConstants.getKeySafely(
						"app_std_distance_bg_color"));
				
				int stroke = ColorParser.parseColor(IPConstants.getKeySafely(
						"app_std_distance_border_color"));
		
				GradientDrawable distanceBg = CustomGradientDrawable.getShapedDrawable(radius, fill, stroke, 1, 
						null);
		
				holder.distance.setBackgroundDrawable(distanceBg);
			}
		}
		
		// apply row background
		
		int rowBgSize = rowBackgrounds.size();
		// Marks a missing bitmap for this type so the color fallback below still runs.
		boolean isNullBg = false;

		if (rowBgSize > 0) {
			
			BitmapDrawable bitmap = rowBackgrounds.get(type);
			
			if (bitmap != null) {
				holder.rowBg.setImageDrawable(bitmap);
			} else {
				// if bitmap is null, we give a fallback color
				isNullBg = true;
			}
		}
		
		// Without row bitmaps, or with none for this type, the type's ColorDrawable with the
		// adapter alpha goes on the container instead of the rowBg image.
		if (rowBgSize == 0 || isNullBg) {
			
			ColorDrawable color = colorDrawables[type];
			color.setAlpha(alpha);
			
			holder.rowContainer.setBackgroundDrawable(color);
		}
		
			
		// With label images the date icon is picked by row type; otherwise the font icon is set at
		// size 12.
		if (hasLabelImage && dateIcons.size() > 0) {
			holder.dateIcon.setImageDrawable(dateIcons.get(type));
		} else {
    		// calendar FA font
    		holder.dateTvIcon.setIconByKey("icon_date_calendar");
    		holder.dateTvIcon.setIconSize(12);
    	}
    	
    	if (hasLabelImage && categoryIcons.size() > 0) {
    		holder.categoryIcon.setImageDrawable(categoryIcons.get(type));
    	} else {
    		// category FA font
    		holder.categoryTvIcon.setIconByKey("icon_category");
    		holder.categoryTvIcon.setIconSize(12);
    	}
    	
    	// Disclosure icons are optional; with none, the disclosure image from the layout stays.
    	if (disclosureIcons.size() > 0) {
    		
    		holder.disclosureIcon.setImageDrawable(disclosureIcons.get(type));
    	}
      	
		// base views population
		bindView(v, currentItem);
		
	}

	@Override
	protected View newView(ViewGroup parent) {
		
		// Inflated without attaching to parent, since the list attaches the returned row itself.
		View v = mInflater.inflate(mRowLayout, parent, false);
        ViewHolder holder = new ViewHolder();

        // view lookup cache
        holder.smallpic = (ImageView) v.findViewById(R.id.smallpic);
        holder.title = (TextView) v.findViewById(R.id.name);
        holder.subtitle = (TextView) v.findViewById(R.id.subtitle);
        holder.date = (TextView) v.findViewById(R.id.date);
        holder.category = (TextView) v.findViewById(R.id.category);
        holder.dateIcon = (ImageView) v.findViewById(R.id.row_icon_1);
    	holder.categoryIcon = (ImageView) v.findViewById(R.id.row_icon_2);
    	holder.dateTvIcon = (AwesomeTextView) v.findViewById(R.id.row_tvicon_1);
    	holder.categoryTvIcon = (AwesomeTextView) v.findViewById(R.id.row_tvicon_2);
    	holder.disclosureIcon = (ImageView) v.findViewById(R.id.disclosure_icon);
    	holder.rowBg = (ImageView) v.findViewById(R.id.row_bg);
    	holder.rowContainer = (FrameLayout) v.findViewById(R.id.row_layout);
    	holder.distance = (TextView) v.findViewById(R.id.distance);
    	holder.tableLabel = (TableLayout) v.findViewById(R.id.row_details);
        
    	// apply settings
    		
    	// font from settings (if it is set)
 		if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")) {
 			 			 	
 			Typeface tvTitleTypeface =  FontManager.getInstance(mContext).getFont
 					(IPConstants.getKeySafely("app_std_title_table_font_android"));
 			
 	 		holder.title.setTypeface(tvTitleTypeface);
		}
 	
 		if (IPConstants.app_settings.containsKey("app_std_title_table_size")) {
 			holder.title.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_table_size")));
		}
 		
 		// The title color is always set here from settings; setCustomView may override it for the
 		// row type.
 		holder.title.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_table_color")));
 	
 		if (IPConstants.app_settings.containsKey("app_std_subtitle_table_font_android")) {
	
			// Unlike the title font, subtitle and label fonts are loaded inside try, so a failure
			// only logs and keeps the default typeface.
			try { 			
 				Typeface tvSubtitleTypeface = 
 					FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_subtitle_table_font_android"));
 				
 		 		holder.subtitle.setTypeface(tvSubtitleTypeface);
			} catch(Exception e) {
    			e.printStackTrace();	
    		}
		}
 		
 		if (IPConstants.app_settings.containsKey("app_std_subtitle_table_size")) {
 			holder.subtitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_subtitle_table_size")));
 		}
 		
 		holder.subtitle.setTextColor(ColorParser.parseColor(
 				IPConstants.app_settings.get("app_std_subtitle_table_color")));
    		    	
    	if (IPConstants.app_settings.containsKey("app_std_label_table_font_android")) {
    		
    		try { 			
    			Typeface tvLabelTypeface = 
    					FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_label_table_font_android"));
    			
    			holder.date.setTypeface(tvLabelTypeface);
    			holder.category.setTypeface(tvLabelTypeface);
    		} catch(Exception e) {
    			e.printStackTrace();	
    		}
    	}
    	
    	// Margins are raw setting values plus a fixed offset: 22 left and 20 right when full width
    	// is NO, 5 each otherwise; for example a left setting of 10 with full width NO gives 32.
    	int left_margin = 0;
    	int right_margin = 0;

    	if (IPConstants.app_settings.containsKey("app_std_table_full_width") 
    			&& IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase("NO") ) {

        	if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")) {
        		right_margin = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_right_margin_android")) + 20;
        	}
        	
        	if (IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {
        		left_margin = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_left_margin_android")) + 22;
        	}

    	} else {
    		
    		if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")) {
        		right_margin = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_right_margin_android")) + 5;
        	}
        	
        	if (IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {
        		left_margin = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_left_margin_android")) + 5;
        	}
    	}
    	
    	// image placing
    	
        RelativeLayout.LayoutParams pictureParams =  new RelativeLayout.LayoutParams(
        		Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_width")) * mDensity),
        		Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_height")) * mDensity));
        		
        // The picture size is the configured width and height times mDensity, rounded, for example
        // width 80 at density 2.0 gives 160 px; the computed left margin goes on the picture with
        // 5 on the other sides.
        pictureParams.setMargins(left_margin, 5, 5, 5);
        
        holder.smallpic.setLayoutParams(pictureParams);
        
        RelativeLayout.LayoutParams disclosureParams = (RelativeLayout.LayoutParams) holder.disclosureIcon.getLayoutParams() ;
        // Only the right margin is configurable here; the gap on the icon's left is fixed at 10.
        disclosureParams.setMargins(10, 0, right_margin, 0);
        
        holder.disclosureIcon.setLayoutParams(disclosureParams);

    	// Stored as the default tag, which setCustomView and bindView cast back to ViewHolder.
    	v.setTag(holder);
    	
    	
		return v;
	}

	/**
	 * Every key read from the item may be missing; a missing title, subtitle, date, category or
	 * image is treated as an empty string.
	 */
	@Override
	protected void bindView(View view, Map<String, String> currentItem) {
		
		ViewHolder holder = (ViewHolder) view.getTag();
		
		String title = currentItem.get("title");
		
		if (title == null) title = "";
		
		// The title is upper-cased only for a YES setting, compared ignoring case.
		if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase") &&
				IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("YES")) {
			holder.title.setText(title.toUpperCase());
		} else {
			holder.title.setText(title);
		}

		String subtitleString = currentItem.get("subtitle");
		
		if (subtitleString == null) subtitleString = "";
		
		// An empty subtitle is set GONE so the label table below it moves up.
		if (subtitleString.length() == 0) {
			holder.subtitle.setVisibility(View.GONE);
		} else {
			holder.subtitle.setVisibility(View.VISIBLE);
			holder.subtitle.setText(subtitleString);
		}

		String date = currentItem.get("date");

		if (date == null) date = "";

		// Trimming means a whitespace-only date or category hides its label and both of its icon
		// views.
		date = date.trim();

		String category = currentItem.get("category");

		if (category == null) category = "";

		category = category.trim();

		if (Utils.isEmpty(date)) {
			holder.date.setVisibility(View.GONE);
			holder.dateIcon.setVisibility(View.GONE);
			holder.dateTvIcon.setVisibility(View.GONE);
		} else {
			
			// Only one of the two date icon views is shown: the image when label images are used,
			// the font icon otherwise.
			if (hasLabelImage) {
				holder.dateIcon.setVisibility(View.VISIBLE);
				holder.dateTvIcon.setVisibility(View.GONE);
			} else {
				holder.dateIcon.setVisibility(View.GONE);
				holder.dateTvIcon.setVisibility(View.VISIBLE);
				
				holder.date.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				holder.dateTvIcon.setGravity(Gravity.BOTTOM | Gravity.LEFT);
			}
			
			holder.date.setVisibility(View.VISIBLE);
			// The date is shown through the locale formatter, not as the raw stored string.
			holder.date.setText(TimeDateUtils.formatDateWithLocale2(date, mContext));
	
		}

		if (Utils.isEmpty(category)) {

			holder.category.setVisibility(View.GONE);
			holder.categoryIcon.setVisibility(View.GONE);
			holder.categoryTvIcon.setVisibility(View.GONE);

		} else {
						
			if (hasLabelImage) {
				holder.categoryIcon.setVisibility(View.VISIBLE);
				holder.categoryTvIcon.setVisibility(View.GONE);
			} else {
				holder.categoryIcon.setVisibility(View.GONE);
				holder.categoryTvIcon.setVisibility(View.VISIBLE);
				
				holder.category.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				holder.categoryTvIcon.setGravity(Gravity.BOTTOM | Gravity.LEFT);
			}
			
			holder.category.setVisibility(View.VISIBLE);
			// Category text is shown with its first letters capitalized by Utils.
			holder.category.setText(Utils.capitalizeFirstLetters(category));
		
		}

		// iconless settings

		if (IPConstants.app_settings.containsKey("iconless_label_settings")
				&& IPConstants.getKeySafely("iconless_label_settings")
						.equalsIgnoreCase("YES")) {

			// With iconless labels set to YES, all four icon views are hidden even if shown above,
			// and date and category get their own text and background colors with padding.
			holder.dateIcon.setVisibility(View.GONE);
			holder.categoryIcon.setVisibility(View.GONE);
			holder.dateTvIcon.setVisibility(View.GONE);
			holder.categoryTvIcon.setVisibility(View.GONE);

			TableRow.LayoutParams dateParams = (TableRow.LayoutParams) holder.date
					.getLayoutParams();
			dateParams.setMargins(0, 0, 5, 0);

			holder.date.setLayoutParams(dateParams);

			String color_s = IPConstants.app_settings
					.get("app_std_label_date_text_color");
			int color = ColorParser.parseColor(color_s);

			holder.date.setTextColor(color);
			holder.date.setBackgroundColor(ColorParser
					.parseColor(IPConstants.app_settings
							.get("app_std_label_date_bg_color")));

			holder.category.setTextColor(ColorParser
					.parseColor(IPConstants.app_settings
							.get("app_std_label_category_text_color")));
			holder.category.setBackgroundColor(ColorParser
					.parseColor(IPConstants.app_settings
							.get("app_std_label_category_bg_color")));
			holder.date.setPadding(5, 3, 5, 3);
			holder.category.setPadding(5, 3, 5, 3);
		}

		boolean showDisClosure;

		// Distance is wanted only with network, GPS requested, a tracker with a non-zero latitude
		// or longitude, and a non-empty distance not written as 0, 0.0 or 0.00; for example "0.00"
		// keeps the disclosure icon.
		if (hasNet && wantGPS && gpsTracker != null
				&& (gpsTracker.getLatitude() != 0 || gpsTracker.getLongitude() != 0)
				&& !Utils.isEmpty(currentItem.get("distance"))
				&& currentItem.containsKey("distance")
				&& !currentItem.get("distance").equals("0")
				&& !currentItem.get("distance").equals("0.0")
				&& !currentItem.get("distance").equals("0.00")) {

			showDisClosure = false;

		} else {
			showDisClosure = true;
		}

		// show disclosure view or distance

		if (showDisClosure) {

			setPairVisibility(holder, "disclosure");

		} else {

			// guards against an irregular or broken distance
			// which is not a number
			String distance = currentItem.get("distance");

			// Disclosure is set first so any path below that does not reach a successful parse
			// leaves it visible and the distance hidden.
			setPairVisibility(holder, "disclosure");

			if (Utils.isNotEmpty(distance)) {

				// A comma-separated value is never parsed, so the disclosure icon set above stays
				// visible on this row.
				if (distance.contains(",")) {
					// a number using a comma as decimal separator is not
					// parsed, so the disclosure icon stays visible

				} else {

					// BigDecimal rejects non-numeric text with NumberFormatException, so a bad
					// value leaves the disclosure icon shown rather than crashing the list.
					// For example "3.456" rounds to "3.46" and is shown as "3.46 Km".
					try {

						// round digits to two places
						distance = NumberUtils.round(new BigDecimal(distance), 2, true)
								.toString();

						holder.distance.setText(distance + " Km");
						setPairVisibility(holder, "distance");

					} catch (NumberFormatException e) {
						// The row keeps the disclosure icon set above when parsing fails.
						e.printStackTrace();

						// a distance that cannot be parsed is ignored
					}
				}
			}
		}

		// apply the distance

		if (holder.distance.getVisibility() == View.VISIBLE) {

			// Distance color and size are applied only when the distance view ended up visible and
			// the setting exists.
			if ( IPConstants.app_settings
					.containsKey("app_std_distance_color") )
			holder.distance.setTextColor(ColorParser.parseColor(
					IPConstants.app_settings
							.get("app_std_distance_color")));

			if (IPConstants.app_settings.containsKey("app_std_distance_size")) {
				holder.distance.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_distance_size")));
			}

			// distance settings
			RelativeLayout.LayoutParams distanceParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			// The layout params are replaced only when a right margin is configured; the distance
			// then sits below the title at the parent's right edge.
			if (IPConstants.app_settings
					.containsKey("app_std_table_row_right_margin_distance")) {

				int distance_right_margin = Integer.valueOf(IPConstants.app_settings
						.get("app_std_table_row_right_margin_distance"));

				distanceParams.setMargins(0, 0, distance_right_margin, 0);

				distanceParams.addRule(RelativeLayout.BELOW, R.id.name);
				distanceParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

				holder.distance.setPadding(5, 5, 5, 5);
				holder.distance.setLayoutParams(distanceParams);
			}
		}
		
		// we need to update other positions if distance is visible in order
		// to maintain consistency
		
		// this runs only after distance is updated
		
		RelativeLayout.LayoutParams subtitleParams = (RelativeLayout.LayoutParams) holder.subtitle
		.getLayoutParams();
		
		// Runs after the distance branch because it reads the final visibility: setPairVisibility
		// always leaves exactly one of distance and disclosure visible, so one LEFT_OF rule is
		// added and replaces the anchor from an earlier bind of a recycled row.
		subtitleParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.name);
		subtitleParams.addRule(RelativeLayout.BELOW, R.id.name);

		if (holder.distance.getVisibility() == View.VISIBLE) {
			// expected behaviour : be on the left side of distance
			subtitleParams.addRule(RelativeLayout.LEFT_OF, R.id.distance);
		
		} else if (holder.disclosureIcon.getVisibility() == View.VISIBLE) {
			// expected behaviour : be on left side of disclosure 
			subtitleParams.addRule(RelativeLayout.LEFT_OF, R.id.disclosure_icon);
		}
		
		holder.subtitle.setLayoutParams(subtitleParams);
		
		
		// The label table follows the same LEFT_OF choice, stacked below the subtitle and aligned
		// with the title.
		RelativeLayout.LayoutParams labelParams = (RelativeLayout.LayoutParams) holder.tableLabel
		.getLayoutParams();
		
		labelParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.name);
		labelParams.addRule(RelativeLayout.BELOW, R.id.subtitle);

		if (holder.distance.getVisibility() == View.VISIBLE) {
			// expected behaviour : be on the left side of distance
			labelParams.addRule(RelativeLayout.LEFT_OF, R.id.distance);
		
		} else if (holder.disclosureIcon.getVisibility() == View.VISIBLE) {
			// expected behaviour : be on left side of disclosure 
			labelParams.addRule(RelativeLayout.LEFT_OF, R.id.disclosure_icon);
		}
		
		holder.tableLabel.setLayoutParams(labelParams);
		

		// imgUrl stays empty when the item has no image, and the Glide call below is still made
		// with it.
		String imgUrl = "";
		String imgSmall = currentItem.get("image");

		if (imgSmall == null) imgSmall = "";

		imgSmall = imgSmall.trim();
		
		if (Utils.isNotEmpty(imgSmall)) {

			// Builds "<width>x<height>c" from the same density-scaled size as the picture view,
			// for example width 80, height 60 at density 2.0 gives "160x120c".
			String imageSize = String.valueOf(Math
					.round(Integer.parseInt(IPConstants.app_settings
							.get("app_std_table_row_image_width"))
							* mDensity))
					+ "x"
					+ String.valueOf(Math.round(Integer
							.parseInt(IPConstants.app_settings
									.get("app_std_table_row_image_height"))
									* mDensity)) + "c";

			// The URL is base_cdn, then userid, a slash, the size string, a slash and the item's
			// image value.
			imgUrl = IPConstants.getKeySafely("base_cdn")
					+ IPConstants.getKeySafely("userid") + "/" + imageSize + "/"
					+ imgSmall;
					

			// Any border setting other than "clear" is parsed as a color and painted as the
			// picture background behind the image.
			if (!IPConstants.getKeySafely("app_std_img_border_color").equals(
					"clear")) {
				holder.smallpic.setBackgroundColor(ColorParser
						.parseColor(IPConstants.app_settings
								.get("app_std_img_border_color")));
			} else {
				holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
			}
		} else {
			holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
		}
		
		// The app icon is the placeholder Glide shows in the picture view while the row's image
		// loads.
		Drawable appIcon = ImageUtils.getAppIcon(mContext);
		
		// issue the image load request for this picture
				    
	    Glide.with(mContext).load(imgUrl).placeholder(appIcon).into(holder.smallpic);	

		
	}

	
	// ---------------- general layout config ------------- //

	private void setPairVisibility(ViewHolder holder, String status) {

		// Any status other than "distance", compared ignoring case, shows the disclosure icon;
		// after each call exactly one of the two views is visible.
		if (status.equalsIgnoreCase("distance")) {

			holder.disclosureIcon.setVisibility(View.GONE);
			holder.distance.setVisibility(View.VISIBLE);

		} else { 
			
			holder.disclosureIcon.setVisibility(View.VISIBLE);
			holder.distance.setVisibility(View.GONE);

		} 

	}

	
}
