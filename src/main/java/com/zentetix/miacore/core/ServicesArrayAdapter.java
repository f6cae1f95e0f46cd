/*
 * Builds list rows from string maps. newView inflates the row layout, applies fonts, sizes and
 * margins from IPConstants.app_settings, and stores the child views in a ViewHolder tag. getView
 * reuses or creates a row, then setCustomView applies the per-type colour and background and calls
 * bindView. bindView fills the title, shows either a distance label or a disclosure icon, adjusts
 * layout rules and loads the thumbnail through Glide. The per-type arrays it reads are inherited
 * from CustomArrayAdapter and are indexed by getItemViewType.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Adapter showing, for each row, a title, a small image preview and either
 * the distance to the item or a disclosure icon.
 */
public class ServicesArrayAdapter extends CustomArrayAdapter {

  /**
   * Passes the GPS wish, network state and tracker to the parent, so bindView can show distances,
   * then runs init.
   */
  public ServicesArrayAdapter(final Context context, final int res, final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> l,
      final boolean wantGps, final boolean hasNet, final GPSTracker gps) {
    super(context, res, l, wantGps, hasNet, gps, "");
    this.init();
  }

  /**
   * Variant without GPS arguments; bindView needs network, wantGPS and a tracker before it shows a
   * distance.
   */
  public ServicesArrayAdapter(final Context context, final int res, final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> l) {
    super(context, res, l, "");
    this.init();
  }

  /**
   * Left empty; both constructors call it once the parent is built.
   */
  @Override
  public void init() {
  }

