/*
 * Renders a list of points of interest, each row a string map with name, address, city, lat, lng,
 * distance and image fields. getView reuses a recycled row or inflates one in newView, which
 * caches the child views in a ViewHolder tag and applies font, size and picture settings once.
 * setCustomView then applies colours, backgrounds and icons chosen by view type before calling
 * bindView, which fills the text fields and loads the thumbnail with Glide. init reads the label
 * icons and a single GPS fix into fields that every row shares; when an item has no usable
 * distance, bindView computes one from that fix and writes it back into the item map.
 */
package com.zentetix.miacore.core;

import static com.zentetix.miacore.core.IPConstants.app_settings;
import static com.zentetix.miacore.core.IPConstants.getKeySafely;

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
import android.widget.LinearLayout;
import android.widget.TableLayout;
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

final public class LocationsPOIArrayAdapter extends CustomArrayAdapter {

	/**
	 * Child views of one row, looked up once in newView and kept as the row's tag so that
	 * setCustomView and bindView skip findViewById on every bind.
	 */
	private static class ViewHolder {
		ImageView  smallpic;
		TextView   title, subtitle, location, distance;
		AwesomeTextView cityTvIcon;
		ImageView cityIcon, disclosureIcon, rowBg;
		FrameLayout rowContainer;
		TableLayout tableLabel;
	}
	
	/**
	 * Indexed by row view type in setCustomView: type 0 gets the main icon and type 1 the
	 * alternate one when that setting exists.
	 */
	private ArrayList<BitmapDrawable> locationIcons = new ArrayList<BitmapDrawable>();
	
	/**
	 * Single GPS fix taken in init and used as the origin for every computed distance; an exact
	 * 0,0 fix makes bindView hide the distance label.
	 */
	double[] coordinates = null;
	
	public LocationsPOIArrayAdapter(Context context, int rowLayout, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
		super(context, rowLayout, dataSet, "");
		init();
	}
	
	/**
	 * Same as the other constructor but hands the GPS request flag, network state and tracker to
	 * the superclass.
	 */
	public LocationsPOIArrayAdapter(Context context, int rowLayout, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet, boolean wantGPS, boolean hasNet, final GPSTracker gps) {
		super(context, rowLayout, dataSet, wantGPS, hasNet, gps, "");
		init();
	}
	
	@Override
	public void init() {
		// Icons load only when label images are on; otherwise setCustomView shows the font marker
		// icon instead.
		if (hasLabelImage) {
			// The loaded image is cast to BitmapDrawable, so any other drawable type throws
			// ClassCastException here.
			this.locationIcons.add((BitmapDrawable) BitmapLoader.getImage(getKeySafely("app_location_svc_ico"), mContext));
			
			if (app_settings.containsKey("app_location_svc_ico_alternate")) {
				this.locationIcons.add((BitmapDrawable) BitmapLoader.getImage(app_settings.get("app_location_svc_ico_alternate"), mContext));
			}
		}
		
		// Read once, so rows keep using this position until init runs again.
		coordinates = getGPS();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ConcurrentHashMap<String, String> currentItem = mDataSet.get(position);
		View rowView = null;

		// A recycled row already carries its holder and the one-time styling from newView; only
		// setCustomView and bindView repeat on it.
		if (convertView == null) {
			rowView = newView(parent);
		} else {
			rowView = convertView;
		}
		
		// The type picks the styling slot, e.g. type 1 uses title_colors[1],
		// rowBackgrounds.get(1), colorDrawables[1] and the alternate label icon.
		int type = getItemViewType(position);
		setCustomView(rowView, type, currentItem);
		
		return rowView;
	}
	
