/*
 * Decides whether a scheduled action may run now, from a schedule holding an optional repeat rule,
 * date range and time range, plus the time of the last run. The constructor pulls the three maps
 * out of the schedule map and parses the last-run value. canExecute then treats a schedule without
 * a usable repeat rule as run-once, and otherwise allows the run if the rule, the time window or
 * the date window matches. The date arithmetic itself is done by ActionsDateUtils.
 */
package com.zentetix.miacore.core;

import android.content.Context;

import com.google.gson.internal.LinkedTreeMap;

public class DateActionExecutionPolicy extends ActionExecutionPolicy {

	public static String REPETE_RULE_TYPE_SECONDS = "s";
	public static String REPETE_RULE_TYPE_MINUTES = "i";
	public static String REPETE_RULE_TYPE_HOURS = "h";
	public static String REPETE_RULE_TYPE_DAYLY = "d";
	public static String REPETE_RULE_TYPE_MONTHLY = "m";
	public static String REPETE_RULE_TYPE_WEEKLY = "w";
	public static String REPETE_RULE_TYPE_YEARLY = "y";

	public static String DATE_START = "date_start";
	public static String DATE_END = "date_end";
	public static String TIME_START = "start_time";
	public static String TIME_END = "end_time";

	/**
	 * Each map becomes null when the schedule lacks its key, because get returns null; the isValid
	 * checks guard against that.
	 */
	public LinkedTreeMap<String, String> repeat_rule = new LinkedTreeMap<String, String>();
	public LinkedTreeMap<String, String> date_range = new LinkedTreeMap<String, String>();
	public LinkedTreeMap<String, String> time_range = new LinkedTreeMap<String, String>();

	/**
	 * Zero means never run, or a stored value that could not be parsed.
	 */
	public long last_execution = 0; // riferimento all' ultima esecuzione

	public DateActionExecutionPolicy(Context mContext,
			LinkedTreeMap<String, Object> schedule,
			String last_action_executiontime) {
		super(mContext);

		// A value that is not a LinkedTreeMap throws ClassCastException, and the field keeps its
		// empty default. The cast does not check that the entries are strings.
		try {
			repeat_rule = (LinkedTreeMap<String, String>) schedule
					.get(REPEAT_RULE_NAME);
		} catch (Exception exc) {
		}

		try {
			date_range = (LinkedTreeMap<String, String>) schedule
					.get(DATE_RANGE_NAME);
		} catch (Exception exc) {
		}

		try {
			time_range = (LinkedTreeMap<String, String>) schedule
					.get(TIME_RANGE_NAME);
		} catch (Exception exc) {
		}

		last_execution = 0;
		try {
			// Long.valueOf throws NumberFormatException for null or non-numeric text, which resets
			// the value to zero.
			last_execution = Long.valueOf(last_action_executiontime);
		} catch (Exception exc) {
			last_execution = 0;
		}
	}

	@Override
	public boolean canExecute() {

		boolean ret = false;

		// Example: with no repeat rule and last_execution 1500 the result is false whatever the
		// ranges say; with no repeat rule and last_execution 0, the two ranges alone decide.
		if (!isValidRepeatRule() && last_execution > 0)
			// schedule attivo solo una volta e l'azione è stata eseguita
			ret = false;
		else {
			// The three checks are OR-ed, so any one passing is enough, and a later failing check
			// never clears a true set by an earlier one.
			if (isValidRepeatRule() && checkRule())
				ret = true;

			if (isValidRangeTime()
					&& ActionsDateUtils.isInTimeRange(
							time_range.get(this.TIME_START),
							time_range.get(this.TIME_END)))
				ret = true;

			if (isValidRangeDate()
					&& ActionsDateUtils.isInDateRange(
							date_range.get(DATE_START), date_range.get(DATE_END)))
				ret = true;
		}

		return ret;
	}

	/**
	 * Called only after isValidRepeatRule, so type and value are non-empty. Matching on type
	 * ignores case, an unknown type leaves the result false, and the value string goes to
	 * ActionsDateUtils as it is.
	 */
	private boolean checkRule() {
		boolean date_check = false;

		String type = repeat_rule.get("type");
		String value = repeat_rule.get("value");
		if (type.compareToIgnoreCase(this.REPETE_RULE_TYPE_WEEKLY) == 0)
			date_check = ActionsDateUtils.canExecuteWeekly(last_execution,
					value);

		if (type.compareToIgnoreCase(this.REPETE_RULE_TYPE_MONTHLY) == 0)
			date_check = ActionsDateUtils.canExecuteMonthly(last_execution,
					value);

		if (type.compareToIgnoreCase(this.REPETE_RULE_TYPE_DAYLY) == 0)
			date_check = ActionsDateUtils.canExecuteDayly(last_execution, value);

		if (type.compareToIgnoreCase(this.REPETE_RULE_TYPE_HOURS) == 0)
			date_check = ActionsDateUtils.canExecuteInHourRange(last_execution,
					value);

		if (type.compareToIgnoreCase(this.REPETE_RULE_TYPE_MINUTES) == 0)
			date_check = ActionsDateUtils.canExecuteInMinutesRange(
					last_execution, value);

		if (type.compareToIgnoreCase(this.REPETE_RULE_TYPE_SECONDS) == 0)
			date_check = ActionsDateUtils.canExecuteInSecondsRange(
					last_execution, value);

		return date_check;
	}

	/**
	 * A range counts only when both ends are non-null and non-empty; a map with just one end set
	 * is ignored.
	 */
	private boolean isValidRangeTime() {
		if (time_range != null && time_range.get(TIME_START) != null
				&& time_range.get(TIME_START).length() > 0
				&& time_range.get(TIME_END) != null
				&& time_range.get(TIME_END).length() > 0)
			return true;
		else
			return false;
	}

	private boolean isValidRangeDate() {
		if (date_range != null && date_range.get(DATE_START) != null
				&& date_range.get(DATE_START).length() > 0
				&& date_range.get(DATE_END) != null
				&& date_range.get(DATE_END).length() > 0)
			return true;
		else
			return false;
	}

	private boolean isValidRepeatRule() {

		if (repeat_rule != null && repeat_rule.get("type") != null
				&& repeat_rule.get("type").length() > 0
				&& repeat_rule.get("value") != null
				&& repeat_rule.get("value").length() > 0)
			return true;
		else
			return false;
	}

	public LinkedTreeMap<String, String> getRepeat_rule() {
		return repeat_rule;
	}

	public void setRepeat_rule(LinkedTreeMap<String, String> repeat_rule) {
		this.repeat_rule = repeat_rule;
	}

	public LinkedTreeMap<String, String> getDate_range() {
		return date_range;
	}

	public void setDate_range(LinkedTreeMap<String, String> date_range) {
		this.date_range = date_range;
	}

	public LinkedTreeMap<String, String> getTime_range() {
		return time_range;
	}

	public void setTime_range(LinkedTreeMap<String, String> time_range) {
		this.time_range = time_range;
	}

	public long getLast_execution() {
		return last_execution;
	}

	public void setLast_execution(long last_execution) {
		this.last_execution = last_execution;
	}

}
