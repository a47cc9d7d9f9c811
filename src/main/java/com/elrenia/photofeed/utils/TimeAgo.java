/*
 * Turns a past time into a localized relative phrase by bucketing the elapsed seconds into
 * minutes, hours, days, weeks or months and wrapping the chosen string between a prefix and
 * timeago_suffix.
 */
package com.elrenia.photofeed.utils;

import android.content.Context;

import com.elrenia.photofeed.R;

/**
 * Says how long ago a time was, from the timeago_* strings: "5 minutes ago", "about a week ago".
 * Times are in seconds since the epoch, as the server and the items give them.
 */
public class TimeAgo {

	public static String timeAgo(long seconds, Context context) {
		return timeAgo(context.getString(R.string.timeago_prefix), seconds, context);
	}

	/**
	 * The same, with the given text in front in place of timeago_prefix.
	 */
	public static String timeAgo(String prefix, long seconds, Context context) {
		// Elapsed seconds, taken against the device clock at call time.
		long lDelta = System.currentTimeMillis() / 1000 - seconds;
		// The last few seconds, and times ahead of the device's clock, are "just now".
		if (lDelta < 10) {
			return context.getString(R.string.timeago_just);
		}

		// Integer division truncates each unit: 7500 s gives 125 minutes, 2 hours and 0 days,
		// hence timeago_hours with 2.
		long lMinutes = lDelta / 60;
		long lHours = lMinutes / 60;
		long lDays = lHours / 24;
		String sTime;

		// Reached only for 10 to 59 seconds, as shorter and negative deltas returned above.
		if (lMinutes < 1) {
			sTime = context.getString(R.string.timeago_seconds);
		} else if (lMinutes < 2) {
			sTime = context.getString(R.string.timeago_minute);
		} else if (lHours < 1) {
			sTime = context.getString(R.string.timeago_minutes, lMinutes);
		} else if (lHours < 2) {
			sTime = context.getString(R.string.timeago_hour);
		} else if (lDays < 1) {
			sTime = context.getString(R.string.timeago_hours, lHours);
		} else if (lDays < 2) {
			sTime = context.getString(R.string.timeago_day);
		} else if (lDays < 7) {
			sTime = context.getString(R.string.timeago_days, lDays);
		} else if (lDays < 14) {
			sTime = context.getString(R.string.timeago_week);
		} else if (lDays < 30) {
			// Weeks and months also truncate: 20 days is 2 weeks, 100 days is 3 months; 30 to 59
			// days is timeago_month.
			sTime = context.getString(R.string.timeago_weeks, lDays / 7);
		} else if (lDays < 60) {
			sTime = context.getString(R.string.timeago_month);
		} else {
			sTime = context.getString(R.string.timeago_months, lDays / 30);
		}

		return prefix + sTime + context.getString(R.string.timeago_suffix);
	}
}
