/*
 * Decides whether a scheduled action may run again by comparing a stored epoch-millisecond
 * timestamp with the current clock. It also checks whether the current time of day or date lies
 * inside configured bounds. Each canExecute method parses its range from a string and treats a
 * zero timestamp as never run. It then splits both instants into local Calendar fields and picks a
 * rule by how far apart those fields are. Private helpers count elapsed units across one boundary,
 * or across years for the day, week and month checks. Everything is static and keeps no state
 * between calls.
 */
package com.zentetix.miacore.core;

import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.Calendar;
import java.util.Date;

public class ActionsDateUtils {

    /**
     * Returns true when at least secondRange seconds have passed since lastTimestamp, judged field
     * by field within one minute boundary and by the elapsed time beyond it.
     */
    public static boolean canExecuteInSecondsRange(long lastTimestamp, String secondRange){
        // A zero timestamp means no recorded run, so the action may execute.
        if(lastTimestamp == 0){
            return true;
        } else {
            Date last_d = new Date(lastTimestamp);
            Date actual_d = new Date();

            // A null or non-numeric secondRange makes parseInt throw; the empty catch keeps the
            // range at 0 instead of failing the call.
            int second_range = 0;
            try {
                second_range = Integer.parseInt(secondRange);
            }catch(Exception e){

            }

            // getInstance uses the default time zone, so every field read below is local
            // wall-clock time.
            Calendar actual = Calendar.getInstance();
            actual.setTime(actual_d);

            Calendar last = Calendar.getInstance();
            last.setTime(last_d);

            // in this variable we store original time
            Calendar last_w_s = (Calendar) last.clone();

            int actual_year = actual.get(Calendar.YEAR);
            int last_year = last.get(Calendar.YEAR);

            int actual_day_of_year = actual.get(Calendar.DAY_OF_YEAR);
            int last_day_of_year = last.get(Calendar.DAY_OF_YEAR);

            int actual_hour = actual.get(Calendar.HOUR_OF_DAY);
            int last_hour = last.get(Calendar.HOUR_OF_DAY);

            int actual_minutes = actual.get(Calendar.MINUTE);
            int last_minutes = last.get(Calendar.MINUTE);

            int actual_seconds = actual.get(Calendar.SECOND);
            int last_seconds = last.get(Calendar.SECOND);
            Logger.onChannel(Channel.DEBUG, "canExSec acutual : year "+actual_year+" day of year : "+actual_day_of_year + " hour : " + actual_hour + " minute : " + actual_minutes + " second : "+actual_seconds);
            Logger.onChannel(Channel.DEBUG, "canExSec last : year "+last_year+" day of year : "+last_day_of_year + " hour : " + last_hour + " minute : " + last_minutes + " second : "+last_seconds);
            // Any later year, later day of year, later hour or a gap of more than one minute
            // compares the whole elapsed seconds with the range.
            if(actual_year > last_year || actual_day_of_year > last_day_of_year || actual_hour > last_hour) {
                // Integer division truncates, so 59,999 elapsed milliseconds count as 59 seconds.
                return (actual.getTimeInMillis() - last_w_s.getTimeInMillis()) / 1000 >= second_range;
            } else if(actual_minutes > last_minutes + 1) {
                // Last at 10:05:50 and now 10:08:00 lands here because 8 > 5 + 1; the elapsed
                // total is 130 seconds.
                return (actual.getTimeInMillis() - last_w_s.getTimeInMillis()) / 1000 >= second_range;
            } else {
                // When exactly one minute has passed, only the seconds fields are compared. Last
                // at 10:05:50 and now 10:06:10 gives 60 - 50 + 10 = 20.
                if(actual_minutes - last_minutes == 1 && getElapsedSecondsBetweenDates(last_w_s, actual) >= second_range) {
                    return true;
                } else if(actual_seconds > last_seconds + second_range) {
                    // Same minute: the seconds field must exceed last seconds plus range strictly,
                    // so last at 10:05:10 with range 30 first passes at 10:05:41.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Minute-unit version of the seconds check. A later year or day of year passes outright. Two
     * or more hours apart compares whole elapsed minutes. Exactly one hour apart counts minutes
     * across the hour boundary. Within one hour, the minute field must exceed last minute plus
     * range.
     */
    public static boolean canExecuteInMinutesRange(long lastTimestamp, String minutesRange){
        if(lastTimestamp == 0){
            return true;
        } else {
            Date last_d = new Date(lastTimestamp);
            Date actual_d = new Date();

            int minutes_range = 0;
            try {
                minutes_range = Integer.parseInt(minutesRange);
            }catch(Exception e){

            }

            Calendar actual = Calendar.getInstance();
            actual.setTime(actual_d);

            Calendar last = Calendar.getInstance();
            last.setTime(last_d);

            // in this variable we store original time
            Calendar last_w_m = (Calendar) last.clone();

            int actual_year = actual.get(Calendar.YEAR);
            int last_year = last.get(Calendar.YEAR);

            int actual_day_of_year = actual.get(Calendar.DAY_OF_YEAR);
            int last_day_of_year = last.get(Calendar.DAY_OF_YEAR);

            int actual_hour = actual.get(Calendar.HOUR_OF_DAY);
            int last_hour = last.get(Calendar.HOUR_OF_DAY);

            int actual_minutes = actual.get(Calendar.MINUTE);
            int last_minutes = last.get(Calendar.MINUTE);

            // Any later calendar day passes whatever the range, so 23:59 to 00:01 on the next day
            // returns true.
            if(actual_year > last_year || actual_day_of_year > last_day_of_year) {
                return true;
            } else if(actual_hour - last_hour > 1) {
                // 10:50 to 12:10 gives 80 whole minutes, since division by 60000 truncates.
                return (actual.getTimeInMillis() - last_w_m.getTimeInMillis()) / 60000 >= minutes_range;
            } else if(actual_hour - last_hour == 1 && getElapsedMinutesBetweenDates(last_w_m, actual) >= minutes_range){
                return true;
            }else{
                // Same hour, strict comparison: last at 10:05 with range 10 first passes at 10:16.
                if(actual_minutes > last_minutes + minutes_range) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Hour-unit check; hoursRange is parsed as a number of hours.
     */
    public static boolean canExecuteInHourRange(long lastTimestamp, String hoursRange){
        if(lastTimestamp == 0){
            return true;
        } else {
            Date last_d = new Date(lastTimestamp);
            Date actual_d = new Date();

            int hour_range = 0;
            try {
                hour_range = Integer.parseInt(hoursRange);
            }catch(Exception e){

            }

            Calendar actual = Calendar.getInstance();
            actual.setTime(actual_d);

            Calendar last = Calendar.getInstance();
            last.setTime(last_d);

            // in this variable we store original time
            Calendar last_w_h = (Calendar) last.clone();

            int actual_year = actual.get(Calendar.YEAR);
            int last_year = last.get(Calendar.YEAR);

            int actual_day_of_year = actual.get(Calendar.DAY_OF_YEAR);
            int last_day_of_year = last.get(Calendar.DAY_OF_YEAR);

            int actual_hour = actual.get(Calendar.HOUR_OF_DAY);
            int last_hour = last.get(Calendar.HOUR_OF_DAY);

            // A later year passes without checking the hour range.
            if(actual_year > last_year){
                return true;
            } else if(actual_day_of_year - last_day_of_year > 1){
                return true;
            } else if(actual_day_of_year - last_day_of_year == 1 && getElapsedHourBetweenDates(last_w_h, actual) >= hour_range){
                return true;
            } else if(actual_hour > last_hour + hour_range) {
                return true;
            }
        }
        return false;
    }

    /* Helping method : Get elapsed seconds in day between two dates */
    private static int getElapsedSecondsBetweenDates(Calendar last, Calendar actual){
        int last_sec = last.get(Calendar.SECOND);
        int actual_sec = actual.get(Calendar.SECOND);
        // Seconds left in last's minute plus seconds into the current one; both at second 0 gives
        // 60.
        int diff = 60 - last_sec + actual_sec;
        if(diff < 0){
            diff = diff * (-1);
        }
        return diff;
    }

    /* Helping method : Get elapsed minutes between two dates */
    private static int getElapsedMinutesBetweenDates(Calendar last, Calendar actual){
        int last_min = last.get(Calendar.MINUTE);
        int actual_min = actual.get(Calendar.MINUTE);
        // Minutes left in last's hour plus minutes into the current hour; both at minute 0 gives
        // 60.
        return 60 - last_min + actual_min;
    }

    /* Helping method : Get elapsed hours in day */
    private static int getElapsedHourBetweenDates(Calendar last, Calendar actual){
        int last_hour = last.get(Calendar.HOUR_OF_DAY);
        int actual_hour = actual.get(Calendar.HOUR_OF_DAY);
        // Hours left in last's day plus hours into today; both at hour 0 gives 24.
        return 24 - last_hour + actual_hour;
    }


    /**
     * Day-unit check that ignores time of day. Within one year, the day of year must reach last
     * day plus daylyNumber; this test is non-strict, unlike the second, minute and hour checks.
     * Across years, days are summed by getElapsedDayBetweenYears. With range 1, a run at 23:59
     * allows the next one at 00:00.
     */
    public static boolean canExecuteDayly(long lastTimestamp, String daylyNumber){
        if(lastTimestamp == 0){
            return true;
        }
        Date last_d = new Date(lastTimestamp);
        Date actual_d = new Date();

        Calendar last = Calendar.getInstance();
        last.setTime(last_d);

        Calendar actual = Calendar.getInstance();
        actual.setTime(actual_d);

        int day_number = 0;
        try {
            day_number = Integer.parseInt(daylyNumber);
        }catch(Exception e){

        }

        int last_year = last.get(Calendar.YEAR);
        int last_day_of_year = last.get(Calendar.DAY_OF_YEAR);
        int actual_year = actual.get(Calendar.YEAR);
        int actual_day_of_year = actual.get(Calendar.DAY_OF_YEAR);

        // Day 100 with range 7 passes from day 107.
        if(actual_year == last_year && last_day_of_year + day_number <= actual_day_of_year) {
            return true;
        }
        else if(actual_year > last_year) {
            int sumDays = getElapsedDayBetweenYears(last, actual);
            if(sumDays >= day_number){
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the current day of year, plus each whole year strictly between the two, plus the days
     * after last's day in its own year. Last on 30 December of a 365-day year (day 364) and now 2
     * January gives 2 + 0 + 1 = 3.
     */
    private static int getElapsedDayBetweenYears(Calendar last, Calendar actual){
        int year = actual.get(Calendar.YEAR);
        Calendar tmp = (Calendar) actual.clone();

        // get elapsed days at actual year
        int MaxNumberOfDaysAtActYear = actual.get(Calendar.DAY_OF_YEAR);

        // get elapsed days between years
        int day_count = MaxNumberOfDaysAtActYear;
        // The pre-decrement skips the current year, and the test stops before last's year, so
        // adjacent years add nothing. tmp is a clone, so setting its YEAR leaves actual untouched.
        while (--year > last.get(Calendar.YEAR)) {
            // go back year by year
            tmp.set(Calendar.YEAR, year);

            // get days number in that whole year
            int MaxNumberOfDaysAtLastYear = tmp.getActualMaximum(Calendar.DAY_OF_YEAR);

            // add elapsed days
            day_count = day_count + MaxNumberOfDaysAtLastYear;
        }

        // get elapsed days at last year
        int MaxNumberOfDaysAtLastYear = last.getActualMaximum(Calendar.DAY_OF_YEAR) - last.get(Calendar.DAY_OF_YEAR);
        day_count = day_count + MaxNumberOfDaysAtLastYear;
        return day_count;
    }


    /**
     * Mirrors the day count with zero-based MONTH fields. It adds the current month index, the
     * value for each year in between, and the months after last's month, plus one. Last in
     * November (10) and now in February (1) of the next year gives 1 + 1 + 1 = 3.
     */
    private static int getElapsedMonthBetweenYears(Calendar last, Calendar actual){
        int year = actual.get(Calendar.YEAR);
        Calendar tmp = (Calendar) actual.clone();

        // get elapsed months at actual year
        int MaxNumberOfMonthsAtActYear = actual.get(Calendar.MONTH);

        // get elapsed months between years
        int month_count = MaxNumberOfMonthsAtActYear;
        while (--year > last.get(Calendar.YEAR)) {
            // go back year by year
            tmp.set(Calendar.YEAR, year);

            // get highest month index in that whole year
            int MaxNumberOfMonthsAtLastYear = tmp.getActualMaximum(Calendar.MONTH);

            // add elapsed months
            month_count = month_count + MaxNumberOfMonthsAtLastYear;
        }

        // get elapsed months at last year
        int MaxNumberOfMonthsAtLastYear = last.getActualMaximum(Calendar.MONTH) - last.get(Calendar.MONTH);
        // The added one makes December (11) to the following January (0) count 0 + 0 + 1 = 1.
        month_count = month_count + MaxNumberOfMonthsAtLastYear + 1;
        return month_count;
    }


    /* Helping method : Get the year that the week of the given date belongs to */
    private static int getWeekBasedYear(Calendar cal){
        int year = cal.get(Calendar.YEAR);
        int week = cal.get(Calendar.WEEK_OF_YEAR);
        // WEEK_OF_YEAR can belong to a neighbouring year. A late-December date in week 1 counts
        // with the next year, and an early-January date in week 51 or later with the previous one.
        // This keeps year and week consistent when compared.
        if(week == 1 && cal.get(Calendar.MONTH) == Calendar.DECEMBER){
            return year + 1;
        }
        if(week > 50 && cal.get(Calendar.MONTH) == Calendar.JANUARY){
            return year - 1;
        }
        return year;
    }

    /**
     * The same scheme as the day count, but on week-based years and WEEK_OF_YEAR values from the
     * default locale.
     */
    private static int getElapsedWeekBetweenYears(Calendar last, Calendar actual){
        int year = getWeekBasedYear(actual);
        Calendar tmp = (Calendar) actual.clone();

        // get elapsed weeks at actual year
        int MaxNumberOfWeeksAtActYear = actual.get(Calendar.WEEK_OF_YEAR);

        // get elapsed weeks between years
        int week_count = MaxNumberOfWeeksAtActYear;
        while (--year > getWeekBasedYear(last)) {
            // go back year by year
            tmp.set(Calendar.YEAR, year);

            // get weeks number in that whole year
            int MaxNumberOfWeekAtLastYear = tmp.getActualMaximum(Calendar.WEEK_OF_YEAR);

            // add elapsed weeks
            week_count = week_count + MaxNumberOfWeekAtLastYear;
        }

        // get elapsed weeks at last year
        Calendar lastWeekYear = (Calendar) last.clone();
        // The clone is moved to last's week-based year, so getActualMaximum reads that year's week
        // count.
        lastWeekYear.set(Calendar.YEAR, getWeekBasedYear(last));
        int MaxNumberOfWeeksAtLastYear = lastWeekYear.getActualMaximum(Calendar.WEEK_OF_YEAR) - last.get(Calendar.WEEK_OF_YEAR);
        week_count = week_count + MaxNumberOfWeeksAtLastYear;
        return week_count;
    }


    /**
     * Month check on zero-based MONTH fields that ignores the day of month. In one year, March (2)
     * with range 1 passes from April (3); later years use getElapsedMonthBetweenYears.
     */
    public static boolean canExecuteMonthly(long lastTimestamp, String monthNumber){
        if(lastTimestamp == 0){
            return true;
        }
        Date last_d = new Date(lastTimestamp);
        Date actual_d = new Date();

        Calendar last = Calendar.getInstance();
        last.setTime(last_d);

        Calendar actual = Calendar.getInstance();
        actual.setTime(actual_d);

        int month_number = 0;
        try {
            month_number = Integer.parseInt(monthNumber);
        }catch(Exception e){

        }

        int last_year = last.get(Calendar.YEAR);
        int actual_year = actual.get(Calendar.YEAR);

        int last_month = last.get(Calendar.MONTH);
        int actual_month = actual.get(Calendar.MONTH);

        if(last_year == actual_year){
            if(last_month + month_number <= actual_month){
                return true;
            }
        } else if(actual_year > last_year){
            int monthCount = getElapsedMonthBetweenYears(last, actual);
            if(monthCount >= month_number){
                return true;
            }
        }
        return false;
    }

    /**
     * Week check on week-based years, so a late-December date in week 1 compares in the same year
     * as the following January.
     */
    public static boolean canExecuteWeekly(long lastTimestamp, String weekNumber){
        if(lastTimestamp == 0){
            return true;
        }

        Date last_d = new Date(lastTimestamp);
        Date actual_d = new Date();

        Calendar last = Calendar.getInstance();
        last.setTime(last_d);

        Calendar actual = Calendar.getInstance();
        actual.setTime(actual_d);

        int actual_year = getWeekBasedYear(actual);
        int last_year = getWeekBasedYear(last);

        int actual_week = actual.get(Calendar.WEEK_OF_YEAR);
        int last_week = last.get(Calendar.WEEK_OF_YEAR);

        int week_number = 0;
        try {
            week_number = Integer.parseInt(weekNumber);
        }catch(Exception e){

        }


        if(actual_year == last_year){
            // Week 10 with range 2 passes from week 12.
            if(last_week + week_number <= actual_week){
                return true;
            }
        } else if(actual_year > last_year){
            int weekCount = getElapsedWeekBetweenYears(last, actual);
            if(weekCount >= week_number){
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the current local time of day lies between two "H:M:S" bounds, inclusive at
     * both ends, by comparing seconds since midnight. 08:00:00 to 17:30:00 gives 28800 to 63000. A
     * missing or empty bound returns false, and a start after the end matches no time.
     */
    public static boolean isInTimeRange(String start_time, String end_time){
        if (start_time == null ||start_time.length() == 0 || end_time == null ||end_time.length() == 0){
            return false;
        }
        Calendar startTime = Calendar.getInstance();
        Calendar endTime = Calendar.getInstance();
        String[] start_time_splited = start_time.split(":");
        String[] end_time_splited = end_time.split(":");
        // Fewer than three colon-separated parts returns false; parts past the third are ignored.
        if (start_time_splited == null || start_time_splited.length < 3 || end_time_splited == null || end_time_splited.length < 3){
            return false;
        }

        // Every bound is parsed from the split parts. Non-numeric parts give false.
        int start_time_hour = 0;
        int start_time_minute = 0;
        int start_time_second = 0;
        int end_time_hour = 0;
        int end_time_minute = 0;
        int end_time_second = 0;
        try {
            start_time_hour = Integer.parseInt(start_time_splited[0]);
            start_time_minute = Integer.parseInt(start_time_splited[1]);
            start_time_second = Integer.parseInt(start_time_splited[2]);
            end_time_hour = Integer.parseInt(end_time_splited[0]);
            end_time_minute = Integer.parseInt(end_time_splited[1]);
            end_time_second = Integer.parseInt(end_time_splited[2]);
        } catch (Exception e) {
            return false;
        }

        startTime.set(Calendar.HOUR_OF_DAY, start_time_hour);
        startTime.set(Calendar.MINUTE, start_time_minute);
        startTime.set(Calendar.SECOND, start_time_second);

        endTime.set(Calendar.HOUR_OF_DAY, end_time_hour);
        endTime.set(Calendar.MINUTE, end_time_minute);
        endTime.set(Calendar.SECOND, end_time_second);

        Date acutalDate = new Date();
        Calendar actualCal = Calendar.getInstance();
        actualCal.setTime(acutalDate);

        int actualHour = actualCal.get(Calendar.HOUR_OF_DAY);
        int actualMinute = actualCal.get(Calendar.MINUTE);
        int actualSecond = actualCal.get(Calendar.SECOND);

        // 13:05:30 gives 13*3600 + 5*60 + 30 = 47130.
        int actualTime = actualHour * 3600 + actualMinute * 60 + actualSecond;
        return (actualTime >= start_time_hour * 3600 + start_time_minute * 60 + start_time_second &&
                actualTime <= end_time_hour * 3600 + end_time_minute * 60 + end_time_second);
    }

    /**
     * Checks today's local date against two "year-month-day" bounds split on '-', inclusive.
     * Unlike isInTimeRange, a missing or empty bound returns true, meaning no date restriction.
     * Short or non-numeric bounds return false.
     */
    public static boolean isInDateRange(String start_date, String end_date){
        if (start_date == null || start_date.length() == 0 || end_date == null || end_date.length() == 0){
            return true;
        }
        String[] start_date_splited = start_date.split("-");
        String[] end_date_splited = end_date.split("-");
        if (start_date_splited == null || start_date_splited.length < 3 || end_date_splited == null || end_date_splited.length < 3){
            return false;
        }

        int start_date_year;
        int start_date_month;
        int start_date_day;

        int end_date_year;
        int end_date_month;
        int end_date_day;
        try {
            start_date_year = Integer.parseInt(start_date_splited[0]);
            start_date_month = Integer.parseInt(start_date_splited[1]);
            start_date_day = Integer.parseInt(start_date_splited[2]);

            end_date_year = Integer.parseInt(end_date_splited[0]);
            end_date_month = Integer.parseInt(end_date_splited[1]);
            end_date_day = Integer.parseInt(end_date_splited[2]);

        } catch (Exception e) {
            return false;
        }

        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();

        startDate.set(Calendar.YEAR, start_date_year);
        startDate.set(Calendar.MONTH, start_date_month);
        startDate.set(Calendar.DAY_OF_MONTH, start_date_day);

        endDate.set(Calendar.YEAR, end_date_year);
        endDate.set(Calendar.MONTH, end_date_month);
        endDate.set(Calendar.DAY_OF_MONTH, end_date_day);

        Date acutalDate = new Date();
        Calendar actualCal = Calendar.getInstance();
        actualCal.setTime(acutalDate);

        int actualYear = actualCal.get(Calendar.YEAR);
        // MONTH is zero-based; adding one makes the comparison treat the bounds' months as 1 to
        // 12.
        int actualMonth = actualCal.get(Calendar.MONTH) + 1;
        int actualDay = actualCal.get(Calendar.DAY_OF_MONTH);

        // The dates are compared as yyyyMMdd numbers, so a range may cross a month or a year
        // boundary.
        int actualDate = actualYear * 10000 + actualMonth * 100 + actualDay;
        return (actualDate >= start_date_year * 10000 + start_date_month * 100 + start_date_day &&
                actualDate <= end_date_year * 10000 + end_date_month * 100 + end_date_day);
    }
}