  @Override
  public View getView(final int position, final View convertView, final ViewGroup parent) {
    ConcurrentHashMap<String, String> currentItem = mDataSet.get(position);
    View view = convertView;
    // A recycled row already carries its ViewHolder tag, so only a missing view is inflated and
    // styled again.
    if (convertView == null) {
      view = this.newView(parent);
    } //end-if
    // The view type is the index into title_colors, colorDrawables, rowBackgrounds and
    // disclosureIcons.
    int type = getItemViewType(position);
    setCustomView(view, type, currentItem);
    return view;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void setCustomView(final View v, final int type, final Map<String, String> currentItem) {

    // The cast needs a view from newView; a view tagged with anything else throws
    // ClassCastException.
    final ViewHolder holder = (ViewHolder) v.getTag();
    holder.title.setTextColor(this.title_colors[type]);
    // A prepared distanceBg wins; otherwise a shape is built on each bind, and only when radius,
    // fill and border colour are all configured.
    if (this.distanceBg != null) {
      holder.distance.setBackgroundDrawable(this.distanceBg);
    } else if (IPConstants.app_settings.containsKey("app_std_distance_border_radius") && IPConstants.app_settings.containsKey("app_std_distance_bg_color")
        && IPConstants.app_settings.containsKey("app_std_distance_border_color")) {
      float radius = Float.parseFloat(IPConstants.getKeySafely("app_std_distance_border_radius"));
      int fill = ColorParser.parseColor(IPConstants.getKeySafely("app_std_distance_bg_color"));
      int stroke = ColorParser.parseColor(IPConstants.getKeySafely("app_std_distance_border_color"));
      GradientDrawable distanceBg = CustomGradientDrawable.getShapedDrawable(radius, fill, stroke, 1, null);
      holder.distance.setBackgroundDrawable(distanceBg);
    }
    // A non-empty rowBackgrounds whose entry for this type is null falls back to the plain colour,
    // as an empty one does.
    boolean isNullBg = false;
    if (rowBackgrounds.size() > 0) {
      BitmapDrawable bg = rowBackgrounds.get(type);
      if (bg != null) {
        holder.rowBg.setImageDrawable(bg);
      } else {
        isNullBg = true;
      }
    }
    if (rowBackgrounds.size() == 0 || isNullBg) {
      ColorDrawable color = colorDrawables[type];
      // The ColorDrawable comes from the shared array, so setting its alpha changes it for every
      // row of this type.
      color.setAlpha(alpha);
      holder.rowContainer.setBackgroundDrawable(color);
    }
    // With no disclosure icons, the layout's own icon is kept.
    if (this.disclosureIcons.size() > 0) {
      holder.disclosureIcon.setImageDrawable(this.disclosureIcons.get(type));
    }
    this.bindView(v, currentItem);
  }

  @Override
  protected View newView(final ViewGroup parent) {
    // Inflated against the parent for its layout params but not attached; the list attaches it.
    final View v = mInflater.inflate(mRowLayout, parent, false);
    final ViewHolder holder = new ViewHolder();
    holder.smallpic = (ImageView) v.findViewById(R.id.smallpic);
    holder.title = (TextView) v.findViewById(R.id.name);
    holder.disclosureIcon = (ImageView) v.findViewById(R.id.disclosure_icon);
    holder.rowBg = (ImageView) v.findViewById(R.id.row_bg);
    holder.rowContainer = (FrameLayout) v.findViewById(R.id.row_layout);
    holder.distance = (TextView) v.findViewById(R.id.distance);

    //Set fonts to tvTitle
    if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")) {
      Typeface tvTitleTypeface = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_title_table_font_android"));
      holder.title.setTypeface(tvTitleTypeface);
    }
    //Set font size to tvTitle
    if (IPConstants.app_settings.containsKey("app_std_title_table_size")) {
      holder.title.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_table_size")));
    }
    //Set color on tvTitle
    if (IPConstants.app_settings.containsKey("app_std_title_table_color")) {
      holder.title.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_table_color")));
    }
    // Pixel defaults: side margins stay 0 unless the settings give a value, and top and bottom are
    // 5.
    int right_margin = 0;
    int left_margin = 0;
    int top_margin = 5;
    int bottom_margin = 5;

    //Sets the side margin if the table is not full width or if it is full width
    if (IPConstants.app_settings.containsKey("app_std_table_full_width") && IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase("NO")) {
      if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")) {
        right_margin =
          Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_right_margin_android")) + 20;
      }
      if (IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {
        left_margin =
          Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_left_margin_android")) + 22;
      }
    } else {
      if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")) {
        right_margin =
          Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_right_margin_android")) + 5;
      }
      if (IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {
        left_margin =
          Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_left_margin_android")) + 5;
      }
    }

    // The size from the settings is scaled by screen density and rounded. For example, 40 at
    // density 2.0 gives 80 px.
    RelativeLayout.LayoutParams pictureParams = new RelativeLayout.LayoutParams(
      Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_width")) * mDensity),
      Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_height")) * mDensity));
    // The right margin between picture and title is always 5 px.
    pictureParams.setMargins(left_margin, top_margin, 5,  bottom_margin);
    holder.smallpic.setLayoutParams(pictureParams);

    //Set the margins of the disclosure icon
    android.widget.RelativeLayout.LayoutParams discParams = (android.widget.RelativeLayout.LayoutParams) holder.disclosureIcon.getLayoutParams();
    // The table's right margin goes on the disclosure icon, so the icon sits at the row's inner
    // edge.
    discParams.setMargins(10, 0, right_margin, 0);
    holder.disclosureIcon.setLayoutParams(discParams);

    // The tag is set last; setCustomView and bindView read the holder from it.
    v.setTag(holder);
    return v;
  }

  @Override
  protected void bindView(final View view, final Map<String, String> currentItem) {

    final ViewHolder holder = (ViewHolder) view.getTag();
    final String title = currentItem.get("title");
    if (Utils.isNotEmpty(title)) {
      holder.title.setVisibility(View.VISIBLE);
      // Only "YES" (any case) shows the title upper-cased; otherwise only first letters are
      // capitalised.
      if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase") && IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("YES")) {
        holder.title.setText(title.toUpperCase());
      } else {
        holder.title.setText(Utils.capitalizeFirstLetters(title));
      }
    } else {
      holder.title.setVisibility(View.GONE);
    }

    // A disclosure icon is shown unless network, GPS wish and a tracker are present, the tracker
    // is not at (0,0), and distance is non-empty and not "0", "0.0" or "0.00". "0.000" still
    // passes.
    boolean forceDisclosure = true;
    if (this.hasNet && this.wantGPS && this.gpsTracker != null) {
      // Latitude and longitude both exactly 0 count as no fix.
      boolean areCoordsOk = gpsTracker.getLatitude() != 0 || gpsTracker.getLongitude() != 0;
      if (areCoordsOk
          && currentItem.containsKey("distance") && (!Utils.isEmpty(currentItem.get("distance")) && !currentItem.get("distance").equals("0")
                && !currentItem.get("distance").equals("0.00") && !currentItem.get("distance").equals("0.0"))) {
        forceDisclosure = false;
      }
    }
    if (forceDisclosure == false) {
      final String dist = currentItem.get("distance");
      if (Utils.isNotEmpty(dist)) {
        this.setPairVisibility(holder, "distance");
        // Setting distance between user and item, only if it is not already formatted
        String distanceStr = dist;
        // A value that already holds a comma is taken as preformatted and shown as it is.
        if (!distanceStr.contains(",")) {
          try {
            BigDecimal distanceNum = new BigDecimal(distanceStr);
            distanceNum = NumberUtils.round(distanceNum, 2, true);
            distanceStr = distanceNum.toString();
            holder.distance.setText(distanceStr + " Km");
          } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
          }
        } else {
          holder.distance.setText(distanceStr);
        }
      }
    }
    if (forceDisclosure) {
      this.setPairVisibility(holder, "disclosure");
    }

