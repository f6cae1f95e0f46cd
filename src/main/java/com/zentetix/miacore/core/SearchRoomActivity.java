/*
 * Collects a hotel search (city, checkin and checkout dates, number of guests) and launches
 * HotelListActivity with it. The chosen dates are kept as Calendar objects in the tags of the two
 * day-label views. initCalendar seeds them with now and now plus two days, the shared date picker
 * rewrites them through updateCheckin and updateCheckout, and the search button reads them back.
 * The city comes from SearchRoomViewActivity, which is started for a result and read back in
 * onActivityResult. The guest count is kept only as the text of its display view and is parsed
 * again on each plus or minus press.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.zentetix.miacore.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class SearchRoomActivity extends ZenteTixActivity {
    
	private TextView title, checkout_label, checkin_label, person_label, checkin_day_label,
	checkout_day_label, checkin_month_name, checkout_month_name,
	checkin_day_number, checkout_day_number,person_count_display;
	private Button person_plus, person_minus, search_btn;
	private EditText search_view;
	private LinearLayout checkin_container,checkout_container;
	private ImageView search_icon;
	/**
	 * One picker dialog serves both the checkin and checkout rows; each row's click replaces its
	 * selection listener before showing it, so the row tapped last decides which date a pick
	 * changes.
	 */
	private DatePicker calendar;
	private String controller_args;
	private HashMap<String, Object> values;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		onCreateContentView();
	}
	@Override
	public void onCreateContentView() {
		
		
		setContentView(R.layout.search_room_layout,R.id.container);
		hideProgressDialog();
		calendar = new DatePicker(this, null);		
		title = (TextView) findViewById(R.id.title);
		checkin_label = (TextView) findViewById(R.id.checkin_label);
		checkout_label = (TextView) findViewById(R.id.checkout_label);
		person_label = (TextView) findViewById(R.id.personLabel);
		search_view = (EditText) findViewById(R.id.search);	
		search_icon = (ImageView) findViewById(R.id.search_icon);
		IconDrawable search_icon_d =	
				new IconDrawable(mContext,						
								Iconify.IconValue.fa_search);
		search_icon_d.color(ColorParser.parseColor("9a9a9a"));
		search_icon.setImageDrawable(search_icon_d);
		
		controller_args = getIntent().getExtras().getString("controller_args");
		
		search_view.setOnClickListener(new View.OnClickListener()
		{
		
			@Override
			public void onClick(View v) {
				// Request code 100; the picker answers with result code 100 and a "title" extra,
				// which onActivityResult copies into the search field.
				Intent intent_city_list = new Intent(SearchRoomActivity.this, SearchRoomViewActivity.class);
				startActivityForResult(intent_city_list, 100);
			}
		});
		
		
		
		checkin_container = (LinearLayout) findViewById(R.id.checkin_container);
		checkout_container = (LinearLayout) findViewById(R.id.checkout_container);
		
		
		checkin_day_label = (TextView) findViewById(R.id.checkin_day_label);
		checkin_day_number = (TextView) findViewById(R.id.checkin_day_number);
		checkin_month_name = (TextView) findViewById(R.id.checkin_month_name);		
		
		checkout_day_label = (TextView) findViewById(R.id.checkout_day_label);
		checkout_day_number = (TextView) findViewById(R.id.checkout_day_number);
		checkout_month_name = (TextView) findViewById(R.id.checkout_month_name);
		
		person_minus = (Button) findViewById(R.id.personMinus);
		person_plus = (Button) findViewById(R.id.personPlus);
		person_count_display = (TextView) findViewById(R.id.personCountDisplay);
		person_minus.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				subPerson();
			}
		});
		
		person_plus.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				addPerson();
			}
		});
		
		search_btn = (Button) findViewById(R.id.search_btn);
		search_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Dates are checked before the city; each failure shows its own error dialog and
				// returns without starting the search.
				if(!isValidDate((Calendar)checkin_day_label.getTag(), (Calendar)checkout_day_label.getTag()))
				{
					showDatePickerError();
					return;
				}
				else
				{
					String city = search_view.getText().toString();
					// An empty field counts as no city chosen.
					if((city==null)||(city.length()==0))
					{
						showCityPickerError();
						return;
					}
					else
					{
						Calendar checkin = (Calendar)checkin_day_label.getTag();
						Calendar checkout = (Calendar)checkout_day_label.getTag();
						String network = "myroomnetwork";
						// Months are 0-based in Calendar; month and day are both zero-padded here:
						// month index 2 and day 5 give "YYYY-03-05".
						String chekin_month = String.valueOf(checkin.get(Calendar.MONTH)+1);
						if(chekin_month.length()==1) chekin_month="0"+chekin_month;
						String chekout_month = String.valueOf(checkout.get(Calendar.MONTH)+1);
						if(chekout_month.length()==1) chekout_month="0"+chekout_month;
						String chekin_day = String.valueOf(checkin.get(Calendar.DAY_OF_MONTH));
						if(chekin_day.length()==1) chekin_day="0"+chekin_day;
						String chekout_day = String.valueOf(checkout.get(Calendar.DAY_OF_MONTH));
						if(chekout_day.length()==1) chekout_day="0"+chekout_day;
						String checkin_date = checkin.get(Calendar.YEAR)+"-"+chekin_month+"-"+chekin_day;
						String checkout_date = checkout.get(Calendar.YEAR)+"-"+chekout_month+"-"+chekout_day;
						// The guest count is passed as the displayed text, for example "2", not as
						// a number.
						String pax = person_count_display.getText().toString();
						Intent hotel_list_activity_intent = new Intent(mContext,HotelListActivity.class);	
						
						hotel_list_activity_intent.putExtra("city", city);
						hotel_list_activity_intent.putExtra("network", network);
						hotel_list_activity_intent.putExtra("checkin_date",checkin_date);
						hotel_list_activity_intent.putExtra("checkout_date", checkout_date);
						hotel_list_activity_intent.putExtra("pax", pax);
						startActivity(hotel_list_activity_intent);

						
						
						}
				}
			}
		});
		
		checkin_container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			// Picking a checkin always resets checkout to two days later, even if a later checkout
			// had been chosen before.
			calendar.setOnSelectedDateListener(new DatePicker.OnSelectedDateListener(){
				@Override
				public void onSelectedDate(Calendar date) {
					updateCheckin(date);
					// checkout defaults to two days after the new checkin
					Calendar check_out = (Calendar) date.clone();
					check_out.add(Calendar.DAY_OF_YEAR, 2);
					updateCheckout(check_out);
				}});
			
			// The picker opens on the currently stored date for this row.
			calendar.setStartDate((Calendar)checkin_day_label.getTag());
			calendar.show();
		}});
		
		checkout_container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			calendar.setOnSelectedDateListener(new DatePicker.OnSelectedDateListener(){
				@Override
				public void onSelectedDate(Calendar date) {
					// Only checkout changes here, so a checkout on or before checkin can be
					// chosen; the search button rejects it later.
					updateCheckout(date);
				}});
			
			calendar.setStartDate((Calendar)checkout_day_label.getTag());
			calendar.show();
		}});
		
		// Runs after every view lookup because it writes the day labels' text and tags; it also
		// gives the search button and both rows a date to read before any pick is made.
		initCalendar();
				//Applico le varie impostazioni
		applySettings();
	}

	/**
	 * Loads typefaces through the FontManager singleton: the title, search field, row labels,
	 * guest controls and search button get the light face, weekday and month names the regular
	 * face, and day numbers the medium face.
	 */
	private void applySettings() {
	
		//ottengo il font manager
		FontManager fontManager = FontManager.getInstance(mContext);
		
		//ottengo le font
		fontManager.getFont("HelveticaNeue-Italic.otf");
		Typeface helveticaNeueLight = fontManager.getFont("HelveticaNeue-LightLight.otf");
		Typeface helveticaNeueRegular = fontManager.getFont("HelveticaNeue-LightRegular.otf");
		Typeface helveticaNeueMedium = fontManager.getFont("HelveticaNeue-LightMedium.otf");
	
		//applico la font
		
		title.setTypeface(helveticaNeueLight);
		search_view.setTypeface(helveticaNeueLight);
		checkin_label.setTypeface(helveticaNeueLight);
		checkout_label.setTypeface(helveticaNeueLight);
		
		
		checkin_day_label.setTypeface(helveticaNeueRegular);
		checkout_day_label.setTypeface(helveticaNeueRegular);
		
		checkin_month_name.setTypeface(helveticaNeueRegular);
		checkout_month_name.setTypeface(helveticaNeueRegular);
		
		checkin_day_number.setTypeface(helveticaNeueMedium);
		checkout_day_number.setTypeface(helveticaNeueMedium);
		
		person_label.setTypeface(helveticaNeueLight);
		person_count_display.setTypeface(helveticaNeueLight);
		person_plus.setTypeface(helveticaNeueLight);
		person_minus.setTypeface(helveticaNeueLight);
		
		
		
		search_btn.setTypeface(helveticaNeueLight);
		
		
	}
	/**
	 * Lowers the count but never below 1: from 2 the display shows 1 and the minus background
	 * takes the disabled look; from 1 the decremented 0 fails the > 0 test, so the text stays 1.
	 * Only backgrounds change, so the buttons still receive clicks, and the display text must
	 * always parse as an integer.
	 */
	private void subPerson() {
		//decrementa il numero di persone
		String count_s = person_count_display.getText().toString();
		int person_count = Integer.parseInt(count_s);
        
		if((--person_count) > 0) {
        	person_count_display.setText(String.valueOf(person_count));
        	person_plus.setBackgroundResource(R.drawable.person_btn_normal);
        }
		if(person_count< 2) {
			person_minus.setBackgroundResource(R.drawable.person_btn_disabled);
		}
	}

	/**
	 * Raises the count while the result stays under 100, so the highest value shown is 99. At 98 a
	 * press shows 99 without greying plus; at 99 a press gives 100, which fails the test, leaves
	 * the text unchanged and greys the plus background.
	 */
	private void addPerson() 
	{
		//aumenta il numero di persone
		String count_s = person_count_display.getText().toString();
		int person_count = Integer.parseInt(count_s);
		

		if((person_count + 1) < 100) 
		{
			person_count_display.setText(String.valueOf(++person_count));
        	person_minus.setBackgroundResource(R.drawable.person_btn_normal);           
        } 
		else 
		{
			person_plus.setBackgroundResource(R.drawable.person_btn_disabled);
		}
	}

	/**
	 * Returns true only when checkout falls strictly after checkin, comparing full instants
	 * including time of day, so an equal instant fails. The getTime() results are discarded; the
	 * calls only make each Calendar compute its time from its fields.
	 */
	private boolean isValidDate(Calendar checkinDate, Calendar checkoutDate)
	{
		checkinDate.getTime();
		checkoutDate.getTime();
		if(!checkoutDate.after(checkinDate))
			return false;
		return true;
	}
	
	/**
	 * Default stay: checkin at the current moment and checkout exactly two days later at the same
	 * time of day, built as two separate instances so the tags never share one object.
	 */
	private void initCalendar()
	{
		Calendar now = Calendar.getInstance(Locale.getDefault());
		updateCheckin(now);
		Calendar checkout = Calendar.getInstance(Locale.getDefault());
		checkout.add(Calendar.DAY_OF_YEAR, 2);
		updateCheckout(checkout);
	}
	
	private void showDatePickerError()
	{
		showErrorDialog(mContext.getString(R.string.book_room_check_date));
	}
	
	private void showCityPickerError()
	{
		showErrorDialog(mContext.getString(R.string.book_room_missing_city));
	}
	
	/**
	 * Shows a short uppercase weekday, a full uppercase month name and the day of month, all in
	 * the default locale, then stores the given Calendar itself as the checkin tag read by the
	 * search button and the picker. The instance is kept rather than copied, so later changes to
	 * it change the stored checkin.
	 */
	private void updateCheckin(Calendar cal)
	{
		//imposta giorno (lunedì, sabato ...)
		String day_name = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
		checkin_day_label.setText(day_name.toUpperCase());
		//imposta il mese
		String month_name = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
		checkin_month_name.setText(month_name.toUpperCase());
		//imposta il numero
		int day_number = cal.get(Calendar.DAY_OF_MONTH);
		checkin_day_number.setText(String.valueOf(day_number));
		checkin_day_label.setTag(cal);
	}
	
	/**
	 * Same display and tagging as updateCheckin, applied to the checkout row.
	 */
	private void updateCheckout(Calendar cal)
	{
		//imposta giorno (lunedì, sabato ...)
		String day_name = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
		checkout_day_label.setText(day_name.toUpperCase());
		//imposta il mese
		String month_name = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
		checkout_month_name.setText(month_name.toUpperCase());
		//imposta il numero
		int day_number = cal.get(Calendar.DAY_OF_MONTH);
		checkout_day_number.setText(String.valueOf(day_number));
		checkout_day_label.setTag(cal);
	}
	
	
	
	
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
	   // Only result code 100, the one SearchRoomViewActivity sets on a row tap, fills the city;
	   // the request code is not checked, and a missing title leaves the field unchanged.
	   if(resultCode==100)
	   {
		   if(data!=null)
		   {
			   Bundle extras = data.getExtras();
		   
			   String title = extras.getString("title");
			   if(title!=null)
			   {
				   search_view.setText(title);
			   }
		   }
	   }
	   super.onActivityResult(requestCode, resultCode, data);
   }
	
}
