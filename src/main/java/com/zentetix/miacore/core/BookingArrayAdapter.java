/*
 * Builds and fills the rows of a booking list from one string map per row, styling each row from
 * `IPConstants.app_settings` keys. `getView` reuses the recycled view or calls `newView`, which
 * inflates `booking_list_row`, resolves its children into a `BookingViewHolder` kept as the view's
 * tag, and applies fonts, sizes, colors and margins. `setCustomView` then applies per-type colors
 * and hands off to `bindView`, which fills the title, time range, area and picture. For rows whose
 * `booking_active` is "yes", `bindView` picks one state renderer (booked, enqueued, closed, not
 * yet open, available, queue or free); the renderers share `handleVisibility` and write the
 * `system_status` field. Which list the rows are read from depends on which constructor built the
 * adapter.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BookingArrayAdapter extends CustomArrayAdapter implements IV2JSONKeys {
	/**
	 * Set by both constructors and read only in `itemVisibility`, where it decides whether an
	 * active row shows the booking box or the disclosure icon.
	 */
	private boolean haveNet;
	/**
	 * Holds only the most recent image task; each bound row that has an image replaces it with a
	 * new `LoadImageForBooking`.
	 */
	private LoadImageForBooking loadImageTask;
	/**
	 * Defaults to empty, which sends `getView` down the section-list path; only the flat-list
	 * constructor sets it.
	 */
	private String filteredDay="";
	/**
	 * Only the section-list constructor sets this, so with the flat-list constructor it stays
	 * false and counts are drawn in their normal colors.
	 */
	private boolean isSystemLocked;
	/**
	 * Overwritten by every `newView` call, so it always refers to the title params of the most
	 * recently inflated row.
	 */
	private RelativeLayout.LayoutParams titleParams;

	/**
	 * Flat-list form: rows come from `mDataSet` and `getView` reads them by position as long as
	 * `filteredDay` is not empty.
	 */
	public BookingArrayAdapter(Context ctx, int objTxtViewRsrcId,
                               CopyOnWriteArrayList<ConcurrentHashMap<String, String>> aryData, boolean haveInternet, String filteredDay) {
		super(ctx, objTxtViewRsrcId, aryData, "");
		this.filteredDay = filteredDay;
		haveNet=haveInternet;
	}

	/**
	 * Section-list form: rows come from the `map` of each `SectionListItem`, and the lock flag
	 * greys out available and queue counts.
	 */
	public BookingArrayAdapter(Context ctx, int objTxtViewRsrcId, CopyOnWriteArrayList<SectionListItem> sectionList, boolean haveInternet, boolean setIsSystemLocked) {
        super(ctx, objTxtViewRsrcId, sectionList);
		haveNet = haveInternet;
		isSystemLocked=setIsSystemLocked;
	}

	/**
	 * Written by the renderers as "other_system", "available_system", "queued_system" or
	 * "closed_system"; the booked and enqueued renderers leave it unchanged, so it keeps the value
	 * of the last row that set it.
	 */
	protected String system_status;

    @Override
	public void init() {
		// load whatever you need for the initialization of the Adapter here
	}

	@Override
	public View getView(final int position, View convertView,
			ViewGroup parent) {
		// A recycled row already carries its holder as its tag, so only a null `convertView` needs
		// inflating.
		View retval = convertView;
		try {
			if (retval == null) {
				retval = newView(parent);
			}
			// The row is hidden first and `bindView` makes it visible only as its last step, so a
			// null map or any exception thrown during binding leaves the row hidden rather than
			// half filled.
			retval.setVisibility(View.GONE);
			// An empty filteredDay means the adapter was built from a section list and reads mObjDataSet;
			// otherwise it reads the flat mDataSet given to the first constructor.
			if (Utils.isEmpty(filteredDay)) {
				SectionListItem sectItem = mObjDataSet.get(position);
				Map<String, String> currentItem = sectItem.map;
				if (currentItem != null) {
					// The view type indexes `bookingColorDrawables` and `disclosureIcons` in
					// `setCustomView`, so it must be within the range of both.
					int type = getItemViewType(position);
					setCustomView(retval, type, currentItem);
                }
            }
            else
            {
				ConcurrentHashMap<String, String> currentItem = mDataSet.get(position);
				if (currentItem != null) {
					int type = getItemViewType(position);
					setCustomView(retval, type, currentItem);
				}
            }

			// Records the last position drawn, not the one currently on screen.
			this.position = position;
		} catch (Exception e) {
			// Errors such as an out-of-range position are only printed, and the possibly hidden
			// view is still returned to the list.
			e.printStackTrace();
        }
		return retval;
	}



	@Override
	protected void setCustomView(View v, int type, Map<String, String> data) {

		try {
			// The tag is the holder stored by `newView`; if it is missing, the null holder throws
			// on the next line and the catch below swallows it.
			BookingViewHolder holder = (BookingViewHolder) v.getTag();

			// These colors are applied on every bind, so they replace any title, subtitle and area
			// colors that `newView` took from the settings.
			holder.title.setTextColor(booking_title_color);
			holder.subtitle.setTextColor(booking_subtitle_color);
			holder.areaTextView.setTextColor(booking_label_color);

			// The alpha is set on the drawable instance held in the array, so every row of the
			// same type shares that drawable and its alpha.
			if (bookingRowColors.length > 0) {
				ColorDrawable color = bookingColorDrawables[type];
				color.setAlpha(alpha);
				holder.rowContainer.setBackgroundDrawable(color);
            }

			if (disclosureIcons.size() > 0) {
				// The icon is hidden here and given the type's image; `itemVisibility`, called
				// later from `bindView`, decides whether it is shown.
				holder.disclosureIcon.setVisibility(View.GONE);
				holder.disclosureIcon.setImageDrawable(disclosureIcons.get(type));
			}

			bindView(v,data);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Object resolveLayoutItems(Object objHolder, View convertView) {

		// The holder passed in is filled in place and returned as the same object.
		BookingViewHolder holder = (BookingViewHolder) objHolder;

		try {
			// Each cast requires the layout to use these view classes; a mismatch throws
			// `ClassCastException`, which is printed, and every field after it stays null.
			holder.rowContainer = (LinearLayout) convertView
					.findViewById(R.id.row_layout);
			holder.smallCircularPic = (CircularImageView) convertView
					.findViewById(R.id.smallpic);
			holder.imageContainer = (RelativeLayout) convertView
					.findViewById(R.id.image_container);

			holder.title = (TextView) convertView
					.findViewById(R.id.name);
			holder.subtitle = (TextView) convertView
					.findViewById(R.id.subtitle);

			holder.areaIcon = (ImageView) convertView
					.findViewById(R.id.row_icon_area);
			holder.areaTextView = (TextView) convertView
					.findViewById(R.id.area);

			holder.disclosureIcon = (ImageView) convertView
					.findViewById(R.id.disclosure_icon);

			// Variabili della booking option
			holder.booking_option = (LinearLayout) convertView
					.findViewById(R.id.bookingOption);
			holder.tablerow = (TableRow) convertView
					.findViewById(R.id.tableRowArea);
			holder.tvOtherText = (TextView) convertView
					.findViewById(R.id.othersText);
			holder.tvText = (TextView) convertView
					.findViewById(R.id.text);
			holder.tvNumber = (TextView) convertView
					.findViewById(R.id.number);
			holder.tvStatus = (TextView) convertView
					.findViewById(R.id.status);
			holder.bar = convertView.findViewById(R.id.vericalbar);
			holder.colorBar = (LinearLayout) convertView.findViewById(R.id.colorBar);
			holder.viewsHolder = (LinearLayout) convertView
					.findViewById(R.id.viewsHolder);
		} catch (ClassCastException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return holder;
	}

	@Override
	protected View newView(ViewGroup parentView) {		
		// Inflating with `attachToRoot` false gives the list the row to attach itself, while the
		// parent still supplies the layout params.
		View view = mInflater.inflate(R.layout.booking_list_row, parentView,false);
		
		try {
			BookingViewHolder holder = new BookingViewHolder();
			holder = (BookingViewHolder) resolveLayoutItems(holder, view);
			holder = (BookingViewHolder) resolveLayoutItems(holder, view);
			
			// Every style key is optional. A non-numeric size, margin or image dimension throws
			// `NumberFormatException` before `setTag` is reached, so the returned view has no
			// holder and later binds fail inside `setCustomView`'s catch.
			if (IPConstants.app_settings.containsKey("app_std_booking_title_table_size")) {
				holder.title.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_booking_title_table_size")));
			}

			if (IPConstants.app_settings.containsKey("app_std_booking_title_table_color")) {
				holder.title.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_title_table_color")));
			}

			if (IPConstants.app_settings.containsKey("app_std_booking_title_table_font_android")) {
				Typeface tvTitleTypeface = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_booking_title_table_font_android"));	
				holder.title.setTypeface(tvTitleTypeface);
			}
			if (IPConstants.app_settings.containsKey("app_std_booking_subtitle_table_font_android")) {
				Typeface tvSubtitleTypeface = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_booking_subtitle_table_font_android"));	
				holder.subtitle.setTypeface(tvSubtitleTypeface);
				holder.areaTextView.setTypeface(tvSubtitleTypeface);
			}

			if (IPConstants.app_settings.containsKey("app_std_booking_subtitle_table_size")) {
				holder.subtitle.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_booking_subtitle_table_size")));
				holder.areaTextView.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_booking_subtitle_table_size")));
			}

			if (IPConstants.app_settings.containsKey("app_std_booking_title_table_color")) {
				holder.subtitle.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_subtitle_table_color")));
				holder.areaTextView.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_subtitle_table_color")));
			}
			// Margins default to 0 when their setting is absent, before the offsets below are
			// added.
			int left_margin=0;
			int right_margin=0;
			
			// With full width set to "NO", the right setting gains 20 and the left gains 22;
			// otherwise each gains 5. For example, a left setting of 10 gives 32 in the first case
			// and 15 in the second.
			if(IPConstants.app_settings.containsKey("app_std_table_full_width") && IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase("NO")){
				if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")) {
					right_margin = Integer.valueOf(IPConstants.app_settings.get("app_std_table_row_right_margin_android"))+20;
				}
				if (IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {
					left_margin =Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_left_margin_android"))+22;
				}
			}
			else
			{
				if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")) {
					right_margin = Integer.valueOf(IPConstants.app_settings.get("app_std_table_row_right_margin_android"))+5;
				}
				
				if (IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {
					left_margin =Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_left_margin_android"))+5;
				}
			}
			
			// Both image dimensions are read with no `containsKey` check, multiplied by the screen
			// density and rounded. For example, a width of 50 at density 2.0 gives 100 pixels.
			RelativeLayout.LayoutParams pictureParams = new RelativeLayout.LayoutParams(Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_width"))*mDensity),Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_height")) * mDensity));

			// The picture container sits 2 pixels left of the computed left margin, so a left
			// margin of 32 becomes 30.
			pictureParams.setMargins(left_margin-2, 0, 5, 0);
			holder.imageContainer.setLayoutParams(pictureParams);

			RelativeLayout.LayoutParams disclosureParams = (RelativeLayout.LayoutParams) holder.disclosureIcon.getLayoutParams();
			// The disclosure icon's right margin reuses the computed right margin, so the icon
			// lines up with the row edge the settings describe.
			disclosureParams.setMargins(10, 0, right_margin, 0);
			holder.disclosureIcon.setLayoutParams(disclosureParams);
			
			if(IPConstants.app_settings.containsKey("app_std_booking_texts_font_normal")) {
				Typeface font = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_booking_texts_font_normal"));	
				holder.tvText.setTypeface(font);
				holder.tvNumber.setTypeface(font);
				holder.tvStatus.setTypeface(font);
			}
			if(IPConstants.app_settings.containsKey("app_std_booking_texts_font_bold")) {
				Typeface font = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_booking_texts_font_bold"));	
				holder.tvOtherText.setTypeface(font);			
			}
			// This overrides the title color set a few lines earlier, though `setCustomView` sets
			// the title color again on every bind.
			if(IPConstants.app_settings.containsKey("app_std_booking_other_text_color")) {
				int otherTextColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_other_text_color"));
				holder.title.setTextColor(otherTextColor);
			}
			// Starts visible, but `itemVisibility` hides it on each bind unless the row is active
			// and the network is available.
			holder.booking_option.setVisibility(View.VISIBLE);

			// titleParams is a field holding the params of the last inflated view; itemVisibility
			// later adds rules to the title params of each row it binds.
			titleParams = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
			titleParams.addRule(RelativeLayout.LEFT_OF, R.id.disclosure_icon);
			titleParams.addRule(RelativeLayout.RIGHT_OF, R.id.image_container);

			// Assegno il TAG
			view.setTag(holder); 

		} catch (NumberFormatException e) {
			e.printStackTrace();
        }
		return view;
	}

	@Override
	protected void bindView(View view, Map<String, String> data) {

		try {
			// The holder comes from the tag that `newView` set; a missing tag throws here and is
			// caught by the caller's handler, so the row stays hidden.
			BookingViewHolder holder = (BookingViewHolder) view.getTag();
			// Set Color Bar
			try {
				holder.colorBar.setVisibility(View.VISIBLE);
				// A missing or unparsable "color" value throws inside this inner try, so the bar
				// falls back to white instead of aborting the bind.
				holder.colorBar.setBackgroundColor(ColorParser.parseColor(data.get("color")));
			} catch (Exception e) {
				e.printStackTrace();
				holder.colorBar.setBackgroundColor(Color.WHITE);
			}
			
			if (IPConstants.app_settings.containsKey("app_std_booking_layout_line_color") && IPConstants.getKeySafely("app_std_booking_layout_line_color")!=null) {
				int bar_color=ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_layout_line_color"));
				holder.bar.setBackgroundColor(bar_color);	
			}
			
			// Set Title
			String name = data.get("name");
			// When the name is empty, the title is not touched, so a recycled row keeps the title
			// of the item it showed before.
			if (Utils.isNotEmpty(name)) {
				if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase") && IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("yes")) {
					name = name.toUpperCase(Locale.getDefault());
					holder.title.setText(name);
				} else {
					name = Utils.capitalizeFirstLetters(name);
					holder.title.setText(name);
				}
			}

			// Produces text such as "09:00  -  10:30". A missing "hour" or "hour_stop" throws a
			// `NullPointerException` here, which `setCustomView` catches, leaving the row hidden.
			String timeRange = data.get("hour").concat("  -  ").concat(data.get("hour_stop"));
			
			holder.subtitle.setText(timeRange);

			// Disegna l'area
			String area = data.get("area");
			if (Utils.isNotEmpty(area)) {
				holder.tablerow.setVisibility(View.VISIBLE);
				// The area text is trimmed and capitalized; the area icon is hidden even when the
				// area row is shown.
				holder.areaTextView.setText(Utils.capitalizeFirstLetters(area.trim()));
				holder.areaIcon.setVisibility(View.GONE);
			} else {
				holder.tablerow.setVisibility(View.GONE);
			}

			String image = data.get("image");
			// "image" must be present, since `length()` is called on it directly. The size segment
			// is width x height in pixels with a "c" suffix; for example, 50 by 50 at density 2.0
			// gives "100x100c".
			if (image.length() > 0) {
				String imageSize = String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_width"))*mDensity))+"x"+String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_height"))*mDensity))+"c";
				// The URL is `base_cdn`, then the `user_id` string resource, then the size
				// segment, then the image name, joined by slashes.
				String imageUrl = IPConstants.getKeySafely("base_cdn")+getContext().getResources().getString(R.string.user_id)+"/"+imageSize+"/"+image;
				// The border defaults to 5, and a non-numeric setting keeps that default.
				int boarder=5;
				if (IPConstants.app_settings.containsKey("app_std_circular_image_border")
						&& IPConstants.getKeySafely("app_std_circular_image_border") != null) {
					try {
						boarder = Integer.valueOf(IPConstants.getKeySafely("app_std_circular_image_border"));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				// The URL is stored as the image view's tag before the task is started with that
				// view.
				holder.smallCircularPic.setTag(imageUrl);
				loadImageTask=new LoadImageForBooking(mContext,boarder,data.get("user_status"),true);
				loadImageTask.execute(holder.smallCircularPic);
			}
			else {
				// Without an image, the app icon is drawn as the picture's background.
				holder.smallCircularPic.setBackgroundColor(Color.TRANSPARENT);
				Drawable appIcon = ImageUtils.getAppIcon(mContext); 		
				holder.smallCircularPic.setBackgroundDrawable(appIcon);
			}

			boolean isActiveBooking = false;

			// Only a "booking_active" value equal to "yes", ignoring case, makes the row active; a
			// missing or any other value leaves it inactive.
			if (data.containsKey("booking_active")) {
				if (data.get("booking_active").equalsIgnoreCase("yes")) {
					isActiveBooking = true;
				}
			}
			
			// Visibility is decided before the state renderers run, so an inactive row or one
			// without network ends with the booking box hidden and the disclosure icon shown.
			holder=itemVisibility(holder,isActiveBooking);
			
			// These stay empty for inactive rows, which skip every state renderer below.
			String available_number = "";
			String queue_number = "";
			String isClosed = "";
			String isBookAble = "";
			String status = "";
			String status_value = "";
			
			if (isActiveBooking) {

				available_number = data.get("available");
				queue_number = data.get("queue");

				isClosed = data.get("closed");
				isBookAble = data.get("is_bookable");

				status = data.get("status");

				status_value = data.get("status_value");

				// An active row that is not bookable goes to `freeSystem` in the else branch
				// below.
				if (Utils.isNotEmpty(isBookAble) && isBookAble.equalsIgnoreCase("yes")) {

					// -1 marks a missing or unparsable count. Because both parses share one try, a
					// bad "available" also leaves "queue" at -1, but a bad "queue" keeps the
					// parsed "available".
					int available = -1;
					int queue = -1;

					try {
						if (Utils.isNotEmpty(available_number)) {
							available = Integer.parseInt(available_number);
						}
						if (Utils.isNotEmpty(queue_number)) {
							queue = Integer.parseInt(queue_number);
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					
					// For bookable rows, the separator color replaces the line color set on the
					// same bar earlier in `bindView`.
					int sep_color=Color.LTGRAY;
					if (IPConstants.app_settings.containsKey("app_std_booking_separator_item_color") && IPConstants.getKeySafely("app_std_booking_separator_item_color")!=null) {
						sep_color=ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_separator_item_color"));
					}	
					holder.bar.setBackgroundColor(sep_color);
					
					String user_status = data.get("user_status");
					if (Utils.isEmpty(user_status)) {
						user_status = "";
					}

					// The user's own booking or queue place takes precedence over the closed flag
					// and the status fields.
					if (user_status.equalsIgnoreCase("booked")) {
						bookedUserOnSystem(holder,available);
					} else if (user_status.equalsIgnoreCase("enqueued")) {
						enquedUserOnSystem(holder,queue);
					} else {
						int top_text_color=Color.BLACK;
						if (IPConstants.app_settings.containsKey("app_std_booking_text_item_color") && IPConstants.getKeySafely("app_std_booking_text_item_color")!=null) {
							top_text_color=ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_text_item_color"));
						}
						holder.tvText.setTextColor(top_text_color);
						// A missing or empty "closed" is treated as "0", that is, open.
						if (TextUtils.isEmpty(isClosed)) {
							isClosed = "0";
						}
						if (Utils.isNotEmpty(isClosed)) {
							// Se è chiuso lo chiudo definitivamente
							if (isClosed.equals("1")) {
								closedSystemNew(holder);
							} else if (Utils.isNotEmpty(status) && Utils.isNotEmpty(status_value)) {
								if (status.equalsIgnoreCase("NOT_ALREADY_OPEN")) {
									notYetOpenSystem(holder,status_value);
								}
							} else {
								// For example, available 3 draws the available state, and
								// available 0 with queue 2 draws the queue state. Available 0 with
								// queue -1, or available -1, draws nothing.
								if (available > 0) {										
									availableSystem(holder,available);
								} else if (available == 0 && queue >= 0) {
									overflowSystem(holder,queue);
								}
							}
						}
					}
				}
				else
				{
					freeSystem(holder);
				}
			}

			// Reached only when every step above has succeeded; any earlier exception leaves the
			// row hidden.
			view.setVisibility(View.VISIBLE);
		} catch (NumberFormatException e) {
			e.printStackTrace();
        }
	}


	@SuppressWarnings("deprecation")
	private BookingViewHolder notYetOpenSystem(BookingViewHolder holder,String status_value) {
		try { 

			system_status = "other_system";
			holder = handleVisibility(holder, "out");
			holder.tvText.setText(mContext.getString(R.string.active_from));
			// `status_value` is split into day of month, month and time. The number line shows the
			// day and month joined by a space, for example "12 Mar", and the status line shows the
			// time.
			HashMap<String, String> map = TimeDateUtils.splitDateTime(mContext, status_value);
			String text = "";
			if (map.containsKey("dayOfMonth")) {
				text = text + map.get("dayOfMonth");
			}
			if (map.containsKey("month")) {
				text = text + " " + map.get("month");
			}
			holder.tvNumber.setText(text);
			holder.tvStatus.setText(map.get("time"));
			
			// Runs last so its sizes, margins, fonts and colors override those of the shared
			// visibility step.
			holder=setLayoutSettings(holder); 
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return holder;
	}


	@SuppressWarnings("deprecation")
	private BookingViewHolder bookedUserOnSystem(BookingViewHolder holder,int available) {
		try { 
			
			// The "in" layout shows only the status line, with a top margin of 1.
			holder = handleVisibility(holder, "in");
			
			holder.tvStatus.setGravity(Gravity.CENTER|Gravity.CENTER);
			holder.tvStatus.setText(mContext.getString(R.string.you_are_booked));
			
			int avilable_color=Color.GREEN;
			if (IPConstants.app_settings.containsKey("app_std_booking_available_item_color") && IPConstants.getKeySafely("app_std_booking_available_item_color")!=null) {
				avilable_color=ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_available_item_color"));
			}
			
			holder.tvStatus.setTextColor(Color.WHITE);			
			// Draws white text on a status shape that uses the available color for both color
			// arguments, where the outlined states pass transparent first.
			Utils.drawRoundedView(holder.tvStatus, 12, avilable_color, avilable_color, 2);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return holder;
	}
	
	@SuppressWarnings("deprecation")
	private BookingViewHolder enquedUserOnSystem(BookingViewHolder holder,int queue) {
		try { 
			
			// Same layout as the booked state, but the text comes from the enqueued string and the
			// color defaults to magenta.
			holder = handleVisibility(holder, "in");
			
			holder.tvStatus.setGravity(Gravity.CENTER | Gravity.CENTER);
			holder.tvStatus.setText(mContext.getString(R.string.you_are_enqueued));
			
			int queue_color = Color.MAGENTA;
			if (IPConstants.app_settings.containsKey("app_std_booking_queue_item_color") && IPConstants.getKeySafely("app_std_booking_available_item_color")!=null) {
				queue_color=ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_queue_item_color"));
			}
			
			holder.tvNumber.setTextColor(queue_color);						
			holder.tvStatus.setTextColor(Color.WHITE);		
			Utils.drawRoundedView(holder.tvStatus, 12, queue_color, queue_color, 2);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return holder;
	}

	private BookingViewHolder availableSystem(BookingViewHolder holder,int available) {
		try { 
			system_status = "available_system";

			holder = handleVisibility(holder, "out");
			// The number line shows the raw count, for example "3".
			String text = String.valueOf(available);
			holder.tvNumber.setText(text);
			holder.tvText.setText(mContext.getString(R.string.booking_active));

			holder.tvStatus.setText(mContext.getString(R.string.booking_status_available));
			// The singular strings are used only when the locale exactly equals `Locale.ITALY` or
			// `Locale.ITALIAN`. Since this method is only reached with available above 0, in
			// practice that means a count of 1.
			if (available > -1 && available < 2 && LocaleUtils.getInstance().getLocale(mContext).equals(Locale.ITALY)) {
				holder.tvText.setText(mContext.getString(R.string.booking_active_singular));			
				holder.tvStatus.setText(mContext.getString(R.string.booking_status_available_singular));
			} else if (available > -1 && available < 2 && LocaleUtils.getInstance().getLocale(mContext).equals(Locale.ITALIAN)) {
				holder.tvText.setText(mContext.getString(R.string.booking_active_singular));			
				holder.tvStatus.setText(mContext.getString(R.string.booking_status_available_singular));
			}
			// On a locked system, the text, number and status all use the paused color (grey by
			// default) instead of the available color.
			if (isSystemLocked) {
				int avilable_onpaused_color = Color.GRAY;
				if (IPConstants.app_settings.containsKey("app_std_booking_available_onpaused_item_color") && IPConstants.getKeySafely("app_std_booking_available_onpaused_item_color") != null) {
					avilable_onpaused_color = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_available_onpaused_item_color"));
				}			

				holder.tvText.setTextColor(avilable_onpaused_color);
				holder.tvNumber.setTextColor(avilable_onpaused_color);
				holder.tvStatus.setTextColor(avilable_onpaused_color);
				Utils.drawRoundedView(holder.tvStatus, 12, Color.TRANSPARENT, avilable_onpaused_color, 2);
			}
			else {
				int avilable_color = Color.GREEN;
				if (IPConstants.app_settings.containsKey("app_std_booking_available_item_color") && IPConstants.getKeySafely("app_std_booking_available_item_color") != null) {
					avilable_color = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_available_item_color"));
				}

				// Unlocked rows color only the number and status; the text line keeps the color
				// `bindView` set just before this call.
				holder.tvNumber.setTextColor(avilable_color);
				holder.tvStatus.setTextColor(avilable_color);
				Utils.drawRoundedView(holder.tvStatus, 12, Color.TRANSPARENT, avilable_color, 2);
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return holder;
	}

	private BookingViewHolder overflowSystem(BookingViewHolder holder,int queue) {
		try { 
			system_status = "queued_system";
			holder = handleVisibility(holder, "out");
			// The number line shows the queue length rather than the free places.
			String text = String.valueOf(queue);
			holder.tvNumber.setText(text);
			holder.tvText.setText(mContext.getString(R.string.booking_full));
			holder.tvStatus.setText(mContext.getString(R.string.booking_status_queue));
			if (isSystemLocked) {
				int avilable_onpaused_color = Color.GRAY;
				if (IPConstants.app_settings.containsKey("app_std_booking_available_onpaused_item_color") && IPConstants.getKeySafely("app_std_booking_available_onpaused_item_color") != null) {
					avilable_onpaused_color = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_available_onpaused_item_color"));
				}
				
				holder.tvText.setTextColor(avilable_onpaused_color);
				holder.tvNumber.setTextColor(avilable_onpaused_color);
				holder.tvStatus.setTextColor(avilable_onpaused_color);
				Utils.drawRoundedView(holder.tvStatus, 12, Color.TRANSPARENT, avilable_onpaused_color, 2);
			}
			else {
				// The queue color defaults to black here, unlike the magenta default used for an
				// enqueued user.
				int queue_color = Color.BLACK;
				if (IPConstants.app_settings.containsKey("app_std_booking_queue_item_color") && IPConstants.getKeySafely("app_std_booking_available_item_color") != null) {
					queue_color = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_queue_item_color"));
				}

				holder.tvNumber.setTextColor(queue_color);
				holder.tvStatus.setTextColor(queue_color);
				Utils.drawRoundedView(holder.tvStatus, 12, Color.TRANSPARENT, queue_color, 2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return holder;
	}

	
	private BookingViewHolder itemVisibility(BookingViewHolder holder,boolean isBookingEnable) {
		// These are the same params object that `newView` configured. `addRule` replaces any
		// earlier rule for the same verb, so `LEFT_OF` switches between the booking box and the
		// disclosure icon on each bind.
		RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
		
		// The booking box replaces the disclosure icon only for an active row while the network is
		// available.
		if(isBookingEnable && haveNet){
			holder.disclosureIcon.setVisibility(View.GONE);
			holder.booking_option.setVisibility(View.VISIBLE);
			holder.smallCircularPic.setVisibility(View.VISIBLE);
			titleParams.addRule(RelativeLayout.RIGHT_OF, R.id.image_container);
			titleParams.addRule(RelativeLayout.LEFT_OF, R.id.bookingOption);
		}
		else if(isBookingEnable && !haveNet){
			holder.booking_option.setVisibility(View.GONE);
			holder.smallCircularPic.setVisibility(View.VISIBLE);
			holder.disclosureIcon.setVisibility(View.VISIBLE);
			titleParams.addRule(RelativeLayout.RIGHT_OF, R.id.image_container);
			titleParams.addRule(RelativeLayout.LEFT_OF, R.id.disclosure_icon);
		}
		else{
			holder.booking_option.setVisibility(View.GONE);
			holder.smallCircularPic.setVisibility(View.VISIBLE);
			holder.disclosureIcon.setVisibility(View.VISIBLE);
			titleParams.addRule(RelativeLayout.RIGHT_OF, R.id.image_container);
			titleParams.addRule(RelativeLayout.LEFT_OF, R.id.disclosure_icon);
		}
		
		// Setting the params again makes the title lay itself out with the changed rules.
		holder.title.setLayoutParams(titleParams);
		
		return holder;
	}

	private BookingViewHolder freeSystem(BookingViewHolder holder) {
		try { 
			
			// Uses the "in" layout, so only the status line is shown, outlined in the free color
			// (blue by default).
			system_status = "other_system";
			holder = handleVisibility(holder, "in");
			
			holder.tvStatus.setGravity(Gravity.CENTER|Gravity.CENTER);
			
			int free_color=Color.BLUE;
			if (IPConstants.app_settings.containsKey("app_std_booking_free_item_color") && IPConstants.getKeySafely("app_std_booking_free_item_color")!=null) {
				free_color=ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_free_item_color"));
			}			
			
			holder.tvOtherText.setTextColor(free_color);
			holder.tvStatus.setText("Free");						
			holder.tvStatus.setTextColor(free_color);		
			Utils.drawRoundedView(holder.tvStatus, 12, Color.TRANSPARENT, free_color, 2);		
				
		} catch (Exception e) {
			e.printStackTrace();
		}
		return holder;
	}

	
	private BookingViewHolder closedSystemNew(BookingViewHolder holder) {
		try { 
			
			system_status = "closed_system";
			
			// Visibility is set here directly rather than through `handleVisibility`, so the
			// `viewsHolder` margin keeps whatever value the recycled row last had.
			holder.tvOtherText.setVisibility(View.GONE);
			holder.tvText.setVisibility(View.GONE);
			holder.tvNumber.setVisibility(View.GONE);
			holder.tvStatus.setVisibility(View.VISIBLE);

			holder.tvStatus.setGravity(Gravity.CENTER|Gravity.CENTER);
			
			// The closed color defaults to red and is used for both the status text and its
			// outline.
			int closed_color=Color.RED;
			if (IPConstants.app_settings.containsKey("app_std_booking_closed_item_color") && IPConstants.getKeySafely("app_std_booking_closed_item_color")!=null) {
				closed_color=ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_closed_item_color"));
			}			
			
			holder.tvOtherText.setTextColor(closed_color);
			holder.tvStatus.setText(mContext.getString(R.string.booking_status_closed_short_text));	
			holder.tvStatus.setTextColor(closed_color);	
			Utils.drawRoundedView(holder.tvStatus, 12,  Color.TRANSPARENT, closed_color, 2);		
				
		} catch (Exception e) {
			e.printStackTrace();
		}
		return holder;
	}

	/**
	 * "out" shows the text, number and status lines; "in" shows only the status line and sets a
	 * top margin of 1 on `viewsHolder`. Any other flag changes nothing.
	 */
	private BookingViewHolder handleVisibility(BookingViewHolder holder,
			String flag) {
		
		if (flag.equalsIgnoreCase("out")) {
			holder.tvText.setVisibility(View.VISIBLE);
			holder.tvOtherText.setVisibility(View.GONE);
			holder.tvNumber.setVisibility(View.VISIBLE);
			holder.tvStatus.setVisibility(View.VISIBLE);
		} else if (flag.equalsIgnoreCase("in")) {
			holder.tvText.setVisibility(View.GONE);
			holder.tvOtherText.setVisibility(View.GONE);
			holder.tvNumber.setVisibility(View.GONE);
			holder.tvStatus.setVisibility(View.VISIBLE);

			LinearLayout.LayoutParams viewHolderParams = (LinearLayout.LayoutParams) holder.viewsHolder
					.getLayoutParams();
			viewHolderParams.setMargins(0, 1, 0, 0);
			holder.viewsHolder.setLayoutParams(viewHolderParams);
		}
		
		return holder;
	}

	/**
	 * Used only for the not-yet-open state. Its margins, 15sp text sizes and transparent status
	 * background remain on a recycled row, because the other renderers do not reset them.
	 */
	private BookingViewHolder setLayoutSettings(BookingViewHolder holder) {
		try { 
		
				LinearLayout.LayoutParams newParams = (LinearLayout.LayoutParams) holder.tvNumber
				.getLayoutParams();
		// A negative bottom margin of 3 pixels pulls the number line and the status line closer
		// together.
		newParams.setMargins(0, 0, 0, -3);
		holder.tvNumber.setLayoutParams(newParams);
		
		LinearLayout.LayoutParams viewHolderParams = (LinearLayout.LayoutParams) holder.viewsHolder
				.getLayoutParams();
		viewHolderParams.setMargins(0, 0, 0, 0);
		holder.viewsHolder.setLayoutParams(viewHolderParams);

		holder.tvNumber.setTextSize(15f);
		holder.tvStatus.setTextSize(15);
		holder.tvStatus.setBackgroundColor(Color.TRANSPARENT);
		
		if(IPConstants.app_settings.containsKey("app_std_booking_texts_font_bold")) {
			Typeface font = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_booking_texts_font_bold"));	
			holder.tvStatus.setTypeface(font);
		}

		// The paused color, if set, colors the text and number lines, and a separate setting
		// colors the status line.
		if (IPConstants.app_settings.containsKey("app_std_booking_available_onpaused_item_color") && IPConstants.getKeySafely("app_std_booking_available_onpaused_item_color") != null) {
			int color = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_available_onpaused_item_color"));
			holder.tvText.setTextColor(color);
			holder.tvNumber.setTextColor(color);						
		}
		if (IPConstants.app_settings.containsKey("app_std_booking_system_is_not_already_open_color") && IPConstants.getKeySafely("app_std_booking_system_is_not_already_open_color") != null) {
			int color = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_system_is_not_already_open_color"));
			holder.tvStatus.setTextColor(color);									
		}		

		} catch (Exception e) {
			e.printStackTrace();
		}
		return holder;
	}

	/**
	 * Caches each row's child views once, when the row is inflated, so binding does no view
	 * lookups.
	 */
	private static class BookingViewHolder {
		CircularImageView smallCircularPic;
		ImageView disclosureIcon;
		TextView subtitle;
		ImageView areaIcon;
		TextView areaTextView;
		RelativeLayout imageContainer;
		LinearLayout rowContainer;
		TextView title;
		LinearLayout viewsHolder;

		LinearLayout booking_option;
		TextView tvOtherText;
		TextView tvText;
		TextView tvNumber;
		TextView tvStatus;

		TableRow tablerow;
		View bar;
        LinearLayout colorBar;
    }	 
}