	@Override
	protected void setCustomView(View v, int type, Map<String, String> currentItem) {
		try {
			// Rows come from newView, which tags them with their holder before styling, so a
			// styling setting that does not parse leaves the row tagged.
			ViewHolder holder = (ViewHolder) v.getTag();
			
			// Colour lookups by type are isolated so that a type without a colour entry keeps the
			// old colours while the rest of the styling continues.
			try {
				holder.title.setTextColor(title_colors[type]);
				holder.subtitle.setTextColor(subtitle_colors[type]);
				holder.location.setTextColor(label_colors[type]);
				holder.cityTvIcon.setTextColor(listLabelColors.get(type));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			/* Distance label custom options */
			if (distanceBg != null) {
				holder.distance.setBackgroundDrawable(distanceBg);
			} else {
				if (app_settings.containsKey("app_std_distance_border_radius") &&
					app_settings.containsKey("app_std_distance_bg_color") &&
					app_settings.containsKey("app_std_distance_border_color")) {
					float radius = Float.parseFloat(app_settings.get("app_std_distance_border_radius"));
					int bgColor = ColorParser.parseColor(app_settings.get("app_std_distance_bg_color"));
					int borderColor = ColorParser.parseColor(app_settings.get("app_std_distance_border_color"));
					
					GradientDrawable dist_bg = CustomGradientDrawable.getShapedDrawable(radius, bgColor, borderColor, 1, null);
					holder.distance.setBackgroundDrawable(dist_bg);
				}
			}
			
			// A row background image is used when the list has one for this type; a null entry or
			// an empty list falls back to the solid colour for the type.
			boolean hasBackground = rowBackgrounds.size() > 0;
			boolean useAplhaColor = false;
			
			if (hasBackground) {
				BitmapDrawable bg = rowBackgrounds.get(type);
				
				if (bg != null) {
					holder.rowBg.setImageDrawable(bg);
				} else {
					useAplhaColor = true;
				}
			}
			
			if (!hasBackground || useAplhaColor) {
				ColorDrawable color = colorDrawables[type];
				// The alpha is set on the colour drawable stored for the type, so every row of
				// that type shares the same drawable and alpha.
				color.setAlpha(alpha);
				holder.rowContainer.setBackgroundDrawable(color);
			}
			
			if (disclosureIcons.size() > 0) {
				holder.disclosureIcon.setImageDrawable(disclosureIcons.get(type));
			}
			
			// Label images take priority; without them the font icon gets the marker glyph at size
			// 12.
			if (hasLabelImage && this.locationIcons.size() > 0) {
				holder.cityIcon.setImageDrawable(locationIcons.get(type));
			} else {
				holder.cityTvIcon.setIconByKey("icon_marker_location");
				holder.cityTvIcon.setIconSize(12);
			}
			
			// Binding comes last so text values are set on a fully styled row.
			bindView(v, currentItem);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected View newView(ViewGroup parent) {
		// Inflated without attaching, since the list adds the row itself; the parent only supplies
		// layout parameters.
		View v = mInflater.inflate(mRowLayout, parent, false);
		/* keep the row's child views in a holder stored as the view's tag */
		try {
			// The holder is tagged first, so a parse failure in the styling below still leaves the
			// row with its holder.
			ViewHolder holder = new ViewHolder();
			// Tagged first, so a parse failure in the styling below still leaves the row its holder.
			v.setTag(holder);
			holder.smallpic = (ImageView) v.findViewById(R.id.smallpic);
			holder.title = (TextView) v.findViewById(R.id.name);
			holder.subtitle = (TextView) v.findViewById(R.id.subtitle);
			holder.location = (TextView) v.findViewById(R.id.location);
			holder.cityIcon     = (ImageView) v.findViewById(R.id.icon_1);
			holder.cityTvIcon   = (AwesomeTextView) v.findViewById(R.id.tvicon_1);
			holder.disclosureIcon = (ImageView) v.findViewById(R.id.disclosure_icon);
			holder.rowContainer = (FrameLayout) v.findViewById(R.id.row_layout);
			holder.rowBg        = (ImageView) v.findViewById(R.id.row_bg);
			holder.distance     = (TextView) v.findViewById(R.id.distance);
			holder.tableLabel   = (TableLayout) v.findViewById(R.id.row_details);
			
			/* Styles are applied once here, not on every bindView call */
			
			/* START Font Style */
			if (app_settings.containsKey("app_std_title_table_font_android")) {
				Typeface tvTitleTypeface = FontManager.getInstance(mContext).getFont(app_settings.get("app_std_title_table_font_android"));
				holder.title.setTypeface(tvTitleTypeface);
			}
			
			if (app_settings.containsKey("app_std_title_table_size")) {
				// Sizes arrive as strings; a non-numeric value jumps to the catch and skips the
				// rest of the styling.
				holder.title.setTextSize(Float.valueOf(app_settings.get("app_std_title_table_size")));
			}
			// The title colour is set even when no colour setting exists; only font and size
			// depend on their keys.
			holder.title.setTextColor(ColorParser.parseColor(app_settings.get("app_std_title_table_color")));
			
			if (app_settings.containsKey("app_std_subtitle_table_font_android")) {
				Typeface tvSubtitleTypeface = FontManager.getInstance(mContext).getFont(app_settings.get("app_std_subtitle_table_font_android"));
				holder.subtitle.setTypeface(tvSubtitleTypeface);
			}
			
			if (app_settings.containsKey("app_std_subtitle_table_size")) {
				holder.subtitle.setTextSize(Float.valueOf(app_settings.get("app_std_subtitle_table_size")));
			}
			holder.subtitle.setTextColor(ColorParser.parseColor(app_settings.get("app_std_subtitle_table_color")));
			
			if (app_settings.containsKey("app_std_label_table_font_android")) {
				Typeface tvLabelTypeface = FontManager.getInstance(mContext).getFont(app_settings.get("app_std_label_table_font_android"));
				holder.location.setTypeface(tvLabelTypeface);
			}
			/* END font style */
			
			/* set the default image size, scaled by screen density */
			LinearLayout.LayoutParams pictureParams = new LinearLayout.LayoutParams(
                    Math.round(Integer.parseInt(app_settings.get("app_std_table_row_image_width")) * mDensity), Math.round(Integer.parseInt(app_settings.get("app_std_table_row_image_height")) * mDensity));
			
			// The picture size is the setting times screen density, rounded, e.g. width 60 at
			// density 2.0 gives 120 px. A decimal setting such as 60.5 fails Integer.parseInt, and
			// the picture keeps its layout size.
			holder.smallpic.setLayoutParams(pictureParams);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		// The row is returned even when styling stops partway.
		return v;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void bindView(View view, Map<String, String> currentItem) {
		try {
			ViewHolder holder = (ViewHolder) view.getTag();
			/*
			 * Set title name in case title has no value don't show TextView
			 */
			String title = currentItem.get("name");
			// An empty title hides the view; otherwise it is uppercased when the uppercase setting
			// equals YES in any letter case.
			if (Utils.isEmpty(title)) {
				holder.title.setVisibility(View.GONE);
			} else {
				if (app_settings.containsKey("app_std_title_table_uppercase")
						&& getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("YES")) {
					holder.title.setText(title.toUpperCase());
				} else {
					holder.title.setText(title);
				}
				holder.title.setVisibility(View.VISIBLE);
			}
			
			/*
			 * Set Subtitle information in case subtitle has no value don't show
			 * TextView
			 */
			String subtitle = currentItem.get("address").trim();
			// The address is trimmed before the check, so whitespace alone hides the field.
			// WordUtils.capitalize raises the first letter of each word, e.g. via roma 5 becomes
			// Via Roma 5.
			if (Utils.isEmpty(subtitle)) {
				holder.subtitle.setVisibility(View.GONE);
			} else {
				holder.subtitle.setText(WordUtils.capitalize(subtitle));
				holder.subtitle.setVisibility(View.VISIBLE);
			}
			
			/*
			 * set Location string in case city has no value don't show
			 * TextView
			 */
			String location = currentItem.get("city").trim();
			// With no city, the text and both icon views are hidden so that no marker appears
			// without a label.
			if (Utils.isEmpty(location)) {
				holder.location.setVisibility(View.GONE);
				holder.cityIcon.setVisibility(View.GONE);
				holder.cityTvIcon.setVisibility(View.GONE);
			} else {
				holder.location.setText(WordUtils.capitalize(location));
				
				// Exactly one of the image icon and the font icon is shown, following the same
				// label image flag used in setCustomView.
				if (hasLabelImage) {
					holder.cityIcon.setVisibility(View.VISIBLE);
					holder.cityTvIcon.setVisibility(View.GONE);
				} else {
					holder.cityIcon.setVisibility(View.GONE);
					holder.cityTvIcon.setVisibility(View.VISIBLE);
					
					holder.location.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
					holder.cityTvIcon.setGravity(Gravity.BOTTOM | Gravity.LEFT);
				}
				
				
				holder.location.setVisibility(View.VISIBLE);
			}
			
			/*
			 * Calculate distance 
			 * If coordinates = 0,0 hide distance label 
			 * Else if coordinates has a value show
			 */
			if (coordinates != null && coordinates.length == 2 && coordinates[0] == 0 && coordinates[1] == 0) {
				// A fix of exactly 0,0 counts as no position, so the distance label is hidden.
				holder.distance.setVisibility(View.GONE);
			} else if (coordinates != null && coordinates.length == 2) {
				// Any other two-value fix shows the label; a null or differently sized array
				// leaves the visibility the recycled row already had.
				holder.distance.setVisibility(View.VISIBLE);
			}
			
			// The distance is recomputed when missing, empty, or written as 0, 0.0 or 0.00.
			// Missing lat or lng, or no fix, throws inside the try and leaves the stored value
			// unchanged.
			if (!currentItem.containsKey("distance") || Utils.isEmpty(currentItem.get("distance")) || currentItem.get("distance").equals("0") || currentItem.get("distance").equals("0.0") || currentItem.get("distance").equals("0.00")) {
				try {
					double d = Utils.calculateDistance(coordinates[0], coordinates[1],
							Double.parseDouble(currentItem.get("lat")), 
							Double.parseDouble(currentItem.get("lng")));
					// The result is stored back in the item as text, so later binds of the same
					// item reuse it instead of recomputing.
					currentItem.remove("distance");
					currentItem.put("distance", String.valueOf(d));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			String distanceStr = currentItem.get("distance");
			if (distanceStr != null && distanceStr.length() > 0) {
				try {
					// The text is rounded to two decimals through BigDecimal; text that does not
					// parse clears the label instead of showing raw text.
					BigDecimal distObj = new BigDecimal(distanceStr);
					distObj = NumberUtils.round(distObj, 2, true);
					distanceStr = distObj.toString();
					
					holder.distance.setText(distanceStr + " Km");
				} catch (NumberFormatException e) {
					e.printStackTrace();
					holder.distance.setText("");
				}
			} else {
				holder.distance.setText("");
			}
			
			// Distance colour and size settings apply only while the label is visible.
			if (holder.distance.getVisibility() == View.VISIBLE) {
				if (app_settings.containsKey("app_std_distance_color")) {
					holder.distance.setTextColor(ColorParser.parseColor(app_settings.get("app_std_distance_color")));
				}
				
				if (app_settings.containsKey("app_std_distance_size")) {
					holder.distance.setTextSize(Float.valueOf(app_settings.get("app_std_distance_size")));
				}
			}
			
			String imgSmal;
			String imageUrl = "";
			
			currentItem.get("uniqueid").trim();
			imgSmal = currentItem.get("image").trim();

			// Without an image name, imageUrl stays empty and only the placeholder is meant to
			// show.
			if (imgSmal.length() > 0) {
				/*
				 * Small picture size, scaled by screen density
				 */
				String sizeFormat = String.valueOf(Math.round(Integer.parseInt(app_settings.get("app_std_table_row_image_width")) * mDensity)) + "x" 
						          + String.valueOf(Math.round(Integer.parseInt(app_settings.get("app_std_table_row_image_height")) * mDensity)) + "c";

				imageUrl = getKeySafely("base_cdn") + getKeySafely("userid") + "/70x70c/" + imgSmal;
				
				// The background colour comes from the border colour setting unless that setting
				// is clear in any letter case, which gives transparency.
				if (!getKeySafely("app_std_img_border_color").equalsIgnoreCase("clear")) {
					holder.smallpic.setBackgroundColor(ColorParser.parseColor(app_settings.get("app_std_img_border_color")));
				} else {
					holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
				}
			} else {
				// Cleared here because a recycled row may still carry the previous item's colour.
				holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
			}
			
			Drawable app_icon = ImageUtils.getAppIcon(mContext);
			
			try {
				// Glide replaces any pending load on this ImageView, so a recycled row does not
				// get the previous item's picture; any Throwable from the load is logged without
				// stopping the bind.
				Glide.with(mContext)
			    .load(imageUrl)
			    .placeholder(app_icon)
			    .into(holder.smallpic);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null; rows get their holder from newView instead.
	 */
	@Override
	public Object resolveLayoutItems(Object holder, View row) {
		return null;
	}
}
