/*
 * Decides whether a scheduled action may run by reading the schedule's date_range from the event's
 * action arguments and checking that the current time lies between its start and end dates. Both
 * dates are parsed as yyyy-MM-dd in the default time zone, so each becomes midnight at the start
 * of that day. The result is true only when both dates are present and parse. A missing range, a
 * missing date or a parse failure gives false. The parsed bounds and the formatter live in fields
 * of the instance between calls.
 */
package com.zentetix.miacore.beacons.policies;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.beacons.Event;
import com.zentetix.miacore.objectstore.ObjectStore;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class DateRangeExecutionPolicy extends BaseExecutionPolicy {

    private SimpleDateFormat simpleDateFormat;
    private long date_start;
    private long date_end;

    @Override
    public boolean isRunnable(String action_id, ObjectStore objectStore, Event event) {

        // The bounds are reset on each call so values from an earlier event cannot carry into this
        // one; -1 marks a bound as absent.
        date_start = -1;
        date_end = -1;
        if (simpleDateFormat == null) simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        if (((LinkedTreeMap) event.getAction().getActionArgs().get("schedule"))
                .containsKey("date_range")
                && ((LinkedTreeMap) event.getAction().getActionArgs().get("schedule"))
                .get("date_range") != null) {
            {
                try {
                    if (((LinkedTreeMap) ((LinkedTreeMap) event.getAction().getActionArgs().get("schedule"))
                            .get("date_range")).containsKey("date_start")
                            && ((LinkedTreeMap) ((LinkedTreeMap) event.getAction().getActionArgs().get("schedule"))
                            .get("date_range")).get("date_start") != null) {
                        date_start = simpleDateFormat.parse(((LinkedTreeMap) ((LinkedTreeMap) event.getAction().getActionArgs().get("schedule"))
                                .get("date_range")).get("date_start").toString()).getTime();
                    }
                } catch (ParseException pe) {
                    pe.printStackTrace();
                    return false;
                }

                try {
                    if (((LinkedTreeMap) ((LinkedTreeMap) event.getAction().getActionArgs().get("schedule"))
                            .get("date_range")).containsKey("date_end")
                            && ((LinkedTreeMap) ((LinkedTreeMap) event.getAction().getActionArgs().get("schedule"))
                            .get("date_range")).get("date_end") != null) {
                        date_end = simpleDateFormat.parse(((LinkedTreeMap) ((LinkedTreeMap) event.getAction().getActionArgs().get("schedule"))
                                .get("date_range")).get("date_end").toString()).getTime();
                    }
                } catch (ParseException pe) {
                    pe.printStackTrace();
                    return false;
                }
            }
        }

        // The start is inclusive and the end exclusive. With an end date of day D, the action
        // stops being runnable at the midnight that begins D, so the last day it runs is the day
        // before.
        return (date_start != -1) && (date_end != -1) && (date_start <= System.currentTimeMillis()) && (date_end > System.currentTimeMillis());
    }

}