    // Distance colour, size and placement are applied only when the distance label was chosen
    // above.
    if (holder.distance.getVisibility() == View.VISIBLE) {
      if (IPConstants.app_settings.containsKey("app_std_distance_color")) {
        holder.distance.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_distance_color")));
      }
      if (IPConstants.app_settings.containsKey("app_std_distance_size")) {
        holder.distance.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_distance_size")));
      }
      // The new params replace the layout's ones only when the right-margin key exists; otherwise
      // the XML placement is kept.
      final RelativeLayout.LayoutParams distance_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_distance")) {
        int distance_right_margin =
          Integer.valueOf(IPConstants.app_settings.get("app_std_table_row_right_margin_distance"));
        distance_params.setMargins(0, 0, distance_right_margin, 0);
        distance_params.addRule(RelativeLayout.BELOW, R.id.name);
        distance_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        holder.distance.setPadding(5, 5, 5, 5);
        holder.distance.setLayoutParams(distance_params);
      }
    }

    // The title's existing params are changed in place. A later addRule with LEFT_OF replaces the
    // earlier anchor, so a recycled row switches cleanly between distance and icon.
    final RelativeLayout.LayoutParams subtitle_params = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
    subtitle_params.addRule(RelativeLayout.ALIGN_LEFT, R.id.name);
    subtitle_params.addRule(RelativeLayout.BELOW, R.id.name);
    // After setPairVisibility exactly one of the two is visible, so the title always ends left of
    // one of them.
    if (holder.distance.getVisibility() == View.VISIBLE) {
      subtitle_params.addRule(RelativeLayout.LEFT_OF, R.id.distance);
    } else if (holder.disclosureIcon.getVisibility() == View.VISIBLE) {
      subtitle_params.addRule(RelativeLayout.LEFT_OF, R.id.disclosure_icon);
    }
    holder.title.setLayoutParams(subtitle_params);

    // Stays empty when the item has no image. Glide is still called, so a request left on a
    // recycled ImageView is replaced and the placeholder is shown.
    String smallpicUrl = "";
    final String imgSmall = currentItem.get("image");
    if (Utils.isNotEmpty(imgSmall)) {
      // The size segment is the density-scaled width and height plus "c". For example, 40x40 at
      // density 1.5 gives "60x60c". The URL is base_cdn, userid, that segment and the image name,
      // joined by slashes.
      String imagesize = String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_width")) * mDensity)) +
          "x" + String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_height")) * mDensity)) + "c";
      smallpicUrl = IPConstants.getKeySafely("base_cdn") + IPConstants.getKeySafely("userid") + "/" + imagesize + "/" + imgSmall;

      // The value "clear" means no border colour, so the background is made transparent.
      if (!IPConstants.getKeySafely("app_std_img_border_color").equals("clear")) {
        // thumbnail border color
        holder.smallpic.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_img_border_color")));
      } else {
        holder.smallpic.setBackgroundColor(android.graphics.Color.TRANSPARENT);
      }
    } else {
      holder.smallpic.setBackgroundColor(android.graphics.Color.TRANSPARENT);
    }

    // Any Throwable from the icon lookup or Glide is printed and swallowed, so one bad image does
    // not break the row.
    try {
      Drawable defaultDrawable = ImageUtils.getAppIcon(mContext);
      Glide.with(mContext).load(smallpicUrl).placeholder(defaultDrawable).into(holder.smallpic);
    } catch (final Throwable t) {
      t.printStackTrace();
    }


  }

  /**
   * Returns null; nothing in this adapter calls it.
   */
  @Override
  public Object resolveLayoutItems(final Object holder, final View view) {
    return null;
  }

  /**
   * Child view references found once in newView and kept as the row's tag, so binding needs no
   * findViewById.
   */
  private static class ViewHolder {

    ImageView smallpic;

    TextView title;

    ImageView disclosureIcon;

    ImageView rowBg;

    FrameLayout rowContainer;

    TextView distance;

  }

  /**
   * Makes exactly one of the disclosure icon and distance label visible. A null or empty key falls
   * back to the disclosure icon. A non-empty key other than the two names changes nothing.
   */
  private void setPairVisibility(final ViewHolder holder, final String trailingViewKey) {
    if (Utils.isNotEmpty(trailingViewKey)) {
      if (trailingViewKey.equalsIgnoreCase("disclosure")) {
        holder.disclosureIcon.setVisibility(View.VISIBLE);
        holder.distance.setVisibility(View.GONE);
      } else if (trailingViewKey.equalsIgnoreCase("distance")) {
        holder.disclosureIcon.setVisibility(View.GONE);
        holder.distance.setVisibility(View.VISIBLE);
      }
    } else {
      this.setPairVisibility(holder, "disclosure");
    }
  }

}
