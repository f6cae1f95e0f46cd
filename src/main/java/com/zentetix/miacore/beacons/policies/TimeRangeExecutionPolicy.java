/*
 * Decides whether an action may run now by comparing the current wall-clock time with the
 * start_time and end_time of the schedule's time_range, each read as an hour:minute string. All
 * three times are converted to minutes since midnight. The result is true only when both bounds
 * are present and start ≤ now ≤ end, with both ends inclusive. The date plays no part, so the
 * window repeats every day, and a start later than the end matches no time. Parsed values live in
 * fields that are reset at the start of each call.
 */
package com.zentetix.miacore.beacons.policies;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.beacons.Event;
import com.zentetix.miacore.objectstore.ObjectStore;

import java.text.SimpleDateFormat;
import java.util.StringTokenizer;

public class TimeRangeExecutionPolicy extends BaseExecutionPolicy {

    private SimpleDateFormat simpleTimeFormat;

    private StringTokenizer start_time;
    private StringTokenizer end_time;
    private StringTokenizer now_time;

    private int start_h;
    private int start_m;
    private int end_h;
    private int end_m;
    private int now_h;
    private int now_m;

    @Override
    public boolean isRunnable(String action_id, ObjectStore objectStore, Event event) {

        // -1 marks an hour or minute that has not been read; any bound still at -1 at the end
        // makes the result false.
        start_h = -1;
        start_m = -1;
        end_h = -1;
        end_m = -1;
        now_h = -1;
        now_m = -1;

        if (simpleTimeFormat == null) simpleTimeFormat = new SimpleDateFormat("HH:mm");

        // The current time is formatted as HH:mm in the default time zone and split on ':' into
        // hour and minute.
        now_time = new StringTokenizer(simpleTimeFormat.format(System.currentTimeMillis()), ":");
        now_h = Integer.parseInt(now_time.nextToken());
        now_m = Integer.parseInt(now_time.nextToken());

        // The guard and the reads below both use time_range.
        if (((LinkedTreeMap) event.getAction().getActionArgs().get("schedule"))
                .containsKey("time_range")
                && ((LinkedTreeMap) event.getAction().getActionArgs().get("schedule"))
                .get("time_range") != null) {

            {
                if (((LinkedTreeMap) ((LinkedTreeMap) event.getAction().getActionArgs().get("schedule"))
                            .get("time_range")).containsKey("start_time")
                        && ((LinkedTreeMap) ((LinkedTreeMap) event.getAction().getActionArgs().get("schedule"))
                            .get("time_range")).get("start_time") != null) {

                    start_time = new StringTokenizer(((LinkedTreeMap) ((LinkedTreeMap) event.getAction().getActionArgs().get("schedule"))
                            .get("time_range")).get("start_time").toString()
                        , ":");

                    // The hour and minute must be separated by ':'. A string without a colon makes
                    // the second nextToken throw NoSuchElementException, and non-digits throw
                    // NumberFormatException.
                    start_h = Integer.parseInt(start_time.nextToken());
                    start_m = Integer.parseInt(start_time.nextToken());

                }

                if (((LinkedTreeMap) ((LinkedTreeMap) event.getAction().getActionArgs().get("schedule"))
                                .get("time_range")).containsKey("end_time")
                        && ((LinkedTreeMap) ((LinkedTreeMap) event.getAction().getActionArgs().get("schedule"))
                                .get("time_range")).get("end_time") != null) {

                    end_time = new StringTokenizer(((LinkedTreeMap) ((LinkedTreeMap) event.getAction().getActionArgs().get("schedule"))
                            .get("time_range")).get("end_time").toString()
                        , ":");

                    end_h = Integer.parseInt(end_time.nextToken());
                    end_m = Integer.parseInt(end_time.nextToken());

                }

            }
        }

        // Example: 09:30 to 17:00 gives 570 to 1020 minutes. At 12:15 the value 735 lies inside,
        // so the result is true; at 17:01 the value 1021 lies outside, so it is false.
        return (start_h != -1) && (start_m != -1) && (end_h != -1) && (end_m != -1)
                            && (now_h != -1) && (now_m != -1)
                            && ((start_h * 60 + start_m) <= (now_h * 60 + now_m))
                            && ((now_h * 60 + now_m) <= (end_h * 60 + end_m));
    }

}
