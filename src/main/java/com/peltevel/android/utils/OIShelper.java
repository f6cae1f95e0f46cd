package com.peltevel.android.utils;

/**
 * Small helpers for the ad call lists of OISconfig.
 */
public class OIShelper {

	/**
	 * Returns a new array holding the entries of first followed by those of second.
	 */
	public static String[] mergeArrays(String[] first, String[] second) {
		// Both arrays must be non-null. Either may be empty.
		String[] merged = new String[first.length + second.length];
		System.arraycopy(first, 0, merged, 0, first.length);
		System.arraycopy(second, 0, merged, first.length, second.length);
		return merged;
	}

	/**
	 * Converts a time "HH:MM:SS" (or "MM:SS", "SS") into seconds, e.g. "00:01:30" gives 90.
	 */
	public static int HHMMSStoSec(String time) {
		int seconds = 0;
		String[] parts = time.trim().split(":");
		for (int i = 0; i < parts.length; i++) {
			// Each part shifts the total by a base of 60, so "01:02:03" gives (1*60+2)*60+3 =
			// 3723. A non-numeric part throws NumberFormatException.
			seconds = seconds * 60 + Integer.parseInt(parts[i].trim());
		}
		return seconds;
	}
}
