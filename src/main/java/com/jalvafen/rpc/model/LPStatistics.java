/*
 * Turns a JSON object of statistics into typed, read-only values. The constructor reflects over
 * the class's declared fields and, for each one whose name has a non-null value in the JSON,
 * converts that value by the field's type: Date text through the shared formatter, Time text
 * through Time.valueOf, and numbers through getInt. Fields without a matching value stay null, so
 * every getter may return null. The constructor is the only way to fill an instance, and toString
 * reports just the date.
 */
package com.jalvafen.rpc.model;

import com.jalvafen.utils.LPUtils;

import java.lang.reflect.Field;
import java.sql.Time;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class LPStatistics {
	
	/**
	 * Shared by every instance, so parses lock it. Date fields must be text in the form
	 * "yyyy-MM-dd HH:mm:ss"; any other form makes the constructor throw.
	 */
	private static final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Every field from here down must keep its JSON key as its exact name, since the constructor
	 * looks values up by field name; renaming one silently leaves it null.
	 */
	private Date date = null;
	private Date timestampRun = null;
	/**
	 * Duration fields expect "hh:mm:ss" text; for example "00:01:30" becomes a Time of one minute
	 * thirty seconds.
	 */
	private Time durationMinToday = null;
	private Time durationMinTotal = null;
	private Time durationMaxToday = null;
	private Time durationMaxTotal = null;
	private Time durationAvgToday = null;
	private Time durationAvgTotal = null;
	private Integer messageCountToday = null;
	private Integer messageCountTotal = null;
	private Integer messagesSentToday = null;
	private Integer messagesSentTotal = null;
	private Integer messagesOpenedToday = null;
	private Integer messagesOpenedTotal = null;
	private Integer activeDevicesToday = null;
	private Integer activeDevicesTotal = null;
	private Integer activeDevicesIosToday = null;
	private Integer activeDevicesIosTotal = null;
	private Integer activeDevicesAndroidToday = null;
	private Integer activeDevicesAndroidTotal = null;
	private Integer activeDevicesWpToday = null;
	private Integer activeDevicesWpTotal = null;
	private Integer inactiveDevicesToday = null;
	private Integer inactiveDevicesTotal = null;
	private Integer inactiveDevicesIosToday = null;
	private Integer inactiveDevicesIosTotal = null;
	private Integer inactiveDevicesAndroidToday = null;
	private Integer inactiveDevicesAndroidTotal = null;
	private Integer inactiveDevicesWpToday = null;
	private Integer inactiveDevicesWpTotal = null;
	private Integer invalidDevicesToday = null;
	private Integer invalidDevicesTotal = null;
	private Integer invalidDevicesIosToday = null;
	private Integer invalidDevicesIosTotal = null;
	private Integer invalidDevicesAndroidToday = null;
	private Integer invalidDevicesAndroidTotal = null;
	private Integer invalidDevicesWpToday = null;
	private Integer invalidDevicesWpTotal = null;
	
	public LPStatistics(JSONObject obj) throws Exception {
		
		// fills each field from the JSON value of the same name
		Field[] fields = LPStatistics.class.getDeclaredFields();
		
		for (int x = 0; x < fields.length; x++) {
			
			Field f = fields[x];
			// The fields are private, so reflective writes fail with IllegalAccessException
			// without this call.
			f.setAccessible(true);
			
			// isNull is true both for a missing key and for an explicit JSON null, so either case
			// leaves the field null.
			if (!obj.isNull(f.getName())) {
				
				// The Date test must come first: a Date field is also assignable from Time, so
				// testing Time first would send date text to Time.valueOf. A Time field is not
				// assignable from Date, so it falls through to the next branch.
				if (f.getType().isAssignableFrom(Date.class))
					synchronized (df) {
						f.set(this, LPStatistics.df.parse(obj.getString(f.getName())));
					}
				else if (f.getType().isAssignableFrom(Time.class))
					f.set(this, Time.valueOf(obj.getString(f.getName())));
				else if (f.getType().isAssignableFrom(Integer.class))
					f.set(this, obj.getInt(f.getName()));
				
			}
			
		}
		
	}
	
	// getters
	
	public Date getDate() {
		return date;
	}

	public Date getTimestampRun() {
		return timestampRun;
	}

	public Time getDurationMinToday() {
		return durationMinToday;
	}

	public Time getDurationMinTotal() {
		return durationMinTotal;
	}

	public Time getDurationMaxToday() {
		return durationMaxToday;
	}

	public Time getDurationMaxTotal() {
		return durationMaxTotal;
	}

	public Time getDurationAvgToday() {
		return durationAvgToday;
	}

	public Time getDurationAvgTotal() {
		return durationAvgTotal;
	}

	public Integer getMessageCountToday() {
		return messageCountToday;
	}

	public Integer getMessageCountTotal() {
		return messageCountTotal;
	}

	public Integer getMessagesSentToday() {
		return messagesSentToday;
	}

	public Integer getMessagesSentTotal() {
		return messagesSentTotal;
	}

	public Integer getMessagesOpenedToday() {
		return messagesOpenedToday;
	}

	public Integer getMessagesOpenedTotal() {
		return messagesOpenedTotal;
	}

	public Integer getActiveDevicesToday() {
		return activeDevicesToday;
	}

	public Integer getActiveDevicesTotal() {
		return activeDevicesTotal;
	}

	public Integer getActiveDevicesIosToday() {
		return activeDevicesIosToday;
	}

	public Integer getActiveDevicesIosTotal() {
		return activeDevicesIosTotal;
	}

	public Integer getActiveDevicesAndroidToday() {
		return activeDevicesAndroidToday;
	}

	public Integer getActiveDevicesAndroidTotal() {
		return activeDevicesAndroidTotal;
	}

	public Integer getActiveDevicesWpToday() {
		return activeDevicesWpToday;
	}

	public Integer getActiveDevicesWpTotal() {
		return activeDevicesWpTotal;
	}

	public Integer getInactiveDevicesToday() {
		return inactiveDevicesToday;
	}

	public Integer getInactiveDevicesTotal() {
		return inactiveDevicesTotal;
	}

	public Integer getInactiveDevicesIosToday() {
		return inactiveDevicesIosToday;
	}

	public Integer getInactiveDevicesIosTotal() {
		return inactiveDevicesIosTotal;
	}

	public Integer getInactiveDevicesAndroidToday() {
		return inactiveDevicesAndroidToday;
	}

	public Integer getInactiveDevicesAndroidTotal() {
		return inactiveDevicesAndroidTotal;
	}

	public Integer getInactiveDevicesWpToday() {
		return inactiveDevicesWpToday;
	}

	public Integer getInactiveDevicesWpTotal() {
		return inactiveDevicesWpTotal;
	}

	public Integer getInvalidDevicesToday() {
		return invalidDevicesToday;
	}

	public Integer getInvalidDevicesTotal() {
		return invalidDevicesTotal;
	}

	public Integer getInvalidDevicesIosToday() {
		return invalidDevicesIosToday;
	}

	public Integer getInvalidDevicesIosTotal() {
		return invalidDevicesIosTotal;
	}

	public Integer getInvalidDevicesAndroidToday() {
		return invalidDevicesAndroidToday;
	}

	public Integer getInvalidDevicesAndroidTotal() {
		return invalidDevicesAndroidTotal;
	}

	public Integer getInvalidDevicesWpToday() {
		return invalidDevicesWpToday;
	}

	public Integer getInvalidDevicesWpTotal() {
		return invalidDevicesWpTotal;
	}
	
	// override
	
	public String toString() {
		
		// Only the date is reported, with counts and durations left out; how a null date is
		// rendered depends on LPUtils.getDateString.
		return "Date: " + LPUtils.getDateString(this.getDate());
		
	}
	
}
