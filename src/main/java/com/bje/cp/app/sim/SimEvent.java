package com.bje.cp.app.sim;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;

/**
 * One logged data point value. Events are ordered by their time within the week, so the same
 * week day and time of day in two different weeks compare equal.
 */
public class SimEvent implements Comparable, Serializable {

	/**
	 * Events are serialized into events.db, so changing the fields or this id stops existing files
	 * from loading.
	 */
	private static final long serialVersionUID = 1L;

	// date fields: 0 day of week, 1 hours, 2 minutes, 3 seconds, 4 milliseconds
	private static final int[] DATE_FIELDS = {Calendar.DAY_OF_WEEK, Calendar.HOUR_OF_DAY,
		Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND};

	private int dpId;
	private byte[] value;
	private long timestamp;
	private boolean flag;

	public SimEvent(int dpId, byte[] value, long timestamp, boolean flag) {
		this.dpId = dpId;
		this.value = value;
		this.timestamp = timestamp;
		this.flag = flag;
	}

	public int getDpId() {
		return dpId;
	}

	public byte[] getValue() {
		return value;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Returns a field of the timestamp in the default time zone: 0 the day of week (1 Sunday to
	 * 7 Saturday), 1 the hour of day, 2 minutes, 3 seconds, 4 milliseconds.
	 */
	public int getDateField(int field) {
		// The default time zone is read on every call, so a zone change moves the day and weekly
		// time of stored events.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timestamp);
		return cal.get(DATE_FIELDS[field]);
	}

	/**
	 * Returns the milliseconds since Sunday 00:00:00.000 of the event's week.
	 */
	public long getWeeklyTime() {
		// Example: Monday (2) at 08:30:00.000 gives ((1*24+8)*60+30)*60*1000 = 120600000.
		return ((((getDateField(0) - 1) * 24L + getDateField(1)) * 60 + getDateField(2)) * 60
			+ getDateField(3)) * 1000 + getDateField(4);
	}

	/**
	 * Events at the same weekly time compare 0 even when dpId and value differ, so this order does
	 * not match equals.
	 */
	public int compareTo(Object o) {
		long other = ((SimEvent)o).getWeeklyTime();
		long own = getWeeklyTime();
		return own < other ? -1 : (own == other ? 0 : 1);
	}

	public String toString() {
		return "DP" + dpId + " " + Arrays.toString(value) + " at weekly time " + getWeeklyTime();
	}
}
