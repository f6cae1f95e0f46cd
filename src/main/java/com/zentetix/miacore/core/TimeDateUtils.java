/*
 * Static helpers that parse and reformat date strings, mostly "yyyy-MM-dd" text. They shift dates
 * by days or hours, convert between calendar fields and epoch milliseconds, and test whether the
 * current time lies between two "H:mm" strings. splitDateTime builds on splitDate,
 * prepareDateToCalendar on dateToMilliSeconds, and isInsideThisTimeWindow on getMillis. No state
 * is shared: each call makes its own SimpleDateFormat in the default locale and time zone. Parse
 * failures are mostly caught, printed and turned into "", 0, false or null rather than thrown.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.text.format.DateUtils;

import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public final class TimeDateUtils {
	
	/**
	 * Keys of the maps built here: splitDate writes MONTH and DAY_OF_MONTH, and splitDateTime adds
	 * TIME.
	 */
	public static final String DAY = "day";
	public static final String MONTH = "month";
	public static final String TIME = "time";
	public static final String DAY_OF_MONTH = "dayOfMonth";
	/**
	 * getTimeRange compares these values, ignoring case, against its hoursORdays and addORsubtract
	 * arguments.
	 */
	public static final String DAYS = "days";
	public static final String HOURS = "hours";
	public static final String ADD = "add";
	public static final String SUBTRACT = "subtract";
	  
	/**
	 * Parses date as yyyy-MM-dd in the app locale and renders it through DateUtils.formatDateTime.
	 * It then splits that text on spaces to pick out the month name and the day number. Returns
	 * null for a null date or on any exception, and the map can lack a key when no token matched.
	 */
	public static HashMap<String, String> splitDate(Context ctx,String date) throws ParseException{
		try{
			if(date != null){
				   
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd",LocaleUtils.getInstance().getLocale(ctx));
				Date dDate = formatter.parse(date);
				long lDateTime = dDate.getTime();
				// The parsed date is at midnight and is shown with date and time, so the text
				// holds month, day, year and a time in the order the device locale sets.
				String day = DateUtils.formatDateTime(ctx.getApplicationContext(), lDateTime, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
			
				String arr[] = day.split(" ");
				HashMap<String, String> dateMap = new HashMap<String, String>(); 
				// A token counts as a month when it is 3 characters long without a digit, 4 with a
				// dot, or 4 with a comma. Any other token holding a digit is taken as the day. For
				// text like "Mar 5, 2014, ..." the result is MONTH "Mar" and DAY_OF_MONTH "5".
				for (int i=0;i<arr.length;i++) {
					//Mon. or Mon
					if((arr[i].length() == 3 && !containsNumber(arr[i])) || (arr[i].length() == 4 && arr[i].contains("."))){
						dateMap.put(MONTH, Utils.capitalizeFirstLetter(arr[i].trim()));
					}else if((arr[i].length() == 4) && arr[i].contains(",")){
						dateMap.put(MONTH, Utils.capitalizeFirstLetter(arr[i].replace(",", "").trim()));
					}else if(containsNumber(arr[i])){
						dateMap.put(DAY_OF_MONTH, Utils.capitalizeFirstLetter(arr[i].replace(",", "").trim()));
					}
					// Returning as soon as both keys are set keeps later tokens that hold digits,
					// such as the year or the time, from overwriting the day number already found.
					if(dateMap.containsKey(MONTH) && dateMap.containsKey(DAY_OF_MONTH)){
						return dateMap;
					}
				}
				return dateMap;
			}
			
		} catch (Exception e) {

			e.printStackTrace();

		}
		return null;
	}
	
	/**
	 * True at the first Unicode digit; an empty string gives false.
	 */
	public static boolean containsNumber(String name){
		   boolean ret = false;
		   for(char c : name.toCharArray()){
		      if(Character.isDigit(c)){
		         ret = true;
		         break;
		      }
		   }
		   return ret;
		}
	
	/**
	 * Expects a date and a time separated by a single space. The first token goes through
	 * splitDate and the second, such as "12:30:00", is stored under TIME.
	 */
	public static HashMap<String, String> splitDateTime(Context ctx,String dateTime){
		try{
			if(dateTime != null){
				String arr[] = dateTime.split(" ");
				HashMap<String, String> map = splitDate(ctx,arr[0]);
				map.put(TIME, arr[1]);
						
				return map;
			}
		} catch (ParseException e) {

			e.printStackTrace();

		}
		return null;
	}
	
	/**
	 * Today in the default time zone as "yyyy-MM-dd".
	 */
	public static String getDateToday(){
		String d = "";
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Calendar cal = Calendar.getInstance();
		d = dateFormat.format(cal.getTime());

		return d;
	}
	

	//Returns today's date shifted by range days; currentDate only gates the calculation
	public static String hideSpecificTimeWindow( String currentDate, int range ) {
		String last_date = null;
		// An empty currentDate or a zero range skips the calculation and returns null; a negative
		// range moves the date backwards.
		if(Utils.isNotEmpty(currentDate) && range != 0){
			try{
	            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
	            Calendar c = Calendar.getInstance();
		        c.setTime(new Date());
		        c.add(Calendar.DAY_OF_YEAR, range);
		        last_date = formatter.format(c.getTime());
		
	        }catch(Exception ex){
	            ex.printStackTrace();
	        }
		}
        return last_date;	
    }
    
	/**
	 * With DAYS, parses startTime as yyyy-MM-dd, moves it by the window and returns yyyy-MM-dd.
	 * With HOURS, ignores startTime and moves the current time, returning 12-hour "hh:mm" without
	 * AM/PM, so 15:40 plus "2" gives "05:40". An empty window counts as "0", and an operation
	 * other than ADD or SUBTRACT leaves the value unmoved. Any other unit returns "".
	 */
	public static String getTimeRange(String startTime, String daysHoursWindow, String hoursORdays, String addORsubtract){
		SimpleDateFormat parser = null;
		String date = "";
		if(Utils.isEmpty(daysHoursWindow)){
			daysHoursWindow = "0";
		}
		if(Utils.isNotEmpty(daysHoursWindow)) {
			if (hoursORdays.equalsIgnoreCase(DAYS)) {
				try {
					parser = new SimpleDateFormat("yyyy-MM-dd");
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(parser.parse(startTime));
					if (addORsubtract.equalsIgnoreCase(ADD)) {
						calendar.add(Calendar.DAY_OF_YEAR, Integer.valueOf(daysHoursWindow));
					}
					if (addORsubtract.equalsIgnoreCase(SUBTRACT)) {
						calendar.add(Calendar.DAY_OF_YEAR, -Integer.valueOf(daysHoursWindow));
					}
					date = parser.format(calendar.getTime());
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (NumberFormatException e){
					e.printStackTrace();
				}
			} else if (hoursORdays.equalsIgnoreCase(HOURS)) {
				parser = new SimpleDateFormat("hh:mm");
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(new Date());
				if (addORsubtract.equalsIgnoreCase(ADD)) {
					calendar.add(Calendar.HOUR_OF_DAY, Integer.valueOf(daysHoursWindow));
				}
				if (addORsubtract.equalsIgnoreCase(SUBTRACT)) {
					calendar.add(Calendar.HOUR_OF_DAY, -Integer.valueOf(daysHoursWindow));
				}
				date = parser.format(calendar.getTime());
			}
		}
		return date;
	}
		
	/**
	 * Converts "MM-dd-yyyy" to "yyyy-MM-dd" and returns "" on failure. SimpleDateFormat is lenient
	 * by default, so month 13 rolls into January of the following year instead of failing.
	 */
	public static String dateFormatterOut(String strDateTime){
		DateFormat formatter = new SimpleDateFormat("MM-dd-yyyy");
		String data_inizio = "";
		try {
			
			Date date = formatter.parse(strDateTime);
			formatter = new SimpleDateFormat("yyyy-MM-dd");
			data_inizio = formatter.format(date);

		} catch (ParseException e) {

			e.printStackTrace();

		}catch (Exception e) {
			
			e.printStackTrace();
		}
		
		return data_inizio;
	}
	
	/**
	 * Turns yyyy-MM-dd into "dd MMM yyyy", with the month abbreviation taken from the default
	 * locale. Returns "" when parsing fails.
	 */
	public static String formatDateWithLocale2(String m_date, Context ctx){

		String return_data="";
		
		String p_date = m_date;

	    SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd");

	    SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");

	    try {
	        Date date = parser.parse(p_date);
	        return_data = formatter.format(date);
	    } catch (ParseException pe) {

	        pe.printStackTrace();

	    }
		
		
		
		return return_data;
	}
	
	/**
	 * Same output as formatDateWithLocale2, but the input must carry a time as "yyyy-MM-dd
	 * hh:mm:ss"; only the date part reaches the result.
	 */
	public static String formatFullDateWithLocale(String m_date, Context ctx){

		String return_data="";
		
		String p_date = m_date;

	    SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");

	    SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");

	    try {
	        Date date = parser.parse(p_date);
	        return_data = formatter.format(date);
	    } catch (ParseException pe) {

	        pe.printStackTrace();

	    }
		
		
		
		return return_data;
	}
	
	/**
	 * Same conversion as formatDateWithLocale2 without a Context: "yyyy-MM-dd" to "dd MMM yyyy",
	 * or "" on failure.
	 */
	public static String formatDate(String m_date){

		
		
		String return_data="";
		
		String p_date = m_date;

	    SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd");

	    SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");

	    try {
	        Date date = parser.parse(p_date);
	        return_data = formatter.format(date);
	    } catch (ParseException pe) {

	        pe.printStackTrace();

	    }
		
		
		
		return return_data;
	}
	
	/**
	 * Full month name and 24-hour time with seconds, but no year.
	 */
	public static String formatWithLocale2(Date date){
		
		SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM HH:mm:ss");
		
		String data_inizio = formatter.format(date);
		 
		 
		 return data_inizio;
		
	}
	
	/**
	 * "yyyy-MM-dd HH:mm:ss" to the same text as the Date overload; returns "" if parsing fails.
	 */
	public static String formatWithLocale2(String date){
		
		SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM HH:mm:ss");
		
		String data_inizio = "";
		try {
			data_inizio = formatter.format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date));
		} catch (ParseException pe) {
			pe.printStackTrace();
		}
		 
		 return data_inizio;
		
	}
    
    /**
     * Epoch milliseconds to "dd MMMM yyyy HH:mm" in the default time zone.
     */
    public static String getDate(long milliSeconds) {

        SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM yyyy HH:mm");

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }
    
    /**
     * month is zero-based as Calendar expects, so 0 is January. Seconds are set to 0, but
     * milliseconds keep the value from Calendar.getInstance(), so two calls with the same
     * arguments can differ by up to 999 ms.
     */
    public static long dateToMilliSeconds(int day,int month,int year,int hour,int minute){
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day,hour,minute,0);
        return cal.getTimeInMillis();
    }
    
    /**
     * Combines a yyyy-MM-dd date and an "H:mm" hour into epoch milliseconds; an empty or ":" hour
     * becomes 10:00. "7:30" gives hour 7 and minute 30. A part that fails to parse stays 0, and an
     * unparseable date returns 0.
     */
    public static long prepareDateToCalendar(String date,String hour){

		Logger.onChannel(Channel.DEBUG, "# PREPARING DATE FOR CALENDAR : {date="+date +", hour="+hour+"}");

    	long mReturn = 0;

    	SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd");

		int mHour = 0,mMinutes = 0;

    	if(hour == null || hour.equals("") || hour.equals(":") ){

			hour = "10:00";

		}

		if(StringUtils.countMatches(hour, ":") != 1){

		}

		String [] mHours = hour.split(":");

		try{ mHour = Integer.parseInt(mHours[0]); }catch (Exception ex){ ex.printStackTrace(); }
		try{ mMinutes = Integer.parseInt(mHours[1]); }catch (Exception ex){ ex.printStackTrace(); }

		try{
			Date mDate = parser.parse(date);
			// Date.getMonth is already zero-based as dateToMilliSeconds needs, and getYear counts
			// from 1900, hence the added 1900.
			mReturn = dateToMilliSeconds(mDate.getDate(),mDate.getMonth(),mDate.getYear() + 1900,mHour,mMinutes);
		}catch (Exception ex){
			ex.printStackTrace();
		}

		return mReturn;

	}

	/**
	 * check if the currentTime is included into closing and opening time
	 */
	public static boolean isInsideThisTimeWindow(String start_time, String stop_time){

		boolean inside = false;

		Calendar now = Calendar.getInstance();
		int hour = now.get(Calendar.HOUR_OF_DAY);
		int minute = now.get(Calendar.MINUTE);

		// Builds unpadded text such as "9:5" for 09:05, which getMillis reads the same as "09:05".
		long millis = TimeDateUtils.getMillis(hour+":"+minute);
		long millisStart = TimeDateUtils.getMillis(start_time);
		long millisStop = TimeDateUtils.getMillis(stop_time);

		if(millis > millisStart && millis < millisStop)
			inside = true;

		return inside;
	}
	
	/*WORKING ON MILLISECONDS TILL 24H, TIME IN MIN=0 WILL NOT BE DETECTED*/
	private static long getMillis(String time){
		long millis = 0;
		if(!StringUtils.isEmpty(time) && time.contains(":")){
			 try{
				 String[] hm = time.split(":");
				 int hour = Integer.valueOf(hm[0]);
				 int min = Integer.valueOf(hm[1]);
				 // For "13:45" this is (13*60+45)*60*1000 = 49,500,000 ms. Only the first two
				 // colon-separated parts are read, so the seconds in "13:45:10" are ignored.
				 millis = (hour*60+min)*60*1000;
			 }catch(NumberFormatException e){
				 e.printStackTrace();
			 }
		}
		return millis;
	}

}
