package com.jalvafen.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shared helpers of the RPC client.
 */
public class LPUtils {

	/**
	 * Formats a date as "yyyy-MM-dd HH:mm:ss" in the default time zone, the form that LPStatistics
	 * reads back.
	 */
	public static String getDateString(Date date) {
		// A new formatter per call, as SimpleDateFormat is not safe to share between threads.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

}
